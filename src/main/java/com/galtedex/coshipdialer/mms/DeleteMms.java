/*
 * Shows message threads with the search box text as a snippet filter, lets the user tick threads,
 * and deletes the ticked ones after a confirmation. Typing, an observed content change and
 * onCreate all call startSearch, which hands a LIKE query to QueryBase; afterSelect receives the
 * cursor and passes it to MmsAdapter, whose getView builds each checkable row. The ticked threads
 * live in the static allSelectedMms Bundle: thread id strings map to list positions. Row clicks,
 * select-all, getView and the delete worker all read or change it, and onDestroy clears it.
 * onCreate must run initWindow before QueryBase.initInfo and startSearch, because initWindow
 * creates mLoading, searchText and the adapter that those calls use.
 */
package com.galtedex.coshipdialer.mms;

import android.app.AlertDialog;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.utils.BaseListActivity;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.QueryBase;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.galtedex.coshipdialer.widget.Loading;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.linphone.mediastream.Log;

/** Delete mms activity */
public class DeleteMms extends BaseListActivity implements View.OnClickListener,
		QueryBase.QueryBasetListener
{
	public static final String[]	UNREAD_PROJECTION	= new String[] { "_id",
														"read" };
	private static final String[]	SEEN_PROJECTION	= new String[] { "seen" };
	private static final String UNREAD_SELECTION = "(read=0 OR seen=0)";
	/**
	 * Column positions in the thread cursor: getView and getItemId read ID, DATE, RECIPIENT_IDS,
	 * SNIPPET and SNIPPET_CS by these indexes, so they must match the order of
	 * MmsMain.ALL_THREADS_PROJECTION.
	 */
	private static final int ID = 0;
	private static final int DATE = 1;
	private static final int MESSAGE_COUNT = 2;
	private static final int RECIPIENT_IDS = 3;
	private static final int SNIPPET = 4;
	private static final int SNIPPET_CS = 5;
	private static final int READ = 6;
	private static final int ERROR = 7;
	private static final int HAS_ATTACHMENT = 8;
	/**
	 * Newest threads first, with dates compared using localized collation; passed once to
	 * QueryBase.initInfo.
	 */
	private String	sortOrder	= "date COLLATE LOCALIZED DESC";
	private MmsAdapter	mMmsAdapter;
	private QueryBase	mQueryBase;
	private ListView	mmsListView;
	private EditText	searchText;
	private Button		cancel, select;
	private Loading		mLoading;
	/**
	 * The SQL pattern with wildcards on both sides, for example input "hi" becomes "%hi%"; getView
	 * strips the "%" again before highlighting.
	 */
	private String		searchString;
	private TextView	deleteMms, selectedCount;
	public static ContactList				viewContactList;
	/**
	 * Static, so it outlives a single list refresh; keys are thread ids as decimal strings, values
	 * are the row position as text, and its size is compared with the adapter count to pick the
	 * select-all label.
	 */
	public static Bundle					allSelectedMms	= new Bundle();
	/**
	 * Passed to DialogUtils.deletInfos together with the selection when deleting.
	 */
	private static int						DELETE_MAX				= 10;
	/**
	 * Registered on the contacts URI in init and unregistered in onDestroy; any change reruns the
	 * current search so recipient names are redrawn.
	 */
	private ContentObserver mMmsContentObserver = new MmssContentObserver();

	private String searchTextStr = "";

	/**
	 * Row holder stored as the row view's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewContent {
		public ContactHeadImage head;
		public TextView			mmsDate;
		public CheckedTextView	mmsInfo;
		public TextView			name;

		/**
		 * Colours the first occurrence of searchString red; for "hello world" and "wor", indexOf
		 * gives 6, so the span covers 6 to 9. When either string is empty, or there is no match,
		 * the text is shown without colour.
		 */
		public void setInfo(String displayInfo, String searchString) {
			if (displayInfo != null && displayInfo.length() > 0
					&& searchString != null && searchString.length() > 0) {
				SpannableStringBuilder styleString = new SpannableStringBuilder(
						displayInfo);
				int index = displayInfo.indexOf(searchString);
				if (index >= 0) {
					styleString.setSpan(new ForegroundColorSpan(Color.RED),
							index, searchString.length() + index,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mmsInfo.setText(styleString);
			} else {
				mmsInfo.setText(displayInfo);
			}
		}
	}

	/**
	 * Reads rows straight from the cursor handed over by setCursor; a null or closed cursor
	 * behaves as an empty list.
	 */
	class MmsAdapter extends BaseAdapter {

		private Cursor				mMmsCursor;
		private SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		private LayoutInflater mLayoutInflater;
		
		public MmsAdapter() {
			super();
			mLayoutInflater = LayoutInflater.from(DeleteMms.this);
		}

		private String formatDate(long date) {
			return dateFormat.format(new Date(date));
		}

		private void setCursor(Cursor cur) {
			mMmsCursor = cur;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (mMmsCursor != null && !mMmsCursor.isClosed()
					&& mMmsCursor.getCount() > 0) {
				return mMmsCursor.getCount();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// The position itself is the item; it becomes the value stored in allSelectedMms.
			return position;
		}

		@Override
		public long getItemId(int id) {
			// Uses the thread _id as the stable id for selection keys; if the cursor is missing,
			// closed or cannot reach the row, it falls back to the position.
			if (mMmsCursor != null && !mMmsCursor.isClosed()
					&& mMmsCursor.moveToPosition(id)) {
				return mMmsCursor.getLong(ID);
			}
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When the cursor cannot reach this row, the recycled view is handed back untouched.
			if (mMmsCursor == null || mMmsCursor.isClosed()
					|| !mMmsCursor.moveToPosition(position)) {
				return convertView;
			}
			long id = mMmsCursor.getLong(ID);
			String recipientIds = mMmsCursor.getString(RECIPIENT_IDS);
			long displayDate = mMmsCursor.getLong(DATE);
			// The snippet is decoded with its charset column; an empty result is replaced by the
			// no-subject text before prefix filtering.
			String bsnipt = MessageUtils.extractEncStrFromCursor(mMmsCursor,
					SNIPPET, SNIPPET_CS);
			if (TextUtils.isEmpty(bsnipt)) {
				bsnipt = getResources().getString(R.string.no_subject_view);
			}
			
			bsnipt = MmsModule.CommonMethods.FilterNetmsgPrefix(bsnipt);
			ViewContent mViewContent;
			View mConvertView = convertView;
			if (mConvertView != null) {
				// 复用已有的视图
				mViewContent = (ViewContent) mConvertView.getTag();
			} else {
				mConvertView = mLayoutInflater.inflate(
						R.layout.mms_list_item_select, parent, false);
				mViewContent = new ViewContent();
				mViewContent.head = (ContactHeadImage) mConvertView
						.findViewById(R.id.contact_head);
				mViewContent.name = (TextView) mConvertView
						.findViewById(R.id.contact_name);
				mViewContent.mmsInfo = (CheckedTextView) mConvertView
						.findViewById(R.id.mms_info);
				mViewContent.mmsDate = (TextView) mConvertView
						.findViewById(R.id.mms_time);
				mViewContent.name.setTextColor(ResourceHelp
						.getColor(R.color.name_color));
				mViewContent.mmsInfo.setTextColor(ResourceHelp
						.getColor(R.color.number_owner));
				mViewContent.mmsDate.setTextColor(ResourceHelp
						.getColor(R.color.number_owner));
				mConvertView.setTag(mViewContent);
			}
			// Fills the name and the contact head from the recipient ids; the position goes to the
			// head image.
			getWorkingRecipients(recipientIds, mViewContent, position);
			mViewContent.mmsDate.setText(formatDate(displayDate));
			// searchString is set by startSearch in onCreate before any cursor arrives, so it is
			// non-null here; removing "%" turns "%abc%" back into "abc".
			mViewContent.setInfo(bsnipt, searchString.replaceAll("%", ""));
			// Recycled rows must have their tick restored from the shared selection, otherwise a
			// reused view would keep another thread's state.
			mViewContent.mmsInfo.setChecked(allSelectedMms.containsKey(""+id));
			return mConvertView;
		}
	}

	public void init(MainActivity mMainActivity) {
		// Content changes below the contacts URI, including descendants, trigger
		// MmssContentObserver.
		getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI, true, mMmsContentObserver);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_delete_main);
		mQueryBase = new QueryBase(this, "DeleteMms");
		// Must come before initInfo and startSearch, which use mLoading, searchText and the
		// adapter created here.
		initWindow();

		mQueryBase.initInfo(MmsMain.ALL_THREADS__URI, MmsMain.ALL_THREADS_PROJECTION,
				sortOrder, mLoading, R.string.title_mms);
		// Index 0 matches the one query this screen runs and the refresh index set in startSearch.
		mQueryBase.registerContentObserver(new int[] { 0 });
		mQueryBase.setQueryBasetListener(this);

		startSearch();
		initStyle();
	}
	
	private class MmssContentObserver extends ContentObserver {
		public MmssContentObserver() {
			// The Handler is bound to the thread creating the activity field, so onChange runs on
			// that thread and may touch views.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			startSearch();
		}
	}
	private void startSearch() {
		mQueryBase.addRefreshHandlerIndex(0);
		// Trimmed input is wrapped in wildcards; empty input gives "%%", which matches every
		// non-null snippet. The text is bound as an argument, but "%" or "_" typed by the user
		// still act as wildcards.
		searchString = "%" + searchText.getText().toString().trim() + "%";
		mQueryBase.startQuerySelectionAndArg("snippet like ?",
				new String[] { searchString });

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mQueryBase.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mQueryBase.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mQueryBase.onDestroy();

		// Clears the static selection so the next opening of this screen starts with nothing
		// ticked.
		allSelectedMms.clear();
		getContentResolver().unregisterContentObserver(mMmsContentObserver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.select_all:
			// Acts as a toggle: with 5 rows and 5 ticked, everything is cleared; otherwise every
			// visible row is ticked.
			if (allSelectedMms.size() == mMmsAdapter.getCount()) {
				allSelectedMms.clear();
				select.setText(this.getResources().getString(R.string.select_all));
			} else {
				int count = mMmsAdapter.getCount();
				// Clearing first drops ids of threads that the current filter no longer shows.
				allSelectedMms.clear();
				int i = 0;
				for (i = 0; i < count; i++) {
					allSelectedMms.putString(""+mMmsAdapter.getItemId(i), mMmsAdapter.getItem(i).toString());
				}
				select.setText(this.getResources().getString(R.string.disselect_all));
			}
			selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedMms.size()));
			mMmsAdapter.notifyDataSetChanged();
			break;
		case R.id.delete_mms:
			// The dialog's confirm button carries its AlertDialog as the view tag, which is used
			// to dismiss it.
			DialogUtils.doneCancelDialog(DeleteMms.this, R.string.mms_del_mess_title, R.string.mms_del_mess_confirm, new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// 隐藏对话框，开启子线程删除
					AlertDialog mAlertDialog = (AlertDialog) v.getTag();
					if (mAlertDialog != null && mAlertDialog.isShowing()) {
						mAlertDialog.dismiss();// 隐藏对话框
					}
					// Deletion runs on a new worker thread, so deletInfos is not called on the UI
					// thread.
					new Thread() {
						public void run() {
							deletMms();
						};
					}.start();
				}
			}, null);
			break;
		default:
			break;
		}

	}

	/**
	 * 用于查询当前会话所对应的联系人信息
	 * 
	 * @param recipientIds
	 * @param mViewContent
	 * @param position
	 */
	public void getWorkingRecipients(String recipientIds,
			ViewContent mViewContent, int position) {
		// get all recipientId
		ContactList recipients = ContactList.getByIds(recipientIds, true);
		// Recipient names are joined with commas before the temporary-account suffix is filtered
		// out.
		String displayNameString = recipients.formatNames(",");
		// 不显示临时账号后缀
		displayNameString = MmsModule.CommonMethods.FilterTempAccountPrefix(displayNameString);
		mViewContent.name.setText(displayNameString);
		// Keeps the ContactList on the name view for later lookups.
		mViewContent.name.setTag(recipients);
		// The head image shows only the first recipient, by number when it has one and by person
		// id otherwise.
		if (recipients != null && recipients.size() > 0) {
			Contact contact = recipients.get(0);
			if (!TextUtils.isEmpty(contact.getNumber())) {
				mViewContent.head.setContactNumber(contact.getNumber(), position);
			} else {
				mViewContent.head.setContactId(contact.getmPersonId(), position);
			}
		}
	}

	/**
	 * 初始化界面控件及监听
	 */
	private void initWindow() {
		super.onAttachedToWindow();
		// deleteMms doubles as an already-initialised flag, so widgets and listeners are wired
		// only once.
		if (deleteMms == null) {
			mLoading = (Loading) findViewById(R.id.laoding_control);
			mmsListView = getListView();
			selectedCount = (TextView) findViewById(R.id.selected_count);
			selectedCount.setText(getResources().getString(R.string.select_contact_count, 0));
			cancel = (Button) findViewById(R.id.cancel);
			cancel.setOnClickListener(this);
			select = (Button) findViewById(R.id.select_all);
			select.setOnClickListener(this);
			searchText = (EditText) findViewById(R.id.search_text);
			searchText.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.search_bg, ".9.png"));
			searchText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Each edit reruns the query, so the list and the match count follow every
					// keystroke.
					startSearch();
				}
			});
			deleteMms = (TextView) findViewById(R.id.delete_mms);
			deleteMms.setOnClickListener(this);

			Utils.setBottomTextViewStyle(deleteMms, Utils.BOTTOM_TEXT_TYPE_SINGLE);
			mmsListView = this.getListView();
			mMmsAdapter = new MmsAdapter();
			mmsListView.setAdapter(mMmsAdapter);
			mmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					CheckedTextView mCheckedTextView = (CheckedTextView)view.findViewById(R.id.mms_info);
					// The thread id string is the selection key, the same one that select-all and
					// getView use.
					String contactId = "" + mMmsAdapter.getItemId(position);
					if (allSelectedMms.containsKey(contactId)) {
						allSelectedMms.remove(contactId);
						mCheckedTextView.setChecked(false);
						allSelectedMms.remove(contactId);
					} else {
						allSelectedMms.putString(contactId,
								mMmsAdapter.getItem(position).toString());
						mCheckedTextView.setChecked(true);
					}

					selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedMms.size()));
					// With 3 rows, ticking the third brings the size to 3, so the button switches
					// to deselect-all.
					select.setText(getResources().getString(
							allSelectedMms.size() == mMmsAdapter.getCount()
									? R.string.disselect_all
									: R.string.select_all));
				}
			});

			// 当scroll时，隐藏键盘
			mmsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					// 滑动时，如果键盘打开，则隐藏键盘
					View focusedView = getCurrentFocus();
					if (focusedView != null) {
						IBinder binder = focusedView.getWindowToken();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS; any scroll state
						// change closes the keyboard if a view has focus.
						imm.hideSoftInputFromWindow(binder, 2);
					} else {
						Log.d("debug_tmp", "========ignore===" + scrollState);
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	private void initStyle() {
		searchText.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.search_bg, ".9.png"));
		Utils.setBottomTextViewStyle(deleteMms, Utils.BOTTOM_TEXT_TYPE_SINGLE);
		
		// Redraws the rows so they pick up the styles just applied.
		mMmsAdapter.notifyDataSetChanged();
	}

	/**
	 * 删除选中的会话
	 */
	public void deletMms() {
		// Runs on the worker thread started from the confirm dialog; it passes the shared
		// selection, the threads URI and the batch limit.
		DialogUtils.deletInfos(DeleteMms.this, allSelectedMms,
				MmsMain.ALL_THREADS__URI, DELETE_MAX,true);
	}

	@Override
	public void onCursorChange(int id) {
	}

	@Override
	public void afterSelect(Cursor[] cursors) {
		// Only a single-cursor result is accepted, matching the one query; a closed cursor is
		// skipped so the adapter never holds one.
		if (cursors != null && cursors.length == 1) {
			if (cursors[0].isClosed()) {
				return;
			}
			mMmsAdapter.setCursor(cursors[0]);
			// The hint shows how many threads match the current search.
			searchText.setHint(getResources().getString(R.string.search_mms_hint, cursors[0].getCount()));
		}
	}
}
