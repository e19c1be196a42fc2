/*
 * An Activity that lists the attachments of one MMS, identified by the intent's data Uri.
 * initAttachList loads the PDU body and adds an inflated AttachmentListItem for each part that
 * SlideshowModel does not ignore. Tapping a row opens that part through MessageUtils.viewAttach.
 * The "mode" extra selects SHOW_NOTMEDIA to hide image, video and audio parts. Any failure while
 * building the list closes the activity.
 */
package com.galtedex.coshipdialer.mms.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.MessageUtils;
import com.galtedex.coshipdialer.mms.model.SlideshowModel;
import com.galtedex.coshipdialer.mms.pdu.PduBody;
import com.galtedex.coshipdialer.mms.pdu.PduPart;
import com.galtedex.coshipdialer.mms.transaction.ContentType;
import com.galtedex.coshipdialer.mms.transaction.MmsException;
import com.umeng.analytics.MobclickAgent;

import org.linphone.mediastream.Log;

public class AttachmentList extends Activity {
	private static final String TAG = AttachmentList.class.getSimpleName();
	private ViewGroup mAttachList;
	private Uri mMmsUri;
	private int mMode;
	/**
	 * SHOW_ALL is also the default when the intent has no "mode" extra.
	 */
	public static final int SHOW_ALL = 1;
	public static final int SHOW_NOTMEDIA = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		mMmsUri = intent.getData();
		mMode = intent.getIntExtra("mode", SHOW_ALL);
		setTitleBar();
		setContentView(R.layout.attachment_list);
		 // The list container can only be found after setContentView has inflated the layout.
		 mAttachList =  (ViewGroup) findViewById(R.id.list);
		 try {
			initAttachList();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		
	}

	public void setTitleBar() {
		
	}
	
	/**
	 * 初始化附件列表,点击单个附件时打开查看
	 * @throws MmsException
	 */
	void initAttachList() throws MmsException {
		PduBody body = SlideshowModel.getPduBody(this, mMmsUri);
		int count = body.getPartsNum();
		for (int i = 0; i < count; i++) {
			PduPart part = body.getPart(i);
			String contentType = new String(part.getContentType());
			if (!SlideshowModel.isIgnoreAttachment(contentType)) {
				// In SHOW_NOTMEDIA mode, image, video and audio parts are skipped, so only other
				// attachment types such as vCards are listed.
				if (mMode == SHOW_NOTMEDIA) {
					Log.d(TAG, "==mode====2");
					if (ContentType.isImageType(contentType)
							|| ContentType.isVideoType(contentType)
							|| ContentType.isAudioType(contentType)) {
						continue;
					}
				}
				final AttachmentListItem view = (AttachmentListItem) View
						.inflate(this, R.layout.attachment_list_item, null);
				view.initView(part);
				// These are copied into final locals so the click listener captures the values for
				// this particular part.
				final Uri uri_final = part.getDataUri();
				final String name = AttachmentListItem.getFileName(part, null);
				final String uneifyContenType = contentType;
				mAttachList.addView(view);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// A 28-pixel bottom margin separates consecutive rows.
				p.setMargins(0, 0, 0, 28);
				view.setLayoutParams(p);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MessageUtils.viewAttach(AttachmentList.this,
								uri_final, uneifyContenType,
								name);

					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Umeng analytics calls are paired: onResume here and onPause below, matching the
		// activity lifecycle.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
