/*
 * Shows the details of one or more call log entries for a single number: a name, a mood line, a
 * background picture, a call history list and a row of action buttons. The entries come from the
 * launching intent, either its data URI or an array of call log ids. UpdateContactDetailsTask
 * reads them off the main thread each time the activity resumes, then resolves the display name,
 * contact id and account id on the main thread. Pictures are decoded from paths given by NetUtils,
 * and mIFileDownloadCallback decodes again when a download tagged with backUid or photoUid reports
 * back; setBackHandler applies each bitmap to the views. onClick handles the views wired in
 * initView and the photo dialog, leading to navigation, sharing, calling, inviting or deleting the
 * shown entries.
 */
package com.galtedex.coshipdialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.contacts.PhoneOperate;
import com.galtedex.coshipdialer.contacts.detail.DetailActivity;
import com.galtedex.coshipdialer.net.NetContactManage;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.umeng.analytics.MobclickAgent;

public class CallDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra holding a long array of call log row ids; it is read only when the intent has
     * no data URI.
     */
    public static final String EXTRA_CALL_LOG_IDS = "EXTRA_CALL_LOG_IDS";

    TextView mMood;
    TextView mName;
    TextView mDelete;
    TextView mSend;
    TextView mEditCall;
    TextView mDetailSend;
    ContactHeadImage mPhoto;
    ImageView mAddContact;
    ImageView mBack;
    View mBackground;
    ProgressBar mProgress;
    View inviteText;

    String mNumber;
    String mNameString;
    String mSubscription;
    /**
     * Contact id for mNumber, -1 until UpdateContactDetailsTask finds one; both the add-contact
     * icon and the add_contact click branch on this -1 value.
     */
    long contactId;
    /**
     * Account id from NetUtils.getAccount; only values above 0 start picture requests and the mood
     * query, and hide the invite text.
     */
    long accountId;
    Uri contactUri;
    /**
     * GUIDs generated per request so the download callback can tell whether a download belongs to
     * the background (backUid) or to the big photo dialog (photoUid).
     */
    String backUid;
    String photoUid;
    ImageView bigPhoto;
    /**
     * Details from the last finished UpdateContactDetailsTask, null before that; the share text
     * reads it.
     */
    PhoneCallDetails[] mDetails;

    /**
     * Message codes for setBackHandler: background picture, dialog photo, and hide the progress
     * bar without a picture.
     */
    private static final int BACKGROUND_HANDLER = 1;
    private static final int PHOTO_HANDLER = 2;
    private static final int NONE_HANDLER = 3;
    /**
     * Last bitmap delivered to setBackHandler, from whichever case sent it; onDestroy recycles it.
     */
    Bitmap backImage;

    /**
     * Sets the -1 sentinels that the rest of the class tests for "no contact" and "no account".
     */
    public CallDetailActivity() {
        mNumber = null;
        mNameString = null;
        mSubscription = null;
        contactId = -1;
        accountId = -1;
    }

    /**
     * Value of the lookup_index extra, passed with the number to the header photo view.
     */
    int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.calldetail_activity);
        // Both extras are read before initView because initView hands them to mPhoto; the name and
        // number shown later come from the call log instead.
        position = getIntent().getIntExtra("lookup_index", 0);
        mNumber = getIntent().getStringExtra("phone_number");

        // Registered before any picture request so a finishing download is not missed; onDestroy
        // unregisters it.
        NetUtils.registerFileDownloadCallback(mIFileDownloadCallback);

        initView();
        // For a known account, a fresh backUid tags the background request. If a path comes back
        // it is decoded at once, and the callback decodes again when the tagged download reports
        // state 0.
        accountId = NetUtils.getAccount(mNumber);
        if(accountId > 0) {
            backUid = Utils.getGUID();
            String path = NetUtils.getUserPhotoUrl(accountId, 3, backUid);
            if (path != null) {
                setImageHandler(path, BACKGROUND_HANDLER);
            }
            inviteText.setVisibility(View.GONE);
        } else {
            // The invite text is turned on only for numbers with no account that do not contain
            // the temporary-account prefix; in the other case the layout's own visibility stands.
            if (!mNumber.contains(getString(R.string.msg_prefix_temp_account))) {
                inviteText.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Acts only on download IDs equal to backUid or photoUid; state 0 leads to decoding the
     * picture, and for the photo any other state hides the progress bar.
     */
    IFileDownloadCallback mIFileDownloadCallback = new IFileDownloadCallback.Stub() {
        public void onFileDownloadStateChanged(
                PacketFileDownloadState packetFileDownloadState)
                throws RemoteException {
            Log.d("tag", "packetFileDownloadState"
                    + packetFileDownloadState.strFileDownloadID);
            // Rebuilds the path with the same arguments as the request in onCreate, so the decoded
            // file is the one that download was tagged for.
            if (packetFileDownloadState.nFileDownloadState == 0
                    && backUid != null && backUid.equals(packetFileDownloadState.strFileDownloadID)) {
                setImageHandler(NetUtils.getUserPhotoUrl(accountId,3,backUid),BACKGROUND_HANDLER);
            }

            // A non-zero state sends NONE_HANDLER so the spinner does not stay visible when no
            // picture will follow.
            if (photoUid != null && photoUid.equals(packetFileDownloadState.strFileDownloadID)) {
                if (packetFileDownloadState.nFileDownloadState == 0) {
                    setImageHandler(NetUtils.getUserPhotoUrl(accountId,2,photoUid),PHOTO_HANDLER);
                } else {
                    setBackHandler.sendEmptyMessage(NONE_HANDLER);
                }
            }
        }
    };
    /**
     * This handler is created on the main thread when the activity is constructed, so messages run
     * there. Both cases read the bitmap carried by the message, which is also kept in backImage.
     */
    Handler setBackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // NONE_HANDLER messages carry no object, so backImage keeps its previous bitmap.
            if (msg.obj instanceof Bitmap) {
                backImage = (Bitmap) msg.obj;
            }
            switch (msg.what) {
            case BACKGROUND_HANDLER:
                BitmapDrawable bd = new BitmapDrawable(backImage);
                mBackground.setBackgroundDrawable(bd);
                break;
            case PHOTO_HANDLER:
                // mProgress and bigPhoto belong to the most recently opened photo dialog;
                // PHOTO_HANDLER and NONE_HANDLER are only sent after that dialog has been built.
                mProgress.setVisibility(View.GONE);
                bigPhoto.setImageBitmap(backImage);
                break;
            case NONE_HANDLER:
                mProgress.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Binds the views and routes their clicks to onClick; mNumber and position must be set first
     * because mPhoto receives them here. The four bottom buttons get the left, middle, middle and
     * last styles.
     */
    private void initView() {
        mPhoto = (ContactHeadImage) this.findViewById(R.id.photo);
        mName = (TextView) this.findViewById(R.id.name);
        mMood = (TextView) this.findViewById(R.id.mood);
        mBack = (ImageView) this.findViewById(R.id.cancel);
        mAddContact = (ImageView) this.findViewById(R.id.add_contact);

        mSend = (TextView) this.findViewById(R.id.msend);
        mDetailSend = (TextView) this.findViewById(R.id.mdetailsend);

        mEditCall = (TextView) this.findViewById(R.id.meditcall);
        mDelete = (TextView) this.findViewById(R.id.mdelete);

        mBackground = this.findViewById(R.id.background);
        inviteText = this.findViewById(R.id.invite_text);
        inviteText.setOnClickListener(this);
        mPhoto.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mSend.setOnClickListener(this);
        mDetailSend.setOnClickListener(this);
        mEditCall.setOnClickListener(this);
        mAddContact.setOnClickListener(this);
        mPhoto.setContactNumber(mNumber,position);
        mMood.setOnClickListener(this);
        Utils.setBottomTextViewStyle(mDelete, Utils.BOTTOM_TEXT_TYPE_LEFT);
        Utils.setBottomTextViewStyle(mDetailSend, Utils.BOTTOM_TEXT_TYPE_MIDDLE);
        Utils.setBottomTextViewStyle(mEditCall, Utils.BOTTOM_TEXT_TYPE_MIDDLE);
        Utils.setBottomTextViewStyle(mSend, Utils.BOTTOM_TEXT_TYPE_LAST);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // A new task runs on every resume, so the screen refreshes after returning from the
        // contact editor or detail screen. The thread pool executor lets it run beside other
        // AsyncTasks instead of queueing behind them.
        final UpdateContactDetailsTask mTask = new UpdateContactDetailsTask();
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Loads every call entry in doInBackground, then fills the views in onPostExecute on the main
     * thread.
     */
    class UpdateContactDetailsTask extends
            AsyncTask<Void, Void, PhoneCallDetails[]> {

        @Override
        protected PhoneCallDetails[] doInBackground(Void... params) {
            final Uri[] callUris = getCallLogEntryUris();
            final int numCalls = callUris.length;
            PhoneCallDetails details[] = new PhoneCallDetails[numCalls];
            try {
                for (int index = 0; index < numCalls; ++index) {
                    details[index] = getDetailsFromUri(callUris[index]);
                }
                return details;
            } catch (IllegalArgumentException e) {
                Log.w("TAG", "invalid URI starting call details", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(PhoneCallDetails[] details) {
            String strNickname = null;
            String strMood = null;

            if (details == null) {
                /* Something went wrong reading in our primary data. */
                Toast.makeText(CallDetailActivity.this,
                        R.string.toast_call_detail_error, Toast.LENGTH_SHORT)
                        .show();
                finish();
                return;
            }
            // The first entry supplies the number and the call log name; the whole array goes to
            // the history list adapter.
            mDetails = details;
            final PhoneCallDetails firstDetails = details[0];
            mNumber = firstDetails.number.toString();
            mNameString = firstDetails.name.toString();

            Cursor cursor = null;

            // A Contacts phone row whose NUMBER equals mNumber exactly overrides the call log
            // name; query errors are logged and the call log name is kept.
            try {
                cursor = getContentResolver().query(Phone.CONTENT_URI,
                        null, Phone.NUMBER + " = ?",
                        new String[] { mNumber }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mNameString = cursor.getString(cursor
                            .getColumnIndex(Phone.DISPLAY_NAME));
                }
            } catch (Exception e) {
                Log.e("TAG", "getname error:", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Name fallback order: the contact or call log name, then the number with the
            // temporary-account prefix swapped, then unknown for an empty number, then
            // advertisement data or the number itself. For example, an empty name with number
            // 12345 of an account type other than 1 shows 12345, and mNameString becomes 12345 for
            // the share text.
            if (!TextUtils.isEmpty(mNameString)) {
                mName.setText(mNameString);
            } else if (mNumber.contains(getString(R.string.msg_prefix_temp_account))) {
                String temp = mNumber;
                // replaceAll treats the prefix string as a regular expression and replaces every
                // occurrence.
                temp = temp.replaceAll(getString(R.string.msg_prefix_temp_account), getString(R.string.ecall_temp_id));
                mName.setText(temp);
            } else {
                if (TextUtils.isEmpty(mNumber)) {
                    mName.setText(R.string.unknown);
                } else {
                    long id = NetUtils.getAccount(mNumber);
                    int adAccount = NetContactManage.AccountType.getAccountType(id);
                    // account type 1 takes its name from the advertisement data
                    if (1 == adAccount) {
                        mNameString = Utils.findAdvData("" + id, CallDetailActivity.this);
                    } else {
                        mNameString = mNumber;
                    }
                    mName.setText(mNameString);
                }
            }

            // contactId, contactUri and accountId are recomputed on each resume, so the
            // add-contact button follows contact changes made on other screens.
            contactId = NetUtils.getContactIdByPhoneNumber(mNumber);
            contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                    contactId);
            accountId = NetUtils.getAccount(mNumber);

            // Nickname and mood come from the app's account table by row id; the cursor variable
            // is reused and closed again here.
            if (accountId > 0) {
                try {
                    Uri uriPerson  = DialerDatabase.AccountContactInfo.CONTENT_URI;
                    cursor = getContentResolver().query(uriPerson, 
                            new String[]{"name", "mood", "spaceurl"},
                            "_id = ? ",
                            new String[]{"" + accountId}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        strNickname = cursor.getString(0);
                        strMood = cursor.getString(1);
                        cursor.getString(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Nickname and mood must both be non-blank to use the combined contact_mood format.
            // Otherwise only the mood, or an empty string, is shown, and an empty mood makes the
            // mood click do nothing.
            if (strNickname != null && strNickname.trim().length() > 0
                    && strMood != null && strMood.trim().length() > 0) {
                mMood.setText(getString(R.string.contact_mood,strNickname,strMood));
            } else {
                mMood.setText(strMood == null ? "" : strMood);
            }
            Log.d("TAG", "accountId = " + accountId + " contactId = " + contactId);
            int drawableNormal;
            int drawableSelect;
            // -1 selects the add-contact icon pair and any other id the contact details pair,
            // matching the two branches of the add_contact click.
            if (contactId == -1) {
                drawableNormal = R.drawable.btn_add_contact_normal;
                drawableSelect = R.drawable.btn_add_contact_press;
            } else {
                drawableNormal = R.drawable.contact_detail;
                drawableSelect = R.drawable.contact_detail_pressed;
            }
            mAddContact
                    .setImageDrawable(ResourceHelp.getSelectDrawable(
                            drawableNormal, drawableSelect, 0, ".png"));
            // The adapter is rebuilt with the fresh array on every resume.
            ListView detailList = (ListView) findViewById(R.id.history);
            CallDetailHistoryAdapter detailAdapter = new CallDetailHistoryAdapter(
                    CallDetailActivity.this, details);
            detailList.setAdapter(detailAdapter);
        }
    }

    /**
     * The intent's data URI wins and yields a one-element array. Otherwise each id in
     * EXTRA_CALL_LOG_IDS becomes a Calls URI; ids {7, 9} give Calls.CONTENT_URI with /7 and /9
     * appended. Loading and deletion both call this, so they act on the same entries.
     */
    private Uri[] getCallLogEntryUris() {
        final Uri uri = getIntent().getData();
        if (uri != null) {
            return new Uri[] { uri };
        }
        final long[] callLogEntryIds = getIntent().getLongArrayExtra(
                EXTRA_CALL_LOG_IDS);
        final Uri[] callLogEntryUris = new Uri[callLogEntryIds.length];
        for (int index = 0; index < callLogEntryIds.length; ++index) {
            callLogEntryUris[index] = ContentUris.withAppendedId(
                    Calls.CONTENT_URI, callLogEntryIds[index]);
            Log.d("TAG", "uri=" + callLogEntryUris[index]);
        }
        return callLogEntryUris;
    }

    /**
     * Reads the first row of callUri by fixed column index, so CallLogQuery._PROJECTION must keep
     * the order id, number, date, duration, type, name, lookup URI. A null name or lookup string
     * becomes empty, and an empty lookup string becomes a null Uri. The single call type is
     * wrapped in a one-element array, and a missing row throws IllegalArgumentException, with the
     * cursor closed in finally on both paths.
     */
    private PhoneCallDetails getDetailsFromUri(Uri callUri) {
        final PhoneCallDetails details;
        final ContentResolver resolver = getContentResolver();
        final Cursor callCursor = resolver.query(callUri,
                CallLogQuery._PROJECTION, null, null, null);

        try {
            if (callCursor == null || !callCursor.moveToFirst()) {
                throw new IllegalArgumentException("Cannot find content: "
                        + callUri);
            }
            final String number = callCursor.getString(1);
            final long id = callCursor.getLong(0);
            final long date = callCursor.getLong(2);
            final int type = callCursor.getInt(4);
            final long duration = callCursor.getLong(3);
            final String name = callCursor.getString(5) == null ? ""
                    : callCursor.getString(5);
            final String lookUri = callCursor.getString(6) == null ? ""
                    : callCursor.getString(6);
            Uri lookUpUri = TextUtils.isEmpty(lookUri) ? null : Uri
                    .parse(lookUri);
            Log.d("tag", "name =" + name + "date = " + date + " lookupUri = "
                    + lookUri);
            details = new PhoneCallDetails(id, number, new int[] { type }, date,
                    duration, name, lookUpUri);
        } finally {
            if (callCursor != null) {
                callCursor.close();
            }
        }
        return details;
    }

    /**
     * Decodes the file at url on the calling thread and posts the bitmap to setBackHandler under
     * handlerWhat. A null or empty url, a decoding exception or a null result from decodeFile
     * posts nothing, so the dialog spinner stays until a later message arrives.
     */
    private void setImageHandler(String url,int handlerWhat) {
        if (url == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bitmap image = null;
        try {
            image = BitmapFactory.decodeFile(url);
        }catch (Exception e) {
            e.printStackTrace();
        }
        if (null != image) {
            if (setBackHandler != null) {
                setBackHandler.sendMessage(setBackHandler.obtainMessage(handlerWhat, image));
            }
        }
    }
    /**
     * Unregistering stops download callbacks from posting to a finished activity; only the last
     * delivered bitmap, backImage, is recycled here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backImage != null) {
            backImage.recycle();
        }
        NetUtils.unregisterFileDownloadCallback(mIFileDownloadCallback);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel:
            CallDetailActivity.this.finish();
            break;
        case R.id.add_contact:
            // Without a contact, opens the insert-or-edit screen with the number filled in; with
            // one, opens DetailActivity on contactUri.
            if (contactId == -1) {
                if (!TextUtils.isEmpty(mNumber))
                    startActivity(getAddToContactIntent(
                            CallDetailActivity.this, mNumber));
            } else {
                if (null != contactUri) {
                    Intent i = new Intent();
                    i.setClass(CallDetailActivity.this,DetailActivity.class);
                    i.setData(contactUri);
                    startActivity(i);
                }
            }
            break;
        case R.id.photo:
            // When network head pictures are on, opens a square dialog as wide as the display
            // showing the big photo. Clicking the photo dismisses the dialog through the tag set
            // below.
            if (PhotoLoder.USE_NET_HEAD) {
                Dialog pdialog = new Dialog(this, R.style.MyDialogStyle);
                pdialog.setContentView(R.layout.photo_dialog);
                pdialog.setCanceledOnTouchOutside(true);
                pdialog.setCancelable(true);
                Window dialogWindow = pdialog.getWindow();

                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = getWindowManager().getDefaultDisplay().getWidth();
                lp.height = lp.width;
                dialogWindow.setAttributes(lp);
                mProgress = (ProgressBar) pdialog.findViewById(R.id.progress);
                bigPhoto = (ImageView) pdialog.findViewById(R.id.big_photo);
                bigPhoto.setOnClickListener(this);
                bigPhoto.setTag(pdialog);
                // Each opening gets a new photoUid, so a download started by an earlier opening no
                // longer matches in the callback. Without an account the default picture is shown
                // and the spinner is not turned on.
                if (accountId > 0) {
                    mProgress.setVisibility(View.VISIBLE);
                    photoUid = Utils.getGUID();
                    String path = NetUtils.getUserPhotoUrl(accountId, 2, photoUid);
                    if (path != null) {
                        setImageHandler(path, PHOTO_HANDLER);
                    }
                } else {
                    bigPhoto.setImageResource(R.drawable.defualt_photo);
                }
                pdialog.show();
            }
            break;

        case R.id.mood :
            if (!TextUtils.isEmpty(mMood.getText())) {
                DialogUtils.doneDialog(this, getString(R.string.default_mood),mMood.getText().toString(), null);
            }
            break;
        case R.id.invite_text :
            if (!TextUtils.isEmpty(mNumber)) {
                // Logs an invite_join event, then opens the SMS composer addressed to the number
                // with the invite text as the body.
                MobclickAgent.onEvent(this, "invite_join");
                Uri uri = Uri.parse("smsto:" + mNumber);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", getString(R.string.invite_message));
                startActivity(it);
            }
            break;
        case R.id.mdelete:
            // On confirm, the dialog stored as the clicked view's tag is dismissed before the
            // entries are deleted.
            DialogUtils.doneCancelDialog(this,
                    R.string.recentCalls_delete_ornot,
                    R.string.recentCalls_delete, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AlertDialog mAlertDialog = (AlertDialog) v
                                    .getTag();
                            if (mAlertDialog != null
                                    && mAlertDialog.isShowing()) {
                                mAlertDialog.dismiss();
                            }
                            onMenuRemoveFromCallLog();
                        }
                    }, null);
            break;
        case R.id.meditcall:
            onMenuEditNumberBeforeCall();
            break;
        case R.id.mdetailsend:
            // The share text is "name number" on the first line and one formatted date per call
            // below it; before the first load finishes, mDetails is null and only the first line
            // is sent.
            final StringBuilder callLogInfoBuilder = new StringBuilder();
            callLogInfoBuilder.append(mNameString + " ");
            callLogInfoBuilder.append(mNumber + "\r\n");
            if (mDetails != null) {
                for (int i = 0; i < mDetails.length; i++) {
                    final CharSequence dateValue = DateUtils
                            .formatDateRange(CallDetailActivity.this,
                                    mDetails[i].date, mDetails[i].date,
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
                    callLogInfoBuilder.append(dateValue + "\r\n");
                }
            }
            Intent mintent = new Intent(Intent.ACTION_SEND);
            mintent.setType("text/plain");
            mintent.putExtra(Intent.EXTRA_TEXT, callLogInfoBuilder.toString());
            mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(mintent, getTitle()));
            break;
        case R.id.msend:
            // Shares the bare number through a chooser titled with this activity's title; an empty
            // number does nothing.
            if (!TextUtils.isEmpty(mNumber)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, mNumber);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getTitle()));
            }
            break;
        case R.id.big_photo:
            // The tag was set to the photo dialog when it was built.
            Dialog mDialog = (Dialog) v.getTag();
            if (mDialog != null) {
                mDialog.dismiss();
            }
            break;
        default:
            break;
        }
    }

    /**
     * ACTION_INSERT_OR_EDIT on the contact item type lets the user choose a new or existing
     * contact, with digits prefilled as the phone number.
     */
    private static Intent getAddToContactIntent(Context context,
            CharSequence digits) {
        final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, digits);
        return intent;
    }

    /**
     * Joins the ids of the same URIs used for loading into a comma list, so ids 12 and 15 give _id
     * IN (12,15). It deletes those rows off the main thread, then shows a toast and closes the
     * screen. ContentUris.parseId takes the last path segment as the id.
     */
    public void onMenuRemoveFromCallLog() {
        final StringBuilder callIds = new StringBuilder();
        for (Uri callUri : getCallLogEntryUris()) {
            if (callIds.length() != 0) {
                callIds.append(",");
            }
            callIds.append(ContentUris.parseId(callUri));
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... none) {
                getContentResolver().delete(
                        Calls.CONTENT_URI,
                        CallLog.Calls._ID + " IN (" + String.valueOf(callIds)
                                + ")", null);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                final Toast toast = Toast.makeText(CallDetailActivity.this,
                        getResources().getString(R.string.call_delete),
                        Toast.LENGTH_SHORT);
                toast.show();
                CallDetailActivity.this.finish();
            }
        }.execute();
    }

    public void onMenuEditNumberBeforeCall() {
        Intent intent = new Intent();
        intent.setClass(CallDetailActivity.this, MainActivity.class);
        // Hands the number to MainActivity as a call URI from CallUtil and closes this screen.
        intent.setData(CallUtil.getCallUri(mNumber));
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id 5 runs PhoneOperate.numberCopy; every item, handled or not, is also passed to
        // the superclass.
        switch (item.getItemId()) {
        case 5:
            PhoneOperate.numberCopy();
            break;
        }
        return super.onContextItemSelected(item);
    }
}
