/*
 * Shows the combined message list: account rows from the NetmsgDB account table and SMS/MMS thread
 * rows from the Telephony threads provider, merged into one ListView by MmsAdapter with account
 * rows first. QueryBase runs both queries (index 0 accounts, index 1 threads) and hands the
 * cursors back through afterSelect, which swaps them into the adapter. Each thread row resolves
 * contact names on a background thread and posts the row holder to the main-thread handler, which
 * uses loadingNumber to drop results for rows that were recycled in the meantime. Content
 * observers and the search box re-run both queries, and a long-press context menu deletes an
 * account with its files or a thread with its media.
 */
package com.galtedex.coshipdialer.mms;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.transaction.Conversation;
import com.galtedex.coshipdialer.mms.transaction.DraftCache;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDBProvider;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.net.NetContactManage;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.QueryBase;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Telephony;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.CompanyHeadImage;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.galtedex.coshipdialer.widget.Loading;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be given its MainActivity through init before any bottom-button click, because onClick and
 * the item click listener use mMainActivity.
 */
public class MmsMain extends LinearLayout implements View.OnClickListener, QueryBase.QueryBasetListener,
        View.OnCreateContextMenuListener {

    /**
     * Created once in onAttachedToWindow; every cursor swap goes through its setCursor.
     */
    private MmsAdapter mMmsAdapter;

    private TextView deleteMms;

    private TextView sendMms;

    private ListView mmsListView;

    private MainActivity mMainActivity;

    private Loading mLoading;

    private EditText searchText;

    /**
     * Newest threads first; passed to QueryBase as the sort clause for query index 1.
     */
    private String sortOrder = "date" + " COLLATE LOCALIZED DESC";

    /**
     * The threads URI with the simple=true parameter; it is used for the list query and, with a
     * thread id appended, for per-thread deletes and read-state updates.
     */
    public static final Uri ALL_THREADS__URI = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();

    /**
     * Recipients of the most recently clicked thread row, read from the name view's tag that the
     * handler set; static, so every instance shares one value.
     */
    public static ContactList viewContactList;

    /**
     * Watches the contacts table, so that renamed or new contacts trigger a debounced re-query.
     */
    private ContentObserver mMmsContentObserver = new MmssContentObserver();

    /**
     * The search text trimmed and wrapped in % for SQL LIKE; the adapter strips the % signs again
     * before highlighting.
     */
    private String searchString = "";

    private static final String TAG = MmsMain.class.getSimpleName();

    private View mmsappHintV;

    /**
     * Column order matters: the ID..HAS_ATTACHMENT constants below are positions in this array.
     */
    public static final String[] ALL_THREADS_PROJECTION = { "_id", "date",
            "message_count", "recipient_ids", "snippet", "snippet_cs",
            "read", "error", "has_attachment", };


    /**
     * Column order matters: ACCOUNT_ID..ACCOUNT_MSG_READ further down index into this array.
     */
    private static final String[] ALL_ACCOUNT_PROJECTION = { "account_id",
            "account_msg_latest_title",
            "account_msg_latest_time", "account_msg_count",
            "account_msg_read" };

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
     * Message code for the debounced refresh posted by MmssContentObserver and handled by
     * mhandler.
     */
    private static final int WHAT_UPDATE = 257;

    /**
     * Runs both list queries; slot 0 is the account query and slot 1 the thread query, as set up
     * in onAttachedToWindow.
     */
    private QueryBase mQueryBase;

    /**
     * The other constructors chain here, so mQueryBase exists whichever constructor inflation
     * uses.
     */
    public MmsMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mQueryBase = new QueryBase(context, "MmsMain");
    }

    public MmsMain(Context context) {
        this(context, null);
    }

    public MmsMain(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registers both observers; onDestroy unregisters the same two, so each init must be matched
     * by one onDestroy.
     */
    public void init(MainActivity mainActivity) {
        mMainActivity = mainActivity;
        getContext().getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, mMmsContentObserver);
        getContext().getContentResolver().registerContentObserver(
                NetmsgDB.NETMSG_ACCOUNT_URI, true, mAdvContentObserver);
    }

    public void onPageSelected() {
        Log.d(TAG,"====onPageSelected====");
        setHintVisiable();
    }
    
    /**
     * function: 使"信息默认应用设置"的提示view显示或者隐藏<br>
     */
    private void setHintVisiable(){
        if(mmsappHintV != null ){
            if(!MmsModule.CommonMethods.CheckMsgSendEnable(getContext())){
                Log.i(TAG, "ecall not default mms");
                mmsappHintV.setVisibility(View.VISIBLE);
            }else{
                mmsappHintV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forwards the lifecycle to QueryBase and re-checks the hint, since the user may have changed
     * the default SMS app while away.
     */
    public void onResume() {
        mQueryBase.onResume();
        Log.d(TAG,"=====onResume");
        setHintVisiable();
    }

    public void onPause() {
        mQueryBase.onPause();
    }

    public void onDestroy() {
        mQueryBase.onDestroy();
        getContext().getContentResolver().unregisterContentObserver(mMmsContentObserver);
        getContext().getContentResolver().unregisterContentObserver(mAdvContentObserver);
    }

    /**
     * The delete button opens DeleteMms for a result with request code 2 on the activity; the new
     * button opens ConversationNew with no thread id; the hint asks the system to make this
     * package the default SMS app.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_mms:
                mMainActivity.startActivityForResult(new Intent(getContext(), DeleteMms.class), 2);
                break;

            case R.id.new_mms:
                Intent intent = new Intent(mMainActivity, ConversationNew.class);
                mMainActivity.startActivity(intent);
                break;
            case R.id.mmsapp_hint:
                MmsModule.CommonMethods.SetDefaultSmsApp(getContext(), getContext().getPackageName());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        System.currentTimeMillis();

        return super.onTouchEvent(ev);
    }

    /**
     * Logs the time of each ACTION_DOWN under the smstime tag, so it can be matched against the
     * timing logs in the item click listener.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        long begin = System.currentTimeMillis();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("smstime", "==down======disp==" + begin);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Positions are laid out as account rows in [0, advCount) followed by thread rows in
     * [advCount, advCount + threadCount); for example, with 3 account rows and 5 threads, position
     * 4 reads thread cursor row 1.
     */
    class MmsAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        private Cursor mMmsCursor;
        private Cursor mAdvCursor;

        /**
         * Both cursors are replaced together and the list is told to rebind every visible row.
         */
        private void setCursor(Cursor mms, Cursor adv) {
            mMmsCursor = mms;
            mAdvCursor = adv;
            notifyDataSetChanged();
        }

        public MmsAdapter() {
            mLayoutInflater = LayoutInflater.from(getContext());
        }

        /**
         * A null, closed or empty cursor contributes nothing, so the count is the sum of the open
         * cursors' sizes.
         */
        public int getCount() {
            int count = 0;
            if (mMmsCursor != null && !mMmsCursor.isClosed() && mMmsCursor.getCount() > 0) {
                count = mMmsCursor.getCount();
            }
            if (mAdvCursor != null && !mAdvCursor.isClosed() && mAdvCursor.getCount() > 0) {
                count += mAdvCursor.getCount();
            }
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        /**
         * Account rows yield the numeric account id parsed from the ACCOUNT_ID string, and thread
         * rows yield the thread _id in column 0; the position itself is the fallback. This id
         * reaches onItemClick as the company_id or thread_id extra.
         */
        public long getItemId(int position) {
            long id = position;
            if (mAdvCursor != null && !mAdvCursor.isClosed() && mMmsCursor != null
                    && !mMmsCursor.isClosed()) {
                if (position < mAdvCursor.getCount() && mAdvCursor.moveToPosition(position)) {
                    id = Integer.valueOf(mAdvCursor.getString(ACCOUNT_ID));
                } else if (position < mAdvCursor.getCount() + mMmsCursor.getCount()) {
                    if (mMmsCursor.moveToPosition(position - mAdvCursor.getCount())) {
                        id = mMmsCursor.getLong(0);
                    }
                } else {
                    Log.e("mj", "if run there, there must be error");
                }
            } else if (mAdvCursor != null && !mAdvCursor.isClosed()
                    && mAdvCursor.moveToPosition(position)) {
                id = Integer.valueOf(mAdvCursor.getString(ACCOUNT_ID));
            } else if (mMmsCursor != null && !mMmsCursor.isClosed()
                    && mMmsCursor.moveToPosition(position)) {
                id = mMmsCursor.getLong(0);
            } else {
                Log.e("mj", "if run there, there must be error");
            }
            return id;
        }

        /**
         * One view type per row layout: mms_list_item_foradv for accounts and mms_list_item for
         * threads.
         */
        public static final int TYPE_ADV = 0;
        public static final int TYPE_MMS = 1;

        @Override
        public int getItemViewType(int position) {
            int type = TYPE_ADV;
            if (mAdvCursor != null && !mAdvCursor.isClosed() && mMmsCursor != null
                    && !mMmsCursor.isClosed()) {
                if (position < mAdvCursor.getCount()) {
                    // getAdv
                    type = TYPE_ADV;
                } else if (position < mAdvCursor.getCount() + mMmsCursor.getCount()) {
                    // get Mms
                    type = TYPE_MMS;
                } else {
                    Log.e("mj", " ====ViewType==if run there, there must be error");
                }
            } else if (mAdvCursor != null && !mAdvCursor.isClosed()) {
                // getAdv
                type = TYPE_ADV;
            } else if (mMmsCursor != null && !mMmsCursor.isClosed()) {
                // get Mms
                type = TYPE_MMS;
            } else {
                Log.e("mj", "if run there, there must be error");
            }

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Moves the matching cursor to the row first, because both Fill methods read the cursor's
         * current row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == TYPE_ADV) {
                if (mAdvCursor.moveToPosition(position)) {

                    convertView = FillInfoWithAdv(position, parent, convertView, mAdvCursor);
                } else {
                    Log.e(TAG, "====mAdvCursor error===");
                }
            } else {
                // The thread cursor is offset by the account count only while the account cursor
                // is open.
                if (mAdvCursor != null && !mAdvCursor.isClosed()) {
                    mMmsCursor.moveToPosition(position - mAdvCursor.getCount());
                }
                convertView = FillInfoWithMms(position, parent, convertView, mMmsCursor);
            }

            return convertView;
        }

        /**
         * Reuses the ViewContent tag of a recycled view, or inflates the account layout and caches
         * its child views in a new holder. It then binds the name, head, time and latest title
         * from the current account row.
         */
        private View FillInfoWithAdv(int position, ViewGroup parent, View view, Cursor cursor) {
            View mView = view;

            String companyIdS = cursor.getString(ACCOUNT_ID);
            long time = cursor.getLong(ACCOUNT_MSG_LATEST_TIME);
            int messageCount = cursor.getInt(ACCOUNT_MSG_COUNT);
            int read = cursor.getInt(ACCOUNT_MSG_READ);
            String message = cursor.getString(ACCOUNT_MSG_LATEST_TITLE);

            final ViewContent mViewContent;
            if (view != null) {
                mViewContent = (ViewContent) mView.getTag();
            } else {
                mView = mLayoutInflater.inflate(R.layout.mms_list_item_foradv, parent, false);
                mViewContent = new ViewContent();
                mViewContent.campanyHead = (CompanyHeadImage) mView.findViewById(R.id.company_head);
                mViewContent.name = (TextView) mView.findViewById(R.id.contact_name);
                mViewContent.mmsInfo = (TextView) mView.findViewById(R.id.mms_info);
                mViewContent.mmsDate = (TextView) mView.findViewById(R.id.mms_time);
                mView.setTag(mViewContent);
            }

            mViewContent.name.setTextColor(ResourceHelp.getColor(R.color.name_color));
            mViewContent.mmsInfo.setTextColor(ResourceHelp.getColor(R.color.number_owner));
            mViewContent.mmsDate.setTextColor(ResourceHelp.getColor(R.color.number_owner));

            // Sets the unread styling, the name looked up through findAdvData and the company head
            // image.
            MmsMain.this.getAccountInfo(companyIdS, mViewContent, messageCount, read, position);
            mViewContent.mmsDate.setText(Utils.formetTime(MmsMain.this.getResources(), time));
            // The % wrappers are removed so the highlight matches the typed text; "%abc%" becomes
            // "abc".
            mViewContent.setInfo(message, MmsMain.this.searchString.replaceAll("%", ""), false);

            // Routes a click on this row to ConversationAdvert rather than ConversationNew.
            mViewContent.isAdv = true;

            return mView;
        }

        /**
         * Decodes the snippet with its charset column, substitutes the no-subject text when it is
         * empty and strips the net-message prefix. It looks up whether the thread has a draft,
         * then fills the holder; the contact name arrives later through the handler.
         */
        private View FillInfoWithMms(int position, ViewGroup parent, View view, Cursor cursor) {
            View mView = view;
            String recipientIds = cursor.getString(RECIPIENT_IDS);
            long time = cursor.getLong(DATE);
            int messageCount = cursor.getInt(MESSAGE_COUNT);
            int mmsState = cursor.getInt(READ);
            int errorTag = cursor.getInt(ERROR);
            // get Msgcontent.
            String msgTmp = MessageUtils.extractEncStrFromCursor(cursor, SNIPPET, SNIPPET_CS);
            if (TextUtils.isEmpty(msgTmp)) {
                msgTmp = getResources().getString(R.string.no_subject_view);
            }

            msgTmp = MmsModule.CommonMethods.FilterNetmsgPrefix(msgTmp);

            int th = cursor.getInt(ID);
            // Draft state comes from DraftCache keyed by the thread id in column ID, not from the
            // cursor.
            boolean draftFlag = DraftCache.getInstance().hasDraft(th);

            final ViewContent mViewContent;
            if (view != null) {
                mViewContent = (ViewContent) mView.getTag();
                // A recycled holder still carries the previous row's draft flag, so it is
                // overwritten on every bind.
                mViewContent.isDraft = draftFlag;
            } else {
                mView = mLayoutInflater.inflate(R.layout.mms_list_item, parent, false);
                mViewContent = new ViewContent();
                mViewContent.head = (ContactHeadImage) mView.findViewById(R.id.contact_head);
                mViewContent.name = (TextView) mView.findViewById(R.id.contact_name);
                mViewContent.mmsInfo = (TextView) mView.findViewById(R.id.mms_info);
                mViewContent.mmsDate = (TextView) mView.findViewById(R.id.mms_time);
                mViewContent.failIcon = (ImageView) mView.findViewById(R.id.sms_fail_icon);

                mViewContent.isDraft = draftFlag;

                mView.setTag(mViewContent);
            }

            mViewContent.name.setTextColor(ResourceHelp.getColor(R.color.name_color));
            mViewContent.mmsInfo.setTextColor(ResourceHelp.getColor(R.color.number_owner));
            mViewContent.mmsDate.setTextColor(ResourceHelp.getColor(R.color.number_owner));

            // Only starts the name lookup and sets read styling; the name text is set later on the
            // main thread by handler.
            MmsMain.this.getWorkingRecipients(recipientIds, mViewContent, messageCount, mmsState,
                    position);

            mViewContent.mmsDate.setText(Utils.formetTime(MmsMain.this.getResources(), time));
            mViewContent.setInfo(msgTmp, MmsMain.this.searchString.replaceAll("%", ""), draftFlag);
            // Rows with a positive error column show the fail icon; the icon is explicitly hidden
            // otherwise, because a recycled view may still show it.
            if (errorTag > 0) {
                mViewContent.failIcon.setVisibility(View.VISIBLE);
            } else {
                mViewContent.failIcon.setVisibility(View.GONE);
            }
            if (draftFlag) {
                Log.d(TAG, "==draftflag======" + th + ":" + draftFlag);
            }

            // delButtonClick reads thid to build the thread URI for deletion.
            mViewContent.thid = th;
            mViewContent.isAdv = false;

            return mView;
        }
    }

    /**
     * Per-row holder stored as the row view's tag and used as the key in loadingNumber; the Fill
     * methods, the background name loader and the context-menu delete all read and write its
     * fields.
     */
    static class ViewContent {
        public TextView mmsDate;

        public TextView name;

        public TextView mmsInfo;

        public ContactHeadImage head;

        public ImageView failIcon;

        public long thid;

        public String recipientIds;

        public String accountId;

        public ContactList recipients;

        public CompanyHeadImage campanyHead;

        public int position;

        public int count;

        public String phone;

        public boolean isAdv;

        public boolean isDraft;

        /**
         * Highlights only the first, case-sensitive occurrence of the search text in red, then
         * runs emoticon replacement. When draftState is true, the red draft label is placed in
         * front of the text; for example, info "hello world" with search "wor" gets a span from 6
         * to 9.
         */
        public void setInfo(String info, String searchString, boolean draftState) {
            CharSequence infoCs;
            if (info != null && info.length() > 0 && searchString != null
                    && searchString.length() > 0) {
                SpannableStringBuilder style = new SpannableStringBuilder(info);

                int sp = info.indexOf(searchString);
                if (sp >= 0) {
                    style.setSpan(new ForegroundColorSpan(0xffff0000), sp, sp + searchString.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                infoCs = handText(style);
            } else {
                infoCs = handText(info);
            }
            if (draftState) {
                String spannedStr = name.getResources().getString(R.string.mms_message_hasdraft);
                SpannableStringBuilder style = new SpannableStringBuilder(spannedStr);
                style.setSpan(new ForegroundColorSpan(0xffff0000), 0, spannedStr.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                mmsInfo.setText(style.append(infoCs));
            } else {
                mmsInfo.setText(infoCs);
            }
        }

        /**
         * Takes the first category from IconManager.getCateInfo and passes it, with a non-greedy
         * pattern for bracketed tokens without spaces such as "[smile]", to
         * MessUtil.getExpressionString; with no categories the text is returned unchanged.
         */
        private CharSequence handText(CharSequence bodytmp) {

            CharSequence ret;
            Context context = mmsInfo.getContext();
            IconManager.getInstance();
            List<com.galtedex.coshipdialer.mms.IconManager.Cate> catelist = IconManager
                    .getCateInfo(context);

            if (catelist != null && catelist.size() > 0) {
                String regex1 = "\\[\\S+?\\]";

                com.galtedex.coshipdialer.mms.IconManager.Cate c = catelist.get(0);

                Log.d(TAG, "==handtext==" + c + "======" + bodytmp);

                ret = MessUtil.getExpressionString(c, context, bodytmp,
                        regex1);

            } else {
                ret = bodytmp;
            }
            return ret;

        }
    }

    /**
     * Recipient-id string mapped to the comma-joined display names. It is synchronized because
     * loader threads write it while the main-thread handler reads it.
     */
    public Map<String, String> callCache = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Holder mapped to the recipient ids it is currently waiting for; it is written on the main
     * thread before each loader thread starts.
     */
    public Map<ViewContent, String> loadingNumber = new HashMap<ViewContent, String>();

    /**
     * A no-argument Handler, so messages run on the looper of the thread that constructed this
     * view; it applies names loaded by loadConatctsName.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            ViewContent mViewContent = (ViewContent) msg.obj;

            String recipientIds = mViewContent.recipientIds;
            // A recycled holder may have been rebound to another thread's recipients since the
            // lookup began; the result is applied only if the ids still match.
            if (loadingNumber.get(mViewContent).equals(recipientIds)) {
                String displayNameString = callCache.get(recipientIds);
                displayNameString = MmsModule.CommonMethods
                        .AlterTempAccountPrefix(displayNameString);

                final String phonestring=displayNameString;
                // A purely numeric name is treated as an account number; when getAccountType
                // returns 1, findAdvData supplies the display name instead.
                if(MessUtil.isNum(displayNameString)){

                    long accountId=NetUtils.getAccount(displayNameString);

                    if(1==NetContactManage.AccountType.getAccountType(accountId)){

                        displayNameString=Utils.findAdvData(accountId+"",MmsMain.this.getContext());

                    }
                    else{
                        Log.w(TAG, "======displayNameString===="+displayNameString);
                    }
                }
                // Falls back to the prefix-adjusted raw value when the lookup produced null or the
                // literal string "null".
                if ("null".equals(displayNameString) || displayNameString == null) {
                    mViewContent.name.setText(getResources().getString(R.string.mms_contacts_name,
                            phonestring, mViewContent.count));
                } else {
                    mViewContent.name.setText(getResources().getString(R.string.mms_contacts_name,
                            displayNameString, mViewContent.count));
                }
                // The item click listener reads this tag into viewContactList.
                mViewContent.name.setTag(mViewContent.recipients);

                if (mViewContent.recipients.size() >= 1) {
                    Contact mContact = mViewContent.recipients.get(0);
                    if (!TextUtils.isEmpty(mContact.getNumber())) { //未保存号码的联系人可能没有id
                        mViewContent.head.setContactNumber(mContact.getNumber(), mViewContent.position);
                    } else {
                        mViewContent.head.setContactId(mContact.getmPersonId(), mViewContent.position);
                    }
                    mViewContent.phone = null;
                    // The phone is kept only for single-recipient threads; delButtonClick uses it
                    // to clean that number's received media.
                    mViewContent.phone = (mViewContent.recipients.size() == 1) ? mContact
                            .getNumber() : null;
                }
            }
        }
    };

    /**
     * Records the pending ids first, so the handler can detect stale results, then resolves the
     * contacts on a new thread for each bind. It stores the recipients on the holder, caches the
     * formatted names and posts the holder to handler; if any step throws, nothing is posted.
     */
    public void loadConatctsName(final String recipientIds, final ViewContent mViewContent) {
        loadingNumber.put(mViewContent, recipientIds);
        new Thread() {
            public void run() {
                try {
                    ContactList recipients = ContactList.getByIds(recipientIds, true);
                    mViewContent.recipients = recipients;
                    for(int i=0;i<recipients.size();i++)    {
                        Log.d("debug_tmp", "=contact==="+recipients.get(i));
                    }
                    callCache.put(recipientIds, recipients.formatNames2(","));
                    Message msg = new Message();
                    msg.obj = mViewContent;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                }
            };
        }.start();
    }

    /**
     * The ids, count and position are stored on the holder before the load starts, because the
     * handler reads them when the result arrives. Unread threads (read == 0) get the unread color
     * and fake bold; other threads get black, non-bold text.
     */
    public void getWorkingRecipients(final String recipientIds, final ViewContent mViewContent,
            int count, int read, int position) {
        mViewContent.recipientIds = recipientIds;
        mViewContent.count = count;
        mViewContent.position = position;
        loadConatctsName(recipientIds, mViewContent);
        if (read == 0) {
            mViewContent.name.setTextColor(getResources().getColor(R.color.unread));
            mViewContent.name.getPaint().setFakeBoldText(true);
        } else {
            mViewContent.name.setTextColor(0xff000000);
            mViewContent.name.getPaint().setFakeBoldText(false);
        }

    }


    /**
     * Positions in ALL_ACCOUNT_PROJECTION; changing that array's order requires changing these.
     */
    private int ACCOUNT_ID = 0;

    private int ACCOUNT_MSG_LATEST_TITLE = 1;


    private int ACCOUNT_MSG_LATEST_TIME = 2;

    private int ACCOUNT_MSG_COUNT = 3;

    private int ACCOUNT_MSG_READ = 4;

    /**
     * Newest account message first; used as the sort clause for query index 0.
     */
    private String sortOrderAccount = "account_msg_latest_time"
            + " COLLATE LOCALIZED DESC";

    private ContentObserver mAdvContentObserver = new AdvContentObserver();

    /**
     * Re-runs both queries at once on any account-table change, without the delay the contacts
     * observer uses.
     */
    private class AdvContentObserver extends ContentObserver {

        public AdvContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            startSearch();
        }

    }

    /**
     * The name is first set to the id and count, then overwritten with the findAdvData result, so
     * the row finally shows the looked-up name. The company head is keyed by the id parsed as a
     * long.
     */
    public void getAccountInfo(String companyId, final ViewContent mViewContent, int count,
            int read, int position) {

        mViewContent.name.setText(getResources().getString(R.string.mms_contacts_name, companyId,
                count));

        mViewContent.accountId = companyId;


        if (read == 0) {
            mViewContent.name.setTextColor(getResources().getColor(R.color.unread));
            mViewContent.name.getPaint().setFakeBoldText(true);
        } else {
            mViewContent.name.setTextColor(0xff000000);
            mViewContent.name.getPaint().setFakeBoldText(false);
        }
        String na = Utils.findAdvData (companyId,
                this.getContext());

        mViewContent.name.setText(na);
        mViewContent.campanyHead.setCompanyId(Long.parseLong(companyId), position);
    }

    /**
     * Restyles the search box and bottom buttons, then rebinds the rows so they pick up current
     * resource colors.
     */
    private void initStyle() {
        searchText.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.search_bg, ".9.png"));
        Utils.setBottomTextViewStyle(deleteMms, Utils.BOTTOM_TEXT_TYPE_LEFT);
        Utils.setBottomTextViewStyle(sendMms, Utils.BOTTOM_TEXT_TYPE_LAST);

        mMmsAdapter.notifyDataSetChanged();
    }

    public static void callBackRefresh() {
        
    }

    @Override
    protected void onFinishInflate() {


        super.onFinishInflate();
        Log.d(TAG, "=========onFinishInflate");

        mmsappHintV = findViewById(R.id.mmsapp_hint);
        mmsappHintV.setOnClickListener(this);
    }

    /**
     * The deleteMms null check makes this setup run once, even if the view is detached and
     * attached again.
     */
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        if (deleteMms == null) {
            Log.d(TAG, "==========onAttachedToWindow22");
            mLoading = (Loading) findViewById(R.id.laoding_control);
            searchText = (EditText) findViewById(R.id.search_text);

            searchText.setKeyListener(null);//不可编辑，但可以获取焦点
            // The search box only opens SearchMmsAct; the search string itself is read from its
            // text in startSearch.
            searchText.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), SearchMmsAct.class);
                    getContext().startActivity(intent);
                }
            });

            deleteMms = (TextView) findViewById(R.id.delete_mms);
            sendMms = (TextView) findViewById(R.id.new_mms);

            deleteMms.setOnClickListener(this);
            sendMms.setOnClickListener(this);

            Utils.setBottomTextViewStyle(deleteMms, Utils.BOTTOM_TEXT_TYPE_LEFT);
            Utils.setBottomTextViewStyle(sendMms, Utils.BOTTOM_TEXT_TYPE_LAST);

            mmsListView = (ListView) findViewById(R.id.mms_list);
            mMmsAdapter = new MmsAdapter();
            mmsListView.setAdapter(mMmsAdapter);
            mmsListView.setOnCreateContextMenuListener(this);

            // The id argument is the value from getItemId: an account id for account rows and a
            // thread id for thread rows.
            mmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    long begin = System.currentTimeMillis();
                    Log.d("smstime", "==clk==" + begin);
                    final ViewContent mViewContent = (ViewContent) view.getTag();
                    // Account rows pass the account id and the displayed name to
                    // ConversationAdvert.
                    if (mViewContent.isAdv) {
                        Intent tconversationIntent = new Intent(getContext(), ConversationAdvert.class);
                        tconversationIntent.putExtra("company_id", id);
                        tconversationIntent.putExtra("company_name", mViewContent.name.getText()
                                .toString());
                        getContext().startActivity(tconversationIntent);
                    } else {
                        viewContactList = (ContactList) mViewContent.name.getTag();
                        Log.d(TAG, "===go th====="+id);
                        Log.d("smstime", "==clk mid222==" + (System.currentTimeMillis() - begin));
                        //点击会话时判断线程有效性
                        if (!isValidThread(id)) {
                            MessageBox.shortShow(mMainActivity, R.string.mms_thread_noexsit);
                        } else {
                            Log.d("smstime", "==clk mid233==" + (System.currentTimeMillis() - begin));
                            Intent conversationIntent = new Intent(getContext(), ConversationNew.class);

                            conversationIntent.putExtra("thread_id", id);
                            conversationIntent.putExtra("contact_pos", position);

                            conversationIntent.putExtra("conv_from", 2);

                            // skipTag is added only when the thread has no draft.
                            if (!mViewContent.isDraft) {
                                conversationIntent.putExtra("skipTag", 100);
                            }

                            getContext().startActivity(conversationIntent);
                        }
                        Log.d("smstime", "==clk end==" + (System.currentTimeMillis() - begin));
                    }
                }

            });

            // Parallel arrays: slot 0 is the accounts query with no loading view and title 0, slot
            // 1 is the threads query with mLoading. afterSelect depends on this order when it
            // passes cursor[1] as threads and cursor[0] as accounts.
            mQueryBase.initInfo(2, new Uri[] { NetmsgDB.NETMSG_ACCOUNT_URI, ALL_THREADS__URI },
                    new String[][] { ALL_ACCOUNT_PROJECTION, ALL_THREADS_PROJECTION }, new String[] {
                            sortOrderAccount, sortOrder }, new Loading[] { null, mLoading },
                    new int[] { 0, R.string.title_mms });
            mQueryBase.registerContentObserver(new int[] { 0, 1 });
            mQueryBase.setQueryBasetListener(this);

            // The first query runs before initStyle, which rebinds the adapter.
            startSearch();
            initStyle();
        }

    }

    //点击会话时判断线程有效性
    private boolean isValidThread(long threadid) {
        Conversation mConversation = Conversation.get(getContext(), threadid, false);
        ContactList viewContactList = mConversation.getRecipients();
        boolean result = false;
        if (viewContactList.size() < 1) {
              Log.e(TAG,"===enter thread error======");
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Marks both query slots for refresh and builds the LIKE pattern for the account titles; the
     * thread query gets no selection. Text " ab " becomes "%ab%", and empty text gives "%%", which
     * matches any non-null title.
     */
    private void startSearch() {
        mQueryBase.addRefreshHandlerIndex(0);
        mQueryBase.addRefreshHandlerIndex(1);

        searchTextStr = searchText.getText().toString();
        searchString = "%" + searchTextStr.trim() + "%";
        String wheremms = null;
        String[] whereargs = null;
        mQueryBase
                .startQuerySelectionAndArg(
                        new String[] { "account_msg_latest_title" + " like ?",
                                wheremms },
                        new String[][] { { searchString }, whereargs });
    }

    /**
     * Debounces contact changes: each change removes the pending WHAT_UPDATE and posts a new one
     * 1500 ms later, so a burst ends in one startSearch after the last change.
     */
    private class MmssContentObserver extends ContentObserver {
        public MmssContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // collapse bursts of changes into one delayed refresh
            Message msg = mhandler.obtainMessage(WHAT_UPDATE);
            mhandler.removeMessages(WHAT_UPDATE);
            mhandler.sendMessageDelayed(msg, 1500L);
            Log.d(TAG, "=============MmssContentObserver change");
        }
    }

    private Handler mhandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE:
                    startSearch();
                    break;
            }
        };

    };

    private String searchTextStr = "";

    /**
     * Writes read as 1 or 0 on the thread row addressed by appending the id to ALL_THREADS__URI.
     */
    private void setreadState(boolean state, long personId) {

        Uri personUri = ContentUris.withAppendedId(ALL_THREADS__URI, personId);
        ContentValues mContentValues = new ContentValues();
        mContentValues.put("read", state ? 1 : 0);
        getContext().getContentResolver().update(personUri, mContentValues, null, null);
    }

    /**
     * Cursors are swapped in only when both are present and open; the search hint then shows the
     * combined row count. If the thread cursor was closed, the query is started again.
     */
    @Override
    public void afterSelect(Cursor[] cursor) {

        if (cursor != null && cursor.length == 2 && !cursor[0].isClosed() && !cursor[1].isClosed()) {
            mMmsAdapter.setCursor(cursor[1], cursor[0]);
            searchText.setHint(getResources().getString(R.string.search_mms_hint,
                    cursor[0].getCount() + cursor[1].getCount()));
        }
        if (cursor[1].isClosed()) {
            startSearch();
            return;
        }
    }

    @Override
    public void onCursorChange(int index) {
        Log.d(TAG,"====onCursorChange=");
        return;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.add(0, 4, 0, R.string.mms_delete_th);
    }

    /**
     * The long-pressed row's tag is its ViewContent; item 4 shows a confirmation dialog whose
     * confirm button calls delButtonClick with that holder and the menu info.
     */
    public void onContextItemSelected(MenuItem itemk) {
          final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) itemk
            .getMenuInfo();
          // 弹出删除单条信息对话框
          Object ob =info.targetView.getTag();

          if (4 == itemk.getItemId()) {
              final Object fv=ob;
              AlertDialog dialog=DialogUtils.doneCancelDialog(MmsMain.this.getContext(),
                      R.string.mms_del_mess_title,
                      R.string.mms_del_mess_confirm, new OnClickListener(){

                        @Override
                        public void onClick(View v) {

                                    delButtonClick(fv,v,info);

                          }

                          }, null);

              dialog.show();
          }
    }

      /**
       * Dismisses the dialog if the clicked view's tag holds one that is still showing, then
       * deletes by row type. For an account it removes the media folder, the adv rows and the
       * account row; for a thread it removes the thread and its cached media.
       */
      private void delButtonClick(Object fv,View view,
              AdapterView.AdapterContextMenuInfo info){

        AlertDialog checkDialog = (AlertDialog) view.getTag();
        if (checkDialog != null && checkDialog.isShowing()) {
            checkDialog.dismiss();

        }
        final ViewContent v = (ViewContent) fv;
        final MmsAdapter mMmsAdapter = this.mMmsAdapter;

        // The row type is taken from the adapter position in the menu info, not from the holder's
        // isAdv flag.
        if( MmsAdapter.TYPE_ADV == mMmsAdapter.getItemViewType(info.position)) {
              //先删除 netmsgadv
              String selection= " adv_account_id"+"="+Integer.parseInt(v.accountId);
              Cursor cr=this.getContext().getContentResolver().query(NetmsgDBProvider.NETMSG_ADV_URI, null, selection, null, null);
              if(cr.moveToFirst()){
                  String advContent=
                          cr.getString(cr.getColumnIndex("adv_content"));

                  // When the first adv row's content is longer than 30 characters and contains a
                  // '/', its parent directory is deleted recursively; "/a/b/c.png" becomes "/a/b".
                  if(advContent !=null&&advContent.length()>30&&advContent.lastIndexOf("/")>0){
                      advContent=advContent.substring(0,advContent.lastIndexOf("/"));
                      File file=new File(advContent);
                      delFile(file);
                  }
              }
              cr.close();

              this.getContext().getContentResolver().delete(NetmsgDBProvider.NETMSG_ADV_URI, selection, null);
              this.getContext().getContentResolver().delete(NetmsgDB.NETMSG_ACCOUNT_URI,"account_id"+"="+Integer.parseInt(v.accountId), null);


          }
          else  {

              // Deletes the thread by id, cleans that thread's media, and for single-recipient
              // threads also cleans media received from that phone.
              Uri thuri = ContentUris.withAppendedId(ALL_THREADS__URI, v.thid);
              Log.d(TAG, "====mdel====="+thuri);
              this.getContext().getContentResolver().delete(thuri, null, null);
              MediaUtil.cleanThreadMedia(v.thid+"");

              Log.e("MmsMain", "v.phone"+v.phone);
              if (v.phone != null){
                MediaUtil.cleanReceiveMedia(v.phone);
              }
          }
    }
    /**
     * Recursive delete. A directory's entries are deleted first, then the directory itself.
     */
    private void delFile(File file){
        if(file.isDirectory()){
              File[] files=file.listFiles();
              // An empty directory is deleted directly.
              if(files.length==0){
                file.delete();
            }
            else{
                  for(File f:files){
                    delFile(f);
                }
                // The directory is deleted only after its children, because File.delete does not
                // remove a non-empty directory.
                file.delete();
            }
        }
        else{
            file.delete();
        }
    }

}
