package com.galtedex.coshipdialer.mms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.model.SlideshowModel;
import com.galtedex.coshipdialer.mms.pdu.EncodedStringValue;
import com.galtedex.coshipdialer.mms.pdu.PduPersister;
import com.galtedex.coshipdialer.mms.ui.AsyncDialog;
import com.galtedex.coshipdialer.mms.ui.AttachmentList;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.utils.Utils;

/**
 * Helpers for messages of the phone's store: their details, their encoded text and their
 * attachments.
 */
public class MessageUtils {

	private MessageUtils() {
	}

	/**
	 * The details of the cursor's message: kind, other party, time, and size for an MMS. The
	 * cursor is a row of SmsAdapter.PROJECTION or of the free store (GroupMmsAdapter.PROJECTION).
	 */
	public static String getMessageDetails(Context context, Cursor cursor, int size) {
		StringBuilder details = new StringBuilder();
		int transport = cursor.getColumnIndex("transport_type");
		boolean mms = transport >= 0 && MessageItem.TYPE_MMS.equals(cursor.getString(transport));
		details.append(context.getString(R.string.message_type_label))
				.append(context.getString(mms ? R.string.multimedia_message : R.string.text_message));
		int address = cursor.getColumnIndex("address");
		if (address >= 0 && !TextUtils.isEmpty(cursor.getString(address))) {
			details.append('\n').append(context.getString(R.string.from_label)).append(cursor.getString(address));
		}
		int date = cursor.getColumnIndex("date");
		if (date >= 0) {
			long time = cursor.getLong(date) * (mms ? 1000L : 1L);
			details.append('\n').append(context.getString(R.string.sent_label)).append(Utils.formatDateTime(time));
		}
		if (mms) {
			details.append('\n').append(context.getString(R.string.message_size_label))
					.append((size - 1) / 1024 + 1).append(context.getString(R.string.kilobyte));
		}
		return details.toString();
	}

	/**
	 * Text of a column stored in the raw bytes of another charset (as MMS subjects are), decoded
	 * with the charset of columnCharset. Empty when there is no text.
	 */
	public static String extractEncStrFromCursor(Cursor cursor, int columnRawBytes, int columnCharset) {
		String rawBytes = cursor.getString(columnRawBytes);
		int charset = cursor.getInt(columnCharset);
		if (TextUtils.isEmpty(rawBytes)) {
			return "";
		} else if (charset == EncodedStringValue.ANY_CHARSET) {
			return rawBytes;
		} else {
			return new EncodedStringValue(charset, PduPersister.getBytes(rawBytes)).getString();
		}
	}

	/**
	 * Shows the attachments of an MMS in their list, where each opens in its viewer.
	 */
	public static void viewMmsMessageAttachment(Activity activity, Uri msgUri, SlideshowModel slideshow,
			AsyncDialog asyncDialog) {
		if (msgUri == null || slideshow == null) {
			return;
		}
		Intent intent = new Intent(activity, AttachmentList.class);
		intent.setData(msgUri);
		activity.startActivity(intent);
	}

	/**
	 * Opens one attachment in an app that shows its type; the chooser is titled with its name.
	 */
	public static void viewAttach(Activity activity, Uri uri, String contentType, String name) {
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(uri, contentType);
		view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(Intent.createChooser(view, name));
		} catch (ActivityNotFoundException e) {
			MessageBox.shortShow(activity, R.string.mms_no_viewer);
		}
	}
}
