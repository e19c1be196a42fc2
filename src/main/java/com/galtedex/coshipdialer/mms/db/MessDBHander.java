/*
 * Reads, adds and deletes saved text phrases in the mess_phrase table through one shared
 * MessDatabaseHelper. getInstance builds the single instance on its first call and keeps the
 * helper made with that context; contexts passed later are ignored. Each method asks the helper
 * for a database on every call.
 */
package com.galtedex.coshipdialer.mms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtedex.coshipdialer.mms.SelectPhraseAct;

import java.util.ArrayList;
import java.util.List;

public class MessDBHander {
	private static MessDBHander instance;
	private MessDatabaseHelper dbHelper;

	private MessDBHander(Context context) {
		dbHelper = new MessDatabaseHelper(context);
	}

	/**
	 * synchronized so two threads cannot both see null and build two helpers.
	 */
	public static synchronized MessDBHander getInstance(Context context) {
		if (instance == null) {
			instance = new MessDBHander(context);
		}
		return instance;
	}

	void open(Context context) {

	}

	public List<SelectPhraseAct.Phrase> findAllPhrase(int cate) {
		List<SelectPhraseAct.Phrase> plist = new ArrayList<SelectPhraseAct.Phrase>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = {MessDatabaseHelper._ID,
				MessDatabaseHelper.PTEXT,
				MessDatabaseHelper.CATE
				};
		String wh = MessDatabaseHelper.CATE + "= ? ";
		String[] args = {""+cate};
		Cursor cur = db.query(MessDatabaseHelper.TABLE_PHRASE, columns, wh, args, null, null, null);
		
		if (cur.getCount() > 0) {

			while (cur.moveToNext()) {
				// Column 1 is the text and column 0 the id, matching the order in columns; the
				// category comes from the argument, not the row.
				SelectPhraseAct.Phrase p = new SelectPhraseAct.Phrase(cur.getString(1),cate);
				p.setId(cur.getInt(0));
				plist.add(p);
			}
		}
		cur.close();
		return plist;
	}
	
	public int deletePhrase(int id) {
		List<SelectPhraseAct.Phrase> plist = new ArrayList<SelectPhraseAct.Phrase>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String whereClause = MessDatabaseHelper._ID + "= ? ";	
		String[] whereArgs = {""+id};	
		// Returns the number of rows removed, 0 when no phrase has that id.
		int result = db.delete(MessDatabaseHelper.TABLE_PHRASE, whereClause,	whereArgs);
		return result;
	}
	
	public int insertPhrase(SelectPhraseAct.Phrase p) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Category is stored as 1 whatever the phrase holds, so findAllPhrase(1) lists every
			// inserted phrase.
			values.put(MessDatabaseHelper.CATE, 1);
			values.put(MessDatabaseHelper.PTEXT, p.getText());
		long id = db.insert(MessDatabaseHelper.TABLE_PHRASE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so -1 here means nothing was saved.
		return (int) id;
	}
	
}
