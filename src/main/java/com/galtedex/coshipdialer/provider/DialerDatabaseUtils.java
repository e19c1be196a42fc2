/*
 * Reads and writes account login records and per-account contact details through the
 * ContentResolver, using the tables and columns defined in DialerDatabase. Each public method gets
 * the resolver through a lazily cached application context and catches any exception, then returns
 * a fallback result or does nothing instead of throwing. Writes are partial: a field is stored
 * only when it is non-null or above its sentinel, so callers can pass objects with just the
 * changed fields set. Contact-info rows are keyed by account number in _id, and their
 * check-then-insert step is serialized on a shared lock.
 */
package com.galtedex.coshipdialer.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.net.NetContactManage;
import com.galtedex.coshipdialer.net.NetLogin;

import java.util.ArrayList;

public class DialerDatabaseUtils {
    private static Context mContext = null;
    /**
     * Monitor shared by updateAccountContactInfoVersionInfo and insertDBAccountContactInfoRecord.
     * Its value is never read; it only serializes the existence check and the insert of
     * contact-info rows.
     */
    private static Integer mnLockAccountContactInfo = 0;
	public static void saveAccountInfo(NetContactManage.AccountInfo accountInfo, int nType) {
		try {
			ContentResolver contentResolver = getContext().getContentResolver();
			ContentValues contentValues = new ContentValues();
			int nCounter = 0;
			// Sentinels mark unset fields: the account must be 0 or more, strings must be
			// non-null, and the contact version must be above -2, so -1 is still saved. An info
			// with account 12345, null strings and version -2 writes ACCOUNT and TYPE only.
			if (accountInfo.lAccount > -1){
				contentValues.put(DialerDatabase.AccountInfo.ACCOUNT, accountInfo.lAccount);
				++nCounter;
			}
			if (accountInfo.strPassword != null){
				contentValues.put(DialerDatabase.AccountInfo.PASSWORD, accountInfo.strPassword);
				++nCounter;
			}
			if (accountInfo.strIMSI != null){
				contentValues.put(DialerDatabase.AccountInfo.IMSI, accountInfo.strIMSI);
				++nCounter;
			}
			if (accountInfo.strGUID != null){
				contentValues.put(DialerDatabase.AccountInfo.GUID, accountInfo.strGUID);
				++nCounter;
			}
			if (accountInfo.strICCID != null){
				contentValues.put(DialerDatabase.AccountInfo.ICCID, accountInfo.strICCID);
				++nCounter;
			}
			if (accountInfo.nLocalContactVersion > -2){
				contentValues.put(DialerDatabase.AccountInfo.CONTACTVERSION, accountInfo.nLocalContactVersion);
				++nCounter;
			}
			// TYPE is added only after at least one real field, so an info with every field unset
			// writes nothing, not even an empty row.
			if (nCounter > 0){
				contentValues.put(DialerDatabase.AccountInfo.TYPE, String.valueOf(nType));

				// Acts as an upsert keyed by TYPE: if any row has this type, every such row gets
				// the new values; otherwise a new row is inserted. A null cursor means neither
				// happens.
				Cursor c = contentResolver.query(
						DialerDatabase.AccountInfo.CONTENT_URI, 
						new String[] {DialerDatabase.AccountInfo._ID},
						DialerDatabase.AccountInfo.TYPE + "=?",
						new String[] {String.valueOf(nType)},
						null);
				
				if(null != c) {
					if(c.getCount() > 0) {
						contentResolver.update(DialerDatabase.AccountInfo.CONTENT_URI, contentValues, DialerDatabase.AccountInfo.TYPE + "=?", new String[] {String.valueOf(nType)});
					} else {
						contentResolver.insert(DialerDatabase.AccountInfo.CONTENT_URI, contentValues);
					}
					c.close();
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when no row has _id equal to the account, and also when the query returns null
	 * or throws, so callers treat a failed lookup as empty.
	 */
	public static boolean isDBAccountContactInfoEmptyRecord(long lAccount) {
		boolean bRet = true;
		
		try {
			ContentResolver contentResolver = getContext().getContentResolver();
			Cursor c = contentResolver.query(
					DialerDatabase.AccountContactInfo.CONTENT_URI, 
					null,
					DialerDatabase.AccountContactInfo._ID + "=?",
					new String[] {String.valueOf(lAccount)},
					null);
			
			if(null != c) {
				if (c.getCount() < 1)
					bRet = true;
				else
					bRet = false;
				
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bRet = true;
		}
		
		return bRet;
	}

	public static void updateAccountContactInfoVersionInfo(NetContactManage.AccountContactInfo accountContactInfo) {
		try {
			ContentValues contentValues = new ContentValues();
			ContentResolver contentResolver = getContext().getContentResolver();

			int nCounter = 0;

			// Holding the lock across the check and the insert keeps two threads from both seeing
			// no row and both inserting one for the same account.
			synchronized (mnLockAccountContactInfo) {
				boolean bNeedUpdate = true;
				// A new row gets its phone number here, and if the insert throws, the field update
				// is skipped. This method never changes the phone number or TYPE of an existing
				// row.
				if (isDBAccountContactInfoEmptyRecord(accountContactInfo.lAccount))
					bNeedUpdate = insertDBAccountContactInfoRecord(accountContactInfo.lAccount, accountContactInfo.strPhoneNumber);
				
				if (bNeedUpdate){
					if (accountContactInfo.strName != null){
						contentValues.put(DialerDatabase.AccountContactInfo.NAME, accountContactInfo.strName);
						++nCounter;
					}
					if (accountContactInfo.strMood != null){
						contentValues.put(DialerDatabase.AccountContactInfo.MOOD, accountContactInfo.strMood);
						++nCounter;
					}
					if (accountContactInfo.bySmallPicture != null){
						contentValues.put(DialerDatabase.AccountContactInfo.SMALLPICTURE, accountContactInfo.bySmallPicture);
						++nCounter;
					}
					if (accountContactInfo.strPictureurl != null){
						contentValues.put(DialerDatabase.AccountContactInfo.PICTUREURL, accountContactInfo.strPictureurl);
						++nCounter;
					}
					if (accountContactInfo.strSpaceurl != null){
						contentValues.put(DialerDatabase.AccountContactInfo.SPACEURL, accountContactInfo.strSpaceurl);
						++nCounter;
					}
					// Version fields are written only when they are 0 or more, so -1 means
					// unchanged.
					if (accountContactInfo.nTextVersion > -1){
						contentValues.put(DialerDatabase.AccountContactInfo.TEXTVERSION, accountContactInfo.nTextVersion);
						++nCounter;
					}
					if (accountContactInfo.nSmallPhotoVersion > -1){
						contentValues.put(DialerDatabase.AccountContactInfo.SMALLPHOTOVERSION, accountContactInfo.nSmallPhotoVersion);
						++nCounter;
					}
					if (accountContactInfo.nPhotoVersion > -1){
						contentValues.put(DialerDatabase.AccountContactInfo.PHOTOVERSION, accountContactInfo.nPhotoVersion);
						++nCounter;
					}
					if (accountContactInfo.nSpaceVersion > -1){
						contentValues.put(DialerDatabase.AccountContactInfo.SPACEVERSION, accountContactInfo.nSpaceVersion);
						++nCounter;
					}
					// The update matches on _id equal to the account number. When nothing is set
					// it is skipped, so an all-unset info only ensures the row exists.
					if (nCounter > 0){
						contentResolver.update(
								DialerDatabase.AccountContactInfo.CONTENT_URI, 
								contentValues, 
								DialerDatabase.AccountContactInfo._ID + "=?", 
								new String[] {String.valueOf(accountContactInfo.lAccount)});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean insertDBAccountContactInfoRecord(long lAccount, String strPhoneNumber) {
		boolean bRet = true;
		try {
			// Java monitors are reentrant, so taking the same lock again when called from
			// updateAccountContactInfoVersionInfo does not block.
			synchronized (mnLockAccountContactInfo){
				ContentValues contentValues = new ContentValues();
				ContentResolver contentResolver = getContext().getContentResolver();
				
				contentValues.put(DialerDatabase.AccountContactInfo._ID, lAccount);
				contentValues.put(DialerDatabase.AccountContactInfo.PHONENUMBER, strPhoneNumber);
				// TYPE is set to 1 only for accounts whose getAccountType is 1; other rows are
				// inserted without a TYPE value.
				if (1 == NetContactManage.AccountType.getAccountType(lAccount))
					contentValues.put(DialerDatabase.AccountContactInfo.TYPE, 1);
				
				contentResolver.insert(DialerDatabase.AccountContactInfo.CONTENT_URI, contentValues);
			}
		} catch (Exception e) {
			bRet = false;
		}
		
		return bRet;
	}

	public static NetContactManage.AccountInfoVersion getAccountInfoVersion(long lAccount) {
		NetContactManage.AccountInfoVersion accountInfoVersion = null;
		try {
			ContentResolver contentResolver = getContext().getContentResolver();

			Cursor c = contentResolver.query(
					DialerDatabase.AccountContactInfo.CONTENT_URI, 
					new String[] {DialerDatabase.AccountContactInfo._ID, DialerDatabase.AccountContactInfo.TEXTVERSION, DialerDatabase.AccountContactInfo.SMALLPHOTOVERSION, DialerDatabase.AccountContactInfo.PHOTOVERSION, DialerDatabase.AccountContactInfo.SPACEVERSION},
					DialerDatabase.AccountContactInfo._ID + "=?",
					new String[] {String.valueOf(lAccount)},
					null);

			// Column indexes 0 to 4 follow the projection order. Only the first matching row is
			// read, and null is returned when no row matches, the cursor is null or the query
			// throws.
			if(null != c) {
				if(c.getCount() > 0) {
					c.moveToNext();
					accountInfoVersion = new NetContactManage.AccountInfoVersion();
					accountInfoVersion.lAccount = c.getLong(0);
					accountInfoVersion.nTextVersion = c.getInt(1);
					accountInfoVersion.nSmallPhotoVersion = c.getInt(2);
					accountInfoVersion.nPhotoVersion = c.getInt(3);
					accountInfoVersion.nSpaceVersion = c.getInt(4);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			accountInfoVersion = null;
		}

		return accountInfoVersion;
	}
	
	public static ArrayList<NetContactManage.AccountInfoVersion> getAllAccountInfoVersion(int nType) {
		ArrayList<NetContactManage.AccountInfoVersion> listAccountInfoVersion = null;
		try {
			ContentResolver contentResolver = getContext().getContentResolver();

			Cursor c = contentResolver.query(
					DialerDatabase.AccountContactInfo.CONTENT_URI, 
					new String[] {DialerDatabase.AccountContactInfo._ID, DialerDatabase.AccountContactInfo.TEXTVERSION, DialerDatabase.AccountContactInfo.SMALLPHOTOVERSION, DialerDatabase.AccountContactInfo.PHOTOVERSION, DialerDatabase.AccountContactInfo.SPACEVERSION},
					DialerDatabase.AccountContactInfo.TYPE + "=?",
					new String[] {String.valueOf(nType)},
					null);

			// An empty result yields null rather than an empty list, so callers need to check for
			// null as well as size.
			if(null != c) {
				if(c.getCount() > 0) {
					listAccountInfoVersion = new ArrayList<NetContactManage.AccountInfoVersion>();
					while(c.moveToNext()){
						NetContactManage.AccountInfoVersion accountInfoVersion = new NetContactManage.AccountInfoVersion();
						accountInfoVersion.lAccount = c.getLong(0);
						accountInfoVersion.nTextVersion = c.getInt(1);
						accountInfoVersion.nSmallPhotoVersion = c.getInt(2);
						accountInfoVersion.nPhotoVersion = c.getInt(3);
						accountInfoVersion.nSpaceVersion = c.getInt(4);
						listAccountInfoVersion.add(accountInfoVersion);
					}
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			listAccountInfoVersion = null;
		}

		return listAccountInfoVersion;
	}
	
	public static NetLogin.LoginInfo getAccountInfo(int nType)
	{
		NetLogin.LoginInfo loginInfo = null;
		try {
			ContentResolver contentResolver = getContext().getContentResolver();

			Cursor c = contentResolver.query(
					DialerDatabase.AccountInfo.CONTENT_URI, 
					new String[] {DialerDatabase.AccountInfo.ACCOUNT, DialerDatabase.AccountInfo.PASSWORD, DialerDatabase.AccountInfo.IMSI, DialerDatabase.AccountInfo.GUID, DialerDatabase.AccountInfo.ICCID},
					DialerDatabase.AccountInfo.TYPE + "=?",
					new String[] {String.valueOf(nType)},
					null);

			// Builds login details from the first row of this type. nLoginType is copied from the
			// argument, and CONTACTVERSION is not read.
			if(null != c) {
				if(c.getCount() > 0) {
					if (c.moveToNext()) {
						loginInfo = new NetLogin.LoginInfo();
						loginInfo.lAccount = c.getLong(0);
						loginInfo.strPassword = c.getString(1);
						loginInfo.strIMSI = c.getString(2);
						loginInfo.strGUID = c.getString(3);
						loginInfo.strICCID = c.getString(4);
						loginInfo.nLoginType = nType;
					}
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			loginInfo = null;
		}
		
		return loginInfo;
	}
	
	public static boolean deleteAccountInfoByType(int nType)
	{
		// Returns true even when no row matched, and false only when the delete throws.
		boolean bRet = true;
		try {
			ContentResolver contentResolver = getContext().getContentResolver();
			contentResolver.delete(DialerDatabase.AccountInfo.CONTENT_URI, DialerDatabase.AccountInfo.TYPE + "=?", new String[]{String.valueOf(nType)});
		}catch (Exception e){
			e.printStackTrace();
			bRet = false;
		}
		
		return bRet;
	}
	
	// Initialize Android Context
	private static Context getContext() {
		// The application context is fetched once and reused. Holding it rather than an activity
		// keeps the cached reference valid for the life of the process.
		if(mContext == null) {
			mContext = (DialerApplication) DialerApplication.getApplication().getApplicationContext();
		}

		return mContext;
	}
}
