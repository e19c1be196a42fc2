/*
 * Renders one message row of a phone-store conversation. Only one of the received (In) and sent
 * (Send) halves is shown, and bind fills it by the message kind. The adapter hands in the bitmap
 * cache and handler before bind. onFinishInflate must have found the views, and bind must have set
 * mMessageItem before any tap, voice or text method runs, since those read it without a null
 * check. Taps go out through the ItemClick methods of SmsAdapter, and the picture download manager
 * SmsAdapter.dm reports back through setProgress and setProgressFinish.
 */
package com.galtedex.coshipdialer.mms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.transaction.NetmsgReceiver;
import com.galtedex.coshipdialer.mms.view.gif.GifView;
import com.galtedex.coshipdialer.widget.ContactHeadImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * One row of a conversation in the phone's message store: the message on the left when
 * received and on the right when sent, as text, picture, voice, emoticon or MMS. The free twin
 * is group.mms.GroupMessItemView.
 */
public class MessView extends LinearLayout {
	private static final String TAG = LogD.MessItem;

	/** Handler messages for the conversation screen: what 2 opens the MMS attachment. */
	static final int MSG_LIST_PLAY = 2;

	/** What a row asks of its adapter. */
	public interface ItemClick {
		/**
		 * Returning true means this tap stopped a playback, so onItemclk starts nothing; on false
		 * it hides the unread dot and calls startVoice.
		 */
		boolean stopVoice(MessView view);

		void startVoice(MessView view);

		/**
		 * Called for a sent picture no longer sending, or a received one whose large picture is
		 * already downloaded.
		 */
		void showBigPic(MessView view);

		/**
		 * Called for a received picture whose large picture is not downloaded yet.
		 */
		void addDownQueen(MessView view);
	}

	/**
	 * Set by bind; null until the first bind.
	 */
	private MessageItem mMessageItem;
	private int mPosition;
	/**
	 * Shared by the rows and keyed by thumbnail path; when null, thumbnails are decoded on every
	 * bind and not kept.
	 */
	private MListBitmapCache mBmCache;
	/**
	 * Receives MSG_LIST_PLAY with the MMS item as its obj; with none set, MMS taps do nothing.
	 */
	private Handler mHandler;
	/**
	 * Non-null only between startSoundAnim and stopSoundAnim.
	 */
	private AnimationDrawable mVoiceAnim;

	/**
	 * The check box, day header and cover may be absent from the layout, so their uses are
	 * null-checked; the other views are used directly.
	 */
	private CheckBox mCheck;
	private TextView mDayText;
	private View mInItem;
	private View mSendItem;
	private ContactHeadImage mInHead;
	private ContactHeadImage mSendHead;
	private TextView mInText;
	private TextView mSendText;
	private TextView mInDate;
	private TextView mSendDate;
	private ImageView mInNetFlag;
	private ImageView mSendNetFlag;
	private ImageView mInPic;
	private ImageView mSendPic;
	private ImageView mInCover;
	private ProgressBar mInProgress;
	private ImageView mInVoice;
	private ImageView mSendVoice;
	private TextView mInLen;
	private TextView mSendLen;
	/**
	 * Dot on a received voice message not yet played.
	 */
	private ImageView mInVoiceUnread;
	private GifView mInGif;
	private GifView mSendGif;

	public MessView(Context context) {
		super(context);
	}

	public MessView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCheck = (CheckBox) findViewById(R.id.selected_check);
		mDayText = (TextView) findViewById(R.id.dateText);
		mInItem = findViewById(R.id.in_item);
		mSendItem = findViewById(R.id.send_item);
		mInHead = (ContactHeadImage) findViewById(R.id.img_in);
		mSendHead = (ContactHeadImage) findViewById(R.id.img_send);
		mInText = (TextView) findViewById(R.id.intext);
		mSendText = (TextView) findViewById(R.id.sendtext);
		mInDate = (TextView) findViewById(R.id.indate);
		mSendDate = (TextView) findViewById(R.id.senddate);
		mInNetFlag = (ImageView) findViewById(R.id.in_net_flag);
		mSendNetFlag = (ImageView) findViewById(R.id.send_net_flag);
		mInPic = (ImageView) findViewById(R.id.in_pic);
		mSendPic = (ImageView) findViewById(R.id.send_pic);
		mInCover = (ImageView) findViewById(R.id.in_pic_cover);
		mInProgress = (ProgressBar) findViewById(R.id.in_progress);
		mInVoice = (ImageView) findViewById(R.id.in_voice);
		mSendVoice = (ImageView) findViewById(R.id.send_voice);
		mInLen = (TextView) findViewById(R.id.in_leng);
		mSendLen = (TextView) findViewById(R.id.send_leng);
		mInVoiceUnread = (ImageView) findViewById(R.id.in_net_flag2);
		mInGif = (GifView) findViewById(R.id.in_gif);
		mSendGif = (GifView) findViewById(R.id.send_gif);
	}

	public void setBmCache(MListBitmapCache cache) {
		mBmCache = cache;
	}

	public void setMsgListItemHandler(Handler handler) {
		mHandler = handler;
	}

	public MessageItem getMessageItem() {
		return mMessageItem;
	}

	/**
	 * Shows the message. In selection mode the check box shows whether the screen has selected
	 * it; the day header is shown when dayHeader is set.
	 */
	public void bind(MessageItem item, boolean isSelMode, int position, boolean dayHeader) {
		mMessageItem = item;
		mPosition = position;
		if (mDayText != null) {
			mDayText.setVisibility(dayHeader ? View.VISIBLE : View.GONE);
			mDayText.setText(item.getDayString(getContext()));
		}
		if (mCheck != null) {
			mCheck.setVisibility(isSelMode ? View.VISIBLE : View.GONE);
			if (isSelMode && getContext() instanceof ConversationNew) {
				// The screen's selection holds message ids as ints, so the id is narrowed before
				// the lookup.
				mCheck.setChecked(((ConversationNew) getContext()).getSelectMsg().contains((int) item.getMsgId()));
			}
		}
		boolean out = item.isOutMess();
		mInItem.setVisibility(out ? View.GONE : View.VISIBLE);
		mSendItem.setVisibility(out ? View.VISIBLE : View.GONE);
		if (out) {
			mSendHead.setUseOnline(false);
			mSendHead.setContactId(0L, -100);
			setStateText(mSendDate, item);
			setVisible(mSendNetFlag, item.isNetMess());
		} else {
			mInHead.setUseOnline(false);
			// The received head is looked up by the sender's number.
			mInHead.setContactNumber(item.getAddr(), position);
			mInDate.setText(item.getTimeString());
			setVisible(mInNetFlag, item.isNetMess());
		}
		// Order matters: a gif emoticon is tested before the still emoticon case, which would
		// otherwise decode only its first frame as a bitmap.
		if (item.isMms()) {
			bindText(out ? mSendText : mInText, mmsText(item));
		} else if (item.isPic()) {
			bindPic(out ? mSendPic : mInPic, item.getImgNail());
			if (!out) {
				bindDownloadState();
			}
		} else if (item.isYuyin()) {
			(out ? mSendLen : mInLen).setText(formatVLen(item.getVoiceLen()));
			if (!out) {
				// A voice message played in this session may not be marked read yet, so the dot
				// needs both unread and not just played.
				boolean played = getContext() instanceof ConversationNew && ((ConversationNew) getContext()).isReadJust(position);
				setVisible(mInVoiceUnread, !item.mRead && !played);
			}
		} else if (item.isEmo() && item.isEmoGif()) {
			bindGif(out ? mSendGif : mInGif, item.getEmoPath());
		} else if (item.isEmo()) {
			// Emoticons are decoded at their own size and not cached.
			Bitmap bm = MessUtil.decodeBitmapDef(item.getEmoPath());
			ImageView v = out ? mSendPic : mInPic;
			if (bm == null) {
				v.setImageResource(R.drawable.nail_down_failed);
			} else {
				v.setImageBitmap(bm);
			}
		} else {
			// Plain text loses the free-message prefix before emoticon tags are turned into
			// pictures.
			bindText(out ? mSendText : mInText, MessUtil.removeMsgPrefix(item.getBody()));
		}
	}

	/**
	 * Subject and body joined by a newline, e.g. "Hi" and "See you" give "Hi\nSee you"; with only
	 * one of them there is no newline.
	 */
	private static String mmsText(MessageItem item) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(item.getSubject())) {
			sb.append(item.getSubject());
		}
		if (!TextUtils.isEmpty(item.getBody())) {
			sb.append(sb.length() > 0 ? "\n" : "").append(item.getBody());
		}
		return sb.toString();
	}

	private void bindText(TextView v, CharSequence text) {
		v.setText(MessUtil.handMsgText(text == null ? "" : text.toString(), getContext()));
		v.setMovementMethod(MyLinkMovementMethod.getInstance());
	}

	/** Sending, failed, or the time. */
	private void setStateText(TextView v, MessageItem item) {
		if (item.isSending()) {
			v.setText(R.string.mms_is_sending);
		} else if (item.isFailedMessage()) {
			v.setText(R.string.mms_send_failed);
		} else {
			v.setText(item.getTimeString());
		}
	}

	private static void setVisible(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void bindPic(ImageView v, String nail) {
		// On a cache miss the screen size is recorded first so decodeBitmap halves the picture to
		// fit, and the result is cached; an empty or missing path ends at the failure drawable.
		Bitmap bm = mBmCache == null ? null : mBmCache.get(nail);
		if (bm == null) {
			if (getContext() instanceof Activity) {
				MessUtil.getWHForAct((Activity) getContext());
			}
			bm = MessUtil.decodeBitmap(nail);
			if (bm != null && mBmCache != null) {
				mBmCache.put(nail, bm);
			}
		}
		if (bm == null) {
			v.setImageResource(R.drawable.nail_down_failed);
		} else {
			v.setImageBitmap(bm);
		}
	}

	/** A received picture still downloading shows its progress again after the row is reused. */
	private void bindDownloadState() {
		// Cover and progress are hidden first because a recycled row may still show another
		// message's download.
		setVisible(mInCover, false);
		setVisible(mInProgress, false);
		if (SmsAdapter.dm != null && !mMessageItem.hasDownBigPic()) {
			// A progress of 0 or more means the manager has a task for this id; checkDownTask
			// hands it this view, so its later progress reaches this row.
			int progress = SmsAdapter.dm.getTaskProgress(mMessageItem.getMsgId());
			if (progress >= 0) {
				SmsAdapter.dm.checkDownTask(mMessageItem.getMsgId(), this);
				setProgress(mMessageItem.getMsgId(), progress);
			}
		}
	}

	private void bindGif(GifView gif, String path) {
		gif.setShowDimension(200, 200);
		gif.setdebugName(path);
		try {
			// A missing or unreadable file raises IOException, which shows the error gif instead.
			gif.setGifImage(new FileInputStream(path));
		} catch (IOException e) {
			gif.setGifImage(R.drawable.gif_error);
		}
	}

	/** Lets a recycled row stop its animation. */
	public void unbind() {
		// Only gif emoticons animate; both halves are stopped, since the row may have shown either
		// side before.
		if (mMessageItem != null && mMessageItem.isEmo() && mMessageItem.isEmoGif()) {
			if (mInGif != null) {
				mInGif.stop2();
			}
			if (mSendGif != null) {
				mSendGif.stop2();
			}
		}
	}

	/**
	 * A tap: a picture opens, or starts downloading when received and not yet loaded; a voice
	 * message plays or stops; an MMS opens its attachment.
	 */
	public void onItemclk(SmsAdapter adapter) {
		MessageItem item = mMessageItem;
		if (item.isPic()) {
			// A sent picture still sending and a received one not yet downloaded are not opened;
			// the latter is queued for download instead.
			if (item.isOutMess() ? !item.isSending() : item.hasDownBigPic()) {
				adapter.showBigPic(this);
			} else if (!item.isOutMess()) {
				adapter.addDownQueen(this);
			}
		} else if (item.isYuyin()) {
			if (!adapter.stopVoice(this)) {
				setVisible(mInVoiceUnread, false);
				adapter.startVoice(this);
			}
		} else if (item.isMms() && mHandler != null) {
			mHandler.obtainMessage(MSG_LIST_PLAY, item).sendToTarget();
		}
	}

	public String getSoundPath() {
		return mMessageItem.getVoicePath();
	}

	public void startSoundAnim() {
		boolean out = mMessageItem.isOutMess();
		// The drawable is picked by side and loops until stopSoundAnim puts the plain background
		// back.
		mVoiceAnim = (AnimationDrawable) getResources().getDrawable(out ? R.drawable.right_voice_anmi : R.drawable.left_voice_anmi);
		(out ? mSendVoice : mInVoice).setBackgroundDrawable(mVoiceAnim);
		mVoiceAnim.setOneShot(false);
		mVoiceAnim.start();
	}

	public void stopSoundAnim() {
		if (mVoiceAnim != null) {
			mVoiceAnim.stop();
			mVoiceAnim = null;
		}
		if (mMessageItem.isOutMess()) {
			mSendVoice.setBackgroundResource(R.drawable.mms_right_voice_bg);
		} else {
			mInVoice.setBackgroundResource(R.drawable.mms_left_voice_bg);
		}
	}

	public boolean isFailtureMsg() {
		return mMessageItem.isFailedMessage();
	}

	/** The text to copy: the message's text, none for pictures and voice. */
	public CharSequence getText() {
		if (mMessageItem.isPic() || mMessageItem.isYuyin()) {
			return null;
		}
		return mMessageItem.isMms() ? mmsText(mMessageItem) : mMessageItem.getBody();
	}

	public String getForwardText() {
		return MessUtil.removeMsgPrefix(mMessageItem.getBody()).toString();
	}

	/** Who, when and what, to forward with the message; none for pictures and voice. */
	public String getDetailForwardText(Context c) {
		if (mMessageItem.isPic() || mMessageItem.isYuyin()) {
			return null;
		}
		String phone = mMessageItem.getAddr();
		// The name comes from the contact cache without blocking.
		String name = TextUtils.isEmpty(phone) ? "" : Contact.get(phone, false).getName();
		StringBuilder sb = new StringBuilder();
		// The hint label is chosen by direction, then the name, number, date and text follow on
		// separate lines.
		sb.append(c.getString(mMessageItem.isOutMess() ? R.string.mms_receive_hint : R.string.mms_send_hint))
				.append(name).append("\n");
		if (phone != null) {
			sb.append(phone).append("\n");
		}
		sb.append(mMessageItem.getDayAndTime()).append("\n");
		// getText is null for no kind that reaches here, and the prefix is removed as in
		// getForwardText.
		sb.append(MessUtil.movePrefix(String.valueOf(getText()), c));
		return sb.toString();
	}

	/**
	 * Appends a double quote as the seconds mark, e.g. "12" becomes 12".
	 */
	public static String formatVLen(String t) {
		return t + "\"";
	}

	/** Download progress of the received picture, 0 to 100. */
	public void setProgress(long msgid, int percent) {
		// A recycled row shows another message, so progress for any other id is dropped.
		if (mMessageItem == null || msgid != mMessageItem.getMsgId() || mInCover == null) {
			return;
		}
		mInCover.setVisibility(View.VISIBLE);
		mInProgress.setVisibility(View.VISIBLE);
		mInProgress.setProgress(percent);
		Drawable bg = mInCover.getBackground();
		if (bg instanceof ClipDrawable) {
			// A ClipDrawable level runs from 0 to 10000, so the cover shrinks as the download
			// grows: at 30 percent the level is 7000 and 70 percent of the cover still shows.
			bg.setLevel(10000 - percent * 100);
		}
	}

	/**
	 * The download ended: the message takes the downloaded file, and the picture opens when it is
	 * still on screen.
	 */
	public void setProgressFinish(long msgid, boolean success, String path) {
		// The cover is hidden only when this row still shows the message, but the finished
		// download is recorded either way.
		if (mMessageItem != null && msgid == mMessageItem.getMsgId() && mInCover != null) {
			mInCover.setVisibility(View.INVISIBLE);
			mInProgress.setVisibility(View.INVISIBLE);
		}
		if (success) {
			// Stores the downloaded file for the message id, narrowed to int.
			NetmsgReceiver.HandleDownloadComplete(getContext(), (int) msgid, null, path);
			// The viewer opens only while the conversation screen is running; without a viewer app
			// the failure is only logged.
			if (getContext() instanceof ConversationNew && ((ConversationNew) getContext()).isRuning()) {
				Intent show = new Intent(Intent.ACTION_VIEW);
				show.setDataAndType(Uri.fromFile(new File(path)), "image/*");
				try {
					getContext().startActivity(show);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "no viewer for " + path);
				}
			}
		}
	}
}
