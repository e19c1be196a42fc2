/*
 * Shows one list page that mixes two kinds of rows: account (advert) rows from
 * NetmsgDB.NETMSG_ACCOUNT_URI come first, then conversation threads from MESS_CONVERSATION_URI.
 * QueryBase runs both queries and returns the two cursors through afterSelect, which passes them
 * to MmsAdapter. For each thread row, a background thread resolves the recipients, and a Handler
 * writes the name on the UI thread. init must run first, because it stores the activity used by
 * clicks and member lookup and registers the content observers that onDestroy later unregisters.
 * onAttachedToWindow binds the views and starts the first query.
 */
package com.galtedex.coshipdialer.mms.free;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.GroupUtils;
import com.galtedex.coshipdialer.group.MemberBean;
import com.galtedex.coshipdialer.group.mms.GroupConversation;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.ContactList;
import com.galtedex.coshipdialer.mms.IconManager;
import com.galtedex.coshipdialer.mms.ConversationAdvert;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.MmsMain;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDBProvider;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.net.NetContactManage;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.utils.QueryBase;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.CompanyHeadImage;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.galtedex.coshipdialer.widget.Loading;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MmsFrame extends LinearLayout implements View.OnClickListener,
		QueryBase.QueryBasetListener, View.OnCreateContextMenuListener,
		PopupMenu.OnMenuItemClickListener {
	/**
	 * Set by init. Used to start activities and passed to GroupUtils when member phones are
	 * resolved, so it must be set before any row or button is used.
	 */
	private MainActivity mMainActivity;

	/**
	 * 下面为数据加载的控制变量
	 */
	private ContentObserver mMmsContentObserver = new MmssContentObserver();
	/**
	 * Created once in onAttachedToWindow and fed both cursors by afterSelect.
	 */
	private MmsAdapter mMmsAdapter;

	private EditText searchText;
	private ImageView searchMms;
	/**
	 * Holds the search text wrapped in SQL wildcards by startSearch. The adapter strips the '%'
	 * signs again before highlighting the match in each snippet.
	 */
	private String searchString = "";
	private ImageView addMms;
	private ImageView deleteMms;
	private ListView mmsListView;

	private View robotLay;
	private ImageView robothead;
	private TextView robot_content;
	private TextView robotDate;
	private TextView robotTitle;

	/**
	 * 下面为数据加载的控制变量
	 */
	private Loading mLoading;
	/**
	 * Built in the constructor. onAttachedToWindow configures it for two queries: index 0 is
	 * accounts and index 1 is threads, and afterSelect relies on that order.
	 */
	private QueryBase mQueryBase;
	/**
	 * The log tag is taken from MmsMain's simple name, not this class's.
	 */
	private static final String TAG = MmsMain.class.getSimpleName();
	/**
	 * 下面为查询的数据投影
	 */
	public static final Uri ALL_THREADS__URI = QThread.CONTENT_URI.buildUpon()
			.appendQueryParameter("simple", "true").build();
	/**
	 * Adds thread_type=0 to the simple threads URI. It is the URI queried at index 1, and with a
	 * thread id appended it is also the URI deleted in delButtonClick.
	 */
	public static final Uri MESS_CONVERSATION_URI = ALL_THREADS__URI
			.buildUpon().appendQueryParameter("thread_type", "0").build();

	/**
	 * The column order must match the cindx_ constants below; for example, index 5 (cindx_snippet)
	 * reads "snippet" and index 7 (cindx_read) reads "read".
	 */
	public static final String[] ALL_THREADS_PROJECTION = { "_id",// 0
			"createtime",// 1
			"updatetime",// 2
			"msgcount", // 3 the number of messages
			"recipient_ids", // 4
			"snippet",// 5
			"snippet_cs",// 6
			"read",// 7 if 0, it is UNREAD
			"error",// 8 normal or error messages
			"sid",// 9
			"convtype",// 10
			"name",// 11
			"ownerid",// 12
			"capacity",// 13
			"mute"// 14
	};
	public static final int cindx_id = 0;
	public static final int cindx_createtime = 1;
	public static final int cindx_updatetime = 2;
	public static final int cindx_msgcount = 3;
	public static final int cindx_recipient_ids = 4;
	public static final int cindx_snippet = 5;
	public static final int cindx_snippet_cs = 6;
	public static final int cindx_read = 7;
	public static final int cindx_error = 8;
	public static final int cindx_sid = 9;
	public static final int cindx_convtype = 10;
	public static final int cindx_name = 11;
	public static final int cindx_ownerid = 12;
	public static final int cindx_capacity = 13;
	public static final int cindx_mute = 14;

	/**
	 * Orders threads by updatetime, newest first.
	 */
	public static final String sortOrder = "updatetime COLLATE LOCALIZED DESC";

	/**
	 * Queried at index 0. The ACCOUNT_ fields below are column positions in this array, so
	 * ACCOUNT_MSG_READ = 4 reads "account_msg_read".
	 */
	private static final String[] ALL_ACCOUNT_PROJECTION = {
			"account_id",// 0
			"account_msg_latest_title",// 1
			"account_msg_latest_time",// 2
			"account_msg_count",// 3
			"account_msg_read" // 4
	};

	/**
	 * 下面列坐标用于 从ALL_ACCOUNT_PROJECTION和ALL_THREADS_PROJECTION中获取对应的游标起始位置
	 */

	private int ACCOUNT_ID = 0;
	private int ACCOUNT_MSG_LATEST_TITLE = 1;
	private int ACCOUNT_MSG_LATEST_TIME = 2;
	private int ACCOUNT_MSG_COUNT = 3;
	private int ACCOUNT_MSG_READ = 4;

	private String sortOrderAccount = "account_msg_latest_time COLLATE LOCALIZED DESC";

	private ContentObserver mAdvContentObserver = new AdvContentObserver();

	/**
	 * The message code for a delayed refresh, posted by MmssContentObserver and handled by
	 * mhandler.
	 */
	private final static int WHAT_UPDATE = 0x101;
	/**
	 * Runs startSearch when a WHAT_UPDATE message arrives, which lets the contacts observer
	 * debounce refreshes.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_UPDATE) {
				startSearch();
			}
		}
	};

	private String searchTextStr = "";
	/**
	 * Maps a recipient-id string to the names formatted with ',' as separator. It is synchronized
	 * because the loader threads in loadConatctsName write to it while the UI handler reads it.
	 */
	public Map<String, String> callCache = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Records the recipient ids most recently requested for each row holder. ViewContent does not
	 * override equals or hashCode, so keys are compared by identity and there is one entry per
	 * holder object.
	 */
	public Map<ViewContent, String> loadingNumber = new HashMap<ViewContent, String>();
	/**
	 * Runs on the thread that built the frame; msg.obj is the row holder that loadConatctsName
	 * filled in.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ViewContent mViewContent = (ViewContent) msg.obj;
			String recipientIds = mViewContent.recipientIds;

			// Compares the ids last recorded for this holder with the ids now stored on it, then
			// reads the cached names for those ids.
			if (loadingNumber.get(mViewContent).equals(recipientIds)) {
				String displayNameString = callCache.get(recipientIds);
				// phonestring keeps the prefix-adjusted value so it can be shown when the account
				// lookup below gives nothing usable.
				displayNameString = MmsModule.CommonMethods
						.AlterTempAccountPrefix(displayNameString);
				String phonestring = displayNameString;
				// A purely numeric value is treated as an account number: account type 1 replaces
				// the text with the data from Utils.findAdvData, and any other type keeps it and
				// logs it.
				if (MessUtil.isNum(displayNameString)) {
					long id = NetUtils.getAccount(displayNameString);
					if (1 == NetContactManage.AccountType
							.getAccountType(id)) {
						displayNameString = Utils.findAdvData("" + id,
								getContext());
					} else {
						Log.w(TAG, "======displayNameString===="
								+ displayNameString);
					}
				}

				// A null result or the literal text "null" falls back to phonestring. Either way,
				// the text is formatted with the message count through mms_contacts_name.
				if (!("null").equals(displayNameString)
						&& displayNameString != null) {
					mViewContent.name.setText(getResources().getString(
							R.string.mms_contacts_name, displayNameString,
							mViewContent.count));
				} else {
					mViewContent.name.setText(getResources().getString(
							R.string.mms_contacts_name, phonestring,
							mViewContent.count));
				}

				// The avatar uses the first contact's number if it has one, and otherwise its
				// person id.
				if (mViewContent.recipients.size() >= 1) {
					Contact firstContact = mViewContent.recipients.get(0);
					if (!TextUtils.isEmpty(firstContact.getNumber()))
						mViewContent.head.setContactNumber(
								firstContact.getNumber(), mViewContent.position);
					else
						mViewContent.head.setContactId(
								firstContact.getmPersonId(), mViewContent.position);

					// phone is kept only for threads with a single recipient; delButtonClick uses
					// it to clean that contact's received media.
					mViewContent.phone = null;
					mViewContent.phone = mViewContent.recipients.size() == 1 ? firstContact
							.getNumber() : null;
				}
			}
		};
	};

	/**
	 * Every constructor ends here, so each instance gets its own QueryBase tagged "MmsMain".
	 */
	public MmsFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mQueryBase = new QueryBase(context, "MmsMain");
	}

	public MmsFrame(Context context) {
		this(context, null);
	}

	public MmsFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private static boolean sEmoLoaded;

	/**
	 * Registers two observers. A contacts change triggers a debounced refresh, and a change to an
	 * account row re-queries at once. Call once per frame and pair it with onDestroy.
	 */
	public void init(final MainActivity activity) {
		mMainActivity = activity;
		// Copies the emoticon packs to the SD card and reads them in the background, once per
		// process (a new page after the main screen is recreated must not add them twice).
		if (!sEmoLoaded) {
			sEmoLoaded = true;
			IconManager.loadEmo(activity);
		}

		// true also reports changes to URIs below the contacts URI.
		getContext().getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI, true,
				mMmsContentObserver);

		getContext()
				.getContentResolver()
				.registerContentObserver(NetmsgDB.NETMSG_ACCOUNT_URI, true,
						mAdvContentObserver);

	}

	public void onPageSelected() {
		Log.d(TAG, "====onPageSelected====");
	}

	/**
	 * Resumes QueryBase and reloads the robot row text and date on every resume.
	 */
	public void onResume() {
		mQueryBase.onResume();

		getRobotText();
	}

	public void onPause() {
		mQueryBase.onPause();
	}

	/**
	 * Stops QueryBase and unregisters both observers registered in init.
	 */
	public void onDestroy() {
		mQueryBase.onDestroy();
		getContext().getContentResolver().unregisterContentObserver(
				mMmsContentObserver);
		getContext().getContentResolver().unregisterContentObserver(
				mAdvContentObserver);
	}

	/**
	 * Handles the toolbar buttons and the robot row. mmsapp_hint asks MmsModule to make this
	 * package the default SMS app.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:
			Intent intent2323 = new Intent(mMainActivity, DeleteFreeConv.class);
			mMainActivity.startActivity(intent2323);
			break;
		case R.id.addmms:
			Intent intentN = new Intent(mMainActivity, MessageListAct.class);
			mMainActivity.startActivity(intentN);
			break;
		case R.id.searchmms:
			Intent intent = new Intent(getContext(), SearchMmsActForFree.class);
			getContext().startActivity(intent);
			break;
		case R.id.mmsapp_hint:
			MmsModule.CommonMethods.SetDefaultSmsApp(getContext(),
					getContext().getPackageName());
			break;
		case R.id.robotLay:
			Intent intentt = new Intent(getContext(), RobotMsgListAct.class);
			getContext().startActivity(intentt);
			break;
		}
	}

	/**
	 * The popup entries open the same screens as the delete, add and search buttons. The method
	 * returns false in every case.
	 */
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.delete_mms:
			Intent intent2323 = new Intent(mMainActivity, DeleteFreeConv.class);
			mMainActivity.startActivity(intent2323);
			break;
		case R.id.new_mms:
			Intent intentN = new Intent(mMainActivity, MessageListAct.class);
			mMainActivity.startActivity(intentN);
			break;
		case R.id.mms_message_search:
			Intent intent3 = new Intent(getContext(), SearchMmsActForFree.class);
			getContext().startActivity(intent3);
			break;
		}
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		long begin = System.currentTimeMillis();
		return super.onTouchEvent(event);
	}

	/**
	 * Logs the time of each ACTION_DOWN under the "smstime" tag, then dispatches the event as
	 * usual.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		long begin = System.currentTimeMillis();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d("smstime", "==down======disp==" + begin);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Records the requested ids for the holder, then resolves them on a new thread: member phones
	 * come from GroupUtils, are deduplicated through a set, and become a ContactList whose
	 * formatted names are cached. Any exception ends the thread without posting, so the row's name
	 * text stays as it was.
	 */
	public void loadConatctsName(final String recipientIds,
			final ViewContent mViewContent) {
		loadingNumber.put(mViewContent, recipientIds);
		new Thread() {

			@Override
			public void run() {
				try {
					List<MemberBean> mlist = GroupUtils.getMembersByids(
							mMainActivity, recipientIds);
					Set<String> set = new HashSet<String>();
					for (int i = 0; i < mlist.size(); i++) {
						set.add(mlist.get(i).phone);
					}
					Log.d(TAG, "==" + set);
					ContactList recipients = ContactList.getByNumbers(set,
							false);

					Log.d(TAG, "===recipients=====" + recipients);
					// The cache is written before the message is sent, so the handler can read
					// these names when it runs.
					callCache.put(recipientIds, recipients.formatNames2(","));
					mViewContent.recipients = recipients;
					Message msg = new Message();
					msg.obj = mViewContent;

					handler.sendMessage(msg);
				} catch (Exception e) {

				}

			}

		}.start();
	}

	/**
	 * Read state 0 means unread, and such rows get the unread color and fake bold text.
	 */
	public void getWorkingRecipients(final String recipientIds,
			final ViewContent mViewContent, int count, final int read,
			int position) {

		mViewContent.recipientIds = recipientIds;
		mViewContent.count = count;
		mViewContent.position = position;
		// The ids are recorded here on the UI thread, and loadConatctsName runs the load off it.
		// The name text is set later by handler; only the read and unread styling is applied now.
		loadConatctsName(recipientIds, mViewContent);

		if (read == 0) {
			mViewContent.name.setTextColor(getResources().getColor(
					R.color.unread));
			mViewContent.name.getPaint().setFakeBoldText(true);
		} else {
			mViewContent.name.setTextColor(Color.BLACK);
			mViewContent.name.getPaint().setFakeBoldText(false);
		}
	}

	/**
	 * The formatted "name and count" text set first is replaced by the result of
	 * Utils.findAdvData, so the row ends up showing that value. The account string must parse as a
	 * long for the company avatar, or a NumberFormatException is thrown.
	 */
	public void getAccountInfo(String account, ViewContent mViewContent,
			int count, int read, int position) {
		mViewContent.name.setText(getResources().getString(
				R.string.mms_contacts_name, account, count));
		mViewContent.accountId = account;
		if (read == 0) {
			mViewContent.name.setTextColor(getResources().getColor(
					R.color.unread));
			mViewContent.name.getPaint().setFakeBoldText(true);
		} else {
			mViewContent.name.setTextColor(Color.BLACK);
			mViewContent.name.getPaint().setFakeBoldText(false);
		}

		String na = Utils.findAdvData(account, getContext());
		mViewContent.name.setText(na);
		mViewContent.campanyHead.setCompanyId(Long.parseLong(account), position);
	}

	/**
	 * Reapplies the themed search background, redraws every row and redraws the robot avatar. It
	 * needs searchText, mMmsAdapter and robothead to be bound already.
	 */
	private void initStyle() {
		searchText.setBackgroundDrawable(ResourceHelp.getDrawable(
				R.drawable.search_bg, ".9.png"));
		mMmsAdapter.notifyDataSetChanged();
		updateRobotHead();
	}

	/**
	 * Works through the static MainActivity.mmsMain, which must point to an attached frame.
	 */
	public static void callBackRefresh() {
		MainActivity.mmsMain.initStyle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// addMms stays null until this block has run, so the views are bound and the queries set
		// up once even if the frame is attached again.
		if (addMms == null) {
			intiRobotview();

			mLoading = (Loading) findViewById(R.id.laoding_control);

			searchText = (EditText) findViewById(R.id.search_text);
			// With no key listener the field cannot be typed into. A tap opens the search screen
			// instead, so searchText normally stays empty.
			searchText.setKeyListener(null);
			searchText.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(getContext(),
							SearchMmsActForFree.class);
					getContext().startActivity(intent);
				}
			});
			searchMms = (ImageView) findViewById(R.id.searchmms);
			searchMms.setOnClickListener(MmsFrame.this);
			addMms = (ImageView) findViewById(R.id.addmms);
			addMms.setOnClickListener(MmsFrame.this);
			deleteMms = (ImageView) findViewById(R.id.delete);
			deleteMms.setOnClickListener(MmsFrame.this);

			mmsListView = (ListView) findViewById(R.id.mms_list);
			mMmsAdapter = new MmsAdapter();
			mmsListView.setAdapter(mMmsAdapter);
			mmsListView.setOnCreateContextMenuListener(this);
			mmsListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(final AdapterView<?> parent,
								final View view, final int position, final long id) {
							long begin = System.currentTimeMillis();
							Log.d("smstime", "==clk==" + begin);
							// The tag is the ViewContent that FillInfoWithAdv or FillInfoWithMms
							// set, and its isAdv flag picks the screen to open.
							ViewContent mViewContent = (ViewContent) view.getTag();
							if (mViewContent.isAdv) {

								// For an advert row, id is the account id from getItemId, and the
								// shown name goes with it.
								Intent tconversationIntent = new Intent(
										getContext(), ConversationAdvert.class);
								tconversationIntent.putExtra(
										"company_id", id);
								tconversationIntent
										.putExtra(
												"company_name",
												mViewContent.name.getText()
														.toString());
								getContext()
										.startActivity(tconversationIntent);
							} else {
								Log.d(TAG, "===go th=====" + id);

								if (!isValidThread(id)) {
									MessageBox.shortShow(mMainActivity,
											R.string.mms_thread_noexsit);
									return;
								}
								Log.d("smstime",
										"==clk mid233==" + (System.currentTimeMillis() - begin));
								Intent conversationIntent = new Intent(
										getContext(), MessageListAct.class);
								// Opens the thread with conv_from 2. skipTag 100 is added only
								// when the thread has no draft.
								conversationIntent.putExtra("thread_id", id);
								conversationIntent.putExtra("contact_pos",
										position);
								conversationIntent
										.putExtra(
												"conv_from",
												2);

								if (!mViewContent.isDraft)
									conversationIntent
											.putExtra("skipTag", 100);

								getContext().startActivity(conversationIntent);

							}

						}
					});

			// The arrays are parallel by index: index 0 is the account query, with no loading view
			// and the value 0; index 1 is the thread query, with mLoading and R.string.ignore.
			mQueryBase.initInfo(2, new Uri[] { NetmsgDB.NETMSG_ACCOUNT_URI,
					MESS_CONVERSATION_URI }, new String[][] {
					ALL_ACCOUNT_PROJECTION, ALL_THREADS_PROJECTION },
					new String[] { sortOrderAccount, sortOrder }, new Loading[] {
							null, mLoading }, new int[] { 0, R.string.ignore });

			// Both queries re-run through QueryBase when their data changes.
			mQueryBase.registerContentObserver(new int[] { 0, 1 });
			mQueryBase.setQueryBasetListener(this);
			// Order matters: startSearch needs searchText and mQueryBase ready, and initStyle
			// needs the adapter and the robot views that intiRobotview bound above.
			startSearch();
			initStyle();
			getRobotText();
		}
	}

	/**
	 * Binds the fixed robot row above the list and makes a tap on it open RobotMsgListAct.
	 */
	private void intiRobotview() {
		robotLay = findViewById(R.id.robotLay);
		robotLay.setOnClickListener(this);

		robothead = (ImageView) findViewById(R.id.robotimg);
		robot_content = (TextView) findViewById(R.id.robot_content);
		robotDate = (TextView) findViewById(R.id.robot_date);
		robotTitle = (TextView) findViewById(R.id.robot_title);
		PhotoLoder.callBackRefresh(getContext());
		updateRobotHead();
	}

	/**
	 * Draws the robot drawable as a bitmap and applies the PhotoLoder mask to it.
	 */
	private void updateRobotHead() {
		Context ctx = getContext();
		Bitmap original = Utils.drawable2Bitmap(ctx.getResources().getDrawable(
				R.drawable.robot_img));
		Bitmap bm = PhotoLoder.maskBitmap(original, ctx);
		robothead.setImageBitmap(bm);
	}

	/**
	 * Looks up the conversation for the number "888" and shows its date and snippet. A snippet
	 * equal to the no_subject_view text is replaced by no_content_for_robot.
	 */
	private void getRobotText() {
		final String ROBOT_ID = "888";
		Set<String> phoneset = new HashSet<String>();
		phoneset.add(ROBOT_ID);
		final ContactList clist = ContactList.getByNumbers(phoneset, false);
		GroupConversation ttConversation = GroupConversation.get(getContext(),
				clist, true, 3);
		// onResume can call this before onAttachedToWindow has bound the robot views, so they are
		// bound here on demand.
		if (robotTitle == null) {
			Log.d(TAG, "==robotTitle null====");
			intiRobotview();
		}

		robotTitle.setText(getResources().getString(R.string.mms_robot));
		robotDate.setText(Utils.formetTime(getResources(),
				ttConversation.getDate()));

		String sn = ttConversation.getSnippet();

		if (getContext().getString(R.string.no_subject_view).equals(sn)) {
			robot_content.setText(getContext().getString(
					R.string.no_content_for_robot));
		} else {
			robot_content.setText(sn);

		}
	}

	private boolean isValidThread(long threadId) {
		return true;
	}

	/**
	 * Queues a refresh for both query indexes, then queries with a selection only for the account
	 * query; the thread query gets a null selection and args, so it returns every thread. With the
	 * empty search text the pattern is "%%", which in SQL LIKE matches every title that is not
	 * null.
	 */
	private void startSearch() {

		mQueryBase.addRefreshHandlerIndex(0);
		mQueryBase.addRefreshHandlerIndex(1);
		searchTextStr = searchText.getText().toString();
		searchString = "%" + searchTextStr.trim() + "%";
		String where2 = null;
		String[] whereargs2 = null;
		mQueryBase.startQuerySelectionAndArg(new String[] {
				"account_msg_latest_title like ?",
				where2 }, new String[][] { { searchString }, whereargs2 });
	}

	/**
	 * Its Handler uses the looper of the thread that constructs the frame, so onChange runs there
	 * and calls startSearch directly.
	 */
	private class AdvContentObserver extends ContentObserver {

		public AdvContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			startSearch();
		}
	};

	/**
	 * Turns bursts of contact changes into one refresh.
	 */
	private class MmssContentObserver extends ContentObserver {
		public MmssContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {

			// The message is obtained before the pending ones are removed; it is not queued yet,
			// so removal leaves it intact. Each change restarts the 1500 ms wait, and startSearch
			// runs once, 1.5 s after the last change.
			Message msg = mhandler.obtainMessage(WHAT_UPDATE);
			mhandler.removeMessages(WHAT_UPDATE);
			mhandler.sendMessageDelayed(msg, 1500);
			Log.d(TAG, "=============MmssContentObserver change");
		}
	}

	private void setreadState(boolean readState, long threadId) {
		Uri personUri = ContentUris.withAppendedId(ALL_THREADS__URI, threadId);
		ContentValues mContentValues = new ContentValues();
		mContentValues.put("read", readState ? 1 : 0);
		getContext().getContentResolver().update(personUri, mContentValues,
				null, null);
	}

	/**
	 * Row holder stored as the tag of each list row. Both row types share it: head, failIcon and
	 * thid are used by thread rows, while campanyHead and accountId are used by advert rows.
	 */
	static class ViewContent {
		public ContactHeadImage head;
		public CompanyHeadImage campanyHead;
		public TextView name;
		public TextView mmsInfo;
		public TextView mmsDate;
		public String phone;
		public long thid;
		public String accountId;
		public String recipientIds;
		public ContactList recipients;
		public int count;
		public int position;
		public ImageView failIcon;
		public boolean isDraft;
		public boolean isAdv;

		/**
		 * Colors red the first occurrence of searchString in the snippet; for example, "hello
		 * world" with "world" gets a span from 6 to 11. When there is a draft, the red draft label
		 * is put before the snippet.
		 */
		public void setInfo(final String displayInfo,
				final String searchString, boolean hasDraft) {

			CharSequence ch = null;
			if (displayInfo != null && displayInfo.length() > 0
					&& searchString != null && searchString.length() > 0) {
				SpannableStringBuilder styleString = new SpannableStringBuilder(
						displayInfo);
				int index = displayInfo.indexOf(searchString);
				if (index >= 0) {
					styleString.setSpan(new ForegroundColorSpan(Color.RED),
							index, index + searchString.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				ch = handText(styleString);
			} else {
				ch = handText(displayInfo);
			}
			if (hasDraft) {
				String add = name.getResources().getString(
						R.string.mms_message_hasdraft);
				SpannableStringBuilder sb = new SpannableStringBuilder(add);
				sb.setSpan(new ForegroundColorSpan(Color.RED), 0, add.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				mmsInfo.setText(sb.append(ch));
			} else
				mmsInfo.setText(ch);
		}

		private CharSequence handText(CharSequence bodytmp) {
			Context context = mmsInfo.getContext();
			return bodytmp;
		}
	}

	/**
	 * Lists advert rows first, then thread rows. With 2 adverts and 5 threads the count is 7, and
	 * position 4 reads thread cursor row 2.
	 */
	class MmsAdapter extends BaseAdapter {
		public static final int TYPE_ADV = 0;
		public static final int TYPE_MMS = 1;
		private Cursor mAdvCursor;
		private Cursor mMmsCursor;
		private LayoutInflater mLayoutInflater = LayoutInflater
				.from(getContext());

		/**
		 * The parameter order (thread cursor, then advert cursor) is the reverse of the array
		 * order, which is why afterSelect passes [1] then [0].
		 */
		private void setCursor(Cursor mMmsCursor, Cursor mAdvCursor) {
			this.mMmsCursor = mMmsCursor;
			this.mAdvCursor = mAdvCursor;
			notifyDataSetChanged();
		}

		public MmsAdapter() {
		}

		/**
		 * A null or closed cursor counts as zero rows.
		 */
		public int getCount() {
			int count = 0;
			if (mMmsCursor != null && !mMmsCursor.isClosed()
					&& mMmsCursor.getCount() > 0) {
				count = mMmsCursor.getCount();
			}
			if (mAdvCursor != null && !mAdvCursor.isClosed()
					&& mAdvCursor.getCount() > 0) {
				count += mAdvCursor.getCount();
			}
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		/**
		 * Advert rows return account_id parsed as an int, and thread rows return the thread _id.
		 * If neither cursor can be positioned, the position itself is returned. With 2 adverts,
		 * position 3 returns the _id of thread row 1.
		 */
		public long getItemId(int position) {
			long id = position;
			if (mAdvCursor != null && !mAdvCursor.isClosed()
					&& mMmsCursor != null && !mMmsCursor.isClosed()) {

				if (position < mAdvCursor.getCount()
						&& mAdvCursor.moveToPosition(position)) {
					id = Integer.valueOf(mAdvCursor.getString(ACCOUNT_ID));
				} else if (position < mAdvCursor.getCount()
						+ mMmsCursor.getCount()) {
					if (mMmsCursor.moveToPosition(position
							- mAdvCursor.getCount())) {
						id = mMmsCursor.getLong(0);
					}

				} else {
					Log.e("mj", "if run there, there must be error");
				}
			} else if (mAdvCursor != null && !mAdvCursor.isClosed()
					&& mAdvCursor.moveToPosition(position)) {
				id = Integer.valueOf(mAdvCursor.getString(ACCOUNT_ID));
			} else if (mMmsCursor != null && !mMmsCursor.isClosed()
					&& mMmsCursor.moveToPosition(position)) {
				id = mMmsCursor.getLong(0);
			} else {
				Log.e("mj", "if run there, there must be error");
			}

			return id;
		}

		/**
		 * If both cursors are missing the type stays TYPE_ADV. With only one cursor open, every
		 * position gets that cursor's type.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = TYPE_ADV;
			if (mAdvCursor != null && !mAdvCursor.isClosed() && mMmsCursor != null && !mMmsCursor.isClosed()) {
				if (position < mAdvCursor.getCount()) {
					type = TYPE_ADV;
				} else if (position < mAdvCursor.getCount()+mMmsCursor.getCount()) {
					type = TYPE_MMS;
				} else {
					Log.e("mj", " ====ViewType==if run there, there must be error");
				}
			} else if (mAdvCursor != null && !mAdvCursor.isClosed()) {
				type = TYPE_ADV;
			} else if (mMmsCursor != null && !mMmsCursor.isClosed()) {
				type = TYPE_MMS;
			} else {
				Log.e("mj", "if run there, there must be error");
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Two types let the list recycle advert views only for advert rows and thread views
			// only for thread rows, so the tag cast in each fill method finds the matching holder.
			return 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == TYPE_ADV) {
				if (mAdvCursor.moveToPosition(position)) {
					convertView = FillInfoWithAdv(position, parent,
							convertView, mAdvCursor);
				} else {
					Log.e(TAG, "====mAdvCursor error===");
				}

			} else {
				if (mAdvCursor != null && !mAdvCursor.isClosed()) {
					// Thread positions are shifted down by the advert count when the advert cursor
					// is open.
					mMmsCursor.moveToPosition(position - mAdvCursor.getCount());
				}

				convertView = FillInfoWithMms(position, parent, convertView,
						mMmsCursor);
			}
			return convertView;
		}

		/**
		 * Fills an advert row from the current account cursor row, reusing the holder on a
		 * recycled view or inflating mms_list_item_foradv. It marks the holder isAdv so a click
		 * opens ConversationAdvert.
		 */
		private View FillInfoWithAdv(int position, ViewGroup parent,
				View convertView, Cursor cursor) {
			String account = cursor.getString(ACCOUNT_ID);
			long displayDate = cursor.getLong(ACCOUNT_MSG_LATEST_TIME);
			int count = cursor.getInt(ACCOUNT_MSG_COUNT);
			int read = cursor.getInt(ACCOUNT_MSG_READ);
			String displayInfo = cursor.getString(ACCOUNT_MSG_LATEST_TITLE);

			ViewContent mViewContent = null;
			if (convertView != null) {
				mViewContent = (ViewContent) convertView.getTag();
			} else {
				convertView = mLayoutInflater.inflate(
						R.layout.mms_list_item_foradv, parent, false);
				mViewContent = new ViewContent();
				mViewContent.campanyHead = (CompanyHeadImage) convertView
						.findViewById(R.id.company_head);
				mViewContent.name = (TextView) convertView
						.findViewById(R.id.contact_name);
				mViewContent.mmsInfo = (TextView) convertView
						.findViewById(R.id.mms_info);
				mViewContent.mmsDate = (TextView) convertView
						.findViewById(R.id.mms_time);
				convertView.setTag(mViewContent);
			}
			mViewContent.name.setTextColor(ResourceHelp
					.getColor(R.color.name_color));
			mViewContent.mmsInfo.setTextColor(ResourceHelp
					.getColor(R.color.number_owner));
			mViewContent.mmsDate.setTextColor(ResourceHelp
					.getColor(R.color.number_owner));
			getAccountInfo(account, mViewContent, count, read, position);
			mViewContent.mmsDate.setText(Utils.formetTime(getResources(),
					displayDate));
			// The snippet is highlighted with the search text, '%' signs removed, and advert rows
			// never show a draft label.
			mViewContent.setInfo(displayInfo,
					searchString.replaceAll("%", ""), false);
			mViewContent.isAdv = true;
			return convertView;
		}

		/**
		 * Fills a thread row from the current thread cursor row, reusing or inflating
		 * mms_list_item. The name is set later by the background load started in
		 * getWorkingRecipients. The fail icon shows when the error column is greater than 0.
		 */
		private View FillInfoWithMms(int position, ViewGroup parent,
				View convertView, Cursor cursor) {
			final String recipientIds = cursor.getString(cindx_recipient_ids);
			final long displayDate = cursor.getLong(cindx_updatetime);
			final int count = cursor.getInt(cindx_msgcount);
			final int read = cursor.getInt(cindx_read);
			final int errorTag = cursor.getInt(cindx_error);
			final String displayInfo = cursor.getString(cindx_snippet);
			int th = cursor.getInt(cindx_id);
			// The draft flag from DraftCacheFree controls both the red draft label and the skipTag
			// extra used when the row is opened.
			boolean has = DraftCacheFree.getInstance().hasDraft(th);
			ViewContent mViewContent = null;
			if (convertView != null) {
				mViewContent = (ViewContent) convertView.getTag();
				mViewContent.isDraft = has;
			} else {
				convertView = mLayoutInflater.inflate(
						R.layout.mms_list_item, parent, false);
				mViewContent = new ViewContent();
				mViewContent.head = (ContactHeadImage) convertView
						.findViewById(R.id.contact_head);
				mViewContent.name = (TextView) convertView
						.findViewById(R.id.contact_name);
				mViewContent.mmsInfo = (TextView) convertView
						.findViewById(R.id.mms_info);
				mViewContent.mmsDate = (TextView) convertView
						.findViewById(R.id.mms_time);
				mViewContent.failIcon = (ImageView) convertView
						.findViewById(R.id.sms_fail_icon);
				mViewContent.isDraft = has;
				convertView.setTag(mViewContent);
			}
			mViewContent.name.setTextColor(ResourceHelp
					.getColor(R.color.name_color));
			mViewContent.mmsInfo.setTextColor(ResourceHelp
					.getColor(R.color.number_owner));
			mViewContent.mmsDate.setTextColor(ResourceHelp
					.getColor(R.color.number_owner));
			getWorkingRecipients(recipientIds, mViewContent, count, read,
					position);
			mViewContent.mmsDate.setText(Utils.formetTime(getResources(),
					displayDate));
			mViewContent.setInfo(displayInfo,
					searchString.replaceAll("%", ""), has);
			if (errorTag > 0) {
				mViewContent.failIcon.setVisibility(View.VISIBLE);
			} else {
				mViewContent.failIcon.setVisibility(View.GONE);
			}
			if (has) {
				Log.d(TAG, "==draftflag======" + th + ":" + has);
			}
			mViewContent.thid = th;
			mViewContent.isAdv = false;
			return convertView;
		}
	}

	/**
	 * Gives the cursors to the adapter only when both are open, and updates the search hint with
	 * the total row count. If the thread cursor has been closed, the search is run again.
	 */
	public void afterSelect(Cursor[] mCursors) {
		if (mCursors != null && mCursors.length == 2 && !mCursors[0].isClosed()
				&& !mCursors[1].isClosed()) {
			mMmsAdapter.setCursor(mCursors[1], mCursors[0]);
			searchText.setHint(getResources().getString(
					R.string.search_mms_hint,
					mCursors[0].getCount() + mCursors[1].getCount()));
		}
		if(mCursors[1].isClosed() == true){
			startSearch();
		}
	}

	public void onCursorChange(int index) {
		Log.d(TAG, "====onCursorChange=");
	}

	/**
	 * Adds one entry, id 4, which onContextItemSelected handles as a delete.
	 */
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(R.string.title_mms);
		menu.add(0, 4, 0,
				R.string.mms_delete_th);
	}

	/**
	 * Asks for confirmation first; the delete runs in the dialog's OK callback with the row's
	 * holder and menu info.
	 */
	public void onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Object ob = info.targetView.getTag();
		switch (item.getItemId()) {
		case 4:
			final Object fv = ob;
			AlertDialog dialog = DialogUtils.doneCancelDialog(getContext(),
					R.string.mms_del_mess_title,
					R.string.mms_del_mess_confirm, new View.OnClickListener() {
						public void onClick(View view) {
							delButtonClick(fv, view, info);
						}
					}, null);
			dialog.show();
			break;
		}
	}

	/**
	 * If the clicked view's tag is an AlertDialog that is still showing, it is dismissed. An
	 * advert row loses its stored media directory, its advert rows and its account row. A thread
	 * row is deleted by id, and its sent media and, for a single recipient, received media are
	 * cleaned.
	 */
	private void delButtonClick(Object fv, View view,
			AdapterView.AdapterContextMenuInfo info) {
		AlertDialog mAlertDialog = (AlertDialog) view.getTag();
		if (mAlertDialog != null && mAlertDialog.isShowing())
			mAlertDialog.dismiss();

		ViewContent v = (ViewContent) fv;
		MmsAdapter mMmsAdapter = this.mMmsAdapter;
		// The row type is read from the adapter's current cursors at the menu's position.
		if (mMmsAdapter.getItemViewType(info.position) == MmsAdapter.TYPE_ADV) {
			// This string is a where clause, not a projection. accountId must parse as an int, or
			// a NumberFormatException is thrown before anything is deleted.
			String projection = " adv_account_id="
					+ Integer.parseInt(v.accountId);
			Cursor cursor = getContext().getContentResolver().query(
					NetmsgDBProvider.NETMSG_ADV_URI, null, projection, null,
					null);

			if (cursor.moveToFirst()) {
				String advContent = cursor.getString(cursor
						.getColumnIndex("adv_content"));

				// Only contents longer than 30 characters with a '/' past the first character are
				// treated as a file path. The last path segment is cut off, and the parent directory
				// is removed recursively.
				if (advContent != null && advContent.length() > 30 && advContent.lastIndexOf("/") > 0) {
					advContent = advContent.substring(0,
							advContent.lastIndexOf("/"));
					File file = new File(advContent);
					delFile(file);
				}
			}

			getContext().getContentResolver().delete(
					NetmsgDBProvider.NETMSG_ADV_URI, projection, null);
			getContext()
					.getContentResolver()
					.delete(NetmsgDB.NETMSG_ACCOUNT_URI,
							"account_id="
									+ Integer.parseInt(v.accountId), null);

		} else {
			Uri thuri = ContentUris.withAppendedId(MESS_CONVERSATION_URI,
					v.thid);
			Log.d(TAG, "====mdel=====" + thuri);
			int count = getContext().getContentResolver().delete(thuri, null,
					null);
			Log.d(TAG, "====count=====" + count);
			MessUtil.Free.cleanSendMediaForConv(v.thid + "");
			Log.e(TAG, "v.phone" + v.phone);
			if (v.phone != null) {
				MessUtil.Free.cleanReceiveMedia(v.phone);
			} else {
				Log.e(TAG, "v.phone null");
			}
		}
	}

	/**
	 * Deletes a file, or an empty directory, directly. For a non-empty directory it deletes the
	 * children recursively, but the directory itself is not removed in that call.
	 */
	private void delFile(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();

			if (files.length == 0) {
				file.delete();
			} else {
				for (File f : files) {
					delFile(f);
				}
			}

		} else {
			file.delete();
		}
	}

}
