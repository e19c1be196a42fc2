/*
 * Shows a list of conversations of one type, set by the launching intent's "type" extra, and lets
 * the user start a new conversation by picking contacts. Every onResume and every change reported
 * under the thread content URI starts an asynchronous query through BackgroundQueryHandler. When
 * the query completes, the cursor rows are copied into Conv objects held by GroupAdapter and the
 * cursor is closed. Tapping the add bar or icon opens a contact picker; on RESULT_OK a worker
 * thread resolves the selected ids into a ContactList and passes them to
 * Group.getOrCreateThreadId, reporting failures back to the main thread through mh.
 */
package com.galtedex.coshipdialer.mms.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
import com.galtedex.coshipdialer.group.Conv;
import com.galtedex.coshipdialer.group.Group;
import com.galtedex.coshipdialer.mms.ContactList;
import com.galtedex.coshipdialer.mms.LogD;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.JoinBitmaps;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConvListActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for the contact picker, checked only in onActivityResult.
	 */
	private static final int REQ_SEL_ECALL_PHONE = 0X100;

	/**
	 * Message code posted to mh when creating a conversation fails; its value equals other 0x100
	 * constants, but each is used in a separate channel (request codes, Handler what values, query
	 * tokens).
	 */
	protected static final int what_create_th_error = 0X100;

	private static final boolean LogDebug = true;

	private static final String TAG = ConvListActivity.class.getSimpleName();

	/**
	 * Delay in milliseconds before the progress dialog appears, so picks that finish within a
	 * second never show it.
	 */
	private static final int _1000 = 1000;

	ListView mGroupListV;

	private GroupAdapter madapter;

	/**
	 * Avatar bitmaps decoded once in onCreate and joined into every row's icon by getView.
	 */
	ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();

	private BackgroundQueryHandler mbackQueryhandler;

	public static final int THread_LIST_QUERY_TOKEN = 0X100;

	/**
	 * Column positions in ALL_THREADS_PROJECTION; each must match the array order, e.g. cindx_name
	 * is 0xB = 11, the "name" entry.
	 */
	public static final int cindx_id = 0X0;

	public static final int cindx_createtime = 0X1;

	public static final int cindx_updatetime = 0X2;

	public static final int cindx_msgcount = 0X3;

	public static final int cindx_recipient_ids = 0X4;

	public static final int cindx_snippet = 0X5;

	public static final int cindx_snippet_cs = 0X6;

	public static final int cindx_read = 0X7;

	public static final int cindx_error = 0X8;

	public static final int cindx_sid = 0X9;

	public static final int cindx_convtype = 0XA;

	public static final int cindx_name = 0XB;

	public static final int cindx_ownerid = 0XC;

	public static final int cindx_capacity = 0XD;

	public static final int cindx_mute = 0XE;

	/**
	 * All the threads should be shown in the thread list
	 */
	public static final Uri ALL_THREADS__URI = QThread.CONTENT_URI
			.buildUpon().appendQueryParameter("simple", "true").build();

	/**
	 * Columns requested by startThreadQuery; reordering this array requires updating the cindx
	 * constants.
	 */
	public static final String[] ALL_THREADS_PROJECTION = {
			"_id", // 0
			"createtime", // 1
			"updatetime", // 2
			"msgcount", // 3
			"recipient_ids", // 4
			"snippet", // 5
			"snippet_cs", // 6
			"read", // 7
			"error", // 8
			"sid", // 9
			"convtype", // 10
			"name", // 11
			"ownerid", // 12
			"capacity", // 13
			"mute" // 14
	};

	/**
	 * Conversation type from the "type" extra, default 1; types 1 and 2 need more than one contact
	 * and cannot be opened from the list, type 0 needs one contact and opens MessageListAct.
	 */
	private int mContype;

	private ImageView addv;

	private TextView hintv;

	/**
	 * Written by the worker thread in processPickResultAll.
	 */
	protected ContactList clist;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_list_activity);

		Log.d(TAG, "====oncreate------");

		intiv();
		mContype = getIntent().getIntExtra("type", 1);
		Log.d(TAG, "====oncreate------" + mContype);

		// Must exist before startQuery runs in onResume; AsyncQueryHandler delivers results on the
		// thread that created it, here the main thread, so the adapter is updated on the UI
		// thread.
		mbackQueryhandler = new BackgroundQueryHandler(getContentResolver());
		if (mContype == 2) {
			hintv.setText(R.string.creat_group_chat);
		} else if (mContype == 1) {
			hintv.setText(R.string.creat_group_incall);
		} else {
			hintv.setText(R.string.app_name);
		}

		// Nine bitmaps are added; the first four are distinct drawables and the last five repeat
		// them.
		mBmps.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_head01));
		mBmps.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_head02));
		mBmps.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_head03));
		mBmps.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_head04));

		mBmps.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_head01));
		mBmps.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_head01));
		mBmps.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_head02));
		mBmps.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_head03));
		mBmps.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_head04));

		// Sets the adapter and registers the content observer, so the list has a target before the
		// first query in onResume.
		intiListV();
	}

	private void intiv() {
		mGroupListV = (ListView) findViewById(R.id.group_list);

		LinearLayout addbar = (LinearLayout) findViewById(R.id.addtopbar);
		addv = (ImageView) findViewById(R.id.addgroup);
		hintv = (TextView) findViewById(R.id.addhint);

		addbar.setOnClickListener(this);
		addv.setOnClickListener(this);

	}

	public void onClick(View v) {
		Log.d(TAG, "=======onClick toadd======");
		toSelectContactList();
	}

	private void toSelectContactList() {
		Intent i = new Intent("com.galtedex.coshipdialer.contacts.SELECT_PHONE");
		i.putExtra("isFromoShare", true);
		i.putExtra("com.galtedex.coshipdialer.contacts.SELECT_ECALL_CONTACTS", 1);
		startActivityForResult(i, REQ_SEL_ECALL_PHONE);
	}

	private void intiListV() {
		madapter = new GroupAdapter(this);
		mGroupListV.setAdapter(madapter);

		mGroupListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MessageBox.shortShow(getApplicationContext(), "todo");

				// For types 1 and 2 a tap only shows the toast; other types open the conversation.
				if (mContype == 2 || mContype == 1) {
					return;
				}
				Intent i = new Intent(ConvListActivity.this,
						MessageListAct.class);

				// The thread id comes from the ViewHolder tag written in getView, not from the
				// list position.
				long tid = ((ViewHolder) view.getTag())._id;
				i.putExtra("thread_id", tid);
				startActivity(i);

			}

		});
		Uri uri = QThread.CONTENT_URI;
		// notifyForDescendants is true, so changes to child URIs of the thread URI also trigger a
		// requery; unregistered in onDestroy.
		getContentResolver().registerContentObserver(uri, true, ob);

	}

	private void startQuery() {
		startThreadQuery(THread_LIST_QUERY_TOKEN);

	}

	private void startThreadQuery(int token) {
		String[] projection = ALL_THREADS_PROJECTION;
		// For example, mContype 2 gives ALL_THREADS__URI (simple=true) plus thread_type=2.
		Uri conversationUri = ALL_THREADS__URI.buildUpon()
				.appendQueryParameter("thread_type", "" + mContype).build();

		// Drops a still-pending query with the same token, so repeated observer callbacks leave
		// only the latest result to update the adapter.
		mbackQueryhandler.cancelOperation(token);

		try {
			// The token is also passed as the cookie, which onQueryComplete ignores.
			mbackQueryhandler.startQuery(token, token, conversationUri,
					projection, null, null, null);

		} catch (SQLiteException e) {
			LogD.log("##### startMsgListQuery: conversationUri is null, bail!");
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Requeries on every resume so the list reflects changes made while the activity was
		// paused.
		startQuery();

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(ob);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (REQ_SEL_ECALL_PHONE == requestCode) {

			if (resultCode == Activity.RESULT_OK) {
				processPickResultAll(data);
			}
		} else {
			Log.d(TAG, "===== req no handle===" + requestCode);
		}

	}

	private void processPickResultAll(Intent data) {
		// The selection is read from BatchSelectContacts' static map, not from the result intent;
		// each key is a Phone row id in string form.
		final Set<String> keySet = BatchSelectContacts.allSelectedContacts
				.keySet();
		final int recipientCount = keySet.size();
		Log.d(TAG, "size====" + recipientCount);
		for (String k : keySet) {

			Log.d(TAG, "===kk====" + k);
		}

		final Handler handler = new Handler();
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getText(R.string.pick_too_many_recipients));
		progressDialog.setMessage(getText(R.string.adding_recipients));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		final Runnable showProgress = new Runnable() {
			public void run() {
				progressDialog.show();
			}
		};
		// The dialog shows only if the work is still running after one second; the finally block
		// removes the pending runnable.
		handler.postDelayed(showProgress, _1000);
		new Thread(new Runnable() {
			// Set once the background lookup returns; it is not read afterwards.
			private boolean end;

			// Prevents a second error toast when the account check has already posted one before
			// throwing.
			private boolean reported;

			public void run() {

				try {
					{
						// Each key is parsed with Integer.parseInt and appended to the Phone
						// content URI; a non-numeric key throws, and the catch reports the error
						// through mh.
						Uri[] newuris = new Uri[recipientCount];
						int c = 0;
						for (String id : keySet) {
							newuris[c] = ContentUris.withAppendedId(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									Integer.parseInt(id));

							c++;
						}
						clist = ContactList.blockingGetByUris(newuris);
						end = true;
						if (clist != null)
							Log.d(TAG, "===getc end===="
									+ clist.size());
					}

					PacketAccountLoginInfo pk = NetUtils
							.getAccountLoginInfo();
					// An account value of -1 or lower means no usable login: the error is posted,
					// then the throw skips creation and reaches finally.
					if (pk.lAccount <= -1) {
						Log.e(TAG, "==local error===" + pk);
						handler.removeCallbacks(showProgress);
						mh.sendEmptyMessage(what_create_th_error);
						reported = true;
						throw new RuntimeException(" getlocal error");
					}

					final String local = NetUtils
							.getPhoneNumber(pk.lAccount);
					Log.d(TAG, "==local ===" + local);

					// Types 2 and 1 create a thread only for two or more contacts and pass the
					// account as a string; e.g. a single pick logs "create not" and creates
					// nothing.
					if (mContype == 2) {
						if (clist != null && clist.size() > 1) {

							String allRecipient = clist.serialize();
							long th = Group.getOrCreateThreadId(
									ConvListActivity.this, allRecipient,
									mContype, "" + pk.lAccount);
							Log.d(TAG, "===create id===" + th);
						} else {
							Log.d(TAG, "===create not===");
						}
					} else if (mContype == 1) {
						if (clist != null && clist.size() > 1) {
							String allRecipient = clist.serialize();
							long th = Group.getOrCreateThreadId(
									ConvListActivity.this, allRecipient,
									mContype, "" + pk.lAccount);
							Log.d(TAG, "===create id===" + th);
						} else {
							Log.d(TAG, "===create not===");
						}

					} else if (mContype == 0) {
						// Type 0 needs just one contact and passes no account.
						if (clist != null && clist.size() > 0) {
							String allRecipient = clist.serialize();
							long th = Group.getOrCreateThreadId(
									ConvListActivity.this, allRecipient,
									mContype, null);
							Log.d(TAG, "===create id===" + th);
						} else {
							Log.d(TAG, "===create not3===");
						}

					} else {
						Log.d(TAG, "===create not ctyp error===");
					}

				} catch (Exception e) {

					e.printStackTrace();
					// Reports any other failure, such as a parse error or an exception from thread
					// creation.
					if (!reported)
						mh.sendEmptyMessage(what_create_th_error);
				} finally {
					// Runs on every path, so the delayed dialog is never shown after the work
					// ends.
					handler.removeCallbacks(showProgress);
					progressDialog.dismiss();
				}
			}
		}).start();

	}

	/**
	 * Created when the activity is constructed, on the main thread, so the error toast is shown
	 * from the UI thread even though the worker sends the message.
	 */
	Handler mh = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case what_create_th_error:
				MessageBox.longShow(getApplicationContext(),
						R.string.newgroup_error);
				break;
			}

		}
	};

	/**
	 * Caches one row's views plus the conversation id read by the item click listener.
	 */
	class ViewHolder {
		ImageView mImage;
		TextView mDetial;
		TextView mTitle;
		TextView mtimeView;

		public long _id;
	}

	class GroupAdapter extends BaseAdapter {
		public List<Conv> ConvLIst = new ArrayList<Conv>();
		Context mContext;
		LayoutInflater mLayoutInflater;

		public GroupAdapter(Context context) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Rebuilds the whole list from the cursor's first row; the caller closes the cursor right
		 * after, so only the Conv objects remain.
		 */
		public void updateData(Cursor cur) {
			ConvLIst.clear();

			cur.getCount();

			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				Conv c = new Conv(cur);
				ConvLIst.add(c);
				cur.moveToNext();

			}
			notifyDataSetChanged();

		}

		public int getCount() {

			return ConvLIst.size();
		}

		public Object getItem(int position) {

			return ConvLIst.get(position);
		}

		public long getItemId(int position) {

			// The item id is the conversation's id, as used for opening threads.
			return ConvLIst.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh holder is only kept for newly inflated rows; a recycled row reuses the
			// holder stored in its tag.
			ViewHolder vh = new ViewHolder();
			View view = convertView;
			if (convertView == null) {

				view = mLayoutInflater.inflate(R.layout.group_list_item,
						parent, false);

				vh.mImage = (ImageView) view.findViewById(R.id.icon);
				vh.mtimeView = (TextView) view.findViewById(R.id.grouptime);

				vh.mTitle = (TextView) view.findViewById(R.id.title);
				vh.mDetial = (TextView) view.findViewById(R.id.summary);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			Conv conv = ConvLIst.get(position);
			// The icon is rebuilt from mBmps at 140×140 on each bind, not cached per row.
			vh.mImage.setImageBitmap(JoinBitmaps.createBitmap(140, 140, mBmps));

			vh.mtimeView
					.setText("\u02b1\ufffd\u48fa"
							+ Utils.formetTime(ConvListActivity.this
									.getResources(), conv.updateDate));
			vh.mTitle.setText("Group:" + conv.id + ",count=" + conv.msgcount);
			vh.mDetial.setText("snipt=" + conv.snipt + ",\n" + conv.toString());
			// Stored so the click listener can open this conversation.
			vh._id = conv.id;

			return view;
		}

	}

	/**
	 * Any change under the thread URI requeries the list through startQuery.
	 */
	ContentObserver ob = new ContentObserver(mbackQueryhandler) {

		@Override
		public void onChange(boolean selfChange) {
			Log.d(TAG, "=========onchange====" + selfChange);
			startQuery();

		}

	};

	private final class BackgroundQueryHandler extends AsyncQueryHandler {
		public BackgroundQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Only results for the thread-list token are handled; other tokens are ignored.
			switch (token) {
			case THread_LIST_QUERY_TOKEN:

				if (cursor != null) {
					Log.d(TAG, "==cursor==" + cursor.getCount());
					madapter.updateData(cursor);
					// Closed right after copying into the adapter, which keeps only the Conv list.
					cursor.close();

				} else
					Log.d(TAG, "==cursor null==");

				break;

			default:
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			super.onDeleteComplete(token, cookie, result);

		}
	}

}
