/*
 * A contacts screen embedded as a layout: a search box, a fast-scroll index and a list whose first
 * row is an "all friends" summary, followed by one row per device contact. QueryBase runs three
 * queries in fixed slots: 0 is friend contacts selected by `_id in (...)`, 1 is contacts, filtered
 * by the search text and limited to a non-null sort_key, and 2 is unread rows from
 * NetmsgDBProvider. Their cursors come back through afterSelect into ContactsAdapter.
 * onAttachedToWindow must run before any search, since it builds the views and configures
 * QueryBase. Unread notifications are passed to MainActivity and then marked read on a background
 * thread.
 */
package com.galtedex.coshipdialer.contacts;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.detail.DetailActivity;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDBProvider;
import com.galtedex.coshipdialer.settings.ShareActivity;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.utils.QueryBase;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.CompanyLinearLayout;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.galtedex.coshipdialer.widget.Loading;
import com.gallavio.android.Constants;
import com.gallavio.android.Util;
import com.gallavio.android.activities.AndroidHomeScreen;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Row 0 of the list is always the friends summary, so each contact row at list position p reads
 * cursor row p-1.
 */
public class ContactsMain extends LinearLayout implements View.OnClickListener,QueryBase.QueryBasetListener,View.OnCreateContextMenuListener,PopupMenu.OnMenuItemClickListener{
	private String Tag = ContactsMain.class.getName();
 // 可设标成员变量，布局参数
    private ListView contactsListView;
    private EditText searchText;
    private ImageView contactAdd;
    private ImageView contactDelete;
    private ImageView contactMore;
    private TextView fastScrollChar;
    private FastScroll fastScrollView;
    private CompanyLinearLayout mCompanyLinearLayout;
    private Context mContext;
    /**
     * Orders the contacts by sort_key using the device locale's collation.
     */
    private String sortOrder = "sort_key COLLATE LOCALIZED ASC";
    public final static String DEFERRED_SNIPPETING_KEY = "deferred_snippeting";
    /**
     * Column indexes into `projection`: _id is 0, display name 1, has-phone 2, sort_key 3 and
     * lookup key 4. Reordering `projection` means updating these constants.
     */
    private final static int SORT_KEY_PRIMARY = 3;
    public static final int DISPLAY_NAME_INDEX = 1;
    /**
     * Slot numbers of the friend and contacts queries in the cursor array that afterSelect
     * receives.
     */
    public static final int CURSOR_INDEX_CONTACTS = 1;
    public static final int CURSOR_INDEX_FRIEND = 0;
    private static final int HAS_PHONE_NUMBER_INDEX = 2;
    public static final int ID_INDEX = 0;
    /**
     * Intent extra key under which DetailActivity receives the contact's cursor row index.
     */
    public static final String LOOKUP_CONTACT_INDEX = "lookup_index";
    private final static int LOOKUP_KEY_INDEX = 4;
    public static String SORT_KEY =  "sort_key";
    public static String PHONEBOOK_LABEL_PRIMARY = "phonebook_label";
    public static String SORT_KEY_PRIMARY_NOT_NULL= "sort_key is not null" ;
    /**
     * Share requests with more entries than this are refused with a toast in shareContacts.
     */
    public static final int MAX_COUNT_ALLOW_SHARE_CONTACT = 2000;
    /**
     * Set by every constructor, so it points at the most recently built instance; the static
     * refresh() goes through it.
     */
    private static ContactsMain instance ;
    // 可设标成员变量，查询参数
    private MainActivity mMainActivity;
    private ContactsAdapter mContactsAdapter;
    private String[] projection = { ContactsContract.Contacts._ID,
    		ContactsContract.Contacts.DISPLAY_NAME,
    		ContactsContract.Contacts.HAS_PHONE_NUMBER,SORT_KEY,
    		ContactsContract.Contacts.LOOKUP_KEY};
    /**
     * Column order matters: afterSelect reads the id at index 0, the content at 1 and the read
     * flag at 2.
     */
    private String[] projectionAdv = { "noti_id","noti_content","noti_read"};
    private String sortOrderAdv = "noti_id ASC";

    // 长驻线程成员变量
    private QueryBase mQueryBase;
    private PhoneOperate mLastPhoneOperate;
    /**
     * Holds the trimmed search text that the current contacts query uses; getView also uses it to
     * highlight names.
     */
    private String searchString = "";
    /**
     * selectUri and selection record the last contacts query so updateContactsCursor can pass them
     * to the fast-scroll index.
     */
    private Uri selectUri = ContactsContract.Contacts.CONTENT_URI;
    private String selection ;
    /**
     * One index character per contact cursor row, reallocated for each new contacts cursor and
     * filled lazily in getView.
     */
    private char[] allSortKeys;
    private Cursor mContactCursor;
    private Cursor mFridensContactCursor;
    private Loading mContactsLoading;
    private FastCharLoad mContactsLoadingFastCharLoad;
    /**
     * Any message runs the friend-id search; refreshHandler() posts here with a delay so bursts of
     * refresh calls collapse into one search.
     */
    private Handler refreshHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		startSearchWithStrings(true,false);
    	}
    };
    /**
     * Stays null until the first friend-id search completes; row 0 opens the friends page only
     * after that.
     */
    private String searchIdsString;
    /**
     * Receives the `(id,id,...)` list built on a worker thread and reruns the queries on the
     * handler's own thread.
     */
    Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Integer[] queryInteger = {0};
			// For example, msg.obj "(3,8)" produces the selection "_id in (3,8)".
			searchIdsString = "_id in " + msg.obj;
			mQueryBase.addRefreshHandlerIndex(queryInteger);
			mQueryBase.startQuerySelectionAndArg(new String[]{ searchIdsString,
					SORT_KEY_PRIMARY_NOT_NULL,"noti_read=0"}, new String[][] {null,null,null});
		};
	};
    public ContactsMain(Context context) {
        this(context, null);
    }

    public ContactsMain(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    /**
     * Each construction also overwrites the static PHONEBOOK_LABEL_PRIMARY below API 18, replacing
     * it with the platform sort-key column name.
     */
    public ContactsMain(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mQueryBase = new QueryBase(mContext,"contactMain");
        instance  = this;
        int androidsdk = 0;
    	androidsdk = getAndroidSDKVersion();
    	if(androidsdk<18)
    	{
    		PHONEBOOK_LABEL_PRIMARY = ContactsContract.Contacts.SORT_KEY_PRIMARY;
    	}
    	setAlwaysDrawnWithCacheEnabled(true);
    }
    /**
     * Build.VERSION.SDK is a string, so it is parsed here; if it cannot be parsed, 0 is returned.
     */
    public static int getAndroidSDKVersion() {    
        int version = 0;    
        try {    
            version = Integer.valueOf(Build.VERSION.SDK);    
        } catch (NumberFormatException e) {    
            e.printStackTrace();    
        }    
        return version;    
    }
    /**
     * Must be called before any list item is bound, because getView depends on the FastCharLoad
     * created here and the click handlers depend on mMainActivity.
     */
    public void init(MainActivity mainActivity){
      mMainActivity = mainActivity;
      mContactsLoadingFastCharLoad = new FastCharLoad();
    }
    
    
    //以下为生命周期
    public void onResume(){
        mQueryBase.onResume();
        if(mCompanyLinearLayout != null)
        {
        }
    }
    /**
     * Does nothing until a ContactsMain has been constructed.
     */
    public static void refresh(){
    	if(instance!=null){
    		instance.refreshHandler();
    	}
    }
    public void refreshHandler(){
    	// Removing the pending message first means that, for example, three calls within one
    	// second lead to a single search one second after the last call.
    	refreshHandler.removeMessages(0);
    	refreshHandler.sendEmptyMessageDelayed(0, 1*1000);
    }
    public void onPause() {
        mQueryBase.onPause();
        if(mCompanyLinearLayout != null)
        {
        }
    }
    
    public void onDestroy() {
        mQueryBase.onDestroy();
        if(mCompanyLinearLayout != null)
        {
        }
    }
    // 加载当前XML后进行初始化并查询
    @Override
    protected void onAttachedToWindow() {
    	// contactMore is assigned only further down this method. A non-null value therefore means
    	// setup has already run, and the method returns at that point, before
    	// super.onAttachedToWindow().
    	mContactCursor = null; 
    	if(contactMore!=null){
    		return;
    	}
        super.onAttachedToWindow();
        mContactsLoading = (Loading)findViewById(R.id.laoding_control);
        searchText = (EditText)findViewById(R.id.search_text);
        
        //搜索
        searchText.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.search_bg, ".9.png"));
        
        searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// searchString holds trimmed text. Input that differs from it only by leading or
				// trailing spaces still triggers a contacts search.
				if(searchString != null && !searchString.equals(s.toString())){
					startSearchWithStrings(false,true);
				}
			}
		});
        
        
        contactAdd = (ImageView)findViewById(R.id.addcontact);
        contactAdd.setOnClickListener(this);;
        contactDelete = (ImageView)findViewById(R.id.delete);
        contactDelete.setOnClickListener(this);;
        contactMore = (ImageView)findViewById(R.id.more);
        contactMore.setOnClickListener(this);;
        fastScrollChar = (TextView)findViewById(R.id.fastscroll_char);
        fastScrollView = (FastScroll)findViewById(R.id.fastscroll_view_contact);
        fastScrollView.setCharTextView(fastScrollChar);
        contactsListView = (ListView)findViewById(R.id.contacts_list);
        mContactsAdapter = new ContactsAdapter();
        contactsListView.setAdapter(mContactsAdapter);
        
        // 没办法 将快速滚动条初始化放到mContactsAdapter后面了
        fastScrollView.setContactsListView(contactsListView);    

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping a contact toggles its PhoneOperate panel: the previously open panel is
				// always cleared first, and tapping the same row again leaves none open. Row 0
				// opens the friends page, but only after a friend-id search has produced
				// searchIdsString.
				if(position > 0){
					if(mLastPhoneOperate != null) mLastPhoneOperate.setContactId(-1);
					PhoneOperate mPhoneOperate = (PhoneOperate)view.findViewById(R.id.phone_operate);
					if(mPhoneOperate != mLastPhoneOperate){
						mPhoneOperate.setContactId(id);
						mLastPhoneOperate = mPhoneOperate;
						mLastPhoneOperate.setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.phone_list_bg, ".9.png"));
					}else{
						mLastPhoneOperate = null;
					}
				}else if(searchIdsString != null){
					//新页面
					Intent intent = new Intent(getContext(), VCallFriendContacts.class);
					mMainActivity.startActivity(intent);
				}
			}
		});
        
        contactsListView.setOnCreateContextMenuListener(this);
        // The three arrays line up by slot: 0 friends, 1 contacts, 2 notifications. Only slot 1
        // gets a Loading view and a title.
        Uri[] urisContacts = {ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_URI,NetmsgDBProvider.NETMSG_NOTI_URI};
        String[][] projections = {projection,projection, projectionAdv};
        String[] sortOrders = {sortOrder,sortOrder, sortOrderAdv};
        Loading[] mLoadings = { null, mContactsLoading ,null};
        int[] flag = {0,R.string.title_contacts,0};
        mQueryBase.initInfo(3, urisContacts, projections, sortOrders, mLoadings, flag);
        // 数据变化时允许刷新的查询下标
        int[] uriSelectIndexs = {1,2};
        // Slots 1 and 2 are refreshed when their data changes. Slot 0 is refreshed through
        // refresh() instead.
        mQueryBase.registerContentObserver(uriSelectIndexs);
        mQueryBase.setQueryBasetListener(this);
        // Starts the first contacts query, then the notification query, and then schedules the
        // friend-id search one second later.
        startSearchWithStrings(false,true);
        mQueryBase.addRefreshHandlerIndex(Integer.valueOf(2));
        mQueryBase.startQuerySelectionAndArg(new String[]{ null, null,"noti_read=0" }, new String[][] {null, null, null});
        refresh();
    }

    //返回好友id列表，形如(1,2,3)
    public static  String getSearchIdsString(){
    	// For example, ids {4,9} build "(4,9,", and the trailing comma is replaced to give
    	// "(4,9)". With no ids the result is "()".
    	long[] allFriend = Utils.getAllFriendIds();
    	String searchIdsStr= "(";
    	if(allFriend!=null&&allFriend.length>0){
    		for(int i=0;i<allFriend.length ;i++){
    			searchIdsStr+=allFriend[i]+",";
    		}
    		searchIdsStr = searchIdsStr.substring(0, searchIdsStr.length()-1)+")";
    	}else{
    		searchIdsStr+=")";
    	}
		return searchIdsStr;
    }
    /**
     * idSearch rebuilds the friend id list off the UI thread, and its result arrives later through
     * searchHandler. contactsSearch re-reads the search box and switches slot 1 to the matching
     * filter URI. In both cases a query pass is started immediately with the current selections.
     */
    private void startSearchWithStrings(boolean idSearch ,boolean contactsSearch) {
    	if(idSearch){
    		new Thread(){
    			public void run() {
    				searchHandler.obtainMessage(0, getSearchIdsString()).sendToTarget();
    			};
    		}.start();
    	}
    	// The single entry stays null unless contactsSearch is set, in which case it holds slot 1.
    	Integer[] queryInteger = new Integer[1];
    	if(contactsSearch){
    		// For example, text "  ann " becomes "ann", and the query uses CONTENT_FILTER_URI with
    		// path "ann"; empty text goes back to the full contacts URI.
    		String nowStr = searchText.getText().toString().trim();
    		if(searchString != null){
    			searchString = nowStr;
    			Uri serachUri = getContactFilterUri(searchString);
    			selectUri = serachUri;
    			selection = SORT_KEY_PRIMARY_NOT_NULL;
    			mQueryBase.initUris(new Uri[]{ContactsContract.Contacts.CONTENT_URI,serachUri,NetmsgDBProvider.NETMSG_NOTI_URI});
    		}
    		queryInteger[0] = 1;
    	}
        // Slot 0 uses whatever searchIdsString holds at this moment, which is null before the
        // first friend-id search.
        mQueryBase.addRefreshHandlerIndex(queryInteger);
        mQueryBase.startQuerySelectionAndArg(new String[]{ searchIdsString,
        		SORT_KEY_PRIMARY_NOT_NULL,"noti_read=0"}, new String[][] {null,null,null});
    }
    public static Uri getContactFilterUri(String filter){
    	Uri baseUri;
    	// A non-empty filter is appended as a path segment and the deferred_snippeting parameter
    	// is set to "1".
    	if (!TextUtils.isEmpty(filter)) {
            Uri.Builder builder = ContactsContract.Contacts.CONTENT_FILTER_URI.buildUpon();
            builder.appendPath(filter);
            builder.appendQueryParameter(DEFERRED_SNIPPETING_KEY, "1");
            baseUri = builder.build();
        } else {
            baseUri = ContactsContract.Contacts.CONTENT_URI;
        }
    	return baseUri;
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 添加，删除，更多
		case R.id.addcontact:
			Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			mMainActivity.startActivity(intent);
			break;
		case R.id.delete:
			Intent intentbatch=new Intent(getContext(), BatchSelectContacts.class);
			mMainActivity.startActivityForResult(intentbatch, 0);
			break;
		case R.id.more:
			PopupMenu pop1 = new PopupMenu(getContext(), contactMore);
			pop1.getMenuInflater().inflate(R.menu.contact_main_menu, pop1.getMenu());
			pop1.show();
			pop1.setOnMenuItemClickListener(this);
        	getAndroidSDKVersion();
			break;
		}
	}
	/**
	 * Returns true only when the user is logged in, Util.getType reports a non-zero type and the
	 * account is not kicked. In every other case it shows a toast or logs, and returns false.
	 */
	private boolean checkSyncml(){
		if(!Util.getLoginStatue()){
			showToast(getContext().getResources().getString(R.string.login_prior));
			Log.v(Tag, "getLoginStatue = false");
		} else if (Util.getType(Constants.context) == 0) {
			showToast(getContext().getResources().getString(R.string.login_prior));
			Log.v(Tag, "\ufffd\ufffd\u02b1\ufffd\u02fb\ufffd\ufffd\u07b7\ufffd\ufffd\ufffd\u00bc");
		} else if (Util.getAccountKickState()){
			Log.v(Tag, "getAccountKickState() return true");
		}else{
			return true;
		}
		return false;
	}
	private void showToast(String tips){
		Toast.makeText(getContext(), tips, Toast.LENGTH_LONG).show();
	}
	/**
	 * Always returns false, whichever item was chosen.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.send_contacts:
			mMainActivity.startActivity(new Intent(getContext(), ShareActivity.class));
			
			break;
		case R.id.settings_syncml:
			if(this.checkSyncml()){
				Intent mIntent = new Intent(getContext(),AndroidHomeScreen.class);
				Constants.context.startActivity(mIntent);
			}
			break;
		case R.id.menu_merge_duplicated_contacts:
			Intent doublefind = new Intent(getContext(), ActivityMergeContact.class);
			mMainActivity.startActivity(doublefind);
			break;
		case R.id.refresh_contacts:
			try {
				NetUtils.forceUpdateAccountState();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		return false;
	}
    
    /**
     * Returns the first character of the chars1 string resource, which getItem uses as the index
     * label for row 0.
     */
    private String getFirstChar(Context mContext){
        final String mChars1 = mContext.getString(R.string.chars1);
        return mChars1.substring(0, 1);
    }
    /**
     * Returns a row view that has a ViewContent tag and freshly applied theme colors and
     * backgrounds. A recycled view keeps the tag it got when it was inflated.
     */
    private View initContentView(View convertView,ViewGroup parent, LayoutInflater mLayoutInflater){
        ViewContent mViewContent;
        // If the recycled view holds the open PhoneOperate, that panel is closed, so the open
        // state does not carry over to the contact the view is about to show.
        if(convertView != null){
            PhoneOperate mPhoneOperate = (PhoneOperate)convertView.findViewById(R.id.phone_operate);
            if(mLastPhoneOperate == mPhoneOperate){
                 mLastPhoneOperate.setContactId(-1);
                 mLastPhoneOperate = null;
            }
        }else{
           convertView = mLayoutInflater.inflate(R.layout.contacts_list_item, parent, false);
           mViewContent = new ViewContent();
           mViewContent.sortKey = (TextView)convertView.findViewById(R.id.contact_sort_key);
           mViewContent.head = (ContactHeadImage)convertView.findViewById(R.id.contact_head);
           mViewContent.name = (TextView)convertView.findViewById(R.id.contact_name);
           mViewContent.sign = (TextView)convertView.findViewById(R.id.contact_sign);
           mViewContent.detail = (ImageButton)convertView.findViewById(R.id.detail_bt);
           mViewContent.mPhoneOperate = (PhoneOperate)convertView.findViewById(R.id.phone_operate);
           convertView.setTag(mViewContent);
        }
        TextView name = (TextView)convertView.findViewById(R.id.contact_name);
        TextView sign = (TextView)convertView.findViewById(R.id.contact_sign);
        ImageButton detail = (ImageButton)convertView.findViewById(R.id.detail_bt);
        PhoneOperate mPhoneOperate = (PhoneOperate)convertView.findViewById(R.id.phone_operate);
        name.setTextColor(ResourceHelp.getColor(R.color.name_color));
        sign.setTextColor(ResourceHelp.getColor(R.color.number_owner));
        detail.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.a2_expander_close_light, ".png"));
        mPhoneOperate.setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.phone_list_bg, ".9.png"));
        return convertView;
    }
    
    //列表项的控件缓存
    private static class ViewContent{
    	 /**
    	  * Holder created once per inflated row and stored as the view's tag, so getView avoids
    	  * repeated lookups.
    	  */
    	 public TextView sortKey;
        public ContactHeadImage head;
        public TextView name;
        public TextView sign;
        public ImageButton detail;
        public PhoneOperate mPhoneOperate;
    }
    
    public void resetPage(){
        fastScrollView.reset();
    }

	/**
	 * Each value in the bundle is joined with ':' (for example "a" and "b" give "a:b"),
	 * URI-encoded and appended to the multi-vCard URI, which is then sent as ACTION_SEND. An empty
	 * bundle and one over the share limit each only show a toast.
	 */
	public void shareContacts(Bundle intimates) {
		StringBuilder uriListBuilder = new StringBuilder();
		int index = 0;
		int intimateNum = intimates.keySet().size();
		if(intimateNum == 0){
			Toast.makeText(mContext, getResources().getString(R.string.
					delete_notselect), Toast.LENGTH_SHORT).show();
		}else if(intimateNum>MAX_COUNT_ALLOW_SHARE_CONTACT){
			Toast.makeText(mContext, getResources().getString(R.string.
					share_failed,MAX_COUNT_ALLOW_SHARE_CONTACT), Toast.LENGTH_SHORT).show();
		}else{
			for(String phone : intimates.keySet()){
				if(index != 0){
					uriListBuilder.append(':');
				}
				uriListBuilder.append(intimates.getString(phone));
				index++;
			}
			 Uri uri = Uri.withAppendedPath(CONTENT_MULTI_VCARD_URI, Uri.encode(uriListBuilder.toString()));
	         Intent intent = new Intent(Intent.ACTION_SEND);
	         intent.setType(ContactsContract.Contacts.CONTENT_VCARD_TYPE);
	         intent.putExtra(Intent.EXTRA_STREAM, uri);
	         mContext.startActivity(intent);
	         // The bundle is emptied only after a send has started; the two toast branches leave
	         // it unchanged.
	         intimates.clear();
		}
         
	}
     public static final Uri CONTENT_MULTI_VCARD_URI = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "as_multi_vcard");
	/**
	 * mCursors[0] holds friends, [1] contacts and [2] notifications. The adapter is updated only
	 * when an open cursor differs from the one already held, so repeated deliveries of the same
	 * cursor cause no rebinding.
	 */
	@Override
	public void afterSelect(final Cursor[] mCursors) {
			if(mFridensContactCursor != mCursors[0] && !mCursors[0].isClosed()){
				mFridensContactCursor = mCursors[0];
				mContactsAdapter.updateFriendCursor(mFridensContactCursor);
			}
			if(mContactCursor != mCursors[1] && !mCursors[1].isClosed()){
			    mContactCursor = mCursors[1];
			     //allSortKeys的生成比较耗时，故放在updatecontactsCursor中运行
                mContactsAdapter.updateContactsCursor(mContactCursor);
                //通过搜索条的提示来动态知道联系人数量
				searchText.setHint(getResources().getString(R.string.search_hint, mContactCursor.getCount()));
			}
			// If the contacts cursor arrives closed, the contacts query is started again.
			if(mCursors[1].isClosed()){ startSearchWithStrings(false,true);}
			//接收未读消息交给MainActivity处理，之后全部标记为已读
			if(mCursors[2] != null && !mCursors[2].isClosed()){
				// Reads the cursor off the UI thread. Only rows whose read flag is 0 are
				// collected, and those same ids are then marked read.
				new Thread(){
					public void run() {
					    int count = mCursors[2].getCount();
					    ArrayList<String> messages =new ArrayList<>();
					    ArrayList<String> readIds = new ArrayList<>();
					    if(count>0){
					    	int readStatu = -1;
					    	for(int i=0;i<count;i++){
					    		mCursors[2].moveToPosition(i);
					    		readStatu = mCursors[2].getInt(2);
					    		if(readStatu==0){
					    			messages.add(mCursors[2].getString(1));
					    			readIds.add(mCursors[2].getString(0));
					    		}
					    	}
					    	if(messages.size()>0){
					    		// The messages are handed over before the update marks them read.
					    		MainActivity.onNetMessage(messages);
					    	}
					    }
					    ContentValues mContentValues = new ContentValues();
					    mContentValues.put("noti_read",Integer.valueOf(1));
					    if(readIds.size() > 0){
					    	// One placeholder is used per id, so for example three ids build
					    	// "noti_id in (?,?,?)" with the ids as arguments.
					    	getContext().getContentResolver().update(NetmsgDBProvider.NETMSG_NOTI_URI, mContentValues, "noti_id in (" + TextUtils.join(",", Collections.nCopies(readIds.size(), "?")) + ")",readIds.toArray(new String[0]));
					    }
					};
				}.start();
			}
	}
	/**
	 * When the contacts slot changes, the head-image state is cleared and every head image is
	 * reloaded with PhotoLoder.USE_NET_HEAD.
	 */
	@Override
	public void onCursorChange(int index) {
		if(index==CURSOR_INDEX_CONTACTS){
			ContactHeadImage.onDestroy();
        	ContactHeadImage.refreshAllImage( PhotoLoder.USE_NET_HEAD);
		}
		
	}

	public void onPageSelected() {
	}
	
    /**
     * Holds its own references to the friend and contacts cursors, which afterSelect sets; it does
     * not own or close them.
     */
    class ContactsAdapter extends BaseAdapter{
      private Cursor mContactCursor;
      private Cursor mFridensContactCursor;
      /**
       * firstInit starts as true, so the branch in updateContactsCursor that sleeps is skipped.
       */
      private boolean firstInit = true;

      private LayoutInflater mLayoutInflater;
      
      public ContactsAdapter(){
    	mLayoutInflater = LayoutInflater.from(ContactsMain.this.getContext());
      }

      private void updateFriendCursor(Cursor mFridensContactCursor){
    	  this.mFridensContactCursor = mFridensContactCursor;
    	  notifyDataSetChanged();
      }
      /**
       * Sizes allSortKeys to the row count and builds the fast-scroll index on a worker thread.
       * The index is built only if this cursor is still the adapter's current one when the thread
       * runs, so a cursor that has been replaced is skipped.
       */
      private void updateContactsCursor(final Cursor mContactCursor){
            this.mContactCursor = mContactCursor;
            //fastcharview生成，耗时间
            if(mContactCursor != null){
                allSortKeys = new char[mContactCursor.getCount()];
            	new Thread(){
                    public void run() {
                    	try{
	                    	if(!firstInit){
	                    		sleep(1*1000);
	                    		firstInit = false;
	                    	}
            			    if(ContactsAdapter.this.mContactCursor == mContactCursor){
            			    	fastScrollView.initFastchars(mContactCursor,1,selectUri,selection);
                            }
                        }catch(Exception e){
            				e.printStackTrace();
            			}
                    };
                }.start();
            }
            notifyDataSetChanged();
      }
      
	/**
	 * An empty, closed or missing contacts cursor still yields one row for the friends summary.
	 * For example, 5 contacts give 6 rows.
	 */
	@Override
	public int getCount() {
       if(mContactCursor == null || mContactCursor.isClosed() || mContactCursor.getCount()<=0){
    	return 1;
       }else{
		return mContactCursor.getCount()+1;
       }
	}
	/**
	 * Row 0 returns the chars1 initial. Other rows return the upper-cased index character of
	 * cursor row position-1, or "#" when no index array exists.
	 */
	@Override
	public Object getItem(int position) {
		int oldPosition = position;
		position -- ;
        return oldPosition == 0 ? getFirstChar(ContactsMain.this.getContext()) : (allSortKeys == null || allSortKeys.length<=0 ? Character.valueOf('#').toString().toUpperCase():Character.valueOf(allSortKeys[position]).toString().toUpperCase());
	}
	/**
	 * Returns the contact _id of cursor row position-1. Otherwise it returns the position itself,
	 * for example 0 for row 0, because moving to row -1 fails.
	 */
	@Override
	public long getItemId(int position) {
		int oldPosition = position;
		position --;
		return mContactCursor == null || mContactCursor.isClosed() || !mContactCursor.moveToPosition(position) ? oldPosition : mContactCursor.getLong(ID_INDEX);
	}
	
	/**
	 * Falls back to the position as text when the row cannot be read.
	 */
	public String getContactName(int position){
      return mContactCursor == null || mContactCursor.isClosed() || !mContactCursor.moveToPosition(position-1) ?  ""+position : mContactCursor.getString(DISPLAY_NAME_INDEX);
	}
	/**
	 * Returns null when the cursor is missing or closed, or the row is out of range.
	 */
	public String getLookupKey(int position){
	      return mContactCursor == null || mContactCursor.isClosed() || !mContactCursor.moveToPosition(position-1) ?  null : mContactCursor.getString(LOOKUP_KEY_INDEX);
		}
	/**
	 * Row 0 shows the friend count with a fixed head. Other rows bind cursor row position-1 and
	 * decide from allSortKeys whether to show an index letter.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewContent mViewContent;
		if(position==0){
		    convertView = initContentView(convertView,parent,mLayoutInflater);
		    mViewContent = (ViewContent)convertView.getTag();
		    int size = 0;
			if(mFridensContactCursor!=null&&!mFridensContactCursor.isClosed()){
				size = mFridensContactCursor.getCount();
			}
		    mViewContent.name.setText(getResources().getString(R.string.all_friend,size));
		    //id为负数，标识该条目显示指定的头像
		    mViewContent.head.setContactId(0,-101);
		    mViewContent.head.setOnlineType(2);
		    mViewContent.sign.setText("");
		    mViewContent.sign.setVisibility(View.GONE);
		    mViewContent.detail.setOnClickListener(null);
		    mViewContent.detail.setClickable(false);
		    mViewContent.sortKey.setText(R.string.friend);
		    mViewContent.sortKey.setVisibility(View.VISIBLE);
		}else{
		    position --; //因为第一条永远都是all friend
		    // personId and name are read before the cursor is moved to the previous row below, so
		    // the later move does not affect them.
		    if(mContactCursor != null&&!mContactCursor.isClosed()&&mContactCursor.moveToPosition(position)){
				long personId = mContactCursor.getLong(ID_INDEX);
				String name = mContactCursor.getString(DISPLAY_NAME_INDEX);
				String sortKeynew = mContactCursor.getString(SORT_KEY_PRIMARY);
				Uri  urin = ContactsContract.Contacts.CONTENT_URI;
				final Uri personUri = ContentUris.withAppendedId(urin, personId);
			    char sortKey;
				//过滤出来的联系人有可能sort_key依旧为空
				if(sortKeynew != null && sortKeynew.length() > 0){
					// Stores the FastCharLoad result for this row and also for the previous row,
					// defaulting the previous row to 'A' if its sort_key is empty. When this row's
					// sort_key is empty, its slot keeps any earlier value, which is '\0' in a
					// newly allocated array.
					sortKey = sortKeynew.charAt(0);
				    allSortKeys[position] = mContactsLoadingFastCharLoad.loadChar(Character.valueOf(sortKey).toString().toLowerCase());
	                if(mContactCursor.moveToPosition(position-1)){
	                  sortKeynew = mContactCursor.getString(SORT_KEY_PRIMARY);
	                  if(sortKeynew != null && sortKeynew.length() !=0){
	                    sortKey = sortKeynew.charAt(0);
	                  }else{
	                    sortKey = 'A';
	                  }
	                  allSortKeys[position-1] = mContactsLoadingFastCharLoad.loadChar(Character.valueOf(sortKey).toString().toLowerCase());
	                }
				}
			    convertView = initContentView(convertView,parent,mLayoutInflater);
			    mViewContent = (ViewContent)convertView.getTag();
			    // The letter header is shown only when this row's index character differs from the
			    // previous row's, so for example "b","b" shows "B" once.
			    if(position > 0 && allSortKeys[position] == allSortKeys[position-1] && position != 0){
			    	mViewContent.sortKey.setVisibility(View.GONE);
				 }else{
					mViewContent.sortKey.setText(Character.valueOf(allSortKeys[position]).toString().toUpperCase());
					mViewContent.sortKey.setVisibility(View.VISIBLE);
				 }	
			    mViewContent.detail.setTag(position+","+ personUri);
			    mViewContent.detail.setClickable(true);
			    mViewContent.detail.setOnClickListener(mViewContactClickListener);
			    mViewContent.head.setContactId(personId,position);
			    Utils.setHightLightText(mViewContent.name, name, searchString);
			    mViewContent.sign.setText("");
			    mViewContent.sign.setVisibility(View.GONE);
			    mViewContent.mPhoneOperate.setContactId(-1);
			    // This recycled row now shows a different contact with its panel closed, so it can
			    // no longer be the tracked open panel.
			    if(mViewContent.mPhoneOperate == mLastPhoneOperate) mLastPhoneOperate = null;
		     }
		}
		return convertView;
	}
 }

		    
 	private View.OnClickListener mViewContactClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mContext, DetailActivity.class);
            String mString = v.getTag().toString();
            // The index is an integer, so the first comma always marks the end of the index and
            // the start of the URI.
            int mIndex = mString.indexOf(",");
		    intent.setData(Uri.parse(mString.substring(mIndex+1)));
		    intent.putExtra(LOOKUP_CONTACT_INDEX, Integer.valueOf(mString.substring(0, mIndex)));
			mContext.startActivity(intent);
		}
	};
	
	
	/**
	 * Only contact rows get a menu. Item ids 1, 2 and 3 match the type values that
	 * onContextItemSelected handles.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = contextMenuInfo.position;
	    if(position>0){
		  menu.setHeaderTitle(mContactsAdapter.getContactName(contextMenuInfo.position));
		  menu.add(0,1,0,R.string.view);
		  menu.add(0,2,0,R.string.edit);
		  menu.add(0,3,0,R.string.delete_contact);
	   }
	}
	/**
	 * type selects view (1), edit (2) or delete (3) for the contact whose _id comes from the
	 * long-pressed row's menu info.
	 */
	public void onContextItemSelected(MenuItem item,int type) {
		final AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contextMenuInfo.id);
		switch (type) {
		case 1:
			Intent intent = new Intent();
			intent.setClass(mContext, DetailActivity.class);
			intent.setData(personUri);
		    // Passes the cursor row index, which is the list position minus the friends row,
		    // matching what the detail button sends.
		    intent.putExtra(LOOKUP_CONTACT_INDEX, contextMenuInfo.position - 1);
			mContext.startActivity(intent);
			break;

		case 2:
			// The edit intent uses the contact's lookup URI, resolved through the content
			// resolver.
			Intent editIntent=new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.getLookupUri(mContext.getContentResolver(), personUri));
			editIntent.putExtra("finishActivityOnSaveCompleted", true);
			mContext.startActivity(editIntent);
			break;
		case 3:
			DialogUtils.doneCancelDialog(mContext, R.string.mms_del_mess_title, R.string.mms_del_mess_confirm, new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog mAlertDialog = (AlertDialog)v.getTag();
		        	if(mAlertDialog!=null && mAlertDialog.isShowing()){
		        		mAlertDialog.dismiss();
		        	}
		        	// Success is reported only when exactly one row was deleted.
		        	int res = mContext.getContentResolver().delete(personUri, null, null);
		        	Toast.makeText(mContext, res==1 ? R.string.delete_succeed : R.string. delete_failed, Toast.LENGTH_SHORT).show();
					}
			}, null);
			break;
		}
	}
	/**
	 * Goes through MainActivity.contactsMain, not through the static instance field.
	 */
	public static void callBackRefresh(){
		MainActivity.contactsMain.initStyle();
	}
	  /**
	   * Reapplies the themed search background and the open panel background, then rebinds every
	   * row so initContentView repaints them.
	   */
	  public void initStyle() {
		  searchText.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.search_bg, ".9.png"));
		  if(mLastPhoneOperate != null){
			  mLastPhoneOperate.setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.phone_list_bg, ".9.png"));
		  }
		  mContactsAdapter.notifyDataSetChanged();
	  }
}
