/*
 * Runs an asynchronous LIKE query on the SMS store each time the search text changes, and shows
 * the rows in a cursor-backed list. Each row shows the contact name, the body without its free
 * prefix and with matches in red, and the time; a tap opens the conversation. Each query carries
 * its own text as its cookie, and a result whose cookie no longer equals mQuery is closed and
 * dropped, so only the latest search reaches the list. Subclasses can swap the store, selection,
 * layout, name and open action, but the adapter reads the fixed COLUMN_ indices, so any projection
 * must keep that order.
 */
package com.galtedex.coshipdialer.mms;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.transaction.Telephony;
import com.galtedex.coshipdialer.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * Finds messages of the phone's store by their text, newest first, as the user types. A result
 * opens its conversation at that message (extra "select_id").
 */
public class SearchMmsAct extends Activity implements Contact.UpdateListener {
	private static final int SEARCH_TOKEN = 1;

	/**
	 * The COLUMN_ constants below index into this order, so the two must change together.
	 */
	protected static final String[] PROJECTION = { "_id", "thread_id", "address", "body", "date" };
	protected static final int COLUMN_ID = 0;
	protected static final int COLUMN_THREAD_ID = 1;
	protected static final int COLUMN_ADDRESS = 2;
	protected static final int COLUMN_BODY = 3;
	protected static final int COLUMN_DATE = 4;

	private EditText mSearchText;
	private TextView mEmptyV;
	private ResultAdapter mAdapter;
	private AsyncQueryHandler mQueryHandler;
	/**
	 * Trimmed text of the latest search, empty when there is none; results are checked against it
	 * and it is the text that gets highlighted.
	 */
	private String mQuery = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		mSearchText = (EditText) findViewById(R.id.search_text);
		mEmptyV = (TextView) findViewById(R.id.empty);
		ListView list = (ListView) findViewById(R.id.list);
		mAdapter = new ResultAdapter(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) mAdapter.getItem(position);
				openResult(c);
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// Stale results, and results that arrive after finish, are closed here because the
				// adapter never takes them.
				if (isFinishing() || !mQuery.equals(cookie)) {
					if (cursor != null) {
						cursor.close();
					}
					return;
				}
				// changeCursor also closes the previous cursor.
				mAdapter.changeCursor(cursor);
				// The empty notice appears only for a finished search with no rows; a null cursor
				// also counts as empty.
				mEmptyV.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		};
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString().trim());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// While the activity is resumed, contact updates redraw the rows through onUpdate.
		Contact.addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Contact.removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the current cursor.
		mAdapter.changeCursor(null);
	}

	@Override
	public void onUpdate(Contact updated) {
		// The refresh is posted to the UI thread, where adapter changes must run.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void search(String text) {
		mQuery = text;
		// Cancels a pending query for earlier text; a result that was already delivered is still
		// filtered by its cookie.
		mQueryHandler.cancelOperation(SEARCH_TOKEN);
		if (TextUtils.isEmpty(text)) {
			mAdapter.changeCursor(null);
			mEmptyV.setVisibility(View.GONE);
			return;
		}
		// Escapes the escape character and both LIKE wildcards so that the text matches literally;
		// for example, 50%_off becomes %50\%\_off%.
		String like = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		// The raw text is passed as the cookie, and rows come back newest first.
		mQueryHandler.startQuery(SEARCH_TOKEN, text, searchUri(), projection(), selection(), new String[] { like },
				"date DESC");
	}

	/** The store searched: the phone's SMS. */
	protected Uri searchUri() {
		return Telephony.Sms.CONTENT_URI;
	}

	protected String[] projection() {
		return PROJECTION;
	}

	/** Text like the one argument, drafts left out. */
	protected String selection() {
		return "body LIKE ? ESCAPE '\\' AND type!=" + Telephony.Sms.MESSAGE_TYPE_DRAFT;
	}

	/** The row layout; it shows contact_name, mms_info and mms_time. */
	protected int itemLayout() {
		return R.layout.search_item;
	}

	/** Who the message is with. */
	protected String nameOf(Cursor c) {
		String address = c.getString(COLUMN_ADDRESS);
		return TextUtils.isEmpty(address) ? "" : Contact.get(address, false).getName();
	}

	/** Opens the conversation of the result at its message. */
	protected void openResult(Cursor c) {
		Intent intent = new Intent(this, ConversationNew.class);
		intent.putExtra(ConversationNew.KEY_LONG_THREAD_ID, c.getLong(COLUMN_THREAD_ID));
		intent.putExtra("select_id", c.getLong(COLUMN_ID));
		intent.putExtra(ConversationNew.KEY_INT_FROM, ConversationNew.FROM_MMS_SEARCH);
		startActivity(intent);
	}

	/** The text with the words searched for in red. */
	private CharSequence highlight(String text) {
		SpannableString span = new SpannableString(text);
		if (!TextUtils.isEmpty(mQuery)) {
			String lower = text.toLowerCase();
			String q = mQuery.toLowerCase();
			// Matching is case-insensitive and non-overlapping, because each search resumes after
			// the previous match; "aa" in "aaaa" marks 0–2 and 2–4.
			for (int i = lower.indexOf(q); i >= 0; i = lower.indexOf(q, i + q.length())) {
				span.setSpan(new ForegroundColorSpan(Color.RED), i, i + q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}

	private class ResultAdapter extends CursorAdapter {
		ResultAdapter(Context context) {
			// Starts with no cursor and no auto-requery; cursors come only from the query handler.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(itemLayout(), parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(R.id.contact_name)).setText(nameOf(cursor));
			String raw = cursor.getString(COLUMN_BODY);
			// The free prefix is stripped before highlighting, so match positions refer to the
			// text shown.
			String body = raw == null ? "" : MessUtil.removeMsgPrefix(raw).toString();
			((TextView) view.findViewById(R.id.mms_info)).setText(highlight(body));
			((TextView) view.findViewById(R.id.mms_time)).setText(Utils.formetTime(getResources(),
					cursor.getLong(COLUMN_DATE)));
		}
	}
}
