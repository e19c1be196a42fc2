package com.galtedex.coshipdialer.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens dialer.db at version 1, holding the tables of the DialerDatabase contract.
 */
public class DialerDatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "dialer.db";
	private static final String TAG = "DialerDatabaseHelper";

	public static final String TABLE_SIMCONTACT = "simcontact";
	public static final String TABLE_ACCOUNTCONTACT = "accountcontact";
	public static final String TABLE_TEMPCONTACT = "tempcontact";
	public static final String TABLE_ACCOUNTINFO = "accountinfo";
	public static final String TABLE_ACCOUNTCONTACTINFO = "accountcontactinfo";
	public static final String TABLE_DIGITCONTACTINFO = "digitcontactinfo";
	public static final String TABLE_DIGITPHONENUMBER = "digitphonenumber";

	public DialerDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "create database");
		// The three contact tables keep one phone number per row, stored in _id.
		createContactTable(db, TABLE_SIMCONTACT);
		createContactTable(db, TABLE_ACCOUNTCONTACT);
		createContactTable(db, TABLE_TEMPCONTACT);

		// NetContactManage.initAccountInfo reads this table with a null projection by position:
		// 1 account, 2 password, 3 contact version, 4 type. Keep this column order. A row that
		// never got a contact version reads as -2, the "never synced" value of
		// NetContactManage.AccountInfo.
		db.execSQL("CREATE TABLE " + TABLE_ACCOUNTINFO + " ("
				+ DialerDatabase.AccountInfo._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ DialerDatabase.AccountInfo.ACCOUNT + " INTEGER,"
				+ DialerDatabase.AccountInfo.PASSWORD + " TEXT,"
				+ DialerDatabase.AccountInfo.CONTACTVERSION + " INTEGER DEFAULT -2,"
				+ DialerDatabase.AccountInfo.TYPE + " INTEGER,"
				+ DialerDatabase.AccountInfo.IMSI + " TEXT,"
				+ DialerDatabase.AccountInfo.GUID + " TEXT,"
				+ DialerDatabase.AccountInfo.ICCID + " TEXT"
				+ ");");

		// _id is the account number. TYPE is written only for advertisement accounts (1); the
		// other rows are user accounts (0), which getAllAccountInfoVersion(0) looks up. A version
		// not fetched yet is -1 (NetContactInfo.INIT_VERSION).
		db.execSQL("CREATE TABLE " + TABLE_ACCOUNTCONTACTINFO + " ("
				+ DialerDatabase.AccountContactInfo._ID + " INTEGER PRIMARY KEY,"
				+ DialerDatabase.AccountContactInfo.TYPE + " INTEGER DEFAULT 0,"
				+ DialerDatabase.AccountContactInfo.NAME + " TEXT,"
				+ DialerDatabase.AccountContactInfo.PHONENUMBER + " TEXT,"
				+ DialerDatabase.AccountContactInfo.MOOD + " TEXT,"
				+ DialerDatabase.AccountContactInfo.SMALLPICTURE + " BLOB,"
				+ DialerDatabase.AccountContactInfo.PICTUREURL + " TEXT,"
				+ DialerDatabase.AccountContactInfo.SPACEURL + " TEXT,"
				+ DialerDatabase.AccountContactInfo.TEXTVERSION + " INTEGER DEFAULT -1,"
				+ DialerDatabase.AccountContactInfo.SMALLPHOTOVERSION + " INTEGER DEFAULT -1,"
				+ DialerDatabase.AccountContactInfo.PHOTOVERSION + " INTEGER DEFAULT -1,"
				+ DialerDatabase.AccountContactInfo.SPACEVERSION + " INTEGER DEFAULT -1"
				+ ");");

		db.execSQL("CREATE TABLE " + TABLE_DIGITCONTACTINFO + " ("
				+ DialerDatabase.DigitContactInfo._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ DialerDatabase.DigitContactInfo.CONTACTID + " INTEGER,"
				+ DialerDatabase.DigitContactInfo.DIGITNAME + " TEXT,"
				+ DialerDatabase.DigitContactInfo.NAME + " TEXT"
				+ ");");

		db.execSQL("CREATE TABLE " + TABLE_DIGITPHONENUMBER + " ("
				+ DialerDatabase.DigitPhoneNumber._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ DialerDatabase.DigitPhoneNumber.CONTACTID + " INTEGER,"
				+ DialerDatabase.DigitPhoneNumber.PHONENUMBER + " TEXT"
				+ ");");
	}

	private void createContactTable(SQLiteDatabase db, String strTable) {
		db.execSQL("CREATE TABLE " + strTable + " ("
				+ DialerDatabase.ContactBase._ID + " TEXT PRIMARY KEY"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only version, so there is nothing to upgrade from.
	}
}
