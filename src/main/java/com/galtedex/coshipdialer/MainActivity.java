/*
 * Hosts the app's four-page main screen (dialer, contacts, messaging, settings) in a ViewPager and
 * ties it to the Linphone call engine. When the application is initialised, onCreate builds the
 * pages and the tab strip, then starts worker threads that fill the login-state banner, start the
 * sync service and unpack bundled style archives. Otherwise it hands over to LogoActivity and
 * finishes. Call-state callbacks, new intents and activity results decide when to open
 * InCallActivity or an invite screen. Static handlers and methods let other code post banner text
 * and progress updates to the main thread, and each lifecycle callback is forwarded to every page
 * reference that is not null.
 */
package com.galtedex.coshipdialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.callback.ILoginStateCallback;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
import com.galtedex.coshipdialer.contacts.ContactsMain;
import com.galtedex.coshipdialer.contacts.PhoneOperate;
import com.galtedex.coshipdialer.dialer.DialerMain;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.MmsMain;
import com.galtedex.coshipdialer.mms.free.MmsFrame;
import com.galtedex.coshipdialer.mms.transaction.Conversation;
import com.galtedex.coshipdialer.mms.transaction.MessagingNotification;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.phone.InCallActivity;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.phone.LinphoneSimpleListener;
import com.galtedex.coshipdialer.phone.LinphoneUtils;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.settings.LoginActivity;
import com.galtedex.coshipdialer.settings.LoginSwitchActivity;
import com.galtedex.coshipdialer.settings.SettingsAll;
import com.galtedex.coshipdialer.settings.SettingsMain;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;
import com.galtedex.coshipdialer.utils.BaseFragmentActivity;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.SimUtils;
import com.galtedex.coshipdialer.utils.Snippet;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.galtedex.coshipdialer.widget.NetMessageLinearLayout;
import com.galtedex.coshipdialer.widget.ScrollIconLinearLayout;
import com.gallavio.android.Constants;
import com.gallavio.android.Util;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneFriend;

public class MainActivity extends BaseFragmentActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener,
		LinphoneSimpleListener.LinphoneOnMessageReceivedListener, LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener {
	/**
	 * Result code that onActivityResult checks for the CALL_ACTIVITY request; when it arrives and
	 * a call is still up, the call screen is reopened.
	 */
	public static final int CALL_RESULT = 5;
	/**
	 * Context-menu item ids that onContextItemSelected routes by current page; on the contacts
	 * page only VIEW, EDIT and DELETE_CONTEXT are passed on to contactsMain.
	 */
	public static final int CONTACTS_CONTEXTMENU_VIEW = 1;
	public static final int CONTACTS_CONTEXTMENU_EDIT = 2;// 修改联系人
	public static final int CONTACTS_CONTEXTMENU_DELETE_CONTEXT = 3;// 删除联系人
	public static final int CONTACTS_CONTEXTMENU_MMS_THREAD_DELETE = 4;// 删除会话
	public static final int DIALER_CONTEXTMENU = 0;
	/**
	 * Checked after the page routing, so a copy runs whichever tab is showing.
	 */
	public static final int PHONENUMBER_COPY = 5;// 号码复制
	public static final int MENU_DIALER_VIEW_CONTACT = 7;// 查看联系人
	public static final int MENU_DIALER_ADD_CONTACT = 6;// 添加联系人
	public static final int MENU_DIALER_INVITE_CONTACT = 8;// 一键邀请
	public static final int MENU_DIALER_FREE_CALL = 9;
	public static final int MENU_DIALER_SIM_CALL = 10;
	public static final int MENU_DIALER_DELETE = 11;
	public static final int MMS_INDEX_DELET = 2;// 删除多条短信
	public static final int CALL_ACTIVITY = 19;
	/**
	 * Boolean extra checked both in onCreate and in onNewIntent; when it is true the pager jumps
	 * to page 2, the messaging page.
	 */
	public static final String NOTI_GOTO_CONVERSATION = "noti_goto_conversation";// 点击状态栏信息通知进入短信

	private static MainActivity instance;
	/**
	 * Static page references; onCreate resets all four to null before the layout is built, and
	 * getCurrentView returns them as Views.
	 */
	public static ContactsMain contactsMain = null;
	public static MmsMain mmsMainOld = null;
	public static MmsFrame mmsMain = null;
	public static DialerMain dialerMain = null;
	public static SettingsAll settingsMain = null;
	/**
	 * True from onPause until the next onResume.
	 */
	public static boolean mPaused;
	/**
	 * Filled only when still null, so later activity instances keep the metrics read by the first
	 * one.
	 */
	public static DisplayMetrics sMetrics;// 主界面屏幕缩放比例,其他地方可以直接引用

	/**
	 * Returns a value that matches one of DIALER_INDEX, CONTACTS_INDEX, MMS_INDEX or
	 * SETTINGS_INDEX.
	 */
	public int getCurrentPage() {
		return mViewPager.getCurrentItem();
	}

	FrameLayout dialerBottomBar;

	public FrameLayout getDialerBottomBar() {
		return dialerBottomBar;
	}

	private TextView netError;// 显示登录失败信息

	ScrollIconLinearLayout mScrollIconLinearLayout;

	public ScrollIconLinearLayout getScrollIconLinearLayout() {
		return mScrollIconLinearLayout;
	}

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory. If this
	 * becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	FrameLayout mFrameLayout;
	/**
	 * Target of refreshNetState; assigned in onCreate only when the application is initialised.
	 */
	public static MainActivity mMainActivity;
	public static final String ICON_PATH = "icon_path";
	/**
	 * Page indexes; they must follow the order of the titles given to setTitles and of
	 * getPageTitle.
	 */
	public static final int DIALER_INDEX = 0;
	public static final int CONTACTS_INDEX = 1;
	/**
	 * Same values as the request codes onActivityResult handles for deleting (0) and sharing (1)
	 * the selected contacts.
	 */
	public static final int CONTACTS_INDEX_DELET = 0;
	public static final int CONTACTS_INDEX_SHARE = 1;
	public static final int MMS_INDEX = 2;
	public static final int SETTINGS_INDEX = 3;
	/**
	 * Preference key whose stored value is compared with the current OtaUpdate version to decide
	 * whether the help screen opens.
	 */
	public static final String SHOW_HELP = "show_help_version";
	private static final String STYLE_ROOT = "styles";
	/**
	 * Passed to DialogUtils.deletInfos when deleting the selected contacts.
	 */
	private static int DELETE_MAX = 10;
	private Handler mHandler;
	private OrientationEventListener mOrientationHelper;
	private boolean mbServiceReady = false;

	/**
	 * Bound to the main looper, so threads without a looper can post to it and still change the
	 * dialog on the UI thread.
	 */
	public static Handler mProgressHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 carries the maximum for the progress dialog.
			case 0:/* DIALOG.SHOW_MAX */
				DialogUtils.initProgress(msg.arg1);
				break;
			// Ignored unless the dialog exists and is showing.
			case 1:/* DIALOG.SHOW_CUR */
				if (DialogUtils.mProgressDialog != null
				&& DialogUtils.mProgressDialog.isShowing()) {
					DialogUtils.mProgressDialog.setProgress(msg.arg1);
				}
				break;
			case 2:/* DIALOG.DISS_PROGRESS */
				if (DialogUtils.mProgressDialog != null
				&& DialogUtils.mProgressDialog.isShowing()) {
					DialogUtils.mProgressDialog.cancel();
				}
			// Case 2 has no break, so it runs on into this toast: what 2 shows delete_succeed and
			// what 3 shows delete_notselect.
			case 3:
				Toast.makeText(DialogUtils.mContext,
						msg.what==2?R.string.delete_succeed:R.string.delete_notselect,
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		};
	};

	/**
	 * nResId is a string resource id, or 0 to hide the banner; the message is dropped while no
	 * activity has set mMainActivity.
	 */
	public static void refreshNetState(int nResId) {
		if (mMainActivity != null)
			mMainActivity.viewNetError.sendEmptyMessage(nResId);
	}

	/**
	 * Set in onCreate; until then hideInput and the page-switch hiding do nothing.
	 */
	private static InputMethodManager inputMethodManager = null;

	/**
	 * 操作键盘的隐藏
	 * 
	 * @param view
	 */
	public static void hideInput(View view) {
		if (inputMethodManager != null && view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Runs only while ResourceHelp is not inited. A stored path that no longer exists is reset to
	 * "" in the preferences and passed on as "". A missing preference is passed on as null.
	 * Example: a saved path to a deleted file leads to the preference being rewritten and
	 * ResourceHelp.init(context, "").
	 */
	public static void initStyle(Context mContext) {
		if (!ResourceHelp.isInited()) {
			SharedPreferences mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			String path = mSharedPreferences.getString(ICON_PATH, null);
			if (path != null && path.length() > 0) {
				File mFile = new File(path);
				if (!mFile.exists()) {
					mSharedPreferences.edit().putString(ICON_PATH, "").commit();
					path = "";
				}
			}
			ResourceHelp.init(mContext, path);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.exitUseAnim = false;
		//监听帐号状态
		NetUtils.registerLoginStateCallback(iLoginStateCallback);
		// When the application is not initialised, the else branch starts LogoActivity and
		// finishes this activity.
		if (DialerApplication.getApplication().isInit()) {
			TTFSwitch.checkTTFs(this);// 设置TTF字库
			initStyle(MainActivity.this);
			inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);// 不能放入子线程去初始化
			MobclickAgent.updateOnlineConfig(this);
			mMainActivity = MainActivity.this;
			dialerMain = null;
			contactsMain = null;
			mmsMain = null;
			settingsMain = null;
			Constants.context = this;
			setContentView(R.layout.activity_main);
			netMessage = (NetMessageLinearLayout) findViewById(R.id.net_message);
			netError = (TextView) findViewById(R.id.net_error);
			// Queries the login state off the main thread; the result goes through viewNetError,
			// so the banner changes on the UI thread after netError has been assigned.
			new Thread() {
				public void run() {
					viewNetError.sendEmptyMessage(NetUtils.getLoginStateRes());
				};
			}.start();
			instance = this;
			dialerBottomBar = (FrameLayout) findViewById(R.id.dialer_bottom_bar);
			mScrollIconLinearLayout = (ScrollIconLinearLayout) findViewById(R.id.tabs_root);
			// Title order fixes the tab order and must match the page index constants.
			mScrollIconLinearLayout.setTitles(new int[] { R.string.title_dialer,
					R.string.title_contacts, R.string.title_mms, R.string.title_settings });
			mScrollIconLinearLayout
					.setOnItemClickListener(new ScrollIconLinearLayout.OnItemClickListener() {

						@Override
						public void onClickStale(int index) {
							// 第一页，当按下telcent按钮，查看是否为可见，如果是显示隐藏，如果隐藏显示
							if (index == 0) {
								// Tapping the dialer tab again toggles the dial pad between shown
								// and folded; dialerMain must already be set.
								if (dialerMain.getDialerpad().getVisibility() == View.VISIBLE) {
									dialerMain.hideDialPadView(true);// 由可见折叠为不可见
								} else {
									dialerMain.hideDialPadView(false);
								}
							}

						}

						@Override
						public void onClickScroll(int index) {
							// 当点击telcent文字上下移动时不执行
							mViewPager.setCurrentItem(index);
							// Switching tabs also hides the soft keyboard, using the window token
							// of the target page's view.
							if (inputMethodManager != null) {
								inputMethodManager.hideSoftInputFromWindow(
										getCurrentView(index).getWindowToken(),
										0);
							}
						}
					});
			mFrameLayout = (FrameLayout) findViewById(R.id.bottom_root);
			// Create the adapter that will return a fragment for each of the
			// primary sections of the app.
			mSectionsPagerAdapter = new SectionsPagerAdapter(
					getSupportFragmentManager());

			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mScrollIconLinearLayout.setViewPager(mViewPager, R.id.bottom_root);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			// With four pages, a limit of three keeps every page alive, so the static page
			// references stay attached while the user moves between tabs.
			mViewPager.setOffscreenPageLimit(3);
			mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Any exception from the page hooks is caught and dropped; when one occurs,
					// the tab-strip update at the end of the block is skipped.
					try {
						if (settingsMain != null && position == SETTINGS_INDEX) {
							settingsMain.onPageSelected();
						}
						if (mmsMain != null && position == MMS_INDEX) {
							mmsMain.onPageSelected();
						}
						if (inputMethodManager != null) {
							inputMethodManager.hideSoftInputFromWindow(
									getCurrentView(position).getWindowToken(),
									0);
						}

						mScrollIconLinearLayout.onPageScrolled(position);
					} catch (Exception e) {
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					// True while the pager sits between two pages, and false once both offsets are
					// back to 0.
					scrooling = positionOffset != 0 || positionOffsetPixels != 0;
					// Called on every scroll frame with the left-hand page index; only index 1
					// (contacts) triggers a reset.
					resetPage(position);
					mScrollIconLinearLayout.onPageScrolled(position,
							positionOffset, positionOffsetPixels);
				}
			});
			// A missing preference reads as "", so the help screen opens on first run and again
			// whenever the stored version differs from the current one.
			if (!(PreferenceManager.getDefaultSharedPreferences(
					MainActivity.this).getString(SHOW_HELP, ""))
					.equals(OtaUpdate.getVersion(MainActivity.this)))
				MainActivity.this.startActivity(new Intent(MainActivity.this,
						HelpMainActivity.class));
			// Paired with Contact.onDestroy in onDestroy.
			Contact.init(this);

			mHandler = new Handler();

			Intent intent = getIntent();//
			if (intent != null && mViewPager != null) {
				if (intent.getBooleanExtra(NOTI_GOTO_CONVERSATION, false)) {// 点击状态栏消息通知进入短信,否则进入dialer
					MessagingNotification.LATEST_TITLE = null;
					// 2 is MMS_INDEX; the latest-notification title is cleared first.
					mViewPager.setCurrentItem(2);
				}
			}
			if (sMetrics == null) {
				sMetrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay()
						.getMetrics(sMetrics);
			}

			// 开启同步服务
			new Thread() {
				@Override
				public void run() {
					Intent service = new Intent();
					service.setAction("com.gallavio.android.services.AutoSyncService");
					// since Android 5 a service intent names its app
					service.setPackage(getPackageName());
					startService(service);

					Util.getLocalContacts(Constants.context);
					// 是否已登录
					PacketAccountLoginInfo mPacketAccountLoginInfo;
					mPacketAccountLoginInfo = NetUtils.getAccountLoginInfo();
					if (mPacketAccountLoginInfo != null
							&& mPacketAccountLoginInfo.nLoginType != 0) {
						int restInt = Util.requestContactCount(Constants.userName);
						if (restInt == -1) {
							restInt = 0;
						}
						Constants.SERVER_CONTANCT_COUNT = restInt;
					}
					super.run();

				}
			}.start();

			// Unpacks style archives on a worker thread because it reads and writes files.
			new Thread() {
				public void run() {
					initStyles();
				};
			}.start();
			WindowManager m = getWindowManager();
			SharedPreferences sp = getSharedPreferences(
					"ecall_mms", Context.MODE_PRIVATE);
			// Stores the display height under "screenHeight" in the "ecall_mms" preferences for
			// code that reads them.
			sp.edit()
					.putInt("screenHeight", m.getDefaultDisplay().getHeight())
					.commit();
		} else {
			startActivity(new Intent(MainActivity.this, LogoActivity.class));
			finish();
		}
	}

	/**
	 * Unpacks the style archives bundled in the assets, unless the same or a
	 * newer version is already installed.
	 */
	private void initStyles() {
		try {
			final String[] fileNames = getAssets()
					.list(STYLE_ROOT);
			if (fileNames != null && fileNames.length > 0) {
				for (int i = 0; i < fileNames.length; i++) {
					// A 4 KB copy buffer, allocated again for each archive.
					byte[] dataBuffer = new byte[1024 * 4];
					try {
						InputStream inputStream = getAssets().open(
								STYLE_ROOT + File.separator + fileNames[i]);
						ZipInputStream zipIns = new ZipInputStream(new BufferedInputStream(inputStream));
						// versionPath stays null until the first entry is handled, so the version
						// check runs once per archive.
						String versionPath = null;
						String fileName = null;
						ZipEntry zipEntry = null;
						while ((zipEntry = zipIns.getNextEntry()) != null) {
							String path = SelectLauncherStyle.LAUNCHER_STYLE_ROOT_SDCARD
									+ zipEntry.getName();
							// the first entry is named <name>_<version>; stop if that version is already installed
							if (versionPath == null && path != null && path.length() > 0) {
								// Separators are stripped before splitting. Example: first entry
								// "blue_3/" gives fileName "blue_3", versionPath "blue" and
								// version "3". A name that does not split into exactly two parts
								// leaves version null, so there is no early stop.
								fileName = zipEntry.getName().replace(File.separator, "");
								String[] strs = fileName.split("_");
								String version = null;
								if (strs != null && strs.length == 2) {
									versionPath = strs[0];
									version = strs[1];
								}
								// The target folder drops the version suffix. In the example, the
								// XML lookup uses the root plus "blue/" rather than "blue_3/".
								path = path.replace(fileName, versionPath);
								String oldVersion = Snippet.getStyleVersionFromXml(MainActivity.this, path);
								// If the installed version is 3 or higher in the example, the loop
								// ends and the archive is skipped. A non-numeric part makes
								// Integer.valueOf throw, and the catch for that archive ends it
								// the same way.
								if (oldVersion != null && version != null
										&& Integer.valueOf(oldVersion) >= Integer.valueOf(version)) {
									break;
								}
							}
							// Every entry path is rewritten the same way. For example,
							// "blue_3/res/a.png" lands under the root as "blue/res/a.png".
							path = path.replace(fileName, versionPath);
							File file = new File(path);
							if (zipEntry.isDirectory()) {
								file.mkdir();
							} else {
								File parentFile = file.getParentFile();
								if (!parentFile.exists()) {
									parentFile.mkdirs();
								}
								FileOutputStream fos = new FileOutputStream(file);
								int read = 0;
								// Copies the current entry until read reports no more bytes, which
								// marks the end of that entry rather than of the archive.
								while ((read = zipIns.read(dataBuffer)) > 0) {
									fos.write(dataBuffer, 0, read);
								}
								fos.flush();
								fos.close();
							}
							zipIns.closeEntry();
						}
						zipIns.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Positions outside the four indexes fall back to dialerMain; the result is null while the
	 * matching page reference is unset.
	 */
	private View getCurrentView(int position) {
		View view = dialerMain;
		switch (position) {
		case DIALER_INDEX:
			view = dialerMain;
			break;
		case CONTACTS_INDEX:
			view = contactsMain;
			break;
		case MMS_INDEX:
			view = mmsMain;
			break;
		case SETTINGS_INDEX:
			view = settingsMain;
			break;
		default:
			break;
		}
		return view;
	}

	/**
	 * msg.what is a string resource id shown in the banner, or 0 to hide it. Three ids make the
	 * banner clickable, each with its own action; any other id makes it not clickable.
	 */
	public Handler viewNetError = new Handler() {
		public void handleMessage(android.os.Message msg) {
			netError.setVisibility(msg.what == 0 ? View.GONE : View.VISIBLE);
			if (msg.what > 0) {
				netError.setText(msg.what);
				if (msg.what == R.string.notification_register_version_failure) {// 版本更新
					netError.setClickable(true);
					netError.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MainActivity.this,
									OtaUpdate.class);
							intent.putExtra("completed_type", 3);
							MainActivity.this.startActivity(intent);
						}
					});
				}else if (msg.what == R.string.notification_account_kicked) {// 账号被频制下线
					netError.setClickable(true);
					netError.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Without a SIM, a dialog offers a temporary login
							// (NetUtils.login(-100, "")) or the account login screen; with a SIM,
							// NetUtils.login(-1, "") is called at once.
							if (SimUtils.getSimState() == TelephonyManager.SIM_STATE_ABSENT){
								Log.d("TAG", "nosim");
								AlertDialog mRestartDialog = new AlertDialog.Builder(
										MainActivity.this)
										.setIconAttribute(
												android.R.attr.alertDialogIcon)
										.setMessage(R.string.login)
										.setNegativeButton(
												R.string.temp_login,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														NetUtils.login(-100, "");
														dialog.dismiss();
													}
												})
										.setPositiveButton(
												R.string.account_login,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														Intent intent = new Intent(
																MainActivity.this,
																LoginActivity.class);
														MainActivity.this.startActivity(intent);
														dialog.dismiss();
													}
												}).create();
								mRestartDialog.show();
							}else{
								NetUtils.login(-1, "");
							}
							
						}
					});
				} 

				else if (msg.what == R.string.notification_register_failure) {
					netError.setClickable(true);
					netError.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The SIP login runs off the main thread. The banner stays unclickable
							// until a later state message sets it again.
							Thread loginThread = new Thread(new Runnable(){
								
								@Override
								public void run() {
									NetUtils.loginSip();
								}
							});	
							loginThread.start();
							netError.setClickable(false);
						}
					});
				}  else {
					netError.setClickable(false);
				}
			}

		}

		;
	};
	/**
	 * Starts the sync login only when none is running, checkLoginSyncml agrees and getLoginStatue
	 * is false. isLogining is set first, so repeated callbacks do not start a second login. The
	 * callback always returns false.
	 */
	private ILoginStateCallback iLoginStateCallback = new ILoginStateCallback.Stub() {
		@Override
		public boolean onLoginChanged(PacketLoginState mPacketLoginState)
				throws RemoteException {
			Log.d("tag", "loginstateChange");
			if (!Constants.isLogining && Util.checkLoginSyncml((MainActivity.this))
					&& !Util.getLoginStatue()) {
				Constants.isLogining = true;
				Constants.context = MainActivity.this;
				loginSyncml();
			}
			return false;
		}
	};
	/**
	 * On a worker thread, stores the server contact count for a logged-in account, then opens
	 * AndroidLoginScreen with FLAG_ACTIVITY_NEW_TASK.
	 */
	private void loginSyncml(){
		final Context context = this;
		Log.e("main", "-------loginSyncml\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----------");
		new Thread() {
			public void run() {
				super.run();
				PacketAccountLoginInfo mPacketAccountLoginInfo;
				mPacketAccountLoginInfo = NetUtils.getAccountLoginInfo();
				if (mPacketAccountLoginInfo != null && mPacketAccountLoginInfo.nLoginType != 0) {
					int restInt = Util.requestContactCount(Constants.userName);
					Constants.SERVER_CONTANCT_COUNT = restInt;
					Log.e("main", " fetch ContactCount from success  and  restInt ===" + restInt);
				}
				Intent mIntent = new Intent(context, AndroidLoginScreen.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mIntent);
				
			};
		}.start();
	
	}
	/**
	 * Forwards text to the banner layout; it does nothing before onCreate has found the layout.
	 */
	public static void onNetMessage(String sMessage) {
		if (netMessage != null)
			netMessage.onNetMessage(sMessage);
	}

	public static void onNetMessage(ArrayList<String> sMessage) {
		if (netMessage != null)
			netMessage.onNetMessage(sMessage);
	}

	private static NetMessageLinearLayout netMessage;
	/**
	 * Set by the pager's scroll callback; see onPageScrolled.
	 */
	public static boolean scrooling = false;

	public static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws when no initialised MainActivity has been created; instance is assigned in onCreate
	 * and not cleared in onDestroy.
	 */
	public static final MainActivity instance() {
		if (instance != null) {
			return instance;
		}
		throw new RuntimeException("LinphoneActivity not instantiated yet");
	}

	public void exit() {
		this.finish();
	}

	/**
	 * Posted to mHandler, so it runs on the main thread after the current work, and it needs
	 * onCreate to have created mHandler. Only the first call is examined: incoming goes to the
	 * incoming screen, video to the video screen, anything else to the in-call screen.
	 */
	public void resetClassicMenuLayoutAndGoBackToCallIfStillRunning() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.e("MainActivity==",
						"resetClassicMenuLayoutAndGoBackToCallIfStillRunning");
				if (LinphoneManager.isInstanciated()
						&& LinphoneManager.getLc().getCallsNb() > 0) {
					LinphoneCall call = LinphoneManager.getLc().getCalls()[0];
					if (call.getState() == LinphoneCall.State.IncomingReceived) {
						startInComingcallActivity();
					} else if (call.getCurrentParamsCopy().getVideoEnabled()) {
						startVideoActivity(call);
					} else {
						startIncallActivity(call);
					}
				}
			}

		});
	}

	public void onNotifyPresenceReceived(LinphoneFriend lf) {
	}

	public void onNewSubscriptionRequestReceived(LinphoneFriend lf, String url) {
	}

	// ///////////////////////////////////////////////////////////////////////
	private void resetPage(int position) {
		switch (position) {
		case 1:
			contactsMain.resetPage();
			break;
		default:
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	protected void onNewIntent(Intent intent) {
		Bundle mBundle = intent.getExtras();
		if (mBundle != null) {
			if (mBundle.getBoolean("switch_style", false)) {
				// Clearing the flag lets initStyle read ICON_PATH again; callBackRefresh then asks
				// ResourceHelp to refresh what depends on the style.
				ResourceHelp.setInited(false);
				initStyle(MainActivity.this);
				ResourceHelp.callBackRefresh();
			}
		}
		Uri uri = intent.getData();
		if (intent != null && mViewPager != null) {
			if (intent.getBooleanExtra(NOTI_GOTO_CONVERSATION, false)) {
				MessagingNotification.LATEST_TITLE = null;
				mViewPager.setCurrentItem(2);
			}
		}
		// A data URI switches to the dialer without animation and passes the URI to dialerMain.
		if (uri != null && dialerMain != null) {
			mViewPager.setCurrentItem(DIALER_INDEX, false);
			dialerMain.updateDigits(uri);
		} else {
			LinphoneCall.State state = LinphoneManager.getInstance()
					.getCallState();
			// After a call that ended with CallReleased or Error, nothing below runs, so no call
			// screen opens.
			if (LinphoneCall.State.CallReleased == state
					|| LinphoneCall.State.Error == state) {
				return;
			}
			// Handling the intent if coming from a notification
			if (mBundle != null && mBundle.getBoolean("noti_goto_conversation", false)) {
				MessagingNotification.LATEST_TITLE = null;
				mViewPager.setCurrentItem(2);
				Conversation.markAllConversationsAsSeen(this);
			} else if (mBundle != null && mBundle.getBoolean("GoToChat", false)) {
				NetService netService = NetService
						.instance();
				netService.removeMessageNotification();
				String mServBuddySip = mBundle
						.getString("ChatContactSipUri");
			} else if (mBundle != null && mBundle.getBoolean("Notification", false)) {
				if (LinphoneManager.getLc().getCallsNb() > 0) {
					LinphoneCall call = LinphoneManager.getLc().getCalls()[0];
					if (call.getCurrentParamsCopy().getVideoEnabled()) {
						startVideoActivity(call);
					} else {
						startIncallActivity(call);
					}
				}
			} else if (LinphoneManager.getLc().getCalls().length > 0) {
				LinphoneCall[] calls = LinphoneManager.getLc().getCalls();
				if (calls.length > 0) {
					LinphoneCall call = calls[0];
					if (call != null && call.getState() != LinphoneCall.State.IncomingReceived) {
						if (call.getCurrentParamsCopy().getVideoEnabled()) {
							startVideoActivity(call);
						} else {
							startIncallActivity(call);
						}
					}
				}

				Collection<State> incoming = new ArrayList<State>();
				incoming.add(LinphoneCall.State.IncomingReceived);
				if (LinphoneUtils.getCallsInState(LinphoneManager.getLc(), incoming).size() > 0) {
					if (InCallActivity.isInstanciated()) {
						InCallActivity.instance()
								.startIncomingCallActivity();
					} else {
						startInComingcallActivity();
					}
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		this.moveTaskToBack(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opens the launch intent of the gallery package named here; when that package is not
		// installed the intent is null and nothing starts.
		if (Constants.selectContacts) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					"com.android.gallery3d");
			if (intent != null) {
				startActivity(intent);
			}

		}

		MobclickAgent.onResume(this);
		mPaused = false;

		if (contactsMain != null) {
			contactsMain.onResume();
		}

		if (mmsMain != null) {
			mmsMain.onResume();
		}

		if (dialerMain != null) {
			dialerMain.onResume();
		}
		if (settingsMain != null) {
			try{
			settingsMain.onResume();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mScrollIconLinearLayout != null) {
			mScrollIconLinearLayout.onResume();
		}
		// Removing before adding keeps a single registration across repeated resumes.
		LinphoneManager.removeListener(this);
		LinphoneManager.addListener(this);

		//只有网络服务已经启动，才响应来电
		if(NetService.isReady())
		{
			// Only when NetService is ready: goes online, and a ringing first call opens the
			// incoming screen.
			LinphoneManager.getInstance().changeStatusToOnline();
			if (LinphoneManager.getLc().getCalls().length > 0) {

				LinphoneCall call = LinphoneManager.getLc().getCalls()[0];

				State mState = call.getState();
				if (mState == State.IncomingReceived) {
					// 拨入而来的电话
					this.startInComingcallActivity();
				}
			}
		}

		//检查当前帐号的登录状态，如果是临时登录，跳转到帐号登录界面。
		boolean isLogin = NetUtils.GetLoginMode();
		if(isLogin){
			PacketAccountLoginInfo mPacketAccountLoginInfo;
			mPacketAccountLoginInfo = NetUtils.getAccountLoginInfo();
			// Missing login info counts as success; only info with bLogin false opens
			// LoginSwitchActivity.
			boolean isLoginSucc = mPacketAccountLoginInfo == null || mPacketAccountLoginInfo.bLogin;
			if(!isLoginSucc)
			{
				startActivity(new Intent(this, LoginSwitchActivity.class));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Only the contacts and messaging pages get onPause; the dialer is told in onStop.
		mPaused = true;
		
		if (contactsMain != null) {
			contactsMain.onPause();
		}

		if (mmsMain != null) {
			mmsMain.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (dialerMain != null) {
			dialerMain.onStop();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//取消监听
		NetUtils.unregisterLoginStateCallback(iLoginStateCallback);
		if (contactsMain != null) {
			contactsMain.onDestroy();
		}

		if (mmsMain != null) {
			mmsMain.onDestroy();
		}

		if (dialerMain != null) {
			dialerMain.onDestroy();
		}
		if (settingsMain != null) {
			settingsMain.onDestroy();
		}
		if (mScrollIconLinearLayout != null) {
			mScrollIconLinearLayout.onDestroy();
		}
		// Releases what Contact.init set up in onCreate; the listener removal at the end matches
		// the add in onResume.
		Contact.onDestroy(this);
		ContactHeadImage.onDestroy();
		if (mOrientationHelper != null) {
			mOrientationHelper.disable();
			mOrientationHelper = null;
		}
		LinphoneManager.removeListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: CALL_ACTIVITY for calls, CONTACTS_INDEX for sharing selected contacts and 0
		// for deleting them. PHONENUMBER_COPY shares the value 5 with CALL_RESULT, but only as a
		// menu id.
		switch (requestCode) {
		case CALL_ACTIVITY:
			switch (resultCode) {
			case CALL_RESULT:
				Log.e("MainActivity==", "CALL_RESULT");
				boolean mTransferred = false;
				if (data != null) {
					mTransferred = data.getBooleanExtra("Transfer", false);
				}
				// This returns to a call screen while a call is still running.
				if(LinphoneManager.getLc().getCallsNb() > 0){
					resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
				}
				break;
			default:
				break;
			}
			break;
		// Shares the static selection in BatchSelectContacts.allSelectedContacts through the
		// contacts page.
		case CONTACTS_INDEX:
			if (resultCode == Activity.RESULT_OK) {
				contactsMain
						.shareContacts(BatchSelectContacts.allSelectedContacts);
			}
			break;
		// Asks for confirmation first. The dialog arrives as the clicked view's tag and is
		// dismissed before the deletion starts on a worker thread.
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				DialogUtils.doneCancelDialog(MainActivity.this, R.string.mms_del_mess_title,
						R.string.mms_del_mess_confirm, new OnClickListener() {

							@Override
							public void onClick(View v) {
								AlertDialog mAlertDialog = (AlertDialog) v.getTag();
								if (mAlertDialog != null && mAlertDialog.isShowing()) {
									mAlertDialog.dismiss();
								}
								new Thread() {
									@Override
									public void run() {
										DialogUtils.deletInfos(MainActivity.this,
												BatchSelectContacts.allSelectedContacts,
												ContactsContract.Contacts.CONTENT_URI,
												DELETE_MAX, false);
									};
								}.start();
							}
						}, null);
			}
			break;
		}
	}

	/**
	 * Request code CALL_ACTIVITY sends the call screen's result back to onActivityResult.
	 */
	public void startVideoActivity(LinphoneCall aCall) {
		Intent mIntent = new Intent(this, InCallActivity.class);
		mIntent.putExtra("VideoEnabled", true);
		this.startActivityForResult(mIntent, CALL_ACTIVITY);
	}

	/**
	 * Opens nothing when the last call state is CallReleased or Error.
	 */
	public void startIncallActivity(LinphoneCall aCall) {
		LinphoneCall.State state = LinphoneManager.getInstance().getCallState();
		if (LinphoneCall.State.CallReleased == state
				|| LinphoneCall.State.Error == state) {
			return;
		}

		Intent mIntent = new Intent(this, InCallActivity.class);
		mIntent.putExtra("VideoEnabled", false);
		this.startActivityForResult(mIntent, CALL_ACTIVITY);
	}

	/**
	 * Unlike startIncallActivity, no call-state check is made here.
	 */
	public void startInComingcallActivity() {
		// 进入来电界面
		Intent mIntent = new Intent(this, InCallActivity.class);
		mIntent.putExtra("VideoEnabled", false);
		this.startActivityForResult(mIntent, CALL_ACTIVITY);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Messaging handles every item itself; the dialer gets every item together with its id.
		if (mViewPager.getCurrentItem() == MMS_INDEX) {// 2
			mmsMain.onContextItemSelected(item);
		} else if (mViewPager.getCurrentItem() == CONTACTS_INDEX) {// 1
			switch (item.getItemId()) {
			case CONTACTS_CONTEXTMENU_VIEW:
				contactsMain.onContextItemSelected(item, item.getItemId());
				break;
			case CONTACTS_CONTEXTMENU_EDIT:
				contactsMain.onContextItemSelected(item, item.getItemId());
				break;
			case CONTACTS_CONTEXTMENU_DELETE_CONTEXT:// 删除联系人
				contactsMain.onContextItemSelected(item, item.getItemId());
				break;
			default:
				break;
			}
		} else if (mViewPager.getCurrentItem() == DIALER_INDEX) {// dialer
			dialerMain.onContextItemSelected(item, item.getItemId());
		}
		if (item.getItemId() == PHONENUMBER_COPY) {
			PhoneOperate.numberCopy();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
		
	}

	@Override
	public void onMessageReceived(LinphoneAddress from,
			LinphoneChatMessage message, int id) {
		
	}

	/**
	 * A ringing call opens the incoming screen. When a call ends with CallEnd or Error, invite
	 * handling follows.
	 */
	@Override
	public void onCallStateChanged(LinphoneCall call, State state, String message) {
		if (state == State.IncomingReceived) {
			this.startInComingcallActivity();
		} else if (state == State.CallEnd || state == State.Error) {
			boolean isInvalid = SettingsMain.GetInviteFlag(true);
			
			//如果号码是以#开始的，是需要邀请的电话
			final String getOriginalNumber = LinphoneManager.getInstance().getOriginalNumber();
			int mCallType = LinphoneManager.getInstance().getLastCallType();
			// Invite handling needs a number starting with "#", last call type 2 and the invite
			// flag.
			if(getOriginalNumber.indexOf("#") == 0 && mCallType == 2 && isInvalid){
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						//检测是否是有效的coship用户，是，则不弹邀请框，否，则弹邀请框
						boolean isValid = NetUtils.getAccountForce(getOriginalNumber.substring(1))<0;
						if(isValid){
							Intent mIntent = new Intent(instance, InviteDialog.class);
							mIntent.putExtra("number", getOriginalNumber.substring(1));
							MainActivity.this.startActivity(mIntent);
						}
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * Supplies four DummySectionFragment pages, each tagged with its position as "section_number";
	 * titles are upper-cased in the default locale.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a DummySectionFragment with the page number as its lone
			// argument.
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Must equal the number of page index constants; getPageTitle returns null for any
			// other position.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_dialer).toUpperCase(l);
			case 1:
				return getString(R.string.title_contacts).toUpperCase(l);
			case 2:
				return getString(R.string.title_mms).toUpperCase(l);
			case 3:
				return getString(R.string.title_settings).toUpperCase(l);
			}
			return null;
		}
	}
}
