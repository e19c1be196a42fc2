/*
 * Lists the refusal replies stored in the information provider in sortKey order, and lets the user
 * add, rename and delete them. Each change goes straight to the provider through the content
 * resolver. loadRefuses then reads the whole table again into mRefuses, the list RefuseAdapter
 * draws from, so the screen shows what the provider holds rather than a patched copy. Update and
 * delete pick their row by its _id.
 */
package com.galtedex.coshipdialer.settings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The replies offered when a call is refused, kept in the information provider's call_refuse
 * table: add a reply, change one by tapping it, delete one with its delete icon.
 */
public class RefuseSetting extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * The table that every query, insert, update and delete on this screen uses.
	 */
	public static final Uri REFUSE_URI = Uri
			.parse("content://com.galtedex.coshipdialer.information/call_refuse");
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_CONTENT = "content";
	private static final String COLUMN_VALUE = "value";
	/**
	 * Stored as text; loadRefuses parses it back into an int.
	 */
	private static final String COLUMN_SORT_KEY = "sortKey";

	private EditText mRefuseEdit;
	private ListView mRefuseList;
	private RefuseAdapter mAdapter;
	/**
	 * Filled only by loadRefuses, in sortKey order; adapter positions index straight into it.
	 */
	private final List<Refuse> mRefuses = new ArrayList<Refuse>();

	/**
	 * One provider row; value is read but not shown on this screen.
	 */
	static class Refuse {
		long id;
		String content;
		String value;
		int sortKey;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refuse_setting);

		mRefuseEdit = (EditText) findViewById(R.id.refuse_edit);
		Button add = (Button) findViewById(R.id.refuse_add);
		add.setOnClickListener(this);
		mRefuseList = (ListView) findViewById(R.id.refuse_list);
		mAdapter = new RefuseAdapter();
		mRefuseList.setAdapter(mAdapter);
		mRefuseList.setOnItemClickListener(this);
		// mAdapter must be set before this call, since loadRefuses ends with notifyDataSetChanged.
		loadRefuses();
	}

	private void loadRefuses() {
		mRefuses.clear();
		Cursor cursor = getContentResolver().query(REFUSE_URI,
				new String[] { COLUMN_ID, COLUMN_CONTENT, COLUMN_VALUE, COLUMN_SORT_KEY }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Refuse refuse = new Refuse();
					refuse.id = cursor.getLong(0);
					refuse.content = cursor.getString(1);
					refuse.value = cursor.getString(2);
					try {
						// A null or non-numeric sortKey makes parseInt throw, and the row sorts as
						// 0, e.g. a row keyed "x" lands among the rows keyed 0.
						refuse.sortKey = Integer.parseInt(cursor.getString(3));
					} catch (Exception e) {
						refuse.sortKey = 0;
					}
					mRefuses.add(refuse);
				}
			} finally {
				cursor.close();
			}
		}
		// Ascending by sortKey; Collections.sort is stable, so rows with equal keys keep the
		// provider's order.
		Collections.sort(mRefuses, new Comparator<Refuse>() {
			@Override
			public int compare(Refuse lhs, Refuse rhs) {
				return lhs.sortKey < rhs.sortKey ? -1 : (lhs.sortKey == rhs.sortKey ? 0 : 1);
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.refuse_add) {
			String content = mRefuseEdit.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(this, R.string.toast_refuse_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			// One above the highest key, or 0 when the list is empty: keys 0, 1 and 4 give 5, so a
			// new reply goes last.
			int sortKey = 0;
			for (Refuse refuse : mRefuses) {
				sortKey = Math.max(sortKey, refuse.sortKey + 1);
			}
			ContentValues values = new ContentValues();
			values.put(COLUMN_CONTENT, content);
			values.put(COLUMN_VALUE, "");
			values.put(COLUMN_SORT_KEY, String.valueOf(sortKey));
			getContentResolver().insert(REFUSE_URI, values);
			mRefuseEdit.setText("");
			Toast.makeText(this, R.string.toast_refuse_success, Toast.LENGTH_SHORT).show();
			// Reloads so that the new row appears with the _id the provider gave it.
			loadRefuses();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The captured refuse's id, not the position, picks the row to update, so the dialog still
		// targets the same reply after a reload.
		final Refuse refuse = mRefuses.get(position);
		final EditText edit = new EditText(this);
		edit.setText(refuse.content);
		// Puts the cursor after the existing text.
		edit.setSelection(edit.getText().length());
		new AlertDialog.Builder(this)
				.setTitle(R.string.edit_refuse_title)
				.setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String content = edit.getText().toString().trim();
						// The positive button closes the dialog anyway, so a reply emptied here
						// just leaves the row unchanged.
						if (TextUtils.isEmpty(content)) {
							Toast.makeText(RefuseSetting.this, R.string.toast_refuse_empty,
									Toast.LENGTH_SHORT).show();
							return;
						}
						ContentValues values = new ContentValues();
						values.put(COLUMN_CONTENT, content);
						// Only the content changes; sortKey stays, so the reply keeps its place in
						// the list.
						getContentResolver().update(REFUSE_URI, values, COLUMN_ID + " = ?",
								new String[] { String.valueOf(refuse.id) });
						loadRefuses();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Reached from a row's delete icon, not from a list item click.
	 */
	private void confirmDelete(final Refuse refuse) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.delete_refuse_title)
				.setMessage(refuse.content)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getContentResolver().delete(REFUSE_URI, COLUMN_ID + " = ?",
								new String[] { String.valueOf(refuse.id) });
						loadRefuses();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private class RefuseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRefuses.size();
		}

		@Override
		public Object getItem(int position) {
			return mRefuses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mRefuses.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the text and the delete listener are set again on every call
			// for the reply now at this position.
			if (convertView == null) {
				convertView = LayoutInflater.from(RefuseSetting.this).inflate(R.layout.refuse_item,
						parent, false);
			}
			final Refuse refuse = mRefuses.get(position);
			TextView text = (TextView) convertView.findViewById(R.id.refuse_text);
			text.setText(refuse.content);
			ImageView delete = (ImageView) convertView.findViewById(R.id.refuse_delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(refuse);
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below, so the analytics agent can time the screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
