/*
 * Static helpers that keep the app's sync, import and login state in shared preferences and in
 * static fields of Constants. Contact import runs through importing or importingMore, and their
 * progress callbacks feed importCheckEnd; when the total and imported counts match, importCheckEnd
 * records the import-finished flag in "fnblPref" and refreshes the settings text. importing saves
 * the account list with saveAccount, and putnum stores maxContextId; importingMore reads both
 * back, so those calls must come first for it to pick them up. The login helpers compare the
 * current login info with the cached name and password, and the running-status helpers treat three
 * Constants flags as a priority order.
 */
package com.gallavio.android;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.util.Log;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.settings.SettingsAdvert;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.gallavio.android.activities.AndroidHomeScreen;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Vector;

public class Util {
	/**
	 * Log tag used for the messages written by this class.
	 */
	static private String Tag = "Util";
	/**
	 * check network
	 */
	public static boolean isMobileConnected(Context context) {
		// Stays false when context is null or when the device reports no mobile network info.
		boolean isMobileConnected = false;
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null) {
				isMobileConnected = mMobileNetworkInfo.isConnected();
			}
		}
		return isMobileConnected;
	}

	/**
	 * Uses the same checks as isMobileConnected but for the Wi-Fi network type, returning the
	 * connected state directly.
	 */
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * check imported or not
	 */
	public static boolean isImported(Context context) {
		SharedPreferences Preferences = context.getSharedPreferences(
				"fnblPref", Context.MODE_PRIVATE);
		// saveImportTag writes this key under the same preferences name, so the flag reads false
		// until an import has finished.
		boolean isImported = Preferences.getBoolean(
				Constants.KEY_CHECKIMPORTE_END, false);

		return isImported;
	}

	/**
	 * Asks for at most one running task, so index 0 is the most recent task and its top activity's
	 * class name is returned; null comes back only when the task list itself is null.
	 */
	public static String getTopActivityName(Context context) {
		String topActivityName = null;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);
		if (runningTaskInfos != null) {
			ComponentName f = runningTaskInfos.get(0).topActivity;
			topActivityName = f.getClassName();
		}
		return topActivityName;
	}

	/**
	 * import the saved accounts' items, starting after the stored maxContextId
	 */
	public static void importingMore(final Context context) {

		ExternalAccountManagerSingle aManager = ExternalAccountManagerSingle
				.getInstance(context);
		Log.e(Tag, " aManager:" + aManager);
		Vector<Account> accounts = aManager
				.listContactAccounts(true, true);
		// getAccounts appends the accounts saved by an earlier importing call to the listed ones
		// without checking for duplicates.
		accounts = getAccounts(accounts, context);
		// This is the value putnum stored from Constants.contactId, or 0 when putnum has never
		// run.
		long maxContextId = context.getSharedPreferences(Constants.syncml_setting_share_name, Context.MODE_APPEND).getLong("maxContextId", 0);

		ExternalAccountManagerSingle m = ExternalAccountManagerSingle
				.getInstance(context);
		// Each callback pairs its new count with the last stored other count, so the end is
		// detected by whichever count arrives last. For example, a total of 3 is first compared
		// with the stored imported count; a later imported count of 3 is compared with
		// syncmlTotalCount 3 and ends the import.
		m.importAccountItems(accounts, true, false,
				new ExternalAccountManagerSingle.ItemsImportListener() {
					public void setTotalItemsCount(int totalItemsCount) {
						Log.e(Tag, "setTotalItemsCount  =====" + totalItemsCount);
						importCheckEnd(totalItemsCount, Constants.updateImportedItemsCount, context);
						// The total is stored after the check, so later progress callbacks compare
						// against this total.
						Constants.syncmlTotalCount = totalItemsCount;
					}

					public void updateImportedItemsCount(
							int importedItemsCount) {
						Log.e(Tag, "updateImportedItemsCount  =====" + importedItemsCount);
						importCheckEnd(Constants.syncmlTotalCount, importedItemsCount, context);
						Constants.updateImportedItemsCount = importedItemsCount;
					}
				}, maxContextId);

	}

	/**
	 * importing
	 */
	public static void importing(final Context context) {
		ExternalAccountManager aManager = ExternalAccountManager
				.getInstance(context);
		Vector<Account> accounts = aManager.listContactAccounts(true, true);
		// Saving the list here lets a later importingMore add these accounts to the ones it lists.
		saveAccount(accounts, context);

		ExternalAccountManager m = ExternalAccountManager.getInstance(context);
		// The listener logic matches importingMore; the first boolean argument is false here and
		// true there, and no start id is passed.
		m.importAccountItems(accounts, false, false,
				new ExternalAccountManager.ItemsImportListener() {
					public void setTotalItemsCount(int totalItemsCount) {
						Log.e(Tag, "setTotalItemsCount  =====" + totalItemsCount);
						importCheckEnd(totalItemsCount, Constants.updateImportedItemsCount, context);
						Constants.syncmlTotalCount = totalItemsCount;
					}

					public void updateImportedItemsCount(
							int importedItemsCount) {
						Log.e(Tag, "updateImportedItemsCount  =====" + importedItemsCount);
						importCheckEnd(Constants.syncmlTotalCount, importedItemsCount, context);
						Constants.updateImportedItemsCount = importedItemsCount;
					}
				});
	}

	/**
	 * check import stop
	 * 
	 * @param SyncmlTotalCount
	 *            ,updateImportedItems
	 */
	static void importCheckEnd(int SyncmlTotalCount,
			int updateImportedItemsCount, final Context context) {

		// A total of 0 matched by an imported count of 0 also counts as finished.
		if (SyncmlTotalCount == updateImportedItemsCount) {
			// The matched total becomes the local contact count that showDialog displays.
			Constants.LOCAL_CONTANCT_COUNT = SyncmlTotalCount;
			Log.e(Tag, "..........importCheckEnd..........:");

			saveImportTag(context);
			SettingsAdvert.freshSyncText();
			if (Constants.isSyncml_Wait_For_Import) {
				Constants.isSyncml_Wait_For_Import = false;
				Log.e(Tag, "import is finish and the file Constants.syncmlTotalCount's "
						+ "value is true so call Constants.androidHomeScreen.beginSyncml()");
			}
		}
	}

	/**
	 * save the import finished flag
	 */
	public static void saveImportTag(Context mContext) {
		// Constants.isImported caches the flag so that repeated end events write it only once. It
		// is set only when commit reports success, so a failed write is tried again on the next
		// call.
		if (mContext != null) {
			if (!Constants.isImported) {
				SharedPreferences Preferences = mContext.getSharedPreferences(
						"fnblPref",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor EDIT = Preferences.edit();
				EDIT.putBoolean(Constants.KEY_CHECKIMPORTE_END, true);
				if (EDIT.commit()) {
					Log.e(Tag, "saveImportTag is successfully");
					Constants.isImported = true;
				}
			}
		} else {
			Log.e(Tag, "saveImportTag is fail becuse of context is  " + mContext);
		}
	}

	/**
	 * get account kick state
	 */
	public static boolean getAccountKickState() {
		// Reads through the app-wide Constants.context rather than a parameter, so it returns
		// false until that context is set.
		boolean kick = false;
		if (Constants.context != null) {
			SharedPreferences mSharedPreferences = Constants.context
					.getSharedPreferences(
							Constants.syncml_setting_share_name,
							Context.MODE_APPEND);
			kick = mSharedPreferences.getBoolean("account_kick", false);
		}
		return kick;

	}
	
	/**
	 * Does nothing while Constants.context is null, so a state set before then is not stored.
	 */
	public static void SetAccountKickState(boolean kick) {
		if (Constants.context != null) {
			SharedPreferences mSharedPreferences = Constants.context
					.getSharedPreferences(
							Constants.syncml_setting_share_name,
							Context.MODE_APPEND);
			SharedPreferences.Editor mEdit = mSharedPreferences.edit();
			mEdit.putBoolean("account_kick", kick);
			mEdit.commit();
		}
	}
	
	/**
	 * check syncml login
	 */
	public static boolean checkLoginSyncml(Context context) {
		// Succeeds only when checkAccount accepts the current login info; on success it also makes
		// sure Constants.sharedPre is set for later use by resetloginStatue.
		boolean result = false;
		Log.v(Tag, "syncml login is started.......");
		PacketAccountLoginInfo packetAccountLoginInfo = NetUtils
				.getAccountLoginInfo();
		if (checkAccount(packetAccountLoginInfo, context)) {
			result = true;
			if (Constants.sharedPre == null) {
				Constants.sharedPre = context.getSharedPreferences(
						Constants.syncml_setting_share_name,
						Context.MODE_APPEND);
			}

		}
		return result;
	}

	public static void setType(Context context,
			PacketAccountLoginInfo packetAccountLoginInfo) {
		// Stores the login type in the "SyncInterval" preferences, the same file that holds the
		// cached user name and password.
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"SyncInterval", 0);
		SharedPreferences.Editor mEdit = mSharedPreferences.edit();
		mEdit.putInt("accont_type", packetAccountLoginInfo.nLoginType);
		mEdit.commit();
	}

	/**
	 * Reads the type from the live login info, not from what setType stored, and gives 0 when no
	 * login info is available.
	 */
	public static int getType(Context context) {
		int type = 0;
		PacketAccountLoginInfo packetAccountLoginInfo = NetUtils
				.getAccountLoginInfo();
		if (packetAccountLoginInfo != null) {
			type = packetAccountLoginInfo.nLoginType;
		}
		return type;
	}

	public static void checkAccountNew(Context context) {
		PacketAccountLoginInfo packetAccountLoginInfo = NetUtils
				.getAccountLoginInfo();
		String account = packetAccountLoginInfo.lAccount + "";
		String userPassword = packetAccountLoginInfo.strPassword;
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"SyncInterval", 0);
		String userNameEx = mSharedPreferences.getString("userName", null);
		String userPasswordEx = mSharedPreferences.getString("userPassword",
				null);
		Log.e(Tag, " account:" + account);
		Log.e(Tag, " userNameEx:" + userNameEx);
		if (account.equals(userNameEx)) {
			if (!userPassword.equals(userPasswordEx)) {
			}
		} else {

		}

	}
	/**
	 * checkAccount writes this flag on each accepted login: true when the name or password
	 * differed from the cache.
	 */
	public static void setAccountHasChange(Context context,boolean istrue){
		SharedPreferences mSharedPreferences = context.getSharedPreferences(Constants.syncml_setting_share_name,
				Context.MODE_APPEND);
		SharedPreferences.Editor mEdit = mSharedPreferences.edit();	
		mEdit.putBoolean("account_change", istrue);
		mEdit.commit();
	}
	
	public static boolean getAccountHasChange(Context context){
		SharedPreferences mSharedPreferences = context.getSharedPreferences(Constants.syncml_setting_share_name,
				Context.MODE_APPEND);
		// Defaults to false when checkAccount has never accepted a login.
		return mSharedPreferences.getBoolean("account_change", false);	
	}
	

	
	/**
	 * check account
	 */
	private static boolean checkAccount(
			PacketAccountLoginInfo packetAccountLoginInfo, Context context) {
		boolean result = false;
		if (packetAccountLoginInfo != null) {
			// lAccount is turned into text so it can be compared with the cached string. A missing
			// cache gives null, which never matches, so the first login counts as a change.
			String account = packetAccountLoginInfo.lAccount + "";
			String userPassword =packetAccountLoginInfo.strPassword;
			SharedPreferences mSharedPreferencesEx = context
					.getSharedPreferences("SyncInterval", 0);
			String userNameEx = mSharedPreferencesEx.getString("userName", null);
			String userPasswordEx = mSharedPreferencesEx.getString(
					"userPassword", null);
			boolean istrue = false;
			
			// Both branches copy the same values into Constants; the only difference is istrue,
			// which records whether the cache differed.
			if (account.equals(userNameEx) && userPassword.equals(userPasswordEx)) {
				// 此处不需要更改数据，跟缓存的一致。
				Constants.userName = packetAccountLoginInfo.lAccount + "";
				Constants.userPassword = packetAccountLoginInfo.strPassword;
				
			} else {
				// 此处账号和密码都需要做更改。
				Constants.userName = packetAccountLoginInfo.lAccount + "";
				Constants.userPassword = packetAccountLoginInfo.strPassword;
				istrue = true;
			}
			// Keeps the name "-1" out of the cache, so the cache keeps the last other account.
			if (Constants.userName != null
					&& !"-1"
							.equals(Constants.userName)) {
				if (Constants.userName != null
						&& !"-1"
								.equals(Constants.userName)) {
					SharedPreferences mSharedPreferences = context
							.getSharedPreferences("SyncInterval", 0);
					SharedPreferences.Editor mEdit = mSharedPreferences.edit();
					// 此处防止出现同步账号是-1或空的时候，存在了缓存里面。
					mEdit.putString("userName", Constants.userName);
					mEdit.putString("userPassword", Constants.userPassword);
					mEdit.commit();
				}
			}
			// A login type of 0 rejects the login after the cache has already been updated, and
			// leaves the account_change flag untouched.
			if (packetAccountLoginInfo.nLoginType == 0) {
				return false;
			}
			// Rejects an empty name, an empty password or the name "-1". For example, account
			// 12345 with an empty password is cached above but returns false here.
			if (!(!""
					.equals(Constants.userName)
					&& Constants.userName != null
					&& !"".equals(Constants.userPassword)
					&& Constants.userPassword != null && !"-1"
						.equals(Constants.userName))) {
				return false;
			}
			// The change flag is written only once the login has passed every check.
			if (istrue) {
				setAccountHasChange(context,true);
			}
			else {
				setAccountHasChange(context,false);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Like checkAccount, but it always overwrites the Constants credentials and caches them unless
	 * the name is "-1"; it does not check the login type and does not write the change flag.
	 */
	private static boolean logincheckAccount(
			PacketAccountLoginInfo packetAccountLoginInfo,Context context) {
		boolean result = false;
		if (packetAccountLoginInfo != null) {	
			Constants.userName = packetAccountLoginInfo.lAccount + "";
			Constants.userPassword = packetAccountLoginInfo.strPassword;	
			// 此处防止出现同步账号是-1或空的时候，存在了缓存里面。
			if (Constants.userName != null && !"-1"
					.equals(Constants.userName)) {
				SharedPreferences mSharedPreferences = context
						.getSharedPreferences("SyncInterval", 0);
				SharedPreferences.Editor mEdit = mSharedPreferences.edit();
				mEdit.putString("userName", Constants.userName);
				mEdit.putString("userPassword", Constants.userPassword);
				mEdit.commit();
			}
			
			if (!(!""
					.equals(Constants.userName)
					&& Constants.userName != null
					&& !"".equals(Constants.userPassword)
					&& Constants.userPassword != null && !"-1"
						.equals(Constants.userName))) {
				return false;
			}

			result = true;
		}
		return result;
	}
	
	/**
	 * getLogin Statue
	 */
	static public boolean getLoginStatue() {
		// Returns the in-memory flag only; the stored HAVE_LOGIN preference is not read.
		return Constants.sync_login;
	}

	/**
	 * reset Login Statue
	 */
	static public void resetloginStatue() {
		// Cancels the running sync first, then clears HAVE_LOGIN in the shared settings.
		SyncmlUtil.SyncCancel();
		// Constants.sharedPre is created lazily from Constants.context, so at least one of the two
		// must be set before this call.
		if (Constants.sharedPre == null&&Constants.context!=null) {
			Constants.sharedPre = Constants.context.getSharedPreferences(
					Constants.syncml_setting_share_name, Context.MODE_APPEND);
		}
		SharedPreferences.Editor edit = Constants.sharedPre.edit();
		edit.putBoolean(Constants.HAVE_LOGIN, false);
		edit.commit();
		// Unlike resetloginStatueEx, this leaves Constants.sync_login as it is.
		Constants.isLogining = false;
	}

	/**
	 * putChangeStyle
	 */
	public static void putChangeStyle(Context context, boolean istrue) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(Constants.syncml_setting_share_name,
						Context.MODE_APPEND);
		// Both style helpers use the "changestyle" key, which reads false when it has never been
		// written.
		sharedPreferences.edit().putBoolean("changestyle", istrue).commit();
	}

	/**
	 * getChangeStyle
	 */
	public static boolean getChangeStyle(Context context) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(Constants.syncml_setting_share_name,
						Context.MODE_APPEND);
		return sharedPreferences.getBoolean("changestyle", false);
	}

	/**
	 * putnum
	 */
	public static void putnum(Context context, long num) {
		// Stores Constants.contactId as maxContextId, which importingMore reads with a default of
		// 0.
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(Constants.syncml_setting_share_name,
						Context.MODE_APPEND);
		// 将内存自增变量记录下来，将来import之前读取
		sharedPreferences
				.edit()
				.putLong(
						"maxContextId",
						Constants.contactId).commit();
	}

	/**
	 * save the accounts' names and types
	 */
	public static void saveAccount(Vector<Account> accounts, Context context) {
		// Saves the count plus indexed pairs; for example, two accounts become accountCount=2,
		// name0, type0, name1 and type1. A null or empty list writes nothing, so an earlier saved
		// list stays in place.
		int accountCount = 0;
		SharedPreferences preferences = context.getSharedPreferences(
				Constants.syncml_setting_share_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (accounts != null) {
			accountCount = accounts.size();
		}
		if (accountCount > 0) {
			editor.putInt("accountCount", accountCount);
			for (int i = 0; i < accountCount; i++) {
				Account account = accounts.get(i);
				editor.putString("name" + i, account.name);
				editor.putString("type" + i, account.type);
			}
			editor.commit();
		}
	}

	/**
	 * add the saved accounts to the given list
	 */
	private static Vector<Account> getAccounts(Vector<Account> accounts,
			Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				Constants.syncml_setting_share_name, Context.MODE_PRIVATE);
		// Rebuilds accounts from the indexed keys, with a missing key read as an empty string. The
		// given Vector must be non-null, because items are added to it directly and the same
		// object is returned.
		final int accountCount = preferences.getInt("accountCount", 0);
		if (accountCount > 0) {
			for (int i = 0; i < accountCount; i++) {
				String name = preferences.getString("name" + i, "");
				String type = preferences.getString("type" + i, "");
				Account account = new Account(name, type);
				accounts.add(account);
			}
		}
		return accounts;
	}
	
	/**
	 * request Contact Count
	 */
	public static int requestContactCount(String userName) {
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		// -2 is what comes back when anything fails: a bad URL, a connection error, or a body that
		// does not parse as an integer.
		int restInt = -2;
		// The user name is appended directly to Constants.getCountUrl, and the whole string is
		// then trimmed.
		String urlString = Constants.getCountUrl + userName;
		urlString = urlString.trim();
		URL url;
		try {
			url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			// 设置链接超时
			urlConnection.setConnectTimeout(5000);
			// 设置请求方法POST
			urlConnection.setRequestMethod("POST");
			inputStream = urlConnection.getInputStream();
			// Only one read of up to 10 bytes is made, so the count must be a short decimal in the
			// first chunk. Unfilled bytes stay zero and trim() removes them along with whitespace;
			// for example, a body of "42\n" gives 42.
			byte[] buf2 = new byte[10];

			inputStream.read(buf2, 0, 10);

			restInt = Integer.parseInt(new String(buf2, "UTF-8").trim());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both the stream and the connection are released on every path, including after a
			// parse failure.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return restInt;
	}

	/**
	 * show Dialog
	 */
	public static void showDialog(final Activity activity) {
		// waitHelpPage is cleared on every call, before the guards below.
		Constants.waitHelpPage = false;
		Log.e(Tag, "activity name == " + activity.getClass() + "Constants.DialogIsShowing == "
				+ Constants.DialogIsShowing);
		// DialogIsShowing and mAlertDialog both guard against a second dialog; this method never
		// resets either of them.
		if (!Constants.DialogIsShowing) {
			Constants.DialogIsShowing = true;
			if (Constants.mAlertDialog == null) {
				// When both the local and server counts are zero, nothing is built or shown,
				// although DialogIsShowing has already been set.
				if (!(Constants.LOCAL_CONTANCT_COUNT == 0 && Constants.SERVER_CONTANCT_COUNT == 0)) {
					// Each message line joins a prefix resource, the count and a unit resource;
					// the local and server lines are separated by a newline.
					String syncml = activity.getResources()
							.getString(R.string.local_syncml_msg)
							+ Constants.LOCAL_CONTANCT_COUNT
							+ activity.getResources().getString(
									R.string.contact_unit);
					String syncml2 = activity.getResources().getString(
							R.string.server_syncml_msg)
							+ Constants.SERVER_CONTANCT_COUNT
							+ activity.getResources().getString(
									R.string.contact_unit);
					Constants.mAlertDialog = new AlertDialog.Builder(activity,
							AlertDialog.THEME_HOLO_LIGHT)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.syncml_message)
							.setMessage(syncml + "\n" + syncml2)
							.setPositiveButton(R.string.syncml_start,
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											// The positive button opens AndroidHomeScreen with
											// isFromBaseAct=true and then dismisses the shared
											// dialog; the negative button has no listener and just
											// closes it.
											Intent intent = new Intent(
													activity,
													AndroidHomeScreen.class);
											intent.putExtra("isFromBaseAct",
													true);
											activity.startActivity(intent);
											Constants.mAlertDialog.dismiss();
										}
									}).setNegativeButton(R.string.syncml_not_now,
									null).create();
					if(Constants.mAlertDialog!=null){
						Constants.mAlertDialog.show();
					}
				}
			}
		}
	}

	public static void syncmlEnd() {
		Log.e(Tag, "=======syncmlEnd=======");
		// The end broadcast goes out only when SYNCML_GOING is false; when that flag is set,
		// endRunning below is what clears it.
		if (!Constants.SYNCML_GOING) {
			Intent intent = new Intent(Constants.AUTO_SYNCML_ACTION);
			intent.putExtra("flag", SyncmlStatuesReciver.FLAG_END);
			Constants.context.sendBroadcast(intent);
			Log.e(Tag + "--",
					"end sendBroadcast()    action == com.galtedex.auto.syncml  "
							+ System.currentTimeMillis());
		}
		// endRunning clears only the highest-priority running flag that is set.
		endRunning();
		if (Constants.androidHomeScreen != null) {
			Constants.androidHomeScreen.removeLading();
			Constants.androidHomeScreen.updateContanctNum();
		}
		// The wake lock field is nulled after release, so a second syncmlEnd skips the release.
		if (AndroidHomeScreen.wakeLock != null) {
			AndroidHomeScreen.wakeLock.release();
			AndroidHomeScreen.wakeLock = null;
		}
	}

	public static boolean getCanRunstatus() {
		// True only when none of the three running flags is set.
		return !Constants.autoSyncmlGoing && !Constants.SYNCML_GOING
				&& !Constants.downSyncmlGoing;
	}

	public static void endRunning() {
		int num = getRunningstatus();
		Log.e(Tag, "endRunning num:" + num);
		// A result of -1 changes nothing.
		if (num == 0) {
			Constants.autoSyncmlGoing = false;
		} else if (num == 1) {
			Constants.SYNCML_GOING = false;
		} else if (num == 2) {
			Constants.downSyncmlGoing = false;
		}
	}

	/**
	 * Priority order: autoSyncmlGoing gives 0, SYNCML_GOING gives 1, downSyncmlGoing gives 2, and
	 * -1 means none is set. For example, with SYNCML_GOING and downSyncmlGoing both set, this
	 * returns 1 and endRunning clears only SYNCML_GOING.
	 */
	public static int getRunningstatus() {
		return Constants.autoSyncmlGoing ? 0 : Constants.SYNCML_GOING ? 1
				: Constants.downSyncmlGoing ? 2 : -1;
	}

	public static void getLocalContacts(Context context) {
		// Counts every row of the contacts table into LOCAL_CONTANCT_COUNT; the count is left
		// unchanged when the query returns no cursor.
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			Constants.LOCAL_CONTANCT_COUNT = cursor.getCount();
			cursor.close();
		}
	}

	/**
	 * put Version Num
	 */
	public static void putVersionNum(Context context, String num) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(Constants.syncml_setting_share_name,
						Context.MODE_APPEND);
		sharedPreferences.edit().putString("version_num", num).commit();
	}

	/**
	 * get Version Num
	 */
	public static String getVersionNum(Context context) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(Constants.syncml_setting_share_name,
						Context.MODE_APPEND);
		// Defaults to "0" when no version has been stored, which the first checkVersion run
		// compares against.
		return sharedPreferences.getString("version_num", "0");
	}

	/**
	 * reset login Statue
	 */
	static public void resetloginStatueEx(Context context) {
		// Does the same as resetloginStatue, but uses the caller's context and also clears
		// Constants.sync_login.
		SyncmlUtil.SyncCancel();

		SharedPreferences sharedPre = context.getSharedPreferences(
				Constants.syncml_setting_share_name,
				Context.MODE_APPEND);

		SharedPreferences.Editor edit = sharedPre.edit();
		edit.putBoolean(Constants.HAVE_LOGIN, false);
		edit.commit();
		Constants.sync_login = false;
		Constants.isLogining = false;
	}

	/**
	 * check Version
	 */
	static public void checkVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		String versionName = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
			int versionCode = info.versionCode;
			Log.e(Tag, " versionName:" + versionName);
			String packageName = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.e(Tag, "getVersionNum(context):" + Util.getVersionNum(context));
		// A changed versionName logs out through resetloginStatueEx and then stores the new name,
		// so the reset happens once for each version.
		if (!versionName.equals(Util.getVersionNum(context))) {
			resetloginStatueEx(context);
			putVersionNum(context, versionName);
		}
	}
}
