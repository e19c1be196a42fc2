/*
 * Keeps an in-memory index of the device address book's phone numbers and of the server accounts
 * linked to them, and keeps that index in step with the server and with local tables reached
 * through a ContentResolver. The constructor builds the maps and registers an observer on the
 * phone content URI. run() then starts three threads: one loads the address book and cached
 * accounts and then loops every second uploading full or incremental number lists, one fills name
 * digit strings in batches, and one refreshes account version data on long sleeps. Login changes
 * arrive through updateLoginInfo as a flag the work loop consumes. Shared maps are guarded by
 * monitors on handler objects or on the maps themselves, and results reach the host service by
 * casting the context to NetService.
 */
package com.galtedex.coshipdialer.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galtedex.coshipdialer.dialer.NameDigitQuery;
import com.galtedex.coshipdialer.packet.PacketAccountInfo;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.packet.PacketContactInfo;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.packet.PacketPassword;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.provider.DialerDatabaseUtils;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetContactManage {
	public final String TAG = "NetContactManage";
	
	/**
	 * Gates most of the Log.v tracing; a few Log.v calls, in getContactInfoListByDigit and the
	 * full updateServerPhoneNumber, run regardless of this flag.
	 */
	public static final boolean DEBUG = true;
	
	/**
	 * Record for one login type, filled by initAccountInfo from the account info table and saved
	 * by the work thread. nLocalContactVersion starts at LOCAL_CONTACT_VERSION_INIT (-2); the
	 * server reports versions of -1 or more, so a fresh record never matches and the first login
	 * with it always takes the full-upload path.
	 */
	public static class AccountInfo {
		public long lAccount = -1;
		public String strPassword = null;
		public String strIMSI = null;
		public String strICCID = null;
		public String strGUID = null;
		public int nLocalContactVersion = LOCAL_CONTACT_VERSION_INIT;
	}
	
	/**
	 * Holds one AccountInfo per login type: 0 selects accountInfoTemp, 1 accountInfoAccount and 2
	 * accountInfoSim, both in workThread and in getAccountInfo. The instance also serves as the
	 * monitor for nLoginType.
	 */
	public class LocalAccountInfo
	{
		public AccountInfo accountInfoTemp = new AccountInfo();
		public AccountInfo accountInfoAccount = new AccountInfo();
		public AccountInfo accountInfoSim = new AccountInfo();
		
		public int nLoginType = 0;
	}
	
	/**
	 * One address-book entry under one number key. strDigit stays empty until
	 * SyncContactDigitThread or updateContact fills it, and the name-matching path of
	 * getContactInfoListByDigit skips entries whose strDigit is still empty.
	 */
	public static class ContactInfo
	{
		public String strContactName = "";
		public String strDigit = "";
		public long lContactId = -1;
	}
	
	/**
	 * Per-account server versions as returned by DialerDatabaseUtils.getAllAccountInfoVersion; -1
	 * is the unset value, so a server value other than -1 compares as changed in
	 * updateAccountInfoVersionBase.
	 */
	public static class AccountInfoVersion
	{
		public long lAccount = -1;
		public int nTextVersion = -1;
		public int nSmallPhotoVersion = -1;
		public int nPhotoVersion = -1;
		public int nSpaceVersion = -1;
	}
	
	/**
	 * Cached profile and state for one server account, stored in mMapPhoneServer under lAccount.
	 * Every update method here normalises nState to 1 or 0, onOffline resets all entries to 0, and
	 * nType holds an AccountType value when set by createAccountContactInfo.
	 */
	public static class AccountContactInfo
	{
		public long lAccount = -1;
		public String strPhoneNumber = "";
		public String strName = null;
		public String strMood = null;
		public String strPictureurl = null;
		public String strSpaceurl = null;
		public byte[] bySmallPicture = null;
		
		public int nTextVersion = -1;
		public int nSmallPhotoVersion = -1;
		public int nPhotoVersion = -1;
		public int nSpaceVersion = -1;
		
		public int nState = 0;
		public int nType = 0;
	}
	
	public static class AccountType
	{
		public static final int NONE_ACCOUNT = -1;
		public static final int USER_ACCOUNT = 0;
		public static final int ADVERTISEMENT_ACCOUNT = 1;
		
		private static final int USER_ACCOUNT_BEGIN = 100000;
		private static final int ADVERTISEMENT_ACCOUNT_BEGIN = 10000;
		private static final int ADVERTISEMENT_ACCOUNT_END = 99999;
		private static final int ADVERTISEMENT_ACCOUNT_FOR_ECALL_SERVICE = 800800;
		
		/**
		 * Checks 800800 first, because it lies above USER_ACCOUNT_BEGIN and would otherwise
		 * classify as a user account. Examples: 800800 gives ADVERTISEMENT_ACCOUNT, 123456 gives
		 * USER_ACCOUNT, 20000 gives ADVERTISEMENT_ACCOUNT, and 5000 or -1 give NONE_ACCOUNT.
		 */
		public static int getAccountType(long lAccount)
		{
			int nRet = NONE_ACCOUNT;
			if (lAccount == ADVERTISEMENT_ACCOUNT_FOR_ECALL_SERVICE)
			{
				nRet = ADVERTISEMENT_ACCOUNT;
			}else if (lAccount >= USER_ACCOUNT_BEGIN)
			{
				nRet = USER_ACCOUNT;
			}else if (lAccount >= ADVERTISEMENT_ACCOUNT_BEGIN &&
					lAccount <= ADVERTISEMENT_ACCOUNT_END)
			{
				nRet = ADVERTISEMENT_ACCOUNT;
			}
			
			return nRet;
		}
	}
	
	public static class DigitPhoneNumber
	{
		public int nId = -1;
		public String strPhoneNumber = "";
		public int nContactId = -1;
	}
	
	/**
	 * Groups one contact name and its digit form with a list of DigitPhoneNumber rows; -1 ids mark
	 * fields not yet set.
	 */
	public static class DigitContactInfo
	{
		public int nId = -1;
		public String strContactName = "";
		public String strDigitName = "";
		public ArrayList<DigitPhoneNumber> listDigitPhoneNumber = new ArrayList<DigitPhoneNumber>();
		
		public int nContactId = -1;
	}
	
	public static final String PHOTO_NAME_TAG = "UserPhoto";
	/**
	 * A cleaned number that begins with this prefix carries an account number directly:
	 * getPhoneNumberState reports it as state 1 without any lookup, and getAccountForce parses the
	 * digits after the prefix as the account.
	 */
	public static final String TEMP_ACCOUNT_TAG = "034503450345";
	public static final int LOCAL_CONTACT_VERSION_INIT = -2;
	
	/**
	 * Map key under which contacts without a usable number are grouped, so they still take part in
	 * name-digit matching; getAllPhoneNumber also returns this key when such contacts exist.
	 */
	public static final String EMPTY_PHONE = "";
	
	/**
	 * Evaluated once when the class loads; CONTACT_PATH below is built from it and passed to
	 * FileUtils.createDirectory by createDefaultDirectory.
	 */
	public static final String SDCARD_PATH = 
		Environment.getExternalStorageDirectory().toString();
	public static final String CONTACT_PATH = 
		SDCARD_PATH + File.separator + "eCall" + File.separator + "User";
	
	/**
	 * Number of one-second work-loop passes that must elapse after an address-book sync, or after
	 * a forced state refresh, before the next one of the same kind may run; both counters drop by
	 * one on each logged-in pass.
	 */
	public static final int UPDATE_PHONENUMBER_SKIP = 10;
	public static final int FORCE_UPDATE_SKIP = 10;

	
	//key = phone number, value = local contacts
	private Map<String, ArrayList<ContactInfo>> mMapContact = null;
	//key = contact id, value = phone numbers
	private Map<Long, ArrayList<String>> mMapPhone = null;
	
	//key = phone, value = account
	private Map<String, Long> mMapContactSync = null;
	
	//key = phone, value = account
	private Map<String, Long> mMapContactServer = null;
	
	//key = account
	private Map<Long, AccountContactInfo> mMapPhoneServer = null;
	
	private Map<Long, ArrayList<ContactInfo>> mMapContactDigit = null;
	
	/**
	 * Receives UpdateContactInfo requests; the nUpdateType values used in this class are 0 to 4,
	 * where 3 and 4 come from getUserPhoto for photo type 2 and for any other type.
	 */
	private NetContactInfo mNetContactInfo = null;
	
	private LocalAccountInfo mLocalAccountInfo = null;
	/**
	 * Copy of the most recent login pushed through updateLoginInfo and the monitor for it;
	 * workThread and createAccountContactInfo clone it under the lock and then make network calls
	 * from the clone without holding it.
	 */
	private NetLogin.LoginInfo mLoginInfo = null;
	
	private Thread mThreadWork = null;
	private Thread mThreadSyncContactDigit = null;
	private Thread mThreadUpdateContactInfo = null;
	/**
	 * volatile because exit() writes it from a caller thread while all three worker loops poll it.
	 */
	private volatile boolean mbWork = false;
	/**
	 * Raised by ContentURIObserver when phone rows change and cleared by the work thread just
	 * before it rebuilds the maps.
	 */
	private boolean mbNeedUpdate = false;
	/**
	 * Raised by forceUpdateAccountState and cleared by the work thread after updateAllAccountState
	 * has run.
	 */
	private boolean mbForceUpdate = false;
	/**
	 * Raised by updateLoginInfo; the work thread reads and resets it in one step under
	 * mHandlerLoginChanged.
	 */
	private boolean mbLoginChanged = false;
	/**
	 * Mirrors bLogin of the last login info pushed through updateLoginInfo; the work thread and
	 * the version thread do nothing with the server until it is true.
	 */
	private boolean mbLogin = false;
	
	/**
	 * Set once workThread has loaded the address book and the cached accounts;
	 * SyncContactDigitThread waits on it before filling digit strings.
	 */
	private boolean mbInitSuccess = false;
	
	/**
	 * Numbers queued for the next incremental upload, guarded by mHandlerSendPhoneNumber;
	 * sendPhoneNumber clears both lists only after the server result has been stored.
	 */
	private ArrayList<String> mlistSendDeletePhoneNumber = null;
	private ArrayList<String> mlistSendAddPhoneNumber = null;
	
	/**
	 * In this class the handlers are used only as monitors: mHandlerContact guards mMapContact and
	 * mMapPhone, mHandlerSendPhoneNumber the send lists, mHandlerDBContactInfo and
	 * mHandlerDBSendPhoneNumber group table checks with inserts, and the other two guard their
	 * flags.
	 */
	private Handler mHandlerLoginChanged = null;
	private Handler mHandlerSendPhoneNumber = null;
	private Handler mHandlerContact = null;
	private Handler mHandlerDBContactInfo = null;
	private Handler mHandlerDBSendPhoneNumber = null;
	private Handler mHandlerNeedUpdate = null;
	
	private Context mContext = null;
	
	private int mnUpdatePhoneNumberSkip = 0;
	private int mnForceUpdateSkip = 0;
	/**
	 * The context must be the NetService instance, since many methods cast it. Every new Handler()
	 * here binds to the calling thread's Looper, so construction has to happen on a thread that
	 * has one; the maps exist before the observer is registered, so a change notification can only
	 * set mbNeedUpdate.
	 */
	public NetContactManage(Context context)
	{
		mMapContact = new HashMap<String, ArrayList<ContactInfo>>();
		
		mMapPhone = new HashMap<Long, ArrayList<String>>();
		
		mMapContactSync = new HashMap<String, Long>();
		
		mMapContactServer = new HashMap<String, Long>();
		
		mMapPhoneServer = new HashMap<Long, AccountContactInfo>();
		
		mMapContactDigit = new HashMap<Long, ArrayList<ContactInfo>>();
		
		mlistSendDeletePhoneNumber = new ArrayList<String>();
		mlistSendAddPhoneNumber = new ArrayList<String>();
		
		mLocalAccountInfo = new LocalAccountInfo();
		
		mLoginInfo = new NetLogin.LoginInfo();
		
		mHandlerLoginChanged = new Handler();
		mHandlerSendPhoneNumber = new Handler();
		mHandlerContact = new Handler();
		mHandlerDBContactInfo = new Handler();
		mHandlerDBSendPhoneNumber = new Handler();
		mHandlerNeedUpdate = new Handler();
		
		mNetContactInfo = new NetContactInfo(this);
		
		mContext = context;
		
		// notifyForDescendants is true, so a change to any row under Phone.CONTENT_URI marks the
		// contact map stale.
		mContext.getContentResolver().registerContentObserver(
			Phone.CONTENT_URI, true,
			new ContentURIObserver(new Handler()));
	}
	
	/**
	 * Only clears the flag; each thread stops at its next check of mbWork, which for the version
	 * thread can be up to two hours away.
	 */
	public void exit()
	{
		mbWork = false;
	}
	
	/**
	 * Each call creates and starts three new threads sharing this instance's maps, so it is meant
	 * to run once after construction.
	 */
	public void run()
	{
		mbWork = true;
		mThreadWork = new Thread()
		{
			public void run()
			{
				workThread();
			}
		};
		
		mThreadSyncContactDigit = new Thread()
		{
			public void run()
			{
				SyncContactDigitThread();
			}
		};
		
		mThreadUpdateContactInfo = new Thread()
		{
			public void run()
			{
				UpdateContactInfoThread();
			}
		};
		
		mThreadWork.start();
		mThreadSyncContactDigit.start();
		mThreadUpdateContactInfo.start();
	}
	
	/**
	 * Polls once a second until logged in, requests the updates for the logged-in account itself,
	 * waits five minutes (300000 ms), then every two hours (7200000 ms) fetches the server's
	 * version list and compares it with the versions stored for user accounts.
	 */
	private void UpdateContactInfoThread()
	{
		while (mbWork)
		{
			if (mbLogin)
			{
				break;
			}
			
			try
			{
				Thread.sleep(1000);
			} catch (Exception e)
			{
				
			}
		}
		
		// Asks for update types 0, 3 and 4 for the logged-in account.
		this.updateLoginAccountInfoVersion();
		
		try
		{
			Thread.sleep(300000);
		} catch (Exception e)
		{
			
		}
		
		while (mbWork)
		{
			
			try
			{
				// getLoginInfo returns null when the service reports no login, in which case this
				// pass makes no request and just sleeps.
				NetLogin.LoginInfo loginInfo = this.getLoginInfo();
				if (loginInfo != null)
				{
					NetPacket.PacketQuyuvInfo packetQuyuvInfo = 
						NetCommon.getPacketQuyuvInfo(loginInfo.lAccount, 
								loginInfo.strToken);
					if (packetQuyuvInfo != null)
					{
						ArrayList<AccountInfoVersion> listAccountInfoVersion =
							DialerDatabaseUtils.getAllAccountInfoVersion(AccountType.USER_ACCOUNT);
						
						this.updateAccountInfoVersionBase(listAccountInfoVersion,
								packetQuyuvInfo.listPacketAccountInfoVersionBase);
					}
					
				}
			}catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				Thread.sleep(7200000);
			} catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Does nothing when not logged in; any exception is printed and the thread continues.
	 */
	private void updateLoginAccountInfoVersion()
	{
		try
		{
			NetLogin.LoginInfo loginInfo = this.getLoginInfo();
			if (loginInfo != null)
			{
				this.updateAccountInfoVersionBase(
						loginInfo.lAccount, 0);
				this.updateAccountInfoVersionBase(
						loginInfo.lAccount, 3);
				this.updateAccountInfoVersionBase(
						loginInfo.lAccount, 4);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a request carrying only the account and the type; the version fields keep whatever
	 * defaults UpdateContactInfo sets.
	 */
	private void updateAccountInfoVersionBase(
			long lAccount, int nUpdateType)
	{
		try
		{
			NetContactInfo.UpdateContactInfo updateContactInfo = 
				new NetContactInfo.UpdateContactInfo();
			updateContactInfo.lAccount = lAccount;
			updateContactInfo.nUpdateType = nUpdateType;
			mNetContactInfo.update(updateContactInfo);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * For each server entry, finds the stored entry with the same account by linear search; an
	 * account without one gets a fresh entry with -1 versions, so any real server version counts
	 * as changed. The server's single nPhotoVersion is compared with the stored small-photo
	 * version and sent as both photo versions. Example: stored text 3 and small photo 5; server
	 * text 4 and photo 5 gives type 1; server text 3 and photo 6 gives type 2; both differing
	 * gives type 0; neither differing sends nothing.
	 */
	private void updateAccountInfoVersionBase(
			ArrayList<AccountInfoVersion> listAccountInfoVersion,
			ArrayList<NetPacket.PacketAccountInfoVersionBase> listPacketAccountInfoVersionBase)
	{
		for (int i = 0; i < listPacketAccountInfoVersionBase.size(); ++i)
		{
			NetPacket.PacketAccountInfoVersionBase packetAccountInfoVersionBase = 
				listPacketAccountInfoVersionBase.get(i);
			
			AccountInfoVersion accountInfoVersion = null;
			
			if (listAccountInfoVersion != null)
			{
				for (int j = 0; j < listAccountInfoVersion.size(); ++j)
				{
					if (packetAccountInfoVersionBase.lAccount == 
						listAccountInfoVersion.get(j).lAccount)
					{
						accountInfoVersion = listAccountInfoVersion.get(j);
						break;
					}
				}
			}
			
			if (accountInfoVersion == null)
			{
				accountInfoVersion = new AccountInfoVersion();
				accountInfoVersion.lAccount = packetAccountInfoVersionBase.lAccount;
			}
			
			if (accountInfoVersion.nTextVersion != packetAccountInfoVersionBase.nTextVersion ||
				accountInfoVersion.nSmallPhotoVersion != packetAccountInfoVersionBase.nPhotoVersion)
			{
				NetContactInfo.UpdateContactInfo updateContactInfo = 
					new NetContactInfo.UpdateContactInfo();
				
				if (accountInfoVersion.nTextVersion != packetAccountInfoVersionBase.nTextVersion &&
						accountInfoVersion.nSmallPhotoVersion != packetAccountInfoVersionBase.nPhotoVersion)
				{
					updateContactInfo.nUpdateType = 0;
				}else if (accountInfoVersion.nTextVersion != packetAccountInfoVersionBase.nTextVersion)
				{
					updateContactInfo.nUpdateType = 1;
				}else
				{
					updateContactInfo.nUpdateType = 2;
				}
				
				updateContactInfo.lAccount = accountInfoVersion.lAccount;
				
				updateContactInfo.nTextVersion = packetAccountInfoVersionBase.nTextVersion;
				updateContactInfo.nPhotoVersion = packetAccountInfoVersionBase.nPhotoVersion;
				updateContactInfo.nSmallPhotoVersion = packetAccountInfoVersionBase.nPhotoVersion;
				
				mNetContactInfo.update(updateContactInfo);
			}
		}
	}
	
	/**
	 * Waits in 500 ms steps for the initial load, then fills strDigit in passes of at most 101
	 * entries under mHandlerContact, sleeping 500 ms between passes so readers can take the lock.
	 * It ends after the first pass that fills nothing. Example: 250 named entries without digits
	 * are filled as 101, 101 and 48, and the fourth pass finds none and stops.
	 */
	private void SyncContactDigitThread()
	{
		int nTotal = 100;
		
		while (mbWork)
		{
			if (mbInitSuccess)
			{
				break;
			}
			try
			{
				Thread.sleep(500);
			} catch (Exception e)
			{
				
			}
		}
		if (DEBUG)
		Log.v(TAG, "getDigitQuery start!");
		while (mbWork)
		{
			int nCount = 0;
			// The whole scan of one pass holds mHandlerContact, so lookups from other threads wait
			// until at most one batch is done.
			synchronized (mHandlerContact)
			{
			for (Map.Entry<String, ArrayList<ContactInfo>> entry: mMapContact.entrySet())
			{
				ArrayList<ContactInfo> listContactInfo = entry.getValue();
				if (listContactInfo == null || listContactInfo.size() <= 0)
				{
					continue;
				}
				
				for (int i = 0; i < listContactInfo.size(); ++i)
				{
					ContactInfo contactInfo = listContactInfo.get(i);
					
					if (TextUtils.isEmpty(contactInfo.strDigit))
					{
						if (!TextUtils.isEmpty(contactInfo.strContactName))
						{
							
							// Names that NameDigitQuery.IsPureWord accepts use
							// GetDigitQueryForWord; all others use getDigitQuery.
							if (NameDigitQuery.IsPureWord(contactInfo.strContactName))
							{
								contactInfo.strDigit = NameDigitQuery.GetDigitQueryForWord(contactInfo.strContactName);
							}
							else
							{
								contactInfo.strDigit  = NameDigitQuery.getDigitQuery(contactInfo.strContactName);
							}
							
							// Only entries that actually get a digit string count towards the
							// batch; entries with an empty name stay empty and do not keep the
							// loop alive.
							if (++nCount > nTotal)
							{
								break;
							}
						}
					}
				}
				
				if (nCount > nTotal)
				{
					break;
				}
			}
			}
			if (DEBUG)
			Log.v(TAG, "getDigitQuery count: " + nCount);
			
			// Contacts added later through updateContact get their digit strings there, because
			// this thread does not restart after it ends.
			if (nCount == 0)
			{
				break;
			}
			
			try
			{
				Thread.sleep(500);
			} catch (Exception e)
			{
				
			}
		}
		if (DEBUG)
		Log.v(TAG, "getDigitQuery end!");
	}
	
	public boolean isInitPhoneNumberSuccess()
	{
		return mbInitSuccess;
	}
	
	/**
	 * Runs the one-time load and then loops once a second. While logged in, each pass handles at
	 * most one of three cases in priority order: a pending login change, an observer-flagged
	 * address-book change, or a forced state refresh; after that it always tries to send the
	 * pending incremental lists. The login info used for sending is the copy taken at the last
	 * handled login change.
	 */
	public void workThread()
	{
		boolean bNeedFullMode = false;
		AccountInfo accountInfo = null;
		boolean bLoginChanged = false;
		NetLogin.LoginInfo loginInfo = new NetLogin.LoginInfo();
		
		if (DEBUG)
		Log.v(TAG, "init local number");
		
		// The address book and the cached account table are loaded before mbInitSuccess releases
		// SyncContactDigitThread and before getAllContactId reads both maps.
		this.initPhoneNumber();
		
		this.initAccountContactInfo();
		
		
		
		mbInitSuccess = true;
		
		if (DEBUG)
		Log.v(TAG, "init account info");
		
		this.initAccountInfo();
		
		
		
		long []lRet = this.getAllContactId();
		
		if (DEBUG)
		{
		Log.v(TAG, "getAllContactId: " + (lRet == null ? 0 : lRet.length));
		}
		
		((NetService)mContext).onRefreshAccount();
		
		if (DEBUG)
		Log.v(TAG, "init done");
		
		while (mbWork)
		{
			if (mbLogin)
			{
				// bLoginChanged is a local copy that stays true until a sync for this login
				// succeeds, so a failed upload is attempted again on a later pass; the shared flag
				// is read and reset together under its lock so a change arriving between the two
				// steps is kept.
				if (bLoginChanged == false)
				{
					synchronized (mHandlerLoginChanged)
					{
						bLoginChanged = mbLoginChanged;
						mbLoginChanged = false;
					}
				}
				
				if (bLoginChanged)
				{
					bNeedFullMode = false;
					synchronized (mLoginInfo)
					{
						NetLogin.LoginInfo.clone(loginInfo, mLoginInfo);
					}
					
					synchronized (mLocalAccountInfo)
					{
						mLocalAccountInfo.nLoginType = loginInfo.nLoginType;
					}
					
					// The login type selects the in-memory record with the same mapping that
					// getContactTableUri uses for the number tables.
					switch (loginInfo.nLoginType)
					{
					case 0:
						accountInfo = mLocalAccountInfo.accountInfoTemp;
						break;
					case 1:
						accountInfo = mLocalAccountInfo.accountInfoAccount;
						break;
					case 2:
						accountInfo = mLocalAccountInfo.accountInfoSim;
						break;
					default:
						break;
					}
					
					
					// Loads the numbers last stored for this login type into mMapContactSync and
					// queues those no longer in the address book for deletion.
					initServerPhoneNumber(loginInfo.nLoginType);
					int nPhoneNumberVersion = 
						NetCommon.getServerContactVersion(loginInfo.lAccount, loginInfo.strToken);

				    // A server version below -1 skips the whole block; bLoginChanged stays true,
				    // so the same login is handled again one second later.
				    if (nPhoneNumberVersion >= -1)
					{
						// A different account, or a server version other than the one stored
						// locally, means the stored list does not match the server's, so the
						// record is saved and a full upload follows. Example: stored version 4,
						// server 4 and same account takes the incremental path; a fresh record at
						// -2 against server -1 takes the full path.
						if (accountInfo.lAccount != loginInfo.lAccount ||
								accountInfo.nLocalContactVersion != nPhoneNumberVersion)
						{
							accountInfo.lAccount = loginInfo.lAccount;
							accountInfo.strPassword = loginInfo.strPassword;
							DialerDatabaseUtils.saveAccountInfo(accountInfo, loginInfo.nLoginType);
							bNeedFullMode = true;
						}
						
						if (bNeedFullMode)
						{
						if (DEBUG)	
						Log.v(TAG, "start send all number");
					    	
						ArrayList<String> listPhoneNumber =
							this.getAllPhoneNumber();
						
						if (DEBUG)
						Log.v(TAG, "phonenumber count: " + 
								(listPhoneNumber == null ? "null" : listPhoneNumber.size()));
						
						
						// Queued additions are dropped because the full upload covers every
						// current number; queued deletions are left in place for sendPhoneNumber.
						synchronized (mHandlerSendPhoneNumber)
						{
							mlistSendAddPhoneNumber.clear();
						}
						
						// With an empty address book there is nothing to upload, and the login
						// change counts as handled without any version change.
						if (listPhoneNumber.size() > 0)
						{
							NetPacket.PacketContactInfo packetContactInfo = 
								NetCommon.getFullContactInfo(loginInfo.lAccount, loginInfo.strToken, listPhoneNumber);
							if (packetContactInfo != null)
							{
								if (DEBUG)
								Log.v(TAG, "getFullContactInfo success!");
								// On success the in-memory version becomes the server version plus
								// one, the same value updateServerPhoneNumber writes to the table.
								// Example: server version 7 leaves both the table and the record
								// at 8.
								if (this.updateServerPhoneNumber(
									packetContactInfo.listPhoneNumberInfo, listPhoneNumber, true, loginInfo.nLoginType, nPhoneNumberVersion))
								{
									if (DEBUG)
									{
									Log.v(TAG, "updateServerPhoneNumber success!");
									}
									++nPhoneNumberVersion;
									accountInfo.nLocalContactVersion = nPhoneNumberVersion;
									bLoginChanged = false;
								}
								
							}
						}else
						{
							bLoginChanged = false;
						}
						}else
						{
							if (DEBUG)
							Log.v(TAG, "start other number");
							
							// Same account and version: a pending address-book change is applied
							// first, then updateSendList diffs the map against mMapContactSync,
							// and sendPhoneNumber at the end of the pass ships the result.
							if (mbNeedUpdate)
							{
								NetUtils.Log(TAG, "phonenumber change, start sync!");
								synchronized (mHandlerNeedUpdate)
								{
									mbNeedUpdate = false;
								}
								this.updateContact();
								mnUpdatePhoneNumberSkip = UPDATE_PHONENUMBER_SKIP;
							}
							
							this.updateSendList();
							
							bLoginChanged = false;
						}
						
						((NetService)mContext).onRefreshAccount();
					}
				}else if (mbNeedUpdate)
				{
					// An observer-triggered sync runs at most once per UPDATE_PHONENUMBER_SKIP
					// passes, about ten seconds; while it waits, mbNeedUpdate stays set, so
					// several notifications in that time lead to a single sync.
					if (mnUpdatePhoneNumberSkip <= 0)
					{
						NetUtils.Log(TAG, "phonenumber change, start sync!");
						synchronized (mHandlerNeedUpdate)
						{
							mbNeedUpdate = false;
						}
						this.updateContact();
						this.updateSendList();
						((NetService)mContext).onRefreshAccount();
						mnUpdatePhoneNumberSkip = UPDATE_PHONENUMBER_SKIP;
					}
				}
				else if (mbForceUpdate)
				{
					// Forced refreshes follow the same pattern with their own counter and only run
					// when no login change or address-book sync is pending on this pass.
					if (mnForceUpdateSkip <= 0)
					{
						this.updateAllAccountState();
						((NetService)mContext).onRefreshAccount();
						mbForceUpdate = false;
						mnForceUpdateSkip = FORCE_UPDATE_SKIP;
					}
				}
				
				// The counters keep falling below zero while nothing happens, so the first request
				// after a quiet period runs on the same pass.
				--mnUpdatePhoneNumberSkip;
				--mnForceUpdateSkip;
				this.sendPhoneNumber(loginInfo.lAccount, loginInfo.strToken);
			}
			
			try
			{
				Thread.sleep(1000);
			} catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Replays the cached state of every account whose number is in the address book, one callback
	 * per matching contact id, then asks the service to refresh. It holds mMapPhoneServer and then
	 * mHandlerContact, the same order used by getAllContactId, getContactIdByAccount and
	 * getContactIdByAccountId.
	 */
	public void onRegisterAccountStateCallback()
	{
		try
		{
			synchronized (mMapPhoneServer)
			{
				for (Map.Entry<Long, AccountContactInfo> entry: 
					mMapPhoneServer.entrySet())
				{
					AccountContactInfo accountContactInfo = entry.getValue();
					if (accountContactInfo == null)
					{
						continue;
					}
					
					if (TextUtils.isEmpty(accountContactInfo.strPhoneNumber))
					{
						continue;
					}
					
					if (TextUtils.isEmpty(accountContactInfo.strPhoneNumber))
					{
						continue;
					}
					
					// The continue below leaves the synchronized block and moves on to the next
					// account.
					synchronized (mHandlerContact)
					{
						ArrayList<ContactInfo> listContactInfo = 
							mMapContact.get(accountContactInfo.strPhoneNumber);
						if (listContactInfo == null ||
							listContactInfo.size() <= 0)
						{
							continue;
						}
						
						for (int i = 0; i < listContactInfo.size(); ++i)
						{
							ContactInfo contactInfo = listContactInfo.get(i);
							
							PacketAccountState packetAccountState = new PacketAccountState();
							packetAccountState.lAccount = accountContactInfo.lAccount;
							packetAccountState.strPhoneNumber = accountContactInfo.strPhoneNumber;
							packetAccountState.nState = accountContactInfo.nState;
							packetAccountState.lContactId = contactInfo.lContactId;
							
							((NetService)mContext).accountStateCallback(packetAccountState);
						}
					}
					
				}
			}
			
			((NetService)mContext).onRefreshAccount();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Depends on the account info table's column order: 1 account, 2 password, 3 contact version,
	 * 4 login type; rows with a type outside 0 to 2 are ignored. Running before the work loop
	 * means the stored version is known when the first login change is compared with the server.
	 */
	private void initAccountInfo()
	{
		try
		{
			ContentResolver contentResolver = 
				mContext.getContentResolver();
			Cursor cursor = contentResolver.query(
					DialerDatabase.AccountInfo.CONTENT_URI, 
					null, null, null, null);
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						int nType = cursor.getInt(4);
						switch (nType)
						{
						case 0:
							mLocalAccountInfo.accountInfoTemp.lAccount = cursor.getLong(1);
							mLocalAccountInfo.accountInfoTemp.strPassword = cursor.getString(2);
							mLocalAccountInfo.accountInfoTemp.nLocalContactVersion = cursor.getInt(3);
							break;
						case 1:
							mLocalAccountInfo.accountInfoAccount.lAccount = cursor.getLong(1);
							mLocalAccountInfo.accountInfoAccount.strPassword = cursor.getString(2);
							mLocalAccountInfo.accountInfoAccount.nLocalContactVersion = cursor.getInt(3);
							break;
						case 2:
							mLocalAccountInfo.accountInfoSim.lAccount = cursor.getLong(1);
							mLocalAccountInfo.accountInfoSim.strPassword = cursor.getString(2);
							mLocalAccountInfo.accountInfoSim.nLocalContactVersion = cursor.getInt(3);
							break;
						default:
							break;
						}
					}
				}
				
				cursor.close();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number table for login types 0, 1 and 2, and null for any other value.
	 */
	private Uri getContactTableUri(int nLoginType)
	{
		Uri uri = null;
		switch (nLoginType)
		{
		case 0:
			uri = DialerDatabase.TempContact.CONTENT_URI;
			break;
		case 1:
			uri = DialerDatabase.AccountContact.CONTENT_URI;
			break;
		case 2:
			uri = DialerDatabase.SimContact.CONTENT_URI;
			break;
		default:
			break;
		}
		return uri;
	}
	
	/**
	 * Deletes every row of the login type's number table so the full path can rewrite it from
	 * mMapContactSync.
	 */
	private void clearTable(int nLoginType)
	{
		Uri uri = this.getContactTableUri(nLoginType);
		mContext.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * Writes the version to the account info rows whose type column equals the login type.
	 */
	private void updateServerPhoneNumberVersion(int nPhoneNumberVersion, int nLoginType)
	{
		try
		{
			ContentResolver contentResolver = 
				mContext.getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.put("contactversion", nPhoneNumberVersion);
			contentResolver.update(DialerDatabase.AccountInfo.CONTENT_URI,
					contentValues, "type=?", 
					new String[]{String.valueOf(nLoginType)});
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates the cached and stored versions for one account, treating -1 in any argument as leave
	 * unchanged; it returns at once for a negative account or when all three are -1. If the table
	 * has no row yet, one is inserted only when the cache knows a number, otherwise nothing is
	 * written. Example: (123456, 5, -1, -1) sets only textversion to 5.
	 */
	public void updateDBContactVersion(long lAccount, 
			int nTextVersion, int nSmallPhotoVersion, int nPhotoVersion)
	{
		if (lAccount < 0)
		{
			return;
		}
		
		if (-1 == nTextVersion && 
			-1 == nSmallPhotoVersion &&
			-1 == nPhotoVersion)
		{
			return;
		}
		
		boolean bUpdate = false;
		
		try
		{
			String strPhoneNumber = "";
			
			synchronized (mMapPhoneServer)
			{
				AccountContactInfo accountContactInfo = mMapPhoneServer.get(lAccount);
				if (accountContactInfo != null)
				{
					strPhoneNumber = accountContactInfo.strPhoneNumber;
					if (-1 != nTextVersion)
					{
						accountContactInfo.nTextVersion = nTextVersion;
					}
					if (-1 != nSmallPhotoVersion)
					{
						accountContactInfo.nSmallPhotoVersion = nSmallPhotoVersion;
					}
					if (-1 != nPhotoVersion)
					{
						accountContactInfo.nPhotoVersion = nPhotoVersion;
					}
				}
			}
			
			// The existence check and the insert run inside one hold of mHandlerDBContactInfo;
			// insertDBContactRecord takes the same monitor again, which Java allows because
			// monitors are reentrant.
			synchronized (mHandlerDBContactInfo)
			{
				if (this.isDBContactInfoEmptyRecord(lAccount))
				{
					if (!TextUtils.isEmpty(strPhoneNumber))
					{
						bUpdate = this.insertDBContactRecord(lAccount, strPhoneNumber);
					}
				}else
				{
					bUpdate = true;
				}
				
				if (bUpdate)
				{
					ContentResolver contentResolver = 
						mContext.getContentResolver();
					ContentValues contentValues = new ContentValues();
					if (-1 != nTextVersion)
					{
						contentValues.put("textversion", nTextVersion);
					}
					if (-1 != nSmallPhotoVersion)
					{
						contentValues.put("smallphotoversion", nSmallPhotoVersion);
					}
					if (-1 != nPhotoVersion)
					{
						contentValues.put("photoversion", nPhotoVersion);
					}
					contentResolver.update(DialerDatabase.AccountContactInfo.CONTENT_URI, 
							contentValues, "_id=?", 
							new String[]{String.valueOf(lAccount)});
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts a row with only the id and number; it reports true whenever the insert call returns
	 * without throwing.
	 */
	private boolean insertDBContactRecord(long lAccount, String strPhoneNumber)
	{
		boolean bRet = false;
		
		try
		{
			synchronized (mHandlerDBContactInfo)
			{
				ContentValues contentValues = new ContentValues();
				ContentResolver contentResolver = 
					mContext.getContentResolver();
				contentValues.put("_id", lAccount);
				contentValues.put("phonenumber", strPhoneNumber);
				contentResolver.insert(DialerDatabase.AccountContactInfo.CONTENT_URI, contentValues);
				bRet = true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * strSmallPhoto is Base64 text decoded into the smallpicture blob; strPhotoUrl is stored as
	 * given. One of the two may be empty but not both. A missing row is inserted first, and only
	 * when the cache knows the account's number.
	 */
	public void updateDBContactPhoto(long lAccount, String strSmallPhoto, String strPhotoUrl)
	{
		if (lAccount < 0)
		{
			return;
		}
		
		if (TextUtils.isEmpty(strSmallPhoto) &&
			TextUtils.isEmpty(strPhotoUrl))
		{
			return;
		}
		
		boolean bUpdate = false;
		
		try
		{
			if (this.isDBContactInfoEmptyRecord(lAccount))
			{
				String strPhoneNumber = "";
				
				synchronized (mMapPhoneServer)
				{
					AccountContactInfo accountContactInfo = 
						mMapPhoneServer.get(lAccount);
					if (accountContactInfo != null)
					{
						strPhoneNumber = accountContactInfo.strPhoneNumber;
					}
				}
				
				if (!TextUtils.isEmpty(strPhoneNumber))
				{
					bUpdate = this.insertDBContactRecord(lAccount, strPhoneNumber);
				}
			}else
			{
				bUpdate = true;
			}
			
			if (!bUpdate)
			{
				return;
			}
			
			ContentResolver contentResolver = 
				mContext.getContentResolver();
			ContentValues contentValues = new ContentValues();
			if (!TextUtils.isEmpty(strSmallPhoto))
			{
				// Base64.decode throws IllegalArgumentException on malformed input; the catch
				// below then ends the method with nothing written.
				contentValues.put("smallpicture", 
						Base64.decode(strSmallPhoto, Base64.DEFAULT));
			}
			
			if (!TextUtils.isEmpty(strPhotoUrl))
			{
				contentValues.put("pictureurl", strPhotoUrl);
			}
			
			synchronized (mHandlerDBContactInfo)
			{
				contentResolver.update(DialerDatabase.AccountContactInfo.CONTENT_URI, 
						contentValues, "_id=?", 
						new String[]{String.valueOf(lAccount)});
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes every number in mMapContactSync as a row id of the login type's table in a single
	 * bulkInsert. The map lock is held while the array is sized and filled, so its length matches
	 * the entries copied.
	 */
	private void insertServerPhoneNumber(int nLoginType)
	{
		Uri uri = this.getContactTableUri(nLoginType);
		
		ContentResolver contentResolver = 
			mContext.getContentResolver();
		
		synchronized (mMapContactSync)
		{
			ContentValues []contentValues = 
				new ContentValues[mMapContactSync.size()];
			
			int i = 0;
			for (Map.Entry<String, Long> entry: 
				mMapContactSync.entrySet())
			{
				// Each key is a number string stored in the _id column, which is the same column
				// the single-row methods query and delete by.
				contentValues[i] = new ContentValues();
				contentValues[i++].put("_id", entry.getKey());
			}
			
			try
			{
				contentResolver.bulkInsert(uri, contentValues);
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes a complete account row as built by createAccountContactInfo; any of the string or
	 * blob fields may be null or empty and are stored as such.
	 */
	private boolean insertAccountContactInfo(AccountContactInfo accountContactInfo)
	{
		boolean bRet = false;
		try
		{
			synchronized (mHandlerDBContactInfo)
			{
				ContentValues contentValues = new ContentValues();
				ContentResolver contentResolver = 
					mContext.getContentResolver();
				contentValues.put("_id", accountContactInfo.lAccount);
				contentValues.put("phonenumber", 
						accountContactInfo.strPhoneNumber);
				contentValues.put("name", 
						accountContactInfo.strName);
				contentValues.put("mood", 
						accountContactInfo.strMood);
				contentValues.put("pictureurl", 
						accountContactInfo.strPictureurl);
				if (accountContactInfo != null)
				{
					contentValues.put("smallpicture", 
							accountContactInfo.bySmallPicture);
				}
				contentValues.put("textversion", 
						accountContactInfo.nTextVersion);
				contentValues.put("smallphotoversion", 
						accountContactInfo.nSmallPhotoVersion);
				contentValues.put("photoversion", 
						accountContactInfo.nPhotoVersion);
				contentValues.put("spaceversion", 
						accountContactInfo.nSpaceVersion);
				
				contentValues.put("type", 
						accountContactInfo.nType);
				
				contentResolver.insert(DialerDatabase.AccountContactInfo.CONTENT_URI, contentValues);
				bRet = true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bRet;
	}
	
	private synchronized void insertAccountContactInfo(String strAccount, String strPhoneNumber)
	{
		try
		{
			synchronized (mHandlerDBContactInfo)
			{
				ContentResolver contentResolver = mContext.getContentResolver();
				ContentValues contentValues = new ContentValues();
				contentValues.put("_id", strAccount);
				contentValues.put("phonenumber", strPhoneNumber);
				contentResolver.insert(DialerDatabase.AccountContactInfo.CONTENT_URI, contentValues);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one number as a row id in the login type's table; any exception is swallowed and
	 * reported as false.
	 */
	private boolean insertSendPhoneNumber(String strPhoneNumber, int nLoginType)
	{
		boolean bRet = false;
		try
		{
			ContentValues contentValues = new ContentValues();
			Uri uri = this.getContactTableUri(nLoginType);
			ContentResolver contentResolver = mContext.getContentResolver();
			contentValues.put("_id", strPhoneNumber);
			
			contentResolver.insert(uri, contentValues);
			bRet = true;
		}catch (Exception e)
		{
			
		}
		return bRet;
	}
	
	/**
	 * Returns true when no row has this id, and also when the query throws, so the caller then
	 * attempts an insert.
	 */
	private boolean isDBSendPhoneNumberEmptyRecord(
			String strPhoneNumber, int nLoginType)
	{
		boolean bRet = true;
		try
		{
			ContentResolver contentResolver = mContext.getContentResolver();
			Uri uri = this.getContactTableUri(nLoginType);
			Cursor cursor = contentResolver.query(uri, null, "_id=?", 
					new String[]{strPhoneNumber}, null);
			if (cursor != null)
			{
				if (cursor.getCount() >= 1)
				{
					bRet = false;
				}
				
				cursor.close();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Deletes by id; deleting an id that is not present is not treated as an error and still
	 * returns true.
	 */
	private boolean deleteSendPhoneNumber(String strPhoneNumber, int nLoginType)
	{
		boolean bRet = false;
		try
		{
			Uri uri = this.getContactTableUri(nLoginType);
			ContentResolver contentResolver = 
				mContext.getContentResolver();
			contentResolver.delete(uri, "_id=?",
					new String[]{strPhoneNumber});
			bRet = true;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return bRet;
	}
	
	public int callContact()
	{
		return 0;
	}
	
	/**
	 * A snapshot of every key in mMapContact, taken under the lock; it includes the EMPTY_PHONE
	 * key when any contact lacks a number. Returns null only if an exception occurs.
	 */
	public ArrayList<String> getAllPhoneNumber()
	{
		try
		{
			ArrayList<String> listPhoneNumber = 
				new ArrayList<String>();
			
			synchronized (mHandlerContact)
			{
				for (Map.Entry<String, ArrayList<ContactInfo>> entry:
					mMapContact.entrySet())
				{
					listPhoneNumber.add(entry.getKey());
				}
			}
			
			return listPhoneNumber;
		}catch (Exception e)
		{
			
		}
		return null;
	}
	
	/**
	 * Adds each number as a key mapped to null, stored as given without getValidPhoneNumber.
	 * Readers that skip null lists, such as getContactInfoListByDigit and isContactPhoneNumber,
	 * treat these keys as absent, while getAllPhoneNumber and updateSendList still see them.
	 */
	public void addPhoneNumber(ArrayList<String> listPhoneNumber)
	{
		synchronized (mHandlerContact)
		{
			for (int i = 0; i < listPhoneNumber.size(); ++i)
			{
				try
				{
					String strPhoneNumber = listPhoneNumber.get(i);
					
					if (!mMapContact.containsKey(strPhoneNumber))
					{
						mMapContact.put(strPhoneNumber, null);
					}
				} catch (Exception e)
				{
					
				}
			}
		}
	}
	
	
	/**
	 * Applies one state update pushed from outside: it cleans the number, makes sure a table row
	 * exists, creates or updates the cached account, maps the number to the account only if it has
	 * no mapping yet, and sends one callback per address-book contact with that number. The same
	 * packet object is reused and overwritten for every callback.
	 */
	public void updateAccountState(
			PacketAccountState packetAccountState)
	{
		if (packetAccountState == null)
		{
			return;
		}
		
		if (packetAccountState.lAccount < 0)
		{
			return;
		}
		
		if (TextUtils.isEmpty(packetAccountState.strPhoneNumber))
		{
			return;
		}
		
		boolean bRefreshAccount = false;
		
		// The number is cleaned once here so the table row, the cache entry and the map lookups
		// below all use the same key.
		packetAccountState.strPhoneNumber =
			this.getValidPhoneNumber(packetAccountState.strPhoneNumber);
		
		synchronized (mHandlerDBContactInfo)
		{
			if (this.isDBContactInfoEmptyRecord(packetAccountState.lAccount))
			{
				this.insertDBContactRecord(packetAccountState.lAccount, 
						packetAccountState.strPhoneNumber);
			}
		}
		
		AccountContactInfo accountContactInfo = null;
		
		synchronized (mMapPhoneServer)
		{
			accountContactInfo = 
				mMapPhoneServer.get(packetAccountState.lAccount);
			
			if (accountContactInfo == null)
			{
				accountContactInfo = new AccountContactInfo();
				accountContactInfo.lAccount = packetAccountState.lAccount;
				accountContactInfo.strPhoneNumber = packetAccountState.strPhoneNumber;
				mMapPhoneServer.put(accountContactInfo.lAccount, accountContactInfo);
			}
			// Any incoming state other than 1 is stored as 0.
			accountContactInfo.nState = 1 == packetAccountState.nState ? 1 : 0;
		}
		
		// An existing mapping for the number is kept, so here the first account recorded for a
		// number wins; updateAllAccountState, by contrast, replaces the mapping.
		synchronized (mMapContactServer)
		{
			Long longAccount = 
				mMapContactServer.get(packetAccountState.strPhoneNumber);
			if (longAccount == null)
			{
				mMapContactServer.put(packetAccountState.strPhoneNumber, 
						packetAccountState.lAccount);
			}
		}
		
		synchronized (mHandlerContact)
		{
			ArrayList<ContactInfo> listContactInfo = 
				mMapContact.get(packetAccountState.strPhoneNumber);
			if (listContactInfo == null ||
				listContactInfo.size() <= 0)
			{
			}else
			{
				for (int i = 0; i < listContactInfo.size(); ++i)
				{
					ContactInfo contactInfo = listContactInfo.get(i);
					packetAccountState.lAccount = accountContactInfo.lAccount;
					packetAccountState.strPhoneNumber = accountContactInfo.strPhoneNumber;
					packetAccountState.nState = accountContactInfo.nState;
					packetAccountState.lContactId = contactInfo.lContactId;
					((NetService)mContext).accountStateCallback(packetAccountState);
				}
			}
		}
		
		if (bRefreshAccount)
		{
			((NetService)mContext).onRefreshAccount();
		}
	}
	
	/**
	 * Combines the states of all numbers of a contact: 1 as soon as any number reports 1,
	 * otherwise 0 if any reports 0, otherwise 2. Examples: [2, 0, 2] gives 0, [0, 1] gives 1, and
	 * a contact with no numbers gives 2.
	 */
	public int getContactIdState(long lContactId)
	{
		ArrayList<String> listPhoneNumber = null;
		synchronized (mHandlerContact)
		{
			listPhoneNumber = mMapPhone.get(lContactId);
		}
		int nRet = 2;
		if (listPhoneNumber != null)
		{
			for (int i = 0; i < listPhoneNumber.size(); ++i)
			{
				int nState = this.getPhoneNumberState(listPhoneNumber.get(i));
				if (nState == 0)
				{
					nRet = 0;
				}else if (1 == nState)
				{
					return 1;
				}
			}
		}
		return nRet;
	}
	
	/**
	 * Returns the id of the first contact filed under the number after Utils.getValidPhoneNumber,
	 * or -1; getContactIdFromPhoneNumber does the same lookup with this class's
	 * getValidPhoneNumber.
	 */
	public long getContactIdByPhoneNumber(String strPhoneNumber)
	{
		long lRet = -1;
		try
		{
			strPhoneNumber = Utils.getValidPhoneNumber(strPhoneNumber);
			if (!TextUtils.isEmpty(strPhoneNumber))
			{
				synchronized (mHandlerContact)
				{
					ArrayList<ContactInfo> listContactInfo =
						mMapContact.get(strPhoneNumber);
					
					if (listContactInfo != null &&
						listContactInfo.size() > 0)
					{
						lRet = listContactInfo.get(0).lContactId;
					}
				}
			}
			
		}catch (Exception e)
		{
			e.printStackTrace();
			lRet = -1;
		}
		return lRet;
	}
	
	/**
	 * Returns 1 for a number that begins with TEMP_ACCOUNT_TAG; 2 when the number is empty, has no
	 * cached account, or its account is not a user account; otherwise the cached state, 1 or 0.
	 * Example: a number mapped to 123456 with nState 1 gives 1; one mapped to 20000, in the
	 * advertisement range, gives 2.
	 */
	public int getPhoneNumberState(String strPhoneNumber)
	{
		int nRet = 2;
		
		
		if (!TextUtils.isEmpty(strPhoneNumber))
		{
			strPhoneNumber =
				this.getValidPhoneNumber(strPhoneNumber);
		}
		
		if (strPhoneNumber.indexOf(TEMP_ACCOUNT_TAG) == 0)
		{
			return 1;
		}
		
		if (TextUtils.isEmpty(strPhoneNumber))
		{
			return nRet;
		}
		
		Long longAccount = null;
		
		synchronized (mMapContactServer)
		{
			longAccount = mMapContactServer.get(strPhoneNumber);
		}
		
		if (longAccount != null)
		{
			synchronized (mMapPhoneServer)
			{
				AccountContactInfo accountContactInfo = 
					mMapPhoneServer.get(longAccount);
				if (accountContactInfo != null)
				{
					if (AccountType.USER_ACCOUNT == 
						AccountType.getAccountType(accountContactInfo.lAccount))
					{
						if (1 == accountContactInfo.nState)
						{
							nRet = 1;
						}else
						{
							nRet = 0;
						}
					}
				}
			}
		}
		
		return nRet;
	}
	
	/**
	 * Never returns null: an unknown account, a null cached number or an exception all give an
	 * empty string.
	 */
	public String getPhoneNumber(long lAccount)
	{
		String strPhoneNumber = "";
		try
		{
			strPhoneNumber = "";
			synchronized (mMapPhoneServer)
			{
				AccountContactInfo accountContactInfo = 
					mMapPhoneServer.get(lAccount);
				if (accountContactInfo != null)
				{
					strPhoneNumber = accountContactInfo.strPhoneNumber;
				}
			}
			if (strPhoneNumber == null)
			{
				strPhoneNumber = "";
			}
		}catch (Exception e)
		{
			strPhoneNumber = "";
		}
		return strPhoneNumber;
	}
	
	/**
	 * Uses the cache first and asks the server only when there is no number. When the server
	 * answers with nRet 1, the number is stored in the table and the cache, the account is
	 * announced and a type 0 update is requested. Returns null when not logged in, when the reply
	 * is missing or not 1, or on an exception.
	 */
	public String getPhoneNumberForce(long lAccount)
	{
		String strRet = null;
		try
		{
			String strPhoneNumber = this.getPhoneNumber(lAccount);
			if (TextUtils.isEmpty(strPhoneNumber))
			{
				NetLogin.LoginInfo loginInfo = this.getLoginInfo();
				if (loginInfo != null)
				{
					NetPacket.PacketQuyNumEx packetQuyNumEx = 
						NetCommon.getPacketQuyNumEx(loginInfo.lAccount, loginInfo.strToken, lAccount);
					if (packetQuyNumEx != null)
					{
						if (1 == packetQuyNumEx.nRet)
						{
							strRet = packetQuyNumEx.strPhoneNumber;
							
							DialerDatabaseUtils.insertDBAccountContactInfoRecord(lAccount, strRet);
							
							this.addAccount(lAccount, strRet);
							
							this.updateAccountInfoVersionBase(lAccount, 0);
						}
					}
				}
			}else
			{
				strRet = strPhoneNumber;
			}
		} catch (Exception e)
		{
			strRet = null;
			e.printStackTrace();
		}
		return strRet;
	}
	
	/**
	 * Adds cache entries only where none exist, then always sends a callback with nState 1 and
	 * contact id -1, even though a new cache entry starts at state 0.
	 */
	private void addAccount(long lAccount, String strPhoneNumber)
	{
		synchronized (mMapPhoneServer)
		{
			AccountContactInfo accountContactInfo = mMapPhoneServer.get(lAccount);
			if (accountContactInfo == null)
			{
				accountContactInfo = new AccountContactInfo();
				accountContactInfo.lAccount = lAccount;
				accountContactInfo.strPhoneNumber = strPhoneNumber;
				accountContactInfo.nState = 0;
				mMapPhoneServer.put(lAccount, accountContactInfo);
			}
		}
		
		synchronized (mMapContactServer)
		{
			Long longAccount = mMapContactServer.get(strPhoneNumber);
			if (longAccount == null)
			{
				mMapContactServer.put(strPhoneNumber, lAccount);
			}
		}
		
		PacketAccountState packetAccountState = new PacketAccountState();
		packetAccountState.lAccount = lAccount;
		packetAccountState.strPhoneNumber = strPhoneNumber;
		packetAccountState.nState = 1;
		packetAccountState.lContactId = -1;
		
		((NetService)mContext).accountStateCallback(packetAccountState);
	}
	
	/**
	 * Returns -1 when the cleaned number is empty or has no cached account; no server call is
	 * made.
	 */
	public long getAccount(String strPhoneNumber)
	{
		long lRet = -1;
		
		String strValidPhoneNumber = this.getValidPhoneNumber(strPhoneNumber);
		
		if (!TextUtils.isEmpty(strValidPhoneNumber))
		{
			Long longAccount = null;
			
			synchronized (mMapContactServer)
			{
				longAccount = mMapContactServer.get(strValidPhoneNumber);
			}
			
			if (longAccount != null)
			{
				lRet = longAccount;
			}
		}
		
		return lRet;
	}
	
	public long getContactIdFromPhoneNumber(String strPhoneNumber)
	{
		long lRet = -1;
		synchronized (mHandlerContact)
		{
			
			strPhoneNumber = getValidPhoneNumber(strPhoneNumber);
			if (!TextUtils.isEmpty(strPhoneNumber))
			{
				ArrayList<ContactInfo> listContactInfo = mMapContact.get(strPhoneNumber);
				
				if (listContactInfo != null && listContactInfo.size() > 0)
				{
					lRet = listContactInfo.get(0).lContactId;
				}
			}
		}
		return lRet;
	}
	
	/**
	 * First puts contacts that have no phone number under EMPTY_PHONE, then reads every phone row
	 * ordered by row id, files the contact under its cleaned number and records the number under
	 * the contact id in mMapPhone. A contact with two numbers appears in two lists, and a number
	 * shared by two contacts gives one list with two entries. The lock is taken per row, so
	 * lookups can run between rows while the load is in progress.
	 */
	private void initPhoneNumber()
	{
		try
		{
			int nCount = 0;
			
			ArrayList<ContactInfo> listContactInfo = null;
			ContactInfo contactInfo = null;
			
			ContentResolver contentResolver = 
				mContext.getContentResolver();
			// HAS_PHONE_NUMBER = 0 selects only contacts without any phone row; contacts with
			// numbers come from the Phone query below.
			Cursor cursor = contentResolver.query(Contacts.CONTENT_URI, 
					new String[]{Contacts._ID, Contacts.DISPLAY_NAME},
					Contacts.HAS_PHONE_NUMBER + "=?", new String[]{"0"}, null);
			if (cursor != null)
			{
				if (DEBUG)
				Log.v(TAG, "initPhoneNumber, get empty number contact count: " + cursor.getCount());
				while (cursor.moveToNext())
				{
					contactInfo = new ContactInfo();
					
					contactInfo.lContactId = cursor.getLong(0);
					contactInfo.strContactName = cursor.getString(1);
					
					synchronized (mHandlerContact)
					{
						listContactInfo = mMapContact.get(EMPTY_PHONE);
						if (listContactInfo == null)
						{
							listContactInfo = new ArrayList<ContactInfo>();
							mMapContact.put(EMPTY_PHONE, listContactInfo);
						}
						
						listContactInfo.add(contactInfo);
					}
				}
				cursor.close();
			}
			cursor = contentResolver.query(Phone.CONTENT_URI, 
					new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME},
					null, null, Phone._ID);
			if (cursor != null)
			{
				if (DEBUG)
				Log.v(TAG, "initPhoneNumber, get has phone number count: " + cursor.getCount());
				
				while (cursor.moveToNext())
				{
					if (DEBUG)
					Log.v(TAG, "initPhoneNumber" + nCount++);
					contactInfo = new ContactInfo();
					
					contactInfo.lContactId = cursor.getLong(0);
					
					String strPhoneNumber = this.getValidPhoneNumber(cursor.getString(1));
					
					contactInfo.strContactName = cursor.getString(2);
					// Rows with neither a number nor a name are dropped; rows whose number cleans
					// to empty but have a name go under EMPTY_PHONE.
					if (TextUtils.isEmpty(strPhoneNumber) && TextUtils.isEmpty(contactInfo.strContactName))
					{
						continue;
					}
					
					if (TextUtils.isEmpty(strPhoneNumber))
					{
						synchronized (mHandlerContact)
						{
							listContactInfo = mMapContact.get(EMPTY_PHONE);
							if (listContactInfo == null)
							{
								listContactInfo = new ArrayList<ContactInfo>();
								mMapContact.put(EMPTY_PHONE, listContactInfo);
							}
							
							listContactInfo.add(contactInfo);
						}
						
						continue;
					}
					
					// mMapPhone is only filled for non-empty numbers, so getContactIdState and
					// getAccountByContactId see no numbers for contacts filed under EMPTY_PHONE.
					synchronized (mHandlerContact)
					{
						listContactInfo = mMapContact.get(strPhoneNumber);
						
						if (listContactInfo == null)
						{
							listContactInfo = new ArrayList<ContactInfo>();
							
							mMapContact.put(strPhoneNumber, listContactInfo);
						}
						
						listContactInfo.add(contactInfo);
						
						ArrayList<String> listPhoneNumber = mMapPhone.get(contactInfo.lContactId);
						if (listPhoneNumber == null)
						{
							listPhoneNumber = new ArrayList<String>();
						}
						
						listPhoneNumber.add(strPhoneNumber);
						
						mMapPhone.put(contactInfo.lContactId, listPhoneNumber);
						
					}
				}
				cursor.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Keeps only the digits and drops a leading "86" country prefix.
	private String getValidPhoneNumber(String strPhoneNumber)
	{
		String strRet = "";
		try
		{
			if (!TextUtils.isEmpty(strPhoneNumber))
			{
				// Splitting on every non-digit leaves only digit runs, plus empty strings where
				// separators are adjacent, and joining them keeps the digits. Example: "+86
				// 138-0000-1111" splits into "", "86", "138", "0000", "1111", joins to
				// "8613800001111" and then becomes "13800001111". Input without digits yields an
				// empty string.
				String []strValue = strPhoneNumber.split("\\D");
				if (strValue != null && strValue.length >= 1)
				{
					StringBuffer stringBuffer = new StringBuffer();
					for (int i = 0; i < strValue.length; ++i)
					{
						stringBuffer.append(strValue[i]);
					}
					
					strRet = stringBuffer.toString();
					
					if (strRet.indexOf("86") == 0)
					{
						strRet = strRet.substring(2);
					}
				}
			}
		}catch (Exception e)
		{
			strRet = "";
		}
		return strRet;
	}
	
	/**
	 * Loads every cached account row with a non-negative id and a non-empty cleaned number into
	 * both server maps. The whole read is retried every ten seconds until it completes without an
	 * exception, so the work thread does not go on until the table can be read.
	 */
	private void initAccountContactInfo()
	{
		while (true)
		{
			boolean bSuccess = true;
			
			try
			{
				AccountContactInfo accountContactInfo = null;
				ContentResolver contentResolver = mContext.getContentResolver();
				Cursor cursor = contentResolver.query(
						DialerDatabase.AccountContactInfo.CONTENT_URI, 
						new String[]{"_id", 
								"phonenumber",
								"textversion",
								"smallphotoversion",
								"photoversion"
								}, 
								null, null, null);
				if (cursor != null)
				{
					while (cursor.moveToNext())
					{
						long lAccount = cursor.getLong(0);
						String strPhoneNumber = this.getValidPhoneNumber(cursor.getString(1));
						
						// A later row with the same cleaned number replaces the earlier account in
						// mMapContactServer.
						if (lAccount > -1 && !TextUtils.isEmpty(strPhoneNumber))
						{
							synchronized (mMapContactServer)
							{
								mMapContactServer.put(strPhoneNumber, lAccount);
							}
							
							synchronized (mMapPhoneServer)
							{
								accountContactInfo = new AccountContactInfo();
								accountContactInfo.lAccount = lAccount;
								accountContactInfo.strPhoneNumber = strPhoneNumber;
								accountContactInfo.nTextVersion = cursor.getInt(2);
								accountContactInfo.nSmallPhotoVersion = cursor.getInt(3);
								accountContactInfo.nPhotoVersion = cursor.getInt(4);
								
								if (DEBUG)
								{
									Log.v(TAG, "account: " + accountContactInfo.lAccount + "," +
											accountContactInfo.strPhoneNumber + "," + accountContactInfo.nTextVersion + "," +
											accountContactInfo.nSmallPhotoVersion + "," + accountContactInfo.nPhotoVersion);
								}
								
								mMapPhoneServer.put(lAccount, accountContactInfo);
							}
						}
					}
					
					cursor.close();
				}
			}catch (Exception e)
			{
				bSuccess = false;
				e.printStackTrace();
			}
			
			if (bSuccess)
			{
				break;
			}
			
			try
			{
				Thread.sleep(10000);
			}catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Rebuilds both maps into new local maps without holding mHandlerContact, so lookups keep
	 * using the old maps during the contact queries; only the carry-over of digit strings and the
	 * swap run under the lock. An exception anywhere leaves the old maps in place.
	 */
	private void updateContact()
	{
		try
		{
		boolean bFind = false;
		
		ContentResolver contentResolver = 
			mContext.getContentResolver();
		
		Map<String, ArrayList<ContactInfo>> mapContact = 
			new HashMap<String, ArrayList<ContactInfo>>();
		
		Map<Long, ArrayList<String>> mapPhone = 
			new HashMap<Long, ArrayList<String>>();
				
		ArrayList<ContactInfo> listContactInfoDes = null;
		ArrayList<ContactInfo> listContactInfoSrc = null;
		
		ContactInfo contactInfoDes = null;
		ContactInfo contactInfoSrc = null;
		
		ArrayList<String> listPhoneNumber = null;
		
		ContactInfo contactInfo;
		
		// Uses the same two queries and filing rules as initPhoneNumber, so a rebuilt map has the
		// same shape as the first one.
		Cursor cursor = contentResolver.query(Contacts.CONTENT_URI, 
				new String[]{Contacts._ID, Contacts.DISPLAY_NAME},
				Contacts.HAS_PHONE_NUMBER + "=?", new String[]{"0"}, null);
		if (cursor != null)
		{
			if (DEBUG)
			Log.v(TAG, "updateContact, get empty number contact count: " + cursor.getCount());
			while (cursor.moveToNext())
			{
				contactInfo = new ContactInfo();
				
				contactInfo.lContactId = cursor.getLong(0);
				contactInfo.strContactName = cursor.getString(1);
				listContactInfoDes = mapContact.get(EMPTY_PHONE);
				if (listContactInfoDes == null)
				{
					listContactInfoDes = new ArrayList<ContactInfo>();
					mapContact.put(EMPTY_PHONE, listContactInfoDes);
				}
				
				listContactInfoDes.add(contactInfo);
			}
			
			cursor.close();
		}
		
		cursor = contentResolver.query(Phone.CONTENT_URI, 
				new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME},
				null, null, Phone._ID);
		if (cursor != null)
		{
			if (DEBUG)
			Log.v(TAG, "updateContact, get has phone number count: " + cursor.getCount());
			
			while (cursor.moveToNext())
			{
				contactInfo = new ContactInfo();
				
				contactInfo.lContactId = cursor.getLong(0);
				
				String strPhoneNumber = this.getValidPhoneNumber(cursor.getString(1));
				
				contactInfo.strContactName = cursor.getString(2);
				if (TextUtils.isEmpty(strPhoneNumber) && TextUtils.isEmpty(contactInfo.strContactName))
				{
					continue;
				}
				
				if (TextUtils.isEmpty(strPhoneNumber))
				{
					listContactInfoDes = mapContact.get(EMPTY_PHONE);
					if (listContactInfoDes == null)
					{
						listContactInfoDes = new ArrayList<ContactInfo>();
						mapContact.put(EMPTY_PHONE, listContactInfoDes);
					}
					
					listContactInfoDes.add(contactInfo);
					continue;
				}
				
				listContactInfoDes = mapContact.get(strPhoneNumber);
				if (listContactInfoDes == null)
				{
					listContactInfoDes = new ArrayList<ContactInfo>();
					mapContact.put(strPhoneNumber, listContactInfoDes);
				}
				listContactInfoDes.add(contactInfo);
				
				listPhoneNumber = mapPhone.get(contactInfo.lContactId);
				if (listPhoneNumber == null)
				{
					listPhoneNumber = new ArrayList<String>();
					mapPhone.put(contactInfo.lContactId, listPhoneNumber);
				}
				
				listPhoneNumber.add(strPhoneNumber);
				
			}
			
			cursor.close();
		}
		
		
		// Reuse the digit query of unchanged names from the previous contact map.
		synchronized (mHandlerContact)
		{
		// Old entries are found under the same number key. A new entry takes the digit string of
		// the first old entry with an equal name, which may itself still be empty if
		// SyncContactDigitThread had not reached it.
		for (Map.Entry<String, ArrayList<ContactInfo>> entry: mapContact.entrySet())
		{
			listContactInfoSrc = entry.getValue();
			if (listContactInfoSrc != null && listContactInfoSrc.size() > 0)
			{
				listContactInfoDes = mMapContact.get(entry.getKey());
				
				for (int i = 0; i < listContactInfoSrc.size(); ++i)
				{
					contactInfoSrc = listContactInfoSrc.get(i);
					bFind = false;
					
					if (listContactInfoDes != null && listContactInfoDes.size() > 0)
					{
						for (int j = 0; j < listContactInfoDes.size(); ++j)
						{
							contactInfoDes = listContactInfoDes.get(j);
							if (TextUtils.equals(contactInfoSrc.strContactName, contactInfoDes.strContactName))
							{
								contactInfoSrc.strDigit = contactInfoDes.strDigit;
								bFind = true;
								break;
							}
						}
					}
					
					// Names without an old match are computed here with getDigitQuery while the
					// lock is held.
					if (!bFind)
					{
						contactInfoSrc.strDigit = NameDigitQuery.getDigitQuery(contactInfoSrc.strContactName);
					}
				}
				
			}
		}
		
		// Readers reach the maps through these fields under mHandlerContact, so replacing the
		// references inside the lock gives each reader either the whole old contents or the whole
		// new contents.
		mMapContact.clear();
		mMapPhone.clear();
		mMapContact = mapContact;
		mMapPhone = mapPhone;
		}
		}catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Matches a dialled digit string in two ways: a number key that contains it anywhere returns
	 * every contact under that number, otherwise each contact whose strDigit has a space-separated
	 * part beginning with it is returned once. Example: "23" matches the key "13823000000" by
	 * substring, and a contact whose digit string is "226 2344" through its second part. Returns
	 * null only after an exception.
	 */
	public List<PacketContactInfo> getContactInfoListByDigit(String strDigit)
	{
		
		Log.v(TAG, "getContactInfoListByDigit start");
		
		List<PacketContactInfo> listPacketContactInfo = null;
		try
		{
			listPacketContactInfo = 
				new ArrayList<PacketContactInfo>();
			
			String strPhoneNumber;
			String []strValue;
			PacketContactInfo packetContactInfo = null;
			
			ContactInfo contactInfo = null;
			synchronized (mHandlerContact)
			{
			for (Map.Entry<String, ArrayList<ContactInfo>> entry:
				mMapContact.entrySet())
			{
				strPhoneNumber = entry.getKey();
				ArrayList<ContactInfo> listContactInfo = entry.getValue();
				if (listContactInfo == null || listContactInfo.size() <= 0)
				{
					continue;
				}
				
				
				// String.indexOf returns 0 for an empty argument, so an empty query matches every
				// number key.
				if (strPhoneNumber.indexOf(strDigit) >= 0)
				{
					for (int i = 0; i < listContactInfo.size(); ++i)
					{
						contactInfo = listContactInfo.get(i);
						
						packetContactInfo = new PacketContactInfo();
						packetContactInfo.strContactName = contactInfo.strContactName;
						packetContactInfo.strPhoneNumber = strPhoneNumber;
						packetContactInfo.lContactId = contactInfo.lContactId;
						listPacketContactInfo.add(packetContactInfo);
					}
					
					continue;
				}
				
				
				
				for (int i = 0; i < listContactInfo.size(); ++i)
				{
					contactInfo = listContactInfo.get(i);
					
					if (TextUtils.isEmpty(contactInfo.strDigit))
					{
						continue;
					}
					
					try
					{
						// The break below adds a contact at most once even when several parts of
						// its digit string match.
						strValue = contactInfo.strDigit.split(" ");
						if (strValue != null && strValue.length > 0)
						{
							for (int j = 0; j < strValue.length; ++j)
							{
								if (strValue[j].indexOf(strDigit) == 0)
								{
									packetContactInfo = new PacketContactInfo();
									packetContactInfo.strContactName = contactInfo.strContactName;
									packetContactInfo.strPhoneNumber = strPhoneNumber;
									packetContactInfo.lContactId = contactInfo.lContactId;
									listPacketContactInfo.add(packetContactInfo);
									break;
								}
							}
						}
					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			}
		}catch (Exception e)
		{
			listPacketContactInfo = null;
			e.printStackTrace();
		}
		
		Log.v(TAG, "getContactInfoListByDigit end");
		
		return listPacketContactInfo;
		
	}
	
	/**
	 * Fetches the state of every related account from the server and writes it into both caches
	 * and, for new accounts, the table; here the number-to-account mapping is replaced rather than
	 * kept. Returns false when not logged in, on a missing reply or when nRet is not 1.
	 */
	private boolean updateAllAccountState()
	{
		try
		{
			boolean bRet = false;
			
			NetLogin.LoginInfo loginInfo = this.getLoginInfo();
			if (loginInfo == null)
			{
				return bRet;
			}
			
			NetPacket.PacketQuyStatus packetQuyStatus = 
				NetCommon.getPacketGetStatus(loginInfo.lAccount, loginInfo.strToken);
			if (packetQuyStatus == null)
			{
				return bRet;
			}
			
			if (1 != packetQuyStatus.nRet)
			{
				return bRet;
			}
			
			for (int i = 0; i < packetQuyStatus.listAccountInfoBase.size(); ++i)
			{
				NetPacket.AccountInfoBase accountInfoBase = packetQuyStatus.listAccountInfoBase.get(i);
				
				accountInfoBase.strPhoneNumber = this.getValidPhoneNumber(accountInfoBase.strPhoneNumber);
				
				// Entries with a negative account or a number that cleans to empty are skipped
				// without failing the whole update.
				if (accountInfoBase.lAccount > -1 && !TextUtils.isEmpty(accountInfoBase.strPhoneNumber))
				{
					synchronized (mMapContactServer)
					{
						mMapContactServer.put(accountInfoBase.strPhoneNumber, accountInfoBase.lAccount);
					}
					
					synchronized (mMapPhoneServer)
					{
						
						AccountContactInfo accountContactInfo = 
							mMapPhoneServer.get(accountInfoBase.lAccount);
						
						if (accountContactInfo == null)
						{
							accountContactInfo = new AccountContactInfo();
							accountContactInfo.lAccount = accountInfoBase.lAccount;
							accountContactInfo.strPhoneNumber = accountInfoBase.strPhoneNumber;
							mMapPhoneServer.put(accountInfoBase.lAccount, accountContactInfo);
						}
						accountContactInfo.nState = 1 == accountInfoBase.nState ? 1 : 0;
					}
					
					synchronized (mHandlerDBContactInfo)
					{
						if (this.isDBContactInfoEmptyRecord(accountInfoBase.lAccount))
						{
							this.insertDBContactRecord(accountInfoBase.lAccount, 
									accountInfoBase.strPhoneNumber);
						}
					}
				}
				
			}
			
			return true;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Handles the server's reply to an incremental upload: returned accounts are recorded and each
	 * gets a type 0 update request, sent numbers are added to mMapContactSync mapped to -1 and to
	 * the login type's table if missing, deleted numbers are removed from both, and
	 * nPhoneNumberVersion plus one is stored as the table's version.
	 */
	private boolean updateServerPhoneNumber(
			ArrayList<NetPacket.PhoneNumberInfo> listPhoneNumberInfo,
			ArrayList<String> listAddPhoneNumber,
			ArrayList<String> listDeletePhoneNumber,
			int nLoginType,
			int nPhoneNumberVersion)
	{
		try
		{
			for (int i = 0; i < listPhoneNumberInfo.size(); ++i)
			{
				NetPacket.PhoneNumberInfo phoneNumberInfo = listPhoneNumberInfo.get(i);
				
				phoneNumberInfo.strPhoneNumber = this.getValidPhoneNumber(phoneNumberInfo.strPhoneNumber);
				
				if (phoneNumberInfo.lAccount > -1 && !TextUtils.isEmpty(phoneNumberInfo.strPhoneNumber))
				{
					this.updateAccountInfoVersionBase(phoneNumberInfo.lAccount, 0);
					
					synchronized (mMapContactServer)
					{
						mMapContactServer.put(phoneNumberInfo.strPhoneNumber, phoneNumberInfo.lAccount);
					}
					
					synchronized (mMapPhoneServer)
					{
						
						AccountContactInfo accountContactInfo = 
							mMapPhoneServer.get(phoneNumberInfo.lAccount);
						
						if (accountContactInfo == null)
						{
							accountContactInfo = new AccountContactInfo();
							accountContactInfo.lAccount = phoneNumberInfo.lAccount;
							accountContactInfo.strPhoneNumber = phoneNumberInfo.strPhoneNumber;
							mMapPhoneServer.put(phoneNumberInfo.lAccount, accountContactInfo);
						}
						accountContactInfo.nState = 1 == phoneNumberInfo.nState ? 1 : 0;
					}
					
					synchronized (mHandlerDBContactInfo)
					{
						if (this.isDBContactInfoEmptyRecord(phoneNumberInfo.lAccount))
						{
							this.insertDBContactRecord(phoneNumberInfo.lAccount, 
									phoneNumberInfo.strPhoneNumber);
						}
					}
				}
			}

			((NetService)mContext).onRefreshAccount();
			String strPhoneNumber;
			Long longAccount;
			
			// Together with the deletions below, this keeps mMapContactSync and the table equal to
			// what the server has been sent, which is the base updateSendList diffs against on the
			// next sync.
			if (listAddPhoneNumber != null)
			{
				for (int i = 0; i < listAddPhoneNumber.size(); ++i)
				{
					strPhoneNumber = listAddPhoneNumber.get(i);
					synchronized (mMapContactSync)
					{
						longAccount = mMapContactSync.get(strPhoneNumber);
						if (longAccount == null)
						{
							mMapContactSync.put(strPhoneNumber, (long)-1);
						}
					}
					
					synchronized (mHandlerDBSendPhoneNumber)
					{
						if (this.isDBSendPhoneNumberEmptyRecord(
								strPhoneNumber, nLoginType))
						{
							synchronized (mHandlerDBSendPhoneNumber)
							{
								if (this.isDBSendPhoneNumberEmptyRecord(
									strPhoneNumber, nLoginType))
								{
									this.insertSendPhoneNumber(strPhoneNumber, nLoginType);
								}
							}
						}
					}
				}
			}
			
			if (listDeletePhoneNumber != null)
			{
				for (int i = 0; i < listDeletePhoneNumber.size(); ++i)
				{
					strPhoneNumber = listDeletePhoneNumber.get(i);
					synchronized (mMapContactSync)
					{
						mMapContactSync.remove(strPhoneNumber);
					}
					this.deleteSendPhoneNumber(strPhoneNumber, nLoginType);
				}
			}
			
			// The caller, sendPhoneNumber, raises its in-memory version by one after this returns
			// true, so the table and the record end up equal.
			this.updateServerPhoneNumberVersion(nPhoneNumberVersion + 1, nLoginType);
			
			return true;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Handles the reply to a full upload: returned accounts are recorded while keeping existing
	 * number mappings, mMapContactSync is reset to every current key of mMapContact, the table is
	 * optionally cleared, the sync set is bulk-written as the table's new contents, and the new
	 * version is stored. Afterwards the table mirrors the address book's numbers at the time of
	 * the upload.
	 */
	private boolean updateServerPhoneNumber(
			ArrayList<NetPacket.PhoneNumberInfo> listPhoneNumberInfo,
			ArrayList<String> listPhoneNumber,
			boolean bClear,
			int nLoginType,
			int nPhoneNumberVersion)
	{
		try
		{
			for (int i = 0; i < listPhoneNumberInfo.size(); ++i)
			{
				NetPacket.PhoneNumberInfo phoneNumberInfo = listPhoneNumberInfo.get(i);
				
				phoneNumberInfo.strPhoneNumber = this.getValidPhoneNumber(phoneNumberInfo.strPhoneNumber);
				
				if (phoneNumberInfo.lAccount > -1 && !TextUtils.isEmpty(phoneNumberInfo.strPhoneNumber))
				{
					this.updateAccountInfoVersionBase(phoneNumberInfo.lAccount, 0);
					
					synchronized (mMapContactServer)
					{
						// Unlike the incremental overload, an existing number mapping is not
						// replaced here.
						Long longAccount = mMapContactServer.get(phoneNumberInfo.strPhoneNumber);
						if (longAccount == null)
						{
							mMapContactServer.put(phoneNumberInfo.strPhoneNumber, phoneNumberInfo.lAccount);
						}
					}
					
					synchronized (mMapPhoneServer)
					{
						
						AccountContactInfo accountContactInfo = 
							mMapPhoneServer.get(phoneNumberInfo.lAccount);
						
						if (accountContactInfo == null)
						{
							accountContactInfo = new AccountContactInfo();
							accountContactInfo.lAccount = phoneNumberInfo.lAccount;
							accountContactInfo.strPhoneNumber = phoneNumberInfo.strPhoneNumber;
							mMapPhoneServer.put(accountContactInfo.lAccount, accountContactInfo);
						}
						accountContactInfo.nState = 1 == phoneNumberInfo.nState ? 1 : 0;
					}
					
					synchronized (mHandlerDBContactInfo)
					{
						Log.v(TAG, "insert " + phoneNumberInfo.lAccount + " - " + phoneNumberInfo.strPhoneNumber);
						if (this.isDBContactInfoEmptyRecord(phoneNumberInfo.lAccount))
						{
							Log.v(TAG, "insert start");
							this.insertDBContactRecord(phoneNumberInfo.lAccount, 
									phoneNumberInfo.strPhoneNumber);
						}
						Log.v(TAG, "insert end");
					}
				}
				
			}
			
			// The sync set is rebuilt from the address book instead of from the uploaded list, so
			// numbers added to the map after the list was taken also count as sent.
			synchronized (mMapContactSync)
			{
				mMapContactSync.clear();
			}
			
			synchronized (mHandlerContact)
			{
				for (Map.Entry<String, ArrayList<ContactInfo>> entry:
					mMapContact.entrySet())
				{
					synchronized (mMapContactSync)
					{
						mMapContactSync.put(entry.getKey(), (long)-1);
					}
				}
			}
			
			((NetService)mContext).onRefreshAccount();
			
			// The work thread always passes true, so the full path replaces the table's rows
			// instead of adding to them.
			if (bClear)
			{
				this.clearTable(nLoginType);
			}
			
			this.insertServerPhoneNumber(nLoginType);
			
			this.updateServerPhoneNumberVersion(nPhoneNumberVersion + 1, nLoginType);
			
			return true;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Reads the numbers last stored for this login type from column 0: those still in the address
	 * book go into mMapContactSync, the rest are queued in mlistSendDeletePhoneNumber. The sync
	 * set is cleared first, so it only ever reflects the table of the current login type.
	 */
	private void initServerPhoneNumber(int nLoginType)
	{
		try
		{
			if (DEBUG)
			Log.v(TAG, "initServerPhoneNumber start!");
			
			ContentResolver contentResolver
				= mContext.getContentResolver();
			
			Uri uri = null;
			
			synchronized (mMapContactSync)
			{
				mMapContactSync.clear();
			}
			
			
			switch (nLoginType)
			{
			case 0:
				uri = DialerDatabase.TempContact.CONTENT_URI;
				break;
			case 1:
				uri = DialerDatabase.AccountContact.CONTENT_URI;
				break;
			case 2:
				uri = DialerDatabase.SimContact.CONTENT_URI;
				break;
			default:
				break;
			}
			Cursor cursor = 
				contentResolver.query(uri, null, null, null, null);
			
			if (cursor != null)
			{
				String strPhoneNumber;
				while (cursor.moveToNext())
				{
					strPhoneNumber = cursor.getString(0);
					if (!TextUtils.isEmpty(strPhoneNumber))
					{
						synchronized (mMapContactSync)
						{
							synchronized (mHandlerContact)
							{
								ArrayList<ContactInfo> listContactInfo = mMapContact.get(strPhoneNumber);
								// Takes mMapContactSync, mHandlerContact and
								// mHandlerSendPhoneNumber in that nested order for each row.
								if (listContactInfo != null && listContactInfo.size() > 0)
								{
								
									mMapContactSync.put(strPhoneNumber, (long)-1);
								}else
								{
									synchronized (mHandlerSendPhoneNumber)
									{
										mlistSendDeletePhoneNumber.add(strPhoneNumber);
									}
								}
							}
						}
					}
				}
				
				cursor.close();
			}
			
			if (DEBUG)
				Log.v(TAG, "initServerPhoneNumber end!");
			
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects the cached account of each number of the contact, in mMapPhone order; numbers
	 * without an account are skipped, and the result is null rather than an empty array when
	 * nothing is found.
	 */
	public long[] getAccountByContactId(long lContactId)
	{
		long[] lRet = null;
		try
		{
			ArrayList<Long> listAccount = 
				new ArrayList<Long>();
			
			synchronized (mHandlerContact)
			{
				ArrayList<String> listPhoneNumber = 
					mMapPhone.get(lContactId);
				if (listPhoneNumber != null)
				{
					for (int i = 0; i < listPhoneNumber.size(); ++i)
					{
						synchronized (mMapContactServer)
						{
							Long longAccount = mMapContactServer.get(listPhoneNumber.get(i));
							if (longAccount != null)
							{
								listAccount.add(longAccount);
							}
						}
					}
				}
			}
			
			if (listAccount != null && listAccount.size() > 0)
			{
				lRet = new long[listAccount.size()];
			
				for (int i = 0; i < listAccount.size(); ++i)
				{
					lRet[i] = listAccount.get(i);
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			lRet = null;
		}
		return lRet;
	}
	
	/**
	 * Returns the live record rather than a copy, so the version increment in sendPhoneNumber is
	 * what workThread later compares; null for a login type outside 0 to 2.
	 */
	private AccountInfo getAccountInfo()
	{
		AccountInfo accountInfo = null;
		synchronized (mLocalAccountInfo)
		{
			switch (mLocalAccountInfo.nLoginType)
			{
			case 0:
				accountInfo = mLocalAccountInfo.accountInfoTemp;
				break;
			case 1:
				accountInfo = mLocalAccountInfo.accountInfoAccount;
				break;
			case 2:
				accountInfo = mLocalAccountInfo.accountInfoSim;
				break;
			default:
				break;
			}
		}
		
		return accountInfo;
	}
	
	/**
	 * Holds mHandlerSendPhoneNumber for the whole server round trip, so the lists cannot change
	 * between sending and clearing; updateSendList and initServerPhoneNumber wait meanwhile. When
	 * the reply is missing or storing fails, the lists stay and are sent again on the next pass.
	 * Example: local version 8 leaves the table and the record at 9 after success.
	 */
	private void sendPhoneNumber(long lAccount, String strToken)
	{
		NetPacket.PacketContactInfo packetContactInfo = null;
		
		synchronized (mHandlerSendPhoneNumber)
		{
			if (mlistSendAddPhoneNumber.size() > 0 ||
				mlistSendDeletePhoneNumber.size() > 0)
			{
				packetContactInfo = NetCommon.getIncrementContactInfo(
					lAccount, strToken, mlistSendAddPhoneNumber, mlistSendDeletePhoneNumber);
			}
			
			
			// A null packet covers both an empty queue, where no request is made, and a request
			// that got no reply.
			if (packetContactInfo != null)
			{
				AccountInfo accountInfo = this.getAccountInfo();
				
				if (this.updateServerPhoneNumber(packetContactInfo.listPhoneNumberInfo,
					mlistSendAddPhoneNumber, mlistSendDeletePhoneNumber, mLocalAccountInfo.nLoginType, 
					accountInfo.nLocalContactVersion))
				{
					mlistSendAddPhoneNumber.clear();
					mlistSendDeletePhoneNumber.clear();
					accountInfo.nLocalContactVersion ++;
				}
			}
		}
	}
	
	public int getAccountVersion()
	{
		int nVersion = 0;
		
		return nVersion;
	}
	
	/**
	 * Lists the address-book contact ids of every cached user account whose number is in the
	 * address book; an account number shared by several contacts contributes each contact id, and
	 * a contact with several accounts can appear more than once. Returns null when the list is
	 * empty.
	 */
	public long[] getAllContactId()
	{
		long []lRet = null;
		
		try
		{
			ArrayList<Long> listContactId = new ArrayList<Long>();
			
			synchronized (mMapPhoneServer)
			{
				for (Map.Entry<Long, AccountContactInfo> entry: 
					mMapPhoneServer.entrySet())
				{
					if (AccountType.USER_ACCOUNT == 
						AccountType.getAccountType(entry.getKey()))
					{
						AccountContactInfo accountContactInfo = entry.getValue();
						if (accountContactInfo != null)
						{
							if (!TextUtils.isEmpty(accountContactInfo.strPhoneNumber))
							{
								synchronized (mHandlerContact)
								{
									ArrayList<ContactInfo> listContactInfo = 
										mMapContact.get(accountContactInfo.strPhoneNumber);
									
									if (listContactInfo != null && listContactInfo.size() > 0)
									{
										for (int i = 0; i < listContactInfo.size(); ++i)
										{
											ContactInfo contactInfo = listContactInfo.get(i);
											listContactId.add(contactInfo.lContactId);
										}
									}
								}
							}
							
						}
					}
				}
			}
			
			int nSize = listContactId.size();
			if (nSize > 0)
			{
				lRet = new long[nSize];
				
				for (int i = 0; i < nSize; ++i)
				{
					lRet[i] = listContactId.get(i);
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			lRet = null;
		}
		
		return lRet;
	}
	
	/**
	 * Returns the id of the first contact filed under the account's cached number, or -1 when the
	 * account, its number or a matching contact is missing.
	 */
	public long getContactIdByAccount(long lAccount)
	{
		long lRet = -1;
		try
		{
			synchronized (mMapPhoneServer)
			{
				AccountContactInfo accountContactInfo = 
					mMapPhoneServer.get(lAccount);
				if (accountContactInfo != null)
				{
					if (!TextUtils.isEmpty(accountContactInfo.strPhoneNumber))
					{
						synchronized (mHandlerContact)
						{
							ArrayList<ContactInfo> listContactInfo = 
								mMapContact.get(accountContactInfo.strPhoneNumber);
							
							if (listContactInfo != null && listContactInfo.size() > 0)
							{
								for (int i = 0; i < listContactInfo.size(); ++i)
								{
									ContactInfo contactInfo = listContactInfo.get(0);
									lRet = contactInfo.lContactId;
									break;
								}
							}
						}
					}
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			lRet = -1;
		}
		
		return lRet;
	}
	
	/**
	 * Computes the same list as getAllContactId, with the same locks, filters and null result for
	 * an empty list.
	 */
	public long[] getContactIdByAccountId()
	{
		long []lRet = null;
		
		try
		{
			ArrayList<Long> listContactId = new ArrayList<Long>();
			
			synchronized (mMapPhoneServer)
			{
				for (Map.Entry<Long, AccountContactInfo> entry: 
					mMapPhoneServer.entrySet())
				{
					if (AccountType.USER_ACCOUNT == 
						AccountType.getAccountType(entry.getKey()))
					{
						AccountContactInfo accountContactInfo = entry.getValue();
						if (accountContactInfo != null)
						{
							if (!TextUtils.isEmpty(accountContactInfo.strPhoneNumber))
							{
								synchronized (mHandlerContact)
								{
									ArrayList<ContactInfo> listContactInfo = 
										mMapContact.get(accountContactInfo.strPhoneNumber);
									
									if (listContactInfo != null && listContactInfo.size() > 0)
									{
										for (int i = 0; i < listContactInfo.size(); ++i)
										{
											ContactInfo contactInfo = listContactInfo.get(i);
											listContactId.add(contactInfo.lContactId);
										}
									}
								}
							}
							
						}
					}
				}
			}
			
			int nSize = listContactId.size();
			if (nSize > 0)
			{
				lRet = new long[nSize];
				
				for (int i = 0; i < nSize; ++i)
				{
					lRet[i] = listContactId.get(i);
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			lRet = null;
		}
		
		return lRet;
	}
	
	
	private int getServerPhoneNumberVersion(int nLoginType)
	{
		int nRet = -1;

		return nRet;
	}
	
	/**
	 * Diffs the address book against mMapContactSync: keys missing from the sync set are queued
	 * for adding, and sync entries whose key has no list in the address book are queued for
	 * deleting. Example: map keys {A, B} and sync set {B, C} queue A for adding and C for
	 * deleting.
	 */
	private void updateSendList()
	{
		synchronized (mHandlerSendPhoneNumber)
		{
			synchronized (mHandlerContact)
			{
				for (Map.Entry<String, ArrayList<ContactInfo>> entry: 
					mMapContact.entrySet())
				{
					synchronized (mMapContactSync)
					{
						if (null == mMapContactSync.get(entry.getKey()))
						{
							mlistSendAddPhoneNumber.add(entry.getKey());
						}
					}
				}
			}
			
			// Here mMapContactSync is taken before mHandlerContact, the reverse of the loop above.
			synchronized (mMapContactSync)
			{
				for (Map.Entry<String, Long> entry: 
					mMapContactSync.entrySet())
				{
					synchronized (mHandlerContact)
					{
						if (null == mMapContact.get(entry.getKey()))
						{
							mlistSendDeletePhoneNumber.add(entry.getKey());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies the new login under its lock, mirrors bLogin into mbLogin and raises mbLoginChanged,
	 * which the work thread consumes on its next pass. Always returns 0.
	 */
	public int updateLoginInfo(NetLogin.LoginInfo loginInfo)
	{
		synchronized (mLoginInfo)
		{
			NetLogin.LoginInfo.clone(mLoginInfo, loginInfo);
			
			mbLogin = mLoginInfo.bLogin;
		}
		
		synchronized (mHandlerLoginChanged)
		{
			mbLoginChanged = true;
		}
		return 0;
	}
	
	/**
	 * Asks the service each time instead of using mLoginInfo; returns null when the service has no
	 * login info, reports bLogin false, or throws, and callers use null as the not-logged-in test.
	 */
	public NetLogin.LoginInfo getLoginInfo()
	{
		NetLogin.LoginInfo loginInfo = null;
		try
		{
			loginInfo = ((NetService)mContext).callGetLoginInfo();
			if (loginInfo != null)
			{
				if (!loginInfo.bLogin)
				{
					loginInfo = null;
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			loginInfo = null;
		}
		return loginInfo;
	}
	
	
	
	/**
	 * Looks up the name of the first contact under the account's cached number and falls back to
	 * the account number as text when there is none.
	 */
	public String getContactNameByAccountID(long lAccountID)
	{
		ArrayList<ContactInfo> listContactInfo = null;
		String strPhoneNumber = this.getPhoneNumber(lAccountID);
		String strRet = "";
		synchronized (mHandlerContact)
		{
			if (strPhoneNumber.length() > 0)
			{
				listContactInfo = mMapContact.get(strPhoneNumber);
				if (listContactInfo != null && listContactInfo.size() > 0)
				{
					strRet = listContactInfo.get(0).strContactName;
				}
			}
		}
		
		if (strRet == null || strRet.length() <= 0)
		{
			strRet = String.valueOf(lAccountID);
		}
		return strRet;
	}
	
	/**
	 * The number is looked up exactly as given, without cleaning, and is returned unchanged when
	 * no named contact is found.
	 */
	public String getContactNameByPhoneNumber(String strPhoneNumber)
	{
		ArrayList<ContactInfo> listContactInfo = null;
		String strRet = "";
		synchronized (mHandlerContact)
		{
			if (strPhoneNumber.length() > 0)
			{
				listContactInfo = mMapContact.get(strPhoneNumber);
				if (listContactInfo != null && listContactInfo.size() > 0)
				{
					strRet = listContactInfo.get(0).strContactName;
				}
			}
		}
		
		if (strRet == null || strRet.length() <= 0)
		{
			strRet = strPhoneNumber;
		}
		return strRet;
	}
	
	
	/**
	 * Sets every cached state to 0, so getPhoneNumberState reports 0 for known user accounts until
	 * new state updates arrive, then notifies the service.
	 */
	public void onOffline()
	{
		synchronized (mMapPhoneServer)
		{
			for (Map.Entry<Long, AccountContactInfo> entry: 
				mMapPhoneServer.entrySet())
			{
				AccountContactInfo accountContactInfo = entry.getValue();
				if (accountContactInfo != null)
				{
					accountContactInfo.nState = 0;
				}
			}
		}
		
		((NetService)mContext).callOnOffline();
	}
	
	/**
	 * Returns false only when a row with this id exists; a missing row, a null cursor or an
	 * exception all give true.
	 */
	private boolean isDBContactInfoEmptyRecord(long lAccount)
	{
		boolean bRet = true;
		
		try
		{
			ContentResolver contentResolver = mContext.getContentResolver();
			Cursor cursor = contentResolver.query(
					DialerDatabase.AccountContactInfo.CONTENT_URI, 
					null, 
					"_id=?", 
					new String[]{String.valueOf(lAccount)},
					null);
			if (cursor != null)
			{
				if (cursor.getCount() >= 1)
				{
					bRet = false;
				}
				
				cursor.close();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Returns true at once when the account already has a row. Otherwise, using login info cloned
	 * from mLoginInfo, it needs three server replies in order (versions, profile text, small
	 * photo) and stops with false at the first missing or failed one. On success it inserts a row
	 * with an empty number, the photo bytes read by FileUtils.getFileBytes from strPhotoUrl, and
	 * photo and space versions of -1.
	 */
	public boolean createAccountContactInfo(long lAccount)
	{
		boolean bRet = false;
		
		try
		{
			boolean bDownload = false;
			NetLogin.LoginInfo loginInfo = new NetLogin.LoginInfo();
			synchronized (mLoginInfo)
			{
				NetLogin.LoginInfo.clone(loginInfo, mLoginInfo);
			}
			ContentResolver contentResolver = mContext.getContentResolver();
			Cursor cursor = contentResolver.query(
					DialerDatabase.AccountContactInfo.CONTENT_URI, 
					null, 
					"_id=?", 
					new String[]{String.valueOf(lAccount)},
					null);
			if (cursor != null)
			{
				if (cursor.getCount() == 0)
				{
					bDownload = true;
				}else
				{
					bRet = true;
				}
				
				cursor.close();
			}
			
			// bDownload stays false when the cursor is null, in which case the method returns
			// false without any server call.
			if (bDownload)
			{
				NetPacket.PacketQuyvInfo packetQuyvInfo = null;
				packetQuyvInfo = NetCommon.getPacketQuyvInfo(
						loginInfo.lAccount, 
					loginInfo.strToken, lAccount);
				if (packetQuyvInfo == null)
				{
					return bRet;
				}
				if (1 != packetQuyvInfo.nRet)
				{
					return bRet;
				}
				
				NetPacket.PacketAccountInfo packetAccountInfo = 
					NetCommon.getAccountInfo(loginInfo.lAccount, loginInfo.strToken, lAccount);
				if (packetAccountInfo != null)
				{
					NetPacket.PacketDownPhoto packetDownPhoto = 
						NetCommon.getPacketDownPhoto(loginInfo.lAccount, loginInfo.strToken, lAccount, true);
					if (packetDownPhoto == null)
					{
						return bRet;
					}
					
					if (1 != packetDownPhoto.nRet)
					{
						return bRet;
					}
					
					AccountContactInfo accountContactInfo = new AccountContactInfo();
					accountContactInfo.nType = AccountType.getAccountType(lAccount);
					if (AccountType.ADVERTISEMENT_ACCOUNT == accountContactInfo.nType)
					{
						
					}
					accountContactInfo.strPhoneNumber = "";
					accountContactInfo.lAccount = lAccount;
					accountContactInfo.strName = packetAccountInfo.strNickname;
					accountContactInfo.strMood = packetAccountInfo.strMood;
					
					accountContactInfo.strPictureurl = "";
					
					
					// Without a photo URL the small picture stays null and its version stays at
					// -1, so a later version check sees it as changed.
					if (!TextUtils.isEmpty(packetDownPhoto.strPhotoUrl))
					{
						accountContactInfo.bySmallPicture = 
							FileUtils.getFileBytes(packetDownPhoto.strPhotoUrl);
						accountContactInfo.nSmallPhotoVersion = packetQuyvInfo.nPhotoVersion;
					}
					
					
					accountContactInfo.nTextVersion = packetQuyvInfo.nTextVersion;
					accountContactInfo.nPhotoVersion = -1;
					accountContactInfo.nSpaceVersion = -1;
					
					bRet = this.insertAccountContactInfo(accountContactInfo);
				}
			}
			
		}catch (Exception e)
		{
			e.printStackTrace();
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Uploads only the parts whose fields are all non-null: text needs nickname and mood, the
	 * picture needs both URLs, and the background stands alone. A text failure skips the picture
	 * upload, but the background is still attempted. Returns 0 with nothing done when not logged
	 * in, -1 after any failure, and on full success with at least one part writes the new values
	 * through DialerDatabaseUtils.
	 */
	public int setAccountInfo(PacketAccountInfo packetAccountInfo)
	{
		int nRet = 0;
		
		int nCounter = 0;
		
		try
		{
			if (!((NetService)mContext).isLoginSuccess())
			{
				return nRet;
			}
			
			NetLogin.LoginInfo loginInfo = ((NetService)mContext).callGetLoginInfo();
			
			if (packetAccountInfo.strNickname != null &&
				packetAccountInfo.strMood != null)
			{
				if (!NetCommon.setAccountText(loginInfo.lAccount, 
					loginInfo.strToken, packetAccountInfo.strNickname,
					packetAccountInfo.strMood))
				{
					nRet = -1;
				}
				++nCounter;
			}
			
			// nRet is still 0 here only if the text upload succeeded or was not requested.
			if (nRet == 0)
			{
				if (packetAccountInfo.strPictureUrl != null &&
					packetAccountInfo.strSmallPictureUrl != null)
				{
					if (!NetCommon.setAccountPicture(loginInfo.lAccount, 
						loginInfo.strToken, packetAccountInfo.strPictureUrl, 
						packetAccountInfo.strSmallPictureUrl))
					{
						nRet = -1;
					}
					++nCounter;
				}
			}
			
			// Example: only strBackgroundUrl set gives one space upload, nCounter 1, and on
			// success a record carrying strSpaceurl alone.
			if (packetAccountInfo.strBackgroundUrl != null)
			{
				NetPacket.PacketUpSpace packetUpSpace = 
					NetCommon.getPacketUpSpace(loginInfo.lAccount, 
						loginInfo.strToken, FileUtils.getFileContent4KBase64(packetAccountInfo.strBackgroundUrl));
				if (packetUpSpace == null)
				{
					nRet = -1;
				}
				else if (1 != packetUpSpace.nRet)
				{
					nRet = -1;
				}
				++nCounter;
			}
			
			// Nothing is written locally unless every requested part succeeded.
			if (nRet == 0)
			{
				if (nCounter > 0)
				{
					AccountContactInfo accountContactInfo = new AccountContactInfo();
					accountContactInfo.lAccount = loginInfo.lAccount;
					
					if (packetAccountInfo.strNickname != null &&
						packetAccountInfo.strMood != null)
					{
						accountContactInfo.strName = packetAccountInfo.strNickname;
						accountContactInfo.strMood = packetAccountInfo.strMood;
					}
					
					if (packetAccountInfo.strPictureUrl != null &&
						packetAccountInfo.strSmallPictureUrl != null)
					{
						accountContactInfo.bySmallPicture = 
							FileUtils.getFileBytes(packetAccountInfo.strSmallPictureUrl);
						accountContactInfo.strPictureurl = packetAccountInfo.strPictureUrl;
					}
					
					if (packetAccountInfo.strBackgroundUrl != null)
					{
						accountContactInfo.strSpaceurl = packetAccountInfo.strBackgroundUrl;
					}
					
					DialerDatabaseUtils.updateAccountContactInfoVersionInfo(accountContactInfo);
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			nRet = -1;
		}
		
		return nRet;
	}
	
	/**
	 * Photo type 2 maps to update type 3 and any other type to 4; the download id is passed
	 * through so the later download can be matched to this request.
	 */
	private void getUserPhoto(long lAccount, int nPhotoType, String strDownloadId)
	{
		
		try
		{
			NetContactInfo.UpdateContactInfo updateContactInfo = 
				new NetContactInfo.UpdateContactInfo();
			updateContactInfo.strFileDownloadID = strDownloadId;
			updateContactInfo.nUpdateType = (2 == nPhotoType) ? 3 : 4;
			updateContactInfo.lAccount = lAccount;
			mNetContactInfo.update(updateContactInfo);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean onFileDownloadStateChanged(PacketFileDownloadState packetFileDownloadState)
	{
		return ((NetService)mContext).onFileDownloadStateChanged(packetFileDownloadState);
	}
	
	/**
	 * Accepts photo types 2 (pictureurl column) and 3 (spaceurl column) and returns null for any
	 * other type, a negative account or an empty download id. Returns the stored URL or an empty
	 * string, then queues a download through getUserPhoto whether or not a URL was found.
	 */
	public String getUserPhotoUrl(long lAccount, int nPhotoType, String strDownloadId)
	{
		if (lAccount < 0)
		{
			return null;
		}
		
		if (nPhotoType < 2 || nPhotoType > 3)
		{
			return null;
		}
		
		if (TextUtils.isEmpty(strDownloadId))
		{
			return null;
		}
		
		String strRet = "";
		
		try
		{
			ContentResolver contentResolver = mContext.getContentResolver();
			String strField;
			
			if (2 == nPhotoType)
			{
				strField = "pictureurl";
			}else
			{
				strField = "spaceurl";
			}
			
			Cursor cursor = contentResolver.query(
					DialerDatabase.AccountContactInfo.CONTENT_URI, 
					new String[]{strField}, 
					"_id=?", 
					new String[]{String.valueOf(lAccount)},
					null);
			if (cursor != null)
			{
				// For an account without a row, createAccountContactInfo fetches and stores the
				// profile first, and this call still returns an empty string.
				if (cursor.getCount() == 0)
				{
					this.createAccountContactInfo(lAccount);
				}else
				{
					if (cursor.moveToNext())
					{
						String strUrl = cursor.getString(0);
						
						if (!TextUtils.isEmpty(strUrl))
						{
							strRet = strUrl;
						}
					}
				}
				
				cursor.close();
			}
			
			this.getUserPhoto(lAccount, nPhotoType, strDownloadId);
		}catch (Exception e)
		{
			e.printStackTrace();
			strRet = "";
		}
		
		return strRet;
	}
	
	/**
	 * True only when the map holds a non-null list for the cleaned number, so keys added by
	 * addPhoneNumber with null values count as absent.
	 */
	public boolean isContactPhoneNumber(String strPhoneNumber)
	{
		boolean bRet = false;
		String strValidPhoneNumber = Utils.getValidPhoneNumber(strPhoneNumber);
		if (!TextUtils.isEmpty(strValidPhoneNumber))
		{
			synchronized (mHandlerContact)
			{
				if (mMapContact.get(strValidPhoneNumber) != null)
				{
					bRet = true;
				}else
				{
					bRet = false;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Returns the account for a number, looking first at TEMP_ACCOUNT_TAG, then at the cache, then
	 * at the server. An account found on the server is stored in the table, added to the caches,
	 * announced and given a type 0 update request, as in getPhoneNumberForce. Returns -1 when no
	 * account is found, and any exception is caught here and also gives -1.
	 */
	public long getAccountForce(String strPhoneNumber)
	{
		long lRet = -1;
		try
		{
			String strValidPhoneNumber = this.getValidPhoneNumber(strPhoneNumber);
			// Example: a cleaned number made of TEMP_ACCOUNT_TAG followed by 123456 returns 123456
			// without any lookup.
			if (strValidPhoneNumber.indexOf(TEMP_ACCOUNT_TAG) == 0)
			{
				lRet = Long.valueOf(strValidPhoneNumber.substring(TEMP_ACCOUNT_TAG.length()));
			}else
			{
				long lAccount = this.getAccount(strValidPhoneNumber);
				if (lAccount < 0)
				{
					NetLogin.LoginInfo loginInfo = this.getLoginInfo();
					lAccount = NetCommon.getAccountFromServer(loginInfo.lAccount, loginInfo.strToken, strValidPhoneNumber);
					if (lAccount > -1)
					{
						lRet = lAccount;
						
						DialerDatabaseUtils.insertDBAccountContactInfoRecord(lAccount, strValidPhoneNumber);
						
						this.addAccount(lAccount, strValidPhoneNumber);
						
						this.updateAccountInfoVersionBase(lAccount, 0);
					}
				}else
				{
					lRet = lAccount;
				}
			}
			
		}catch (Exception e)
		{
			e.printStackTrace();
			lRet = -1;
		}
		return lRet;
	}
	
	public int refreshAccountBaseInfo(long lContactId)
	{
		int nRet = 0;
		return nRet;
	}
	
	public void onAccountUpdateBaseInfo(long lContactId, long lAccountId, String strPhoneNumber)
	{
		
		((NetService)mContext).callOnAccountUpdateBaseInfo(lContactId, lAccountId, strPhoneNumber);
	}
	
	/**
	 * Returns the server's nFlag when nRet is 1, and -1 when not logged in, when the reply is
	 * missing or not 1, or on an exception.
	 */
	public int isSetPassword()
	{
		int nRet = -1;
		try
		{
			NetLogin.LoginInfo loginInfo = this.getLoginInfo();
			if (loginInfo == null)
			{
				return nRet;
			}
			
			NetPacket.PacketGetPwdStatus packetGetPwdStatus = 
				NetCommon.getPacketGetPwdStatus(loginInfo.lAccount, loginInfo.strToken);
			if (packetGetPwdStatus == null)
			{
				return nRet;
			}
			
			if (1 != packetGetPwdStatus.nRet)
			{
				return nRet;
			}
			
			nRet = packetGetPwdStatus.nFlag;
		}catch (Exception e)
		{
			e.printStackTrace();
			nRet = -1;
		}
		return nRet;
	}
	
	/**
	 * Copies the login fields into a new packet; null when not logged in or on an exception.
	 */
	public PacketLoginState getAccountState()
	{
		PacketLoginState packetLoginState = null;
		try
		{
			NetLogin.LoginInfo loginInfo = this.getLoginInfo();
			if (loginInfo == null)
			{
				return packetLoginState;
			}
			
			packetLoginState = new PacketLoginState();
			packetLoginState.lAccount = loginInfo.lAccount;
			packetLoginState.nLoginType = loginInfo.nLoginType;
			packetLoginState.nLoginState = loginInfo.nLoginState;
			packetLoginState.nErrorCode = loginInfo.nErrorCode;
			packetLoginState.lTime = loginInfo.lTime;
		}catch (Exception e)
		{
			e.printStackTrace();
			packetLoginState = null;
		}
		return packetLoginState;
	}
	
	/**
	 * Sends the number together with a GUID from Utils.getGUID and returns the server's result, or
	 * -1 on an exception; no login is required.
	 */
	public int checkPhoneNumber(String strPhoneNumber)
	{
		int nRet = -1;
		
		try
		{
			NetPacket.ParamCheckPhoneNumber paramCheckPhoneNumber = new NetPacket.ParamCheckPhoneNumber();
			paramCheckPhoneNumber.strGUID = Utils.getGUID();
			paramCheckPhoneNumber.strPhoneNumber = strPhoneNumber;
			nRet = NetCommon.getCheckPhoneNumber(paramCheckPhoneNumber);
		}catch (Exception e)
		{
			e.printStackTrace();
			nRet = -1;
		}
		
		return nRet;
	}
	
	/**
	 * Chooses one of three flows by which fields are set: with neither an old password nor a code,
	 * a new password is set for the logged-in account; with an old password it is changed; with
	 * only a code it is reset by phone number without a login. Returns the server's nRet, or -1
	 * when the new password is empty, not logged in, a reply is missing, or an exception occurs.
	 */
	public int setPassword(PacketPassword packetPassword)
	{
		int nRet = -1;
		
		try
		{
			if (TextUtils.isEmpty(packetPassword.strNewPassword))
			{
				return nRet;
			}
			
			// The old password is checked before the code, so when both are set the change flow
			// runs and the code is not used.
			if (TextUtils.isEmpty(packetPassword.strOldPassword) &&
				TextUtils.isEmpty(packetPassword.strCode))
			{
				NetLogin.LoginInfo loginInfo = this.getLoginInfo();
				if (loginInfo == null)
				{
					return nRet;
				}
				
				if (!loginInfo.bLogin)
				{
					return nRet;
				}
				
				NetPacket.PacketSetPwd packetSetPwd = NetCommon.getPacketSetPwd(
						loginInfo.lAccount, loginInfo.strToken, packetPassword.strNewPassword);
				if (packetSetPwd == null)
				{
					return nRet;
				}
				
				nRet = packetSetPwd.nRet;
			}else if (!TextUtils.isEmpty(packetPassword.strOldPassword))
			{
				NetLogin.LoginInfo loginInfo = this.getLoginInfo();
				if (loginInfo == null)
				{
					return nRet;
				}
				
				if (!loginInfo.bLogin)
				{
					return nRet;
				}
				
				NetPacket.PacketModifyPwd packetModifyPwd = 
					NetCommon.getPacketModifyPwd(loginInfo.lAccount, loginInfo.strToken, 
							packetPassword.strOldPassword, packetPassword.strNewPassword);
				if (packetModifyPwd == null)
				{
					return nRet;
				}
				
				nRet = packetModifyPwd.nRet;
			}else if (!TextUtils.isEmpty(packetPassword.strCode))
			{
				NetPacket.ParamResetPassword paramResetPassword = new NetPacket.ParamResetPassword();
				paramResetPassword.strCode = packetPassword.strCode;
				paramResetPassword.strPhoneNumber = packetPassword.strPhoneNumber;
				paramResetPassword.strPassword = packetPassword.strNewPassword;
				nRet = NetCommon.resetPassword(paramResetPassword);
				
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			nRet = -1;
		}
		
		return nRet;
	}
	
	/**
	 * Returns the new account and password when the server answers with nRet 1; null when the code
	 * is empty, the reply is missing or fails, or an exception occurs.
	 */
	public PacketAccountLoginInfo registerAccountBySMS(String strPhoneNumber, String strCode)
	{
		PacketAccountLoginInfo packetAccountLoginInfo = null; 
		
		try
		{
			if (TextUtils.isEmpty(strCode))
			{
				return packetAccountLoginInfo;
			}
			NetPacket.ParamRegisterAccountBySMS paramRegisterAccountBySMS = 
				new NetPacket.ParamRegisterAccountBySMS();
			paramRegisterAccountBySMS.strPhoneNumber = strPhoneNumber;
			paramRegisterAccountBySMS.strGUID = Utils.getGUID();
			paramRegisterAccountBySMS.strCode = strCode;
			
			NetPacket.PacketAccountBase packetAccountBase = 
				NetCommon.registerAccountBySMS(paramRegisterAccountBySMS);
			if (packetAccountBase == null)
			{
				return packetAccountLoginInfo;
			}
			
			if (1 != packetAccountBase.nRet)
			{
				return packetAccountLoginInfo;
			}
			
			packetAccountLoginInfo = new PacketAccountLoginInfo();
			packetAccountLoginInfo.lAccount = packetAccountBase.lAccount;
			packetAccountLoginInfo.strPassword = packetAccountBase.strPassword;
		}catch (Exception e)
		{
			e.printStackTrace();
			packetAccountLoginInfo = null;
		}
		
		return packetAccountLoginInfo;
	}
	
	/**
	 * Only raises the flag; workThread runs updateAllAccountState once logged in, with no login
	 * change or address-book sync pending and with its skip counter at zero or below.
	 */
	public void forceUpdateAccountState()
	{
		mbForceUpdate = true;
	}
	
	@SuppressWarnings("unused")
	private synchronized boolean createDefaultDirectory()
	{
		return FileUtils.createDirectory(CONTACT_PATH);
	}
	
	/**
	 * Only marks the map stale; the work thread does the rebuild, so a burst of address-book
	 * changes costs one sync per UPDATE_PHONENUMBER_SKIP passes.
	 */
	private final class ContentURIObserver extends ContentObserver
	{
		public ContentURIObserver(Handler handler) 
		{
			super(handler);
		}
		
		/**
		 * Runs on the thread of the Handler given in the constructor; selfChange is ignored, so
		 * every change notification has the same effect.
		 */
		@Override
		public void onChange(boolean selfChange)
		{
			synchronized (mHandlerNeedUpdate)
			{
				mbNeedUpdate = true;
			}
		}
	}
}
