/*
 * A row view for a single MMS attachment part, meant to be inflated from a layout. onFinishInflate
 * binds the child views, and initView then sets the icon (vCard or generic) and the name, and
 * wires the save button. initView also anchors the name to the left of the rightmost visible
 * button. saveFile copies the part's data into external storage under a unique name, shows a toast
 * and asks the media scanner to index the file. getFileName is static and is also used by
 * AttachmentList to name parts it opens.
 */
package com.galtedex.coshipdialer.mms.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.ConversationNew;
import com.galtedex.coshipdialer.mms.drm.DrmUtils;
import com.galtedex.coshipdialer.mms.model.SlideshowModel;
import com.galtedex.coshipdialer.mms.pdu.PduPart;
import com.galtedex.coshipdialer.mms.transaction.ContentType;
import com.galtedex.coshipdialer.mms.transaction.MmsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.linphone.mediastream.Log;

public class AttachmentListItem extends RelativeLayout {
    private static final String TAG = "AttachmentListItem";
	private ImageView mAttachIcon;
	private Button mBtnOption1, mBtnOption2;
	private Button mBtnSave;
	private TextView mAttachName, mAttachSize;
	
	public AttachmentListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AttachmentListItem(Context context) {
		super(context);
	}

	public AttachmentListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These fields are set only here, so initView must be called on a view inflated from the
		// layout, after inflation has finished.
		mAttachIcon = (ImageView) findViewById(R.id.attach_icon);
		mAttachName = (TextView) findViewById(R.id.attach_name);
		mAttachSize = (TextView) findViewById(R.id.attach_size);
		mBtnSave = (Button) findViewById(R.id.attach_save);
		mBtnOption1 = (Button) findViewById(R.id.attach_option1);
		mBtnOption2 = (Button) findViewById(R.id.attach_option2);
	}
	
	public void initView(final PduPart part) {
		String contentType = new String(part.getContentType());
		if (contentType.equalsIgnoreCase("text/x-vCard")) {
			mAttachIcon.setImageResource(R.drawable.ic_mms_vcard);
		} else {
			mAttachIcon.setImageResource(R.drawable.attachment_button_normal);
		}
		// The displayed name comes from SlideshowModel, while the saved file's name comes from
		// getFileName.
		String fileName = SlideshowModel.getSrcFromContentLocation(part);
		mAttachName.setText(fileName);		
		
		mAttachIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
			}
		});
		
		mBtnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// "d" is the subject fallback, so a part with no name, filename or content
				// location is saved under the base name "d".
				saveFile(part, "d");
				
			}
		});
		
		// There are 3 button View. In some cases, some buttons should be
		// hidden.
		// Get the LayoutParams of mAttactName to change the constraints.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAttachName
				.getLayoutParams();
		// The name's right edge is tied to the first visible button, in the order option2, then
		// option1, then save, so the text never overlaps a shown button.
		if (mBtnOption2.getVisibility() == View.VISIBLE) {
			lp.addRule(RelativeLayout.LEFT_OF, R.id.attach_option2);
		} else if (mBtnOption1.getVisibility() == View.VISIBLE) {
			lp.addRule(RelativeLayout.LEFT_OF, R.id.attach_option1);
		} else {
			lp.addRule(RelativeLayout.LEFT_OF, R.id.attach_save);
		}
		mAttachName.setLayoutParams(lp);
	}
	
	/**
	 * Tries the part's name, then its filename, then its content location, and finally the
	 * subject, or "" when the subject is null. Only the last path segment is returned, so
	 * "media/pic.jpg" becomes "pic.jpg".
	 */
	public static String getFileName(PduPart part, String subject) {
		byte[] location = part.getName();
		if (location == null) {
			location = part.getFilename();
		}

		if (location == null) {
			location = part.getContentLocation();
		}

		String fileName = null;
		if (location == null) {
			fileName = subject != null ? subject : "";
		} else {
			fileName = new String(location);
		}

		File originalFile = new File(fileName);
		return originalFile.getName();
	}
	
	private void saveFile(PduPart part, String subject) {
		Log.d(TAG, "=======saveFile enter");
		Uri uri = part.getDataUri();
		String contentType = new String(part.getContentType());
		boolean isDrmType = DrmUtils.isDrmType(contentType);
		if (isDrmType) {
			// For DRM parts, the real MIME type comes from the DRM manager. That type then decides
			// the target folder and the extension.
			contentType = DialerApplication.getApplication().getDrmManagerClient().getOriginalMimeType(part.getDataUri());
		}
		InputStream input = null;
		FileOutputStream fout = null;
		try {

			input = getContext().getContentResolver()
					.openInputStream(uri);
			// The copy happens only when the provider returns a FileInputStream. Any other stream
			// leaves the method with no file written and no toast.
			if (input instanceof FileInputStream) {

				FileInputStream fin = (FileInputStream) input;
				String fileName = getFileName(part, subject);
				String dirname = Environment.getExternalStorageDirectory() + "/";
				String dirType = Environment.DIRECTORY_DOWNLOADS;
				// Audio goes to the Ringtones folder and every other type goes to Downloads, both
				// under the external storage root.
				if (ContentType.isAudioType(contentType))
					dirType = Environment.DIRECTORY_RINGTONES;
				dirname = dirname + dirType + "/";
				String extName = null;
				// A name with a dot is split at its last dot, so "photo.jpg" becomes base "photo"
				// with extension "jpg". Without a dot, the extension is taken from the MIME type,
				// or "vcf" for vCards.
				int suffixPos = fileName.lastIndexOf('.');
				if (suffixPos == -1) {
					if (contentType.equalsIgnoreCase("text/x-vCard")) {
						extName = "vcf";
					} else {
						extName = MimeTypeMap.getSingleton()
							.getExtensionFromMimeType(
								contentType);
					}
				} else {
					extName = fileName.substring(suffixPos + 1,
							fileName.length());
					fileName = fileName.substring(0, suffixPos);
				}
				if (isDrmType) {
					// DRM files get the conversion extension appended to the extension chosen
					// above.
					extName += DrmUtils.getConvertExtension(contentType);
				}
				// The destination comes from the folder plus base name and the extension, through
				// ConversationNew.getUniqueDestination.
				File file = ConversationNew.getUniqueDestination(dirname
						+ fileName, extName);

				File dirFile = file.getParentFile();
				if (!dirFile.exists()) {
					// If the folder cannot be created, the method returns without a toast. The
					// finally block still closes the input stream.
					if (!dirFile.mkdirs()) {
						return;
					}
				}

				fout = new FileOutputStream(file);
				// Copies in 8000-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[8000];
				int size = 0;
				while ((size = fin.read(buffer)) != -1) {
					fout.write(buffer, 0, size);
				}
				Toast.makeText(getContext(),
                        getContext().getString(R.string.save_success, file.getPath()),
                        Toast.LENGTH_LONG).show();
				// The scan broadcast makes the new file visible to media apps without waiting for
				// a full rescan.
				getContext().sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(file)));
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), getContext().getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
		} finally {
			// Both streams are closed here on every path, and a failed close shows the same
			// save_failed toast as a failed copy.
			try {
				if (input != null) {
					input.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), getContext().getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private int getMediaSize(Uri uri) throws MmsException {
		int size = -1;
		ContentResolver cr = getContext().getContentResolver();

		InputStream input = null;
		try {
			input = cr.openInputStream(uri);
			if (input instanceof FileInputStream) {
				FileInputStream f = (FileInputStream) input;
				size = (int) f.getChannel().size();
				if (size == 0) {
					size = f.available();
				}
			}
			else {
				while (-1 != input.read())
					size++;
			}
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				MmsException mmsException = new MmsException(e.getMessage());
				throw mmsException;
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}

		}
		return size;
	}

}
