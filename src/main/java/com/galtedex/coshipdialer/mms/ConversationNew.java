/*
 * Runs a single message thread screen. It picks or creates a Conversation from the launching
 * Intent, loads that thread's messages into SmsAdapter through an AsyncQueryHandler, and sends
 * typed text, recordings, pictures and icons through one shared WorkingMessage. onCreate defers
 * the setup: a background thread posts EVENT_INIT_ACTIVITY to callHandler, which inflates the
 * layout and then runs onCreateActivity, onStartActivity and onResumeActivity in that order. The
 * onResumed flag stops the first framework onStart and onResume from repeating that work. The
 * uiState field switches the screen between new-conversation, message-list and batch-delete
 * layouts, and query results, key presses and sends move it between them.
 */
package com.galtedex.coshipdialer.mms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.MediaStore.Images;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
import com.galtedex.coshipdialer.dialer.CallUtil;
import com.galtedex.coshipdialer.group.GroupListActivity;
import com.galtedex.coshipdialer.mms.drm.DrmUtils;
import com.galtedex.coshipdialer.mms.free.ConvListActivity;
import com.galtedex.coshipdialer.mms.model.MediaModel;
import com.galtedex.coshipdialer.mms.model.SlideModel;
import com.galtedex.coshipdialer.mms.model.SlideshowModel;
import com.galtedex.coshipdialer.mms.pdu.PduBody;
import com.galtedex.coshipdialer.mms.pdu.PduPart;
import com.galtedex.coshipdialer.mms.pic.PicPreLook;
import com.galtedex.coshipdialer.mms.transaction.ContentType;
import com.galtedex.coshipdialer.mms.transaction.Conversation;
import com.galtedex.coshipdialer.mms.transaction.MessagingNotification;
import com.galtedex.coshipdialer.mms.transaction.MmsConfig;
import com.galtedex.coshipdialer.mms.transaction.MmsException;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.transaction.Telephony;
import com.galtedex.coshipdialer.mms.transaction.WorkingMessage;
import com.galtedex.coshipdialer.mms.ui.AsyncDialog;
import com.galtedex.coshipdialer.mms.view.ComposeEditText;
import com.galtedex.coshipdialer.mms.view.IconLayout;
import com.galtedex.coshipdialer.mms.view.MediaLayout;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.mms.view.RecordButton;
import com.galtedex.coshipdialer.mms.view.SoundRecord;
import com.galtedex.coshipdialer.mms.view.recipent.ChipsRecipientAdapter;
import com.galtedex.coshipdialer.mms.view.recipent.RecipientsEditor;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.StyleEditText;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity itself is the listener for clicks, icon choices, message status, contact updates
 * and list scrolling, so views register this object directly. Most fields are views bound in
 * intiV, or state shared by the lifecycle methods, the query handler and the send paths. intiLize
 * must set mConversation and mWorkingMessage before most other methods run, because many of them
 * dereference both without a null check.
 */
public class ConversationNew extends BaseActivity implements View.OnClickListener, IconLayout.ChangeListener,
        WorkingMessage.MessageStatusListener, Contact.UpdateListener, AbsListView.OnScrollListener {
    private static final String TAG = "ConversionNew";
    public static final char splitChar = '|';
    /**
     * Intent extra key for a String[] of phone numbers. intiLize and changeToNewConversation turn
     * its entries into recipients. The key string is spelled exactly as the constant name, so
     * senders must use this constant and not retype the key.
     */
    public static final String CONATCT_NUMBERS = "CONATCT_NUMBERS";
    /**
     * Separate log tag for the startup timing lines, which print the milliseconds elapsed since
     * begining.
     */
    public static final String TAG_TIME = "smstime";
    private boolean isCreate;

    public static final boolean DEBUG_TIME = true;
    /**
     * Delay in milliseconds before the single-delete progress dialog appears. mDeletingRunnable
     * posts mShowProgressDialogRunnable with this delay, and onDeleteComplete removes that
     * callback, so a delete that finishes within 100 ms shows no dialog.
     */
    protected static final long LOADING_MESSAGES_AND_DRAFT_MAX_DELAY_MS = 100;

    private static final boolean DEBUG = true;

    /**
     * Extra keys read from the launching Intent. KEY_INT_FROM carries one of the FROM_ values
     * below. intiLize reads it with -1 as the default when the extra is absent, and onNewIntent
     * reads it with 0.
     */
    public static final String KEY_INT_FROM = "conv_from";
    public static final String KEY_LONG_THREAD_ID = "thread_id";
    public static final String KEY_INT_CONTACT_POS = "contact_pos";
    public static final String KEY_STR_MESS = "message_text";
    public static final String KEY_STR_PHRASE = "message_phrase";

    /**
     * Values for KEY_INT_FROM. FROM_CONTACT and FROM_ZHUANFA make intiLize build a new
     * Conversation. FROM_CONVERSATION_LIST makes it read KEY_INT_CONTACT_POS into pos.
     */
    public static final int FROM_NOTIFICATION = 1;
    public static final int FROM_CONVERSATION_LIST = 2;
    public static final int FROM_CONTACT = 3;
    public static final int FROM_ZHUANFA = 4;
    public static final int FROM_SEND_CONTACT = 5;
    public static final int FROM_MMS_SEARCH = 6;
    /* 短信主息列表 界面启动 */
    public static final int CONV_FROM = 100;
    /* 联系人详细信息界面启动 */
    public static final int CONS_FROM = 101;
    /**
     * What codes handled by callHandler. The first runs the deferred activity setup; the second
     * opens MainActivity to dial the static number field.
     */
    private static final int EVENT_INIT_ACTIVITY = 121;
    private static final int EVENT_SKIP_ECALL_MAINACTIVITY = 120;
    /**
     * Static so that the static callByNumber can reach it. Each onCreate replaces it, so it
     * targets the most recently created instance. callByNumber therefore needs an onCreate to have
     * run first.
     */
    private static Handler callHandler;
    /**
     * Number to dial. callByNumber writes it just before posting EVENT_SKIP_ECALL_MAINACTIVITY,
     * and the handler reads it when that message is processed.
     */
    private static String number;

    /**
     * Intent type and URI schemes that intiLize matches to pull a recipient and an sms_body from
     * an external compose request.
     */
    private static final String VND_ANDROID_DIR_MMS_SMS = "vnd.android-dir/mms-sms";
    private static final String SCHEMA_SMS = "sms";
    private static final String SCHEMA_SMSTO = "smsto";
    /**
     * AsyncQueryHandler tokens for the message list. MESS_LIST_QUERY_TOKEN_for_afternew marks the
     * query issued right after the first send in a new conversation; onQueryComplete repeats that
     * query until rows appear.
     */
    private static final int MESS_LIST_QUERY_TOKEN = 256;
    private static final int MESS_QUERY_TOKEN = 257;
    private static final int MESS_LIST_QUERY_TOKEN_for_afternew = 159;
    /**
     * Delete tokens. DELETE_MESSAGE_TOKEN goes through mBackgroundQueryHandler.
     * DELETE_OBSOLETE_THREADS_TOKEN goes to the thread handler in onDestroy, and
     * DELETE_CONVERSATION_TOKEN is used by DeleteThreadListener.
     */
    private static final int DELETE_MESSAGE_TOKEN = 258;
    private static final int DELETE_CONVERSATION_TOKEN = 259;
    private static final int DELETE_OBSOLETE_THREADS_TOKEN = 273;

    /**
     * Request codes that onActivityResult dispatches on. REQ_PICK_CONTACT is started from the
     * recipients picker button. A REQ_CAME result is forwarded to PicPreLook, whose answer comes
     * back under REQ_CAME_HASLOOK.
     */
    private static final int REQ_PICK_CONTACT = 256;
    public static final int REQ_CAME = 257;
    public static final int REQ_PHOTO = 258;
    public static final int REQ_PHRASE = 259;
    public static final int REQ_FOR_MYPHOTO_SINGLE = 260;
    public static final int REQ_FOR_MYPHOTO_MULIT = 261;
    public static final int REQ_CAME_HASLOOK = 262;

    /**
     * Height shrink in pixels above which onSizeChanged jumps straight to the last item instead of
     * smooth scrolling. For example, a resize from 1200 to 600 gives oldHeight - height = 600,
     * which is above 200, so setSelection is used.
     */
    private static final int SMOOTH_SCROLL_THRESHOLD = 200;
    /**
     * Flag string for startMsgListQuery(String) that selects the after-new token. Any other string
     * selects MESS_LIST_QUERY_TOKEN.
     */
    private static final String FLAG_FORNEW = "REQuery_after_SendfirstMms";

    /**
     * Context menu item ids. onCreateContextMenu adds them according to the message kind, and
     * onContextItemSelected dispatches on them.
     */
    private static final int CTX_MENU_DEL = 1;
    private static final int CTX_MENU_RETRANSMIT = 2;
    private static final int CTX_MENU_FORWARD = 3;
    private static final int CTX_MENU_DETAIL_FORWARD = 4;
    private static final int CTX_MENU_COPY_TEXT = 5;
    private static final int CTX_MENU_CHANGE_VOICEMODE = 6;
    private static final int CTX_MENU_SAVE_PIC = 7;
    public static final int CTX_MENU_COPY_TO_SDCARD = 32;

    /**
     * Values of uiState. intiAcitiviyUI applies each one: NEW_CONVERSATION shows the recipients
     * editor, CONVERSATION_LIST shows the contact bar, and BATCH_DEL shows the selection bar and
     * the delete button.
     */
    private static final int NEW_CONVERSATION = 1;
    private static final int CONVERSATION_LIST = 2;
    private static final int BATCH_DEL = 3;

    private static final int TEXT = 0;
    private static final int VOICE = 1;

    /**
     * Message codes handled by mhandler, which intiV hands to the RecordButton. WHAT_RECORD_STOP
     * carries the file name in obj and a number in arg1. WHAT_ADDCONTACT_VISABLE uses arg1 to
     * choose the visibility of the add-contact icon.
     */
    public static final int WHAT_RECORDING = 1;
    public static final int WHAT_RECORD_CANCEL = 2;
    public static final int WHAT_RECORD_POP_DISMISS = 3;
    public static final int WHAT_RECORD_STOP = 4;
    public static final int WHAT_RECORD_FAILED = 5;
    public static final int WHAT_ADDCONTACT_VISABLE = 6;
    public static final int WHTAE_RECORD_PREOARE_FAILED = 7;

    /**
     * SharedPreferences file and key for the flag that plays voice messages through the earpiece
     * in call mode. getVoiceMode reads it, and the voice-mode context item flips it.
     */
    private static final String ECALL_MMS = "ecall_mms";
    private static final String IS_VOICE_INCALL = "is_voice_incall";

    /**
     * Column positions in PHONES_PROJECTION: display name at 0 and number at 1, matching what
     * getRecipents reads.
     */
    private static final int PHONE_INDEX = 1;
    private static final int NAME_INDEX = 0;
    /**
     * Projection for the phone-data query in getRecipents, which reads only the first two columns.
     */
    private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID,
            Phone.HAS_PHONE_NUMBER,

    };
    private static final Uri PHONES_URI = Phone.CONTENT_URI;

    /**
     * Wall-clock time of the latest onCreate. The TAG_TIME log lines subtract it to show startup
     * progress. The field is static, so a second instance's onCreate moves it.
     */
    public static long begining = 0;
    private LinearLayout conversion_bar;
    private ImageView backBut;
    private TextView contactsv;
    private TextView numbersV;
    private ImageView callImg;
    private ImageView delImg;
    private ImageView addContactV;
    private LinearLayout bottomBar;
    private LinearLayout textBar;
    private LinearLayout soundbar;

    private ImageView addmediaBut2;

    private ImageView inputModeBut;
    private ImageView inputModeBut2;

    private TextView textcounterV;

    private LinearLayout newConverTop;

    private RecordButton soundBut;

    private ImageView icon_but;
    private IconLayout iconLay;
    private MediaLayout mediaview;
    private ImageView add_media_but;
    private ComposeEditText mmsEditTV;
    private Button sendbut;
    private Button sendNetBut;

    private LinearLayout batchdel_bar;
    private TextView selectedCount;
    private Button cancelSel;
    private Button selectAllBut;

    /**
     * Current screen mode: NEW_CONVERSATION, CONVERSATION_LIST or BATCH_DEL. The visibilities it
     * sets also decide whether recipientCount and getRecipients read the editor or mConversation.
     */
    private int uiState;
    private SmsAdapter mMessAdapter;
    private MessageListView mlistV;

    /**
     * Full-screen black overlay. updateDimView shows it while the proximity sensor reports
     * something near during earpiece playback.
     */
    private View blackview;
    /**
     * Runs the message list query and single-message deletes off the main thread. Results arrive
     * in BackgroundQueryHandler on the thread that created it.
     */
    private BackgroundQueryHandler mBackgroundQueryHandler;

    /**
     * Conversation query handler. onDestroy uses it to drop obsolete threads, and
     * deleteConversation2 uses it for whole-thread deletes.
     */
    private ThreadListQueryHandler mDbhander;

    /**
     * Input mode: 0 shows the text input bar and 1 the sound recording bar. The input mode buttons
     * toggle it, and a chosen phrase resets it to 0.
     */
    private int inmode;
    /**
     * False until the first framework onResume after onCreate. The init message calls
     * onStartActivity and onResumeActivity itself, so onStart and onResume call them only once
     * this flag is true.
     */
    private boolean onResumed = false;
    private boolean listset;
    private boolean oncreate;
    private Intent intent;

    private Button pickbut;
    private ImageButton mRecipientsPicker;

    private boolean isAttach;
    private String[] contactnumbers;

    private LinearLayout del_bottom;
    private TextView delBut;
    private Conversation mConversation;
    private WorkingMessage mWorkingMessage;
    private ImageView recording;
    private View soundPop;
    private int scrolledX;
    private int scrolledY;
    /**
     * Scroll policy for the next query result. -1 means jump to the last message and 1 means keep
     * the current position. Clicks, sends and some new intents reset it to -1, while item clicks
     * and context menu actions set it to 1.
     */
    private int jumpIndex = -1;
    /**
     * List positions whose in-net flag icon was hidden by a tap in this session. isReadJust
     * reports membership.
     */
    private List<Integer> handlerTagIndex;
    private long threadId;
    private int pos;

    /**
     * Reset to 0 in onDeleteComplete when the deleted message was the last row of the adapter
     * cursor.
     */
    public int mLastMessageId;

    private RecipientsEditor mRecipientsEditor;
    /**
     * True while picked contacts are being resolved and written into the editor. While it is set,
     * mRecipientsWatcher skips its count updates for the text changes that populate causes.
     */
    protected boolean mIsProcessPickedRecipients;
    private ContactList sEmptyContactList;

    /**
     * Recipient count last seen by checkForTooManyRecipients, so the over-limit toast appears only
     * when the count changes.
     */
    private int mLastRecipientCount;
    /**
     * Recipient count recorded by updateTitle. processPickResult adds the number of picked
     * contacts to it to test the limit.
     */
    private int mExistsRecipientsCount;
    /**
     * True between onResumeActivity and onPause. dataObserver only re-queries while it is set, and
     * updateThreadIdIfRunning checks it.
     */
    private boolean mIsRunning;
    /**
     * Spinner shown while the batch-delete AsyncTask runs; onPostExecute dismisses it.
     */
    private ProgressDialog mProDialog;
    /**
     * Guards loadMessagesAndDraft so each start loads the list and draft once. onStartActivity and
     * onNewIntent clear it.
     */
    private boolean mMessagesAndDraftLoaded;
    /**
     * Whether loadMessagesAndDraft also loads the saved draft. initialize sets it to true,
     * intiLize clears it when the intent brings its own text, and onStop sets it again.
     */
    private boolean mShouldLoadDraft;
    private SensorManager sm;
    private Sensor mProximitySensor;
    /**
     * Latest proximity decision, 1 for near and 0 for far. mProximityTask applies it after the
     * debounce delay.
     */
    protected int mProximityPendingValue;
    private AudioManager audioManager;

    /**
     * Bundle from onCreate, kept for the deferred initialize call, which runs after onCreate has
     * returned.
     */
    private Bundle savedInstanceState;

    private AsyncDialog mAsyncDialog;
    /**
     * Spinner for single-message deletes. mShowProgressDialogRunnable shows it and
     * onDeleteComplete dismisses it.
     */
    private ProgressDialog mProgressDialog;
    private ContentResolver mContentResolver;
    /**
     * Thread id extra read in onCreateActivity. intiLize reads the same extra again into threadId.
     */
    private long thId;
    /**
     * Launch source from the skipTag extra. CONV_FROM or CONS_FROM keep the conversation bar; any
     * other value hides the top bars and shows the add-contact icon.
     */
    private int skipTag;
    /**
     * When true, onStartActivity does nothing, and onResumeActivity shows a wait message and
     * finishes the activity.
     */
    private boolean flagFinish;

    /**
     * Batch-delete selection. allSelectedMsg holds message ids and selectPoistions the matching
     * list positions, filled in the same order; batchDelMessage indexes both lists with one
     * counter. delMMS collects MMS ids to take out of the selection before the SMS delete.
     */
    protected List<Integer> allSelectedMsg = new ArrayList<Integer>();
    protected List<Integer> selectPoistions = new ArrayList<Integer>();
    protected List<Integer> delMMS = new ArrayList<Integer>();
    /**
     * Position saved in onPause: Integer.MAX_VALUE stands for the end of the list and -1 for
     * nothing saved. onQueryComplete consumes it and resets it to -1.
     */
    private int mSavedScrollPosition = -1;
    /**
     * When true, saveDraft shows a toast after the draft is written.
     */
    private boolean mToastForDraftSave = false;
    /**
     * List most recently written into the editor by populate. The next afterTextChanged uses it
     * for the count once and then clears it.
     */
    private ContactList mRecipientsPickList = null;

    /**
     * Inflates the media panel stub and applies its themed background. After inflation the stub is
     * no longer in the view tree, so findViewById returns null and a second run does nothing.
     */
    Runnable viewInfate = new Runnable() {
        @Override
        public void run() {
            ViewStub mediaviewStub = (ViewStub) findViewById(R.id.mediaview_stub);
            if (mediaviewStub != null) {
                mediaviewStub.inflate();
                mediaview = (MediaLayout) findViewById(R.id.mediaview);
                Drawable background = ResourceHelp.getDrawable(R.drawable.mms_media_bg, ".9.png");
                findViewById(R.id.mediaview).setBackgroundDrawable(background);
            }
        }
    };

    /**
     * Applies mProximityPendingValue on the main thread: 1 shows the black overlay, 0 hides it,
     * and any other value leaves the overlay unchanged.
     */
    Runnable mProximityTask = new Runnable() {
        @Override
        public void run() {
            if (mProximityPendingValue == 1) {
                Log.d(TAG, "=====jing2222");
                updateDimView(true);
            } else if (mProximityPendingValue == 0) {
                Log.d(TAG, "====yuan333");
                updateDimView(false);
            }
        }
    };

    /**
     * Proximity listener registered in onResumeActivity and removed in onStop. It dims the screen
     * only while the adapter is playing and earpiece mode is on; in every other state it clears
     * the overlay.
     */
    SensorEventListener plistenner = new SensorEventListener() {
        // Readings that arrive less than this many milliseconds after the previous one are
        // deferred rather than applied at once.
        private static final int PROXIMITY_SENSOR_DELAY = 1000;
        private long mLastProximityEventTime;
        private Object mLocks = new Object();
        private float PROXIMITY_THRESHOLD = 0.5f;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Outside earpiece playback the screen must not stay dark, so any reading in that
            // state hides the overlay.
            if (mMessAdapter.isPlay() && getVoiceMode()) {
                long milliseconds = SystemClock.elapsedRealtime();
                synchronized (mLocks) {
                    float distance = event.values[0];
                    long timeSinceLastEvent = milliseconds - mLastProximityEventTime;
                    mLastProximityEventTime = milliseconds;
                    mhandler.removeCallbacks(mProximityTask);
                    float maximumRange = mProximitySensor.getMaximumRange();
                    Log.d(TAG, "===distance====" + distance + ",maximumRange=======" + maximumRange);
                    // A reading counts as near when the distance is non-negative and below both
                    // 0.5 and the sensor maximum. For example, with a maximum of 5, a reading of
                    // 0.0 is near and 5.0 is far; a sensor with maximum 1 that reports 1 is far.
                    boolean active = distance >= 0.0 && distance < PROXIMITY_THRESHOLD && distance < maximumRange;
                    // Debounce: events arriving faster than the delay are applied after it expires.
                    if (timeSinceLastEvent < PROXIMITY_SENSOR_DELAY) {
                        mProximityPendingValue = active ? 1 : 0;
                        // Example: events 300 ms apart post the task 700 ms later. The
                        // removeCallbacks above cancels any task still pending, so only the last
                        // reading in a burst is applied.
                        mhandler.postDelayed(mProximityTask, PROXIMITY_SENSOR_DELAY - timeSinceLastEvent);
                        Log.d(TAG, "===fla33333==");
                    } else {
                        mProximityPendingValue = active ? 1 : 0;
                        Log.d(TAG, "===fla22222==" + active);
                        // An event arriving a second or more after the previous one is applied
                        // right away through a plain post.
                        mhandler.post(mProximityTask);
                    }
                }
            } else {
                Log.d(TAG, "=====ignore=========");
                updateDimView(false);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, "onAccuracyChanged");
        }
    };

    /**
     * Adapter callbacks. A content change re-runs the list query only while the activity is
     * running; changes that arrive while paused are only logged.
     */
    SmsAdapter.OnDataSetChangedListener dataObserver = new SmsAdapter.OnDataSetChangedListener() {
        @Override
        public void onDataSetChanged(SmsAdapter adapter) {
            Log.d(TAG, "====onDataSetChanged===");
        }

        @Override
        public void onContentChanged(SmsAdapter adapter) {
            Log.d(TAG, "====onContChanged enter");
            if (isRuning()) {
                startMsgListQuery("onContChanged");
            } else {
                Log.d(TAG, "====onContChanged ignore for pause====" + hashCode());
            }
        }
    };

    /**
     * Receives actions posted by list items through the adapter; a message without a MessageItem
     * in obj is dropped. what 1 refreshes the options menu, 2 opens an attachment, 3 shows the
     * details dialog and 4 merges the message's vCards into one file.
     */
    private final Handler mMessageListItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MessageItem msgItem = (MessageItem) msg.obj;
            if (msgItem == null) {
                return;
            }
            switch (msg.what) {
            case 1:
                Log.d(TAG, "==========msg edit");
                invalidateOptionsMenu();
                break;
            case 2:
                Log.d(TAG, "==========msg MSG_LIST_PLAY");
                // Only attachment types 1 through 5 open the slideshow viewer; any other type does
                // nothing.
                switch (msgItem.mAttachmentType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    MessageUtils.viewMmsMessageAttachment(ConversationNew.this, msgItem.mMessageUri, msgItem.mSlideshow,
                            getAsyncDialog());
                    break;
                default:
                    break;
                }
                break;
            case 3:
                Log.d(TAG, "==========msg MSG_LIST_DETAILS");
                showMessageDetails(msgItem);
                break;
            case 4: {
                // Merge all vCard parts of the message into one file and open it.
                String mergeVcardPath = "/mnt/sdcard/mms/merge_vcard_" + msgItem.mMsgId + ".vcf";
                try {
                    // If the directory cannot be created, the FileOutputStream constructor below
                    // throws FileNotFoundException, which the catch at the end takes.
                    File file = new File("/mnt/sdcard/mms/");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(mergeVcardPath);
                    try {
                        // Appends every vCard media item of every slide, in order, so the file
                        // holds the cards back to back. Merging the same message id again
                        // overwrites the earlier file.
                        int count = msgItem.mSlideshow.size();
                        for (int i = 0; i < count; i++) {
                            SlideModel slide = msgItem.mSlideshow.get(i);
                            if (slide.hasVcard()) {
                                for (MediaModel media : slide) {
                                    if (media.isVcard()) {
                                        InputStream is = getContentResolver().openInputStream(media.getUri());
                                        try {
                                            // Copies in 8000-byte chunks. The inner finally closes
                                            // each input stream even when a write throws.
                                            byte[] buffer = new byte[8000];
                                            int n;
                                            while ((n = is.read(buffer)) != -1) {
                                                fos.write(buffer, 0, n);
                                            }
                                        } finally {
                                            is.close();
                                        }
                                    }
                                }
                            }
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    // The viewer intent starts only after the file has been flushed and closed;
                    // any I/O error skips it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + mergeVcardPath), "text/x-vcard");
                    startActivity(intent);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                Log.w(TAG, "Unknown message: " + msg.what);
                break;
            }
        }
    };

    /**
     * Only records timing, keeps the bundle and builds callHandler. Layout inflation and all setup
     * run later, when EVENT_INIT_ACTIVITY is handled, so every view field is still null when
     * onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        begining = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        MessagingNotification.LATEST_TITLE = null;

        onResumed = false;
        MainActivity.initStyle(this);

        // A new handler for each onCreate. It is created on the main thread, so both messages are
        // handled on the UI thread.
        callHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == EVENT_INIT_ACTIVITY) {
                    // Reads the intent only at this point, then runs the three setup stages in
                    // lifecycle order. onResumeActivity needs the views and the mConversation that
                    // onCreateActivity sets up.
                    intent = getIntent();
                    skipTag = intent.getIntExtra("skipTag", 0);
                    setContentView(R.layout.conversation_new_layout);
                    onCreateActivity();
                    onStartActivity();
                    onResumeActivity();
                } else if (msg.what == EVENT_SKIP_ECALL_MAINACTIVITY) {
                    // Hands the number to MainActivity as a call URI and closes this screen.
                    Intent dialIntent = new Intent();
                    dialIntent.setClass(ConversationNew.this, MainActivity.class);
                    dialIntent.setData(CallUtil.getCallUri(number));
                    startActivity(dialIntent);
                    finish();
                }

            }
        };
        startInit();
        Log.e(TAG_TIME, "-----------onCreate testEnd---------------" + (System.currentTimeMillis() - begining));
    }

    /**
     * Sending from a new thread lets onCreate return before the heavy setup runs. The message
     * itself is handled on the main thread.
     */
    private void startInit() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                callHandler.sendEmptyMessage(EVENT_INIT_ACTIVITY);
            }
        }.start();
    }

    /**
     * The first onStart after onCreate is skipped because the init message calls onStartActivity
     * itself. Later restarts reload messages and draft here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (onResumed)
            onStartActivity();
        Log.d(TAG_TIME, "====onStart testEnd====" + (System.currentTimeMillis() - begining));
    }

    /**
     * The first onResume only sets onResumed; every later resume runs onResumeActivity. The
     * analytics agent is notified on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (onResumed) {
            onResumeActivity();
        } else {
            onResumed = true;
            Log.d(TAG, "===onResumed==" + onResumed);
        }
        Log.d(TAG_TIME, "====onResumed testEnd====" + (System.currentTimeMillis() - begining));
    }

    /*------------ private methods----------------------*/
    private void onCreateActivity() {
        // Runs once from the init message, after setContentView. Order matters: conversion_bar and
        // addContactV must be found before intiV uses them, intiV must bind mlistV and the bars
        // before initialize builds the list and reads the conversation, and hideAllTop and
        // setRecordDir read state that initialize sets.
        oncreate = true;
        mBackgroundQueryHandler = new BackgroundQueryHandler(getContentResolver());
        handlerTagIndex = new ArrayList<Integer>();

        // Shortcut buttons. Two open the group list with type 2 and type 1, and the third opens
        // the free conversation list with type 0.
        Button groupChatButton = (Button) findViewById(R.id.test);
        groupChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intt = new Intent(getContext(), GroupListActivity.class);
                intt.putExtra("type", 2);
                startActivity(intt);
            }
        });

        Button groupCallButton = (Button) findViewById(R.id.test1);
        groupCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intt = new Intent(getContext(), GroupListActivity.class);
                intt.putExtra("type", 1);
                startActivity(intt);
            }
        });

        Button freeConversationsButton = (Button) findViewById(R.id.testfree);
        freeConversationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intt = new Intent(getContext(), ConvListActivity.class);
                intt.putExtra("type", 0);
                startActivity(intt);
            }
        });

        conversion_bar = (LinearLayout) findViewById(R.id.conversion_bar);
        addContactV = (ImageView) findViewById(R.id.addcontact);
        // When launched from anywhere other than the message list or contact details, the
        // conversation bar is hidden and the add-contact icon is shown.
        if (skipTag != CONV_FROM && skipTag != CONS_FROM) {
            conversion_bar.setVisibility(View.GONE);
            addContactV.setVisibility(View.VISIBLE);
        }

        // These extras are read before intiV. intiLize reads pos and contactnumbers again for the
        // branches that need them.
        thId = intent.getLongExtra(KEY_LONG_THREAD_ID, -1);
        pos = intent.getIntExtra("contact_pos", 0);
        contactnumbers = intent.getStringArrayExtra("CONATCT_NUMBERS");

        Log.d(TAG_TIME, "====oncreate mid245====" + (System.currentTimeMillis() - begining));
        intiV();
        initialize(savedInstanceState, 0);
        hideAllTop();
        Log.d(TAG_TIME, "====oncreate mid233====" + (System.currentTimeMillis() - begining));
        setRecordDir();

        mProDialog = createProgressDialog(this, getResources().getString(R.string.mms_dialog_message));
        mProgressDialog = createProgressDialog(this, getResources().getString(R.string.deleting_message));

        mContentResolver = getContentResolver();

        Log.d(TAG_TIME, "====oncreate mid22====" + (System.currentTimeMillis() - begining));
        // Both branches set NEW_CONVERSATION. onQueryComplete later switches to CONVERSATION_LIST
        // once the thread turns out to have messages.
        if (mConversation.getThreadId() < 1) {
            uiState = NEW_CONVERSATION;
            intiAcitiviyUI(uiState);
            Log.d(TAG, "===new conv=2===");
        } else {
            uiState = NEW_CONVERSATION;
            intiAcitiviyUI(uiState);
            hideAllTop();
        }
        mDbhander = new ThreadListQueryHandler(getContentResolver());

        // Looks up the audio and sensor services before the resume work below needs them.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        intiSensorMan();
        // This already runs on the main thread, so runOnUiThread executes viewInfate at once and
        // mediaview is bound before onStartActivity.
        runOnUiThread(viewInfate);
        Log.d(TAG_TIME, "====oncreate end====" + (System.currentTimeMillis() - begining));
    }

    /**
     * Takes the first proximity sensor. On devices without one, mProximitySensor stays null and
     * the dimming feature is off. This runs from onCreateActivity.
     */
    private void intiSensorMan() {
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_PROXIMITY);
        if (sensors != null && sensors.size() > 0) {
            mProximitySensor = sensors.get(0);
        }
    }

    /**
     * Reads the earpiece flag from preferences on every call, returning false when it was never
     * set. The sensor listener calls it for each proximity event.
     */
    private boolean getVoiceMode() {
        SharedPreferences spf = getSharedPreferences(ECALL_MMS, MODE_PRIVATE);

        boolean tinCall = spf.getBoolean(IS_VOICE_INCALL, false);
        Log.d(TAG, " ======inCallmode====" + tinCall);
        return tinCall;

    }

    /**
     * true shows the black overlay. false hides it, changing the visibility only when it is not
     * already GONE.
     */
    protected void updateDimView(boolean b) {
        Log.d(TAG, "=====updateDimView====" + b);
        if (b) {
            blackview.setVisibility(View.VISIBLE);
        } else {
            if (blackview.getVisibility() != View.GONE) {
                blackview.setVisibility(View.GONE);
            }
        }
    }

    private void logDisplayMetrics() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        Log.d(TAG, "===dm======" + dm.density);
        Log.d(TAG, "" + dm.densityDpi);
        Log.d(TAG, "" + dm.widthPixels);

    }

    /**
     * false restores normal audio mode, which onPause uses. true applies the saved preference:
     * earpiece in call mode, or speakerphone on; the speaker branch leaves the audio mode as it
     * is.
     */
    public void updateAudioManager(boolean flag) {
        if (flag == false) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            boolean isCall = getVoiceMode();
            if (isCall) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } else {
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * Sets the three top bars from skipTag and isCreate. intiLize sets isCreate from
     * Telephony.checkNew for contact launches, and the first query result clears it.
     */
    private void hideAllTop() {
        /** 从短信主息列表 或者联系人信息界面 启动 **/
        if (skipTag == CONV_FROM || skipTag == CONS_FROM) {
            if (isCreate) {
                newConverTop.setVisibility(View.VISIBLE);
                conversion_bar.setVisibility(View.GONE);
            } else {
                batchdel_bar.setVisibility(View.GONE);
                newConverTop.setVisibility(View.GONE);
                conversion_bar.setVisibility(View.VISIBLE);
            }
        } else {
            // 其他界面启动
            batchdel_bar.setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the space of the bars in the layout.
            newConverTop.setVisibility(View.INVISIBLE);
            conversion_bar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Points the record button at the per-thread media directory. A thread id below 1 still yields
     * a directory named after that id, for example PATH_MESS followed by "-1/", and only logs a
     * warning.
     */
    private void setRecordDir() {
        long threadid_tmp = mConversation.getThreadId();
        if (threadid_tmp < 1) {
            Log.w(TAG, "==setDir======" + threadid_tmp);
        }
        String dir = getDir(threadid_tmp);
        soundBut.setDir(dir);
    }

    /**
     * Copies the working text into the edit box. Spannable text is set as is so its spans survive;
     * plain text goes through MessUtil.handMsgText first. Empty text leaves the box untouched.
     */
    void syncWorkmessToView() {
        CharSequence text = mWorkingMessage.getText();
        if (!TextUtils.isEmpty(text)) {
            if (text instanceof SpannableString) {
                mmsEditTV.setText(text);
            } else {
                mmsEditTV.setText(MessUtil.handMsgText(text.toString(), ConversationNew.this));
            }

        }

    }

    /**
     * Writes a contact list into the recipients editor with mRecipientsWatcher detached, so the
     * watcher does not react to the populate itself. It then records the list for the watcher's
     * next pass and updates the count.
     */
    private void populateContact(ContactList clist) {
        if (clist != null) {
            Log.d(TAG, "====populateCon=====" + clist.size());
        }

        mRecipientsEditor.removeTextChangedListener(mRecipientsWatcher);
        mRecipientsEditor.populate(clist);
        mRecipientsPickList = clist;
        updateTitle(clist);
        mRecipientsEditor.addTextChangedListener(mRecipientsWatcher);

        mIsProcessPickedRecipients = false;
        if (clist != null) {
            for (int i = 0; i < clist.size(); i++) {
                Log.d(TAG, "====populateCon22=====" + String.valueOf(clist.get(i)));
            }
        }

    }

    /**
     * With one recipient it shows the number and names, the call button, and the add-contact icon
     * only when the contact has no name. With two or more it shows names on up to two lines and
     * hides the number, call and add icons. An empty list changes nothing.
     */
    private void updateConversationTop(ContactList clist) {
        if (uiState == CONVERSATION_LIST) {
            Log.d(TAG, "updateConversationTop");
        }

        if (clist.size() == 1) {
            String number = clist.get(0).getNumber();
            String prefix = DialerApplication.getApplication().getString(R.string.msg_prefix_temp_account);
            // Numbers carrying the temporary-account prefix are shown without it. For example, a
            // 3-character prefix on a 10-character number leaves the last 7 characters, and the
            // add-contact icon stays hidden.
            if (number.startsWith(prefix)) {
                numbersV.setText(number.substring(prefix.length()));
                contactsv.setText(number.substring(prefix.length()));
                addContactV.setVisibility(View.INVISIBLE);
            } else {
                if (TextUtils.isEmpty(clist.get(0).getNameOnly())) {
                    addContactV.setVisibility(View.VISIBLE);
                } else {
                    addContactV.setVisibility(View.INVISIBLE);
                }
                numbersV.setSingleLine(true);
                contactsv.setSingleLine(true);
                numbersV.setText(number);
                contactsv.setText(clist.formatNames2(","));
            }
            numbersV.setVisibility(View.VISIBLE);
            callImg.setVisibility(View.VISIBLE);

        } else if (clist.size() > 1) {
            contactsv.setMaxLines(2);
            numbersV.setSingleLine(true);
            contactsv.setText(clist.formatNames2(","));
            numbersV.setVisibility(View.GONE);
            callImg.setVisibility(View.GONE);
            addContactV.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Applies the visibilities for one uiState value. It does not assign uiState, so callers set
     * uiState first. CONVERSATION_LIST sets adapter mode 0 and BATCH_DEL sets mode 1, the
     * selection mode that onItemClick checks; NEW_CONVERSATION leaves the adapter mode alone.
     */
    void intiAcitiviyUI(int newState) {
        if (newState == NEW_CONVERSATION) {
            batchdel_bar.setVisibility(View.GONE);
            if (skipTag != CONV_FROM && skipTag != CONS_FROM) {
                conversion_bar.setVisibility(View.GONE);
            }
            del_bottom.setVisibility(View.GONE);
            newConverTop.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            mRecipientsEditor.setVisibility(View.VISIBLE);

        } else if (newState == CONVERSATION_LIST) {
            newConverTop.setVisibility(View.GONE);
            batchdel_bar.setVisibility(View.GONE);
            del_bottom.setVisibility(View.GONE);
            mRecipientsEditor.setVisibility(View.GONE);
            mMessAdapter.setmode(0);
            conversion_bar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);

        } else if (newState == BATCH_DEL) {
            mMessAdapter.setmode(1);
            batchdel_bar.setVisibility(View.VISIBLE);
            mlistV.setVisibility(View.VISIBLE);
            del_bottom.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            newConverTop.setVisibility(View.GONE);
            mRecipientsEditor.setVisibility(View.GONE);
            if (skipTag != CONV_FROM && skipTag != CONS_FROM) {
                conversion_bar.setVisibility(View.GONE);
            }

        } else {
            Log.d(TAG, "**********ui error******" + newState);
        }

    }

    /**
     * True when the item at this position was tapped in this session and its in-net flag was
     * hidden.
     */
    public boolean isReadJust(int position) {
        return handlerTagIndex.indexOf(position) != -1;
    }

    /**
     * Builds the adapter and list listeners only once per activity; later initialize calls from
     * onNewIntent reuse them. The adapter starts without a cursor and receives one in
     * onQueryComplete.
     */
    private void initMessList() {
        if (mMessAdapter == null) {
            mMessAdapter = new SmsAdapter(this, null, mlistV);
            mMessAdapter.setContentchange(dataObserver);
            mMessAdapter.setMsgListItemHandler(mMessageListItemHandler);
            mlistV.setDivider(null);

            mlistV.setAdapter(mMessAdapter);
            mlistV.setOnCreateContextMenuListener(this);

            mlistV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                long lastclk = 0;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    lastclk = System.currentTimeMillis();
                    // In selection mode a tap toggles the message id in allSelectedMsg and its
                    // position in selectPoistions, then refreshes the count text and the
                    // select-all label.
                    if (mMessAdapter.getMode() == 1) {
                        CheckBox mCheckedView = (CheckBox) view.findViewById(R.id.selected_check);

                        if (mCheckedView != null) {
                            int msgId = mMessAdapter.getMsgId(position);

                            if (allSelectedMsg.contains(msgId)) {
                                mCheckedView.setChecked(false);
                                // Integer.valueOf makes List.remove work by value; remove(int)
                                // would remove by index instead.
                                allSelectedMsg.remove(Integer.valueOf(msgId));
                                if (selectPoistions.indexOf(position) != -1) {
                                    selectPoistions.remove(Integer.valueOf(position));
                                }
                            } else {
                                allSelectedMsg.add(msgId);
                                selectPoistions.add(position);
                                mCheckedView.setChecked(true);
                            }

                            selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedMsg.size()));
                            // The label becomes deselect-all once every row is selected; for
                            // example, 5 of 5 selected shows disselect_all and 4 of 5 shows
                            // select_all.
                            selectAllBut.setText(getResources().getString(
                                    allSelectedMsg.size() == mMessAdapter.getCount() ? R.string.disselect_all : R.string.select_all));
                        }
                    } else {
                        // In normal mode the MessView handles the tap itself. jumpIndex 1 keeps
                        // the scroll position on the next reload, and the in-net flag is hidden
                        // with its position remembered for isReadJust.
                        if (view instanceof MessView) {
                            jumpIndex = 1;
                            MessView mv = (MessView) view;
                            mv.onItemclk(mMessAdapter);
                            ImageView ifView = (ImageView) view.findViewById(R.id.in_net_flag2);
                            if (ifView != null) {
                                ifView.setVisibility(View.GONE);
                                if (handlerTagIndex.indexOf(position) == -1) {
                                    handlerTagIndex.add(position);
                                }
                            }
                        }
                    }
                }

            });
            // Called when the list is resized, for example by the soft keyboard. Unless a search
            // target is pending while the list is at the top, a shrink of more than 200 px jumps
            // to the last item, a smaller or zero shrink scrolls there smoothly, and growth does
            // nothing.
            mlistV.setOnSizeChangedListener(new MessageListView.OnSizeChangedListener() {

                @Override
                public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                    Log.d(TAG, "====SizeChanged-height===" + height + "-------" + oldHeight);
                    long targetMsgId = intent.getLongExtra("select_id", -1);
                    int first = mlistV.getFirstVisiblePosition();

                    if (targetMsgId != -1 && first == 0) {
                        Log.d(TAG, "====sizeChan==search =======");
                    } else {
                        int lastPos = mlistV.getAdapter().getCount() - 1;
                        if (oldHeight - height > SMOOTH_SCROLL_THRESHOLD) {
                            mlistV.setSelection(lastPos);
                        } else if (oldHeight - height >= 0) {
                            mlistV.smoothScrollToPosition(lastPos);
                        }
                    }
                    smoothScrollToEnd(false, oldHeight - height);
                }

            });

            mlistV.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Hide the soft keyboard when the list is touched.
                    View view = ConversationNew.this.getCurrentFocus();
                    if (view != null) {
                        IBinder windowToken = view.getWindowToken();
                        ((InputMethodManager) ConversationNew.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // Returning false leaves the event to the list, so scrolling and item clicks
                    // still work after the keyboard is hidden.
                    return false;
                }
            });

            // The activity's onScrollStateChanged stores the resting scroll offsets that a
            // position-keeping reload restores.
            mlistV.setOnScrollListener(this);
        }

    }

    private void smoothScrollToEnd(boolean force, int lay) {
        int lastItemVisible = mlistV.getLastVisiblePosition();
        int i = mlistV.getCount() - 1;
        int firstVisiable = mlistV.getFirstVisiblePosition();
        Log.d(TAG, "====smoothlog=====" + lastItemVisible + "," + firstVisiable);
    }

    /**
     * The string selects the token and is logged; only FLAG_FORNEW changes the behaviour.
     */
    private void startMsgListQuery(String flag) {
        Log.d(TAG, "======query====" + flag);
        if (FLAG_FORNEW.equals(flag)) {
            startMsgListQuery(MESS_LIST_QUERY_TOKEN_for_afternew);
        } else {
            startMsgListQuery(MESS_LIST_QUERY_TOKEN);
        }
    }

    /**
     * Cancels any pending query with the same token before starting a new one, so rapid content
     * changes leave only the latest result. A null conversation or URI skips the query.
     */
    private void startMsgListQuery(int token) {
        if (mConversation == null) {
            return;
        }
        Uri conversationUri = mConversation.getUri();
        if (conversationUri == null) {
            LogD.log("##### startMsgListQuery: conversationUri is null, bail!");
            return;
        }
        long threadId = mConversation.getThreadId();
        LogD.log("startMsgListQuery for " + conversationUri + ", threadId=" + threadId + " token: " + token + " mConversation: "
                + mConversation);
        String[] projection = SmsAdapter.PROJECTION;
        mBackgroundQueryHandler.cancelOperation(token);
        try {
            // The thread id is passed as cookie and checked in onQueryComplete.
            mBackgroundQueryHandler.startQuery(token, threadId, conversationUri, projection, null, null, null);
        } catch (SQLiteException e) {
            LogD.log("##### startMsgListQuery: conversationUri is null, bail!");
        }
    }

    /**
     * Builds mConversation and a fresh mWorkingMessage from the intent. A positive thread_id extra
     * loads that thread. Otherwise the branches below create a new Conversation from contact
     * numbers, forwarded text, ACTION_SEND, ACTION_VIEW or ACTION_SENDTO. Every path ends by
     * binding the working message to mConversation.
     */
    private void intiLize() {

        mWorkingMessage = WorkingMessage.createEmpty(this);

        // A missing extra gives -1, which takes the new-conversation path.
        threadId = intent.getLongExtra(KEY_LONG_THREAD_ID, -1);

        if (threadId > 0) {
            mConversation = Conversation.get(this, threadId, false);
            Log.d(TAG, "====inti==threadId===" + threadId);
            // Rebuilds the recipient list number by number through Contact.get and puts it back on
            // the conversation. The top bar above is drawn from the list as the conversation first
            // loaded it.
            ContactList clis = new ContactList();
            ContactList viewContactList = mConversation.getRecipients();
            updateConversationTop(viewContactList);
            for (int i = 0; i < viewContactList.size(); i++) {
                clis.add(Contact.get(viewContactList.get(i).getNumber(), false));
            }
            Log.d(TAG, "==inti=clis.size===" + clis.size());

            mConversation.setRecipients(clis);

            mConversation.ensureThreadId();
            intent.getLongExtra("select_id", -1);
            Log.d(TAG, "====inti from== " + intent.getIntExtra(KEY_INT_FROM, -1));
            if (FROM_CONVERSATION_LIST == intent.getIntExtra(KEY_INT_FROM, -1)) {
                pos = intent.getIntExtra(KEY_INT_CONTACT_POS, 0);

            } else if (FROM_NOTIFICATION == intent.getIntExtra(KEY_INT_FROM, -1)) {
            }

        } else {
            intent.getData();
            int tfrom = intent.getIntExtra(KEY_INT_FROM, -1);
            // Numbers come from the CONATCT_NUMBERS extra, and the HashSet drops duplicates:
            // {"100","100","200"} yields two recipients. A missing array throws inside the try,
            // which leaves clist null.
            if (tfrom == FROM_CONTACT) {
                log("get mConversation by  FROM_CONTACT=====" + tfrom);
                contactnumbers = intent.getStringArrayExtra("CONATCT_NUMBERS");
                String text = intent.getStringExtra(KEY_STR_MESS);
                ContactList clist = null;
                try {
                    HashSet<String> phoneset = new HashSet<String>();
                    String[] phoneArr = intent.getStringArrayExtra("CONATCT_NUMBERS");
                    for (String string : phoneArr) {
                        phoneset.add(string);
                    }
                    clist = ContactList.getByNumbers(phoneset, false);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                mConversation = Conversation.createNew(this);
                mConversation.setRecipients(clist);
                // The thread id is obtained now, and Telephony.checkNew on that id decides whether
                // isCreate is set for hideAllTop.
                threadId = mConversation.ensureThreadId();
                if (Telephony.checkNew(this, threadId)) {
                    isCreate = true;
                }
                // Text from the intent becomes the body. The stored draft is loaded later only
                // when no text came with the intent; the other branches follow the same rule.
                mShouldLoadDraft = TextUtils.isEmpty(text);
                mWorkingMessage.setText(text);

            } else if (tfrom == FROM_ZHUANFA) {
                // Forwarding starts with no recipients; the user picks them in the editor, and the
                // forwarded text becomes the body.
                log("create new conversation == FROM_ZHUANFA");
                mConversation = Conversation.createNew(this);
                String text = intent.getStringExtra(KEY_STR_MESS);
                mWorkingMessage.setText(text);
                mShouldLoadDraft = TextUtils.isEmpty(text);

            } else {

                String address = intent.getStringExtra("address");
                if (!TextUtils.isEmpty(address)) {
                    Log.d(TAG, "==address ====" + address);
                }
                // Text shared from another app becomes the message body of a conversation with no
                // recipients.
                if (Intent.ACTION_SEND.equals(intent.getAction())) {

                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    log("create new conversation" + "==ACTION_SEND ====");
                    mConversation = Conversation.createNew(this);
                    mWorkingMessage.setText(text);
                    mShouldLoadDraft = TextUtils.isEmpty(text);
                }

                else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    // For an sms: or smsto: data URI the scheme-specific part is the number, so
                    // "smsto:12345" yields recipient "12345"; the sms_body extra supplies the
                    // text.
                    if (intent.getData() != null
                            && (SCHEMA_SMSTO.equalsIgnoreCase(intent.getData().getScheme()) || SCHEMA_SMS.equalsIgnoreCase(intent.getData()
                                    .getScheme()))) {

                        String phone = intent.getData().getSchemeSpecificPart();
                        ContactList clist = null;
                        try {
                            HashSet<String> phoneset = new HashSet<String>();
                            String[] phoneArr = { phone };
                            for (String string : phoneArr) {
                                phoneset.add(string);
                            }

                            clist = ContactList.getByNumbers(phoneset, false);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mConversation = Conversation.createNew(this);
                        mConversation.setRecipients(clist);
                        mConversation.ensureThreadId();

                        String t = intent.getStringExtra("sms_body");
                        mWorkingMessage.setText(t);
                        mShouldLoadDraft = TextUtils.isEmpty(t);
                    } else if (VND_ANDROID_DIR_MMS_SMS.equalsIgnoreCase(intent.getType())) {
                        // Generic compose type with no address. The body becomes an empty string
                        // instead of null when sms_body is absent.
                        mConversation = Conversation.createNew(this);
                        String t = intent.getStringExtra("sms_body");
                        mWorkingMessage.setText(t == null ? "" : t);
                        mShouldLoadDraft = TextUtils.isEmpty(t);
                    } else {
                        Log.e(TAG, "========intentview  =====");
                        mConversation = Conversation.createNew(this);
                        String t = intent.getStringExtra("sms_body");
                        mWorkingMessage.setText(t == null ? "" : t);
                        mShouldLoadDraft = TextUtils.isEmpty(t);
                    }

                } else if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
                    // ACTION_SENDTO reads the scheme from the data URI. A blank number after
                    // smsto: leaves the new conversation without recipients, but sms_body is still
                    // applied.
                    if (SCHEMA_SMSTO.equalsIgnoreCase(intent.getData().getScheme())) {

                        String phone = intent.getData().getSchemeSpecificPart();
                        mConversation = Conversation.createNew(this);
                        if (phone == null || TextUtils.isEmpty(phone.trim())) {
                            Log.e(TAG, "====smsto but phone null");
                        } else {
                            ContactList clist = null;
                            try {
                                HashSet<String> phoneset = new HashSet<String>();
                                String[] phoneArr = { phone };
                                for (String string : phoneArr) {
                                    phoneset.add(string);
                                }

                                clist = ContactList.getByNumbers(phoneset, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mConversation.setRecipients(clist);
                            mConversation.ensureThreadId();
                        }
                        String t = intent.getStringExtra("sms_body");
                        mWorkingMessage.setText(t);
                        mShouldLoadDraft = TextUtils.isEmpty(t);
                    } else if (SCHEMA_SMS.equals(intent.getData().getScheme())) {
                        String phone = intent.getData().getSchemeSpecificPart();
                        ContactList clist = null;
                        try {
                            HashSet<String> phoneset = new HashSet<String>();
                            String[] phoneArr = { phone };
                            for (String string : phoneArr) {
                                phoneset.add(string);
                            }

                            clist = ContactList.getByNumbers(phoneset, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mConversation = Conversation.createNew(this);
                        mConversation.setRecipients(clist);
                        mConversation.ensureThreadId();

                        String t = intent.getStringExtra("sms_body");
                        mWorkingMessage.setText(t);
                        mShouldLoadDraft = TextUtils.isEmpty(t);
                    } else {
                        Log.e(TAG, "============intent data erorr");
                    }

                } else {
                    // Any other intent gives an empty new conversation.
                    log("create new conversation");
                    mConversation = Conversation.createNew(this);
                }
            }
        }
        // Binds the working message to whichever Conversation the branches chose;
        // sanityCheckConversation later compares this link.
        mWorkingMessage.setConversation(mConversation);

    }

    /**
     * Called from initialize, so it runs again for each onNewIntent. On the first call
     * mRecipientsEditor is still null, so getRecipients returns the conversation's own list, and
     * any existing recipients are drawn in the top bar before the editor is wired up.
     */
    private void initRecipientsEditor() {
        ContactList recipients = getRecipients();
        // 目标存在
        if (recipients.size() > 0) {
            updateConversationTop(recipients);
        }
        mRecipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor);
        mRecipientsEditor.setVisibility(View.VISIBLE);
        mRecipientsPicker = (ImageButton) findViewById(R.id.recipients_picker);
        mRecipientsPicker.setVisibility(View.VISIBLE);
        mRecipientsPicker.setOnClickListener(this);
        mRecipientsEditor.setAdapter(new ChipsRecipientAdapter(this));
        mRecipientsEditor.addTextChangedListener(mRecipientsWatcher);
        mRecipientsEditor.setOnSelectChipRunnable(new Runnable() {
            @Override
            public void run() {
                // After exactly one recipient chip is picked, focus moves to the message box.
                if (mRecipientsEditor.getRecipientCount() == 1) {
                    // In full screen mode the edit box is already small, so keep the focus where it is.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager == null || !inputManager.isFullscreenMode()) {
                        mmsEditTV.requestFocus();

                    }
                }

            }
        });
        mRecipientsEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the editor recounts the typed recipients.
                if (!hasFocus) {
                    ContactList contacts = ((RecipientsEditor) v).constructContactsFromInput(false);
                    updateTitle(contacts);
                }
            }
        });

    }

    /**
     * Pushes the editor's valid numbers into the working message on every edit and checks the
     * recipient limit. It updates the count only where a recipient is complete: the box emptied, a
     * trailing comma, or the first edit after a programmatic populate.
     */
    private final TextWatcher mRecipientsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Ignored while the editor is hidden, for example in list mode.
            if (!isRecipientsEditorVisible()) {
                new IllegalStateException("afterTextChanged called with invisible mRecipientsEditor");
                Log.w(TAG, "RecipientsWatcher: afterTextChanged called with invisible mRecipientsEditor");
                return;
            }
            Log.d(TAG, "===setWorkingRecipients====");
            mWorkingMessage.setWorkingRecipients(mRecipientsEditor.getValidNumbers());
            checkForTooManyRecipients();

            if (!mIsProcessPickedRecipients) {
                if (mRecipientsPickList == null) {
                    if (TextUtils.isEmpty(s.toString().trim())) {
                        // deleting the last character triggers this
                        ContactList contacts = mRecipientsEditor.constructContactsFromInput(false);
                        updateTitle(contacts);
                    }

                    // Update the title when the last non-space character is a separator.
                    int length = s.length();
                    for (int i = length - 1; i >= 0; i--) {
                        char c = s.charAt(i);
                        // Example: "123, " skips the trailing space, finds the comma and recounts;
                        // "123" ends in a digit and stops without recounting.
                        if (c == ' ') {
                            continue;
                        }
                        if (c == ',') {
                            ContactList contacts = mRecipientsEditor.constructContactsFromInput(false);
                            updateTitle(contacts);
                            break;
                        } else {
                            break;
                        }
                    }
                } else {
                    // The first edit after a populate uses the populated list for the count and
                    // then forgets it.
                    updateTitle(mRecipientsPickList);
                    mRecipientsPickList = null;
                }
            } else {
                return;
            }
        }
    };

    /**
     * -1 and Integer.MAX_VALUE both mean no limit. Otherwise a toast appears whenever the count is
     * above the limit and has changed. With a limit of 10, going from 10 to 11 warns, typing more
     * characters of the eleventh does not, and reaching 12 warns again.
     */
    private void checkForTooManyRecipients() {
        final int limit = MmsConfig.getRecipientLimit();
        if (limit == -1) {
            // 不限制
            Log.d(TAG, "==recipient==nolimit");
        } else if (limit == Integer.MAX_VALUE) {
        } else {
            final int recipientCount = recipientCount();
            boolean tooMany = recipientCount > limit;
            if (recipientCount != mLastRecipientCount) {
                // Don't warn the user on every character they type when they're over the limit,
                // only when the actual # of recipients changes.
                mLastRecipientCount = recipientCount;
                if (tooMany) {
                    String tooManyMsg = getString(R.string.too_many_recipients, recipientCount, limit);
                    Toast.makeText(getApplicationContext(), tooManyMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Only stores the list size in mExistsRecipientsCount; no title text is changed.
     */
    private void updateTitle(ContactList list) {
        int cnt = list.size();
        mExistsRecipientsCount = cnt;
        Log.d(TAG, "====upt=====" + cnt);
    }

    /**
     * Binds the views and listeners and applies themed colours and drawables from ResourceHelp. It
     * uses conversion_bar and addContactV, so onCreateActivity looks those up before calling it.
     */
    private void intiV() {
        blackview = findViewById(R.id.blackview);

        backBut = (ImageView) findViewById(R.id.cancel);

        newConverTop = (LinearLayout) findViewById(R.id.newconversation_bar);
        backBut.setOnClickListener(this);
        batchdel_bar = (LinearLayout) findViewById(R.id.batchdel_bar);
        selectedCount = (TextView) findViewById(R.id.selected_count);
        cancelSel = (Button) findViewById(R.id.button_cancel);
        selectAllBut = (Button) findViewById(R.id.select_all);
        cancelSel.setOnClickListener(this);
        selectAllBut.setOnClickListener(this);

        selectedCount.setTextColor(ResourceHelp.getColor(R.color.primary_text_color));
        cancelSel.setTextColor(ResourceHelp.getColor(R.color.primary_text_color));
        selectAllBut.setTextColor(ResourceHelp.getColor(R.color.primary_text_color));

        contactsv = (TextView) findViewById(R.id.contact_name);
        numbersV = (TextView) findViewById(R.id.number);
        contactsv.setTextColor(ResourceHelp.getColor(R.color.primary_text_color));
        numbersV.setTextColor(ResourceHelp.getColor(R.color.mms_color));
        callImg = (ImageView) findViewById(R.id.call);
        delImg = (ImageView) findViewById(R.id.delete);
        callImg.setOnClickListener(this);
        delImg.setOnClickListener(this);
        addContactV.setOnClickListener(this);

        mlistV = (MessageListView) findViewById(R.id.list);
        listset = true;
        Log.d(TAG, "mlistV====" + mlistV);
        soundbar = (LinearLayout) findViewById(R.id.soundbar);
        textBar = (LinearLayout) findViewById(R.id.text_inputbar);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        addmediaBut2 = (ImageView) findViewById(R.id.add_media_but2);
        inputModeBut2 = (ImageView) findViewById(R.id.inputmode2);
        inputModeBut = (ImageView) findViewById(R.id.inputmode);
        textcounterV = (TextView) findViewById(R.id.textcounter);
        soundBut = (RecordButton) findViewById(R.id.soundBut);

        icon_but = (ImageView) findViewById(R.id.icon_but);
        add_media_but = (ImageView) findViewById(R.id.add_media_but);
        iconLay = (IconLayout) findViewById(R.id.iconview);

        mmsEditTV = (ComposeEditText) findViewById(R.id.mms_edit_text);

        sendbut = (Button) findViewById(R.id.send_mms);

        sendNetBut = (Button) findViewById(R.id.send_mmsnet);

        sendbut.setTextColor(ResourceHelp.getColor(R.color.mms_color));

        sendNetBut.setTextColor(ResourceHelp.getColor(R.color.mms_color));

        sendbut.setOnClickListener(this);
        sendNetBut.setOnClickListener(this);

        mmsEditTV.addTextChangedListener(watcher);
        mmsEditTV.setOnClickListener(this);
        // Focusing the message box moves the cursor to the end and closes the icon panel.
        mmsEditTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mmsEditTV.setSelection(mmsEditTV.length());
                    iconLay.setVisibility(View.GONE);
                }
            }
        });

        // Starts in text mode with the counter preset in the remaining/parts format that
        // updateCounter uses.
        inmode = 0;
        textcounterV.setText("160/1");
        inputModeBut.setOnClickListener(this);
        inputModeBut2.setOnClickListener(this);
        icon_but.setOnClickListener(this);
        add_media_but.setOnClickListener(this);
        addmediaBut2.setOnClickListener(this);
        iconLay.setChoiceLisener(this);

        del_bottom = (LinearLayout) findViewById(R.id.del_bottom);
        delBut = (TextView) findViewById(R.id.del_but);
        delBut.setOnClickListener(this);
        Utils.setBottomTextViewStyle(delBut, Utils.BOTTOM_TEXT_TYPE_SINGLE);

        // The recording button reports its results as WHAT_ messages on mhandler.
        soundBut.setSoundRecord(new SoundRecord(this));
        soundBut.setHandle(mhandler);

        Drawable background = ResourceHelp.getDrawable(R.drawable.title_back_root, ".9.png");
        findViewById(R.id.batchdel_bar).setBackgroundDrawable(background);
        conversion_bar.setBackgroundDrawable(background);

        findViewById(R.id.newconversation_bar_top).setBackgroundDrawable(background);

        background = ResourceHelp.getDrawableAlways(R.drawable.title_back_root, ".9.png");
        findViewById(R.id.mms_contact_bg).setBackgroundDrawable(background);

        background = ResourceHelp.getDrawable(R.drawable.mms_input_send_bg, ".9.png");
        bottomBar.setBackgroundDrawable(background);

        background = ResourceHelp.getDrawableAlways(R.drawable.mms_media_bg, ".9.png");

        background = ResourceHelp.getSelectDrawable(R.drawable.mms_but_send_bg_def, R.drawable.mms_but_send_bg_clk, 0, ".png");
        findViewById(R.id.send_mms).setBackgroundDrawable(background);

        background = ResourceHelp.getSelectDrawable(R.drawable.mms_but_send_bg_def, R.drawable.mms_but_send_bg_clk, 0, ".png");
        findViewById(R.id.send_mmsnet).setBackgroundDrawable(background);

        /* 输入框声音切换 */
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_input_hint_voice_def, R.drawable.mms_input_hint_voice_clk, 0, ".png");
        ImageView inbut2 = (ImageView) findViewById(R.id.inputmode2);
        inbut2.setImageDrawable(background);

        /* 添加多媒体信息按钮 */
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_add_media_def, R.drawable.mms_add_media_clk, 0, ".png");
        ImageView addMediaBut = (ImageView) findViewById(R.id.add_media_but);
        addMediaBut.setImageDrawable(background);

        /* 添加多媒体信息按钮2 */
        ImageView addMediaBut2 = (ImageView) findViewById(R.id.add_media_but2);
        // The second add-media button gets the same selector drawable instance as the first.
        addMediaBut2.setImageDrawable(background);

        /* 表情按钮 */
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_icon_def, R.drawable.mms_icon_clk, 0, ".png");
        ImageView iconBtn = (ImageView) findViewById(R.id.icon_but);
        iconBtn.setImageDrawable(background);

        /* 文字输入 */
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_input_hint_text_def, R.drawable.mms_input_hint_text_clk, 0, ".png");
        ImageView inputTextBtn = (ImageView) findViewById(R.id.inputmode);
        inputTextBtn.setImageDrawable(background);

        /* 声音输入 */
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_voice_def, R.drawable.mms_voice_clk, 0, ".png");
        findViewById(R.id.soundBut).setBackgroundDrawable(background);

        ((TextView) findViewById(R.id.newconversation_title)).setTextColor(ResourceHelp.getColor(R.color.primary_text_color));

        ((TextView) findViewById(R.id.textcounter)).setTextColor(ResourceHelp.getColor(R.color.mms_mess_count_text));

    }

    /**
     * Created on first use, when an attachment is opened, and reused afterwards.
     */
    AsyncDialog getAsyncDialog() {
        if (mAsyncDialog == null) {
            mAsyncDialog = new AsyncDialog(this);
        }
        return mAsyncDialog;
    }

    /**
     * Main-thread handler for recording events; delayed sensor tasks and posted callbacks also run
     * through it. The recording popup stub is inflated when the first message arrives, so soundPop
     * and recording are set before any branch uses them.
     */
    Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (soundPop == null) {
                ViewStub vs = (ViewStub) findViewById(R.id.record_viewstub);
                View v = vs.inflate();
                soundPop = v.findViewById(R.id.sound_pop);

                recording = (ImageView) findViewById(R.id.record_hint);
            }

            if (msg.what == WHAT_RECORDING) {
                soundPop.setVisibility(View.VISIBLE);
                Drawable d = recording.getBackground();
                if (d instanceof AnimationDrawable) {
                    AnimationDrawable ad = (AnimationDrawable) d;
                    ad.setOneShot(false);
                    ad.start();
                }
            } else if (msg.what == WHAT_ADDCONTACT_VISABLE) {
                // arg1 of 0 hides the add-contact icon; any other value shows it.
                addContactV.setVisibility(msg.arg1 == 0 ? View.INVISIBLE : View.VISIBLE);
            } else if (msg.what == WHAT_RECORD_CANCEL || msg.what == WHAT_RECORD_STOP) {
                soundPop.setVisibility(View.VISIBLE);
                if (msg.what == WHAT_RECORD_CANCEL) {
                    Drawable d = recording.getBackground();
                    if (d instanceof AnimationDrawable) {
                        AnimationDrawable ad = (AnimationDrawable) d;
                        if (ad.isRunning()) {
                            ad.stop();
                        }
                    }
                } else if (msg.what == WHAT_RECORD_STOP) {
                    // A finished recording is set on the working message with media type 2, arg1
                    // as text and the file name from obj, then sent at once through toSendNet. The
                    // working message is then replaced by what cloneMsg returns.
                    String name = (String) msg.obj;
                    Log.e(TAG, "====recordname====" + name);
                    String leng = "" + msg.arg1;
                    mWorkingMessage.setMediaTypeAndPath(2, leng, name);
                    toSendNet();
                    mWorkingMessage = mWorkingMessage.cloneMsg();
                } else {
                    Log.e(TAG, "====what====" + msg.what);
                }
                // Cancel and stop both leave the popup visible for 500 ms before
                // WHAT_RECORD_POP_DISMISS hides it.
                mhandler.sendEmptyMessageDelayed(WHAT_RECORD_POP_DISMISS, 500);
            } else if (msg.what == WHAT_RECORD_FAILED) {
                MessageBox.shortShow(getApplicationContext(), R.string.mms_mess_record_failed);
                soundPop.setVisibility(View.INVISIBLE);
                Drawable d = recording.getBackground();
                if (d instanceof AnimationDrawable) {
                    AnimationDrawable ad = (AnimationDrawable) d;
                    if (ad.isRunning()) {
                        ad.stop();
                    }
                }
            } else if (msg.what == WHTAE_RECORD_PREOARE_FAILED) {
                MessageBox.shortShow(getApplicationContext(), R.string.mms_mess_record_failed_prepare);
                soundPop.setVisibility(View.INVISIBLE);
                Drawable d = recording.getBackground();
                if (d instanceof AnimationDrawable) {
                    AnimationDrawable ad = (AnimationDrawable) d;
                    if (ad.isRunning()) {
                        ad.stop();
                    }
                }
            } else if (msg.what == WHAT_RECORD_POP_DISMISS) {
                soundPop.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Returns false without a dialog when the adapter has no cursor for the item. Size example: a
     * 12-byte subject plus a 300-byte message reports 312. getBytes uses the default charset, so a
     * non-ASCII subject counts more bytes than characters.
     */
    private boolean showMessageDetails(MessageItem msgItem) {
        Cursor cursor = mMessAdapter.getCursorForItem(msgItem);
        int subSize = 0;
        if (cursor != null) {
            if (msgItem.mSubject != null) {
                subSize = msgItem.mSubject.getBytes().length;
            }
            // Message size should include size of subject.
            int messageSize = subSize + msgItem.mMessageSize;
            Log.v(TAG, "showMessageDetails subjectSize = " + subSize);
            Log.v(TAG, "showMessageDetails messageSize = " + messageSize);

            String messageDetails = MessageUtils.getMessageDetails(this, cursor, messageSize);
            new AlertDialog.Builder(this).setTitle(R.string.message_details_title).setMessage(messageDetails).setCancelable(true).show();

            return true;
        }

        return false;
    }

    /**
     * Each edit copies the whole text into the working message and refreshes the counter.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mWorkingMessage.setText(s);
            updateCounter(s, start, before, count);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * SmsMessage.calculateLength returns parts, code units used, code units remaining and the
     * encoding; the counter shows remaining/parts. Example: 170 GSM-7 characters need 2 parts of
     * 153, leaving 136, shown as "136/2". Both arms of the conditional build the same string.
     */
    private void updateCounter(CharSequence text, int start, int before, int count) {

        WorkingMessage workingMessage = mWorkingMessage;

        int[] params = SmsMessage.calculateLength(text, false);
        int msgCount = params[0];
        int remainingInCurrentMessage = params[2];

        boolean showCounter = true;
        if (showCounter) {
            // Update the remaining characters and number of messages required.
            String s = msgCount > 1 ? remainingInCurrentMessage + "/" + msgCount : String.valueOf(remainingInCurrentMessage) + "/" + msgCount;
            textcounterV.setText(s);
            textcounterV.setVisibility(View.VISIBLE);
        } else {
            textcounterV.setVisibility(View.GONE);
        }

    }

    /**
     * Puts any text the working message already holds into the box, then reloads the list and
     * possibly the draft. It does nothing while flagFinish is set.
     */
    private void onStartActivity() {
        Log.d(TAG_TIME, "====onStart enter====" + (System.currentTimeMillis() - begining));
        if (!flagFinish) {
            final CharSequence text = mWorkingMessage.getText();
            if (!TextUtils.isEmpty(text)) {
                syncWorkmessToView();
            }
            mMessagesAndDraftLoaded = false;
            loadMessagesAndDraft(1);
            Log.d(TAG_TIME, "====onStart end====" + (System.currentTimeMillis() - begining));
        }

    }

    /**
     * debugFlag is only logged. The list query starts first, and the draft is loaded only when
     * mShouldLoadDraft is set.
     */
    private void loadMessagesAndDraft(int debugFlag) {
        Log.d(TAG, "====load==debugFlag====" + debugFlag);
        if (!mMessagesAndDraftLoaded) {
            loadMessageContent();
            if (mShouldLoadDraft) {
                loadDraft();
            }
            mMessagesAndDraftLoaded = true;
        }
    }

    /**
     * Marks the thread read before querying, so the read state changes even when the query is
     * skipped for a missing URI.
     */
    public void loadMessageContent() {
        if (mConversation != null) {
            mConversation.markAsRead();
        } else {
            Log.w(TAG, "====mConversation null");
        }
        startMsgListQuery("loadMessageContent");

    }

    /**
     * Refreshes the failed-send notification for this thread on a worker thread. Threads with an
     * id of 0 or less are skipped.
     */
    private void updateSendFailedNotification() {
        final long threadId = mConversation.getThreadId();
        if (threadId <= 0)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                MessagingNotification.updateSendFailedNotificationForThread(ConversationNew.this, threadId);
            }
        }, "ComposeMessageActivity.updateSendFailedNotification").start();
    }

    /**
     * Refuses when the current working message already has content, so typed or passed-in text is
     * never replaced. Otherwise it loads a new WorkingMessage for the conversation, and the
     * runnable given to loadDraft copies its text into the box.
     */
    private boolean loadDraft() {
        boolean result;
        if (mWorkingMessage.isWorthSaving()) {
            Log.w(TAG, "CMA.loadDraft: called with non-empty working message, bail");
            result = false;
        } else {
            mWorkingMessage = WorkingMessage.loadDraft(ConversationNew.this, mConversation, new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "=====loaddraft end");
                    syncWorkmessToView();
                }
            });
            mWorkingMessage.setConversation(mConversation);
            result = true;
        }
        return result;
    }

    @Override
    public void onAttachedToWindow() {
        Log.d(TAG, "====onAttachedToWindow=====");
        super.onAttachedToWindow();
        isAttach = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttach = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "====onWindowFocusChanged=====" + hasFocus);
        if (hasFocus) {
            Log.d(TAG_TIME, "====onWindowFocusChanged=====" + (System.currentTimeMillis() - begining));
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reuses this instance for a new intent. Unless the intent is an isFail notice for the same
     * thread, initialize rebuilds the conversation. A failure notice for a different thread also
     * restarts and resumes the screen immediately.
     */
    @Override
    protected void onNewIntent(Intent tintent) {
        super.onNewIntent(tintent);
        Log.d(TAG, "======onNewIntent========");
        setIntent(tintent);
        intent = tintent;
        long originalThreadId = mConversation.getThreadId();
        if (originalThreadId > 0) {
            Log.d(TAG, "======onNewIntent======old==" + originalThreadId);
        }

        long threadId = tintent.getLongExtra(KEY_LONG_THREAD_ID, 0);
        int from = tintent.getIntExtra(KEY_INT_FROM, 0);
        Log.d(TAG, "==onNewIntent from=======" + from);
        int newState = NEW_CONVERSATION;
        if (FROM_SEND_CONTACT == from || FROM_ZHUANFA == from) {
            newState = NEW_CONVERSATION;
        } else {
            if (FROM_NOTIFICATION == from || FROM_CONVERSATION_LIST == from) {
                newState = CONVERSATION_LIST;
            } else {
                Log.d(TAG, "========state==" + newState);
            }
        }
        Log.d(TAG, "new==" + newState + "=======uiState====" + uiState);
        if (!tintent.getBooleanExtra("isFail", false) || (originalThreadId != threadId)) {
            initialize(null, originalThreadId);

            if (tintent.getBooleanExtra("isFail", false)) {
                onStartActivity();
                onResumeActivity();
                jumpIndex = -1;
            }

            // Lets the next onStartActivity reload messages and draft for the rebuilt
            // conversation.
            mMessagesAndDraftLoaded = false;
        }

    }

    /**
     * Resets to an empty new conversation. It takes the text and recipient numbers from the
     * current intent the same way intiLize does for FROM_CONTACT, then shows the new-conversation
     * layout.
     */
    private void changeToNewConversation() {
        mWorkingMessage = WorkingMessage.createEmpty(this);
        mConversation = Conversation.createNew(this);
        mWorkingMessage.setConversation(mConversation);
        if (!TextUtils.isEmpty(intent.getStringExtra(KEY_STR_MESS))) {
            mWorkingMessage.setText(intent.getStringExtra(KEY_STR_MESS));
        }

        if (intent.getStringArrayExtra(CONATCT_NUMBERS) != null) {
            ContactList clist = null;
            try {
                HashSet<String> phoneset = new HashSet<String>();
                String[] phoneArr = intent.getStringArrayExtra("CONATCT_NUMBERS");
                for (String string : phoneArr) {
                    phoneset.add(string);
                }

                clist = ContactList.getByNumbers(phoneset, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            populateContact(clist);
        }

        uiState = NEW_CONVERSATION;
        intiAcitiviyUI(uiState);
    }

    /**
     * Shared by the deferred create and by onNewIntent. mShouldLoadDraft defaults to true here,
     * and intiLize may clear it. The steps depend on each other: intiLize sets mConversation,
     * which setRecordDir, the recipients editor and updateTitle then read.
     */
    private void initialize(Bundle savedInstanceState, long originalThreadId) {
        mShouldLoadDraft = true;

        intiLize();
        Log.d(TAG, "inti---originalThreadId========" + originalThreadId + "-------" + mConversation.getThreadId());
        setRecordDir();

        log("savedInstanceState = " + savedInstanceState + " intent = " + intent + " mConversation = " + mConversation);

        initRecipientsEditor();
        initMessList();
        updateTitle(mConversation.getRecipients());
        restoreAttachFile(savedInstanceState);

    }

    private void restoreAttachFile(Bundle bundle) {
    }

    private void saveDraft(boolean isStopping) {
        if (mWorkingMessage.isDiscarded()) {
            // The user has discarded the message, bail.
            Log.w(TAG, "====msg isDiscarded ");
            return;
        }

        // Save only when there is something worth saving and at least one recipient,
        // otherwise discard the working message.
        if (!mWorkingMessage.isWorthSaving() || recipientCount() == 0) {
            log("not worth saving, discard WorkingMessage and bail");
            mWorkingMessage.discard();
        } else {
            // isStopping is passed through to WorkingMessage.saveDraft; onDestroy passes true.
            mWorkingMessage.saveDraft(isStopping);
            if (mToastForDraftSave) {
                Toast.makeText(this, R.string.message_saved_as_draft, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * While registered, contact changes arrive in onUpdate. Registration lasts from resume to
     * pause and is dropped briefly around each send.
     */
    private void addRecipientsListeners() {
        Contact.addListener(this);
    }

    private void removeRecipientsListeners() {
        Contact.removeListener(this);
    }

    /**
     * Contact updates are only logged, after hopping to the main thread through mhandler.
     */
    @Override
    public void onUpdate(final Contact updated) {
        mhandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("contact_ecall", "===onUpdate===" + String.valueOf(updated));
            }
        });
    }

    /**
     * Per-resume work after setup. In list mode it refreshes the top bar from freshly fetched
     * contacts. It then subscribes to contact updates, marks the activity running, publishes the
     * displayed thread id, marks the thread read and starts the proximity listener when a sensor
     * exists.
     */
    private void onResumeActivity() {
        Log.d(TAG, "=====onResume===");
        Log.d(TAG_TIME, "====onResume enter====" + System.currentTimeMillis());
        if (flagFinish) {
            MessageBox.shortShow(getContext(), R.string.mms_sd_wait);
            finish();
        } else {
            if (uiState == BATCH_DEL) {

            } else {
                if (uiState == CONVERSATION_LIST) {
                    // 更新top显示;
                    ContactList clis = new ContactList();
                    ContactList viewContactList = mConversation.getRecipients();
                    for (int i = 0; viewContactList != null && i < viewContactList.size(); i++) {
                        clis.add(Contact.get(viewContactList.get(i).getNumber(), false));
                    }
                    Log.d(TAG, "==inti=clis.size===" + clis.size());
                    if (clis.size() > 0) {
                        updateConversationTop(clis);
                    }
                }
            }
            addRecipientsListeners();
            mIsRunning = true;
            updateThreadIdIfRunning();
            mConversation.markAsRead();

            // Register proximity sensor so the screen can be dimmed while listening through the receiver
            if (mProximitySensor != null) {
                // Registered on every resume and unregistered in onStop; plistenner debounces
                // readings with its 1000 ms delay.
                sm.registerListener(plistenner, mProximitySensor, SensorManager.SENSOR_DELAY_GAME);
            }
            Log.d(TAG_TIME, "====onResume end====" + (System.currentTimeMillis() - begining));
        }

    }

    /**
     * Saves the scroll position for the next query, marks the thread read and stops contact
     * updates. It also stops voice playback, restores normal audio and sets
     * MessagingNotification's displayed thread id to -2.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "===onPause");
        super.onPause();
        MobclickAgent.onPause(this);

        Log.v(TAG, "onPause: mlistV=" + (mlistV == null));
        Log.v(TAG, "onPause: listset=" + listset);
        Log.v(TAG, "onPause: oncreate=" + oncreate);

        // Remember the current scroll position.
        if (mlistV != null && mlistV.getLastVisiblePosition() >= mMessAdapter.getCount() - 1) {
            // We're at the end, pass a special value meaning "end".
            mSavedScrollPosition = Integer.MAX_VALUE;
        } else {
            // Otherwise the first visible row is kept; with rows 10 to 19 of 50 visible, 10 is
            // saved.
            mSavedScrollPosition = mlistV.getFirstVisiblePosition();
        }
        Log.v(TAG, "onPause: mSavedScrollPosition=" + mSavedScrollPosition);

        mConversation.markAsRead();
        mIsRunning = false;
        Log.v(TAG, "onPause: mConv=" + (mConversation == null));
        removeRecipientsListeners();

        mMessAdapter.stopVoice(null);
        updateAudioManager(false);
        AudioHelper.getIns(this).freeAudioFocus();
        MessagingNotification.setCurrentlyDisplayedThreadId(-2L);

    }

    /**
     * Cancels a pending list query, makes the next start consider the draft again and stops the
     * proximity listener. Only MESS_LIST_QUERY_TOKEN is cancelled here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "===onStop");
        mBackgroundQueryHandler.cancelOperation(MESS_LIST_QUERY_TOKEN);
        mShouldLoadDraft = true;
        MessUtil.updateCacheThread();

        if (mProximitySensor != null) {
            sm.unregisterListener(plistenner);
        }

    }

    public boolean isRuning() {
        return mIsRunning;
    }

    /**
     * Saves or discards the draft, asks the provider to drop obsolete threads and stops adapter
     * work. It then closes and detaches the adapter cursor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "===onDestroy===" + hashCode());

        saveDraft(true);
        Conversation.asyncDeleteObsoleteThreads(mDbhander, DELETE_OBSOLETE_THREADS_TOKEN);
        onExit();

        if (mMessAdapter != null) {
            Cursor cursor = mMessAdapter.getCursor();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            mMessAdapter.changeCursor(null);
            mMessAdapter.cancelBackgroundLoading();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "-------------onSaveInstanceState");

        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "-------------onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back first closes the icon panel, then leaves batch delete for the list. In a new
     * conversation with text but no recipients it asks before leaving. Only otherwise does the
     * default back handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (iconLay.getVisibility() == View.VISIBLE) {
                iconLay.setVisibility(View.GONE);
                return true;
            }

            // 批量删除界面切换
            if (uiState == BATCH_DEL) {
                uiState = CONVERSATION_LIST;
                intiAcitiviyUI(uiState);
                return true;
            }

            if (uiState == NEW_CONVERSATION && mWorkingMessage.hasText() && recipientCount() < 1) {
                DialogUtils.doneCancelDialog(this, R.string.mms_exit_newconversation_nodraft_title,
                        R.string.mms_exit_newconversation_nodraft_hint, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                                if (mAlertDialog != null) {
                                    if (mAlertDialog.isShowing()) {
                                        mAlertDialog.dismiss();
                                    }
                                }
                                finish();
                                onExit();

                            }
                        }, null);
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Reset so that the next list reload scrolls to the end.
        jumpIndex = -1;
        switch (v.getId()) {
        case R.id.cancel:
            // Leaving with text but no recipients asks first, because saveDraft discards a message
            // that has no recipient.
            if (mWorkingMessage.hasText() && (recipientCount() < 1)) {
                DialogUtils.doneCancelDialog(this, R.string.mms_exit_newconversation_nodraft_title,
                        R.string.mms_exit_newconversation_nodraft_hint, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                                if (mAlertDialog != null) {
                                    if (mAlertDialog.isShowing()) {
                                        mAlertDialog.dismiss();
                                    }
                                }
                                finish();
                                onExit();

                            }
                        }, null);
            } else {
                finish();
                onExit();
            }
            break;
        case R.id.delete:
            toBatchDeleteMms();
            break;
        case R.id.addcontact: {
            // Add-contact works only for a conversation with exactly one recipient, whose number
            // goes to the system insert-or-edit screen.
            ContactList contactlist = mConversation.getRecipients();
            if (contactlist != null && contactlist.size() == 1) {
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.putExtra("phone", contactlist.get(0).getNumber());
                intent.setType("vnd.android.cursor.item/person");
                getContext().startActivity(intent);
            } else {
                Log.e(TAG, "***********add contact error ");
            }
            break;
        }
        case R.id.select_all:
            // The second tap selects or deselects all. Select all fills allSelectedMsg with ids
            // and selectPoistions with positions.
            if (allSelectedMsg.size() == mMessAdapter.getCount()) {
                // everything selected: deselect all
                allSelectedMsg.clear();
                selectPoistions.clear();
                selectAllBut.setText(getResources().getString(R.string.select_all));
            } else {
                int count = mMessAdapter.getCount();

                allSelectedMsg.clear();
                selectPoistions.clear();

                for (int i = 0; i < count; i++) {
                    allSelectedMsg.add(mMessAdapter.getMsgId(i));
                    selectPoistions.add(i);
                }
                selectAllBut.setText(getResources().getString(R.string.disselect_all));
            }

            selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedMsg.size()));
            mMessAdapter.setmode(1);
            mMessAdapter.notifyDataSetChanged();
            break;
        case R.id.button_cancel:
            // 清理资源；
            allSelectedMsg.clear();
            selectPoistions.clear();
            uiState = CONVERSATION_LIST;
            intiAcitiviyUI(uiState);
            break;
        case R.id.call: {
            // Calls the first recipient through the static callByNumber, which routes through
            // callHandler.
            String number = mConversation.getRecipients().get(0).getNumber();
            callByNumber(number);
            break;
        }
        case R.id.recipients_picker: {
            // The picker answers through onActivityResult with REQ_PICK_CONTACT. The chosen ids
            // are read from BatchSelectContacts.allSelectedContacts, not from the result intent.
            Intent intent = new Intent("com.galtedex.coshipdialer.contacts.SELECT_PHONE");
            startActivityForResult(intent, REQ_PICK_CONTACT);
            break;
        }
        case R.id.inputmode:
        case R.id.inputmode2:
            Log.d(TAG, "=inmode====" + inmode);

            // Toggles between the text and sound bars. Both paths hide the keyboard, the icon
            // panel and the media panel.
            if (inmode == 0) {
                inmode = 1;
                soundbar.setVisibility(View.VISIBLE);
                textBar.setVisibility(View.GONE);
            } else {
                inmode = 0;
                soundbar.setVisibility(View.GONE);
                textBar.setVisibility(View.VISIBLE);
            }
            onModechange(inmode);
            mediaview.setVisibility(View.GONE);
            iconLay.setVisibility(View.GONE);
            break;
        case R.id.add_media_but:
        case R.id.add_media_but2: {
            // Hides the keyboard before showing the media panel. Tapping while the panel is open
            // swaps it for the icon panel and forces text mode.
            InputMethodManager timm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (timm.isActive()) {
                timm.hideSoftInputFromWindow(mmsEditTV.getWindowToken(), 0);
            }

            if (mediaview.getVisibility() == View.VISIBLE) {
                mediaview.setVisibility(View.GONE);
                iconLay.setVisibility(View.VISIBLE);
                inmode = 0;
                onModechange(inmode);
            } else {
                mediaview.setVisibility(View.VISIBLE);
                iconLay.setVisibility(View.GONE);
            }
            break;
        }
        case R.id.mms_edit_text:
            iconLay.setVisibility(View.GONE);
            mediaview.setVisibility(View.GONE);
            break;
        case R.id.icon_but: {
            // Builds the icon grid before toggling its visibility.
            iconLay.createUI();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mmsEditTV.getWindowToken(), 0);
            mediaview.setVisibility(View.GONE);
            if (iconLay.getVisibility() == View.VISIBLE) {
                iconLay.setVisibility(View.GONE);
            } else {
                iconLay.setVisibility(View.VISIBLE);
            }
            break;
        }
        // Sends through toSendMms with flag false and isCenter false. The send_mmsnet button goes
        // through the checks in toSendNet instead.
        case R.id.send_mms: {
            boolean isCenter = false;
            toSendMms(false, isCenter);
            break;
        }
        case R.id.send_mmsnet:
            toSendNet();
            break;
        case R.id.del_but:
            batchDelMessage();
            break;

        default:
            break;
        }

    }

    /**
     * Dials the number by handing it to MainActivity on the UI handler.
     */
    public static void callByNumber(String num) {
        number = num;
        callHandler.sendEmptyMessage(EVENT_SKIP_ECALL_MAINACTIVITY);
    }

    /**
     * With nothing selected it only returns to list mode. Otherwise, after confirmation, an
     * AsyncTask deletes in the background. Selecting every row deletes the whole thread and its
     * media; otherwise MMS rows are deleted one by one and the remaining SMS ids in one batch.
     */
    private void batchDelMessage() {
        if (allSelectedMsg.size() == 0) {

            uiState = CONVERSATION_LIST;
            intiAcitiviyUI(uiState);

        } else {
            AlertDialog dialog = DialogUtils.doneCancelDialog(this, R.string.mms_del_mess_title, R.string.mms_del_mess_confirm,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                            if (mAlertDialog != null) {
                                if (mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                }
                            }

                            AsyncTask<Void, Void, Boolean> ta = new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected void onPreExecute() {
                                    mProDialog.show();
                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    boolean b = false;

                                    // All rows selected: clean the thread and received media,
                                    // delete the thread, and return true so that onPostExecute
                                    // finishes the activity.
                                    if (allSelectedMsg.size() == mMessAdapter.getCount()) {

                                        MediaUtil.cleanThreadMedia(getThreadId() + "");
                                        String phone = mConversation.getRecipients().get(0).getNumber();
                                        MediaUtil.cleanReceiveMedia(phone);
                                        deleteConversation();
                                        b = true;

                                    } else {
                                        Uri uri = Telephony.Sms.CONTENT_URI;
                                        Integer[] arr = new Integer[1];
                                        // selectPoistions is indexed with the same counter as
                                        // allSelectedMsg, relying on both lists having been filled
                                        // in the same order.
                                        for (int i = 0; i < allSelectedMsg.size(); i++) {
                                            int pos = selectPoistions.get(i);
                                            Cursor cursor = (Cursor) mMessAdapter.getItem(pos);
                                            String type = cursor.getString(0);
                                            long msgId = cursor.getLong(1);
                                            MessageItem msgItem = mMessAdapter.getCachedMessageItem(type, msgId, cursor);
                                            // MMS rows go through deleItem and are then taken out
                                            // of allSelectedMsg, so the SMS batch below holds only
                                            // SMS ids.
                                            if (msgItem.isMms()) {
                                                deleItem(msgItem);
                                                delMMS.add(mMessAdapter.getMsgId(pos));
                                            }
                                        }
                                        selectPoistions.clear();
                                        if (!(delMMS.size() > 0)) {
                                        } else {
                                            for (Integer i : delMMS) {
                                                // Passing an Integer makes remove work by value, not
                                                // by index.
                                                allSelectedMsg.remove(i);
                                            }
                                            delMMS.clear();
                                        }

                                        // When only MMS rows were selected nothing is left for the
                                        // SMS path; the result stays false, so onPostExecute
                                        // returns to list mode.
                                        if (allSelectedMsg.size() <= 0) {
                                            b = false;
                                        } else {
                                            // Builds an IN clause from the ids: 4, 7 and 9 give
                                            // "_id in (4,7,9)". The list is non-empty here, so the
                                            // last id closes the parenthesis.
                                            StringBuffer wh = new StringBuffer();
                                            wh.append("_id").append(" in (");
                                            for (int i = 0; i < allSelectedMsg.size(); i++) {
                                                wh.append(allSelectedMsg.get(i));
                                                if (i == allSelectedMsg.size() - 1) {
                                                    wh.append(")");
                                                } else {
                                                    wh.append(",");
                                                }
                                            }
                                            String[] projection = new String[] { "subject", "type" };
                                            Cursor tCur = getContentResolver().query(uri, projection, wh.toString(), null, null);
                                            // delete associated resource
                                            while (tCur.moveToNext()) {
                                                // Each row's subject and type select the stored
                                                // media that MediaUtil.cleanMedia removes before the
                                                // rows go.
                                                String sub = tCur.getString(0);
                                                int type = tCur.getInt(1);
                                                MediaUtil.cleanMedia(sub, type);
                                            }
                                            if (tCur != null) {
                                                tCur.close();
                                            }

                                            // toArray returns a new array when there are more ids
                                            // than the one-element array holds, so its size does
                                            // not limit the delete.
                                            deleteIds(allSelectedMsg.toArray(arr), uri);
                                        }
                                    }

                                    return b;
                                }

                                // Runs on the main thread: it finishes after a whole-thread delete
                                // and otherwise returns to list mode.
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    mProDialog.dismiss();
                                    if (result) {
                                        finish(); // whole conversation deleted
                                    } else {
                                        uiState = CONVERSATION_LIST;
                                        intiAcitiviyUI(uiState);
                                    }
                                }

                            };

                            ta.execute((Void[]) null);

                        }
                    }, null);

            dialog.show();
        }
    }

    /**
     * Deletes each id as uri/id inside one applyBatch on the URI's authority; ids 4 and 7 on the
     * SMS URI give two delete operations. Exceptions are printed and the method returns normally.
     */
    private void deleteIds(Integer[] ids, Uri uri) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        for (Integer contactId : ids) {
            Uri personUri = ContentUris.withAppendedId(uri, contactId);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(personUri);
            operationList.add(builder.build());
        }
        try {
            ContentProviderResult[] Results = getContext().getContentResolver().applyBatch(uri.getAuthority(), operationList);
            Results.toString();

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Enters selection mode, keeping any earlier selection, shows its count and redraws the rows
     * with checkboxes.
     */
    private void toBatchDeleteMms() {
        uiState = BATCH_DEL;
        intiAcitiviyUI(uiState);
        selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedMsg.size()));
        mMessAdapter.setmode(1);
        mMessAdapter.notifyDataSetChanged();
    }

    /**
     * Every mode switch hides the keyboard and the icon panel.
     */
    void onModechange(int newmode) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mmsEditTV.getWindowToken(), 0);
        iconLay.setVisibility(View.GONE);
    }

    /**
     * True only for a single recipient whose account is not valid, a plain text message and a
     * number that is not a temporary account. In that case toSendNet goes through showHintDialog
     * instead of sending directly.
     */
    private boolean CheckSendToSmsCenterForOnePersion() {
        // single person
        boolean b1 = recipientCount() == 1;
        boolean b2 = true;
        // the target is unregistered
        boolean b3 = !MessUtil.isValidACount(NetUtils.getAccount(getRecipients().get(0).getNumber()));

        boolean b4 = mWorkingMessage.isTextMsg();

        boolean b5 = !MessUtil.isTempAccout(getRecipients().get(0).getNumber());

        return !b1 || !b2 || !b3 || !b4 || !b5 ? false : true;

    }

    /**
     * With a signature already saved, it shows a confirmation whose button sends through the
     * center and returns true. With none, it asks for a signature, stores it and sends on
     * confirmation, returning false.
     */
    private boolean showHintDialog() {
        boolean canSend = true;
        if (!TextUtils.isEmpty(MmsConfig.getSmsSignature())) {

            AlertDialog dialog = DialogUtils.doneDialog(getContext(), R.string.mms_sendcenter_dialog_title, R.string.mms_sendtocenter_hint,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                            if (mAlertDialog != null) {
                                if (mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                }
                            }

                            sendTextMsgByCenter();
                        }
                    });
            dialog.show();

            return canSend;

        } else {

            final EditText inputServer = new StyleEditText(this);
            // LengthFilter caps the typed signature at 32 characters.
            inputServer.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pref_title_edit_signature);
            builder.setMessage(R.string.mms_sendtosmscenter);
            builder.setView(inputServer);
            builder.setNegativeButton(R.string.alert_dialog_cancel, null);
            builder.setPositiveButton(R.string.send_mms, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MmsConfig.setSmsSignature(inputServer.getText().toString());
                    sendTextMsgByCenter();
                }
            });
            builder.show();

        }
        return false;
    }

    /**
     * Prompts for a signature and returns true only for one recipient with a contact number, no
     * valid account, no saved signature and a text message. Every other case returns false without
     * a dialog.
     */
    private boolean ShowSignatureDialog() {
        boolean b = false;
        if (recipientCount() != 1)
            b = false;
        else {
            // the target is a contact
            if (!NetUtils.isContactPhoneNumber(getRecipients().get(0).getNumber()))
                b = false;
            // the target is unregistered
            else if (MessUtil.isValidACount(NetUtils.getAccount(getRecipients().get(0).getNumber())))
                b = false;
            else if (!TextUtils.isEmpty(MmsConfig.getSmsSignature()))
                b = false;
            else if (!mWorkingMessage.isTextMsg())
                b = false;
            else {
                b = true;

                final EditText inputServer = new StyleEditText(this);
                inputServer.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.pref_title_edit_signature);
                builder.setMessage(R.string.mms_sendtosmscenter);
                builder.setView(inputServer);
                builder.setNegativeButton(R.string.alert_dialog_cancel, null);
                builder.setPositiveButton(R.string.send_mms, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MmsConfig.setSmsSignature(inputServer.getText().toString());
                        sendTextMsgByCenter();
                    }
                });
                builder.show();

            }
        }
        return b;
    }

    /**
     * Center send: toSendMms with flag true and isCenter true.
     */
    protected void sendTextMsgByCenter() {
        boolean isCenter = true;
        toSendMms(true, isCenter);
    }

    private void checkContactPhoneNumber(String number) {
        NetUtils.isContactPhoneNumber(number);
    }

    /**
     * Entry point for the net send button and for the media sends. After the recipient and content
     * checks, a kicked-out account only gets a message. A single unregistered text recipient goes
     * through the center dialog, and every other case is sent with flag true.
     */
    private void toSendNet() {
        jumpIndex = -1;
        if (isPreparedForSending()) {
            boolean iskick = DialerApplication.getApplication().isKickedout();
            if (iskick) {
                MessageBox.longShow(this, R.string.mms_sendnet_check_account_kickout);
                MessageBox.longShow(this, R.string.mms_sendnet_check_account_kickout);
            } else {
                Log.d(TAG, "-----toSendNet begin-----");
                boolean isCent = CheckSendToSmsCenterForOnePersion();
                if (isCent) {
                    Log.d(TAG, "-----toconfirm-----");
                    showHintDialog();
                } else {
                    Log.d(TAG, "-----toSendNet-----");
                    toSendMms(true, false);
                }
            }
        }

    }

    private boolean isLimitMsg(CharSequence text) {
        boolean isSim = false;

        String regex = "http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&=]*)?";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        isSim = matcher.find();

        return isSim;
    }

    /**
     * Only Wi-Fi counts as connected; an active mobile network gives false.
     */
    private boolean isNetConnected() {
        return isWifiConnected();
    }

    private boolean isWifiConnected() {
        boolean b = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                b = true;
            } else {
                b = false;
            }
        }
        return b;
    }

    private boolean isLocalRecipent() {
        return false;
    }

    private boolean isRigiseterRecipent() {
        return false;
    }

    /**
     * Shows one toast for the first failing check, recipients before content, and returns true
     * only when both checks pass.
     */
    private boolean isPreparedForSending() {
        int recipientCount = recipientCount();
        boolean recipientValid = recipientCount > 0;
        boolean prepare = mWorkingMessage.isPrepare();
        if (!recipientValid) {
            MessageBox.shortShow(this, R.string.mms_mess_blank_recipient);
        } else if (!prepare) {
            MessageBox.shortShow(this, R.string.mms_mess_blank_msg);
        } else {
            Log.d(TAG, "====prepared");
        }

        return !recipientValid || !prepare ? false : true;

    }

    /**
     * Counts the valid entries in the editor while it is shown, otherwise the conversation's
     * recipients.
     */
    private int recipientCount() {
        int recipientCount = 0;
        if (isRecipientsEditorVisible()) {
            recipientCount = mRecipientsEditor.getValidCount();
        } else {
            recipientCount = getRecipients().size();
        }
        return recipientCount;
    }

    /**
     * Uses the same source rule as recipientCount, building contacts from the typed input while
     * the editor is shown.
     */
    private ContactList getRecipients() {
        return isRecipientsEditorVisible() ? mRecipientsEditor.constructContactsFromInput(false) : mConversation.getRecipients();
    }

    /**
     * The editor counts as visible only when it exists and both it and the new-conversation top
     * bar are shown. Hiding newConverTop alone therefore switches recipient lookups to
     * mConversation.
     */
    private boolean isRecipientsEditorVisible() {
        return (null != mRecipientsEditor) && (newConverTop.getVisibility() == View.VISIBLE)
                && (mRecipientsEditor.getVisibility() == View.VISIBLE);
    }

    /**
     * If CheckMsgSendEnable is false, it asks to become the default SMS app and sends nothing. In
     * a new conversation the typed contacts become the recipients, a thread id is ensured, the
     * message is sent and the screen switches to list mode. In list mode the existing numbers are
     * joined with ';'. flag and isCenter go to WorkingMessage.send, and flag also picks the
     * analytics event.
     */
    private void toSendMms(boolean flag, boolean isCenter) {
        if (!MmsModule.CommonMethods.CheckMsgSendEnable(getContext())) {
            MmsModule.CommonMethods.SetDefaultSmsApp(getContext(), getPackageName());
        } else {
            if (uiState == NEW_CONVERSATION) {
                if (!isPreparedForSending()) {
                    return;
                }

                ContactList contacts = mRecipientsEditor.constructContactsFromInput(false);
                mConversation.setRecipients(contacts);

                long threadid33 = mConversation.ensureThreadId();
                Log.d(TAG, "===fillTheardID===threadid33===" + threadid33);
                String dir = getDir(threadid33);
                soundBut.setDir(dir);
                String recipentsUI = contacts.serialize();
                removeRecipientsListeners();
                boolean freee = flag;
                mWorkingMessage.send(recipentsUI, freee, isCenter);
                Log.d(TAG, "===fillTheardID===threadid44===" + mConversation.getThreadId());
                addRecipientsListeners();
                mConversation.markAsRead();
                // The after-new token keeps re-querying every 300 ms until the sent message is in
                // the database; see onQueryComplete.
                startMsgListQuery(FLAG_FORNEW);
                uiState = CONVERSATION_LIST;
                // 更新top;
                conversion_bar.setVisibility(View.VISIBLE);
                newConverTop.setVisibility(View.GONE);
                updateConversationTop(mConversation.getRecipients());

            } else {
                if (!isPreparedForSending()) {
                    return;
                }
                HashSet<String> recipients = new HashSet<String>();
                // The HashSet drops duplicate numbers, so ["100","100"] is sent to "100" once, and
                // the joined order follows the set, not the list.
                String[] arr = mConversation.getRecipients().getNumbers();
                for (String string : arr) {
                    recipients.add(string);
                }
                String recipentsUI = searilizeRecipents(";", recipients);
                boolean freee = flag;
                Log.d(TAG, "---listmode send--");
                removeRecipientsListeners();
                mWorkingMessage.send(recipentsUI, freee, isCenter);

                addRecipientsListeners();

            }

            if (flag) {
                MobclickAgent.onEvent(this, "msg_free");
            } else {
                MobclickAgent.onEvent(this, "msg_sim");
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Joins the tokens with the delimiter in iteration order: {"100","200"} with ";" gives
     * "100;200".
     */
    public static String searilizeRecipents(CharSequence delimiter, Iterable<String> tokens) {
        return TextUtils.join(delimiter, tokens);
    }

    /**
     * Dispatches picker, camera, gallery, photo and phrase results. The picture branches share a
     * pattern: write a thumbnail into the thread's media directory, set it with the full image on
     * the working message, send through toSendNet, then replace the working message with its
     * clone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "====actresult");
        super.onActivityResult(requestCode, resultCode, data);
        if (REQ_PICK_CONTACT == requestCode) {
            if (resultCode == RESULT_OK) {
                processPickResult(data);
            }
        } else if (REQ_CAME == requestCode) {
            // Photo taken by the camera
            if (resultCode == RESULT_OK) {

                // Camera result: requires mounted external storage, then opens PicPreLook with the
                // captured path. Its answer returns as REQ_CAME_HASLOOK.
                String sdStatus = Environment.getExternalStorageState();
                if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                    Log.w(TAG, "SD card is not avaiable");
                    return;
                }
                String p = mediaview.getPicPath();
                Intent intent = new Intent(this, PicPreLook.class);
                String[] arr = new String[] { p };
                intent.putExtra("arr", arr);
                intent.putExtra("key_from", 0);
                startActivityForResult(intent, REQ_CAME_HASLOOK);
            }
        } else if (REQ_PHOTO == requestCode) {
            // Photo picked from the gallery
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "===== intent===" + data);
                Uri uri = data.getData();
                if (uri == null) {
                    Log.d(TAG, "===== uri nullerror===");
                } else {
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        uri.getPath();
                    } else {
                        if ("content".equalsIgnoreCase(uri.getScheme())) {
                        }
                    }
                    Log.d(TAG, "===== photo getPath===" + uri.getPath());
                    ContentResolver cr = getContentResolver();
                    String[] proj = { Images.ImageColumns.DATA };
                    // Resolves the gallery URI to a file path through the image DATA column.
                    Cursor cur = cr.query(uri, proj, null, null, null);
                    cur.moveToFirst();
                    String img_path = cur.getString(0);
                    cur.close();
                    Log.w(TAG, "==img_path ======" + img_path);
                    hideMediaView();
                    long threadid_tmp = mConversation.getThreadId();
                    // A gallery picture is sent only when the conversation has a thread id;
                    // without one, nothing is sent beyond the warning.
                    if (threadid_tmp < 1) {
                        Log.w(TAG, "==setDir null======" + threadid_tmp);
                    } else {
                        // 生成缩略图
                        Bitmap bim = MmsModule.CommonMethods.getImageThumbnail(img_path, MessUtil.NAIL_WID, MessUtil.NAIL_HEIGHT);
                        Log.w(TAG, "==nail======" + bim);
                        // The thumbnail file is named after the current time in milliseconds with
                        // a .png suffix.
                        String fname = System.currentTimeMillis() + ".png";
                        String nailpath = MessUtil.pathCat(getDir(threadid_tmp), fname);
                        MessUtil.saveMyBitmap(nailpath, bim);
                        Log.w(TAG, "==sendpic===path======" + nailpath + "=======" + threadid_tmp);
                        mWorkingMessage.setMediaTypeAndPath(1, nailpath, img_path);
                        toSendNet();
                        mWorkingMessage = mWorkingMessage.cloneMsg();

                    }
                }
            }
        } else if (REQ_CAME_HASLOOK == requestCode) {
            if (resultCode == RESULT_OK) {
                String[] imgArr = data.getStringArrayExtra("patharr");
                if (imgArr != null && imgArr.length > 0) {
                    sendPicForCamera(imgArr[0]);
                } else {
                    Log.d(TAG, "=====get==picarr null==");
                }
            }
        } else if (REQ_FOR_MYPHOTO_SINGLE == requestCode) {
            // Unlike the gallery path, this sends even without a thread id, writing the thumbnail
            // under the directory named after that id. A failed thumbnail shows an error and sends
            // nothing.
            if (resultCode == RESULT_OK) {
                String img_path = data.getStringExtra("pic_sinlge");
                hideMediaView();
                long threadid_tmp = mConversation.getThreadId();
                if (threadid_tmp < 1) {
                    Log.w(TAG, "==MYPHOTO_SINGLE====setDir null======" + threadid_tmp);
                }
                // 生成缩略图
                Bitmap bim = MmsModule.CommonMethods.getImageThumbnail(img_path, MessUtil.NAIL_WID, MessUtil.NAIL_HEIGHT);
                Log.w(TAG, "==nail======" + bim);
                if (bim == null) {
                    MessageBox.shortShow(this, R.string.mms_fectch_pic_error);
                } else {
                    String fname = System.currentTimeMillis() + ".png";
                    String nailpath = MessUtil.pathCat(getDir(threadid_tmp), fname);

                    MessUtil.saveMyBitmap(nailpath, bim);
                    Log.w(TAG, "==sendpic===path======" + nailpath + "=======" + threadid_tmp);
                    mWorkingMessage.setMediaTypeAndPath(1, nailpath, img_path);
                    toSendNet();
                    mWorkingMessage = mWorkingMessage.cloneMsg();
                }

            }

        } else if (REQ_FOR_MYPHOTO_MULIT == requestCode) {
            if (resultCode == RESULT_OK) {
                String[] imgArr = data.getStringArrayExtra("pic_mulit");
                for (int i = 0; i < imgArr.length; i++) {
                    Log.d(TAG, "==getimg==" + imgArr[i]);
                }
            }
        } else if (REQ_PHRASE == requestCode) {
            if (resultCode == RESULT_OK) {
                // A chosen phrase is appended to the text, and the input returns to text mode with
                // the panels closed.
                String str = data.getStringExtra(KEY_STR_PHRASE);
                mmsEditTV.append(str);
                inmode = 0;
                soundbar.setVisibility(View.GONE);
                textBar.setVisibility(View.VISIBLE);
                onModechange(inmode);
                mediaview.setVisibility(View.GONE);
                iconLay.setVisibility(View.GONE);
            }
        } else {
            Log.d(TAG, "===== req no handle===" + requestCode);
        }
    }

    void hideMediaView() {
        mediaview.setVisibility(View.GONE);
    }

    /**
     * The picked ids come from BatchSelectContacts' static map. When existing plus picked exceed
     * the limit, the user may add only as many as fit: with a limit of 20, 15 existing and 8
     * picked give 23, and OK adds the first 5 picked.
     */
    private void processPickResult(final Intent data) {
        final Set<String> keySet = BatchSelectContacts.allSelectedContacts.keySet();
        final int size = keySet.size();

        final int recipientLimit = MmsConfig.getRecipientLimit();
        int totalRecipientsCount = size + mExistsRecipientsCount;
        if (recipientLimit != Integer.MAX_VALUE && totalRecipientsCount > recipientLimit) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.too_many_recipients, totalRecipientsCount, recipientLimit))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int newPickRecipientsCount = recipientLimit - mExistsRecipientsCount;
                            if (newPickRecipientsCount > 0) {
                                processAddRecipients(keySet, newPickRecipientsCount);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create()
                    .show();
        } else {
            processAddRecipients(keySet, size);
        }
    }

    /**
     * Resolves the picked ids to contacts on a worker thread, merges them behind the recipients
     * already typed and populates the editor on the main thread. mIsProcessPickedRecipients stays
     * true for the whole run, so the watcher skips intermediate counts.
     */
    private void processAddRecipients(final Set<String> keySet, final int newPickRecipientsCount) {
        mIsProcessPickedRecipients = true;
        final Handler handler = new Handler();
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getText(R.string.pick_too_many_recipients));
        progressDialog.setMessage(getText(R.string.adding_recipients));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        final Runnable showProgress = new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        };
        // Only show the progress dialog if we can not finish off parsing the return data in 1s,
        // otherwise the dialog could flicker.
        handler.postDelayed(showProgress, 1000);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The array is sized to the allowed count, and the loop stops once it is full, so
                // extra ids in the set are ignored. Each id is used as a phone data row id.
                Uri[] newuris = new Uri[newPickRecipientsCount];
                final ContactList list;

                try {
                    int i = 0;
                    for (String id : keySet) {
                        newuris[i++] = ContentUris.withAppendedId(Phone.CONTENT_URI, Integer.parseInt(id));
                        if (i == newPickRecipientsCount) {
                            break;
                        }
                    }
                    list = ContactList.blockingGetByUris(newuris);
                } finally {
                    handler.removeCallbacks(showProgress); // will stop the spinner
                }

                // keep the recipients already entered in front of the picked ones
                if (mRecipientsEditor != null) {
                    ContactList exsitList = mRecipientsEditor.constructContactsFromInput(true);
                    // When the typed and picked lists are equal, the typed copy is emptied so
                    // nobody appears twice. Otherwise picked duplicates of typed contacts are
                    // dropped: typed [A,B] and picked [B,C] give [A,B,C].
                    if (exsitList.equals(list)) {
                        exsitList.clear();
                        list.addAll(0, exsitList);
                    } else {
                        list.removeAll(exsitList);
                        list.addAll(0, exsitList);
                    }
                }

                // Populating must happen on the main thread, where handler was created.
                Runnable populateWorker = new Runnable() {
                    @Override
                    public void run() {
                        mRecipientsEditor.removeTextChangedListener(mRecipientsWatcher);
                        mRecipientsEditor.populate(list);
                        mRecipientsPickList = list;
                        updateTitle(list);
                        mRecipientsEditor.addTextChangedListener(mRecipientsWatcher);
                        progressDialog.dismiss();
                        mIsProcessPickedRecipients = false;
                    }
                };
                handler.post(populateWorker);

            }
        }, "ComoseMessageActivity.processPickResult").start();
    }

    /**
     * Sends a camera photo after the preview: a thumbnail under the current thread's directory,
     * then the same send-and-clone steps as the other picture paths. A failed thumbnail shows an
     * error.
     */
    private void sendPicForCamera(String fileName) {
        // 生成缩略图
        Bitmap bim = MmsModule.CommonMethods.getImageThumbnail(fileName, MessUtil.NAIL_WID, MessUtil.NAIL_HEIGHT);
        if (bim == null) {
            MessageBox.shortShow(getContext(), R.string.mms_fectch_pic_error);
        } else {
            long threadid_tmp = mConversation.getThreadId();
            String t = System.currentTimeMillis() + ".png";
            String nailpath = MessUtil.pathCat(getDir(threadid_tmp), t);

            MessUtil.saveMyBitmap(nailpath, bim);
            Log.d(TAG, "===sendPic=======" + nailpath + "=======" + fileName);
            mWorkingMessage.setMediaTypeAndPath(1, nailpath, fileName);
            toSendNet();
            mWorkingMessage = mWorkingMessage.cloneMsg();
        }
    }

    /**
     * Recipient names of the conversation joined with ';'.
     */
    private CharSequence getContactText() {
        StringBuffer sb = new StringBuffer();
        CharSequence numbers = mConversation.getRecipients().formatNames(";");
        return numbers;
    }

    /**
     * Resolves the contact ids selected in BatchSelectContacts to phone numbers, sets them as the
     * conversation's recipients and ensures a thread id. The ids form an IN clause, so ids 3 and 8
     * give contact_id IN (3,8); deleteCharAt removes the trailing comma the loop leaves.
     */
    private void getRecipents(Bundle bun) {

        Set<String> keySet = BatchSelectContacts.allSelectedContacts.keySet();

        String wh;
        String[] ss = new String[] { ContactsContract.Data.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER };
        StringBuffer sb = new StringBuffer();
        for (String k : keySet) {
            sb.append(k).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        wh = Phone.CONTACT_ID + " IN (" + sb.toString() + ")";
        String[] args = null;
        Cursor mContactCursor = getContentResolver().query(PHONES_URI, PHONES_PROJECTION, wh, args, null);
        Log.d(TAG, " === wh== " + wh);
        Log.d(TAG, " ===getCount== " + mContactCursor.getCount());
        // Recipent equality uses the phone only, so the set keeps one entry per number.
        HashSet<Recipent> mRecipents = new HashSet<Recipent>();
        HashSet<String> numberSet = new HashSet<String>();
        if (mContactCursor.getCount() > 0) {
            mContactCursor.moveToFirst();
            while (mContactCursor.isAfterLast() == false) {
                Recipent rp = new Recipent();
                rp.name = mContactCursor.getString(0);
                rp.phone = mContactCursor.getString(1);
                numberSet.add(rp.phone);
                Log.d(TAG, " === move== " + rp);
                mRecipents.add(rp);
                mContactCursor.moveToNext();
            }
            Log.d(TAG, " === allrecip== " + mRecipents);

            ContactList list = ContactList.getByNumbers(numberSet, false);
            Log.d(TAG, " === all ContactList== " + list);

            mConversation.setRecipients(list);
            mConversation.ensureThreadId();

            Log.d(TAG, " === geRecipients ===getThreadId== " + mConversation.getThreadId());

        } else {
            Log.d(TAG, " === allrecip== null  ");
        }

    }

    /**
     * Small icons are inserted into the text as spans. Big ones take the media send path with
     * media type 7 and no thumbnail path.
     */
    @Override
    public void onChoose(IconManager.VIcon icon, IconManager.Cate cate) {
        if (cate.isBig()) {
            // big icons are sent as a picture message
            String img_path = IconManager.makefullname(cate.getDir(), icon.getPath());
            Log.d(TAG, "send icon===" + img_path);
            mWorkingMessage.setMediaTypeAndPath(7, null, img_path);
            toSendNet();
            mWorkingMessage = mWorkingMessage.cloneMsg();
        } else {
            mmsEditTV.insertIcon2(icon.key, cate);
        }
    }

    /**
     * Only logs when the working message and the activity point at different Conversation objects,
     * compared by reference.
     */
    private void sanityCheckConversation() {
        if (mWorkingMessage.getConversation() != mConversation) {
            Log.d(TAG, "=====sanity======mWorkingMessage.mConversation MISMATCH");
        }
    }

    @Override
    public void onPreMessageSent() {
    }

    /**
     * For type 0 the box is cleared on the main thread and the working message is un-discarded;
     * other types change nothing here.
     */
    @Override
    public void onMessageSent(int type) {
        if (type == 0) {
            mhandler.post(new Runnable() {
                @Override
                public void run() {
                    mmsEditTV.setText("");
                    mWorkingMessage.unDiscard();
                }
            });
        }
    }

    private Context getContext() {
        return this;
    }

    public List<Integer> getSelectMsg() {
        return allSelectedMsg;
    }

    /**
     * Indeterminate spinner that neither an outside touch nor back can dismiss, so callers must
     * dismiss it themselves.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {

        ProgressDialog dialog = new ProgressDialog(context);

        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage(message);

        return dialog;

    }

    /**
     * Deletes the thread row for the current thread id through the resolver. The id passes through
     * a string and Integer.parseInt, so it must fit in an int.
     */
    public void deleteConversation() {
        Uri uri = MmsMain.ALL_THREADS__URI;
        Uri personUri = ContentUris.withAppendedId(uri, Integer.parseInt(getThreadId() + ""));
        getContentResolver().delete(personUri, null, null);
    }

    /**
     * Runs DeleteThreadListener directly with a null dialog and the activity's thread handler.
     */
    public void deleteConversation2() {
        Log.e(TAG, "deleteConversation2=====");
        Collection<Long> threadIds = new ArrayList<Long>();
        new DeleteThreadListener(threadIds, mDbhander, null, this).onClick(null, -1);
    }

    /**
     * Context menu handlers for the message list view.
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu by message kind. An MMS gets copy-to-SD when it has copyable
        // media, plus delete. A failed text gets retransmit and copy; any other text gets delete,
        // forward, detail forward and copy. Picture, voice and emoticon rows get delete,
        // retransmit when failed, a mode toggle for voice and save for outgoing or downloaded
        // pictures.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo mm = null;
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {

            mm = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } else {
            Log.e(TAG, "===ctxmenu=error=");
        }

        MessView mview = (MessView) mm.targetView;
        if (mview.getMessageItem().isMms()) {
            MessageItem msgItem = mview.getMessageItem();
            int type = mview.getMessageItem().getBoxid();

            switch (type) {
            default:
                switch (msgItem.mAttachmentType) {
                case 0:
                    break;
                case 1:
                case 2:
                case 5:
                    if (msgItem.mHaveSomethingToCopyToSDCard) {
                        menu.add(0, CTX_MENU_COPY_TO_SDCARD, 0, R.string.copy_to_sdcard);
                    }
                    break;
                default:
                    if (msgItem.mHaveSomethingToCopyToSDCard) {
                        menu.add(0, CTX_MENU_COPY_TO_SDCARD, 0, R.string.copy_to_sdcard);
                    }
                    break;
                }
                menu.add(0, CTX_MENU_DEL, 0, R.string.mms_del);
                break;
            }

        } else if (mview.getMessageItem().isTextMsg()) {

            if (isFailureMsg(mview)) {
                menu.add(0, CTX_MENU_RETRANSMIT, 0, R.string.mms_retransmit);
                menu.add(0, CTX_MENU_COPY_TEXT, 0, R.string.mms_copy_text);
            } else {
                menu.add(0, CTX_MENU_DEL, 0, R.string.mms_del);
                menu.add(0, CTX_MENU_FORWARD, 0, R.string.mms_forward);
                menu.add(0, CTX_MENU_DETAIL_FORWARD, 0, R.string.mms_detail_forward);
                menu.add(0, CTX_MENU_COPY_TEXT, 0, R.string.mms_copy_text);
            }

        } else if (mview.getMessageItem().isPic() || mview.getMessageItem().isYuyin() || mview.getMessageItem().isEmo()) {
            menu.add(0, CTX_MENU_DEL, 0, R.string.mms_del);
            if (isFailureMsg(mview)) {
                menu.add(0, CTX_MENU_RETRANSMIT, 0, R.string.mms_retransmit);
            }
            if (mview.getMessageItem().isYuyin()) {
                // The label depends on the current earpiece setting from getVoiceMode.
                menu.add(0, CTX_MENU_CHANGE_VOICEMODE, 0, getVoiceMode() ? (R.string.mms_change_voice_soundspeak) : (R.string.mms_change_voice_call));
            }
            if (mview.getMessageItem().isPic()) {
                if (mview.getMessageItem().isOutMess() || MediaUtil.hasDownloaded(mview.getMessageItem().getSubject())) {
                    menu.add(0, CTX_MENU_SAVE_PIC, 0, R.string.mms_menu_save_pic);
                }
            }
        }
    }

    /**
     * False for any view that is not a MessView.
     */
    private boolean isFailureMsg(View messView) {
        return messView instanceof MessView ? ((MessView) messView).isFailtureMsg() : false;

    }

    /**
     * Acts on the row the menu was opened for. jumpIndex 1 keeps the list position on the reload
     * that follows.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        AdapterView.AdapterContextMenuInfo avers = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MessView mv = (MessView) avers.targetView;
        MessageItem mitem = mv.getMessageItem();
        jumpIndex = 1;
        switch (id) {
        case CTX_MENU_DEL:
            // Shows a confirmation dialog; DeleteMessageListener performs the delete once it is
            // confirmed.
            DeleteMessageListener delmsg = new DeleteMessageListener(mitem);
            AlertDialog dialog = DialogUtils.doneCancelDialog(this, R.string.mms_del_mess_title, R.string.mms_del_mess_confirm, delmsg,
                    null);
            dialog.show();
            break;
        case CTX_MENU_RETRANSMIT:
            long msgid = mv.getMessageItem().getMsgId();
            boolean netMess = mv.getMessageItem().isNetMess();
            Log.d(TAG, " resend :" + msgid + "====" + netMess);
            // Resends through the same channel the message used, net or SIM.
            if (netMess) {
                WorkingMessage.ReSend(msgid, true);
            } else {
                WorkingMessage.ReSend(msgid, false);
            }
            break;
        case CTX_MENU_FORWARD:
            // Forward opens the forwarding screen in a new task with FROM_ZHUANFA and the row's
            // text. The detail variant below sends getDetailForwardText instead.
            Intent intent = new Intent();
            intent.setClassName(this, "com.galtedex.coshipdialer.mms.ForwardMessageActivity");
            intent.putExtra(KEY_INT_FROM, FROM_ZHUANFA);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KEY_STR_MESS, mv.getForwardText());
            startActivity(intent);
            break;
        case CTX_MENU_DETAIL_FORWARD:
            Intent intentDForward = new Intent();
            intentDForward.setClassName(this, "com.galtedex.coshipdialer.mms.ForwardMessageActivity");
            intentDForward.putExtra(KEY_INT_FROM, FROM_ZHUANFA);
            intentDForward.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentDForward.putExtra(KEY_STR_MESS, mv.getDetailForwardText(this));
            startActivity(intentDForward);
            break;
        case CTX_MENU_COPY_TEXT:
            CharSequence ch = mv.getText();
            if (!TextUtils.isEmpty(ch)) {
                ClipboardManager c = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The message prefix is stripped before copying. The toast appears even when there
                // was no text.
                c.setText(MessUtil.removeMsgPrefix(ch));
            }
            MessageBox.shortShow(getContext(), R.string.mms_copy);
            break;
        case CTX_MENU_CHANGE_VOICEMODE:
            // Flips the saved earpiece flag on a worker thread, then applies it there through
            // updateAudioManager(true).
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // toggle between earpiece and speaker playback
                    boolean inCallMode = !getVoiceMode();
                    SharedPreferences preferences = getSharedPreferences(ECALL_MMS, MODE_PRIVATE);
                    SharedPreferences.Editor eidt = preferences.edit();
                    eidt.putBoolean(IS_VOICE_INCALL, inCallMode);
                    eidt.commit();
                    updateAudioManager(true);
                }
            }).start();
            break;
        case CTX_MENU_SAVE_PIC:
            // Makes sure the download directory exists, then copies the large image there on a
            // worker thread and reports the path on the main thread.
            String dir = MessUtil.PATH_MESS_DOWNLOAD;
            if (!new File(dir).exists()) {
                if (!new File(dir).mkdirs()) {
                    Log.d(TAG, "========mkdir error=======");
                }
            }
            final String bigpic = MediaUtil.getImgBig(mitem.getSubject());
            Log.d(TAG, "======savebigpic==" + bigpic);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    String oldfle = MediaUtil.trimFilename(bigpic);
                    String newPath = MediaUtil.makePicName(oldfle, MessUtil.PATH_MESS_DOWNLOAD);
                    boolean flag = MediaUtil.copyFile(bigpic, newPath);

                    if (flag) {
                        mhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MessageBox.longShow(getContext(),
                                        getResources().getString(R.string.mms_menu_save_pic_hint, MessUtil.PATH_MESS_DOWNLOAD));
                            }
                        });
                    } else {
                        Log.d(TAG, "===========copy file failed============");
                    }
                }
            }).start();

            break;
        case CTX_MENU_COPY_TO_SDCARD:
            MessageItem mm = ((MessView) avers.targetView).getMessageItem();
            // copyMedia runs on the main thread, and the toast reports its overall result.
            Toast.makeText(this, copyMedia(mm.mMsgId) ? R.string.copy_to_sdcard_success : R.string.copy_to_sdcard_fail, Toast.LENGTH_SHORT)
                    .show();
            break;
        default:
            Log.w(TAG, "==mess menu==def==warning=");
            break;
        }

        return true;

    }

    /**
     * Deletes one message row asynchronously. For MMS, cached thumbnails and the loaded PDU are
     * dropped first. The cookie tells onDeleteComplete whether the row is the last in the cursor.
     * Locked messages are deleted with no filter, unlocked ones with locked=0.
     */
    private void deleItem(MessageItem mMessageItem) {
        if (mMessageItem.isMms()) {
            WorkingMessage.removeThumbnailsFromCache(mMessageItem.getSlideshow());
            DialerApplication.getApplication().getPduLoaderManager().removePdu(mMessageItem.mMessageUri);
        }
        Boolean deletingLastItem = false;
        Cursor cursor;
        if (mMessAdapter != null) {
            cursor = mMessAdapter.getCursor();
        } else {
            cursor = null;
        }
        if (cursor != null) {
            // Compares against the last cursor row; column 1 holds the message id, as elsewhere in
            // this class.
            cursor.moveToLast();
            long msgId = cursor.getLong(1);
            deletingLastItem = msgId == mMessageItem.mMsgId;
        }

        MediaUtil.cleanMedia(mMessageItem.getSubject(), mMessageItem.getBoxid());
        mBackgroundQueryHandler.startDelete(
                DELETE_MESSAGE_TOKEN, deletingLastItem, mMessageItem.mMessageUri,
                // locked messages.
                mMessageItem.mLocked ? null : "locked=0", null);

    }

    /**
     * Button listener for deleting one message. The clicked view's tag holds the dialog, which is
     * dismissed before the delete starts.
     */
    private class DeleteMessageListener implements View.OnClickListener {
        private final MessageItem mMessageItem;

        public DeleteMessageListener(MessageItem messageItem) {
            mMessageItem = messageItem;
        }

        @Override
        public void onClick(View v) {
            AlertDialog mAlertDialog = (AlertDialog) v.getTag();
            if (mAlertDialog != null) {
                if (mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
            }

            // Schedules the delayed progress dialog before the delete starts. The delete reads the
            // adapter's cursor, so it runs here on the main thread.
            mDeletingRunnable.run();
            deleItem(mMessageItem);
        }
    }

    @Override
    public void registerForContextMenu(View view) {
        super.registerForContextMenu(view);
    }

    /**
     * Prefixes the thread id and the method name from frame 3 of the current thread's stack, which
     * is reported as the caller.
     */
    public static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();
        String methodName = current.getStackTrace()[3].getMethodName();

        // Prepend current thread ID and name of calling method to the message.
        logMsg = "[" + tid + "] [" + methodName + "] " + logMsg;
        Log.d(TAG, logMsg);
    }

    @Override
    public void onProtocolChanged(boolean mms) {

    }

    @Override
    public void onAttachmentChanged() {

    }

    @Override
    public void onMaxPendingMessagesReached() {

    }

    @Override
    public void onAttachmentError(int error) {

    }

    void handNotifycation(Intent intent) {
        if (VND_ANDROID_DIR_MMS_SMS.equals(intent.getType()) && Intent.ACTION_MAIN.equals(intent.getAction())) {

        } else if (VND_ANDROID_DIR_MMS_SMS.equals(intent.getType()) && Intent.ACTION_MAIN.equals(intent.getAction())) {

        } else {

        }
    }

    private void updateThreadIdIfRunning() {
        // If we're running, remember the new thread id we just got.
        if (mIsRunning && (mConversation != null)) {
            Conversation cvt = mConversation;
            long cid = cvt.getThreadId();
            Log.v(TAG, "updateThreadIdIfRunning: threadId: " + cid);
            MessagingNotification.setCurrentlyDisplayedThreadId(cid);
        } else {
            Log.v(TAG, "updateThreadIdIfRunning: mIsRunning: " + mIsRunning + " mConversation: " + mConversation);
        }
    }

    /**
     * Backspace for the icon keyboard. If an icon span ends at the cursor, everything from the
     * span start up to the cursor is removed at once. At position 0 nothing is deleted.
     */
    @Override
    public void deleltLast() {
        int index = mmsEditTV.getSelectionStart();
        if (index == 0) {

        } else {
            Editable text = mmsEditTV.getText();
            ImageSpan[] spans = text.getSpans(index - 1, index, ImageSpan.class);
            if (spans != null && spans.length > 0) {
                // remove the whole icon span in front of the cursor
                int delbegin = text.getSpanStart(spans[0]);
                int delend = index;
                // Example: an icon span over 5..9 with the cursor at 9 deletes 5..9 in one step.
                // Without a span ending before the cursor, one character goes.
                text.delete(delbegin, delend);
                text.removeSpan(spans[0]);
            } else {
                text.delete(index - 1, index);
            }
        }
    }

    public int getPos() {
        return pos;
    }

    /**
     * Number of the first recipient, or null for a conversation without recipients.
     */
    public String getPhone() {
        ContactList recipients = mConversation.getRecipients();
        String s = null;
        if (recipients.size() < 1) {
            Log.e(TAG, "=====get phone error===========");
            s = null;
        } else {
            s = recipients.get(0).getNumber();
        }
        return s;
    }

    /**
     * Per-thread media directory PATH_MESS + id + "/": id 42 gives PATH_MESS followed by "42/".
     */
    private String getDir(long th) {
        return MessUtil.PATH_MESS + th + "/";
    }

    public long getThreadId() {
        return mConversation.getThreadId();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "====onBack===========");
        super.onBackPressed();
    }

    /**
     * Stops adapter background loading, drops its bitmap cache and stops voice playback. It runs
     * when leaving through a button or dialog and again in onDestroy.
     */
    private void onExit() {
        mMessAdapter.cancelBackgroundLoading();
        mMessAdapter.cleanBmCache();
        mMessAdapter.stopVoice(null);
    }

    /**
     * Thread-level handler. Results are only logged after the base class has handled them.
     */
    private final class ThreadListQueryHandler extends Conversation.ConversationQueryHandler {

        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            if (token == DELETE_OBSOLETE_THREADS_TOKEN) {
                Log.d(TAG, "=====DELETE_OBSOLETE_THREADS_TOKEN================");
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            Log.d(TAG, "=====DELETE_TOKEN=======" + token);

        }

    }

    /**
     * Handles the message list results and single-message deletes. It was created in
     * onCreateActivity on the main thread, so its callbacks run there.
     */
    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        public BackgroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Any query result ends the just-created state that hideAllTop reads.
            isCreate = false;
            Log.e(TAG, "onQueryComplete");
            Log.d(TAG_TIME, "====onQueryComplete enter====" + (System.currentTimeMillis() - begining));
            switch (token) {
            case MESS_LIST_QUERY_TOKEN_for_afternew:
            case MESS_LIST_QUERY_TOKEN:
                // The cookie is the thread id that startMsgListQuery passed when the query
                // started.
                long tid = (Long) cookie;
                // After the first send in a new conversation, the list is queried again and again
                // until the sent message shows up. An empty result re-queries with the same token
                // 300 ms later instead of switching the UI back to an empty new conversation.
                if ((token == MESS_LIST_QUERY_TOKEN_for_afternew) && cursor.getCount() < 1) {
                    // the freshly sent message is not in the database yet, query again
                    Log.d(TAG, "==========start for next fresh");
                    cursor.close();
                    mhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startMsgListQuery(FLAG_FORNEW);
                        }
                    }, 300);
                    break;
                }

                // A result tagged with a thread id below 1 closes its cursor and queries again.
                if (tid < 1) {
                    Log.e(TAG, "tid == " + tid + "    mConversation.getThreadId() = " + mConversation.getThreadId());
                    LogD.log("onQueryComplete: msg history query result is for threadId " + tid
                            + ", but mConversation has threadId " + mConversation.getThreadId() + " starting a new query");
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (mConversation.getThreadId() == 0) {

                    }
                    startMsgListQuery("RE_QueryComplete");

                } else {
                    sanityCheckConversation();

                    int newSelectionPos = -1;

                    // A message id from the search screen selects that message.
                    long targetMsgId = intent.getLongExtra("select_id", -1);
                    if (targetMsgId != -1) {
                        cursor.moveToPosition(-1);
                        // Scans for the row whose column 1 equals the target id; without a match
                        // newSelectionPos stays -1.
                        while (cursor.moveToNext()) {
                            long msgId = cursor.getLong(1);
                            if (msgId == targetMsgId) {
                                newSelectionPos = cursor.getPosition();
                                break;
                            }
                        }
                    } else {
                        if (mSavedScrollPosition != -1) {
                            if (mSavedScrollPosition == Integer.MAX_VALUE) {
                                // It's a special number, meaning we want to jump to the last line.
                                int cnt = mMessAdapter.getCount();
                                // Counted before changeCursor, so this is the size of the old
                                // cursor. With an empty old list the saved value is kept for a
                                // later result.
                                if (cnt > 0) {
                                    newSelectionPos = cnt - 1;
                                    mSavedScrollPosition = -1;
                                }
                            } else {
                                newSelectionPos = mSavedScrollPosition;
                                mSavedScrollPosition = -1;
                            }
                        }
                    }

                    Log.d(TAG, "====newSelectionPos22========" + newSelectionPos);

                    // Background item loading for the old cursor is cancelled before the adapter
                    // switches to the new cursor.
                    mMessAdapter.cancelBackgroundLoading();
                    mMessAdapter.changeCursor(cursor);
                    // Restored or searched positions are applied. Without a search and with
                    // jumpIndex -1 the list still ends at the last message: a saved position of 10
                    // in 50 rows is replaced by 49.
                    if (newSelectionPos != -1) {
                        mlistV.setSelection(newSelectionPos);
                        if (jumpIndex == -1 && targetMsgId == -1) {
                            mlistV.setSelection(mMessAdapter.getCount() - 1);
                            jumpIndex = 1;
                        }
                        Log.d(TAG, "=====forsearch==" + newSelectionPos + "," + mMessAdapter.getCount());
                    } else {
                        Log.e(TAG, "newSelectionPos == " + newSelectionPos);
                        // With nothing to restore it jumps to the end when jumpIndex is -1;
                        // otherwise it restores the pixel scroll saved in onScrollStateChanged.
                        if (jumpIndex == -1) {
                            mlistV.setSelection(mMessAdapter.getCount() - 1);
                        } else {
                            mlistV.scrollTo(scrolledX, scrolledY);
                        }
                    }
                    mConversation.setMessageCount(mMessAdapter.getCount());

                    if (uiState == BATCH_DEL) {
                        Log.d(TAG, "==queryend BATCH_DEL=====");
                    } else {
                        // The result decides the mode. Any rows switch to list mode; no rows
                        // return to a new conversation with the editor filled from the
                        // conversation's recipients. Batch delete keeps its mode either way.
                        if (cursor.getCount() > 0) {
                            uiState = CONVERSATION_LIST;
                            intiAcitiviyUI(uiState);
                            Log.d(TAG, "==queryend list=====");
                        } else {
                            // 初始化新建UI;
                            uiState = NEW_CONVERSATION;
                            intiAcitiviyUI(uiState);
                            updateTitle(getRecipients());
                            ContactList contactList = mConversation.getRecipients();
                            if (contactList != null) {
                                Log.e(TAG, "contactList.size() = " + contactList.size());
                            } else {
                                Log.e(TAG, "contactList = " + contactList);
                            }
                            populateContact(contactList);
                            Log.d(TAG, "==queryend new=====");
                        }
                        Log.d(TAG, "==newConverTop=====" + (newConverTop.getVisibility() == View.VISIBLE ? "visiable" : "novisiable"));
                    }

                    Log.d(TAG_TIME, "====onQueryComplete end====" + (System.currentTimeMillis() - begining));
                }
                break;
            default:
                break;
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            switch (token) {
            case DELETE_MESSAGE_TOKEN:

                // The cookie is the deletingLastItem flag from deleItem.
                if (cookie instanceof Boolean) {
                    if ((Boolean) cookie) {
                        mLastMessageId = 0;
                    }
                }

                // Refreshes the new-message indicator and the failed-send notification now that
                // the message is gone.
                MessagingNotification.nonBlockingUpdateNewMessageIndicator(ConversationNew.this, -2L, false);
                updateSendFailedNotification();
                break;
            default:
                break;
            }

            // called whether there is an error or not
            mhandler.removeCallbacks(mShowProgressDialogRunnable);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Schedules the progress dialog 100 ms ahead. onDeleteComplete cancels it, so only slow
     * deletes show the spinner.
     */
    private Runnable mDeletingRunnable = new Runnable() {
        @Override
        public void run() {
            mhandler.postDelayed(mShowProgressDialogRunnable, LOADING_MESSAGES_AND_DRAFT_MAX_DELAY_MS);
        }
    };

    private Runnable mShowProgressDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }
    };

    /**
     * The same send-permission check that toSendMms applies.
     */
    public boolean checkDefaultLimit() {
        return MmsModule.CommonMethods.CheckMsgSendEnable(getContext());
    }

    /**
     * Loads the MMS PDU body by message id and copies each part. The result is true only when the
     * body loaded and every copyPart returned true. The hex message id is the fallback file name:
     * id 255 gives "ff".
     */
    private boolean copyMedia(long msgId) {
        boolean result = true;
        PduBody body = null;
        try {
            body = SlideshowModel.getPduBody(this, ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgId));
        } catch (MmsException e) {
            Log.e(TAG, "copyMedia can't load pdu body: " + msgId);
        }
        if (body == null) {
            result = false;
        } else {
            int partNum = body.getPartsNum();
            for (int i = 0; i < partNum; i++) {
                PduPart part = body.getPart(i);
                // &= still evaluates copyPart for each remaining part after a failure.
                result &= copyPart(part, Long.toHexString(msgId));
            }
        }
        return result;
    }

    /**
     * Copies media from an Mms part to the "download" directory on the SD card.
     * 
     * @param part
     *            The part to copy
     * @param fallback
     *            The name to use if part doesn't specify
     * @return true if part is copied or is not a media part
     */
    private boolean copyPart(PduPart part, String fallback) {
        Uri uri = part.getDataUri();
        String type = new String(part.getContentType());
        boolean isDrm = DrmUtils.isDrmType(type);
        // DRM parts are classified by their original MIME type.
        if (isDrm) {
            type = DialerApplication.getApplication().getDrmManagerClient().getOriginalMimeType(part.getDataUri());
        }
        // vCard and ogg types are compared case-insensitively, so "text/x-vcard" matches.
        if (ContentType.isImageType(type) || ContentType.isVideoType(type) || ContentType.isAudioType(type)
                || "text/x-vCard".toLowerCase().equals(type.toLowerCase())
                || "application/ogg".toLowerCase().equals(type.toLowerCase())) {
            InputStream input = null;
            FileOutputStream fout = null;
            try {
                input = mContentResolver.openInputStream(uri);
                // Copies only when the resolver returns a FileInputStream; any other stream kind
                // returns true without writing.
                if (input instanceof FileInputStream) {
                    FileInputStream fin = (FileInputStream) input;

                    // The name comes from the part's name, then its filename, then its content
                    // location, then the fallback. Only the last path segment is kept.
                    byte[] location = part.getName();
                    if (location == null) {
                        location = part.getFilename();
                    }
                    if (location == null) {
                        location = part.getContentLocation();
                    }

                    String fileName = location == null ? fallback : new String(location);
                    fileName = new File(fileName).getName();

                    // Audio goes to the Ringtones directory and everything else to Download on
                    // external storage.
                    String dir = Environment.getExternalStorageDirectory() + "/"
                            + (ContentType.isAudioType(type) ? Environment.DIRECTORY_RINGTONES : Environment.DIRECTORY_DOWNLOADS) + "/";

                    String extension;
                    int index;
                    // Splits off the extension: "photo.jpg" gives "photo" and "jpg". Without a dot
                    // the MIME map supplies one, for example png for image/png.
                    if ((index = fileName.lastIndexOf('.')) == -1) {
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                    } else {
                        extension = fileName.substring(index + 1, fileName.length());
                        fileName = fileName.substring(0, index);
                    }

                    if (isDrm) {
                        // DRM parts get the converted extension appended.
                        extension += DrmUtils.getConvertExtension(type);
                    }

                    // Remove leading periods. The gallery ignores files starting with a
                    // period.
                    fileName = fileName.replaceAll("^\\.", "");

                    // getUniqueDestination picks a name that does not exist yet.
                    File file = getUniqueDestination(dir + fileName, extension);

                    // make sure the path is valid and directories created for this file.
                    File parentFile = file.getParentFile();
                    // Creates the target directory when it is missing; if that fails the copy
                    // returns false.
                    if (!parentFile.exists() && !parentFile.mkdirs()) {
                        Log.e(TAG, "[MMS] copyPart: mkdirs for " + parentFile.getPath() + " failed!");
                        return false;
                    }

                    fout = new FileOutputStream(file);

                    byte[] buffer = new byte[8000];
                    int size = 0;
                    while ((size = fin.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }

                    // Notify other applications listening to scanner events
                    // that a media file has been added to the sd card
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                }
            } catch (IOException e) {
                Log.e(TAG, "IOException caught while opening or reading stream", e);
                return false;
            } finally {
                if (null != input) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException caught while closing stream", e);
                        return false;
                    }
                }
                if (null != fout) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException caught while closing stream", e);
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Tries _2, _3 and so on before the extension until the name is free: with a.jpg and a_2.jpg
     * present, a_3.jpg is returned. The file is only named, not created.
     */
    public static File getUniqueDestination(String base, String extension) {
        File file = new File(base + "." + extension);

        for (int i = 2; file.exists(); i++) {
            file = new File(base + "_" + i + "." + extension);
        }
        return file;
    }

    /**
     * Stores the list's scroll offsets whenever scrolling stops; onQueryComplete restores them
     * when it keeps the position.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            scrolledX = mlistV.getScrollX();
            scrolledY = mlistV.getScrollY();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Dialog listener deleting whole threads through Conversation.startDelete with
     * DELETE_CONVERSATION_TOKEN. The callback runs first, and locked messages are included only
     * after setDeleteLockedMessage(true).
     */
    public static class DeleteThreadListener implements DialogInterface.OnClickListener {
        private final Collection<Long> mThreadIds;
        private final Conversation.ConversationQueryHandler mHandler;
        private final Context mContext;
        private boolean mDeleteLockedMessages;
        private final Runnable mCallBack;

        public DeleteThreadListener(Collection<Long> threadIds, Conversation.ConversationQueryHandler handler, Runnable callBack,
                Context context) {
            mThreadIds = threadIds;
            mHandler = handler;
            mContext = context;
            mCallBack = callBack;
        }

        public void setDeleteLockedMessage(boolean deleteLockedMessages) {
            mDeleteLockedMessages = deleteLockedMessages;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            int token = DELETE_CONVERSATION_TOKEN;

            if (mCallBack != null) {
                mCallBack.run();
            }

            // A null id collection skips the delete, while an empty one is still handed to
            // startDelete.
            if (mThreadIds == null) {
                Log.d(TAG, "");
            } else {
                int size = mThreadIds.size();
                if (size > 0 && mCallBack != null) {
                }
                Conversation.startDelete(mHandler, token, mDeleteLockedMessages, mThreadIds);
            }

            // dialog == null happens when called directly without a dialog
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Name and number pair. equals and hashCode use only the phone, so phone must be non-null
     * before entries go into a set. Two entries with the same number but different names count as
     * one.
     */
    public static class Recipent {
        public String name;
        public String phone;

        public Recipent() {
        }

        public Recipent(Contact cc) {
            name = cc.getName();
            phone = cc.getNumber();
        }

        @Override
        public String toString() {
            return "[rp:" + name + "," + phone + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof Recipent) {
                Recipent rp = (Recipent) o;
                if (phone.equals(rp.phone)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return phone.hashCode();
        }
    }
}
