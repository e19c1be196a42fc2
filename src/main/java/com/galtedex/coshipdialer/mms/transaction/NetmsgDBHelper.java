/*
 * Opens and versions the netmsg SQLite database, creating the adv, account and noti tables on
 * first use and rebuilding the noti table when upgrading from version 1. Callers share one helper
 * through getInstance, which the provider calls in its onCreate. Each table builder runs a single
 * CREATE TABLE statement assembled from the NetmsgDB column names and logs, rather than rethrows,
 * any failure.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NetmsgDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "NetmsgDBHelper";
    static final String DATABASE_NAME = "netmsg.db";
    /**
     * Raising this number makes the platform call onUpgrade on existing databases with the old and
     * new numbers.
     */
    static final int DATABASE_VERSION = 2;
    private static NetmsgDBHelper sInstance = null;
    
    public NetmsgDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each builder catches its own exception, so one failed table does not stop the next one
        // from being created.
        CreateTableAdv(db);      
        CreateTableAccount(db);
        CreateTableNoti(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Only a move from version 1 is handled: the noti table is dropped, losing its rows, and
    	// created afresh, while adv and account data are kept; any other version pair leaves the
    	// schema unchanged.
    	if (oldVersion == 1 && newVersion >= 2) {
			db.execSQL("DROP TABLE IF EXISTS table_noti");
			Log.i(TAG, "[onUpgrade] upgrade database, " + "oldversion=" + oldVersion + ", newVersion=" + newVersion);
			CreateTableNoti(db);
		}    	
    }
  
    /**
     * Lazily creates one shared helper; synchronized so concurrent first calls cannot build two.
     * The context from the first call is the one kept, and contexts passed later are ignored.
     */
    public static synchronized NetmsgDBHelper getInstance(Context context){
        if(sInstance==null){
        	sInstance = new NetmsgDBHelper(context);
        }
        return sInstance;
    }
    
    private void CreateTableAdv(SQLiteDatabase db){
        StringBuilder sb = new StringBuilder();
        // adv_id autoincrements, so ids of deleted rows are not handed out again; adv_account_id
        // is text to match the account table's key.
        sb.append(" CREATE TABLE " + NetmsgDB.TABLE_ADV + " ("  
                + NetmsgDB.ADV_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + NetmsgDB.ADV_ACCOUNT_ID + " TEXT" + ", "
                + NetmsgDB.ADV_TITLE + " TEXT" + ", "
                + NetmsgDB.ADV_TYPE + " INTEGER" + ", " 
                + NetmsgDB.ADV_CONTENT + " TEXT" + ", " 
                + NetmsgDB.ADV_TIME + " INTEGER" + ", " 
                + NetmsgDB.ADV_READ + " INTEGER" + ", "
                + NetmsgDB.ADV_EX1 + " TEXT" + ", "
                + NetmsgDB.ADV_EX2 + " TEXT"
                + ");");
        
        try{
        	db.execSQL(sb.toString());
        }
        catch(Exception e){
            Log.e(TAG, "[CreateTableAdv] create table failed");
            e.printStackTrace();	
        }
    }
    
    private void CreateTableAccount(SQLiteDatabase db){
		StringBuilder sb = new StringBuilder();
		// account_id is a text primary key, so inserting a second row with the same id fails; the
		// provider updates an existing row instead.
		sb.append(" CREATE TABLE " + NetmsgDB.TABLE_ACCOUNT + " ("
				+ NetmsgDB.ACCOUNT_ID + " TEXT PRIMARY KEY" + ", "
				+ NetmsgDB.ACCOUNT_NAME + " TEXT" + ", "
				+ NetmsgDB.ACCOUNT_PIC + " BLOB" + ", "
				+ NetmsgDB.ACCOUNT_MSG_LATEST_TITLE + " TEXT" + ", "
				+ NetmsgDB.ACCOUNT_MSG_LATEST_TIME + " INTEGER" + ", "
				+ NetmsgDB.ACCOUNT_MSG_COUNT + " INTEGER" + ", "
				+ NetmsgDB.ACCOUNT_MSG_READ + " INTEGER" + ", "
				+ NetmsgDB.ACCOUNT_EX1 + " TEXT" + ", "
				+ NetmsgDB.ACCOUNT_EX2 + " TEXT"
				+ ");");

		try {
			db.execSQL(sb.toString());
		} catch (Exception e) {
			Log.e(TAG, "[CreateTableAccount] create table failed");
			e.printStackTrace();
		}
    }
    
    private void CreateTableNoti(SQLiteDatabase db){
		StringBuilder sb = new StringBuilder();
		// Same layout pattern as table_adv, without a link to an account.
		sb.append(" CREATE TABLE " + NetmsgDB.TABLE_NOTI + " ("
				+ NetmsgDB.NOTI_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"+ ", "
				+ NetmsgDB.NOTI_TYPE + " INTEGER"+ ", "
				+ NetmsgDB.NOTI_CONTENT + " TEXT"+ ", "
				+ NetmsgDB.NOTI_READ + " INTEGER"+ ", "
				+ NetmsgDB.NOTI_TIME + " INTEGER"+ ", "
				+ NetmsgDB.NOTI_EX1 + " TEXT"+ ", "
				+ NetmsgDB.NOTI_EX2 + " TEXT"
				+ ");");
			
		try{
			db.execSQL(sb.toString());
		}
		catch(Exception e){
			Log.e(TAG, "[CreateTableNoti] create table failed");
			e.printStackTrace();	
		}
    }
    
    private void CreateTriggers(SQLiteDatabase db){
    	try{
        	StringBuilder sb = new StringBuilder();
        	sb.append("CREATE TRIGGER test1 AFTER INSERT ON table_msg"
        			+ " BEGIN "
        			+ " INSERT INTO table_thread (thread_count) "
        			+ " VALUES(1);"
        			+ " END;");
            db.execSQL(sb.toString());
    	}
    	catch(Exception e){
            Log.e(TAG, "CreateTriggers failed");
            e.printStackTrace();
    	}
    }
}
