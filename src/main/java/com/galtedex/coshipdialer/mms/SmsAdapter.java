/*
 * Backs the conversation list with the combined SMS and MMS cursor. Each row becomes a MessageItem
 * through an LRU cache keyed by transport type plus id, and that item chooses one of six view
 * types and layouts. bindView hands the item to the row's MessView along with the bitmap cache,
 * the handler, the selection mode and whether a day header is needed. MessView calls back through
 * ItemClick to play or stop voice, open pictures and queue downloads. At most one MediaPlayer is
 * held: starting a voice stops any other, and both stopping and completion release the player and
 * restore audio state.
 */
package com.galtedex.coshipdialer.mms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.view.MessageBox;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * The messages of a conversation in the phone's message store (the rows of
 * content://mms-sms/conversations/thread with PROJECTION), one MessView each. It caches the
 * parsed items, picks a row layout per kind of message and plays one voice message at a time.
 * The free twin is group.GroupMmsAdapter.
 */
public class SmsAdapter extends CursorAdapter implements MessView.ItemClick, MediaPlayer.OnCompletionListener {
	private static final String TAG = "SmsAdapter";

	/**
	 * The COLUMN_ constants index into this order; date, date_sent, read and locked appear twice,
	 * once for SMS and once for MMS.
	 */
	public static final String[] PROJECTION = {
		"transport_type",
		"_id",
		"thread_id",
		// SMS
		"address",
		"body",
		"date",
		"date_sent",
		"read",
		"type",
		"status",
		"locked",
		"error_code",
		// MMS
		"sub",
		"sub_cs",
		"date",
		"date_sent",
		"read",
		"m_type",
		"msg_box",
		"d_rpt",
		"rr",
		"err_type",
		"locked",
		"st",
		"text_only",
		// free messages in the SMS store
		"subject",
		"service_center",
	};

	static final int COLUMN_MSG_TYPE = 0;
	static final int COLUMN_ID = 1;
	static final int COLUMN_THREAD_ID = 2;
	static final int COLUMN_SMS_ADDRESS = 3;
	static final int COLUMN_SMS_BODY = 4;
	static final int COLUMN_SMS_DATE = 5;
	static final int COLUMN_SMS_DATE_SENT = 6;
	static final int COLUMN_SMS_READ = 7;
	static final int COLUMN_SMS_TYPE = 8;
	static final int COLUMN_SMS_STATUS = 9;
	static final int COLUMN_SMS_LOCKED = 10;
	static final int COLUMN_SMS_ERROR_CODE = 11;
	/**
	 * Indexes 12 to 24 belong to MMS rows, and 25 and 26 to SMS rows.
	 */
	static final int COLUMN_MMS_SUBJECT = 12;
	static final int COLUMN_MMS_SUBJECT_CHARSET = 13;
	static final int COLUMN_MMS_DATE = 14;
	static final int COLUMN_MMS_DATE_SENT = 15;
	static final int COLUMN_MMS_READ = 16;
	static final int COLUMN_MMS_MESSAGE_TYPE = 17;
	static final int COLUMN_MMS_MESSAGE_BOX = 18;
	static final int COLUMN_MMS_DELIVERY_REPORT = 19;
	static final int COLUMN_MMS_READ_REPORT = 20;
	static final int COLUMN_MMS_ERROR_TYPE = 21;
	static final int COLUMN_MMS_LOCKED = 22;
	static final int COLUMN_MMS_STATUS = 23;
	static final int COLUMN_MMS_TEXT_ONLY = 24;
	static final int COLUMN_SMS_SUBJECT = 25;
	static final int COLUMN_SMS_SERVICE_CENTER = 26;

	/**
	 * These are the values returned by getItemViewType; they must stay within 0 to TYPE_COUNT - 1.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PIC = 1;
	public static final int TYPE_VOICE = 2;
	public static final int TYPE_EMO = 3;
	public static final int TYPE_EMO_GIF = 4;
	public static final int TYPE_MMS = 5;
	private static final int TYPE_COUNT = 6;

	/**
	 * Modes for setmode; with MULTI, bind receives true.
	 */
	public static final int DEF = 0;
	public static final int MULTI = 1;
	/**
	 * At most 50 parsed items are kept; evicted ones are parsed again from the cursor when needed.
	 */
	private static final int CACHE_SIZE = 50;

	/** One download manager for the pictures of free messages, shared by all lists. */
	public static DownMannager dm;

	private final Context mContext;
	/**
	 * The type is part of the key, so an SMS and an MMS with the same id ("sms12" and "mms12") get
	 * separate entries.
	 */
	private final LruCache<String, MessageItem> mMessageItemCache = new LruCache<String, MessageItem>(CACHE_SIZE);
	private final MListBitmapCache mListBmCache;
	private Pattern mHighlight;
	private Handler mMsgListItemHandler;
	private OnDataSetChangedListener mChangeListener;
	/**
	 * Set only after prepare succeeds, and cleared on stop or completion.
	 */
	private MessView mCurVoice;
	/**
	 * Non-null exactly while a voice is prepared or playing, which is what isPlay reports.
	 */
	private MediaPlayer mMediaPlayer;
	private int mMode = DEF;

	public interface OnDataSetChangedListener {
		void onDataSetChanged(SmsAdapter adapter);

		void onContentChanged(SmsAdapter adapter);
	}

	public SmsAdapter(Context context, Cursor c, ListView lv) {
		// The adapter observes the cursor's content, so store changes reach onContentChanged.
		super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mContext = context;
		// The shared static field is created on first construction, with the application context.
		if (dm == null) {
			dm = new DownMannager(context.getApplicationContext());
		}
		mListBmCache = MListBitmapCache.createCache();
		// Rows that scroll off are unbound before they are reused.
		lv.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if (view instanceof MessView) {
					((MessView) view).unbind();
				}
			}
		});
	}

	public void setContentchange(OnDataSetChangedListener l) {
		mChangeListener = l;
	}

	public void setMsgListItemHandler(Handler handler) {
		mMsgListItemHandler = handler;
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		if (mChangeListener != null) {
			mChangeListener.onContentChanged(this);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (mChangeListener != null) {
			mChangeListener.onDataSetChanged(this);
		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor c = (Cursor) getItem(position);
		MessageItem item = getCachedMessageItem(c.getString(COLUMN_MSG_TYPE), c.getLong(COLUMN_ID), c);
		return viewType(item);
	}

	private static int viewType(MessageItem item) {
		if (item == null) {
			return TYPE_TEXT;
		}
		// The order settles overlaps: MMS comes before the free-message kinds, then picture,
		// voice, and emoticon as gif or still, with plain text last.
		if (item.isMms()) {
			return TYPE_MMS;
		}
		if (item.isPic()) {
			return TYPE_PIC;
		}
		if (item.isYuyin()) {
			return TYPE_VOICE;
		}
		if (item.isEmo()) {
			return item.isEmoGif() ? TYPE_EMO_GIF : TYPE_EMO;
		}
		return TYPE_TEXT;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		MessageItem item = getCachedMessageItem(cursor.getString(COLUMN_MSG_TYPE), cursor.getLong(COLUMN_ID), cursor);
		int layout;
		// Mirrors viewType, so each recycled view of a type always has that type's layout.
		switch (viewType(item)) {
		case TYPE_MMS:
			layout = R.layout.message_list_item_mms;
			break;
		case TYPE_PIC:
			layout = R.layout.message_list_item_pic;
			break;
		case TYPE_VOICE:
			layout = R.layout.message_list_item_voice;
			break;
		case TYPE_EMO:
			layout = R.layout.message_list_item_emo;
			break;
		case TYPE_EMO_GIF:
			layout = R.layout.message_list_item_gif;
			break;
		default:
			layout = R.layout.message_list_item;
			break;
		}
		return LayoutInflater.from(context).inflate(layout, parent, false);
	}

	/**
	 * The first message and every message of another day than the one before get a day header.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (!(view instanceof MessView)) {
			Log.e(TAG, "bindView: not a MessView " + view);
			return;
		}
		int pos = cursor.getPosition();
		MessageItem item = getCachedMessageItem(cursor.getString(COLUMN_MSG_TYPE), cursor.getLong(COLUMN_ID), cursor);
		boolean dayHeader = true;
		// Moves the shared cursor to the previous row to compare days. Rows dated on the 3rd, the
		// 3rd and the 4th get headers only at positions 0 and 2, and an unreadable neighbour
		// forces a header.
		if (pos > 0 && cursor.moveToPosition(pos - 1)) {
			MessageItem prev = getCachedMessageItem(cursor.getString(COLUMN_MSG_TYPE), cursor.getLong(COLUMN_ID), cursor);
			dayHeader = prev == null || item == null || prev.isTwoDay(item.getDate());
		}
		// The position is restored before any return, so the caller finds the cursor where it was.
		cursor.moveToPosition(pos);
		if (item == null) {
			return;
		}
		MessView mv = (MessView) view;
		// Each bind passes the adapter's bitmap cache and handler to the view.
		mv.setBmCache(mListBmCache);
		mv.setMsgListItemHandler(mMsgListItemHandler);
		mv.bind(item, mMode == MULTI, pos, dayHeader);
	}

	/**
	 * The item of the cursor's row for this message, parsed when not cached. Null when the
	 * cursor is not on a row or the row cannot be read.
	 */
	public MessageItem getCachedMessageItem(String type, long msgId, Cursor c) {
		// On a cache hit the cursor is not read at all.
		String key = type + msgId;
		MessageItem item = mMessageItemCache.get(key);
		if (item == null && isCursorValid(c)) {
			// Any exception from parsing is logged and gives null, and nothing is cached, so the
			// next call tries again.
			try {
				item = new MessageItem(mContext, type, c, mHighlight);
				mMessageItemCache.put(key, item);
			} catch (Exception e) {
				Log.e(TAG, "getCachedMessageItem: ", e);
			}
		}
		return item;
	}

	private static boolean isCursorValid(Cursor c) {
		return c != null && !c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast();
	}

	/** The adapter's cursor moved to the row of the item, or null. */
	public Cursor getCursorForItem(MessageItem item) {
		Cursor c = getCursor();
		// Scans from the first row and leaves the adapter's cursor moved, either at the match or
		// past the end.
		if (c != null && !c.isClosed() && c.moveToFirst()) {
			do {
				if (c.getLong(COLUMN_ID) == item.mMsgId && item.mType.equals(c.getString(COLUMN_MSG_TYPE))) {
					return c;
				}
			} while (c.moveToNext());
		}
		return null;
	}

	/** Drops the parsed items, so rows are read again from the cursor. */
	public void cancelBackgroundLoading() {
		// Afterwards every row is parsed again on its next type lookup or bind.
		mMessageItemCache.evictAll();
	}

	public void cleanBmCache() {
		mListBmCache.clean();
	}

	/** The id of the row's message (an SMS or MMS id). */
	public int getMsgId(int position) {
		Cursor c = (Cursor) getItem(position);
		// Returns -1 when there is no row.
		return c == null ? -1 : (int) c.getLong(COLUMN_ID);
	}

	@Override
	public long getItemId(int position) {
		return getMsgId(position);
	}

	public void setmode(int mode) {
		mMode = mode;
	}

	public int getMode() {
		return mMode;
	}

	public boolean isPlay() {
		return mMediaPlayer != null;
	}

	@Override
	public void startVoice(MessView view) {
		// Any voice that is playing, this view's included, is stopped first; passing null changes
		// only the return value, which is ignored here.
		stopVoice(null);
		String path = view.getSoundPath();
		// A missing file shows a notice and plays nothing.
		if (path == null || !new File(path).exists()) {
			MessageBox.shortShow(mContext, R.string.mms_mess_record_wrong);
			return;
		}
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.prepare();
		} catch (IOException e) {
			Log.e(TAG, "cannot play " + path, e);
			mMediaPlayer.release();
			mMediaPlayer = null;
			return;
		}
		mCurVoice = view;
		// Only the conversation screen adjusts its audio mode; other contexts skip this step.
		if (mContext instanceof ConversationNew) {
			((ConversationNew) mContext).updateAudioManager(true);
		}
		AudioHelper.getIns(mContext).requestAudioFocus();
		mMediaPlayer.start();
		view.startSoundAnim();
	}

	/**
	 * Stops the voice playing; true when it was the one of this view.
	 */
	@Override
	public boolean stopVoice(MessView view) {
		// Returns false when nothing is playing; with null, the player is still stopped and false
		// is returned.
		if (mMediaPlayer == null) {
			return false;
		}
		mMediaPlayer.stop();
		mMediaPlayer.release();
		mMediaPlayer = null;
		MessView playing = mCurVoice;
		mCurVoice = null;
		onVoiceStopped(playing);
		return playing != null && playing == view;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion releases the player in the same way stopVoice does, but without calling stop.
		mp.release();
		mMediaPlayer = null;
		MessView playing = mCurVoice;
		mCurVoice = null;
		onVoiceStopped(playing);
	}

	/**
	 * Shared by stop and completion: it stops the row's animation if there was one, turns off the
	 * conversation's audio mode and gives up audio focus.
	 */
	private void onVoiceStopped(MessView playing) {
		if (playing != null) {
			playing.stopSoundAnim();
		}
		if (mContext instanceof ConversationNew) {
			((ConversationNew) mContext).updateAudioManager(false);
		}
		AudioHelper.getIns(mContext).freeAudioFocus();
	}

	/** Opens the downloaded or sent picture of the row. */
	@Override
	public void showBigPic(MessView view) {
		String path = view.getMessageItem().getImgPath();
		if (path == null) {
			return;
		}
		// Offers the file to any image viewer; if there is none, the failure is only logged.
		Intent show = new Intent(Intent.ACTION_VIEW);
		show.setDataAndType(Uri.fromFile(new File(path)), "image/*");
		try {
			((Activity) mContext).startActivity(show);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no viewer for " + path);
		}
	}

	/** Downloads the picture of a received free message. */
	@Override
	public void addDownQueen(MessView view) {
		MessageItem item = view.getMessageItem();
		// Queued on the shared manager with the message id, the row and the thread id.
		dm.addDownTask(item.getMsgId(), view, item.getThreadId());
	}
}
