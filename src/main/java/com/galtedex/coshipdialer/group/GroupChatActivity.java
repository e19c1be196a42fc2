/*
 * Shows one group conversation's messages and lets the user compose and send text, emoji, pictures
 * and recorded voice to the group, or select and delete messages in bulk. onCreate wires the
 * views, binds a WorkingGroupMessage to the GroupConversation named by the "thid" extra, and
 * registers a content observer. onStart then queries the list through BackgroundQueryHandler,
 * whose completion hands the cursor to GroupMmsAdapter and scrolls. Observer callbacks re-query
 * only while mIsRunning is true, which is between onResume and onPause. Every media send sets a
 * type and paths on mWorkingMessage, calls toSendNet, then swaps in a clone. uiState switches
 * between list mode and batch-delete mode, and batch-delete mode shares allSelectedMsg with the
 * adapter through getSelectMsg.
 */
package com.galtedex.coshipdialer.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.mms.GroupConversation;
import com.galtedex.coshipdialer.group.mms.GroupMessItemView;
import com.galtedex.coshipdialer.group.mms.WorkingGroupMessage;
import com.galtedex.coshipdialer.mms.IconManager;
import com.galtedex.coshipdialer.mms.LogD;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.MessageListView;
import com.galtedex.coshipdialer.mms.db.QunMMsProvider;
import com.galtedex.coshipdialer.mms.pic.PicPreLook;
import com.galtedex.coshipdialer.mms.transaction.MessagingNotification;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.view.ComposeEditText;
import com.galtedex.coshipdialer.mms.view.IconLayout;
import com.galtedex.coshipdialer.mms.view.MediaLayout;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.mms.view.RecordButton;
import com.galtedex.coshipdialer.mms.view.SoundRecord;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.StyleTextView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 聊天记录界面
 */
public class GroupChatActivity extends Activity implements View.OnClickListener, IconLayout.ChangeListener,
		WorkingGroupMessage.MessageStatusListener, GroupMmsAdapter.UIface {
	/**
	 * uiState value for selection mode: the adapter goes to mode 1 and the compose bar and title
	 * bar are hidden in favour of the delete bars.
	 */
	private static final int BATCH_DEL = 1;

	/**
	 * uiState value for normal browsing: the adapter goes to mode 0 and the title and compose bars
	 * are shown.
	 */
	private static final int LIST = 2;

	private View del_bottom;
	private TextView delBatchBut;

	private static final String TAG = "GroupChatActivity";

	/**
	 * Intent extra key holding the conversation thread id; intiLize reads the same "thid" literal
	 * directly, and the group-info click forwards it.
	 */
	public static final String KEY_LONG_THREAD_ID = "thid";

	private MessageListView mlistV;

	/**
	 * The message being composed; the text watcher writes into it, and after each media send it is
	 * replaced by cloneMsg() so the next send starts from a new object.
	 */
	private WorkingGroupMessage mWorkingMessage;

	private LinearLayout bottomBar;

	private LinearLayout soundbar, textBar;

	private ComposeEditText mmsEditTV;
	private ImageView inputModeBut, add_media_but, delV, qunInfo, addmediaBut2, inputModeBut2, icon_but;

	private Button sendbut, sendNetBut;

	private RecordButton soundBut;

	private TextView textcounterV;

	private MediaLayout mediaview;

	public enum InPutMode {
		TEXT, VOICE
	};

	/**
	 * Tracks which input bar is showing: TEXT shows textBar and VOICE shows soundbar. It is
	 * toggled by either input-mode button and forced back to TEXT by phrase results and by closing
	 * the media panel.
	 */
	private InPutMode inmode;

	private StyleTextView qunNameV;

	/**
	 * Created lazily by mhandler from the record ViewStub, together with soundPop, on the first
	 * message it receives.
	 */
	protected ImageView recording;

	protected View soundPop;

	/**
	 * Constant true, so the onCreate timing logs under the "grouptime" tag always run.
	 */
	private static final boolean debugTime = true;

	private long currentTimeMillis;

	private IconLayout iconLay;

	/**
	 * Handler code that hides the recording pop; it is sent 500 ms after codes 2 and 4. It shares
	 * the value 256 with MESS_LIST_QUERY_TOKEN, but the two go to different handlers and never
	 * meet.
	 */
	public static final int WHAT_RECORD_POP_DISMISS = 256;

	public static final int WHAT_RECORDING = 1;

	/**
	 * Token for list queries; startMsgListQuery cancels any pending operation with this token
	 * before starting a new one, and onQueryComplete only acts on it.
	 */
	public static final int MESS_LIST_QUERY_TOKEN = 256;

	/**
	 * Token for batch deletes; onDeleteComplete refreshes the notification indicator and
	 * re-queries only for this token.
	 */
	public static final int DELETE_MESSAGE_TOKEN = 257;
	/**
	 * 从照片拍照后预观关闭返回后可直接发彩信
	 */
	public static final int REQ_CAME_HASLOOK = 512;

	private LinearLayout conversion_bar;

	private static final String LogTime = "grouptime";

	/**
	 * Adapter callback: onDataSetChanged only logs, while onContentChanged re-runs the list query
	 * but only while the activity is resumed.
	 */
	GroupMmsAdapter.OnDataSetChangedListener dataObserver = new GroupMmsAdapter.OnDataSetChangedListener() {

		@Override
		public void onDataSetChanged(GroupMmsAdapter adapter) {
			Log.d(TAG, "====onDataSetChanged enter");
		}

		@Override
		public void onContentChanged(GroupMmsAdapter adapter) {
			Log.d(TAG, "====onContChanged enter");
			if (isRuning()) {
				startMsgQuery("onContChanged");
			} else {
				Log.d(TAG, "====onContChanged ignore for pause====" + hashCode());
			}

		}
	};

	private GroupMmsAdapter mMessAdapter;

	/**
	 * Receives recording events from RecordButton (passed in via setHandle in intiRecord).
	 * WHAT_RECORDING shows the pop and loops its animation. Code 2 stops the animation. Code 4
	 * carries the recorded file name in obj and a length in arg1 and sends it. Both 2 and 4
	 * schedule the pop to hide. Code 5 shows a failure toast and hides the pop. Unknown codes are
	 * logged and ignored.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A ViewStub can be inflated only once, so the pop views are inflated and cached on
			// the first message only. That first message may be any code, including the dismiss
			// one.
			if (soundPop == null) {
				ViewStub vs = (ViewStub) findViewById(R.id.record_viewstub);
				View v = vs.inflate();
				soundPop = v.findViewById(R.id.sound_pop);
				recording = (ImageView) findViewById(R.id.record_hint);
			}
			if (msg.what == WHAT_RECORDING) {
				soundPop.setVisibility(View.VISIBLE);
				Drawable d = recording.getBackground();
				if (d instanceof AnimationDrawable) {
					((AnimationDrawable) d).setOneShot(false);
					((AnimationDrawable) d).start();
				}
			} else if (msg.what == 2 || msg.what == 4) {
				soundPop.setVisibility(View.VISIBLE);
				if (msg.what == 2) {
					Drawable d = recording.getBackground();
					if (d instanceof AnimationDrawable) {
						AnimationDrawable ad = ((AnimationDrawable) d);
						if (ad.isRunning()) {
							ad.stop();
						}
					}
				} else if (msg.what == 4) {
					String recordname = (String) msg.obj;
					Log.e(TAG, "====recordname====" + recordname);
					// The numeric arg1 is passed as text in the second argument, and the recorded
					// file path goes in the third.
					String lengthText = "" + msg.arg1;
					mWorkingMessage.setMediaTypeAndPath(2, lengthText, recordname);
					toSendNet();
					// Cloning after the send keeps the just-sent message object from being reused
					// for the next input.
					mWorkingMessage = mWorkingMessage.cloneMsg();
				} else {
					Log.e(TAG, "====what====" + msg.what);
				}

				// Leaves the pop visible for half a second before WHAT_RECORD_POP_DISMISS hides
				// it.
				mhandler.sendEmptyMessageDelayed(WHAT_RECORD_POP_DISMISS, 500);
			} else if (msg.what == 5) {
				MessageBox.shortShow(getApplicationContext(), R.string.mms_mess_record_failed);
				soundPop.setVisibility(View.INVISIBLE);
				Drawable d = recording.getBackground();
				if (d instanceof AnimationDrawable) {
					AnimationDrawable ad = ((AnimationDrawable) d);
					if (ad.isRunning()) {
						ad.stop();
					}
				}
			} else if (msg.what == WHAT_RECORD_POP_DISMISS) {
				soundPop.setVisibility(View.INVISIBLE);
			} else {
				Log.e(TAG, "=======what nodefine=====");
				return;
			}

		};
	};

	private TextView selectedCount;
	private Button selectAllBut;
	private Button selCancel;
	private View blackview;
	private View batchdel_bar;
	private BackgroundQueryHandler mBackgroundQueryHandler;
	private GroupConversation mGroupConv;

	/**
	 * Current screen mode, either LIST or BATCH_DEL; it is set before each updateAcitiviyUI call.
	 */
	private int uiState;
	private boolean mShouldLoadDraft;
	/**
	 * Non-cancellable spinner that is shown only while the batch-delete task runs and is dismissed
	 * in its onPostExecute.
	 */
	private ProgressDialog mProDialog;
	/**
	 * True only between onResume and onPause. The observers check it so a paused screen does not
	 * query, and onStart re-queries when the screen comes back.
	 */
	private boolean mIsRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_chat_layout);
		Log.d(TAG, "=====onCreate========");
		if (debugTime) {
			currentTimeMillis = System.currentTimeMillis();
			Log.d(LogTime, "=====onCreatebegin========" + currentTimeMillis);

		}
		long threadId = getIntent().getLongExtra(KEY_LONG_THREAD_ID, 0);
		// Must run before initialize: intiRecord uses soundBut and initMessList uses mlistV, and
		// both are looked up here.
		intiview();
		// Created before onStart, whose first startMsgListQuery needs it.
		mBackgroundQueryHandler = new BackgroundQueryHandler(getContentResolver());
		mProDialog = createProgressDialog(this, getResources().getString(R.string.mms_dialog_message));
		initialize(savedInstanceState, 0);
		Uri uri = QunMMsProvider.CONTENT_URI.buildUpon().appendPath("conversations-mess").build();
		// Watches the provider's "conversations-mess" URI with descendants included, so changes to
		// child URIs also trigger a re-query; the observer is unregistered in onDestroy.
		getContentResolver().registerContentObserver(uri, true, mmsObserver);

		if (debugTime) {
			long rt = System.currentTimeMillis() - currentTimeMillis;
			Log.d(LogTime, "=====onCreate end========" + rt);
		}
	}

	/**
	 * create progress dialog
	 * 
	 * @param context
	 *            activity.this
	 * @param message
	 *            提示信息
	 * @return 提示对话框
	 */
	public static ProgressDialog createProgressDialog(Context context, String message) {
		// Builds an indeterminate spinner that neither the back key nor an outside touch can
		// dismiss, so the caller must dismiss it explicitly.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * Does nothing when no conversation was loaded (a thread id of 0 or less) or its URI is null.
	 * Otherwise it cancels a still-pending query with the same token, so repeated triggers don't
	 * pile up, and starts an asynchronous query with the thread id as cookie; the result arrives
	 * in onQueryComplete.
	 */
	private void startMsgListQuery(int token) {
		if (mGroupConv != null) {
			Uri conversationUri = mGroupConv.getUri();

			if (conversationUri == null) {
				LogD.log("##### startMsgListQuery: conversationUri is null, bail!");
				return;
			}

			long threadId = mGroupConv.getThreadId();

			LogD.log("startMsgListQuery for " + conversationUri + ", threadId=" + threadId + " token: " + token
					+ " mConversation: " + mGroupConv);

			String[] projection = GroupMmsAdapter.PROJECTION;
			// Cancel any pending queries
			mBackgroundQueryHandler.cancelOperation(token);
			try {
				mBackgroundQueryHandler.startQuery(token, threadId, conversationUri, projection, null, null, null);
			} catch (SQLiteException e) {

				LogD.log("##### startMsgListQuery: conversationUri is null, bail!");
			}
		}
	}

	/**
	 * Order matters here: intiLize creates mGroupConv, and intiRecord needs it for the recording
	 * directory; initMessList then sets up the adapter that later queries fill.
	 */
	private void initialize(Bundle savedInstanceState, long originalThreadId) {
		mShouldLoadDraft = true;
		intiLize();
		intiRecord();
		initMessList();
	}

	/**
	 * Public re-query entry used by both observers; the from string is only logged.
	 */
	public void startMsgQuery(String from) {
		Log.d(TAG, "startquery======" + from);
		startMsgListQuery(MESS_LIST_QUERY_TOKEN);
	}

	@Override
	public boolean isRuning() {
		return mIsRunning;
	}

	/**
	 * Builds the adapter once with a null cursor; the real cursor arrives in onQueryComplete. A
	 * click toggles selection in mode 1 and otherwise forwards to the item view's own handler.
	 */
	private void initMessList() {
		if (mMessAdapter == null) {
			mlistV.setDivider(null);
			mMessAdapter = new GroupMmsAdapter(this, null, mlistV, true);
			mMessAdapter.setContentchange(dataObserver);
			mlistV.setAdapter(mMessAdapter);
			mlistV.setOnCreateContextMenuListener(this);
			mlistV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				long lastclk = 0;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					lastclk = System.currentTimeMillis();
					GroupMessItemView itemview = null;
					if (view instanceof GroupMessItemView) {
						itemview = (GroupMessItemView) view;
					}
					if (mMessAdapter.getMode() == 1) {
						// check box
						int msgId = mMessAdapter.getMsgId(position);
						if (allSelectedMsg.contains(msgId)) {
							itemview.markChecked(false);
							// The cast to Integer makes remove(Object) drop the id value. Without
							// it, id 5 would be read as an index and remove the sixth entry
							// instead.
							allSelectedMsg.remove((Integer) msgId);
						} else {
							allSelectedMsg.add((Integer) msgId);
							itemview.markChecked(true);
						}
						selectedCount.setText(getResources().getString(R.string.select_contact_count,
								allSelectedMsg.size()));

						// The label flips to "deselect all" once every row is selected, for
						// example 3 selected out of 3 rows.
						selectAllBut.setText(getResources().getString(
								allSelectedMsg.size() == mMessAdapter.getCount() ? R.string.disselect_all
										: R.string.select_all));
					} else {
						if (view instanceof GroupMessItemView) {
							((GroupMessItemView) view).onItemclk(mMessAdapter);
						}
					}
				}
			});
		}
	}

	/**
	 * Creates an empty working message and registers this activity as its status listener. A
	 * thread id above 0 loads the conversation, attaches it, and sets the local phone from the
	 * login account when lAccount is above -1. Otherwise mGroupConv stays null and list queries
	 * bail out.
	 */
	private void intiLize() {
		mWorkingMessage = WorkingGroupMessage.createEmpty(this);
		mWorkingMessage.setStatusListener(this);
		long threadId = getIntent().getLongExtra("thid", -1);
		if (threadId > 0) {
			mGroupConv = GroupConversation.get(this, threadId, false);
			PacketAccountLoginInfo info = NetUtils.getAccountLoginInfo();
			if (info.lAccount > -1) {
				String phone = NetUtils.getPhoneNumber(info.lAccount);
				mGroupConv.setLocalPhone(phone);
			} else {
				Log.d(TAG, "====getPhoneNumber error===");
			}
			Log.d(TAG, "====inti==threadId===" + threadId);
			getIntent().getLongExtra("select_id", -1);
			mWorkingMessage.setConversation(mGroupConv);
		} else {
			Log.e(TAG, "====inti==threadId error===" + threadId);
		}
	}

	/**
	 * Gives the record button a recorder and this activity's handler for its events. When a
	 * conversation exists it also gets that thread's media directory, for example PATH_MESS_Group
	 * + "7/" for thread 7.
	 */
	private void intiRecord() {
		soundBut.setSoundRecord(new SoundRecord(this));
		soundBut.setHandle(mhandler);
		if (mGroupConv != null) {
			soundBut.setDir(getGroupDir(mGroupConv.getThreadId()));
		}
	}

	/**
	 * Looks up every view, attaches listeners, and skins bars and buttons with drawables from
	 * ResourceHelp. The character counter starts at the fixed text "160 / 1".
	 */
	private void intiview() {
		intiMediaView();
		conversion_bar = (LinearLayout) findViewById(R.id.conversion_bar);
		blackview = findViewById(R.id.blackview);
		batchdel_bar = findViewById(R.id.batchdel_bar);
		selCancel = (Button) findViewById(R.id.button_cancel);
		selectedCount = (TextView) findViewById(R.id.selected_count);
		selectAllBut = (Button) findViewById(R.id.select_all);
		selCancel.setOnClickListener(this);
		selectAllBut.setOnClickListener(this);
		qunNameV = (StyleTextView) findViewById(R.id.contact_name);
		qunNameV.setText("\u023a\ufffd\ufffd\u01a3\ufffd\ufffd\ufffd\ufffd\ufffd");
		qunInfo = (ImageView) findViewById(R.id.qun_info);
		delV = (ImageView) findViewById(R.id.delete);
		delV.setOnClickListener(this);
		qunInfo.setOnClickListener(this);
		mlistV = (MessageListView) findViewById(R.id.list);
		bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
		soundbar = (LinearLayout) findViewById(R.id.soundbar);
		inputModeBut = (ImageView) findViewById(R.id.inputmode);

		add_media_but = (ImageView) findViewById(R.id.add_media_but);
		soundBut = (RecordButton) findViewById(R.id.soundBut);

		textBar = (LinearLayout) findViewById(R.id.text_inputbar);
		addmediaBut2 = (ImageView) findViewById(R.id.add_media_but2);
		inputModeBut2 = (ImageView) findViewById(R.id.inputmode2);
		textcounterV = (TextView) findViewById(R.id.textcounter);
		icon_but = (ImageView) findViewById(R.id.icon_but);
		mmsEditTV = (ComposeEditText) findViewById(R.id.mms_edit_text);
		sendbut = (Button) findViewById(R.id.send_mms);
		sendNetBut = (Button) findViewById(R.id.send_mmsnet);
		sendbut.setTextColor(ResourceHelp.getColor(R.color.mms_color));
		sendNetBut.setTextColor(ResourceHelp.getColor(R.color.mms_color));
		sendbut.setOnClickListener(this);
		sendNetBut.setOnClickListener(this);
		iconLay = (IconLayout) findViewById(R.id.iconview);
		intiDelBottomBar();
		mmsEditTV.addTextChangedListener(watcher);
		mmsEditTV.setOnClickListener(this);
		mmsEditTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the field gains focus the caret moves to the end and the emoji panel
				// closes.
				if (hasFocus) {
					int len = mmsEditTV.length();
					mmsEditTV.setSelection(len);
					iconLay.setVisibility(View.GONE);
				}
			}
		});
		inmode = InPutMode.TEXT;
		textcounterV.setText("160 / 1");
		inputModeBut.setOnClickListener(this);
		inputModeBut2.setOnClickListener(this);
		icon_but.setOnClickListener(this);
		add_media_but.setOnClickListener(this);
		addmediaBut2.setOnClickListener(this);
		iconLay.setChoiceLisener(this);
		Drawable background = ResourceHelp.getDrawable(R.drawable.title_back_root, ".9.png");
		conversion_bar.setBackgroundDrawable(background);
		background = ResourceHelp.getDrawable(R.drawable.mms_input_send_bg, ".9.png");
		bottomBar.setBackgroundDrawable(background);
		background = ResourceHelp.getDrawableAlways(R.drawable.mms_media_bg, ".9.png");
		background = ResourceHelp.getSelectDrawable(R.drawable.mms_but_send_bg_def, R.drawable.mms_but_send_bg_clk, 0,
				".png");
		findViewById(R.id.send_mms).setBackgroundDrawable(background);
		background = ResourceHelp.getSelectDrawable(R.drawable.mms_but_send_bg_def, R.drawable.mms_but_send_bg_clk, 0,
				".png");
		findViewById(R.id.send_mmsnet).setBackgroundDrawable(background);

		background = ResourceHelp.getSelectDrawable(R.drawable.mms_input_hint_voice_def,
				R.drawable.mms_input_hint_voice_clk, 0, ".png");
		((ImageView) findViewById(R.id.inputmode2)).setImageDrawable(background);
		background = ResourceHelp.getSelectDrawable(R.drawable.mms_add_media_def, R.drawable.mms_add_media_clk, 0,
				".png");
		((ImageView) findViewById(R.id.add_media_but)).setImageDrawable(background);
		((ImageView) findViewById(R.id.add_media_but2)).setImageDrawable(background);
		background = ResourceHelp.getSelectDrawable(R.drawable.mms_icon_def, R.drawable.mms_icon_clk, 0, ".png");
		((ImageView) findViewById(R.id.icon_but)).setImageDrawable(background);
		background = ResourceHelp.getSelectDrawable(R.drawable.mms_input_hint_text_def,
				R.drawable.mms_input_hint_text_clk, 0, ".png");
		((ImageView) findViewById(R.id.inputmode)).setImageDrawable(background);
		background = ResourceHelp.getSelectDrawable(R.drawable.mms_voice_def, R.drawable.mms_voice_clk, 0, ".png");
		findViewById(R.id.soundBut).setBackgroundDrawable(background);

	}

	private void intiDelBottomBar() {
		del_bottom = findViewById(R.id.del_bottom);
		delBatchBut = (TextView) findViewById(R.id.del_but);
		delBatchBut.setOnClickListener(this);
		Utils.setBottomTextViewStyle(delBatchBut, Utils.BOTTOM_TEXT_TYPE_SINGLE);
	}

	/**
	 * Reloads the list each time the screen becomes visible; this covers changes the observers
	 * skipped while it was paused.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startMsgListQuery(MESS_LIST_QUERY_TOKEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mIsRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mIsRunning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mmsObserver);
		// Gives the adapter a null cursor so it drops the last query result when the screen is
		// destroyed.
		mMessAdapter.changeCursor(null);
	}

	/**
	 * Once inflated, a ViewStub leaves the hierarchy and findViewById returns null for it. Later
	 * calls, such as the one from the add-media click, therefore skip re-inflating and keep the
	 * existing mediaview.
	 */
	private void intiMediaView() {
		ViewStub mediaviewStub = (ViewStub) findViewById(R.id.mediaview_stub);
		if (mediaviewStub != null) {
			mediaviewStub.inflate();
			mediaview = (MediaLayout) findViewById(R.id.mediaview);
			Drawable background = ResourceHelp.getDrawable(R.drawable.mms_media_bg, ".9.png");
			findViewById(R.id.mediaview).setBackgroundDrawable(background);
		}
	}

	ContentObserver mmsObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			Log.d(TAG, "====mmsObserver change====");
			if (isRuning()) {
				startMsgQuery("onContChanged");
			} else {
				Log.d(TAG, "====onContChanged ignore for pause====" + hashCode());
			}
		}
	};

	/**
	 * Scroll target for the next query result: -1 means none, Integer.MAX_VALUE means the last
	 * row, and any other value is used once and then reset to -1.
	 */
	private int mSavedScrollPosition = -1;

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Copies the field's text into the working message on every edit, so the send path
			// reads the current text from it.
			mWorkingMessage.setText(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void updateAudioManager(boolean state) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent in) {
		super.onActivityResult(requestCode, resultCode, in);
		Log.d(TAG, "==onActivityResult=====" + requestCode);
		if (requestCode == MediaLayout.REQ_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				// The picture path is read from mediaview only when external storage is mounted;
				// otherwise the result is just logged.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Log.w(TAG, "SD card is not avaiable");
				} else {
					String picPath = mediaview.getPicPath();

					Intent intent = new Intent(this, PicPreLook.class);
					intent.putExtra("arr", new String[] { picPath });
					intent.putExtra("key_from", 2);
					startActivityForResult(intent, REQ_CAME_HASLOOK);
				}
			} else {
				Log.d(TAG, " ignore camera");
			}
		} else if (259 == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				String phrase = in.getStringExtra("message_phrase");
				mmsEditTV.append(phrase);
				inmode = InPutMode.TEXT;
				soundbar.setVisibility(View.GONE);
				textBar.setVisibility(View.VISIBLE);
				onModechange(inmode);
				mediaview.setVisibility(View.GONE);
				iconLay.setVisibility(View.GONE);
			}
		} else if (REQ_CAME_HASLOOK == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				String[] imgArr = in.getStringArrayExtra("patharr");
				if (imgArr != null && imgArr.length > 0) {
					sendPicForCamera(imgArr[0]);
				} else {
					Log.d(TAG, "=====get==picarr null==");
				}

			}

		} else if (260 == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				String imgPath = in.getStringExtra("pic_sinlge");
				hideMediaView();
				long threadId = mGroupConv.getThreadId();
				// A thread id below 1 is only logged; the thumbnail is still written under that
				// id's directory.
				if (threadId < 1) {
					Log.w(TAG, "==MYPHOTO_SINGLE====setDir null======" + threadId);
				}
				Bitmap bitmap = MmsModule.CommonMethods.getImageThumbnail(imgPath, MessUtil.NAIL_WID,
						MessUtil.NAIL_HEIGHT);
				Log.w(TAG, "==nail======" + bitmap);
				if (bitmap == null) {
					MessageBox.shortShow(this, R.string.mms_fectch_pic_error);
				} else {
					// The thumbnail is named by the current millisecond count plus ".png" and
					// saved in the group directory before sending.
					String fileName = System.currentTimeMillis() + ".png";
					String nailpath = MessUtil.pathCat(getGroupDir(threadId), fileName);
					MessUtil.saveMyBitmap(nailpath, bitmap);
					Log.w(TAG, "==sendpic===path======" + nailpath + "=======" + threadId);
					mWorkingMessage.setMediaTypeAndPath(1, nailpath, imgPath);
					toSendNet();
					mWorkingMessage = mWorkingMessage.cloneMsg();
				}
			}
		} else {
			Log.d(TAG, "=====get== requestCode==" + requestCode);
		}
	}

	void hideMediaView() {
		mediaview.setVisibility(View.GONE);
	}

	/**
	 * Same thumbnail pipeline as the 260 result: scale the picture to the MessUtil nail size, save
	 * it under the group directory, send it with the thumbnail and source paths, then clone the
	 * working message. A failed decode shows a toast instead.
	 */
	private void sendPicForCamera(String fileName) {
		Bitmap bitmap = MmsModule.CommonMethods.getImageThumbnail(fileName, MessUtil.NAIL_WID, MessUtil.NAIL_HEIGHT);
		if (bitmap == null) {
			MessageBox.shortShow(this, R.string.mms_fectch_pic_error);
		} else {
			long threadId = mGroupConv.getThreadId();
			String title = System.currentTimeMillis() + ".png";
			String nailpath = MessUtil.pathCat(getGroupDir(threadId), title);
			MessUtil.saveMyBitmap(nailpath, bitmap);
			Log.d(TAG, "===sendPic=======" + nailpath + "=======" + fileName);
			mWorkingMessage.setMediaTypeAndPath(1, nailpath, fileName);
			toSendNet();
			mWorkingMessage = mWorkingMessage.cloneMsg();
		}

	}

	@Override
	public void onClick(View v) {
		int viewid = v.getId();
		switch (viewid) {
		case R.id.delete:
			toBatchDeleteMms();
			break;
		case R.id.select_all:
			// Toggles between selecting nothing and selecting every row's message id. For example,
			// with 4 rows and 2 selected, the first press selects all 4.
			if (allSelectedMsg.size() == mMessAdapter.getCount()) {
				allSelectedMsg.clear();
				selectAllBut.setText(getResources().getString(R.string.select_all));
			} else {
				// all sel
				int count = mMessAdapter.getCount();
				allSelectedMsg.clear();
				for (int i = 0; i < count; i++) {
					allSelectedMsg.add(mMessAdapter.getMsgId(i));
				}
				selectAllBut.setText(getResources().getString(R.string.disselect_all));
			}
			selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedMsg.size()));
			mMessAdapter.setmode(1);
			mMessAdapter.notifyDataSetChanged();
			break;
		// Leaves selection mode, discarding the selection.
		case R.id.button_cancel:
			allSelectedMsg.clear();
			uiState = LIST;
			updateAcitiviyUI(uiState);

			break;
		case R.id.inputmode:
		case R.id.inputmode2: {
			Log.d(TAG, "=inmode====" + inmode);
			if (inmode == InPutMode.TEXT) {
				inmode = InPutMode.VOICE;
				soundbar.setVisibility(View.VISIBLE);
				textBar.setVisibility(View.GONE);
			} else {
				inmode = InPutMode.TEXT;
				soundbar.setVisibility(View.GONE);
				textBar.setVisibility(View.VISIBLE);
			}
			// Switching modes also closes the keyboard, the media panel and the emoji panel.
			onModechange(inmode);
			mediaview.setVisibility(View.GONE);
			iconLay.setVisibility(View.GONE);
		}
			break;
		case R.id.add_media_but:
		case R.id.add_media_but2: {
			// The soft keyboard is hidden first so the panel is not covered.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager.isActive()) {
				inputManager.hideSoftInputFromWindow(mmsEditTV.getWindowToken(), 0);
			}
			intiMediaView();
			// Pressing while the media panel is open closes it and switches to text mode; because
			// onModechange hides iconLay again, both panels end up closed.
			if (mediaview.getVisibility() == View.VISIBLE) {
				mediaview.setVisibility(View.GONE);
				iconLay.setVisibility(View.VISIBLE);
				inmode = InPutMode.TEXT;
				onModechange(inmode);
			} else {
				mediaview.setVisibility(View.VISIBLE);
				iconLay.setVisibility(View.GONE);
			}
		}
			break;
		case R.id.mms_edit_text:
			iconLay.setVisibility(View.GONE);
			mediaview.setVisibility(View.GONE);
			break;
		case R.id.icon_but: {
			// Toggles the emoji panel after hiding the keyboard and the media panel.
			iconLay.createUI();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mmsEditTV.getWindowToken(), 0);
			mediaview.setVisibility(View.GONE);
			if (iconLay.getVisibility() == View.VISIBLE) {
				iconLay.setVisibility(View.GONE);
			} else {
				iconLay.setVisibility(View.VISIBLE);
			}
			break;
		}
		// Both send buttons take the same network send path.
		case R.id.send_mms:
			toSendNet();
			break;
		case R.id.send_mmsnet:
			toSendNet();
			break;
		case R.id.del_but:
			batchDelMessage();
			break;
		case R.id.qun_info:
			Intent detailIntent = new Intent(this, GroupDetailActivity.class);
			// Opens the group details screen for the same thread id this screen was started with.
			detailIntent.putExtra("thid", getIntent().getLongExtra(KEY_LONG_THREAD_ID, 0));
			startActivity(detailIntent);
			break;
		default:
			MessageBox.shortShow(getApplicationContext(),
					"=========onclk");
		}
	}

	/**
	 * Runs on every input-mode change: it hides the soft keyboard and the emoji panel.
	 */
	void onModechange(InPutMode newmode) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mmsEditTV.getWindowToken(), 0);
		iconLay.setVisibility(View.GONE);
		if (newmode == InPutMode.VOICE) {
		}
	}

	/**
	 * Sends only when the working message reports it is ready; otherwise it shows the
	 * blank-message toast.
	 */
	private void toSendNet() {
		if (isPreparedForSending()) {
			Log.d(TAG, "-----toSendNet begin-----");
			SendNetMms();
		}
	}

	/**
	 * Removes duplicate recipient numbers with a HashSet, then joins them with ";". For example
	 * ["100","200","100"] becomes two entries, in an order the HashSet does not fix.
	 */
	private void SendNetMms() {
		HashSet<String> recipients = new HashSet<String>();
		String[] arr = mGroupConv.getRecipients().getNumbers();
		for (String string : arr) {
			recipients.add(string);
		}

		String recipentsUI = MessUtil.searilizeRecipents(";", recipients);
		mWorkingMessage.send(recipentsUI, true);
	}

	private boolean isPreparedForSending() {
		boolean prepare = mWorkingMessage.isPrepare();
		if (!prepare) {
			MessageBox.shortShow(this, R.string.mms_mess_blank_msg);
		} else {
			Log.d(TAG, "====prepared");
		}
		return prepare;
	}

	/**
	 * Icons from a big category are sent at once as their own message, using the category
	 * directory plus the icon path. Icons from other categories are inserted inline into the text
	 * field.
	 */
	@Override
	public void onChoose(IconManager.VIcon icon, IconManager.Cate c) {
		if (c.isBig()) {
			String imgPath = IconManager.makefullname(c.getDir(), icon.getPath());
			Log.d(TAG, "send icon===" + imgPath);
			mWorkingMessage.setMediaTypeAndPath(7, null, imgPath);
			toSendNet();
			mWorkingMessage = mWorkingMessage.cloneMsg();
		} else {
			mmsEditTV.insertIcon2(icon.key, c);
		}
	}

	@Override
	public void deleltLast() {
		int index = mmsEditTV.getSelectionStart();
		if (index != 0) {
			Editable mText = mmsEditTV.getText();
			ImageSpan[] image = mText.getSpans(index - 1, index, ImageSpan.class);
			if (image == null || image.length <= 0) {
				mText.delete(index - 1, index);
			} else {
				int delbegin = mText.getSpanStart(image[0]);
				int delend = index;
				mText.delete(delbegin, delend);
				mText.removeSpan(image[0]);
			}
		}
	}

	@Override
	public void onPreMessageSent() {
	}

	private static final String THID = "thid";

	@Override
	public void onMessageSent(int msgtype) {
		if (msgtype == 0) {
			Log.d(TAG, "===onsent=isDiscard===========" + mWorkingMessage.isDiscard());
			mhandler.post(new Runnable() {

				@Override
				public void run() {
					mmsEditTV.setText("");
				}
			});
		}
	}

	/**
	 * Runs content-provider queries and deletes off the main thread and delivers their results
	 * back through the callbacks below.
	 */
	private final class BackgroundQueryHandler extends AsyncQueryHandler {
		public BackgroundQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case MESS_LIST_QUERY_TOKEN:
				int newSelectionPos = -1;
				long targetMsgId = (Long) cookie;

				long conId = getIntent().getLongExtra("select_id", -1);
				if (conId != -1) {
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						long msgId = cursor.getLong(0);
						if (msgId == conId) {
							newSelectionPos = cursor.getPosition();
							break;
						}
					}
				} else if (mSavedScrollPosition != -1) {
					// The bottom request stays pending until the adapter reports at least one row.
					if (mSavedScrollPosition == Integer.MAX_VALUE) {
						int cnt = mMessAdapter.getCount();
						if (cnt > 0) {
							newSelectionPos = cnt - 1;
							mSavedScrollPosition = -1;
						}
					} else {
						newSelectionPos = mSavedScrollPosition;
						mSavedScrollPosition = -1;
					}
				}
				Log.d(TAG, "====newSelectionPos22========" + newSelectionPos);

				// Stops the adapter's pending background work before swapping in the new cursor.
				mMessAdapter.cancelBackgroundLoading();
				mMessAdapter.changeCursor(cursor);
				if (newSelectionPos != -1) {
					mlistV.setSelection(newSelectionPos);
					Log.d(TAG, "=====forsearch==" + newSelectionPos + "," + mMessAdapter.getCount());
				} else {
					Log.e(TAG, "newSelectionPos == " + newSelectionPos);
					mlistV.setSelection(mMessAdapter.getCount() - 1);
				}

				break;
			default:
				break;
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			super.onDeleteComplete(token, cookie, result);

			switch (token) {
			case DELETE_MESSAGE_TOKEN:
				Log.d(TAG, "===cookie=====" + cookie);
				MessagingNotification.nonBlockingUpdateNewMessageIndicator(GroupChatActivity.this, -2, false);
				startMsgListQuery(MESS_LIST_QUERY_TOKEN);
				break;

			default:
				break;
			}
		}

	};

	@Override
	public List<Integer> getSelectMsg() {
		return allSelectedMsg;
	}

	@Override
	public int getConvPoseInList() {
		return 0;
	}

	@Override
	public String getPhone() {
		return null;
	}

	/**
	 * Per-thread media directory, for example thread 7 gives PATH_MESS_Group + "7/".
	 */
	private String getGroupDir(long th) {
		return MessUtil.PATH_MESS_Group + th + "/";
	}

	/**
	 * Message ids chosen in selection mode. Row clicks and select-all fill it, and it is cleared
	 * on entering selection mode and on cancel; the batch delete reads it.
	 */
	protected List<Integer> allSelectedMsg = new ArrayList<Integer>();

	/**
	 * Shows the bars for LIST or BATCH_DEL and sets the matching adapter mode; any other value is
	 * only logged.
	 */
	void updateAcitiviyUI(int newState) {
		if (newState == LIST) {
			batchdel_bar.setVisibility(View.GONE);
			del_bottom.setVisibility(View.GONE);
			mMessAdapter.setmode(0);
			conversion_bar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
		} else if (newState == BATCH_DEL) {
			mMessAdapter.setmode(1);
			batchdel_bar.setVisibility(View.VISIBLE);
			mlistV.setVisibility(View.VISIBLE);
			del_bottom.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.GONE);
			conversion_bar.setVisibility(View.GONE);
		} else {
			Log.d(TAG, "**********ui error******" + newState);
		}
	}

	/**
	 * Enters selection mode with an empty selection, so the counter shows 0 and the adapter
	 * redraws with check boxes.
	 */
	private void toBatchDeleteMms() {
		uiState = BATCH_DEL;
		updateAcitiviyUI(uiState);
		allSelectedMsg.clear();
		selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedMsg.size()));
		mMessAdapter.setmode(1);
		mMessAdapter.notifyDataSetChanged();
	}

	/**
	 * With nothing selected it just returns to list mode. Otherwise it asks for confirmation and,
	 * on confirm, runs a task that shows the spinner and queues the provider delete.
	 */
	private void batchDelMessage() {
		if (allSelectedMsg.size() == 0) {
			uiState = LIST;
			updateAcitiviyUI(uiState);
		} else {
			AlertDialog dialog = DialogUtils.doneCancelDialog(this, R.string.mms_del_mess_title,
					R.string.mms_del_mess_confirm, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The confirm handler dismisses the dialog stored in the clicked
							// view's tag when it is still showing.
							AlertDialog mAlertDialog = (AlertDialog) v.getTag();
							if (mAlertDialog != null && mAlertDialog.isShowing()) {
								mAlertDialog.dismiss();
							}
							AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected void onPreExecute() {
									mProDialog.show();
								}

								@Override
								protected Boolean doInBackground(Void... arg0) {
									Log.d(TAG, "====delmsg========" + allSelectedMsg.size());
									// When every row is selected, the whole thread URI is deleted
									// with no selection. Otherwise a clause such as "_id IN
									// (3,5,9)" is built: "3,5,9," is appended, and the final comma
									// becomes ")".
									if (allSelectedMsg.size() == mMessAdapter.getCount()) {
										long thid = mGroupConv.getThreadId();
										Uri uri = ContentUris.withAppendedId(QunMMsProvider.ConvMess_CONTENT_URI, thid);
										// startDelete only queues the operation, with the
										// selection count as cookie; the actual result arrives
										// later in onDeleteComplete, which refreshes the list.
										mBackgroundQueryHandler.startDelete(DELETE_MESSAGE_TOKEN, allSelectedMsg.size(), uri,
												null, null);
										return false;
									} else {
										StringBuilder selections = new StringBuilder();
										if (allSelectedMsg.size() > 0) {
											selections.append("_id IN (");
											for (int m = 0; m < allSelectedMsg.size(); m++) {
												selections.append(allSelectedMsg.get(m)).append(",");
											}
											Log.d(TAG, "====selections222========" + selections);
											selections = selections.replace(selections.length() - 1, selections.length(), ")");
											long thid = mGroupConv.getThreadId();
											Log.d(TAG, "====selections========" + selections + "," + thid);
											Uri uri = ContentUris.withAppendedId(QunMMsProvider.ConvMess_CONTENT_URI, thid);
											mBackgroundQueryHandler.startDelete(DELETE_MESSAGE_TOKEN, allSelectedMsg.size(),
													uri, selections.toString(), null);
										}
										// Both branches return false, so onPostExecute dismisses
										// the spinner and switches back to list mode.
										return false;
									}
								}

								@Override
								protected void onPostExecute(Boolean finish) {
									super.onPostExecute(finish);
									mProDialog.dismiss();
									if (finish) {
										GroupChatActivity.this.finish();
									} else {
										uiState = LIST;
										updateAcitiviyUI(uiState);
									}
								}
							};
							task.execute((Void[]) null);

						}
					}, null);
			dialog.show();
		}
	}
}
