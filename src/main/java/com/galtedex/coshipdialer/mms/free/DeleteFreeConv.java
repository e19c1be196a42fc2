/*
 * Lists conversation threads from the conversation URI as a searchable, checkable list and deletes
 * the threads the user picks. QueryBase runs the query on the snippet column and hands the single
 * result cursor to afterSelect, which gives it to MmsAdapter. Taps and select-all record choices
 * in the static allSelectedMms bundle, keyed by thread id. Delete copies that selection, looks up
 * a receive phone for each thread from the adapter's cursor, and hands both to deletMms on a
 * worker thread. That method cleans media for each thread and then removes the rows.
 */
package com.galtedex.coshipdialer.mms.free;

import android.app.AlertDialog;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import com.galtedex.coshipdialer.group.GroupUtils;
import com.galtedex.coshipdialer.group.MemberBean;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.ContactList;
import com.galtedex.coshipdialer.mms.MessUtil;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.linphone.mediastream.Log;

public class DeleteFreeConv extends BaseListActivity implements OnClickListener, QueryBase.QueryBasetListener {
    private static final String TAG = DeleteFreeConv.class.getSimpleName();
    /**
     * Key is the thread id from cursor column 0 as a string; value is that row's list position as
     * a string, e.g. "57" -> "3". Both must stay in this form.
     */
    public static Bundle allSelectedMms = new Bundle();
    public static ContactList viewContactList;
    /**
     * Passed to DialogUtils.deletInfos with the selection; its use is decided there.
     */
    private static int DELETE_MAX = 10;
    private Button cancel, select;
    private TextView deleteMms;
    private ListView mmsListView;
    private MmsAdapter mMmsAdapter;
    private Loading mLoading;
    private QueryBase mQueryBase;
    private TextView selectedCount;
    private String searchString;
    private EditText searchText;
    /**
     * Lists the most recently updated threads first, with names compared by locale-aware
     * collation.
     */
    private String sortOrder = "updatetime COLLATE LOCALIZED DESC";
    /**
     * Its Handler is created when the activity is built, so onChange runs on the UI thread and can
     * read the search box.
     */
    private ContentObserver mMmsContentObserver = new MmssContentObserver();
    private String searchTextStr = "";

    /**
     * Registers the observer on the contacts URI, so a contact change re-runs the search and rows
     * redraw their names and heads. The MainActivity argument is not read. onDestroy unregisters
     * this observer.
     */
    public void init(MainActivity mMainActivity) {
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mMmsContentObserver);
    }

    /**
     * Order matters: initWindow must run first, because initInfo needs mLoading and startSearch
     * and initStyle need searchText and the adapter created there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mms_delete_main);
        mQueryBase = new QueryBase(this, "DeleteMms");
        initWindow();
        mQueryBase.initInfo(MmsFrame.MESS_CONVERSATION_URI, MmsFrame.ALL_THREADS_PROJECTION, sortOrder, mLoading, R.string.title_mms);
        mQueryBase.registerContentObserver(new int[]{0});
        mQueryBase.setQueryBasetListener(this);

        startSearch();
        initStyle();
    }

    /**
     * Wraps the trimmed box text in % for a LIKE match anywhere in the snippet. For example,
     * "lunch" becomes "%lunch%", and an empty box gives "%%", which matches every thread.
     */
    private void startSearch() {
        mQueryBase.addRefreshHandlerIndex(0);
        searchString = "%" + searchText.getText().toString().trim() + "%";
        mQueryBase.startQuerySelectionAndArg("snippet like ?", new String[]{searchString});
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

    /**
     * The selection is static, so it is cleared here, or the next instance of this screen would
     * start with these choices already checked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mQueryBase.onDestroy();
        allSelectedMms.clear();
        getContentResolver().unregisterContentObserver(mMmsContentObserver);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.select_all:
                // Acts as a toggle. If every row is already selected, it clears the selection.
                // Otherwise it rebuilds the selection from all rows. With 5 rows and 2 selected,
                // the else branch clears and stores all 5. With no rows, 0 equals 0, so it just
                // clears.
                if (allSelectedMms.size() == mMmsAdapter.getCount()) {
                    allSelectedMms.clear();
                    select.setText(getResources().getString(R.string.select_all));
                } else {
                    int count = mMmsAdapter.getCount();
                    allSelectedMms.clear();
                    for (int i = 0; i < count; i++) {
                        // getItem returns the position, so the stored value is the row index.
                        allSelectedMms.putString("" + mMmsAdapter.getItemId(i), mMmsAdapter.getItem(i).toString());
                    }
                    select.setText(getResources().getString(R.string.disselect_all));
                }
                selectedCount.setText(getResources().getString(
                        R.string.select_contact_count, allSelectedMms.size()));
                mMmsAdapter.notifyDataSetChanged();
                break;
            // Deletion waits until the user confirms in the dialog. The dialog is read back from
            // the view's tag so it can be dismissed before work starts.
            case R.id.delete_mms:
                DialogUtils.doneCancelDialog(this, R.string.mms_del_mess_title,
                        R.string.mms_del_mess_confirm, new OnClickListener() {
                            public void onClick(View v) {
                                AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                }
                                // Deletion runs off the UI thread. The selection and the
                                // received-media phones are copied here first, so it does not read
                                // the adapter's cursor while it runs.
                                final Bundle selected = new Bundle(allSelectedMms);
                                // Resolved on the UI thread, where the adapter's cursor is read.
                                // Keys whose thread is not in the current list get no phone.
                                final Bundle phones = receivePhones(selected);
                                // Clearing after the copy lets the live selection change while the
                                // copied one is being deleted.
                                allSelectedMms.clear();
                                new Thread() {
                                    public void run() {
                                        deletMms(selected, phones);
                                    }
                                }.start();
                            }
                        }, null);
                break;
        }
    }

    /**
     * Looks up the members for the thread's recipient ids and puts their phones into a set, so
     * repeated numbers appear once. It shows their names joined by commas and keeps the
     * ContactList on the name view's tag. The head image uses the first contact's number, or that
     * contact's person id when the number is empty.
     */
    public void getWorkingRecipients(String recipientIds, ViewContent mViewContent, int position) {
        List<MemberBean> mlist = GroupUtils.getMembersByids(this, recipientIds);
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < mlist.size(); i++) {
            set.add(mlist.get(i).phone);
        }
        Log.d(TAG, "==" + set);
        ContactList recipients = ContactList.getByNumbers(set, false);
        String nameString = recipients.formatNames(",");
        nameString = MmsModule.CommonMethods.FilterTempAccountPrefix(nameString);
        mViewContent.name.setText(nameString);
        mViewContent.name.setTag(recipients);
        if (recipients != null && recipients.size() > 0) {
            final Contact firstContact = recipients.get(0);
            if (!TextUtils.isEmpty(firstContact.getNumber())) {
                mViewContent.head.setContactNumber(firstContact.getNumber(), position);
            } else {
                mViewContent.head.setContactId(firstContact.getmPersonId(), position);
            }
        }

    }

    /**
     * Finds and wires every view, builds the adapter, and attaches the listeners.
     */
    private void initWindow() {
        super.onAttachedToWindow();
        // deleteMms is assigned inside this block, so the block runs only on the first call.
        if (deleteMms == null) {
            mLoading = (Loading) findViewById(R.id.laoding_control);
            mmsListView = getListView();
            selectedCount = (TextView) findViewById(R.id.selected_count);

            selectedCount.setText(getResources().getString(
                    R.string.select_contact_count, 0));
            cancel = (Button) findViewById(R.id.cancel);
            cancel.setOnClickListener(this);
            select = (Button) findViewById(R.id.select_all);
            select.setOnClickListener(this);
            searchText = (EditText) findViewById(R.id.search_text);

            searchText.setBackgroundDrawable(ResourceHelp.getDrawable(
                    R.drawable.search_bg, ".9.png"));

            // Any edit to the box re-queries at once, with no delay.
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    startSearch();
                }
            });
            deleteMms = (TextView) findViewById(R.id.delete_mms);
            deleteMms.setOnClickListener(this);

            Utils.setBottomTextViewStyle(deleteMms, Utils.BOTTOM_TEXT_TYPE_SINGLE);
            mmsListView = getListView();
            mMmsAdapter = new MmsAdapter();
            mmsListView.setAdapter(mMmsAdapter);
            // Flips the tapped thread in and out of the selection. The tapped row's check mark is
            // set directly, so the whole list does not need a redraw.
            mmsListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckedTextView mCheckedTextView = (CheckedTextView) view
                            .findViewById(R.id.mms_info);
                    String contactId = "" + mMmsAdapter.getItemId(position);
                    if (allSelectedMms.containsKey(contactId)) {
                        allSelectedMms.remove(contactId);
                        mCheckedTextView.setChecked(false);
                        allSelectedMms.remove(contactId);
                    } else {
                        allSelectedMms.putString(contactId, mMmsAdapter.getItem(position).toString());
                        mCheckedTextView.setChecked(true);
                    }
                    selectedCount.setText(getResources().getString(
                            R.string.select_contact_count, allSelectedMms.size()));
                    // Shows the deselect label only while the selection size equals the row count,
                    // so the select-all button's next press clears everything.
                    select.setText(getResources().getString(
                            allSelectedMms.size() == mMmsAdapter.getCount() ? R.string.disselect_all
                                    : R.string.select_all));
                }
            });

            // When the list starts scrolling, the keyboard is hidden if any view has focus.
            // Without focus there is no window token to pass, so it only logs.
            mmsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        IBinder windowToken = currentFocus.getWindowToken();
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                    } else {
                        Log.d("debug_tmp", "========ignore===" + scrollState);
                    }
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount,
                                     int totalItemCount) {

                }
            });
        }
    }

    /**
     * Applies the search background and bottom bar style again and redraws the rows.
     */
    private void initStyle() {
        searchText.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.search_bg, ".9.png"));
        Utils.setBottomTextViewStyle(deleteMms, Utils.BOTTOM_TEXT_TYPE_SINGLE);
        mMmsAdapter.notifyDataSetChanged();
    }

    /**
     * Public entry point that does the whole delete on the caller's thread. It reads the current
     * selection and resolves phones first, like the confirm path.
     */
    public void deletMms() {
        Bundle selected = new Bundle(allSelectedMms);
        deletMms(selected, receivePhones(selected));
    }

    /**
     * For each selected key, it scans the adapter rows for the one whose thread id matches and
     * stores that row's receive phone. The cost is selected keys times rows. A selection kept from
     * an earlier search may not be in the current rows, so it gets no entry.
     */
    private Bundle receivePhones(Bundle selected) {
        Bundle phones = new Bundle();
        for (String key : selected.keySet()) {
            for (int i = 0; i < mMmsAdapter.getCount(); i++) {
                if (key.equals("" + mMmsAdapter.getItemId(i))) {
                    phones.putString(key, mMmsAdapter.getPhoneForReceive(i));
                    break;
                }
            }
        }
        return phones;
    }

    /**
     * Before the rows are removed, it cleans send media for each selected thread id and receive
     * media for its phone. The bundle passed to deletInfos still maps thread id to list position.
     */
    private void deletMms(Bundle selected, Bundle phones) {
        Set<String> set = selected.keySet();
        for (String key : set) {
            MessUtil.Free.cleanSendMediaForConv(key);
            // the phone was resolved from the row whose thread id is this key
            String phone = phones.getString(key);
            if (phone != null) {
                MessUtil.Free.cleanReceiveMedia(phone);
            } else {
                // No phone means the thread was not found in the list or had more than one
                // recipient. Receive media is then left alone.
                Log.e(TAG, "=====phone null");
            }
        }
        DialogUtils.deletInfos(this, selected,
                MmsFrame.MESS_CONVERSATION_URI, DELETE_MAX, true);
    }

    /**
     * Only a result holding exactly one cursor is used, and a closed cursor is skipped. The search
     * hint shows how many threads matched.
     */
    public void afterSelect(Cursor[] mCursors) {
        if (mCursors != null && mCursors.length == 1) {
            if (!mCursors[0].isClosed()) {
                mMmsAdapter.setCursor(mCursors[0]);
                searchText.setHint(getResources().getString(R.string.search_mms_hint, mCursors[0].getCount()));
            }
        }
    }


    /**
     * Only logs. The list refreshes through the observer and afterSelect.
     */
    public void onCursorChange(int index) {
        android.util.Log.d(TAG, "===onCursorChange");
    }

    /**
     * Reads rows straight from the cursor QueryBase supplies. Each method moves the cursor to the
     * position it needs, so no method can rely on where another left it.
     */
    class MmsAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private Cursor mMmsCursor;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public MmsAdapter() {
            mLayoutInflater = LayoutInflater.from(DeleteFreeConv.this);
        }

        private String formatDate(long date) {
            return dateFormat.format(new Date(date));
        }

        private void setCursor(Cursor cursor) {
            mMmsCursor = cursor;
            notifyDataSetChanged();
        }

        /**
         * A null, closed or empty cursor counts as 0 rows.
         */
        public int getCount() {
            return mMmsCursor != null && !mMmsCursor.isClosed() && mMmsCursor.getCount() > 0 ? mMmsCursor.getCount() : 0;
        }

        /**
         * Returns the boxed position, which is why the selection bundle's values are row indexes.
         */
        public Object getItem(int pos) {
            return pos;
        }

        /**
         * Returns the thread id from column 0. It falls back to the position when the cursor is
         * unusable, so a key can then be an index rather than an id.
         */
        public long getItemId(int pos) {
            return mMmsCursor != null && !mMmsCursor.isClosed() && mMmsCursor.moveToPosition(pos) ? mMmsCursor.getLong(0) : pos;
        }

        /**
         * Takes the thread id from column 0, the date from column 2, recipient ids from column 4
         * and the subject text from column 5. An empty subject is replaced by the no-subject
         * string before its prefix is filtered.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // When the cursor cannot reach this row, the recycled view is handed back unchanged.
            if (mMmsCursor == null || mMmsCursor.isClosed() || !mMmsCursor.moveToPosition(position)) {
                return convertView;
            }
            final long id = mMmsCursor.getLong(0);
            final String recipientIds = mMmsCursor.getString(4);
            final long date = mMmsCursor.getLong(2);
            String subjectInfo = mMmsCursor.getString(5);
            if (TextUtils.isEmpty(subjectInfo)) {
                subjectInfo = getResources().getString(R.string.no_subject_view);
            }
            final String info = MmsModule.CommonMethods.FilterNetmsgPrefix(subjectInfo);
            ViewContent mViewContent;
            if (convertView != null) {
                mViewContent = (ViewContent) convertView.getTag();
            } else {
                convertView = mLayoutInflater.inflate(R.layout.mms_list_item_select,
                        parent, false);
                mViewContent = new ViewContent();
                mViewContent.head = (ContactHeadImage) convertView.findViewById(R.id.contact_head);
                mViewContent.name = (TextView) convertView.findViewById(R.id.contact_name);
                mViewContent.mmsInfo = (CheckedTextView) convertView.findViewById(R.id.mms_info);
                mViewContent.mmsDate = (TextView) convertView.findViewById(R.id.mms_time);
                mViewContent.name.setTextColor(ResourceHelp.getColor(R.color.name_color));
                mViewContent.mmsInfo.setTextColor(ResourceHelp.getColor(R.color.number_owner));
                mViewContent.mmsDate.setTextColor(ResourceHelp.getColor(R.color.number_owner));
                convertView.setTag(mViewContent);
            }
            // Runs the member and contact lookup for every bind, including when a recycled view is
            // reused.
            getWorkingRecipients(recipientIds, mViewContent, position);
            mViewContent.mmsDate.setText(formatDate(date));

            // Strips the % wildcards so the highlight looks for what the user typed. A "%" typed
            // by the user is stripped too.
            mViewContent.setInfo(info, searchString.replaceAll("%", ""));
            // The check state comes from the shared selection, so a recycled view shows its new
            // thread's state, not the old one's.
            mViewContent.mmsInfo.setChecked(allSelectedMms.containsKey("" + id));
            return convertView;
        }

        /**
         * Returns a phone only for a thread with a single recipient. "12" splits into 1 part and
         * is looked up, while "12,15" splits into 2 and gives null.
         */
        public String getPhoneForReceive(int pos) {
            if (mMmsCursor != null && !mMmsCursor.isClosed() && mMmsCursor.moveToPosition(pos)) {
                String recipientIds = mMmsCursor.getString(4);
                String phoneSeprator = ",";
                int phoneNumber = recipientIds.split(phoneSeprator).length;
                if (phoneNumber == 1) {
                    List<MemberBean> mlist = GroupUtils.getMembersByids(DeleteFreeConv.this, recipientIds);
                    return mlist.get(0).phone;
                }
            }
            return null;
        }

    }

    /**
     * Holds one row's views and is kept on the row's tag, so recycled rows skip findViewById.
     */
    static class ViewContent {
        public ContactHeadImage head;
        public TextView name;
        public CheckedTextView mmsInfo;
        public TextView mmsDate;

        /**
         * Colors the first match red, matching case exactly. For info "see you at noon" and search
         * "you", the span covers 4 to 7. No match, or an empty search, leaves the text unstyled.
         */
        public void setInfo(String info, String searchString) {
            if (info != null && info.length() > 0 && searchString != null && searchString.length() > 0) {
                SpannableStringBuilder styleString = new SpannableStringBuilder(info);
                int firstIndex = info.indexOf(searchString);
                if (firstIndex >= 0) {
                    styleString.setSpan(new ForegroundColorSpan(0xffff0000), firstIndex, firstIndex + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mmsInfo.setText(styleString);
            } else {
                mmsInfo.setText(info);
            }

        }

    }

    private class MmssContentObserver extends ContentObserver {
        public MmssContentObserver() {
            super(new Handler());
        }

        /**
         * Re-runs the current search so the list shows the changed data.
         */
        public void onChange(boolean selfChange) {
            startSearch();
        }
    }
}
