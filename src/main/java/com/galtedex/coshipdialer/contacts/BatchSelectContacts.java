/*
 * Shows a checkable list of contacts, or of phone numbers when started with the select-phone
 * action, and keeps the picked rows in the static allSelectedContacts bundle. onCreate sets the
 * query mode from the intent and builds the views, then startSearch runs a QueryBase query; the
 * result comes back through afterSelect, which hands the cursor to ContactsAdapter for drawing.
 * Typing in the search box, the static freshView, and each new query result all run or react to
 * the search again. In ecall number mode, afterSelect checks each number's online status and may
 * run startSearch a second time with the passing row ids.
 */
package com.galtedex.coshipdialer.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.QueryBase;
import com.galtedex.coshipdialer.utils.QueryBase.QueryBasetListener;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BatchSelectContacts extends BaseActivity implements OnClickListener, QueryBasetListener{

    /**
     * Static so the static freshView() can reach an instance. Each onCreate replaces it, so
     * messages go to the most recently created activity. freshView() does nothing while no
     * instance holds it.
     */
    private static Handler mHandler;

    /**
     * This instance's own handler, used in onDestroy to clear the static mHandler only while it
     * still points here, so a newer instance's handler is kept.
     */
    private Handler mOwnHandler;

    /**
     * Used both as the QueryBase name and as the log tag.
     */
    private String Tag = "BatchSelectContacts";

    private EditText searchText;

    private TextView selectedCount;

    private Button cancel;
    private Button select;

    /**
     * Intent action that switches the screen to phone-number rows: Phone filter URI, phone sort
     * order and the phone projection.
     */
    public static final String ACTION_SELECE_PHONENUMBER = "com.galtedex.coshipdialer.contacts.SELECT_PHONE";
    /**
     * Localized collation sorts names by the device locale's ordering rather than raw character
     * codes.
     */
    private static final String CONTACT_ORDER = Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";
    private static final String PHONENUMBER_ORDER = Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";

    /**
     * True in number mode; the adapter then reads CONTACT_ID_INDEX and NUMBER_INDEX, which exist
     * only in PHONENUMBER_PROJECTION.
     */
    boolean selectNumber = false;
    /**
     * Set by afterSelect when a row's number has online status 2; startSearch then restricts the
     * query to numberIds and clears it.
     */
    boolean selectNumberError;
    public static final String EXTRA_SELECE_ECALL_CONTACTS = "com.galtedex.coshipdialer.contacts.SELECT_ECALL_CONTACTS";
    /**
     * Value of EXTRA_SELECE_ECALL_CONTACTS that turns on ecall mode, which limits rows to the ids
     * from ContactsMain.getSearchIdsString.
     */
    public static final int SELECE_ECALL_CONTACTS = 1;

    boolean selectEcallContactsB = false;

    /**
     * Column order here must match the *_INDEX constants below; NUMBER_INDEX and CONTACT_ID_INDEX
     * fall outside this array and are read only in number mode.
     */
    private static String[] CONTACT_PROJECTION = new String[] {
        Contacts._ID, // 0
        Contacts.DISPLAY_NAME, // 1
        Contacts.SORT_KEY_PRIMARY, // 2
        ContactsContract.Contacts.LOOKUP_KEY, // 3
    };

    /**
     * Phone rows also expose the contact-level sort key and lookup key, so indices 0 to 3 mean the
     * same in both projections.
     */
    private static String [] PHONENUMBER_PROJECTION = new String[] {
        Phone._ID,                          // 0
        Phone.DISPLAY_NAME,                 // 1
        Contacts.SORT_KEY_PRIMARY,          // 2
        ContactsContract.Contacts.LOOKUP_KEY,                  // 3
        Phone.NUMBER,                  // 4
        Phone.CONTACT_ID,                   // 5
    };
    private static final int ID_INDEX = 0;
    private static final int LOOKUP_KEY_INDEX = 3;
    private static final int NUMBER_INDEX = 4;

    private static final int CONTACT_ID_INDEX = 5;

    /**
     * Index 2 of either projection, not the column name.
     */
    private static final int SORT_KEY_PRIMARY = 2;
    public static final int DISPLAY_NAME_INDEX = 1;
    /**
     * Slot 0 in QueryBase's cursor array, the only query this screen runs; it is used for the
     * content observer and the refresh handler.
     */
    public static final int CURSOR_INDEX_FRIEND=0;

    /**
     * Defaults for contact mode; onCreate swaps them in number mode and startSearch replaces
     * selectUri on every search.
     */
    private String[] projection = CONTACT_PROJECTION;
    private Uri selectUri = Contacts.CONTENT_URI;
    private String selection;

    private FastScroll fastScrollView;

    private TextView getContacts;
    private ListView contactsListView;

    private FastCharLoad mContactsLoadingFastCharLoad;

    private ContactsAdapter mContactsAdapter;

    private TextView fastScrollChar;

    private QueryBase mQueryBase;

    /**
     * Last trimmed search text; afterTextChanged compares the box against it to decide whether to
     * query again.
     */
    private String searchString = "";

    /**
     * Appended with value "1" to filtered phone URIs by getContactFilterUri.
     */
    public static final String DEFERRED_SNIPPETING_KEY = "deferred_snippeting";

    private String sortOrder = CONTACT_ORDER;

    public static final String ALL_SELECTED_CONTACTS = "all_selected_contacts";
    /**
     * Static so other classes can read the picks after this screen finishes. The key is the row
     * _ID as a string (contact id, or phone row id in number mode) and the value is the lookup
     * key. onCreate and every new query result empty it.
     */
    public static Bundle allSelectedContacts = new Bundle();

    /**
     * Phone row ids whose numbers passed the online-status check in the last ecall number pass.
     */
    private ArrayList<Long> numberIds = new ArrayList<Long> ();

    /**
     * One section letter per cursor row; setCursor allocates it and getView fills entries as rows
     * are drawn.
     */
    private char[] allSortKeys;
    private boolean isFromoShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intent parsing must come before initWindow and startSearch, because both read
        // selectNumber, selectUri and projection.
        super.onCreate(savedInstanceState);
        MainActivity.initStyle(this);
        mQueryBase = new QueryBase(this, Tag);

        final String action = getIntent().getAction();
        int selectEcallContacts = getIntent().getIntExtra(EXTRA_SELECE_ECALL_CONTACTS, -1);
        isFromoShare = getIntent().getBooleanExtra("isFromoShare",false);
        selectEcallContactsB = selectEcallContacts == SELECE_ECALL_CONTACTS;
        if (action != null && action.equals(ACTION_SELECE_PHONENUMBER)) {
            selectNumber = true;
            selectUri = Phone.CONTENT_FILTER_URI;
            sortOrder = PHONENUMBER_ORDER;
            projection = PHONENUMBER_PROJECTION;
        }
        setContentView(R.layout.contacts_select_main);

        // The bundle is static, so picks left from an earlier instance are cleared here.
        allSelectedContacts.clear();

        initHandler();
        // Views must exist before startSearch, which reads searchText.
        initWindow();

        // Query settings must be given to QueryBase before startSearch calls initUris and
        // startQuerySelectionAndArg.
        mQueryBase.initInfo(selectUri, projection, sortOrder, null, R.string.title_contacts);
        mQueryBase.registerContentObserver(new int[] {
            CURSOR_INDEX_FRIEND
        });
        mQueryBase.setQueryBasetListener(this);
        startSearch();
    }

    private void initHandler() {
        // A no-argument Handler binds to the looper of the thread running onCreate, so refresh
        // messages run startSearch on the UI thread.
        mHandler = mOwnHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 123 is the refresh request sent by freshView()
                if (msg.what == 123 && mContactsAdapter != null) {
                    startSearch();
                }

            }

        };
    }

    /**
     * Asks the current instance to run its search again by posting message 123; it does nothing
     * when no instance holds mHandler.
     */
    public static void freshView() {
        Log.v("BatchSelectContacts","freshView============");
        // Copied to a local so a concurrent onDestroy setting the field to null cannot cause a
        // null call between the check and the send.
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendEmptyMessage(123);
        }

    }

    /**
     * Builds the number query URI. For example, "ann" gives the phone filter URI with path segment
     * "ann" and deferred_snippeting=1, while null or "" gives the unfiltered Phone.CONTENT_URI.
     */
    public static Uri getContactFilterUri(String filter) {
        final Uri baseUri;
        if (!TextUtils.isEmpty(filter)) {
            final Builder builder = Phone.CONTENT_FILTER_URI.buildUpon();
            builder.appendPath(filter);
            builder.appendQueryParameter(DEFERRED_SNIPPETING_KEY, "1");

            baseUri = builder.build();
        } else {
            baseUri = Phone.CONTENT_URI;
        }
        return baseUri;
    }

    /**
     * Rebuilds the selection from the not-null sort-key base on each call, so clauses from earlier
     * searches never pile up; it then points QueryBase at a fresh filter URI and starts the query.
     */
    private void startSearch() {
        String nowStr = searchText.getText().toString().trim();
        if (searchString != null) {
            searchString = nowStr;

            selection = ContactsMain.SORT_KEY_PRIMARY_NOT_NULL;

            if (!selectNumber) {
                if (selectEcallContactsB) {
                    String searchIdsString = ContactsMain.getSearchIdsString();
                    if (searchIdsString != null && searchIdsString.length() > 0) {
                        selection =  Contacts._ID + " in " + searchIdsString + " and " + selection;
                    }
                }

                selectUri = ContactsMain.getContactFilterUri(searchString);

                mQueryBase.initUris(new Uri[] {
                    selectUri
                });
                mQueryBase.startQuerySelectionAndArg(selection);
                Log.v(Tag, "selectUri  =  " + selectUri);
                Log.v(Tag, "selection  =  " + selection);
            } else {

                // Ecall number mode is two passes. The first limits rows by contact id, and the
                // retry limits them by the phone row ids kept in numberIds. For example, rows A
                // (status 1), B (status 2) and C (status 0) give numberIds [A, C]; the retry then
                // queries "_id in (A,C) and …".
                if (selectEcallContactsB) {
                    if (!selectNumberError) {
                        String searchIdsString = ContactsMain.getSearchIdsString();
                        if (searchIdsString != null && searchIdsString.length() > 0) {
                            selection =  Phone.CONTACT_ID + " in " + searchIdsString + " and " + selection;
                        }
                    } else {
                        if (numberIds != null) {
                            int count = numberIds.size();
                            Long[] ids = new Long[count];
                            numberIds.toArray(ids);
                            String searchIdsString = getSearchIdsString(ids);
                            if (searchIdsString != null && searchIdsString.length() > 0) {
                                selection =  Phone._ID + " in " + searchIdsString + " and " + selection;
                            }
                            // The flag is cleared once the retry selection is built.
                            selectNumberError = false;
                        }
                    }
                }

                // Numbers use this class's Phone filter URI, while contacts use the URI from
                // ContactsMain.
                selectUri = getContactFilterUri(searchString);

                mQueryBase.initUris(new Uri[] {
                    selectUri
                });
                mQueryBase.startQuerySelectionAndArg(selection);
                Log.v(Tag, "selectUri  =  " + selectUri);
                Log.v(Tag, "selection  =  " + selection);
            }
            // Registered after starting the query so slot 0 is refreshed when the content observer
            // fires.
            mQueryBase.addRefreshHandlerIndex(CURSOR_INDEX_FRIEND);
        }
    }

    /**
     * Joins ids into an SQL IN list. For example, [3, 7] builds "(3,7," and the last comma is cut
     * to give "(3,7)"; null or empty input gives "()".
     */
    public static String getSearchIdsString(Long[] ids) {
        String searchIdsStr = "(";

        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                searchIdsStr += ids[i] + ",";
            }
            searchIdsStr = searchIdsStr.substring(0, searchIdsStr.length() - 1) + ")";
        } else {
            searchIdsStr += ")";
        }
        return searchIdsStr;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking and QueryBase's pause and resume handling follow the activity
        // lifecycle.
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
    public void onDestroy() {
        super.onDestroy();
        mQueryBase.onDestroy();
        if (mHandler == mOwnHandler) {
            mHandler = null;
        }
        // Drops any pending 123 messages so startSearch never runs on a destroyed activity.
        mOwnHandler.removeCallbacksAndMessages(null);
    }

    protected void initWindow() {
        // Guards the setup so views and listeners are wired only once.
        if (selectedCount == null) {

            searchText = (EditText)findViewById(R.id.search_text);
            searchText.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.search_bg,".9.png"));
            searchText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Compares the raw text with the trimmed searchString, so text differing only
                    // by outer spaces still triggers a query with the same trimmed filter.
                    if (searchString != null && !searchString.equals(s.toString())) {
                        startSearch();
                    }
                }

            });

            selectedCount = (TextView)findViewById(R.id.selected_count);
            selectedCount.setText(getResources().getString(R.string.select_contact_count, 0));

            getContacts = (TextView)findViewById(R.id.get_contacts);
            getContacts.setOnClickListener(this);

            cancel = (Button)findViewById(R.id.cancel);
            cancel.setOnClickListener(this);

            select = (Button)findViewById(R.id.select_all);
            select.setOnClickListener(this);

            fastScrollChar = (TextView)findViewById(R.id.fastscroll_char);
            fastScrollView = (FastScroll)findViewById(R.id.fastscroll_view);
            fastScrollView.setCharTextView(fastScrollChar);

            Utils.setBottomTextViewStyle(getContacts, Utils.BOTTOM_TEXT_TYPE_SINGLE);

            contactsListView = (ListView)findViewById(R.id.contacts_list);

            mContactsAdapter = new ContactsAdapter();
            contactsListView.setAdapter(mContactsAdapter);

            fastScrollView.setContactsListView(contactsListView);

            contactsListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    CheckedTextView mCheckedTextView = (CheckedTextView)view.findViewById(R.id.contact_name);
                    // The key is the row _ID; getView checks the same key to draw the checkmark.
                    String contactId = "" + mContactsAdapter.getItemId(position);
                    if (allSelectedContacts.containsKey(contactId)) {
                        allSelectedContacts.remove(contactId);
                        mCheckedTextView.setChecked(false);

                        allSelectedContacts.remove(contactId);
                    } else {
                        allSelectedContacts.putString(contactId, mContactsAdapter.getLookupKey(position));
                        mCheckedTextView.setChecked(true);
                    }
                    selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedContacts.size()));
                    // The button offers deselect only when every listed row is picked, judged by
                    // the count of picks equalling the row count.
                    select.setText(getResources().getString(allSelectedContacts.size() == mContactsAdapter.getCount() ? R.string.disselect_all : R.string.select_all));
                }
            });

            mContactsLoadingFastCharLoad = new FastCharLoad();
        }

    }

    public void resetPage() {
        fastScrollView.reset();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.get_contacts:
                // No break here: the confirm button sets RESULT_OK and falls into the cancel case
                // to finish. The returned intent is empty, so callers read the picks from
                // allSelectedContacts, while cancel finishes with the default result.
                setResult(Activity.RESULT_OK, new Intent());
            case R.id.cancel:
                finish();
                break;

            case R.id.select_all:

                // Acts as a toggle. If every row is already picked it clears them all; otherwise
                // it rebuilds the bundle from every adapter row.
                if (allSelectedContacts.size() == mContactsAdapter.getCount()) {
                    allSelectedContacts.clear();
                    select.setText(getResources().getString(R.string.select_all));
                } else {
                    int count = mContactsAdapter.getCount();
                    allSelectedContacts.clear();
                    for (int i = 0; i < count; i++) {
                        allSelectedContacts.putString(mContactsAdapter.getItemId(i) + "", mContactsAdapter.getLookupKey(i));
                    }
                    select.setText(getResources().getString(R.string.disselect_all));
                }
                selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedContacts.size()));
                // Redraws the rows so getView updates their checkmarks from the bundle.
                mContactsAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

    }

    @Override
    public void afterSelect(Cursor[] mCursors) {

        // Only a single open cursor is handled; any other result is ignored.
        if (mCursors != null && mCursors.length == 1 && !mCursors[0].isClosed()) {
            if (selectNumber && selectEcallContactsB && !selectNumberError) {
                selectNumberError = false;
                int count = mCursors[0].getCount();

                numberIds.clear();
                for (int i = 0; i < count; i++) {
                    if (mCursors[0].moveToPosition(i)) {
                        // numbers with online status 2 are left out and the query is run again
                        if (NetUtils.getPhoneNumberOnlineStatus(mCursors[0].getString(NUMBER_INDEX)) == 2) {
                            selectNumberError = true;
                        } else {
                            numberIds.add(mCursors[0].getLong(ID_INDEX));
                        }
                    }
                }

                // The filtered cursor is not shown. startSearch runs the retry and this method is
                // called again with its result.
                if (selectNumberError) {
                    startSearch();
                    return;
                }
            }

            if (!selectNumberError) {
                mContactsAdapter.setCursor(mCursors[0]);
                searchText.setHint(getResources().getString(R.string.search_hint, mCursors[0].getCount()));

                // New results can change row ids and positions, so the picks and counters are
                // reset.
                allSelectedContacts.clear();
                select.setText(getResources().getString(R.string.select_all));
                selectedCount.setText(getResources().getString(R.string.select_contact_count, 0));
            }
        }

    }

    @Override
    public void onCursorChange(int index) {
    }

    class ContactsAdapter extends BaseAdapter {

        private Cursor mContactCursor;

        private LayoutInflater mLayoutInflater = LayoutInflater.from(BatchSelectContacts.this);
        private boolean firstInit = true;

        public ContactsAdapter() {
        }

        /**
         * Stores the cursor, sizes allSortKeys to its row count, and builds the fast-scroll
         * letters on a background thread. The first build starts at once and later ones wait 1000
         * ms.
         */
        private void setCursor(final Cursor mContactCursor) {
            this.mContactCursor = mContactCursor;
            if (mContactCursor != null) {
                allSortKeys = new char[mContactCursor.getCount()];

                new Thread() {

                    @Override
                    public void run() {
                        try {
                            if (!firstInit) {
                                sleep(1000);
                            }
                            firstInit = false;
                            fastScrollView.initFastchars(mContactCursor, 0, selectUri, selection);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 0 for a null or empty cursor, so getView is never asked for rows of a
            // missing cursor.
            return mContactCursor != null && mContactCursor.getCount() > 0 ? mContactCursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the upper-case section letter for the row, or "#" while no keys array is
            // allocated.
            return allSortKeys != null && allSortKeys.length > 0 ? Character.valueOf(allSortKeys[position]).toString().toUpperCase() : Character.valueOf('#').toString().toUpperCase();
        }

        @Override
        public long getItemId(int position) {
            // Falls back to the position when the cursor cannot move there.
            return mContactCursor.moveToPosition(position) ? mContactCursor.getLong(ID_INDEX) : position;
        }

        /**
         * Returns the contact id in both modes; in number mode getItemId returns the phone row id
         * instead.
         */
        public long getContactId(int position) {
            return mContactCursor.moveToPosition(position) ?
                    selectNumber ? mContactCursor.getLong(CONTACT_ID_INDEX) : mContactCursor.getLong(ID_INDEX)
                    : position;
        }

        public String getLookupKey(int position) {
            return mContactCursor.moveToPosition(position) ? mContactCursor.getString(LOOKUP_KEY_INDEX) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Every column this row needs is read before the sort-key step moves the cursor back
            // one row.
            if (mContactCursor.moveToPosition(position)) {
                long contactId;
                if (selectNumber) {
                    contactId = mContactCursor.getLong(CONTACT_ID_INDEX);
                } else {
                    contactId = mContactCursor.getLong(ID_INDEX);
                }

                long id = mContactCursor.getLong(ID_INDEX);

                String contactName = mContactCursor.getString(DISPLAY_NAME_INDEX);

                String sortKey = mContactCursor.getString(SORT_KEY_PRIMARY);

                String number = "";
                if (selectNumber) {
                    number = mContactCursor.getString(NUMBER_INDEX);
                }

                if (contactName != null && sortKey.length() > 0) {

                    char mChar = sortKey.charAt(0);
                    // Also fills the previous row's letter, because after a jump or upward scroll
                    // that row may not have been drawn yet, and the header check compares both
                    // values.
                    allSortKeys[position] = mContactsLoadingFastCharLoad.loadChar(Character.valueOf(mChar).toString().toLowerCase());

                    if (mContactCursor.moveToPosition(position - 1)) {
                        mChar = mContactCursor.getString(SORT_KEY_PRIMARY).charAt(0);
                        allSortKeys[position - 1] = mContactsLoadingFastCharLoad.loadChar(Character.valueOf(mChar).toString().toLowerCase());
                    }
                }

                // View holder pattern: a recycled view reuses the ViewContent stored in its tag
                // instead of looking views up again.
                ViewContent mViewContent;

                if (convertView != null) {
                    mViewContent = (ViewContent)convertView.getTag();
                } else {
                    convertView = mLayoutInflater.inflate(R.layout.contacts_list_item_selected, parent, false);

                    mViewContent = new ViewContent();

                    mViewContent.sortKey = (TextView)convertView.findViewById(R.id.contact_sort_key);
                    mViewContent.sortKey.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.contact_item_head,".9.png"));

                    mViewContent.head = (ContactHeadImage)convertView.findViewById(R.id.contact_head);

                    mViewContent.name = (CheckedTextView)convertView.findViewById(R.id.contact_name);
                    if (selectNumber) {
                        mViewContent.number = (TextView)convertView.findViewById(R.id.contact_number);
                        mViewContent.number.setVisibility(View.VISIBLE);

                        mViewContent.number.setTextColor(ResourceHelp.getColor(R.color.number_owner));
                    }

                    mViewContent.name.setTextColor(ResourceHelp.getColor(R.color.name_color));

                    convertView.setTag(mViewContent);
                }

                // A section header shows on row 0 and wherever the letter changes. For example,
                // Adam, Alice, Bob give an A header on row 0, none on row 1, and a B header on row
                // 2.
                if (position > 0) {
                    if (allSortKeys[position] != allSortKeys[position - 1] || position == 0) {

                        mViewContent.sortKey.setText(Character.valueOf(allSortKeys[position]).toString().toUpperCase());
                        mViewContent.sortKey.setVisibility(View.VISIBLE);
                    } else {
                        mViewContent.sortKey.setVisibility(View.GONE);
                    }
                } else if (position == 0) {
                    mViewContent.sortKey.setText(Character.valueOf(allSortKeys[position]).toString().toUpperCase());
                    mViewContent.sortKey.setVisibility(View.VISIBLE);
                }

                // The avatar is looked up by number in number mode and by contact id otherwise.
                if (selectNumber) {
                    mViewContent.head.setContactNumber(number, position);
                } else {
                    mViewContent.head.setContactId(contactId, position);
                }

                Utils.setHightLightText(mViewContent.name, contactName, searchString);

                // The check state comes from the shared bundle, so recycled views show the right
                // state for their row.
                mViewContent.name.setChecked(allSelectedContacts.containsKey("" + id));
                if (selectNumber) {
                    mViewContent.number.setText(number);
                }
            }

            return convertView;
        }

    }

    /**
     * Holds one list row's child views; number is set only when the row was inflated in number
     * mode.
     */
    static class ViewContent {
        public ContactHeadImage head;
        public TextView sortKey;
        public TextView number;
        public CheckedTextView name;
    }

}
