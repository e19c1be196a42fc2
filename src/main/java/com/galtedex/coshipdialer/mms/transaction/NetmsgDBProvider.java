/*
 * Exposes the netmsg tables through a content provider: a UriMatcher maps each incoming URI to a
 * table or a single row, and query, insert, update and delete route on that code. Writes to adv
 * rows go through helpers that keep the matching account summary row in step, using one
 * transaction where both tables change, and single-item deletes also remove media files on disk.
 * After a successful write, notifyChange signals the changed URI and every collection URI, so a
 * cursor watching any table is told to reload.
 */
package com.galtedex.coshipdialer.mms.transaction;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class NetmsgDBProvider extends ContentProvider {
    private static final String TAG = "NetmsgDBProvider";

    // Authority
    public static final String AUTHORITY = "com.galtedex.coshipdialer.mms.transaction";

    /**
     * The noti URI exists only here, not in NetmsgDB.
     */
    public static final Uri NETMSG_ADV_URI = Uri.parse("content://" + AUTHORITY + "/adv");
    public static final Uri NETMSG_ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/account");
    public static final Uri NETMSG_NOTI_URI = Uri.parse("content://" + AUTHORITY + "/noti");

    /**
     * Match codes returned by sURLMatcher; the two ID codes are handled only by delete, so query,
     * insert and update reject item URIs.
     */
    private static final int NETMSG_ADV = 1;    
    private static final int NETMSG_ADV_ID = 2;
    private static final int NETMSG_ACCOUNT = 3;
    private static final int NETMSG_ACCOUNT_ID = 4;
    private static final int NETMSG_NOTI = 5;
    
    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    NetmsgDBHelper mNetmsgDBHelper;

    static {
        // "#" matches a numeric path segment only, so adv/12 maps to NETMSG_ADV_ID while adv/abc
        // matches nothing.
        sURLMatcher.addURI(AUTHORITY, "adv", NETMSG_ADV);
        sURLMatcher.addURI(AUTHORITY, "adv/#", NETMSG_ADV_ID);
        sURLMatcher.addURI(AUTHORITY, "account", NETMSG_ACCOUNT);
        sURLMatcher.addURI(AUTHORITY, "account/#", NETMSG_ACCOUNT_ID);
        sURLMatcher.addURI(AUTHORITY, "noti", NETMSG_NOTI);
    }

    @Override
    public boolean onCreate() {
        // Reuses the process-wide helper; the database file is opened later, on the first
        // getReadableDatabase call.
        mNetmsgDBHelper = NetmsgDBHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cr = null;
        
    	String tb_name = null;
        // Item URIs such as adv/5 fall to default here and get null back rather than a cursor.
        switch (sURLMatcher.match(uri)) {
	        case NETMSG_ADV:
	            tb_name = NetmsgDB.TABLE_ADV;
	            break;
	        case NETMSG_ACCOUNT:
	            tb_name = NetmsgDB.TABLE_ACCOUNT;
	            break;
	        case NETMSG_NOTI:
	            tb_name = NetmsgDB.TABLE_NOTI;
	            break;
            default:
                Log.e(TAG, "[NetmsgDBProvider] error, uri is not match, uri=" + uri);
                return cr;
        }

        SQLiteDatabase db = mNetmsgDBHelper.getReadableDatabase();
        cr = db.query(tb_name, projection, selection, selectionArgs, null,
                null, sortOrder);
        // Registers the cursor on the request URI so its observers hear when notifyChange fires
        // for that URI.
        cr.setNotificationUri(getContext().getContentResolver(), uri);

        return cr;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // rowId stays 0 for the rejected branches, which skips the id append and notification
        // below.
        long rowId = 0;
        SQLiteDatabase db = mNetmsgDBHelper.getReadableDatabase();
        switch (sURLMatcher.match(uri)) {
        	case NETMSG_ADV: {
        		rowId = InseretOneAdv(db, values);
        		break;
        	}
            // Account rows are only created as a side effect of inserting an adv, so a direct
            // insert here returns null.
            case NETMSG_ACCOUNT: {
            	Log.e(TAG, "[insert] sorry, forbid directly insert in this way, uri=" + uri);
            	uri = null;
            	break;
            }
            case NETMSG_NOTI: {
            	// SQLiteDatabase.insert returns -1 on failure, so a failed noti insert returns the
            	// original URI with no id appended and no notification.
            	rowId = db.insert(NetmsgDB.TABLE_NOTI, null, values);
            	Log.i(TAG, "[insert] insert table_noti, uri=" + uri);
                break;
            }
            default: {
            	Log.e(TAG, "[insert] insert error, uri is not match, uri=" + uri);
            	uri = null;
            	break;
            }
        }

        // Example: inserting into .../noti as new row 7 returns .../noti/7 and notifies that URI.
        if (rowId > 0){
        	uri = ContentUris.withAppendedId(uri, rowId);
        	notifyChange(uri);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        int matchId = sURLMatcher.match(uri);
        SQLiteDatabase db = mNetmsgDBHelper.getReadableDatabase();
        switch (matchId) {
        	case NETMSG_ADV: {
        		// Deletes matching adv rows with the caller's where clause; unlike the adv/# path,
        		// account summaries and media files are left unchanged.
        		count = DeleteByAccountId(db, where, whereArgs);
        		Log.e(TAG, "[delete] sorry, forbid directly delete in this way, uri=" + uri);
        		break;
        	}
	         case NETMSG_ADV_ID: {
	             // Segment 0 is "adv", segment 1 is the numeric id.
	             int id = Integer.parseInt(uri.getPathSegments().get(1));
	             count = DeleteOneAdv(db, id);
	             break;
	         }
            case NETMSG_ACCOUNT: {
            	count = db.delete(NetmsgDB.TABLE_ACCOUNT, where, whereArgs);
            	Log.e(TAG, "[delete] sorry, forbid directly delete in this way, uri=" + uri);
                break;
            }
            case NETMSG_ACCOUNT_ID: {
                // The id stays a string because account_id is a text key.
                String id = uri.getPathSegments().get(1).toString();
                count = DeleteOneAccount(db, id);
                break;
            }
            case NETMSG_NOTI: {
                count = db.delete(NetmsgDB.TABLE_NOTI, where, whereArgs);
                break;
            }
            default: {
            	Log.e(TAG, "[delete] delete error, uri is not match, uri=" + uri);
            	break;
            }
        }
        // Unmatched URIs leave count at 0, so nothing is notified.
        if (count > 0){
        	notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        String tb_name = "";

        // Only collection URIs can be updated; the caller's where clause picks the rows, and
        // account summaries are not recomputed here.
        switch (sURLMatcher.match(uri)) {
            case NETMSG_ADV:
                tb_name = NetmsgDB.TABLE_ADV;
                break;
            case NETMSG_ACCOUNT:
                tb_name = NetmsgDB.TABLE_ACCOUNT;
                break;
            case NETMSG_NOTI:
                tb_name = NetmsgDB.TABLE_NOTI;
                break;
            default:
                Log.e(TAG, "[NetmsgDBProvider] update error, uri is not match, uri=" + uri);
                return 0;
        }
        
        SQLiteDatabase db = mNetmsgDBHelper.getReadableDatabase();
        int count = db.update(tb_name, values, where, whereArgs);
        if (count > 0){
        	notifyChange(uri);
        }
        return count;
    }
    
    /**
     * Notifies the given URI and then each collection URI it does not equal. Example: after
     * deleting adv/5, observers of adv/5, adv, account and noti are all notified; after an update
     * on .../adv, adv is signalled once and account and noti follow.
     */
    private void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        if( !NETMSG_ADV_URI.toString().equals(uri.toString()) ){
            cr.notifyChange(NETMSG_ADV_URI, null);
        }
        if( !NETMSG_ACCOUNT_URI.toString().equals(uri.toString()) ){
            cr.notifyChange(NETMSG_ACCOUNT_URI, null);
        }
        if( !NETMSG_NOTI_URI.toString().equals(uri.toString()) ){
            cr.notifyChange(NETMSG_NOTI_URI, null);
        }
    }
    
    /**
     * Runs the caller's where clause against table_adv as is and returns the number of rows
     * removed.
     */
    private int DeleteByAccountId(SQLiteDatabase db, String where, String[] whereArgs){
    	return db.delete(NetmsgDB.TABLE_ADV, where, whereArgs);	    	
    }

    /**
     * Reads the adv's account id and content path before deleting the row, because both are gone
     * afterwards; then refreshes that account's summary and removes the files at the content path.
     * Returns 0 when no row has this id or the query fails.
     */
    private int DeleteOneAdv(SQLiteDatabase db, int advID){
    	String accountID = "";
    	String advRootPath = "";
    	int count = 0;
    	Cursor cursor = null;
    	try{
            String whereClause = NetmsgDB.ADV_ID + "=" + advID;
            String[] columns={NetmsgDB.ADV_ACCOUNT_ID, NetmsgDB.ADV_CONTENT};
            cursor = db.query(NetmsgDB.TABLE_ADV, columns, whereClause,null,null,null,null);
            // An id with no row leaves accountID and advRootPath empty, so both follow-up steps
            // below are skipped.
            if(cursor != null && cursor.moveToFirst()){
                accountID = cursor.getString(0);
                advRootPath = cursor.getString(1);
                count = db.delete(NetmsgDB.TABLE_ADV, whereClause, null);
                Log.i(TAG, "[DeleteOneAdv] delete adv, advID=" + advID + ", count=" + count +
                	", accountID=" + accountID + ", path=" + advRootPath);
            }	    		
    	}
    	catch(Exception e){
    		Log.e(TAG, "[DeleteOneAdv] delete adv error, e=" + e);
    	}
    	finally{
    		if(cursor != null)
    			cursor.close();
    	}
    	
    	// Runs after the cursor is closed; UpdateAccount opens its own transaction for the summary
    	// change.
    	if(TextUtils.isEmpty(accountID) == false){
    		Log.e(TAG, "[DeleteOneAdv] update related account info, advID=" + advID +
        			", accountID=" + accountID);
    		UpdateAccount(db, accountID);
    	}
    	
    	if(TextUtils.isEmpty(advRootPath) == false){
    		Log.i(TAG, "[DeleteOneAdv] delete adv files, advID=" + advID + ", path=" + advRootPath);
        	MmsModule.CommonMethods.DeleteFiles(advRootPath);
    	}
    	
    	return count;
    }
    
    /**
     * Brings one account row in line with its remaining adv rows inside a transaction; any error
     * skips setTransactionSuccessful, so endTransaction rolls back both the delete and the update.
     */
    private void UpdateAccount(SQLiteDatabase db, String accountID){
		db.beginTransaction();
		try{
	    	// if all the adv message of the account deleted, then delete the account
	    	int deletecount = db.delete(NetmsgDB.TABLE_ACCOUNT, 
				NetmsgDB.ACCOUNT_ID + " = ? AND "
				+ NetmsgDB.ACCOUNT_ID +" NOT IN "
				+ "          (SELECT " +NetmsgDB.ADV_ACCOUNT_ID+ " FROM " + NetmsgDB.TABLE_ADV + ")",
				new String[]{accountID});
	    	
	    	// if the account exist after deletion, then update the account info 
	    	if(deletecount <= 0) {
			// Recomputes the count, the latest title and time (newest adv_time wins) and the read
			// flag, which is 1 only when no adv of the account has adv_read = 0. Example: three
			// advs with read flags 1, 0, 1 give count 3 and read 0. All five placeholders are
			// bound to accountID in order.
			db.execSQL("  UPDATE " + NetmsgDB.TABLE_ACCOUNT +
				"  SET  " + NetmsgDB.ACCOUNT_MSG_COUNT + "=   " +
				"    (SELECT COUNT(" + NetmsgDB.ADV_ID + ") FROM " + NetmsgDB.TABLE_ADV +
				"     WHERE " + NetmsgDB.ADV_ACCOUNT_ID +"=?)" +

				"," + NetmsgDB.ACCOUNT_MSG_LATEST_TITLE + " =   " +
				"    (SELECT " + NetmsgDB.ADV_TITLE +" FROM " + NetmsgDB.TABLE_ADV +
				"     WHERE " + NetmsgDB.ADV_ACCOUNT_ID +"=?" +
				" ORDER BY "+ NetmsgDB.ADV_TIME + " DESC LIMIT 1) " +

				"," + NetmsgDB.ACCOUNT_MSG_LATEST_TIME + " =   " +
				"    (SELECT " + NetmsgDB.ADV_TIME +" FROM " + NetmsgDB.TABLE_ADV +
				"     WHERE " + NetmsgDB.ADV_ACCOUNT_ID +"=?" +
				" ORDER BY " + NetmsgDB.ADV_TIME + " DESC LIMIT 1) " +

                		"," + NetmsgDB.ACCOUNT_MSG_READ + " =  " +
				"   CASE (SELECT COUNT(" + NetmsgDB.ADV_READ + ") FROM " + NetmsgDB.TABLE_ADV +
				" WHERE " + NetmsgDB.ADV_READ + "=0" + " AND "
				+ NetmsgDB.ADV_ACCOUNT_ID +"=?)" +
                		"    WHEN 0 THEN 1 ELSE 0 END " +

                		" WHERE " + NetmsgDB.ACCOUNT_ID + "=?;",
				new Object[]{accountID, accountID, accountID, accountID, accountID});
	    	}		
	    	// Reached only when the delete and, if it ran, the update both succeeded.
	    	db.setTransactionSuccessful();
		}
    	catch(Throwable e){
    		Log.e(TAG, "[UpdateAccount] update account table error, e=" + e);
    	}
	    finally{
	    	db.endTransaction();
	    }
    }
    
    /**
     * Deletes an account row and all of its adv rows in one transaction, then removes the folder
     * holding the account's media. The folder is the first adv's content path with its last
     * segment cut off: "/data/x/1/pic.jpg" gives "/data/x/1". Returns the number of account rows
     * deleted, or 0 on error.
     */
    private int DeleteOneAccount(SQLiteDatabase db, String accountID){
    	String rootpath = "";
    	int count= 0;
    	Cursor cursor = null;
    	db.beginTransaction();
    	try{
    		String[] columns={NetmsgDB.ADV_CONTENT};
    		String where = NetmsgDB.ADV_ACCOUNT_ID + "=" + accountID;
    		// The trailing "1" is the LIMIT, so only one adv is read to find the folder.
    		cursor = db.query(NetmsgDB.TABLE_ADV, columns, where, null, null, null, null, "1");
    		if(cursor != null && cursor.moveToFirst()){
    			 rootpath = cursor.getString(0);
    			 int index = rootpath.lastIndexOf('/');
    			 rootpath = rootpath.substring(0, index);
        		 Log.i(TAG, "[DeleteOneAccount] query folder of the account, accountID=" + accountID
        				 + ", path=" + rootpath);
    		}

    		String whereClause1 = NetmsgDB.ACCOUNT_ID + "=" + accountID;
    		count = db.delete(NetmsgDB.TABLE_ACCOUNT, whereClause1, null);
    		Log.i(TAG, "[DeleteOneAccount] delete account, accountID=" + accountID + ", count=" + count);
    		String whereClause2 = NetmsgDB.ADV_ACCOUNT_ID + "=" + accountID;
    		int c = db.delete(NetmsgDB.TABLE_ADV, whereClause2, null);
    		Log.i(TAG, "[DeleteOneAccount] delete related adv of the account, count=" + c);
    		// Both deletes commit together, or on any throwable neither does.
    		db.setTransactionSuccessful();
    	}
    	catch(Throwable e){
    		Log.e(TAG, "[DeleteOneAccount] error, e=" + e);
    	}
    	finally{
    		if(cursor != null){
    			cursor.close();	
    		}
    		db.endTransaction();
    	}
    	
    	// File removal happens after the transaction ends, and only when an adv supplied a path.
    	if(TextUtils.isEmpty(rootpath) == false){
    		Log.i(TAG, "[DeleteOneAdv] delete account files, accountID=" + accountID + ", path=" + rootpath);
        	MmsModule.CommonMethods.DeleteFiles(rootpath);
    	}
    	
    	return count;
    }
    
   /**
    * Inserts one adv and upserts its account summary in one transaction; returns the new row id,
    * or 0 when anything throws, in which case the adv insert is rolled back too.
    */
   private long InseretOneAdv(SQLiteDatabase db,ContentValues values){
		long rowid = 0;
		Cursor cursor = null; 
		db.beginTransaction();
		try{
			rowid = db.insert(NetmsgDB.TABLE_ADV, null, values);
			String accountID = values.getAsString(NetmsgDB.ADV_ACCOUNT_ID);
			String[] accountArgs = new String[]{String.valueOf(accountID)};

			cursor = db.query(NetmsgDB.TABLE_ACCOUNT, new String[]{NetmsgDB.ACCOUNT_MSG_COUNT}, 
				NetmsgDB.ACCOUNT_ID + "=?", accountArgs, null, null, null);
			// An existing account gets its count raised by one, e.g. 3 to 4, its latest title and
			// time replaced by this adv's, and its read flag cleared to 0; a new account starts
			// with count 1 and the same fields.
			boolean exist = (cursor.getCount() > 0 ? true:false);	
			ContentValues cv = new ContentValues();
			if(exist){
				cursor.moveToFirst();
				int count = cursor.getInt(0);
				cv.put(NetmsgDB.ACCOUNT_MSG_LATEST_TITLE, values.getAsString(NetmsgDB.ADV_TITLE));
				cv.put(NetmsgDB.ACCOUNT_MSG_LATEST_TIME, values.getAsLong(NetmsgDB.ADV_TIME));
				cv.put(NetmsgDB.ACCOUNT_MSG_COUNT, count + 1);
				cv.put(NetmsgDB.ACCOUNT_MSG_READ, 0);
				db.update(NetmsgDB.TABLE_ACCOUNT, cv, NetmsgDB.ACCOUNT_ID + "=?", accountArgs);
			}
			else{
				cv.put(NetmsgDB.ACCOUNT_ID, accountID);
				cv.put(NetmsgDB.ACCOUNT_MSG_LATEST_TITLE, values.getAsString(NetmsgDB.ADV_TITLE));
				cv.put(NetmsgDB.ACCOUNT_MSG_LATEST_TIME, values.getAsLong(NetmsgDB.ADV_TIME));
				cv.put(NetmsgDB.ACCOUNT_MSG_COUNT, 1);
				cv.put(NetmsgDB.ACCOUNT_MSG_READ, 0);
				db.insert(NetmsgDB.TABLE_ACCOUNT, null, cv);
			}
			db.setTransactionSuccessful();
		}
		catch(Throwable e){
			Log.e(TAG, "[InseretOneAdv] sql error, e=" + e);
			rowid = 0;
		}
		finally{
			if(cursor != null){
				cursor.close();
			}		
			db.endTransaction();
		}
		return rowid;	
   }

    
}
