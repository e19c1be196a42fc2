/*
 * Builds one conversation message from the current row of a cursor whose column indices come from
 * SmsAdapter, taking the SMS or MMS columns according to the type string passed in. For SMS the
 * fields are copied directly, and a free-message flag is derived from the service centre or the
 * body prefix. For MMS the subject is decoded by its charset, seconds become milliseconds, and the
 * box is mapped onto SMS box numbers. Except for notification rows, the PDU parts are also read to
 * build the text, the size and the attachment kind. The accessors then read these fields, and the
 * free-message media helpers parse mSubject through MediaUtil and answer only for SMS items.
 */
package com.galtedex.coshipdialer.mms;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.GroupMessageItem;
import com.galtedex.coshipdialer.mms.model.SlideshowModel;
import com.galtedex.coshipdialer.mms.pdu.PduBody;
import com.galtedex.coshipdialer.mms.pdu.PduPart;
import com.galtedex.coshipdialer.mms.transaction.ContentType;
import com.galtedex.coshipdialer.mms.transaction.MmsException;
import com.galtedex.coshipdialer.mms.transaction.Telephony;
import com.galtedex.coshipdialer.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * One message of a conversation in the phone's message store (SMS or MMS), read from a row of
 * SmsAdapter.PROJECTION. Free messages kept in the SMS store carry their media in the subject
 * ("1|thumbnail|picture", "2|length|voice", "7|null|emoticon", see MediaUtil) and a prefix on
 * the body.
 */
public class MessageItem {
	private static final String TAG = LogD.MessItem;

	/**
	 * These match the values of the transport_type column, which SmsAdapter passes in as the type.
	 */
	public static final String TYPE_SMS = "sms";
	public static final String TYPE_MMS = "mms";

	/** The service centre NetmsgReceiver and NetmsgSender store with free messages. */
	private static final String NETMSG_SERVICE_CENTER = "galtedex@vcall";

	/** Kinds of MMS attachment, as ConversationNew tells them apart. */
	public static final int ATTACHMENT_TEXT = 0;
	public static final int ATTACHMENT_IMAGE = 1;
	public static final int ATTACHMENT_VIDEO = 2;
	public static final int ATTACHMENT_AUDIO = 3;
	public static final int ATTACHMENT_SLIDESHOW = 4;
	public static final int ATTACHMENT_VCARD = 5;

	/** Subject of an emoticon: kind 7, as MmsModule.CommonMethods.GenerateSubject writes it. */
	private static final String EMO_SUBJECT_PREFIX = "7" + MediaUtil.SPLIT_CHAR_STRING;
	/**
	 * These are used only by the constructor, to map an MMS row onto the SMS box numbers that the
	 * rest of the class tests.
	 */
	private static final int MMS_BOX_INBOX = 1;
	private static final int MMS_TYPE_NOTIFICATION_IND = 130;
	private static final int MMS_ERR_TYPE_GENERIC_PERMANENT = 10;

	/**
	 * Only TYPE_SMS selects the SMS branch of the constructor, so any other value is read as an
	 * MMS.
	 */
	public final String mType;
	public final long mMsgId;
	public final Uri mMessageUri;
	public final long mThreadId;
	/**
	 * Null for MMS, because the constructor reads no MMS address.
	 */
	public String mAddress;
	/**
	 * For MMS this holds the text/plain parts joined by newlines; it stays null for notification
	 * rows and for MMS whose parts cannot be loaded.
	 */
	public String mBody;
	public String mSubject;
	/**
	 * Milliseconds for both kinds, since MMS dates are multiplied by 1000 in the constructor.
	 */
	public long mDate;
	public long mDateSent;
	/**
	 * Formatted once at construction; getTimeString returns it for messages that are not free.
	 */
	public String mTimestamp;
	public boolean mRead;
	public boolean mLocked;
	public int mErrorCode;
	/**
	 * For SMS this is the number of characters in the body; for MMS it is the sum of the part byte
	 * lengths, with unreadable parts counted as zero.
	 */
	public int mMessageSize;
	/**
	 * Stays ATTACHMENT_TEXT for SMS and for an MMS with only text parts; loadParts chooses it
	 * otherwise.
	 */
	public int mAttachmentType = ATTACHMENT_TEXT;
	/**
	 * Set true by any image, video or audio part; vCard parts leave it unchanged.
	 */
	public boolean mHaveSomethingToCopyToSDCard;
	public SlideshowModel mSlideshow;
	public Pattern mHighlight;
	public int mMmsType;

	/**
	 * Holds SMS box numbers for both kinds; the getters compare against those numbers.
	 */
	private int mBoxId;
	/**
	 * Set only in the SMS branch, so it is always false for MMS.
	 */
	private boolean mNetMess;

	/**
	 * Reads the cursor's current row, so the caller must have moved the cursor there and must pass
	 * the type that matches the row; exceptions from reading propagate to the caller.
	 */
	MessageItem(Context context, String type, Cursor c, Pattern highlight) {
		mType = type;
		mMsgId = c.getLong(SmsAdapter.COLUMN_ID);
		mThreadId = c.getLong(SmsAdapter.COLUMN_THREAD_ID);
		mHighlight = highlight;
		if (TYPE_SMS.equals(type)) {
			mMessageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mMsgId);
			mAddress = c.getString(SmsAdapter.COLUMN_SMS_ADDRESS);
			mBody = c.getString(SmsAdapter.COLUMN_SMS_BODY);
			mDate = c.getLong(SmsAdapter.COLUMN_SMS_DATE);
			mDateSent = c.getLong(SmsAdapter.COLUMN_SMS_DATE_SENT);
			mRead = c.getInt(SmsAdapter.COLUMN_SMS_READ) != 0;
			mBoxId = c.getInt(SmsAdapter.COLUMN_SMS_TYPE);
			mLocked = c.getInt(SmsAdapter.COLUMN_SMS_LOCKED) != 0;
			mErrorCode = c.getInt(SmsAdapter.COLUMN_SMS_ERROR_CODE);
			mSubject = c.getString(SmsAdapter.COLUMN_SMS_SUBJECT);
			// A message counts as free when its service centre matches or its body starts with the
			// localized free prefix; an empty prefix is skipped, because every string starts with
			// it.
			String prefix = context.getString(R.string.msg_free_prefix);
			mNetMess = NETMSG_SERVICE_CENTER.equals(c.getString(SmsAdapter.COLUMN_SMS_SERVICE_CENTER))
					|| (mBody != null && !TextUtils.isEmpty(prefix) && mBody.startsWith(prefix));
			// Length in chars, not bytes.
			mMessageSize = mBody == null ? 0 : mBody.length();
		} else {
			mMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId);
			mAddress = null;
			// MMS subjects are stored as raw bytes plus a charset column and must be decoded; an
			// empty subject becomes "" rather than null.
			mSubject = MessageUtils.extractEncStrFromCursor(c, SmsAdapter.COLUMN_MMS_SUBJECT,
					SmsAdapter.COLUMN_MMS_SUBJECT_CHARSET);
			// MMS dates are stored in seconds, so 90 becomes 90000 ms, the unit of SMS dates and
			// of Utils.formatDateTime.
			mDate = c.getLong(SmsAdapter.COLUMN_MMS_DATE) * 1000L;
			mDateSent = c.getLong(SmsAdapter.COLUMN_MMS_DATE_SENT) * 1000L;
			mRead = c.getInt(SmsAdapter.COLUMN_MMS_READ) != 0;
			mBoxId = c.getInt(SmsAdapter.COLUMN_MMS_MESSAGE_BOX);
			mLocked = c.getInt(SmsAdapter.COLUMN_MMS_LOCKED) != 0;
			mMmsType = c.getInt(SmsAdapter.COLUMN_MMS_MESSAGE_TYPE);
			// An error type at or above the permanent threshold marks the message failed whatever
			// its box; otherwise every box other than inbox and sent becomes outbox, so isSending
			// reports it as on its way.
			if (c.getInt(SmsAdapter.COLUMN_MMS_ERROR_TYPE) >= MMS_ERR_TYPE_GENERIC_PERMANENT) {
				mBoxId = Telephony.Sms.MESSAGE_TYPE_FAILED;
			} else if (mBoxId != MMS_BOX_INBOX && mBoxId != Telephony.Sms.MESSAGE_TYPE_SENT) {
				mBoxId = Telephony.Sms.MESSAGE_TYPE_OUTBOX;
			}
			// Notification rows are not parsed, so for them mSlideshow and mBody stay null and the
			// kind stays text.
			if (mMmsType != MMS_TYPE_NOTIFICATION_IND) {
				loadParts(context);
			}
		}
		// Formatted after both branches so it always uses the millisecond date.
		mTimestamp = Utils.formatDateTime(mDate);
	}

	/** Reads the MMS parts: the text, the kind of attachment and whether media can be saved. */
	private void loadParts(Context context) {
		PduBody body;
		try {
			// If loading fails the error is logged and not rethrown; mSlideshow and mBody stay
			// null and the kind stays text.
			body = SlideshowModel.getPduBody(context, mMessageUri);
			mSlideshow = SlideshowModel.createFromPduBody(context, body);
		} catch (MmsException e) {
			Log.e(TAG, "cannot load MMS " + mMessageUri + ": " + e);
			return;
		}
		// Counts the media parts: more than one turns the kind into slideshow, otherwise the last
		// media part's kind is kept.
		int media = 0;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < body.getPartsNum(); i++) {
			PduPart part = body.getPart(i);
			// A part with no content type gets "" and is then skipped as neither text nor media.
			String type = part.getContentType() == null ? "" : new String(part.getContentType());
			// The data of every part, media included, is read so that its length can be added to
			// the size.
			byte[] data = partData(context, part);
			mMessageSize += data == null ? 0 : data.length;
			if (ContentType.TEXT_PLAIN.equalsIgnoreCase(type)) {
				if (data != null) {
					// Text parts are decoded with the platform default charset and joined with a
					// newline between them, so "hi" and "there" give "hi\nthere".
					text.append(text.length() > 0 ? "\n" : "").append(new String(data));
				}
				continue;
			}
			if (ContentType.isImageType(type)) {
				mAttachmentType = ATTACHMENT_IMAGE;
			} else if (ContentType.isVideoType(type)) {
				mAttachmentType = ATTACHMENT_VIDEO;
			} else if (ContentType.isAudioType(type)) {
				mAttachmentType = ATTACHMENT_AUDIO;
			} else if (ContentType.TEXT_VCARD.equalsIgnoreCase(type)) {
				mAttachmentType = ATTACHMENT_VCARD;
			} else {
				// Parts of any other type add to the size but not to the media count.
				continue;
			}
			media++;
			// The |= keeps the flag true once an image, video or audio part has been seen, even if
			// a vCard part follows.
			mHaveSomethingToCopyToSDCard |= mAttachmentType != ATTACHMENT_VCARD;
		}
		// For example, one image and one audio part give media 2 and so SLIDESHOW, while a single
		// image stays IMAGE.
		if (media > 1) {
			mAttachmentType = ATTACHMENT_SLIDESHOW;
		}
		mBody = text.toString();
	}

	/**
	 * Returns the part's in-memory bytes if there are any; otherwise it reads the data URI whole
	 * through the content resolver in 4096-byte chunks. It returns null when there is neither data
	 * nor a URI, or when the read fails, and it closes the stream whenever one was opened.
	 */
	private static byte[] partData(Context context, PduPart part) {
		if (part.getData() != null) {
			return part.getData();
		}
		if (part.getDataUri() == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(part.getDataUri());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Log.w(TAG, "cannot read part " + part.getDataUri() + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(TAG, "close: " + e);
				}
			}
		}
	}

	public boolean isMms() {
		return TYPE_MMS.equals(mType);
	}

	/**
	 * Gives the same result as isMms.
	 */
	public boolean isMMs() {
		return isMms();
	}

	public boolean isSms() {
		return TYPE_SMS.equals(mType);
	}

	/** A free message kept in the SMS store. */
	public boolean isNetMess() {
		return mNetMess;
	}

	/** 1 inbox, 2 sent, 3 draft, 4 outbox, 5 failed, 6 queued. */
	public int getBoxid() {
		return mBoxId;
	}

	/**
	 * Failed, outbox, sent and queued count as outgoing; inbox and draft do not.
	 */
	public static boolean isOutMessage(int box) {
		return box == 5 || box == 4 || box == 2 || box == 6;
	}

	public boolean isOutMess() {
		return isOutMessage(mBoxId);
	}

	/** Still on its way: in the outbox or queued. */
	public boolean isSending() {
		return mBoxId == 4 || mBoxId == 6;
	}

	public boolean isFailedMessage() {
		return mBoxId == 5;
	}

	public long getMsgId() {
		return mMsgId;
	}

	public long getThreadId() {
		return mThreadId;
	}

	public String getSubject() {
		return mSubject;
	}

	public SlideshowModel getSlideshow() {
		return mSlideshow;
	}

	public String getBody() {
		return mBody;
	}

	public String getAddr() {
		return mAddress;
	}

	public long getDate() {
		return mDate;
	}

	/**
	 * Only SMS items are checked, so an MMS carrying an image is never a pic here.
	 */
	public boolean isPic() {
		return isSms() && MediaUtil.isPic(mSubject);
	}

	public boolean isYuyin() {
		return isSms() && MediaUtil.isYuYin(mSubject);
	}

	/** An emoticon sent as a picture of its own. */
	public boolean isEmo() {
		// Requires both the kind-7 subject prefix and a last subject field, out of at least three,
		// that is not the literal text null.
		return isSms() && mSubject != null && mSubject.startsWith(EMO_SUBJECT_PREFIX)
				&& !TextUtils.isEmpty(getEmoPath());
	}

	/**
	 * Checks the path's ending case-insensitively but does not check isSms or the kind prefix, so
	 * SmsAdapter calls it only after isEmo.
	 */
	public boolean isEmoGif() {
		String path = getEmoPath();
		return path != null && path.toLowerCase().endsWith("gif");
	}

	/** Plain text: neither MMS nor a free message with media. */
	public boolean isTextMsg() {
		return isSms() && !isPic() && !isYuyin() && !isEmo();
	}

	public String getImgNail() {
		return isPic() ? MediaUtil.getImgNail(mSubject) : null;
	}

	/** The picture: a local file once downloaded, else its address on the server. */
	public String getImgPath() {
		return isPic() ? MediaUtil.getImgDowned(mSubject) : null;
	}

	public boolean hasDownBigPic() {
		return isPic() && MediaUtil.hasDownloaded(mSubject);
	}

	public String getVoicePath() {
		return isYuyin() ? MediaUtil.getVoicePath(mSubject) : null;
	}

	public String getVoiceLen() {
		// Returns an empty string rather than null when the message is not a voice message.
		return isYuyin() ? MediaUtil.getVoiceLen(mSubject) : "";
	}

	/**
	 * Splits the subject on MediaUtil's separator and returns the last field when there are at
	 * least three fields and that field is not the literal text null. Fewer fields or a null
	 * subject give null. It does not check the kind prefix.
	 */
	public String getEmoPath() {
		if (mSubject == null) {
			return null;
		}
		String[] spl = mSubject.split(MediaUtil.SPLIT_CHAR_REGEX);
		return spl.length >= 3 && !"null".equals(spl[spl.length - 1]) ? spl[spl.length - 1] : null;
	}

	/** Free messages show the time of day (their day header shows the date), others date and time. */
	public String getTimeString() {
		return isNetMess() ? Utils.formetTimeOnly(mDate) : mTimestamp;
	}

	/**
	 * Unlike mTimestamp, this reflects later changes to mDate.
	 */
	public String getDayAndTime() {
		return Utils.formatDateTime(mDate);
	}

	/** The day header, e.g. "2024-3-5,Tuesday", as the free lists show it. */
	public String getDayString(Context c) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDate);
		return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE) + ","
				+ GroupMessageItem.getDayForWeek(cal.get(Calendar.DAY_OF_WEEK), c);
	}

	/** True when the date falls on another calendar day than this message's. */
	public boolean isTwoDay(long date) {
		Calendar a = Calendar.getInstance();
		a.setTimeInMillis(mDate);
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(date);
		return a.get(Calendar.YEAR) != b.get(Calendar.YEAR) || a.get(Calendar.DAY_OF_YEAR) != b.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public String toString() {
		return "[" + mType + " id=" + mMsgId + ", box=" + mBoxId + ", subject=" + mSubject + "]";
	}
}
