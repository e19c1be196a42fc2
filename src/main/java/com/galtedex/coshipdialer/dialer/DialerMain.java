/*
 * Runs the dialer screen: a digits field with a twelve-key pad, a call-log list, and a list of
 * contacts that match the typed digits. Each edit goes through afterTextChanged. With digits
 * present it hides the call log, shows the activity's dial bar and starts a SearchContract thread.
 * That thread's result comes back through filterHandler into ContactItemAdapter, which highlights
 * the matched part of each name and number using setTextViewSearchByNumber and getStartEnd. The
 * call log is filled from two routes that both feed CallLogAdapter: MyAsyncQueryHandler, for the
 * first load and for observer-driven requeries, and CallLogQueryHandler, for the spinner's type
 * filter. All wiring happens in onAttachedToWindow, which needs MainActivity.mMainActivity to be
 * set, and the owner must call onDestroy to undo the registrations.
 */
package com.galtedex.coshipdialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.PhoneOperate;
import com.galtedex.coshipdialer.contacts.detail.DetailActivity;
import com.galtedex.coshipdialer.dialer.HanziToPinyin.Token;
import com.galtedex.coshipdialer.net.NetContactManage;
import com.galtedex.coshipdialer.packet.PacketContactInfo;
import com.galtedex.coshipdialer.settings.AreaCodeSetting;
import com.galtedex.coshipdialer.settings.SettingsMain;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.galtedex.coshipdialer.widget.Loading;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A LinearLayout that finds its child views and sets up its handlers only once it is attached to a
 * window. Until then almost every view field is null. It also acts as the listener for its own
 * keys, text field, lists and context menus.
 */
public class DialerMain extends LinearLayout implements
		View.OnLongClickListener, View.OnClickListener, TextWatcher,
		CallLogQueryHandler.Listener, CallLogAdapter.CallFetcher,
		View.OnCreateContextMenuListener {

	/**
	 * Volume for ToneGenerator, on its 0 to 100 scale.
	 */
	private static final int TONE_RELATIVE_VOLUME = 80;
	private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF;
	/**
	 * Each key press plays a DTMF tone this many milliseconds long, unless the tone is stopped
	 * first.
	 */
	private static final int TONE_LENGTH_MS = 150;
	private static final String TAG = "DialerMain";
	/**
	 * Static, so it is shared by every instance. It is set when either call button is pressed with
	 * digits present. Pressing a call button while the field is empty copies this number back into
	 * the field.
	 */
	static String mLastNumber = "";
	/**
	 * Token passed with every call-log query that asyncQuery starts.
	 */
	private static final int QUERY_CONTACT_ID = 0;
	private static final int QUERY_DISPLAY_NAME = 1;
	private static final int QUERY_LOOKUP_KEY = 2;
	/**
	 * Holds the cursor returned by the latest doFilter call.
	 */
	private Cursor mCursor;
	/**
	 * The latest contact match list. SearchContract's posted runnable writes it on the main
	 * thread. filterHandler and the contact-deletion menu action read it.
	 */
	private List<PacketContactInfo> mFilterList = null;
	private ToneGenerator mToneGenerator;
	/**
	 * Guards mToneGenerator. It is created in onAttachedToWindow, released in onDestroy, and used
	 * by playTone and stopTone.
	 */
	private final Object mToneGeneratorLock = new Object();
	private int mDialpadPressCount;
	private Handler mHandler = new Handler();
	Context mContext;
	/**
	 * -1 fetches every call type; any other value is a CallLog.Calls type. The spinner sets it,
	 * and fetchCalls, startCallsQuery and CalllogContentObserver reuse it, so requeries keep the
	 * chosen filter.
	 */
	protected int mCallTypeFilter = -1;

	private TextView mEmpty;
	ImageView mDelete;
	private ImageView mCalllogDelete;
	/**
	 * Set by CustomContentObserver when contacts change, and cleared once refreshData has rerun
	 * the call query.
	 */
	private boolean mRefreshDataRequired = true;

	View mDialRoot;
	View mDigitsContainer;
	EditText mDigits;
	private boolean mWasEmptyBeforeTextChange;
	private String mLastDigitsForSmartDial;

	TextView mAddContact;
	TextView mSimCallBt;
	TextView mFreeCallBt;
	TextView mHidePanelButton;

	/**
	 * The static views and adapters are shared by every instance, so the last instance attached
	 * overwrites them. Static helpers such as refresh work on those.
	 */
	protected static View mDialpad;
	PhoneOperate mLastPhoneOperate;
	PhoneOperate mCallLogOperate;
	public static ListView mList;
	public static ContactItemAdapter mItemAdapter;
	public static ListView mCallLogListView;
	public static CallLogAdapter mCallLogAdapter;
	private Cursor mCallLogCursor;
	private Loading mLoading;
	protected TelephonyManager mTelephonyManager;
	protected PhoneStateListener mPhoneStateListener;

	private final ContentObserver mContactsObserver = new CustomContentObserver();
	private final ContentObserver mDataObserver = new DataContentObserver();

	KeyguardManager mKeyguardManager;

	private CallLogQueryHandler mCallLogQueryHandler;

	/**
	 * The call-log row tag captured when its context menu was built. Menu actions 6 to 11 and the
	 * background lookup read the number and ids from it.
	 */
	CallLogAdapter.CallLogTag tag;
	private AsyncQueryHandler asyncQuery;
	private boolean mDTMFToneEnabled;
	private Spinner mCalllogSpinner;
	
	/**
	 * Fires 500 ms after the digits become empty. It checks again before hiding the digits row, so
	 * a digit typed inside that window keeps the row visible.
	 */
	Handler delayHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(isDigitsEmpty()){
				mDigitsContainer.setVisibility(GONE);
				mDigits.setVisibility(GONE);
				mDelete.setVisibility(GONE);
	        }
		};
	};
	
	/**
	 * Message 1 pushes the latest matches into the contact list. The query string is set first
	 * because the adapter's row count depends on it. The list is made visible again because
	 * afterTextChanged hides it whenever the digits are cleared.
	 */
	Handler filterHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				mItemAdapter.setQeuryString(getTextFilter());
				mItemAdapter.updateListView(mFilterList);
				mItemAdapter.notifyDataSetChanged();
				
				if (mList.getVisibility() == View.GONE) {
					mList.setVisibility(View.VISIBLE);
				}
			}
		};
	};

	/**
	 * Returns true to consume Enter on the digits field; every other key falls through to the
	 * default handling.
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (v.getId() == R.id.digits && keyCode == KeyEvent.KEYCODE_ENTER) {
				mDigits.getText().toString();
				return true;
			}
			return false;
		}
	};

	/**
	 * Message 0 runs setQueryFilter, which scrolls the match list back to its first row.
	 */
	Handler mandlerfilter = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				setQueryFilter();
			}
		}
	};
	
	/**
	 * The other two constructors chain into this one. It only stores the context; views are looked
	 * up later, in onAttachedToWindow.
	 */
	public DialerMain(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public DialerMain(Context context) {
		this(context, null);
	}

	public DialerMain(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Does all setup each time the view is attached. The dial buttons live in MainActivity's dial
	 * bar, so MainActivity.mMainActivity must already exist. initQuery runs before mCallLogAdapter
	 * is created. That works because AsyncQueryHandler delivers its result later, on this thread's
	 * message queue, after this method has returned.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		mCallLogQueryHandler = new CallLogQueryHandler(getContext()
				.getContentResolver(), this);

		mKeyguardManager = (KeyguardManager) getContext().getSystemService(
				Context.KEYGUARD_SERVICE);

		asyncQuery = new MyAsyncQueryHandler(getContext()
				.getContentResolver());

		initQuery();

		// mObserver is initialised with the other fields during construction, so it exists here
		// even though it is declared further down.
		getContext().getContentResolver().registerContentObserver(
				Calls.CONTENT_URI, true, mObserver);

		/*
		 * 联系人列表部分
		 */
		mDigitsContainer = findViewById(R.id.digits_container);
		mDigits = (EditText) findViewById(R.id.digits);
		mDigits.setSingleLine();
		mDigits.setOnClickListener(this);
		mDigits.setOnKeyListener(keyListener);
		mDigits.setOnLongClickListener(this);
		mDigits.addTextChangedListener(this);

		// The call, add-contact and hide buttons belong to the activity's dial bar, not to this
		// layout. The bar stays hidden until digits are entered.
		mDialRoot = MainActivity.mMainActivity.getDialerBottomBar().findViewById(
				R.id.dialpad_show);
		MainActivity.mMainActivity.getDialerBottomBar().setVisibility(View.GONE);
		mAddContact = (TextView) mDialRoot.findViewById(R.id.addContact);
		mAddContact.setOnClickListener(this);

		mSimCallBt = (TextView) mDialRoot.findViewById(R.id.sim_dialButton);
		mSimCallBt.setOnClickListener(this);
		mFreeCallBt = (TextView) mDialRoot.findViewById(R.id.free_dialButton);
		mFreeCallBt.setOnClickListener(this);
		mHidePanelButton = (TextView) mDialRoot
				.findViewById(R.id.hide_dial_buttons);
		mHidePanelButton.setOnClickListener(this);

		mDelete = (ImageView) findViewById(R.id.deleteButton);
		mDialpad = findViewById(R.id.dialpad);
		setupKeypad(mDialpad);

		/*
		 * 通话记录部分
		 */
		mCalllogSpinner = (Spinner) findViewById(R.id.select_call_log_type);
		// Matches the chosen entry's text against four string resources. Each match registers the
		// phone-state listener (created only once) and refetches with that call type. Text
		// matching none of them does nothing.
		mCalllogSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String log = parent.getItemAtPosition(position)
								.toString();
						if (log.equals(getContext().getString(
								R.string.menu_show_all_calls))) {
							registerPhoneCallReceiver();
							// The assignment inside the argument stores the filter, so later
							// requeries reuse it.
							mCallLogQueryHandler.fetchCalls(mCallTypeFilter = -1);
						} else if (log.equals(getContext().getString(
								R.string.menu_show_missed_only))) {
							registerPhoneCallReceiver();
							mCallLogQueryHandler
									.fetchCalls(mCallTypeFilter = CallLog.Calls.MISSED_TYPE);
						} else if (log.equals(getContext().getString(
								R.string.menu_show_outgoing_only))) {
							registerPhoneCallReceiver();
							mCallLogQueryHandler
									.fetchCalls(mCallTypeFilter = CallLog.Calls.OUTGOING_TYPE);
						} else if (log.equals(getContext().getString(
								R.string.menu_show_incoming_only))) {
							registerPhoneCallReceiver();
							mCallLogQueryHandler
									.fetchCalls(mCallTypeFilter = CallLog.Calls.INCOMING_TYPE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		mCalllogDelete = (ImageView) findViewById(R.id.delete);
		mCalllogDelete.setOnClickListener(this);

		mDelete.setOnClickListener(this);
		mDelete.setOnLongClickListener(this);
		mEmpty = (TextView) findViewById(R.id.list_empty);

		mCallLogListView = (ListView) findViewById(R.id.callloglistview);
		mCallLogAdapter = new CallLogAdapter(getContext(), this,
				mCallLogQueryHandler);
		mCallLogListView.setAdapter(mCallLogAdapter);
		mCallLogListView.setVisibility(View.VISIBLE);
		mCallLogListView.setOnCreateContextMenuListener(this);
		// Toggles the row's call panel. Tapping row A opens its panel with A's number. Tapping B
		// then closes A and opens B. Tapping B again closes it and clears the remembered panel.
		mCallLogListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				if (mCallLogOperate != null) {
					mCallLogOperate.setContactNumber(null);
				}
				PhoneOperate mPhoneOperate = (PhoneOperate) view
						.findViewById(R.id.phone_operate);
				mPhoneOperate.setBackgroundDrawable(ResourceHelp
						.getDrawableAlways(R.drawable.phone_list_bg, ".9.png"));
				if (mCallLogOperate != mPhoneOperate) {
					mPhoneOperate.setContactNumber(((CallLogAdapter.CallLogTag) view
							.getTag()).number);
					mCallLogOperate = mPhoneOperate;
				} else {
					mCallLogOperate.setContactNumber(null);
					mCallLogOperate = null;
				}
			}
		});
		// Starting a touch scroll while the pad is showing hides the pad. The adapter is also told
		// whenever the list is not idle.
		mCallLogListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mDialpad.getVisibility() == View.VISIBLE
						&& scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					hideDialPadView(true);
				}
				mCallLogAdapter.setScrooling(scrollState != SCROLL_STATE_IDLE);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		mList = (ListView) findViewById(R.id.listview);
		mList.setOnCreateContextMenuListener(this);
		setupListView();

		// Creating the generator can throw RuntimeException. The field then stays null, and
		// playTone and stopTone only log and return.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				try {
					mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
							TONE_RELATIVE_VOLUME);
				} catch (RuntimeException e) {
					Log.w(TAG, "Exception caught while creating local tone generator: "
									+ e);
					mToneGenerator = null;
				}
			}
		}

		// Read once per attach. A missing setting counts as 1, so key tones are on by default.
		mDTMFToneEnabled = Settings.System.getInt(getContext()
				.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING,
				1) == 1;
		// Contacts changes only mark the data for refresh, while Data changes invalidate the
		// call-log adapter's cache. Both are unregistered in onDestroy.
		getContext()
				.getContentResolver()
				.registerContentObserver(Contacts.CONTENT_URI, true, mContactsObserver);
		getContext().getContentResolver().registerContentObserver(Data.CONTENT_URI, true, mDataObserver);
		// Runs last because it styles views and notifies adapters that were created above.
		initStyle();
	}

	/**
	 * Applies the current skin's drawables and colours through ResourceHelp. callBackRefresh
	 * reruns it, so it must only work on views that already exist. setCompoundDrawables draws
	 * nothing unless bounds are set, so those icons come from getSelectedDrawable. The SIM icon
	 * instead uses the resource's intrinsic size.
	 */
	private void initStyle() {
		mDigitsContainer.setBackgroundDrawable(ResourceHelp.getDrawable(
				R.drawable.bg_title_bar, ".9.png"));
		
		mAddContact.setCompoundDrawablePadding(2);
		mAddContact.setCompoundDrawables(null, getSelectedDrawable(R.drawable.addcontact_normal), null, null);
		
		mSimCallBt.setTextColor(ResourceHelp.getColor(R.color.call_button_text));
		mSimCallBt.setBackgroundDrawable(ResourceHelp.getSelectDrawable(R.drawable.blue_dialer_normal,
				R.drawable.blue_dialer_press, 0, ".png"));
		mFreeCallBt.setTextColor(ResourceHelp.getColor(R.color.call_button_text));
		mFreeCallBt.setBackgroundDrawable(ResourceHelp.getSelectDrawable(R.drawable.blue_dialer_normal,
				R.drawable.blue_dialer_press, 0, ".png"));
		mSimCallBt.setCompoundDrawablePadding(2);
		mSimCallBt.setCompoundDrawablesWithIntrinsicBounds(null, 
				getContext().getResources().getDrawable(R.drawable.sim_dialer_icon), null, null);
		mFreeCallBt.setCompoundDrawablePadding(2);
		mFreeCallBt.setCompoundDrawables(null, getSelectedDrawable(R.drawable.free_dialer_icon), null, null);
		// The delete key's image is squared to phone_operate_size pixels.
		int size = (int) getResources().getDimension(R.dimen.phone_operate_size);
		Drawable mDrawable = ResourceHelp.getSelectDrawable(
				R.drawable.keyboard_cancle,
				R.drawable.keyboard_cancle_press, 0, ".png");
		mDrawable.setBounds(new Rect(0, 0, size, size));
		mDelete.setImageDrawable(mDrawable);
		
		mHidePanelButton.setCompoundDrawables(null, getSelectedDrawable(R.drawable.dialerpad_hide_icon), null, null);		
		MainActivity.mMainActivity.getDialerBottomBar().findViewById(R.id.dialer_bottom_bar)
		.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.dialer_bottom_bar, ".png"));
		
		// Redraws the visible lists so their rows pick up the new resources.
		if(mCallLogListView.getVisibility() == View.VISIBLE){
			mCallLogAdapter.notifyDataSetChanged();
		}
		
		if(mList.getVisibility() == View.VISIBLE){
			mItemAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Loads a drawable through ResourceHelp and gives it square bounds of title_action_icon_size,
	 * which setCompoundDrawables needs before the icon can draw.
	 */
	private Drawable getSelectedDrawable(int selectedId){
		int size = (int) getResources().getDimension(R.dimen.title_action_icon_size);
		Drawable mDrawable = ResourceHelp.getDrawable(selectedId, ".png");
		mDrawable.setBounds(new Rect(0, 0, size, size));
		
		return mDrawable;
	}
	
	/**
	 * Restyles whichever instance MainActivity.dialerMain holds. That field must be set before
	 * this is called.
	 */
	public static void callBackRefresh(){
		MainActivity.dialerMain.initStyle();
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// The recorded flag is not read anywhere below.
		mWasEmptyBeforeTextChange = TextUtils.isEmpty(s);
	}

	/**
	 * With empty digits it queues the delayed hide of the digits row and shows the call log. The
	 * empty label follows whether the call-log adapter has rows. It also hides the dial bar and
	 * the match list. With digits it reveals the digits row and the dial bar and hides the call
	 * log. It then starts a new SearchContract on the filtered text; results from older threads
	 * are dropped when they arrive.
	 */
	@Override
	public void afterTextChanged(Editable input) {
		if (isDigitsEmpty()) {
			delayHandler.sendEmptyMessageDelayed(1, 500);
			mDigits.setCursorVisible(false);
			
			mCallLogListView.setVisibility(View.VISIBLE);
			if(mCallLogListView.getAdapter().isEmpty()){
				mEmpty.setVisibility(View.VISIBLE);
			}else{
				mEmpty.setVisibility(View.INVISIBLE);
			}
			MainActivity.mMainActivity.getDialerBottomBar().setVisibility(View.GONE);
			
			mList.setVisibility(View.GONE);
		} else {
			if(mDigitsContainer.getVisibility() == View.GONE){
				mDigitsContainer.setVisibility(View.VISIBLE);
				mDigits.setVisibility(View.VISIBLE);
				mDigits.setCursorVisible(true);
				mDelete.setVisibility(View.VISIBLE);
			}
			if(MainActivity.mMainActivity.getDialerBottomBar().getVisibility() == View.GONE){
				MainActivity.mMainActivity.getDialerBottomBar().setVisibility(View.VISIBLE);
			}
			mEmpty.setVisibility(View.INVISIBLE);
			mCallLogListView.setVisibility(View.GONE);
			SearchContract search = new SearchContract(getTextFilter());
			search.start();
		}
	}

	/**
	 * Clears the call-log rows by handing the adapter a null cursor. This is used after the whole
	 * log is deleted.
	 */
	public static void refresh() {
		if (mCallLogAdapter != null) {
			mCallLogAdapter.changeCursor(null);
		}
	}

	/**
	 * Creates the static mItemAdapter and wires scrolling and tapping for the contact match list.
	 */
	private void setupListView() {
		final ListView list = mList;
		mItemAdapter = new ContactItemAdapter(getContext());
		mList.setAdapter(mItemAdapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mDialpad.getVisibility() == View.VISIBLE
						&& scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					hideDialPadView(true);
				}

			}
		});

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Tags "sms" and "invite" mark the two placeholder rows ContactItemAdapter shows
				// when nothing matches. Both open an SMS composer addressed to the typed digits;
				// invite also fills in the invitation text.
				Object tag = arg1.getTag();
				if (tag != null && tag.equals("sms")) {
					Uri uri = Uri.parse("smsto:" + getTextFilter());
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					getContext().startActivity(it);
				} else if (tag != null && tag.equals("invite")) {
					Uri uri = Uri.parse("smsto:" + getTextFilter());
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra("sms_body",
							getContext().getString(R.string.invite_message));
					getContext().startActivity(it);
				} else {
					// The same open/close toggle as in the call log, using the contact's number.
					// getItem is non-null here because the placeholder rows were handled above.
					if (mLastPhoneOperate != null) {
						mLastPhoneOperate.setContactNumber(null);
					}
					PhoneOperate operate = (PhoneOperate) arg1
							.findViewById(R.id.phone_operate);
					operate.setBackgroundDrawable(ResourceHelp
							.getDrawableAlways(R.drawable.phone_list_bg, ".9.png"));
					if (operate != mLastPhoneOperate) {
						operate.setContactNumber(mItemAdapter.getItem(arg2).strPhoneNumber);
						mLastPhoneOperate = operate;
					} else {
						mLastPhoneOperate.setContactNumber(null);
						mLastPhoneOperate = null;
					}
				}
			}
		});
		// Stops the list from saving and restoring its own state.
		list.setSaveEnabled(false);
	}

	protected boolean isDigitsEmpty() {
		return mDigits.length() == 0;
	}

	/**
	 * Every key gets click handling. The loop adds long-click to eight keys and the lines below
	 * add it to the other four, so all twelve have it. onLongClick reacts only to zero and star.
	 * For other keys it returns false, so the normal click still follows.
	 */
	private void setupKeypad(View fragmentView) {
		final int[] buttonIds = new int[] { R.id.one, R.id.two, R.id.three,
				R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight,
				R.id.nine, R.id.zero, R.id.star, R.id.pound };

		for (final int id : buttonIds) {
			((DialpadImageButton) fragmentView.findViewById(id))
					.setOnClickListener(this);
			if (id != R.id.one && id != R.id.zero && id != R.id.star
					&& id != R.id.pound) {
				((DialpadImageButton) fragmentView.findViewById(id))
						.setOnLongClickListener(this);
			}
		}

		fragmentView.findViewById(R.id.one).setOnLongClickListener(this);

		// Long-pressing zero button will enter '+' instead.
		fragmentView.findViewById(R.id.zero).setOnLongClickListener(this);

		fragmentView.findViewById(R.id.star).setOnLongClickListener(this);

		fragmentView.findViewById(R.id.pound).setOnLongClickListener(this);
	}

	/**
	 * Loads the whole call log, newest first, with no type filter. MyAsyncQueryHandler receives
	 * the result.
	 */
	private void initQuery() {
		Uri uri = CallLog.Calls.CONTENT_URI;
		asyncQuery.startQuery(QUERY_CONTACT_ID, null, uri,
				CallLogQuery._PROJECTION, null, null, "date DESC");
	}

	public void init(Activity activity) {
	}

	/**
	 * Accepts only a "tel" URI with a non-empty number, for example tel:12345. That number
	 * replaces the digits, the pad is shown if it was hidden, and the text handling then runs
	 * again directly.
	 */
	public void updateDigits(Uri uri) {
		if (uri != null && "tel".equals(uri.getScheme())) {
			String data = uri.getSchemeSpecificPart();
			if (!TextUtils.isEmpty(data)) {
				Editable digits = mDigits.getText();
				digits.replace(0, digits.length(), data);
				if (mDialpad.getVisibility() != View.VISIBLE) {
					hideDialPadView(false);
				}
				afterTextChanged(digits);
			}
		}
	}

	/**
	 * Runs only after CustomContentObserver has flagged a contacts change. It reruns the call
	 * query with the current type filter, then clears the flag.
	 */
	private void refreshData() {
		if (mRefreshDataRequired) {
			if (mCallLogAdapter != null) {
				mCallLogAdapter.invalidateCache();
				startCallsQuery();
			}

			updateOnEntry();
			mRefreshDataRequired = false;
		}
	}

	private void updateOnExit() {
		updateOnTransition(false);
	}

	private void updateOnEntry() {
		updateOnTransition(true);
	}

	/**
	 * Only on exit, and only when the keyguard is not restricting input, are missed calls marked
	 * as read. Entry does nothing.
	 */
	private void updateOnTransition(boolean onEntry) {
		if (mKeyguardManager != null
				&& !mKeyguardManager.inKeyguardRestrictedInputMode()) {
			if (!onEntry) {
				mCallLogQueryHandler.markMissedCallsAsRead();
			}
		}
	}

	/**
	 * Removes the three observers registered in onAttachedToWindow, the call state listener and
	 * the tone generator. The owner has to call this.
	 */
	public void onDestroy() {
		getContext().getContentResolver().unregisterContentObserver(mObserver);
		getContext().getContentResolver().unregisterContentObserver(mContactsObserver);
		getContext().getContentResolver().unregisterContentObserver(mDataObserver);
		// The listener exists only after a spinner selection called registerPhoneCallReceiver.
		if (mTelephonyManager != null && mPhoneStateListener != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
	}

	/**
	 * Plays the DTMF tone for digits, star and pound; other codes, such as DEL and PLUS, play
	 * none. It then sends a synthetic ACTION_DOWN to the EditText, which inserts the character or
	 * deletes at the cursor. That edit fires afterTextChanged, which drives the search.
	 */
	private void keyPressed(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_1:
			playTone(ToneGenerator.TONE_DTMF_1);
			break;
		case KeyEvent.KEYCODE_2:
			playTone(ToneGenerator.TONE_DTMF_2);
			break;
		case KeyEvent.KEYCODE_3:
			playTone(ToneGenerator.TONE_DTMF_3);
			break;
		case KeyEvent.KEYCODE_4:
			playTone(ToneGenerator.TONE_DTMF_4);
			break;
		case KeyEvent.KEYCODE_5:
			playTone(ToneGenerator.TONE_DTMF_5);
			break;
		case KeyEvent.KEYCODE_6:
			playTone(ToneGenerator.TONE_DTMF_6);
			break;
		case KeyEvent.KEYCODE_7:
			playTone(ToneGenerator.TONE_DTMF_7);
			break;
		case KeyEvent.KEYCODE_8:
			playTone(ToneGenerator.TONE_DTMF_8);
			break;
		case KeyEvent.KEYCODE_9:
			playTone(ToneGenerator.TONE_DTMF_9);
			break;
		case KeyEvent.KEYCODE_0:
			playTone(ToneGenerator.TONE_DTMF_0);
			break;
		case KeyEvent.KEYCODE_POUND:
			playTone(ToneGenerator.TONE_DTMF_P);
			break;
		case KeyEvent.KEYCODE_STAR:
			playTone(ToneGenerator.TONE_DTMF_S);
			break;
		default:
			break;
		}
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		if (mDigits != null) {
			mDigits.onKeyDown(keyCode, event);
			// If the cursor is at the end of the text we hide it.
			final int length = mDigits.length();
			// For example, with "123" and the cursor after "3", start, end and length are all 3,
			// so the cursor is hidden.
			if (length == mDigits.getSelectionStart()
					&& length == mDigits.getSelectionEnd()) {
				mDigits.setCursorVisible(false);
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		final Editable digits = mDigits.getText();
		final int id = view.getId();
		switch (id) {
		case R.id.deleteButton: {
			digits.clear();
			return true;
		}

		case R.id.zero: {
			keyPressed(KeyEvent.KEYCODE_PLUS);
			stopTone();
			if (mDialpadPressCount > 0) {
				mDialpadPressCount--;
			}
			return true;
		}

		case R.id.star: {
			return false;
		}
		}
		return false;
	}

	/**
	 * Deletes the character before the cursor. At position 0 there is nothing to delete and
	 * nothing happens.
	 */
	private void removePreviousDigitIfPossible() {
		Editable digits = mDigits.getText();
		final int currentPosition = mDigits.getSelectionStart();
		if (currentPosition > 0) {
			mDigits.setSelection(currentPosition);
			mDigits.getText().delete(currentPosition - 1, currentPosition);
		}
	}

	protected void playTone(int tone) {
		playTone(tone, TONE_LENGTH_MS);
	}

	/**
	 * Silent when key tones are off or the ringer is in silent or vibrate mode. Otherwise the tone
	 * plays for durationMs, 150 ms from the one-argument form, under the generator lock.
	 */
	private void playTone(int tone, int durationMs) {
		if (!mDTMFToneEnabled) {
			return;
		}
		AudioManager audioManager = (AudioManager) getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				Log.w(TAG, "playTone: mToneGenerator == null, tone: " + tone);
				return;
			}

			mToneGenerator.startTone(tone, durationMs);
		}
	}

	private void stopTone() {
		if (!mDTMFToneEnabled) {
			return;
		}

		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				Log.w(TAG, "stopTone: mToneGenerator == null");
				return;
			}
			mToneGenerator.stopTone();
		}
	}

	/**
	 * Keeps only digits and '+'. For example "(010) 123-45" becomes "01012345". It returns null
	 * only before mDigits is bound.
	 */
	private String getTextFilter() {
		return mDigits != null ? mDigits.getText().toString().replaceAll(
				"[^0123456789+]", "") : null;
	}

	/**
	 * Matches phone numbers that start with or contain the filter. For "123" the arguments are
	 * "123%" and "%123%". When nothing matches, the add-contact button is shown on the main
	 * thread. The caller gets the cursor, which is also kept in mCursor.
	 */
	private Cursor doFilter(String filter) {
		Log.d("tag", "do filter");
		ContentResolver resolver = getContext().getContentResolver();
		final Uri uri = Phone.CONTENT_URI;
		final String[] projection = { Phone._ID, Phone.DISPLAY_NAME,
				Phone.NUMBER, Phone.CONTACT_ID };
		String selection = Phone.NUMBER + " like ? or "
				+ Phone.NUMBER + " like ?";
		String[] selectionArgs = { filter + "%", "%" + filter + "%" };
		mCursor = resolver.query(uri, projection, selection, selectionArgs, null);
		if (mCursor.getCount() == 0) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mAddContact != null) {
						mAddContact.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		return mCursor;
	}

	private void setQueryFilter() {
		listScrollTop();
		if (mItemAdapter != null) {
			String queryString = getTextFilter();
		}
	}

	/**
	 * Posted, so the selection is applied after the list has handled its pending updates.
	 */
	private void listScrollTop() {
		if (mList != null) {
			mList.post(new Runnable() {

				@Override
				public void run() {
					if (mList != null) {
						mList.setSelection(0);
					}
				}
			});
		}
	}

	/**
	 * Maps a lowercase letter to its phone-keypad digit, for example 'k' to "5" and 'w' to "9". A
	 * digit maps to itself. Anything else, including uppercase, maps to "" and is dropped.
	 */
	private String getNumberFromChar(char c) {
		String e = "";
		if (c >= 'a' && c <= 'c') {
			e = "2";
		} else if (c >= 'd' && c <= 'f') {
			e = "3";
		} else if (c >= 'g' && c <= 'i') {
			e = "4";
		} else if (c >= 'j' && c <= 'l') {
			e = "5";
		} else if (c >= 'm' && c <= 'o') {
			e = "6";
		} else if (c >= 'p' && c <= 's') {
			e = "7";
		} else if (c >= 't' && c <= 'v') {
			e = "8";
		} else if (c >= 'w' && c <= 'z') {
			e = "9";
		} else if ('0' <= c && c <= '9') {
			e = "" + c;
		}
		return e;
	}

	/**
	 * Lowercases the name, then maps each character to a keypad digit. For example "Bob" becomes
	 * "262", and "Bo b" also becomes "262" because the space is dropped.
	 */
	private String getNameNumber(String name) {
		String nameNumber = "";
		String temp = name.toLowerCase(Locale.getDefault());
		for (int i = 0; i < temp.length(); i++) {
			char c = temp.charAt(i);
			String e = getNumberFromChar(c);
			nameNumber += e;
		}
		return nameNumber;
	}

	/**
	 * For each character, takes the first letter of its getFullPinYin result and maps it to a
	 * keypad digit, building one digit per character that maps.
	 */
	private String getFirstNumber(String name) {
		String nameNumber = "";
		for (int i = 0; i < name.length(); i++) {
			char c = getFullPinYin(String.valueOf(name.charAt(i))).toLowerCase(
					Locale.getDefault()).charAt(0);
			String e = getNumberFromChar(c);
			nameNumber += e;
		}
		return nameNumber;
	}

	/**
	 * Joins the converter's tokens with single spaces. A token of type 2 contributes its target
	 * and any other token its source. When there are no tokens, the input comes back unchanged.
	 */
	public String getFullPinYin(String source) {
		ArrayList<Token> tokens = HanziToPinyin.getInstance().get(source);
		if (tokens != null && tokens.size() != 0) {
			StringBuffer sb = new StringBuffer();
			for (Token token : tokens) {
				if (sb.length() != 0) {
					sb.append(" ");
				}
				if (token.type == 2) {
					sb.append(token.target);
				} else {
					sb.append(token.source);
				}
			}
			return sb.toString();
		}
		return source;
	}

	/**
	 * Highlights the matched part of the number and of the name in a match row. Example for the
	 * number: phone "138-0013" with input "80" strips to "1380013". The input is found at 2..4,
	 * and getStartEnd widens that to 2..5 over the dash, so "8-0" is highlighted. The name is
	 * highlighted by comparing the input with the name's keypad digits, or with the digits of its
	 * converted form when the name yields none.
	 */
	private void setTextViewSearchByNumber(char charName[], int size,
			String phone, TextView nameView, TextView dataView) {
		String strNameView = String.copyValueOf(charName, 0, size);
		String strDataViewPhone = phone;
		String phoneNum = null;
		String strNameViewcopy = null;
		String nameNumcopy = null;

		String inputNum = getTextFilter();

		if (strDataViewPhone != null) {
			phoneNum = strDataViewPhone.replaceAll("[^0123456789+]", "");
		}

		// /// 设置电话号码的变色效果
		if (phoneNum != null && inputNum != null && (phoneNum.contains(inputNum))) {
			int start = phoneNum.indexOf(inputNum);
			int end = start + inputNum.length();
			int[] offset = getStartEnd(strDataViewPhone, start, end);
			SpannableStringBuilder style = new SpannableStringBuilder(
					strDataViewPhone);
			style.setSpan(new ForegroundColorSpan(0xFFFD3E00), offset[0],
					offset[1], SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			dataView.setText(style);
		} else {
			dataView.setText(strDataViewPhone);
		}

		// ////设置姓名的变色效果
		String nameNum = getNameNumber(strNameView);
		// A name with no keypad-mappable characters gives an empty digit string. The converted
		// form is then tried instead.
		if (nameNum == null || nameNum.trim().length() == 0) {
			strNameViewcopy = getFullPinYin(strNameView);
			nameNumcopy = getNameNumber(strNameViewcopy);
		}
		// Leading 1s are dropped from the input when the name's digits don't start with 1. For
		// example, input "1262" against "Bob" ("262") becomes "262" and matches. This happens
		// after the number was highlighted, so that highlight used the full input.
		if (inputNum.startsWith("1") && !nameNum.startsWith("1")) {
			inputNum = inputNum.replaceFirst("^1+", "");
		}
		if (nameNum != null && inputNum != null && nameNum.contains(inputNum)) {
			int start = nameNum.indexOf(inputNum);
			int end = start + inputNum.length();

			// The name is lowercased because getStartEnd treats only digits, '+' and a to z as
			// matchable. Example: "Bo b" with input "62" finds 1..3 in "262", and the space widens
			// it to 1..4, highlighting "o b".
			int[] offset = getStartEnd(strNameView.toLowerCase(), start, end);
			SpannableStringBuilder style = new SpannableStringBuilder(
					strNameView);
			style.setSpan(new ForegroundColorSpan(0xFFFD3E00), offset[0],
					offset[1], SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			nameView.setText(style);
		} else if (nameNumcopy != null && inputNum != null
				&& nameNumcopy.contains(inputNum)) {
			// First, find the character whose own digit string is the longest prefix of the input;
			// that character starts the highlight. Example: characters giving "94", "426" and "2"
			// with input "94426". Character 0 is chosen, leaving "426". Character 1 consumes it,
			// so the highlight is 0..2. Character 2 is not added because nothing remains.
			int start = 0;
			int end = 0;
			int lengthsave = 0;
			for (int i = 0; i < size; i++) {
				String strNameViewword = String.copyValueOf(charName, i, 1);
				String strNameViewwordcopy = getFullPinYin(strNameViewword);
				String nameNumwordcopy = getNameNumber(strNameViewwordcopy);
				if (nameNumwordcopy != null
						&& inputNum != null && inputNum.contains(nameNumwordcopy)
						&& nameNumwordcopy.length() > lengthsave
						&& inputNum.indexOf(nameNumwordcopy) == 0) {
					lengthsave = nameNumwordcopy.length();
					start = i;
					end = i + 1;
				}
			}

			// start and end both 0 mean no character's digits prefix the input, since a match at
			// character 0 would set end to 1. In that case the first character whose digits begin
			// with the whole input is used, which covers input shorter than one character's
			// digits.
			if (start == 0 && end == 0) {
				for (int i = 0; i < size; i++) {
					String strNameViewword = String.copyValueOf(charName, i, 1);
					String strNameViewwordcopy = getFullPinYin(strNameViewword);
					String nameNumwordcopy = getNameNumber(strNameViewwordcopy);
					if (nameNumwordcopy != null
							&& inputNum != null && nameNumwordcopy.contains(inputNum)) {
						if (nameNumwordcopy.indexOf(inputNum) == 0) {
							start = i;
							end = i + 1;
							break;
						}
					}
				}
			} else {
				// Walks forward, adding each following character whose digits appear in what is
				// left of the input and consuming them. It stops at the first one that doesn't
				// fit. That one is still included when its digits begin with the non-empty
				// remainder.
				String inputNumcopy = inputNum.substring(lengthsave);
				for (int i = start + 1; i < size; i++) {
					String strNameViewword = String.copyValueOf(charName, i, 1);
					String strNameViewwordcopy = getFullPinYin(strNameViewword);
					String nameNumwordcopy = getNameNumber(strNameViewwordcopy);
					if (nameNumwordcopy != null
							&& inputNumcopy != null && inputNumcopy
							.contains(nameNumwordcopy)) {
						inputNumcopy = inputNumcopy.substring(nameNumwordcopy
								.length());
						end = end + 1;
					} else {
						if (nameNumwordcopy != null
								&& inputNumcopy != null
								&& nameNumwordcopy.contains(inputNumcopy)) {
							if (nameNumwordcopy.indexOf(inputNumcopy) == 0) {
								if (inputNumcopy.length() != 0) {
									end = end + 1;
								}
							}
						}
						break;
					}
				}
			}

			// Keeps the span end inside the name.
			if (end > size) {
				end = size;
			}
			SpannableStringBuilder style = new SpannableStringBuilder(
					strNameView);
			style.setSpan(new ForegroundColorSpan(0xFFFD3E00), start, end,
					SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			nameView.setText(style);
		} else {
			nameView.setText(strNameView);
		}
	}

	/**
	 * Converts a range found in the filtered string into indexes of the raw string. Each skipped
	 * character (not a digit, '+' or a to z) at or before start moves both ends right; one inside
	 * the range moves only end. Both results are clamped to the string's length.
	 */
	private int[] getStartEnd(String s, int start, int end) {
		int offset[] = new int[2];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9' || c == '+' || c >= 'a' && c <= 'z') {
				continue;
			}
			if (i <= start) {
				start++;
				end++;
			} else if (i > start && i < end) {
				end++;
			}
		}
		int i; // 万一有上标不控制程序异常
		if (start > s.length()) {
			i = s.length();
		} else {
			i = start;
		}
		int j;
		if (end > s.length()) {
			j = s.length();
		} else {
			j = end;
		}
		offset[0] = i;
		offset[1] = j;
		return offset;
	}

	/**
	 * Has three states. An empty query shows no rows. A query with no matches shows two
	 * placeholder rows, "sms" and "invite". Otherwise it shows one row per matching contact.
	 * getItem returns null for the first two states, and getItemId returns the contact id, which
	 * context menu actions 1 to 3 read as info.id.
	 */
	private class ContactItemAdapter extends BaseAdapter {
		Context mContext;
		List<PacketContactInfo> mList = null;
		String qeuryString = "";

		public ContactItemAdapter(Context context) {
			mContext = context;
		}

		public void updateListView(List<PacketContactInfo> info) {
			mList = info;
		}

		public void setQeuryString(String string) {
			qeuryString = string;
		}

		@Override
		public int getCount() {
			// For example, query "12" with a null list gives 2 rows, and with five contacts gives
			// 5.
			return TextUtils.isEmpty(qeuryString) ? 0
					: (mList == null || mList.size() == 0) ? 2 : mList.size();
		}

		@Override
		public PacketContactInfo getItem(int position) {
			return TextUtils.isEmpty(qeuryString) ? null
					: (mList == null || mList.size() == 0) ? null : mList
							.get(position);
		}

		@Override
		public long getItemId(int position) {
			return TextUtils.isEmpty(qeuryString) ? -1
					: (mList == null || mList.size() == 0) ? -1
							: mList.get(position).lContactId;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Placeholder rows are inflated fresh each time, and their string tags let the click
			// listener and the recycling check below tell them apart.
			if (mList == null || mList.size() == 0) {
				if (position == 0) {
					View view1 = LayoutInflater.from(mContext).inflate(
							R.layout.send_sms_item, null);
					view1.setTag("sms");
					return view1;
				} else if (position == 1) {
					View view1 = LayoutInflater.from(mContext).inflate(
							R.layout.send_sms_item, null);
					((TextView) view1.findViewById(R.id.text_sms))
							.setText(R.string.invite_sms_to_number);
					((ImageView) view1.findViewById(R.id.icon_sms))
							.setImageResource(R.drawable.btn_invitation_normal);
					view1.setTag("invite");
					return view1;
				}
			}
			ViewHolder holder;
			// A recycled view is reused only when its tag is a ViewHolder rather than a
			// placeholder string.
			if (convertView != null
					&& !convertView.getTag().equals("sms")
					&& !convertView.getTag().equals("invite")) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.contactlog_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.phone = (TextView) convertView.findViewById(R.id.number);
				holder.contactItem = convertView
						.findViewById(R.id.calllog_item);
				holder.detail = (ImageButton) convertView
						.findViewById(R.id.calldetail);
				holder.detail.setBackgroundDrawable(ResourceHelp.getDrawable(
						R.drawable.a2_expander_close_light, ".png"));
				holder.mPhoneOperate = (PhoneOperate) convertView
						.findViewById(R.id.phone_operate);
				holder.mPhoneOperate.setBackgroundDrawable(ResourceHelp
						.getDrawableAlways(R.drawable.phone_list_bg, ".9.png"));
				holder.head = (ContactHeadImage) convertView
						.findViewById(R.id.photo);
				convertView.setTag(holder);
			}
			String mName = mList.get(position).strContactName;
			String mPhone = mList.get(position).strPhoneNumber;
			final long contact_id = mList.get(position).lContactId;
			final Uri contactUri = ContentUris.withAppendedId(
					Contacts.CONTENT_URI, contact_id);
			holder.head.setContactId(contact_id, position);
			holder.detail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, DetailActivity.class);
					intent.setData(contactUri);
					mContext.startActivity(intent);
				}
			});

			// Rows are recycled, so any panel left open on this view is closed before rebinding.
			holder.mPhoneOperate.setContactNumber(null);

			// Names with at least one character go through highlighting; an empty name is shown as
			// is.
			char[] nameChar = mName.toCharArray();
			int size = nameChar.length;
			if (size > 0) {
				setTextViewSearchByNumber(nameChar, size, mPhone, holder.name,
						holder.phone);
			} else {
				holder.name.setText(mName);
				holder.phone.setText(mPhone);
			}
			return convertView;
		}
	}

	/**
	 * Its presence as a row's tag is what onCreateContextMenu uses to recognise a contact row.
	 */
	final class ViewHolder {
		TextView name;
		ContactHeadImage head;
		TextView phone;
		View contactItem;
		ImageButton detail;
		PhoneOperate mPhoneOperate;
	}

	/**
	 * The digits are read once, before dispatch. Both call buttons store the number in
	 * mLastNumber, or refill the field from it when the field is empty. The SIM button starts
	 * ACTION_CALL with a tel URI and logs an analytics event.
	 */
	@Override
	public void onClick(View view) {
		String pnumber = mDigits.getText().toString();
		switch (view.getId()) {
		case R.id.hide_dial_buttons: {
			hideDialPadView(true);
			break;
		}
		case R.id.sim_dialButton:
			if (pnumber != null && !"".equals(pnumber)) {
				mLastNumber = pnumber;
				Intent phoneIntent = new Intent(Intent.ACTION_CALL,
						Uri.fromParts("tel", pnumber, null));
				MobclickAgent.onEvent(getContext(), "call_sim");
				getContext().startActivity(phoneIntent);
			} else if (!TextUtils.isEmpty(mLastNumber)) {
				mDigits.setText(mLastNumber);
				mDigits.setSelection(mLastNumber.length());
				mDigits.setCursorVisible(false);
			}
			break;
		case R.id.free_dialButton:
			if (pnumber != null && !"".equals(pnumber)) {
				mLastNumber = pnumber;
				// A number of 8 characters or fewer is given the local area code. For example,
				// code "010" and "12345678" dial "01012345678". If no code is set, the area-code
				// screen opens with the number and no call is made.
				if(pnumber.length()<=8){
		        	String areacode = SettingsMain.GetLocalCode("");
		        	if(TextUtils.isEmpty(areacode)){
		        		Intent intent = new Intent(getContext(),
		        				AreaCodeSetting.class);
		        	    intent.putExtra("number", pnumber);
		        		getContext().startActivity(intent);
		        		return;
		        	}
		        	pnumber = areacode + pnumber;
		        }
				Utils.startCallActivity(getContext(),pnumber);
			} else if (!TextUtils.isEmpty(mLastNumber)) {
				mDigits.setText(mLastNumber);
				mDigits.setSelection(mLastNumber.length());
				mDigits.setCursorVisible(false);
			}
			break;
		case R.id.addContact: {
			if (pnumber != null && !"".equals(pnumber)) {
				// Opens the insert-or-edit contact screen with the digits as the phone extra.
				Intent cIntent = new Intent("android.intent.action.INSERT_OR_EDIT");
				cIntent.putExtra("phone", pnumber);
				cIntent.setType("vnd.android.cursor.item/person");
				getContext().startActivity(cIntent);
			}
		}
			break;
		case R.id.delete:
		{
			// Asks for confirmation, then deletes every call-log row on a background thread behind
			// a non-cancelable progress dialog. The dialog object is read from the clicked view's
			// tag. Once done, refresh empties the adapter.
			DialogUtils.doneCancelDialog(
					getContext(),
					R.string.clear_calllog_title,
					R.string.clear_calllog_message,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							AlertDialog mAlertDialog = (AlertDialog) v.getTag();
							if (mAlertDialog != null && mAlertDialog.isShowing()) {
								mAlertDialog.dismiss();
							}
							final ContentResolver resolver = getContext()
									.getContentResolver();
							final ProgressDialog progressDialog = ProgressDialog
									.show(
											getContext(),
											getContext().getResources()
													.getString(
															R.string.clearCallLogProgress_title),
											"", true, false);
							AsyncTask<Void, Void, Void> clearCallLogTask = new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									resolver.delete(Calls.CONTENT_URI, null,
											null);
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									progressDialog.dismiss();
									refresh();
								}
							};

							progressDialog.show();
							clearCallLogTask.execute();
						}
					}, null);
		}
			break;
		case R.id.digits:
			if (!isDigitsEmpty()) {
				mDigits.setCursorVisible(true);
			}
			break;
		// A short tap on delete removes one character through the synthetic DEL key.
		case R.id.deleteButton:
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		case R.id.one: {
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		}
		case R.id.two: {
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		}
		case R.id.three: {
			keyPressed(KeyEvent.KEYCODE_3);
			break;
		}
		case R.id.four: {
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		}
		case R.id.five: {
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		}
		case R.id.six: {
			keyPressed(KeyEvent.KEYCODE_6);
			break;
		}
		case R.id.seven: {
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		}
		case R.id.eight: {
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		}
		case R.id.nine: {
			keyPressed(KeyEvent.KEYCODE_9);
			break;
		}
		case R.id.star: {
			keyPressed(KeyEvent.KEYCODE_STAR);
			break;
		}
		case R.id.zero: {
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		}
		case R.id.pound: {
			keyPressed(KeyEvent.KEYCODE_POUND);
			break;
		}
		}

	}

	public View getDialerpad() {
		return mDialpad;
	}

	/**
	 * Hiding removes both the pad and the dial bar. Showing restores the pad, and the bar only
	 * when digits are present. Either way the activity's dialer icon is updated.
	 */
	public void hideDialPadView(boolean isHide) {
		System.out.println("hideDialPadView");
		if (isHide) {
			mDialpad.setVisibility(View.GONE);
			MainActivity.mMainActivity.getDialerBottomBar().setVisibility(View.GONE);
		} else {
			mDialpad.setVisibility(View.VISIBLE);
			if (!isDigitsEmpty()) {
				MainActivity.mMainActivity.getDialerBottomBar().setVisibility(View.VISIBLE);
			}
		}
		MainActivity.mMainActivity.getScrollIconLinearLayout().setDialerIcon();
	}

	/**
	 * The dial bar is shown only when the tab is selected and digits are present.
	 */
	public void hideDialPadViewCheck(boolean selected) {
		System.out.println("selected=" + selected);
		if (!selected || isDigitsEmpty()) {
			System.out.println("\ufffd\ufffd\ufffd\ufffd\u02be");
			MainActivity.mMainActivity.getDialerBottomBar().setVisibility(View.GONE);
		} else {
			System.out.println("\ufffd\ufffd\u02be");
			MainActivity.mMainActivity.getDialerBottomBar().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates and registers a single call-state listener the first time. Later spinner selections
	 * find it already set and add nothing. onDestroy removes it.
	 */
	public void registerPhoneCallReceiver() {
		if (mPhoneStateListener == null) {
			mTelephonyManager = (TelephonyManager) getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			mPhoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					if (state == TelephonyManager.CALL_STATE_OFFHOOK
							|| state == TelephonyManager.CALL_STATE_RINGING) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (getContext() != null
										&& ((Activity) getContext())
												.isFinishing())
									return;
							}
						});
					}
				}
			};
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	public void onVoicemailStatusFetched(Cursor statusCursor) {
	}

	/**
	 * Receives CallLogQueryHandler's results for spinner and refresh fetches.
	 */
	@Override
	public void onCallsFetched(Cursor combinedCursor) {
		mCallLogAdapter.changeCursor(combinedCursor);
	}

	/**
	 * Called back by CallLogAdapter; it refetches with the current type filter.
	 */
	@Override
	public void fetchCalls() {
		mCallLogQueryHandler.fetchCalls(mCallTypeFilter);
	}

	/**
	 * Marks the adapter as loading before fetching with the current filter.
	 */
	public void startCallsQuery() {
		mCallLogAdapter.setLoading(true);
		mCallLogQueryHandler.fetchCalls(mCallTypeFilter);
	}

	public CallLogQueryHandler getQueryHandler() {
		return mCallLogQueryHandler;
	}

	/**
	 * Forgets the open call-log panel and redraws the call list.
	 */
	public void onResume() {
		if (mCallLogOperate != null) {
			mCallLogOperate = null;
			mCallLogAdapter.notifyDataSetChanged();
		}
	}

	public void onStop() {

	}

	/**
	 * Created in onAttachedToWindow, so onQueryComplete runs on that thread's message queue and
	 * can touch views. mCallLogCursor is updated only for a non-empty result.
	 */
	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			// A null or empty result is also handed to the adapter, and the empty view is shown.
			if (cursor != null && cursor.getCount() > 0) {
				mCallLogCursor = cursor;
				mCallLogAdapter.changeCursor(cursor);
				mEmpty.setVisibility(View.INVISIBLE);
			} else {
				mCallLogAdapter.changeCursor(cursor);
				mEmpty.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Kept so menuHandler can add more items after the background lookup finishes.
	 */
	ContextMenu mMenu = null;

	/**
	 * Call-log rows get items 10 and 9 at once. A thread then looks up the number's contact and
	 * account, and menuHandler adds the rest. Contact rows, tagged with a ViewHolder, get items 1
	 * to 3. menuInfo is cast to AdapterContextMenuInfo, which ListView supplies.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mMenu = menu;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		if (info.targetView.getTag() instanceof CallLogAdapter.CallLogTag) {
			tag = (CallLogAdapter.CallLogTag) info.targetView.getTag();
			new Thread(new Runnable() {
				@Override
				public void run() {
					long contactId = NetUtils.getContactIdByPhoneNumber(tag.number);
					long accountId = NetUtils.getAccountForce(	tag.number);
					Message msg = new Message();
					msg.arg1 = (int) contactId;
					msg.arg2 = (int) accountId;
					menuHandler.sendMessage(msg);
				}
			}).start();

			mMenu.add(0, 10, 0, R.string.dialer);
			mMenu.add(0, 9, 0, R.string.free_dialer);
		} else if (info.targetView.getTag() instanceof ViewHolder) {
			menu.add(0, 1, 0, R.string.view);
			menu.add(0, 2, 0, R.string.edit);
			menu.add(0, 3, 0, R.string.delete_contact);
		}
	}

	long menuContactId = -1; // 通讯录 id

	/**
	 * Item 11 marks that the extra items were already added, so a repeated message adds nothing. A
	 * positive contact id adds "view contact"; otherwise "add contact" is added. The invite item
	 * appears when there is no account or its type is not 0.
	 */
	Handler menuHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			menuContactId = msg.arg1;
			long accountId = (long) msg.arg2;
			if (mMenu.findItem(11) == null) {
				if (menuContactId > 0) {
					mMenu.add(0, 7, 0, R.string.view_contact);
				} else {
					mMenu.add(0, 6, 0, R.string.add_contact);
				}
				if (accountId <= 0
						|| NetContactManage.AccountType
								.getAccountType(accountId) != 0) {
					mMenu.add(0, 8, 0, R.string.invite);
				}
				mMenu.add(0, 11, 0, R.string.delete_calllog);
			}
		}
	};

	/**
	 * The owner calls this with the chosen item's id. Ids 1 to 3 act on a contact row through
	 * info.id and info.position. Ids 6 to 11 act on the call-log tag stored when the menu was
	 * built.
	 */
	public void onContextItemSelected(MenuItem item, int itemId) {

		Uri personUri;
		Intent intent;
		Uri uri;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (itemId) {
		case 1:
			intent = new Intent();
			intent.setClass(mContext, DetailActivity.class);
			personUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, info.id);
			intent.setData(personUri);
			intent.putExtra("lookup_index", info.position);
			mContext.startActivity(intent);
			break;
		case 2:
			personUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, info.id);
			intent = new Intent(Intent.ACTION_EDIT,
					ContactsContract.Contacts.getLookupUri(mContext
							.getContentResolver(), personUri));
			intent.putExtra("finishActivityOnSaveCompleted", true);
			mContext.startActivity(intent);
			break;
		case 3:
			// A delete count of 1 counts as success. The row is then removed from mFilterList when
			// its position is within the list.
			final Uri personUri2 = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, info.id);
			DialogUtils
					.doneCancelDialog(
							mContext,
							R.string.mms_del_mess_title,
							R.string.mms_del_mess_confirm,
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									AlertDialog mAlertDialog = (AlertDialog) v
											.getTag();
									if (mAlertDialog != null
											&& mAlertDialog.isShowing()) {
										mAlertDialog.dismiss();
									}
									int count = mContext
											.getContentResolver()
											.delete(
													personUri2,
													null,
													null);
									if (mItemAdapter != null
											&& mFilterList != null
											&& info.position < mFilterList
													.size()) {
										mFilterList
												.remove(info.position);
										mItemAdapter.updateListView(mFilterList);
										mItemAdapter.notifyDataSetChanged();
									}
									Toast.makeText(mContext,count == 1 ? R.string.delete_succeed
											: R.string.delete_failed,
											Toast.LENGTH_SHORT).show();
								}
							}, null);
			break;
		case 6:
			if (tag.number != null && !"".equals(tag.number)) {
				Intent cIntent = new Intent(
						"android.intent.action.INSERT_OR_EDIT");
				cIntent.putExtra("phone", tag.number);
				cIntent.setType("vnd.android.cursor.item/person");
				getContext().startActivity(cIntent);
			} else {
				Toast.makeText(getContext(), R.string.number_error,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 7:
			Uri contactUri = null;
			if (menuContactId > 0) {
				contactUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, menuContactId);
			}
			if (contactUri != null) {
				Intent intent1 = new Intent();
				intent1.setClass(getContext(), DetailActivity.class);
				intent1.setData(contactUri);
				getContext().startActivity(intent1);
			}
			break;
		case 8:
			if (tag.number != null && !"".equals(tag.number)) {
				uri = Uri.parse("smsto:" + tag.number);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", getContext().getString(
						R.string.invite_message));
				getContext().startActivity(it);
			} else {
				Toast.makeText(getContext(), R.string.number_error,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 9:
			if (tag.number != null && !"".equals(tag.number)) {
				// Uses the same 8-character area-code rule as the free-call button.
				if(tag.number.length()<=8){
		        	String areacode = SettingsMain.GetLocalCode("");
		        	if(TextUtils.isEmpty(areacode)){
		        		Intent intent1 = new Intent(getContext(),
		        				AreaCodeSetting.class);
		        		intent1.putExtra("number", tag.number);
		        		getContext().startActivity(intent1);
		        		return;
		        	}
		        	Utils.startCallActivity(getContext(), areacode + tag.number);
		        }else{
		        	Utils.startCallActivity(getContext(),tag.number);
		        }
			} else {
				Toast.makeText(getContext(), R.string.number_error,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 10: 
			if (tag.number != null && !"".equals(tag.number)) {
				Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri
						.fromParts("tel", tag.number, null));
				MobclickAgent.onEvent(getContext(), "call_sim");
				getContext().startActivity(phoneIntent);
			} else {
				Toast.makeText(getContext(), R.string.number_error,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 11:
			// 删除单挑通话记录
			DialogUtils.doneCancelDialog(mContext,
					R.string.recentCalls_delete_ornot,
					R.string.recentCalls_delete, new OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog mAlertDialog = (AlertDialog) v.getTag();
							if (mAlertDialog != null && mAlertDialog.isShowing()) {
								mAlertDialog.dismiss();
							}
							// Joins the row's call ids with commas, so ids 12 and 15 give "_id IN
							// (12,15)". With no ids, nothing is deleted.
							if (tag.ids.length <= 0)
								return;
							final StringBuilder callIds = new StringBuilder();
							for (int index = 0; index < tag.ids.length; ++index) {
								if (callIds.length() != 0) {
									callIds.append(",");
								}
								callIds.append(tag.ids[index]);
							}
							new AsyncTask<Void, Void, Void>() {
								@Override
								public Void doInBackground(Void... none) {
									getContext()
											.getContentResolver()
											.delete(
													CallLog.Calls.CONTENT_URI,
													CallLog.Calls._ID + " IN ("
															+ callIds + ")",
													null);
									return null;
								}

								@Override
								public void onPostExecute(Void result) {
									Toast
											.makeText(
													getContext(),
													DialerMain.this
															.getResources()
															.getString(
																	R.string.call_delete),
													Toast.LENGTH_SHORT).show();
								}

							}.execute();
						}
					}, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Its Handler is created when the field is initialised during construction, so onChange runs
	 * there. Each change starts a thread that only launches the asynchronous requery, whose result
	 * reaches MyAsyncQueryHandler.
	 */
	private class CalllogContentObserver extends ContentObserver {

		public CalllogContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i("smartDial", "CalllogContentObserver--"
							+ System.currentTimeMillis());
					if (mCallLogAdapter != null) {
						Uri uri = CallLog.Calls.CONTENT_URI;
						// The requery keeps the type filter chosen in the spinner.
						boolean filtered = mCallTypeFilter > CallLogQueryHandler.CALL_TYPE_ALL;
						asyncQuery.startQuery(QUERY_CONTACT_ID, null, uri,
								CallLogQuery._PROJECTION, filtered ? Calls.TYPE + " = ?" : null,
								filtered ? new String[] { String.valueOf(mCallTypeFilter) } : null,
								"date DESC");

					}
				}
			}).start();

		}
	}

	private final ContentObserver mObserver = new CalllogContentObserver();


	/**
	 * Only raises the refresh flag; refreshData does the actual work.
	 */
	private class CustomContentObserver extends ContentObserver {
		public CustomContentObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			mRefreshDataRequired = true;
		}
	}

	/**
	 * Invalidates the call-log adapter's cache on any contact data change, so its rows are
	 * rebuilt.
	 */
	private class DataContentObserver extends ContentObserver {
		public DataContentObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			if(mCallLogAdapter != null){
				mCallLogAdapter.invalidateCache();	
			}
		}
	}
	
	/**
	 * Looks up contacts for the filtered digits off the main thread. mFilterList is written on the
	 * main thread, only while the input still matches, and read by filterHandler. With an empty
	 * body the lookup is skipped but
	 * the message is still sent; the adapter then shows no rows, since its query string is empty
	 * too.
	 */
	class SearchContract extends Thread {
		String body;

		SearchContract(String string) {
			// The trimmed text is what run later compares with the current filter.
			body = string.trim();
		}

		@Override
		public void run() {
			super.run();
			List<PacketContactInfo> result = null;
			if (!TextUtils.isEmpty(body)) {
				// The lookup runs on this background thread.
				result = NetUtils.getContactInfoListByDigit(body);
				if (result != null) {
					Log.d("contacts", "contactids" + result.size());
				}
			}
			final List<PacketContactInfo> list = result;
			// For example, if "12" is typed and then "123" before this runs, the "12" result is
			// dropped because the filter now reads "123".
			filterHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (body.equals(getTextFilter())) {
						mFilterList = list;
						filterHandler.sendEmptyMessage(1);
					}
				}
			}, 300);
		}
	}

}
