/*
 * Shows a searchable contact list limited to an ID set from ContactsMain, with letter headers, a
 * fast-scroll index, an expandable phone panel per row and a view/edit/delete context menu.
 * onCreate binds the views, sets up QueryBase for the contacts URI with this projection and sort
 * order, then calls startSearch. A worker thread fetches the ID list, and searchHandler then
 * builds the selection and filter URI and starts the query. QueryBase reports results through
 * afterSelect, which hands the cursor to ContactsAdapter; the adapter sizes allSortKeys and starts
 * fast-scroll indexing on another thread, while getView fills allSortKeys row by row. Every edit
 * of the search box repeats this whole path.
 */
package com.galtedex.coshipdialer.contacts;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.detail.DetailActivity;
import com.galtedex.coshipdialer.settings.ShareActivity;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.QueryBase;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.umeng.analytics.MobclickAgent;

public class VCallFriendContacts extends BaseActivity  implements View.OnClickListener,QueryBase.QueryBasetListener,View.OnCreateContextMenuListener{
	
	private TextView fastScrollChar;
	private FastScroll fastScrollView;
	private ListView contactsListView;
	private ContactsAdapter mContactsAdapter;
	private QueryBase mQueryBase;
	private EditText searchText;
	private TextView friendCount;
	private ImageView cancel;
	ImageView mShare;
	private FastCharLoad mContactsLoadingFastCharLoad;
	/**
	 * Row whose phone panel is currently expanded, or null; onItemClick collapses it before
	 * opening another, and getView drops it when its view is recycled.
	 */
	private PhoneOperate mLastPhoneOperate;
	/**
	 * Column order here fixes the index constants below: _ID 0, display name 1, sort key 2, lookup
	 * key 3; reordering it breaks every cursor read in the adapter.
	 */
	private String[] projection = new String[] {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts.SORT_KEY_PRIMARY,ContactsContract.Contacts.LOOKUP_KEY};
	
	private static final int ID_INDEX = 0;
	public static final int DISPLAY_NAME_INDEX = 1;
	private static final int LOOKUP_KEY_INDEX=3;
	private static final int SORT_KEY_PRIMARY = 2;
	/**
	 * Ascending localized order on the sort key keeps rows with the same first letter adjacent,
	 * which the header logic in getView relies on.
	 */
	private String sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";
	
	/**
	 * Index letter for each cursor row, sized to the cursor count in setCursor and filled lazily
	 * in getView, so rows not yet shown hold the default char value.
	 */
	private char[] allSortKeys;
	boolean isQuering = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contacts_friend_main);
		mQueryBase = new QueryBase(this, "VCallFriendContacts");
		initWindow();
		mQueryBase.initInfo(ContactsContract.Contacts.CONTENT_URI,projection,sortOrder,null,R.string.title_contacts);
		mQueryBase.registerContentObserver(new int[]{0});
		mQueryBase.setQueryBasetListener(this);
		startSearch();
	}
	/**
	 * Reads the ID list off the UI thread, then messages searchHandler so the query starts on the
	 * thread that created the handler; called on create and after each text change, so each
	 * keystroke starts a new thread.
	 */
	private void startSearch(){
		new Thread(){
			public void run(){
				searchIdsString = ContactsMain.getSearchIdsString();
				searchHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	private String searchString = "";
	private String searchIdsString;
	/**
	 * Created with the activity, so messages are handled on the UI thread, where reading
	 * searchText and starting the query are allowed; the selection stored here is also reused by
	 * the fast-scroll indexing in setCursor.
	 */
	Handler searchHandler = new Handler(){
		public void handleMessage(Message msg) {
			selection = ContactsContract.Contacts._ID+" in "+searchIdsString + " and "+ContactsMain.SORT_KEY_PRIMARY_NOT_NULL;
			searchString = searchText.getText().toString().trim();
			Uri serachUri = ContactsMain.getContactFilterUri(searchString);
			// The filter URI carries the trimmed search text while the selection restricts rows to
			// the fetched IDs, so a row must satisfy both.
			mQueryBase.initUris(new Uri[]{serachUri});
			mQueryBase.startQuerySelectionAndArg(selection);
			mQueryBase.addRefreshHandlerIndex(0);
		};
	};
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking is paired with onPause, and QueryBase receives the same
		// lifecycle calls.
		MobclickAgent.onResume(this);
		mQueryBase.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mQueryBase.onPause();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		mQueryBase.onDestroy();
	}
	protected void initWindow(){
		// friendCount doubles as the already-initialised flag, so a second call leaves the
		// existing views and listeners untouched.
		if (friendCount == null) {
			searchText = (EditText)findViewById(R.id.search_text);
			searchText.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.search_bg,".9.png"));
			searchText.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void afterTextChanged(Editable s) {
					startSearch();
				}
			});
			
			friendCount = (TextView)findViewById(R.id.friend_count);
			// Shows zero until afterSelect reports the first count.
			friendCount.setText(getResources().getString(R.string.your_vcall_friend, 0));
			cancel = (ImageView)findViewById(R.id.cancel);
			cancel.setOnClickListener(this);
			
			mShare = (ImageView)findViewById(R.id.share);
			mShare.setOnClickListener(this);
			
			fastScrollChar = (TextView)findViewById(R.id.fastscroll_char);
			fastScrollView = (FastScroll)findViewById(R.id.fastscroll_view);
			fastScrollView.setCharTextView(fastScrollChar);
			contactsListView = (ListView)findViewById(R.id.contacts_list);
			
			mContactsAdapter = new ContactsAdapter();
			contactsListView.setAdapter(mContactsAdapter);
			fastScrollView.setContactsListView(contactsListView);
			
			// A tap first collapses any open panel by clearing its contact id; if the tapped row
			// was the open one it stays closed, giving a toggle, otherwise it receives the row's
			// contact id from getItemId and is remembered.
			contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mLastPhoneOperate != null) {
						mLastPhoneOperate.setContactId(-1);
					}
					PhoneOperate mPhoneOperate = (PhoneOperate)view.findViewById(R.id.phone_operate);
					mPhoneOperate.setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.phone_list_bg,".9.png"));
					if (mPhoneOperate != mLastPhoneOperate) {
						mPhoneOperate.setContactId(id);
						mLastPhoneOperate = mPhoneOperate;
					} else {
						mLastPhoneOperate = null;
					}
				}
				
			});
			contactsListView.setOnCreateContextMenuListener(this);
			mContactsLoadingFastCharLoad = new FastCharLoad();
		}
	}
	public void resetPage() {
		fastScrollView.reset();
	}
	
	//点击事件处理
	@Override
	public void onClick(View v) {
		// Cancel closes this screen, share opens ShareActivity, and any other id is ignored.
		switch (v.getId()) {
		case R.id.cancel:
			this.finish();
			break;
		case R.id.share:
			this.startActivity(new Intent(this,ShareActivity.class));
			break;
		}
	}
	private String selection;
	@Override
	public void afterSelect(Cursor[] mCursors) {
		// Only a single, open, non-null cursor is accepted; any other result leaves the previous
		// list and counts unchanged. The row count feeds both the label and the search hint, so 42
		// rows show 42 in each.
		if (mCursors != null && mCursors.length == 1 && mCursors[0] != null && !mCursors[0].isClosed()) {
			mContactsAdapter.setCursor(mCursors[0]);
			friendCount.setText(getResources().getString(R.string.your_vcall_friend, mCursors[0].getCount()));
			searchText.setHint(getResources().getString(R.string.search_hint,mCursors[0].getCount()));
		}
	}
	@Override
	public void onCursorChange(int index) {}
	/**
	 * Holder cached in each row view's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewContent {
		public ImageButton detail;
		public ContactHeadImage head;
		public TextView name;
		public TextView sign;
		public TextView sortKey;
		public PhoneOperate mPhoneOperate;
	}
	class ContactsAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private Cursor mContactCursor;
		private boolean firstInit = true;
		
		public ContactsAdapter() {
			mLayoutInflater = LayoutInflater.from(VCallFriendContacts.this);
		}
		
		/**
		 * Stores the cursor, resizes allSortKeys so letters from the previous result are dropped,
		 * and builds the fast-scroll index on a worker thread from the same cursor and selection
		 * as the query.
		 */
		private void setCursor(final Cursor cursor) {
			mContactCursor = cursor;
			if (cursor != null) {
				allSortKeys = new char[cursor.getCount()];
				new Thread(){
					public void run(){
						try {
							if (!firstInit) {
								Thread.sleep(1000);
								firstInit = false;
							}
							fastScrollView.initFastchars(cursor,0,ContactsContract.Contacts.CONTENT_URI,selection);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			notifyDataSetChanged();
		}
		@Override
		public Object getItem(int position) {
			if(allSortKeys!=null && allSortKeys.length >0){
				return Character.valueOf(allSortKeys[position]).toString().toUpperCase();
			}else{
				return Character.valueOf('#').toString().toUpperCase();
			}
		}
		/**
		 * Falls back to the position as text when the cursor is missing, closed or cannot reach
		 * the row; used as the context menu title.
		 */
		public String getContactName(int position){
			if(mContactCursor!=null && !mContactCursor.isClosed() && mContactCursor.moveToPosition(position)){
				return mContactCursor.getString(DISPLAY_NAME_INDEX);
			}else{
				return ""+position;
			}
		}
		@Override
		public long getItemId(int position) {
			if(mContactCursor.moveToPosition(position)){
				return mContactCursor.getLong(ID_INDEX);
			}else{
				return position;
			}
		}
		
		/**
		 * Returns null when the cursor cannot reach the row.
		 */
		public String getLookupKey(int position){
			if(mContactCursor.moveToPosition(position)){
				return mContactCursor.getString(LOOKUP_KEY_INDEX);
			}else{
				return null;
			}
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When the row cannot be reached nothing is bound, and convertView is returned as
			// given.
			if (mContactCursor.moveToPosition(position)) {
				// Column 0 is ID_INDEX.
				long id = mContactCursor.getLong(0);
				String disPlayName = mContactCursor.getString(DISPLAY_NAME_INDEX);
				String sortKeysString = mContactCursor.getString(SORT_KEY_PRIMARY);
	    		if (disPlayName != null) {
	    			// The letter is computed for this row and for the previous one, so the header
	    			// decision holds even when the list is entered mid-way, e.g. a fast-scroll
	    			// jump to row 30 whose row 29 was never shown. At row 0 moveToPosition(-1)
	    			// fails and only row 0 is filled.
	    			if (sortKeysString.length() > 0) {
	    				char sortKey = sortKeysString.charAt(0);
		    			allSortKeys[position] = mContactsLoadingFastCharLoad.loadChar(Character.valueOf(sortKey).toString().toLowerCase());
		    			// This leaves the cursor on the previous row, which is why all current-row
		    			// values are read before it moves.
		    			if (mContactCursor.moveToPosition(position - 1)) {
		    				sortKey = mContactCursor.getString(SORT_KEY_PRIMARY).charAt(0);
		    				allSortKeys[position - 1] = mContactsLoadingFastCharLoad.loadChar(Character.valueOf(sortKey).toString().toLowerCase());
		    			}
	    			}
	    		}
	    		ViewContent mViewContent;
				if (convertView != null) {
					mViewContent = (ViewContent)convertView.getTag();;
				} else {
					convertView = mLayoutInflater.inflate(R.layout.contacts_list_item, parent, false);
					mViewContent = new ViewContent();
					mViewContent.sortKey = (TextView)convertView.findViewById(R.id.contact_sort_key);
					mViewContent.sortKey.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.contact_item_head,".9.png"));
					mViewContent.head = (ContactHeadImage)convertView.findViewById(R.id.contact_head);
					mViewContent.name = (TextView)convertView.findViewById(R.id.contact_name);
					mViewContent.sign = (TextView)convertView.findViewById(R.id.contact_sign);
					mViewContent.name.setTextColor(ResourceHelp.getColor(R.color.name_color));
					mViewContent.sign.setTextColor(ResourceHelp.getColor(R.color.number_owner));
					
					mViewContent.detail = (ImageButton)convertView.findViewById(R.id.detail_bt);
					mViewContent.detail.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.a2_expander_close_light,".png"));
					mViewContent.mPhoneOperate = (PhoneOperate)convertView.findViewById(R.id.phone_operate);
					mViewContent.mPhoneOperate.setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.phone_list_bg,".9.png"));
					convertView.setTag(mViewContent);
				}
				// A header shows on row 0 and wherever the letter changes: letters a, a, b give
				// headers on rows 0 and 2 only.
				if ((position > 0 && allSortKeys[position] != allSortKeys[position - 1]) || position == 0) {
					mViewContent.sortKey.setText(Character.valueOf(allSortKeys[position]).toString().toUpperCase());
					mViewContent.sortKey.setVisibility(View.VISIBLE);
				} else {
					mViewContent.sortKey.setVisibility(View.GONE);
				}
				mViewContent.head.setContactId(id,position);
				
				Utils.setHightLightText(mViewContent.name,disPlayName,searchString);
				
				mViewContent.sign.setText("");
				mViewContent.sign.setVisibility(View.GONE);
				
				Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
				// Packs the position and contact URI into one tag for mViewContactClickListener to
				// split.
				mViewContent.detail.setTag(position+","+personUri);
				mViewContent.detail.setOnClickListener(mViewContactClickListener);
				// A recycled view may still show another contact's expanded panel, so it is
				// collapsed, and if it was the remembered open one the reference is dropped so a
				// later tap does not collapse a different contact.
				mViewContent.mPhoneOperate.setContactId(-1);
				mViewContent.mPhoneOperate.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.phone_list_bg,".9.png"));
				if (mViewContent.mPhoneOperate == mLastPhoneOperate) {
					mLastPhoneOperate = null;
				}
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Zero while no cursor is set, so the list does not call the cursor-reading methods
			// before afterSelect.
			return mContactCursor != null && mContactCursor.getCount() > 0 ? mContactCursor.getCount() : 0;
		}
		
	}
	
	private View.OnClickListener mViewContactClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(VCallFriendContacts.this, DetailActivity.class);
			// tag format: "<position>,<contact uri>"
			String contantIdentify = v.getTag().toString();
			int index = contantIdentify.indexOf(",");
			intent.setData(Uri.parse(contantIdentify.substring(index + 1)));
			intent.putExtra("lookup_index", Integer.valueOf(contantIdentify.substring(0,index)));
			VCallFriendContacts.this.startActivity(intent);
		}
	};
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	// Item ids 1, 2 and 3 match the cases in onContextItemSelected.
    	menu.setHeaderTitle(mContactsAdapter.getContactName(info.position));
    	menu.add(0,1,0,R.string.view);
    	menu.add(0,2,0,R.string.edit);
    	menu.add(0,3,0,R.string.delete_contact);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean flags = false;
    	// Id 5 is not added by onCreateContextMenu; it is handled before the menu info is cast and
    	// copies a number through PhoneOperate.
    	if (item.getItemId() == 5) {
    		PhoneOperate.numberCopy();
    		return super.onContextItemSelected(item);
    	} else {
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        	// info.id is the contact _ID returned by getItemId.
        	final Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, info.id);
        	switch (item.getItemId()) {
        	case 1:
        		Intent intent = new Intent();
    			intent.setClass(this, DetailActivity.class);
    			intent.setData(personUri);
    			intent.putExtra("lookup_index",info.position);
    			this.startActivity(intent);
        		break;
        	case 2:
        		// The editor receives a lookup URI built from the contact URI, and the extra asks
        		// it to finish after saving so the user returns here.
        		Intent editIntent = new Intent(Intent.ACTION_EDIT,
                		ContactsContract.Contacts.getLookupUri(getContentResolver(), personUri));
        		editIntent.putExtra("finishActivityOnSaveCompleted", true);
        		this.startActivity(editIntent);
        		break;
        	case 3:
        		// Deletion runs only after confirmation; the dialog is read from the clicked
        		// view's tag and dismissed before the delete.
        		DialogUtils.doneCancelDialog(this, R.string.mms_del_mess_title, R.string.mms_del_mess_confirm, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog mAlertDialog = (AlertDialog)v.getTag();
						if (mAlertDialog != null && mAlertDialog.isShowing()) {
							mAlertDialog.dismiss();
						}
						int deleteResultCount = getContentResolver().delete(personUri, null, null);
						// Exactly one deleted row counts as success; zero or several rows show the
						// failure toast.
						if (deleteResultCount == 1) {
							Toast.makeText(VCallFriendContacts.this, R.string.delete_succeed, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(VCallFriendContacts.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
						}
					}
        			
        		}, null);
        		break;
        	}
        	// Every id other than 5 returns the superclass result.
        	flags = super.onContextItemSelected(item);
    	}
    	return flags;
	}
	
}
