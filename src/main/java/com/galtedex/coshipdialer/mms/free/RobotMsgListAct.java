/*
 * Runs the chat screen for a robot conversation. BackgroundQueryHandler loads the thread's
 * messages into a GroupMmsAdapter list. Typed text, voice recordings, pictures and big icons are
 * sent through a FreeWorkMessage, which is replaced by a clone after each media send. Building the
 * UI is deferred: onCreate starts a worker thread that posts EVENT_INIT_ACTIVITY to callHandler,
 * which sets the layout and runs onCreateActivity, onStartActivity and onResumeActivity, while the
 * onResumed flag makes the first real onStart and onResume skip that work. A content observer
 * re-runs the message query while the screen is running, and deletes started on
 * BackgroundQueryHandler end in onDeleteComplete, which queries again; uiState switches between
 * the normal list and a batch delete mode, and a proximity listener dims the screen during in-call
 * voice playback.
 */
package com.galtedex.coshipdialer.mms.free;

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
import android.database.ContentObserver;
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
import android.provider.MediaStore;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
import com.galtedex.coshipdialer.dialer.CallUtil;
import com.galtedex.coshipdialer.group.GroupMessageItem;
import com.galtedex.coshipdialer.group.GroupMmsAdapter;
import com.galtedex.coshipdialer.group.mms.GroupConversation;
import com.galtedex.coshipdialer.group.mms.GroupMessItemView;
import com.galtedex.coshipdialer.mms.AudioHelper;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.ContactList;
import com.galtedex.coshipdialer.mms.IconManager;
import com.galtedex.coshipdialer.mms.LogD;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.MessageItem;
import com.galtedex.coshipdialer.mms.MessageListView;
import com.galtedex.coshipdialer.mms.MessageUtils;
import com.galtedex.coshipdialer.mms.MmsMain;
import com.galtedex.coshipdialer.mms.SmsAdapter;
import com.galtedex.coshipdialer.mms.db.QunMMsProvider;
import com.galtedex.coshipdialer.mms.drm.DrmUtils;
import com.galtedex.coshipdialer.mms.model.SlideshowModel;
import com.galtedex.coshipdialer.mms.pdu.PduBody;
import com.galtedex.coshipdialer.mms.pdu.PduPart;
import com.galtedex.coshipdialer.mms.transaction.ContentType;
import com.galtedex.coshipdialer.mms.transaction.Conversation;
import com.galtedex.coshipdialer.mms.transaction.MmsConfig;
import com.galtedex.coshipdialer.mms.transaction.MmsException;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.transaction.Telephony;
import com.galtedex.coshipdialer.mms.ui.AsyncDialog;
import com.galtedex.coshipdialer.mms.view.ComposeEditText;
import com.galtedex.coshipdialer.mms.view.IconLayout;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.mms.view.RecordButton;
import com.galtedex.coshipdialer.mms.view.SoundRecord;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.StyleEditText;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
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

public class RobotMsgListAct extends BaseActivity implements View.OnClickListener, IconLayout.ChangeListener,
        FreeWorkMessage.MessageStatusListener, Contact.UpdateListener, AbsListView.OnScrollListener,
        GroupMmsAdapter.UIface {

    /**
     * Filled from the CONATCT_NUMBERS extra in onCreateActivity on each deferred init.
     */
    private String[] contactnumbers;
    protected static final long LOADING_MESSAGES_AND_DRAFT_MAX_DELAY_MS = 100;

    /**
     * Values of the KEY_INT_FROM extra read in onNewIntent. FROM_CONVERSATION_LIST (2) also serves
     * as the normal list value of uiState, next to NEW_CONVERSATION (1) and BATCH_DEL (3).
     */
    public static final int FROM_NOTIFICATION = 1;
    public static final int FROM_CONVERSATION_LIST = 2;
    public static final int FROM_CONTACT = 3;
    public static final int FROM_ZHUANFA = 4;
    public static final int FROM_SEND_CONTACT = 5;
    public static final int FROM_MMS_SEARCH = 6;

    /**
     * Values of the "skipTag" extra; for either value onCreateActivity and hideAllTop keep the
     * conversation bar, for any other value it is hidden and the add-contact icon is shown.
     */
    public static final int CONV_FROM = 100;
    public static final int CONS_FROM = 101;

    /**
     * Gates the extra debug logs in updateConversationTop, intiAcitiviyUI, onResumeActivity and
     * the state-saving callbacks.
     */
    private static final boolean LogDebug = true;
    private static final String TAG = RobotMsgListAct.class.getSimpleName();

    /**
     * Intent extra keys; KEY_LONG_THREAD_ID picks the thread to open in intiLize and onNewIntent,
     * and KEY_INT_CONTACT_POS is kept in pos for getPos and getConvPoseInList.
     */
    public static final String KEY_LONG_THREAD_ID = "thread_id";
    public static final String KEY_INT_CONTACT_POS = "contact_pos";
    public static final String KEY_STR_MESS = "message_text";
    public static final String KEY_STR_PHRASE = "message_phrase";
    public static final String KEY_INT_FROM = "conv_from";
    public static final String CONATCT_NUMBERS = "CONATCT_NUMBERS";
    /**
     * Preference file and key read by getVoiceMode; when the flag is true, voice plays through the
     * earpiece in call mode instead of the speaker.
     */
    private static final String ECALL_MMS = "ecall_mms";
    private static final String IS_VOICE_INCALL = "is_voice_incall";
    public static final String TAG_TIME = "smstime";
    /**
     * Tokens passed to the query handlers; onQueryComplete and onDeleteComplete switch on them,
     * and cancelOperation only cancels work started with the same token.
     */
    private static final int DELETE_MESSAGE_TOKEN = 258;
    private static final int DELETE_CONVERSATION_TOKEN = 259;
    private static final int MESS_LIST_QUERY_TOKEN = 256;
    private static final int DELETE_OBSOLETE_THREADS_TOKEN = 273;
    private static final int MESS_QUERY_TOKEN = 257;
    private static final int CONVERSATION_LIST = 2;
    private static final int BATCH_DEL = 3;
    /**
     * Token for the query after the first message of a new thread: onQueryComplete reissues it
     * while the result has no rows.
     */
    private static final int MESS_LIST_QUERY_TOKEN_for_afternew = 159;
    /**
     * Flag string that startMsgListQuery(String) turns into MESS_LIST_QUERY_TOKEN_for_afternew;
     * any other flag maps to MESS_LIST_QUERY_TOKEN and is only logged.
     */
    private static final String FLAG_FORNEW = "REQuery_after_SendfirstMms";
    /**
     * Request codes matched in onActivityResult; REQ_SEL_ECALL_PHONE is the one
     * toSelectContactList starts with.
     */
    public static final int REQ_PHOTO = 0x102;
    public static final int REQ_CAME = 0x101;
    public static final int REQ_PHRASE = 0x103;
    public static final int REQ_FOR_MYPHOTO_SINGLE = 0x104;
    public static final int REQ_FOR_MYPHOTO_MULIT = 0x105;
    public static final int REQ_CAME_HASLOOK = 0x106;
    private static final int REQ_PICK_CONTACT = 0x100;
    private static final int REQ_SEL_ECALL_PHONE = 512;
    private static final String FREE_FORWARD_FREE_MESSAGE_ACTIVITY = "com.galtedex.coshipdialer.mms.free.ForwardFreeMessageActivity";
    private static final String VND_ANDROID_DIR_MMS_SMS = "vnd.android-dir/mms-sms";

    /**
     * Values of inmode; the input mode buttons flip between them and show either soundbar or
     * textBar.
     */
    private static final int TEXT = 0;
    private static final int VOICE = 1;
    private static final int NEW_CONVERSATION = 1;

    /**
     * Intent extra holding a message id to scroll to; onQueryComplete resets it to -1 once the row
     * is found, so later queries do not jump there again.
     */
    private static final String SELECT_ID = "select_id";

    /**
     * Context menu item ids; onCreateContextMenu adds only CTX_MENU_COPY_TEXT, and only for robot
     * messages.
     */
    public static final int CTX_MENU_COPY_TO_SDCARD = 32;
    private static final int CTX_MENU_DEL = 1;

    public static final char splitChar = '|';
    private static final int CTX_MENU_RETRANSMIT = 2;
    private static final int CTX_MENU_FORWARD = 3;
    private static final int CTX_MENU_DETAIL_FORWARD = 4;
    private static final int CTX_MENU_COPY_TEXT = 5;
    private static final int CTX_MENU_CHANGE_VOICEMODE = 6;
    private static final int CTX_MENU_SAVE_PIC = 7;
    /**
     * Column indexes into PHONES_PROJECTION as read by getRecipents: 0 is display_name and 1 is
     * data1, the phone number.
     */
    private static final int PHONE_INDEX = 0x1;
    private static final int NAME_INDEX = 0;

    private static final String[] PHONES_PROJECTION = {"display_name", "data1", "photo_id", "contact_id",
            "has_phone_number"};
    private static final Uri PHONES_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    /**
     * Runs the message list queries and the message deletes off the main thread; the results come
     * back in onQueryComplete and onDeleteComplete.
     */
    private BackgroundQueryHandler mBackgroundQueryHandler;
    private ThreadListQueryHandler mDbhander;
    private AudioManager audioManager;
    private ContentResolver mContentResolver;
    private GroupConversation mConversation;
    private MessageListView mlistV;
    private long threadId;

    private LinearLayout soundbar, textBar;
    private RecordButton soundBut;
    private LinearLayout bottomBar;
    private TextView contactsv;

    private TextView numbersV;

    private ComposeEditText mmsEditTV;
    private Button sendbut;
    private Button sendNetBut;

    private ImageView inputModeBut;
    private ImageView inputModeBut2;
    /**
     * Current input mode, TEXT or VOICE; it starts as TEXT in intiV.
     */
    private int inmode;
    private TextView textcounterV;
    /**
     * What codes for callHandler: the deferred UI build and the jump to the dialer.
     */
    private static final int EVENT_INIT_ACTIVITY = 0x79;
    private static final int EVENT_SKIP_ECALL_MAINACTIVITY = 0x78;
    /**
     * Static, so it is shared by every instance and replaced on each onCreate; callByNumber
     * therefore reaches the instance created last.
     */
    private static Handler callHandler;
    private ImageView backBut;

    /**
     * Static number set by callByNumber just before it posts EVENT_SKIP_ECALL_MAINACTIVITY; the
     * handler builds the call uri from it.
     */
    private static String number;
    /**
     * Created with no Handler, so onChange is not posted to the main thread. It re-queries only
     * while mIsRunning is true. Changes that arrive while paused are dropped, and
     * onStartActivity's load on the next start picks them up.
     */
    private ContentObserver mmsObserver = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "====mmsObserver change====");
            if (isRuning()) {
                startMsgListQuery("onContChanged");
            } else {
                Log.d(TAG, "====onContChanged ignore for pause====" + this.hashCode());
            }
        }

    };
    private LinearLayout del_bottom;
    private TextView delBut;
    private LinearLayout batchdel_bar;
    private TextView selectedCount;
    private Button cancelSel;
    private Button selectAllBut;
    private ImageView delImg;
    private ImageView callImg;
    private LinearLayout conversion_bar;
    /**
     * Inflated lazily from the record ViewStub the first time mhandler gets a message; recording
     * is the hint image whose background may be an animation.
     */
    private View soundPop;
    private ImageView recording;
    private ImageView addContactV;
    private Button pickbut;

    /**
     * What codes sent to mhandler by the RecordButton that intiV hands it; WHAT_RECORD_STOP
     * carries the file name in obj and the length in arg1.
     */
    public static final int WHAT_RECORDING = 0x1;
    public static final int WHAT_RECORD_POP_DISMISS = 0x3;
    public static final int WHAT_RECORD_CANCEL = 0x2;
    public static final int WHAT_RECORD_STOP = 0x4;
    public static final int WHAT_RECORD_FAILED = 0x5;
    /**
     * Drop in list height, in pixels, above which onSizeChanged jumps to the last row instead of
     * smooth scrolling.
     */
    private static final int SMOOTH_SCROLL_THRESHOLD = 200;
    /**
     * arg1 of this message selects the add-contact icon's visibility: 0 hides it, any other value
     * shows it.
     */
    public static final int WHAT_ADDCONTACT_VISABLE = 6;
    public static final int WHTAE_RECORD_PREOARE_FAILED = 0x7;

    public static final String ROT_TEXT = "text";
    public static final String ROT_Voice = "voice";

    /**
     * Gates the timing logs, which print the milliseconds elapsed since begining.
     */
    public static final boolean DEBUG_TIME = true;

    /**
     * When true, onStartActivity does nothing and onResumeActivity shows a wait hint and finishes
     * the activity.
     */
    private boolean flagFinish;
    /**
     * Spinner shown by the batch delete task while it runs.
     */
    private ProgressDialog mProDialog;
    /**
     * Static start time set at the top of onCreate; the DEBUG_TIME logs subtract it from the
     * current time.
     */
    public static long begining = 0;
    /**
     * Spinner for single-message deletes; mDeletingRunnable shows it after a 100 ms delay and
     * onDeleteComplete dismisses it.
     */
    private ProgressDialog mProgressDialog;
    private long thId;
    /**
     * Which bars are shown: NEW_CONVERSATION, FROM_CONVERSATION_LIST or BATCH_DEL, applied through
     * intiAcitiviyUI.
     */
    private int uiState;
    private boolean isAttach;
    /**
     * False until the first onResume; while false, onStart and onResume leave their work to the
     * deferred init in callHandler.
     */
    private boolean onResumed = false;
    private GroupMmsAdapter mMessAdapter;
    private ContactList sEmptyContactList;
    /**
     * Kept from onCreate because initialize runs later, from the deferred init, where the Bundle
     * argument is no longer in scope.
     */
    private Bundle savedInstanceState;
    private int pos;
    private Intent intent;
    /**
     * List scroll offsets saved whenever scrolling goes idle; onQueryComplete restores them when
     * nothing is to be selected and jumpIndex is not -1.
     */
    private int scrolledY;
    private int scrolledX;
    /**
     * -1 tells the next query completion to jump to the last row; clicks, sends and a
     * failed-message intent set it to -1, while a search hit or the context menu sets it to 1 so
     * the list stays put.
     */
    private int jumpIndex = -1;
    /**
     * Read by hideAllTop to choose which top bar is visible; onQueryComplete sets it false.
     */
    private boolean isCreate;
    /**
     * Positions that isReadJust reports as present; onCreateActivity starts it empty.
     */
    private List<Integer> handlerTagIndex;

    /**
     * Created on the main thread, so recording callbacks update views here; Runnables posted to it
     * (progress dialog, proximity task) run without passing through handleMessage.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The stub is inflated once; later messages reuse soundPop and recording.
            if (soundPop == null) {
                ViewStub vs = (ViewStub) findViewById(R.id.record_viewstub);
                View v = vs.inflate();
                soundPop = v.findViewById(R.id.sound_pop);
                recording = (ImageView) findViewById(R.id.record_hint);
            }
            // Recording started: show the popup and loop the hint animation if the background is
            // an AnimationDrawable.
            if (msg.what == WHAT_RECORDING) {
                soundPop.setVisibility(View.VISIBLE);
                Drawable d = recording.getBackground();
                if (d instanceof AnimationDrawable) {
                    ((AnimationDrawable) d).setOneShot(false);
                    ((AnimationDrawable) d).start();
                }
            } else if (msg.what == WHAT_ADDCONTACT_VISABLE) {
                addContactV.setVisibility(msg.arg1 == 0 ? View.INVISIBLE : View.VISIBLE);
            } else if (msg.what == WHAT_RECORD_CANCEL || msg.what == WHAT_RECORD_STOP) {
                // For both cancel and stop, the popup stays visible and is hidden 500 ms later by
                // WHAT_RECORD_POP_DISMISS; cancel only stops the animation.
                soundPop.setVisibility(View.VISIBLE);
                if (msg.what == WHAT_RECORD_CANCEL) {
                    Drawable d = recording.getBackground();
                    if (d instanceof AnimationDrawable) {
                        AnimationDrawable ad = (AnimationDrawable) d;
                        if (ad.isRunning()) {
                            ad.stop();
                        }
                    }
                } else {
                    // The recorded file name comes in obj, its length in arg1.
                    String name = (String) msg.obj;
                    Log.e(TAG, "====recordname====" + name);
                    String length = "" + msg.arg1;
                    // Media type 2 carries the length as text and the file name as the path. The
                    // message is sent at once, and the working message is then replaced by its
                    // clone so the next input does not go into the message just sent.
                    mWorkingMessage.setMediaTypeAndPath(2, length, name);
                    toSendNet();
                    mWorkingMessage = mWorkingMessage.cloneMsg();
                }
                mhandler.sendEmptyMessageDelayed(WHAT_RECORD_POP_DISMISS, 500);
            } else if (msg.what == WHAT_RECORD_FAILED) {
                // A failed recording hides the popup at once instead of after the delay, and stops
                // the animation.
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
    private SensorManager sm;

    /**
     * Copies every edit into mWorkingMessage so it always holds the editor's text;
     * syncWorkmessToView copies the other way, from message to editor.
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
     * Selected message ids, kept in step with selectPoistions: the same size and order, the i-th
     * id belonging to the i-th list position. Item clicks, select all and cancel change both lists
     * together, and batchDelMessage depends on that.
     */
    protected List<Integer> allSelectedMsg = new ArrayList<Integer>();
    protected List<Integer> selectPoistions = new ArrayList<Integer>();
    /**
     * Reset to 0 by onDeleteComplete when the deleted message was the newest one.
     */
    public int mLastMessageId;
    /**
     * When true, loadMessagesAndDraft also loads the draft; initialize and onStop set it.
     */
    private boolean mShouldLoadDraft;
    /**
     * Guard that makes loadMessagesAndDraft run once until onStartActivity or onNewIntent clears
     * it.
     */
    private boolean mMessagesAndDraftLoaded;
    /**
     * The message being composed; loadDraft, intiLize and each media send replace it with a new
     * instance.
     */
    private FreeWorkMessage mWorkingMessage;
    /**
     * Whether this activity is currently running (i.e. not paused)
     */
    private boolean mIsRunning;
    /**
     * -1 means nothing saved; Integer.MAX_VALUE means the list was at the bottom; any other value
     * is the first visible position. onPause sets it and onQueryComplete consumes it.
     */
    private int mSavedScrollPosition = -1;
    private boolean mToastForDraftSave = false;

    /**
     * Last recipient count checked by checkForTooManyRecipients, so the warning is shown only when
     * the count changes.
     */
    private int mLastRecipientCount;

    /**
     * Caches the current number of recipients.
     */
    private int mExistsRecipientsCount;
    /**
     * Shows the delete spinner only if the delete lasts more than 100 ms: onDeleteComplete removes
     * the pending show before it fires.
     */
    private Runnable mDeletingRunnable = new Runnable() {
        @Override
        public void run() {
            mhandler.postDelayed(mShowProgressDialogRunnable, 100);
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
     * Click handler for a delete confirmation: it closes the dialog kept in the clicked view's
     * tag, arms the delayed spinner, then deletes the one message.
     */
    class DeleteMessageListener implements View.OnClickListener {
        private final GroupMessageItem mMessageItem;

        public DeleteMessageListener(GroupMessageItem messageItem) {
            mMessageItem = messageItem;
        }

        @Override
        public void onClick(View v) {
        	AlertDialog mAlertDialog = (AlertDialog) v.getTag();
        	if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mDeletingRunnable.run();
            deleItem(mMessageItem);
        }
    }

    /**
     * Records the start time, then defers building the UI: callHandler is created here on the main
     * thread, gets EVENT_INIT_ACTIVITY from the worker thread in startInit, and only then sets the
     * layout. The content observer is registered right away, but it only queries once
     * onResumeActivity has set mIsRunning.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        begining = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;
        onResumed = false;
        MainActivity.initStyle(this);
        Log.d(TAG, "=======onCreate=====");
        callHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == RobotMsgListAct.EVENT_INIT_ACTIVITY) {
                    //初始化ui
                    intent = getIntent();
                    // skipTag must be read before onCreateActivity, which uses it to choose the
                    // top bars.
                    skipTag = intent.getIntExtra("skipTag", 0);
                    // The layout must be set before onCreateActivity looks up views. The start and
                    // resume steps run here because the real onStart and first onResume skipped
                    // them while onResumed was false.
                    setContentView(getLayoutRes());
                    onCreateActivity();
                    onStartActivity();
                    onResumeActivity();
                } else if (msg.what == EVENT_SKIP_ECALL_MAINACTIVITY) {
                    // Opens MainActivity with a call uri built from the static number, then closes
                    // this screen.
                    Intent intent = new Intent();
                    intent.setClass(RobotMsgListAct.this, MainActivity.class);
                    Uri dialuri = CallUtil.getCallUri(number);
                    intent.setData(dialuri);
                    startActivity(intent);
                    finish();
                }
            }
        };
        startInit();

        // notifyForDescendants is true, so a change to any uri under conversations-mess also
        // triggers onChange.
        Uri uri = QunMMsProvider.CONTENT_URI.buildUpon().appendPath("conversations-mess").build();
        getContentResolver().registerContentObserver(uri,
                true, mmsObserver);

        if (DEBUG_TIME) {
            Log.e(TAG_TIME, "-----------onCreate testEnd---------------" + (System.currentTimeMillis() - begining));
        }

    }

    private int skipTag;

    /**
     * The thread only posts the init message, so the UI build runs on a later pass of the main
     * loop, after onCreate has returned.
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
     * On the first start onResumed is still false and the deferred init runs onStartActivity
     * itself; later starts run it here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "===onStart enter==");
        if (onResumed) {
            onStartActivity();
        }
        if (DEBUG_TIME) {
            Log.d(TAG_TIME, "====onStart testEnd====" + (System.currentTimeMillis() - begining));
        }
    }

    /**
     * The first resume only sets onResumed, since the deferred init calls onResumeActivity; later
     * resumes run it here. The analytics agent is told about each resume and pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "===onResume enter==" + onResumed);
        MobclickAgent.onResume(this);
        if (onResumed) {
            onResumeActivity();
        } else {
            onResumed = true;
            Log.d(TAG, "===onResumed==" + onResumed);
        }
        if (DEBUG_TIME) {
            Log.d(TAG_TIME, "====onResumed testEnd====" + (System.currentTimeMillis() - begining));
        }
    }

    /**
     * Used for conversation-level operations; it only adds a log when an obsolete-threads delete
     * completes.
     */
    private final class ThreadListQueryHandler extends GroupConversation.ConversationQueryHandler {
        public ThreadListQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            if (token == DELETE_OBSOLETE_THREADS_TOKEN) {
                Log.d(TAG, "=====DELETE_OBSOLETE_THREADS_TOKEN================");
            }
        }

    }

    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        public BackgroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        /**
         * Handles both list tokens. The cookie is the thread id given to startQuery. A thread id
         * below 1 or an empty after-new result leads to a new query; otherwise the cursor goes to
         * the adapter and the selection is chosen.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            isCreate = false;
            Log.e(TAG, "onQueryComplete");
            if (cursor != null) {
                Log.d(TAG, "====cou====" + cursor.getCount());
            }
            if (DEBUG_TIME) {
                Log.d(TAG_TIME, "====onQueryComplete enter====" + (System.currentTimeMillis() - begining));
            }
            switch (token) {
                case MESS_LIST_QUERY_TOKEN_for_afternew:
                case MESS_LIST_QUERY_TOKEN: {
                    // startQuery boxed the thread id into a Long, so the cast unboxes it.
                    long tid = (Long) cookie;
                    // After the first message of a new thread, query again until it shows up.
                    if (token == MESS_LIST_QUERY_TOKEN_for_afternew && cursor.getCount() < 1) {
                        Log.d(TAG, "==========start for next fresh");
                        startMsgListQuery(FLAG_FORNEW);
                        break;
                    }
                    // No real thread yet: this cursor is closed and a new query starts with
                    // whatever thread id mConversation holds now.
                    if (tid < 1) {
                        Log.e(TAG, "tid == " + tid + "    mConversation.getThreadId() = "
                                + mConversation.getThreadId());
                        LogD.log("onQueryComplete: msg history query result is for threadId " + tid
                                + ", but mConversation has threadId " + mConversation.getThreadId()
                                + " starting a new query");
                        if (cursor != null) {
                            cursor.close();
                        }
                        startMsgListQuery("RE_QueryComplete");
                        break;
                    }
                    // Only logs when the working message points at another conversation object.
                    sanityCheckConversation();
                    int newSelectionPos = -1;
                    // A search target is found by scanning column 0, the message id, row by row;
                    // if no row matches, newSelectionPos stays -1.
                    long targetMsgId = intent.getLongExtra(SELECT_ID, -1);
                    if (targetMsgId != -1) {
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            long msgId = cursor.getLong(0);
                            if (msgId == targetMsgId) {
                                newSelectionPos = cursor.getPosition();
                                jumpIndex = 1;
                                intent.putExtra(SELECT_ID, -1);
                                break;
                            }
                        }
                        Log.d(TAG, "====searchpos========" + newSelectionPos);
                    } else if (mSavedScrollPosition != -1) {
                        if (mSavedScrollPosition == Integer.MAX_VALUE) {
                            int cnt = mMessAdapter.getCount();
                            if (cnt > 0) {
                                newSelectionPos = cnt - 1;
                                mSavedScrollPosition = -1;
                            }
                        } else {
                            newSelectionPos = mSavedScrollPosition;
                            mSavedScrollPosition = -1;
                        }
                    }
                    Log.d(TAG, "====newSelectionPos22========" + newSelectionPos);
                    // Background loading for the old cursor is cancelled before the adapter
                    // switches to the new one.
                    mMessAdapter.cancelBackgroundLoading();
                    mMessAdapter.changeCursor(cursor);
                    // Example: a search hit at row 5 has set jumpIndex to 1, so the list stays on
                    // row 5. A saved position of 3 after a click, with jumpIndex at -1, is
                    // selected and then overridden by the last row.
                    if (newSelectionPos != -1) {
                        mlistV.setSelection(newSelectionPos);
                        if (jumpIndex == -1) {
                            mlistV.setSelection(mMessAdapter.getCount() - 1);
                            jumpIndex = 1;
                        }
                        Log.d(TAG, "=====forsearch==" + newSelectionPos + "," + mMessAdapter.getCount());
                    } else {
                        Log.e(TAG, "newSelectionPos == " + newSelectionPos);
                        // With no selection, -1 jumps to the last row and any other value restores
                        // the offsets saved by onScrollStateChanged.
                        if (jumpIndex == -1) {
                            mlistV.setSelection(mMessAdapter.getCount() - 1);
                        } else {
                            mlistV.scrollTo(scrolledX, scrolledY);
                        }
                    }
                    mConversation.setMessageCount(mMessAdapter.getCount());
                    // Batch delete mode keeps its bars; every other state is reset to the normal
                    // list UI.
                    if (uiState != BATCH_DEL) {
                        uiState = FROM_CONVERSATION_LIST;
                        intiAcitiviyUI(uiState);
                        Log.d(TAG, "==queryend list=====");
                    } else {
                        Log.d(TAG, "==queryend BATCH_DEL=====");
                    }
                    if (DEBUG_TIME) {
                        Log.d(TAG_TIME, "====onQueryComplete end====" + (System.currentTimeMillis() - begining));
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Single deletes pass a Boolean cookie, true when the newest message was deleted; batch
         * deletes pass an Integer count, so only single deletes can reset mLastMessageId.
         */
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            switch (token) {
                case DELETE_MESSAGE_TOKEN:
                    if (cookie instanceof Boolean && (Boolean) cookie) {
                        mLastMessageId = 0;
                    }
                    updateSendFailedNotification();
                    break;
                default:
                    break;
            }
            // The pending spinner is cancelled and a visible one dismissed for every token, then
            // the list is queried again after message deletes.
            mhandler.removeCallbacks(mShowProgressDialogRunnable);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (token == DELETE_MESSAGE_TOKEN) {
                startMsgListQuery("message ------onDeleteComplete");
            }
        }
    }

    /**
     * Order matters: conversion_bar and addContactV are looked up before intiV, which styles and
     * wires them. initialize needs mlistV from intiV to build the adapter, and intiAcitiviyUI
     * needs that adapter.
     */
    private void onCreateActivity() {
        mBackgroundQueryHandler = new BackgroundQueryHandler(getContentResolver());
        handlerTagIndex = new ArrayList<Integer>();
        conversion_bar = (LinearLayout) findViewById(R.id.conversion_bar);
        addContactV = (ImageView) findViewById(R.id.addcontact);
        
        // For the two conversation sources the bar keeps its layout state; other sources hide it
        // and show the add-contact icon.
        if (skipTag == RobotMsgListAct.CONS_FROM || skipTag == RobotMsgListAct.CONV_FROM) {
            
        } else {
        	conversion_bar.setVisibility(View.GONE);
        	addContactV.setVisibility(View.VISIBLE);
        }
        
        // Extras read from the intent that the deferred init stored in the intent field.
        thId = intent.getLongExtra(RobotMsgListAct.KEY_LONG_THREAD_ID, -1);
        pos = intent.getIntExtra(RobotMsgListAct.KEY_INT_CONTACT_POS, 0);
        contactnumbers = intent.getStringArrayExtra(RobotMsgListAct.CONATCT_NUMBERS);
        if (DEBUG_TIME) {
            Log.d(TAG_TIME, "====oncreate mid245====" + (System.currentTimeMillis() - begining));
        }

        intiV();

        initialize(savedInstanceState, 0);
        // The first recipient's number and account are only logged.
        ContactList contacts1 = mConversation.getRecipients();
        if (contacts1 != null && contacts1.size() > 0) {
            String number = contacts1.get(0).getNumber();
            Log.d(TAG, "======rec:" + number);
            String acc = "" + NetUtils.getAccount(number);
            Log.d(TAG, "=====clean_account==" + acc);
        }
        Log.d(TAG, "=====th:" + mConversation.getThreadId());

        hideAllTop();
        if (DEBUG_TIME) {
            Log.d(TAG_TIME, "====oncreate mid233====" + (System.currentTimeMillis() - begining));
        }

        // Already done inside initialize; repeated here with the same thread id.
        setRecordDir();

        mProDialog = createProgressDialog(RobotMsgListAct.this,
                getResources().getString(R.string.mms_dialog_message));
        mProgressDialog = createProgressDialog(RobotMsgListAct.this,
                getResources().getString(R.string.deleting_message));
        mContentResolver = getContentResolver();
        if (DEBUG_TIME) {
            Log.d(TAG_TIME, "====oncreate mid22====" + (System.currentTimeMillis() - begining));
        }
        uiState = FROM_CONVERSATION_LIST;
        intiAcitiviyUI(uiState);
        mDbhander = new ThreadListQueryHandler(getContentResolver());
        // The audio manager and the proximity sensor are fetched on a worker thread.
        // onResumeActivity registers the proximity listener only if mProximitySensor is already
        // set when it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                audioManager = (AudioManager) RobotMsgListAct.this.getSystemService(Context.AUDIO_SERVICE);
                intiSensorMan();
            }
        }).start();

        if (DEBUG_TIME) {
            Log.d(TAG_TIME, "====oncreate end====" + (System.currentTimeMillis() - begining));
        }
    }

    private Sensor mProximitySensor;

    /**
     * Takes the first proximity sensor; with none, mProximitySensor stays null and listener
     * registration is skipped.
     */
    private void intiSensorMan() {
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> allSensors = sm.getSensorList(Sensor.TYPE_PROXIMITY);
        if (allSensors != null && allSensors.size() > 0) {
            mProximitySensor = allSensors.get(0);
        }
    }

    /**
     * Reads the in-call voice preference, false when unset, which means speaker playback.
     */
    private boolean getVoiceMode() {
        SharedPreferences prefs = getSharedPreferences(RobotMsgListAct.ECALL_MMS, 0);
        boolean inCallmode = prefs.getBoolean(RobotMsgListAct.IS_VOICE_INCALL, false);
        Log.d(TAG, " ======inCallmode====" + inCallmode);
        return inCallmode;
    }

    /**
     * Shows the black overlay when true, and hides it when false, only if it is not already gone.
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
     * false, as onPause passes it, restores normal audio mode. true routes audio to the earpiece
     * in call mode when the in-call preference is set; otherwise it only turns on the speakerphone
     * and leaves the mode as it is.
     */
    @Override
    public void updateAudioManager(boolean flag) {
        if (!flag) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            return;
        }
        boolean isCall = getVoiceMode();
        if (isCall) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Conversation sources: with isCreate false, its starting value, the batch bar is hidden and
     * the conversation bar shown; with isCreate true only the conversation bar is hidden. Other
     * sources make both bars invisible but keep their space.
     */
    private void hideAllTop() {
    	if (skipTag == RobotMsgListAct.CONS_FROM || skipTag == RobotMsgListAct.CONV_FROM) {
    		if (isCreate) {
    			conversion_bar.setVisibility(View.GONE);
    		} else {
    			batchdel_bar.setVisibility(View.GONE);
                conversion_bar.setVisibility(View.VISIBLE);
    		}
    	} else {
    		batchdel_bar.setVisibility(View.INVISIBLE);
    		conversion_bar.setVisibility(View.INVISIBLE);
    	}
    }

    /**
     * Recordings are stored under PATH_MESS_FREE plus the thread id, e.g. thread 42 gives
     * PATH_MESS_FREE + "42/". A thread id below 1 is only logged and still used in the path.
     */
    private void setRecordDir() {
        long threadid_tmp = mConversation.getThreadId();
        if (threadid_tmp < 1) {
            Log.w(TAG, "==setDir======" + threadid_tmp);
        }
        String dir = getDir(threadid_tmp);

        soundBut.setDir(dir);
    }

    //把文本信息添加到评论框里面
    void syncWorkmessToView() {
        // Empty text leaves the editor as it is. Spannable text is set as is, keeping its emoticon
        // spans; plain text is first converted by MessUtil.handMsgText.
        CharSequence text = mWorkingMessage.getText();
        if (!TextUtils.isEmpty(text)) {
            if (text instanceof SpannableString) {
                mmsEditTV.setText(text);
            } else {
                mmsEditTV.setText(MessUtil.handMsgText(text.toString(), this));
            }
        }
    }

    /**
     * A single recipient shows the robot name instead of a number; with more than one the title is
     * left unchanged. The add-contact icon, number and call button are hidden in every case.
     */
    protected void updateConversationTop(ContactList clist) {
        if (uiState == FROM_CONVERSATION_LIST) {
            if (LogDebug) {
                Log.d(TAG, "updateConversationTop");
            }
        }
        if (clist.size() == 1) {
            clist.get(0).getNumber();
            contactsv.setText(R.string.mms_robot);
            contactsv.setSingleLine(true);
        } else if (clist.size() > 1) {
            
        }
        addContactV.setVisibility(View.GONE);
        numbersV.setVisibility(View.GONE);
        callImg.setVisibility(View.GONE);
    }

    /**
     * Adapter mode 0 is the normal list and mode 1 shows selection boxes; any other state value is
     * only logged.
     */
    void intiAcitiviyUI(int newState) {
        if (newState == NEW_CONVERSATION) {
            batchdel_bar.setVisibility(View.GONE);
            conversion_bar.setVisibility(View.GONE);
            del_bottom.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        } else if (newState == FROM_CONVERSATION_LIST) {
            batchdel_bar.setVisibility(View.GONE);
            del_bottom.setVisibility(View.GONE);
            mMessAdapter.setmode(0);
            conversion_bar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        } else if (newState == BATCH_DEL) {
            mMessAdapter.setmode(1);
            batchdel_bar.setVisibility(View.VISIBLE);
            mlistV.setVisibility(View.VISIBLE);
            del_bottom.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            conversion_bar.setVisibility(View.GONE);
        } else {
            if (LogDebug) {
                Log.d(TAG, "**********ui error******" + newState);
            }
        }
    }

    /**
     * True when the position is one of those stored in handlerTagIndex.
     */
    public boolean isReadJust(int position) {
        return handlerTagIndex.indexOf(position) != -1;
    }

    /**
     * Builds the adapter and the list listeners only once; when onNewIntent runs initialize again,
     * the existing adapter and listeners stay. The adapter starts with no cursor until the first
     * query completes.
     */
    private void initMessList() {
        if (mMessAdapter == null) {

            mMessAdapter = new GroupMmsAdapter(this, null, mlistV, false);
            mlistV.setAdapter(mMessAdapter);
            mlistV.setDivider(null);
            mlistV.setOnCreateContextMenuListener(this);
            mlistV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                long lastclk = 0;

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    lastclk = System.currentTimeMillis();
                    // In batch mode a click toggles the row's check box and updates both selection
                    // lists.
                    if (mMessAdapter.getMode() == 1) {
                        CheckBox mCheckedView = (CheckBox) view.findViewById(R.id.selected_check);
                        if (mCheckedView != null) {
                            int msgId = mMessAdapter.getMsgId(position);
                            if (allSelectedMsg.contains(msgId)) {
                                mCheckedView.setChecked(false);
                                // The Integer cast selects List.remove(Object), which drops the id
                                // by value; remove(int) would drop by index.
                                allSelectedMsg.remove((Integer) msgId);
                                if (selectPoistions.indexOf(position) != -1) {
                                    selectPoistions.remove((Integer) position);
                                }
                            } else {
                                allSelectedMsg.add(msgId);
                                selectPoistions.add(position);
                                mCheckedView.setChecked(true);
                            }
                            // When every row is selected, the button switches to "deselect all".
                            selectedCount.setText(getResources().getString(R.string.select_contact_count,
                                    allSelectedMsg.size()));
                            selectAllBut.setText(getResources().getString(
                                    allSelectedMsg.size() == mMessAdapter.getCount() ? R.string.disselect_all
                                            : R.string.select_all));
                        }
                    } else {
                        // In normal mode the item view handles the click itself.
                        if (view instanceof GroupMessItemView) {
                            ((GroupMessItemView) view).onItemclk(mMessAdapter);
                        }
                    }

                }

            });
            // When the list shrinks, e.g. as the keyboard opens: a drop from 1200 to 700 px (500 >
            // 200) jumps to the last row, a drop from 1200 to 1100 smooth scrolls, and growth
            // scrolls nothing. A pending search target with the top row visible is left alone.
            mlistV.setOnSizeChangedListener(new MessageListView.OnSizeChangedListener() {

                @Override
                public void onSizeChanged(int w, int h, int oldw, int oldh) {
                    Log.d(TAG, "====SizeChanged-height===" + h + "-------" + oldh);
                    long targetMsgId = intent.getLongExtra(SELECT_ID, -1);
                    int first = mlistV.getFirstVisiblePosition();
                    if (targetMsgId != -1 && first == 0) {
                        Log.d(TAG, "====sizeChan==search =======");
                    } else {
                        int lastPos = 0;
                        lastPos = mlistV.getAdapter().getCount() - 1;
                        if (oldh - h > SMOOTH_SCROLL_THRESHOLD) {
                            mlistV.setSelection(lastPos);
                        } else if (oldh - h >= 0) {
                            mlistV.smoothScrollToPosition(lastPos);
                        }
                    }
                    smoothScrollToEnd(false, oldh - h);
                }
            });
            // Any touch on the list hides the soft keyboard; returning false lets the list still
            // scroll and click.
            mlistV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        IBinder binder = focus.getWindowToken();
                        InputMethodManager mm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    return false;
                }
            });
            mlistV.setOnScrollListener(this);
        }
    }

    /**
     * Only reads the visible range and logs it; neither argument changes the list.
     */
    private void smoothScrollToEnd(boolean force, int listSizeChange) {

        int lastItemVisible = mlistV.getLastVisiblePosition();
        int i = mlistV.getCount() - 1;
        int firstVisiable = mlistV.getFirstVisiblePosition();
        Log.d(TAG, "====smoothlog=====" + lastItemVisible + "," + firstVisiable);
    }

    private void startMsgListQuery(String flag) {
        Log.d(TAG, "======query====" + flag);
        if (FLAG_FORNEW.equals(flag)) {
            startMsgListQuery(MESS_LIST_QUERY_TOKEN_for_afternew);
        } else {
            startMsgListQuery(MESS_LIST_QUERY_TOKEN);
        }
    }

    /**
     * Needs a conversation with a uri. A pending query with the same token is cancelled first, so
     * only the latest result reaches onQueryComplete. The cookie is the thread id, and the code
     * reads column 0 of this projection as the message id.
     */
    private void startMsgListQuery(int token) {
        if (mConversation != null) {
            Uri conversationUri = mConversation.getUri();
            if (conversationUri == null) {
                LogD.log("##### startMsgListQuery: conversationUri is null, bail!");
            } else {
                long threadId = mConversation.getThreadId();
                LogD.log("startMsgListQuery for " + conversationUri + ", threadId=" + threadId
                        + " token: " + token + " mConversation: " + mConversation);
                String[] projection = GroupMmsAdapter.PROJECTION;
                // Cancel any pending queries
                mBackgroundQueryHandler.cancelOperation(token);
                try {
                    // Kick off the new query
                    mBackgroundQueryHandler.startQuery(token, threadId, conversationUri, projection,
                            null, null, null);
                } catch (SQLiteException e) {
                    LogD.log("##### startMsgListQuery: conversationUri is null, bail!");
                }
            }
        }
    }

    /**
     * Each call starts from a new empty working message and opens the conversation that
     * loadConversation gives for the intent's thread id.
     */
    private void intiLize() {
        mWorkingMessage = FreeWorkMessage.createEmpty(this);
        threadId = intent.getLongExtra(KEY_LONG_THREAD_ID, -1);
        mConversation = loadConversation(threadId);
        // For an intent with no thread id (-1), loadConversation returns a conversation for a
        // fixed number, so the field takes that conversation's id.
        threadId = mConversation.getThreadId();

        mWorkingMessage.setConversation(mConversation);
    }

    /**
     * The conversation to show: the thread of the intent (a search result), else the conversation
     * for the fixed number below.
     */
    protected GroupConversation loadConversation(long threadId) {
        if (threadId <= 0) {
            // No thread given: open the conversation for the fixed number 888.
            HashSet<String> sg = new HashSet<String>();
            sg.add("888");
            ContactList clist = ContactList.getByNumbers(sg, false);
            return GroupConversation.get(this, clist, true, 3);
        }
        return GroupConversation.get(this, threadId, true);
    }

    /**
     * The screen's layout; the robot chat has no picture or emoticon panels.
     */
    protected int getLayoutRes() {
        return R.layout.robot_messagelist_layout;
    }

    /**
     * Messages of this screen go to the chat robot.
     */
    public boolean isRobot() {
        return true;
    }

    private void initRecipientsEditor() {
    }

    /**
     * -1 means no limit and Integer.MAX_VALUE skips the check. Otherwise, with a limit of 10,
     * going from 10 to 11 recipients warns, staying at 11 does not, and going to 12 warns again
     * because the count changed.
     */
    private void checkForTooManyRecipients() {
        final int recipientLimit = MmsConfig.getRecipientLimit();
        boolean tooMany = false;
        if (recipientLimit == -1) {
            Log.d(TAG, "==recipient==nolimit");
        } else if (recipientLimit != Integer.MAX_VALUE) {
            final int recipientCount = recipientCount();
            tooMany = (recipientCount > recipientLimit);

            if (recipientCount != mLastRecipientCount) {
                // Don't warn the user on every character they type when they're
                // already over the limit, but do warn them if they go over the
                // limit,
                // or if they fall back under the limit.
                mLastRecipientCount = recipientCount;
                if (tooMany) {
                    String tooManyMsg = getString(R.string.too_many_recipients, recipientCount, recipientLimit);
                    Toast.makeText(getApplicationContext(), tooManyMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Caches the recipient count that processPickResult adds new picks to.
     */
    private void updateTitle(ContactList list) {
        int cnt = list.size();
        mExistsRecipientsCount = cnt;
        Log.d(TAG, "====upt=====" + cnt);
    }

    /**
     * Looks up and wires the views and applies the skin drawables and colours from ResourceHelp.
     * conversion_bar and addContactV must already be set by onCreateActivity.
     */
    private void intiV() {
        blackview = findViewById(R.id.blackview);
        backBut = (ImageView) findViewById(R.id.cancel);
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

        soundbar = (LinearLayout) findViewById(R.id.soundbar);
        textBar = (LinearLayout) findViewById(R.id.text_inputbar);

        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        inputModeBut2 = (ImageView) findViewById(R.id.inputmode2);
        inputModeBut = (ImageView) findViewById(R.id.inputmode);
        textcounterV = (TextView) findViewById(R.id.textcounter);
        // The character counter is hidden from the start; its text is still set below.
        if (textcounterV != null) {
            textcounterV.setVisibility(View.INVISIBLE);
        }
        soundBut = (RecordButton) findViewById(R.id.soundBut);
        mmsEditTV = (ComposeEditText) findViewById(R.id.mms_edit_text);
        sendbut = (Button) findViewById(R.id.send_mms);
        sendNetBut = (Button) findViewById(R.id.send_mmsnet);
        sendbut.setTextColor(ResourceHelp.getColor(R.color.mms_color));
        sendNetBut.setTextColor(ResourceHelp.getColor(R.color.mms_color));
        sendbut.setOnClickListener(this);
        sendNetBut.setOnClickListener(this);
        mmsEditTV.addTextChangedListener(watcher);
        mmsEditTV.setOnClickListener(this);
        mmsEditTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mmsEditTV.setSelection(mmsEditTV.length());

                }

            }
        });
        inmode = TEXT;
        textcounterV.setText("160/1");
        inputModeBut.setOnClickListener(this);
        inputModeBut2.setOnClickListener(this);
        del_bottom = ((LinearLayout) findViewById(R.id.del_bottom));
        delBut = ((TextView) findViewById(R.id.del_but));
        delBut.setOnClickListener(this);
        Utils.setBottomTextViewStyle(delBut, Utils.BOTTOM_TEXT_TYPE_SINGLE);
        soundBut.setSoundRecord(new SoundRecord(this));
        soundBut.setHandle(mhandler);
        
        // The same title background is reused for the batch, conversation and new-conversation
        // bars; the contact background uses getDrawableAlways instead.
        Drawable background = ResourceHelp.getDrawable(R.drawable.title_back_root, ".9.png");
        findViewById(R.id.batchdel_bar).setBackgroundDrawable(background);
        conversion_bar.setBackgroundDrawable(background);
        findViewById(R.id.newconversation_bar_top).setBackgroundDrawable(background);
        
        background = ResourceHelp.getDrawableAlways(R.drawable.title_back_root, ".9.png");
        findViewById(R.id.mms_contact_bg).setBackgroundDrawable(background);
        
        background = ResourceHelp.getDrawable(R.drawable.robot_input_send_bg, ".9.png");
        bottomBar.setBackgroundDrawable(background);
        ResourceHelp.getDrawableAlways(R.drawable.mms_media_bg, ".9.png");
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_but_send_bg_def, R.drawable.mms_but_send_bg_clk, 0, ".9.png");
        findViewById(R.id.send_mms).setBackgroundDrawable(background);
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_but_send_bg_def, R.drawable.mms_but_send_bg_clk, 0, ".png");
        findViewById(R.id.send_mmsnet).setBackgroundDrawable(background);
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_input_hint_voice_def, R.drawable.mms_input_hint_voice_clk, 0, ".png");
        ((ImageView)findViewById(R.id.inputmode2)).setImageDrawable(background);
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_input_hint_text_def, R.drawable.mms_input_hint_text_clk, 0, ".png");
        ((ImageView)findViewById(R.id.inputmode)).setImageDrawable(background);
        background = ResourceHelp.getSelectDrawable(R.drawable.mms_voice_def, R.drawable.mms_voice_clk, 0, ".png");
        findViewById(R.id.soundBut).setBackgroundDrawable(background);
        
        ( (TextView) findViewById(R.id.newconversation_title)).setTextColor(ResourceHelp.getColor(R.color.primary_text_color));
        ( (TextView) findViewById(R.id.textcounter)).setTextColor(ResourceHelp.getColor(R.color.mms_mess_count_text));
    }

    private AsyncDialog mAsyncDialog;

    /**
     * Created on first use and reused afterwards.
     */
    AsyncDialog getAsyncDialog() {
        if (mAsyncDialog == null) {
            mAsyncDialog = new AsyncDialog(this);
        }
        return mAsyncDialog;
    }

    /**
     * The size shown adds the subject's byte length in the default charset to the message size,
     * e.g. 100 bytes plus a two-byte subject gives 102. It returns false when the adapter has no
     * cursor for the item.
     */
    private boolean showMessageDetails(MessageItem msgItem) {
        boolean success = false;
        Cursor cursor = mMessAdapter.getCursorForItem(msgItem);
        if (cursor != null) {
            int subjectSize = ((msgItem.mSubject != null) ? msgItem.mSubject.getBytes().length : 0);
            int messageSize = msgItem.mMessageSize + subjectSize;
            Log.v(TAG, "showMessageDetails subjectSize = " + subjectSize);
            Log.v(TAG, "showMessageDetails messageSize = " + messageSize);
            String messageDetails = MessageUtils.getMessageDetails(this, cursor, messageSize);
            new AlertDialog.Builder(this).setTitle(R.string.message_details_title).setMessage(messageDetails).setCancelable(
                    true).show();
            success = true;
        }
        return success;
    }

    private void updateCounter(CharSequence text, int start, int before, int count) {
    }

    /**
     * Puts any composed text back into the editor, then clears the loaded flag so
     * loadMessagesAndDraft queries the list again.
     */
    private void onStartActivity() {
        if (DEBUG_TIME) {
            Log.d(TAG_TIME, "====onStart enter====" + (System.currentTimeMillis() - begining));
        }
        if (flagFinish) {
        } else {
            CharSequence text = mWorkingMessage.getText();
            if (!TextUtils.isEmpty(text)) {
                syncWorkmessToView();
            }
            mMessagesAndDraftLoaded = false;
            loadMessagesAndDraft(1);
            if (DEBUG_TIME) {
                Log.d(TAG_TIME, "====onStart end====" + (System.currentTimeMillis() - begining));
            }
        }

    }

    /**
     * debugFlag is only logged. The draft is loaded only when mShouldLoadDraft is set, and the
     * loaded flag stops repeats until it is cleared again.
     */
    private void loadMessagesAndDraft(final int debugFlag) {
        Log.d(TAG, "====load==debugFlag====" + debugFlag);
        if (!mMessagesAndDraftLoaded) {
            loadMessageContent();

            if (mShouldLoadDraft) {
                loadDraft();
            }

            mMessagesAndDraftLoaded = true;
        }
    }

    public void loadMessageContent() {
        startMsgListQuery("loadMessageContent");
    }

    /**
     * Returns at once while the conversation has no thread id.
     */
    private void updateSendFailedNotification() {
        if (mConversation.getThreadId() <= 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }, ".updateSendFailedNotification").start();
    }

    /**
     * A working message that is worth saving is kept, so text already typed is not overwritten.
     * Otherwise the loaded draft replaces it, and the callback pushes its text to the editor once
     * loading ends.
     */
    private boolean loadDraft() {
        if (mWorkingMessage.isWorthSaving()) {
            Log.w(TAG, "CMA.loadDraft: called with non-empty working message, bail");
            return false;
        }
        mWorkingMessage = FreeWorkMessage.loadDraft(this, mConversation, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "=====loaddraft end");
                Log.d("debug_tmp", "=====loaddraft end ====" + mWorkingMessage.getText());
                syncWorkmessToView();
            }
        });

        mWorkingMessage.setConversation(mConversation);

        return true;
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
        if (DEBUG_TIME && hasFocus) {
            Log.d(TAG_TIME, "====onWindowFocusChanged=====" + (System.currentTimeMillis() - begining));
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The new intent is stored both with setIntent and in the intent field, so getIntent and later
     * reads of the field agree. newState is computed here only for the log.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {

        super.onNewIntent(newIntent);
        Log.d(TAG, "======onNewIntent========");

        setIntent(newIntent);
        this.intent = newIntent;
        long originalThreadId = mConversation.getThreadId();
        if (originalThreadId > 0) {
            Log.d(TAG, "======onNewIntent======old==" + originalThreadId);
        }
        long threadId = newIntent.getLongExtra(KEY_LONG_THREAD_ID, 0);
        int from = newIntent.getIntExtra(KEY_INT_FROM, 0);
        Log.d(TAG, "==onNewIntent from=======" + from);
        int newState = NEW_CONVERSATION;
        if (from == FROM_ZHUANFA || from == FROM_SEND_CONTACT) {
            newState = NEW_CONVERSATION;
        } else if (from == FROM_NOTIFICATION || from == FROM_CONVERSATION_LIST) {
            newState = FROM_CONVERSATION_LIST;
        } else {
            Log.d(TAG, "========state==" + newState);
        }
        Log.d(TAG, "new==" + newState + "=======uiState====" + uiState);
        // A failed message coming back to the same thread needs no rebuild.
        if (!newIntent.getBooleanExtra("isFail", false) || originalThreadId != threadId) {
            // Rebuild when the intent is not a failure report, or reports a failure for another
            // thread. Example: isFail for thread 5 while showing thread 5 changes nothing; isFail
            // for thread 7 rebuilds, then runs start and resume and jumps to the end on the next
            // query.
            initialize(null, originalThreadId);
            if (newIntent.getBooleanExtra("isFail", false)) {
                onStartActivity();
                onResumeActivity();
                jumpIndex = -1;
            }
            // Lets the next loadMessagesAndDraft query the rebuilt conversation.
            mMessagesAndDraftLoaded = false;
        }
    }

    /**
     * Starts a fresh empty working message and conversation, points the recording directory at the
     * new thread, builds the list once and caches the recipient count. savedInstanceState is only
     * logged.
     */
    private void initialize(Bundle savedInstanceState, long originalThreadId) {
        mShouldLoadDraft = true;
        intiLize();
        Log.d(TAG, "inti---originalThreadId========" + originalThreadId + "-------" + mConversation.getThreadId());
        setRecordDir();

        log("savedInstanceState = " + savedInstanceState + " intent = " + intent + " mConversation = "
                + mConversation);

        initRecipientsEditor();

        initMessList();

        updateTitle(mConversation.getRecipients());
    }

    /**
     * Nothing is saved for a discarded message, a message not worth saving, or a conversation with
     * no recipients.
     */
    private void saveDraft(boolean isStopping) {
        Log.d(TAG, "==========saveDraft");
        if (mWorkingMessage.isDiscarded()) {
            Log.w(TAG, "====msg isDiscarded ");
            return;
        }

        if (mWorkingMessage.isWorthSaving()) {
            if (recipientCount() == 0) {
                return;
            }

            mWorkingMessage.saveDraft(isStopping);

            if (mToastForDraftSave) {
                Toast.makeText(this, R.string.message_saved_as_draft, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private View blackview;

    /**
     * Contact updates may come from another thread; the log is posted to the main thread.
     */
    @Override
    public void onUpdate(final Contact updated) {
        mhandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("contact_ecall", "===onUpdate===" + updated);
            }
        });
    }

    /**
     * Wrapped by onResume after the first pass and called directly by the deferred init and by
     * onNewIntent for failures. It refreshes the title from the recipients' numbers, marks the
     * screen running, registers the thread as displayed, marks it read and starts the proximity
     * listener.
     */
    private void onResumeActivity() {
        Log.d(TAG, "=====onResume===");
        if (DEBUG_TIME) {
            Log.d(TAG_TIME, "====onResume enter====" + System.currentTimeMillis());
        }

        if (flagFinish) {
            MessageBox.shortShow(getContext(), R.string.mms_sd_wait);
            finish();
        } else {

            if (uiState == FROM_CONVERSATION_LIST) {
                ContactList clis = new ContactList();
                ContactList viewContactList = mConversation.getRecipients();
                // Each recipient is looked up again by number so the title uses current contact
                // data.
                for (int i = 0; viewContactList != null && i < viewContactList.size(); i++) {
                    clis.add(Contact.get(viewContactList.get(i).getNumber(), false));
                }
                if (LogDebug) {
                    Log.d(TAG, "==inti=clis.size===" + clis.size());
                }
                if (clis.size() > 0) {
                    updateConversationTop(clis);
                }
            }
            addRecipientsListeners();
            mIsRunning = true;
            updateThreadIdIfRunning();
            mConversation.markAsRead();
            if (mProximitySensor != null) {
                sm.registerListener(plistenner, mProximitySensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if (DEBUG_TIME) {
                Log.d(TAG_TIME, "====onResume end====" + (System.currentTimeMillis() - begining));
            }
        }
    }

    /**
     * Saves the scroll position for onQueryComplete, then stops marking the screen as running. It
     * also stops voice playback, restores normal audio, releases audio focus and clears the
     * displayed thread for notifications.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "===onPause");
        MobclickAgent.onPause(this);

        Log.v(TAG, "onPause: mlistV=" + (mlistV == null));
        // Example: with 50 rows and row 49 visible, the marker Integer.MAX_VALUE is saved;
        // otherwise the first visible row, e.g. 12, is saved.
        if (mlistV != null && mlistV.getLastVisiblePosition() >= mMessAdapter.getCount() - 1) {
            // The user is on the last line of the list. We need to
            // remember that
            // fact so that when we return to the list we'll be able to
            // snap
            // scroll right to the bottom.
            mSavedScrollPosition = Integer.MAX_VALUE;
        } else if (mlistV != null) {
            // Remember where we were in the list so we can return to the same place.
            mSavedScrollPosition = mlistV.getFirstVisiblePosition();
        } else {
            Log.w(TAG, "=====mlistV error");

        }

        Log.v(TAG, "onPause: mSavedScrollPosition=" + mSavedScrollPosition);

        mIsRunning = false;
        Log.v(TAG, "onPause: mConv=" + (mConversation == null));
        mConversation.markAsRead();

        removeRecipientsListeners();
        mMessAdapter.stopVoice(null);
        updateAudioManager(false);
        AudioHelper.getIns(this).freeAudioFocus();
        MessageNotifyForFree.setCurrentlyDisplayedThreadId(-1);
    }

    /**
     * Cancels a pending list query, arranges for the draft to be loaded on the next start, and
     * stops the proximity listener.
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

    @Override
    public boolean isRuning() {
        return mIsRunning;
    }

    /**
     * Unregisters the observer and saves the draft as stopping, then closes the adapter's cursor
     * and detaches it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "===onDestroy===" + this.hashCode());
        getContentResolver().unregisterContentObserver(mmsObserver);
        saveDraft(true);

        onExit();

        if (mMessAdapter != null) {
            Cursor cursor = mMessAdapter.getCursor();

            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            mMessAdapter.changeCursor(null);
            mMessAdapter.cancelBackgroundLoading();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (LogDebug) {
            Log.d(TAG, "-------------onSaveInstanceState");
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (LogDebug) {
            Log.d(TAG, "-------------onRestoreInstanceState");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back leaves batch mode instead of closing the screen. In a new conversation with text but no
     * recipients it asks before finishing. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (uiState == BATCH_DEL) {
                uiState = FROM_CONVERSATION_LIST;
                intiAcitiviyUI(uiState);
                return handled;
            } else if (uiState == NEW_CONVERSATION && mWorkingMessage.hasText() && recipientCount() < 1) {
                DialogUtils.doneCancelDialog(this, R.string.mms_exit_newconversation_nodraft_title,
                        R.string.mms_exit_newconversation_nodraft_hint,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                }
                                finish();
                                onExit();
                            }
                        }, null);
                return handled;
            }
        }
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    private void addRecipientsListeners() {
    }

    private void removeRecipientsListeners() {
    }

    /**
     * The result comes back to onActivityResult under REQ_SEL_ECALL_PHONE and goes on to
     * processPickEcall.
     */
    private void toSelectContactList() {
        Intent intent = new Intent("com.galtedex.coshipdialer.contacts.SELECT_PHONE");
        intent.putExtra("isFromoShare", true);
        intent.putExtra("com.galtedex.coshipdialer.contacts.SELECT_ECALL_CONTACTS", 1);
        startActivityForResult(intent, REQ_SEL_ECALL_PHONE);
    }

    @Override
    public void onClick(View v) {
        // Any click here sets jumpIndex to -1, so the next query completion scrolls to the last
        // row.
        jumpIndex = -1;
        final int id = v.getId();
        switch (id) {
            case R.id.cancel:
                // Typed text with no recipients asks before leaving; otherwise the screen closes
                // at once, and onExit releases the adapter's resources in both cases.
                if (mWorkingMessage.hasText() && recipientCount() < 1) {
                    DialogUtils.doneCancelDialog(this, R.string.mms_exit_newconversation_nodraft_title,
                            R.string.mms_exit_newconversation_nodraft_hint,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                	AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                        mAlertDialog.dismiss();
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
            case R.id.addcontact:
                ContactList contactlist = mConversation.getRecipients();
                // Offers to insert or edit a contact only when there is exactly one recipient.
                if (contactlist != null && contactlist.size() == 1) {
                    Intent cIntent = new Intent("android.intent.action.INSERT_OR_EDIT");

                    cIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contactlist.get(0).getNumber());
                    cIntent.setType("vnd.android.cursor.item/person");
                    this.getContext().startActivity(cIntent);
                } else {
                    Log.e(TAG, "***********add contact error ");
                }
                break;
            case R.id.select_all:
                // Toggle: when every row is selected both lists are cleared; otherwise they are
                // rebuilt from rows 0 to count-1. With 4 rows and 2 selected, all 4 become
                // selected.
                if (allSelectedMsg.size() == mMessAdapter.getCount()) {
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
            // Cancelling drops the selection and returns to the normal list.
            case R.id.button_cancel:
                allSelectedMsg.clear();
                selectPoistions.clear();
                uiState = FROM_CONVERSATION_LIST;
                intiAcitiviyUI(uiState);
                break;

            case R.id.call:
                String number = mConversation.getRecipients().get(0).getNumber();
                callByNumber(number);
                break;
            case R.id.recipients_picker:
                toSelectContactList();
                break;
            // Switches between the voice bar and the text bar; onModechange then hides the
            // keyboard.
            case R.id.inputmode:
            case R.id.inputmode2:
                Log.d(TAG, "=inmode====" + inmode);
                if (inmode == TEXT) {
                    inmode = VOICE;
                    soundbar.setVisibility(View.VISIBLE);
                    textBar.setVisibility(View.GONE);

                } else {
                    inmode = TEXT;
                    soundbar.setVisibility(View.GONE);
                    textBar.setVisibility(View.VISIBLE);
                }
                onModechange(inmode);
                break;
            // The media buttons only hide the keyboard here.
            case R.id.add_media_but:
            case R.id.add_media_but2:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(mmsEditTV.getWindowToken(), 0);
                }
                break;

            // Both send buttons go through the same checks in toSendNet.
            case R.id.send_mms:
                toSendNet();
                break;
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
     * Static: stores the number in a static field, then the most recently created callHandler
     * opens the dialer and finishes its activity.
     */
    public static void callByNumber(String number2) {
        number = number2;
        callHandler.sendEmptyMessage(EVENT_SKIP_ECALL_MAINACTIVITY);
    }

    /**
     * With nothing selected it just leaves batch mode. Otherwise, after confirmation, an AsyncTask
     * deletes the rows with mProDialog showing. A whole-thread delete returns true and the screen
     * finishes; a partial delete returns false and the list mode comes back.
     */
    private void batchDelMessage() {

        if (allSelectedMsg.size() == 0) {
            uiState = FROM_CONVERSATION_LIST;
            intiAcitiviyUI(uiState);
        } else {
            AlertDialog a = DialogUtils.doneCancelDialog(RobotMsgListAct.this, R.string.mms_del_mess_title,
                    R.string.mms_del_mess_confirm, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        	AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                mAlertDialog.dismiss();
                            }
                            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected void onPreExecute() {
                                    mProDialog.show();
                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Every message selected: media files for the thread are
                                    // removed and the delete targets the whole thread uri with no
                                    // selection.
                                    if (allSelectedMsg.size() == mMessAdapter.getCount()) {
                                        // Every message selected: clear the whole conversation.
                                        ContactList recipients = mConversation.getRecipients();
                                        if (recipients.size() == 1) {
                                            String number = recipients.get(0).getNumber();
                                            MessUtil.Free.cleanReceiveMedia(number);
                                        } else {
                                            Log.w(TAG, "====no cleanReceiveMedia=========");
                                        }
                                        MessUtil.Free.cleanSendMediaForConv("" + mConversation.getThreadId());
                                        long thid = mConversation.getThreadId();
                                        Uri threadUri = ContentUris.withAppendedId(QunMMsProvider.ConvMess_CONTENT_URI, thid);
                                        // The cookie is an Integer count, so onDeleteComplete
                                        // leaves mLastMessageId as it is.
                                        mBackgroundQueryHandler.startDelete(DELETE_MESSAGE_TOKEN, allSelectedMsg.size(), threadUri, null, null);
                                        return true;
                                    } else {
                                        // Media files of each selected row are cleaned using its
                                        // stored position, which relies on selectPoistions
                                        // matching allSelectedMsg in size and order.
                                        for (int i = 0; i < allSelectedMsg.size(); i++) {
                                            int pos = selectPoistions.get(i);

                                            Cursor cursor = (Cursor) mMessAdapter.getItem(pos);

                                            GroupMessageItem msgItem = mMessAdapter.getCachedMessageItem(cursor.getLong(0), cursor);
                                            MessUtil.Free.cleanMedia(msgItem);
                                        }
                                        StringBuilder selections = new StringBuilder();
                                        if (allSelectedMsg.size() > 0) {
                                            selections.append("_id");
                                            selections.append(" IN (");
                                            for (int i = 0; i < allSelectedMsg.size(); i++) {
                                                selections.append(allSelectedMsg.get(i)).append(",");
                                            }
                                            Log.d(TAG, "====selections222========" + selections);
                                            // The trailing comma becomes the closing bracket: ids
                                            // 7 and 9 give "_id IN (7,9," and then "_id IN (7,9)".
                                            selections =
                                                    selections.replace(selections.length() - 1,
                                                            selections.length(), ")");
                                            long thid = mConversation.getThreadId();
                                            Log.d(TAG, "====selections========" + selections + "," + thid);
                                            Uri threadUri = ContentUris.withAppendedId(QunMMsProvider.ConvMess_CONTENT_URI, thid);
                                            mBackgroundQueryHandler.startDelete(DELETE_MESSAGE_TOKEN, allSelectedMsg.size(), threadUri, selections.toString(), null);
                                            // Both lists are cleared together so the next
                                            // selection starts empty.
                                            allSelectedMsg.clear();
                                            selectPoistions.clear();
                                            return false;

                                        }
                                        return false;

                                    }
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    mProDialog.dismiss();
                                    if (result) {
                                        finish();
                                    } else {
                                        uiState = FROM_CONVERSATION_LIST;
                                        intiAcitiviyUI(uiState);
                                    }
                                }

                            };
                            task.execute((Void[]) null);
                        }
                    }, null);
            a.show();
        }
    }

    /**
     * Deletes the given row IDs under the given uri in one batch.
     */
    private void deleteIds(Integer[] contactIdsToDelete, Uri uri) {

        // One delete operation per id, each on the id appended to the uri, applied as a single
        // batch on the uri's authority; failures are only printed.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        for (int i = 0; i < contactIdsToDelete.length; ++i) {
            Uri personUri = ContentUris.withAppendedId(uri, contactIdsToDelete[i]);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(personUri);
            operationList.add(builder.build());
        }

        ContentProviderResult[] results;
        try {
            results = getContext().getContentResolver().applyBatch(uri.getAuthority(), operationList);
            results.toString();

        } catch (RemoteException rex) {
            rex.printStackTrace();
        } catch (OperationApplicationException oex) {
            oex.printStackTrace();
        }
    }

    /**
     * Enters batch mode; the count shows whatever is already in allSelectedMsg.
     */
    private void toBatchDeleteMms() {
        uiState = BATCH_DEL;
        intiAcitiviyUI(uiState);
        selectedCount.setText(getResources().getString(R.string.select_contact_count, allSelectedMsg.size()));
        mMessAdapter.setmode(1);
        mMessAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the keyboard for either mode.
     */
    void onModechange(int newmode) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mmsEditTV.getWindowToken(), 0);
    }

    /**
     * True only for one recipient whose number is a contact phone number without a valid account
     * and not a temporary account, and when the message is text.
     */
    private boolean CheckSendToSmsCenterForOnePersion() {
        boolean isSingleRecipient = recipientCount() == 1;
        boolean hasContactNumber = NetUtils.isContactPhoneNumber(getRecipients().get(0).getNumber());
        boolean notValidAccount = !MessUtil.isValidACount(NetUtils.getAccount(getRecipients().get(0).getNumber()));
        boolean isTextMsg = mWorkingMessage.isTextMsg();
        boolean notTempAccount = !MessUtil.isTempAccout(getRecipients().get(0).getNumber());

        // is eable to send sms message to sms center
        return isSingleRecipient && hasContactNumber && notValidAccount && isTextMsg && notTempAccount;
    }

    /**
     * With a signature already set, a confirmation dialog sends through the center and the method
     * returns true. Otherwise it asks for a signature of at most 32 characters, saves it, sends,
     * and returns false.
     */
    private boolean showHintDialog() {
        final EditText inputServer;
        if (!TextUtils.isEmpty(MmsConfig.getSmsSignature())) {
        	AlertDialog dialog = DialogUtils.doneDialog(getContext(), R.string.mms_sendcenter_dialog_title, R.string.mms_sendtocenter_hint,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        	AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                mAlertDialog.dismiss();
                            }
                            sendTextMsgByCenter();
                        }
                    });
            dialog.show();
            return true;
        }
        inputServer = new StyleEditText(this);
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

        return false;
    }

    /**
     * Returns false at the first check that fails: more or fewer than one recipient, not a contact
     * number, a valid account, a signature already set, or a non-text message. Otherwise it asks
     * for a signature and sends after saving it.
     */
    private boolean ShowSignatureDialog() {
        boolean isSingleRecipient = recipientCount() == 1;
        if (!isSingleRecipient)
            return false;
        boolean hasContactNumber = NetUtils.isContactPhoneNumber(getRecipients().get(0).getNumber());
        if (!hasContactNumber)
            return false;

        boolean notValidAccount = !MessUtil.isValidACount(NetUtils.getAccount(getRecipients().get(0).getNumber()));
        if (!notValidAccount)
            return false;

        if (!TextUtils.isEmpty(MmsConfig.getSmsSignature()))
            return false;
        if (!mWorkingMessage.isTextMsg())
            return false;
        final EditText inputServer = new StyleEditText(this);
        inputServer.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(32) });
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

        return true;
    }

    /**
     * Sends with both the free and the center flags set.
     */
    protected void sendTextMsgByCenter() {
        boolean free = true;
        boolean iscent = true;
        toSendMms(free, iscent);
    }

    private void checkContactPhoneNumber(String n) {
        NetUtils.isContactPhoneNumber(n);

    }

    /**
     * Stops at the first failed check of isPreparedForSending. A kicked-out account gets a hint;
     * otherwise, with isCent false, the message goes to toSendMms(true, false).
     */
    private void toSendNet() {
        jumpIndex = -1;
        boolean flag = isPreparedForSending();
        if (flag) {
            boolean iskick = DialerApplication.getApplication().isKickedout();
            if (iskick) {
                MessageBox.longShow(this, R.string.mms_sendnet_check_account_kickout);
                MessageBox.longShow(this, R.string.mms_sendnet_check_account_kickout);
            } else {
                Log.d(TAG, "-----toSendNet begin-----");

                boolean isCent = false;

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
        String reg = "http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&=]*)?";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(text);
        boolean flag = m.find();
        return flag;
    }

    /**
     * Counts as connected only when the active network is Wi-Fi.
     */
    private boolean isNetConnected() {
        return isWifiConnected();
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }

    private boolean isLocalRecipent() {
        return false;
    }

    private boolean isRigiseterRecipent() {
        return false;
    }

    /**
     * Checks recipients, then message readiness, then length, and shows the hint for the first
     * failure only. Since isRobot is true, a text message must also fit the robot length limit;
     * non-text messages pass that check.
     */
    private boolean isPreparedForSending() {
        boolean recipientValid = recipientCount() > 0;
        boolean prepare = mWorkingMessage.isPrepare();
        boolean textcheck = !isRobot() || !mWorkingMessage.isTextMsg() || mWorkingMessage.isTextCountLenFit();
        if (!recipientValid) {
            MessageBox.shortShow(this, R.string.mms_mess_blank_recipient);
        } else if (!prepare) {
            MessageBox.shortShow(this, R.string.mms_mess_blank_msg);
        } else if (!textcheck) {
            MessageBox.shortShow(this, R.string.mms_mess_robot_tolong);
        } else {
            Log.d(TAG, "====prepared");
        }
        return recipientValid && prepare && textcheck;
    }

    private int recipientCount() {
        return getRecipients().size();
    }

    private ContactList getRecipients() {
        return mConversation.getRecipients();
    }

    /**
     * Sends nothing in NEW_CONVERSATION. Recipients are deduplicated through a HashSet and joined
     * with ";", e.g. "123;456" in set order. Recipient listeners are removed around send and added
     * again afterwards.
     */
    private void toSendMms(boolean flag, boolean isCenter) {
        if (uiState != NEW_CONVERSATION) {
            if (isPreparedForSending()) {
                HashSet<String> zz = new HashSet<String>();
                String[] arr = mConversation.getRecipients().getNumbers();
                for (String string : arr) {
                    zz.add(string);
                }
                boolean toFree = flag;
                String name = searilizeRecipents(";", zz);
                Log.d(TAG, "---listmode send--");
                removeRecipientsListeners();
                mWorkingMessage.setRobot(isRobot());
                mWorkingMessage.send(name, toFree, isCenter);
                addRecipientsListeners();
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
     * Joins the items with the delimiter in iteration order.
     */
    public static String searilizeRecipents(CharSequence delimiter, Iterable<String> iterable) {
        return TextUtils.join(delimiter, iterable);
    }

    /**
     * Dispatches on the request code; a result other than RESULT_OK is ignored for every code.
     */
    @Override
    protected void onActivityResult(int req, int resultCode, Intent data) {
        Log.d(TAG, "====actresult");
        super.onActivityResult(req, resultCode, data);
        if (REQ_SEL_ECALL_PHONE == req) {
            if (resultCode == RESULT_OK) {
                processPickEcall(data);
            }
        } else if (REQ_PICK_CONTACT == req) {
            if (resultCode == RESULT_OK) {
                processPickResult(data);
            }
        } else if (REQ_CAME == req) {
            if (resultCode == RESULT_OK) {
                // A camera result only checks that external storage is mounted.
                String sdStatus = Environment.getExternalStorageState();
                if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                    Log.w(TAG, "SD card is not avaiable");
                    return;
                }
            }
        } else if (REQ_PHOTO == req) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "=====" + " intent===" + data);
                // The picked image uri is resolved to a file path through the MediaStore DATA
                // column of its first row.
                Uri uri = data.getData();
                if (uri == null) {
                    Log.d(TAG, "===== uri nullerror===");
                } else {
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        String path = uri.getPath();
                    } else if ("content".equalsIgnoreCase(uri.getScheme())) {

                    }
                    Log.d(TAG, "===== photo getPath===" + uri.getPath());
                    ContentResolver resolver = getContentResolver();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = resolver.query(uri, proj, null, null, null);
                    cursor.moveToFirst();
                    String img_path = cursor.getString(0);
                    cursor.close();

                    Log.w(TAG, "==img_path ======" + img_path);
                    hideMediaView();
                    long threadid_tmp = mConversation.getThreadId();
                    // Without a real thread there is no folder for the thumbnail, so nothing is
                    // sent.
                    if (threadid_tmp < 1) {
                        Log.w(TAG, "==setDir null======" + threadid_tmp);
                        return;
                    }
                    Bitmap bim = MmsModule.CommonMethods.getImageThumbnail(img_path, MessUtil.NAIL_WID, MessUtil.NAIL_HEIGHT);
                    Log.w(TAG, "==nail======" + bim);
                    // The thumbnail is named from the current time in milliseconds plus ".png" and
                    // saved in the thread's folder; media type 1 carries the thumbnail path and
                    // the original image path.
                    String fname = System.currentTimeMillis() + ".png";
                    String nailpath = MessUtil.pathCat(getDir(threadid_tmp), fname);
                    MessUtil.saveMyBitmap(nailpath, bim);
                    Log.w(TAG, "==sendpic===path======" + nailpath + "=======" + threadid_tmp);
                    mWorkingMessage.setMediaTypeAndPath(1, nailpath, img_path);
                    toSendNet();
                    mWorkingMessage = mWorkingMessage.cloneMsg();
                }
            }
        } else if (REQ_CAME_HASLOOK == req) {
            if (resultCode == RESULT_OK) {
                String[] imgArr = data.getStringArrayExtra("patharr");
                if (imgArr != null && imgArr.length > 0) {
                    sendPicForCamera(imgArr[0]);
                } else {
                    Log.d(TAG, "=====get==picarr null==");
                }
            }
        } else if (REQ_FOR_MYPHOTO_SINGLE == req) {
            // Same flow as a gallery pick, but a thread id below 1 is only logged, and a missing
            // thumbnail shows an error instead of sending.
            if (resultCode == RESULT_OK) {
                String img_path = data.getStringExtra("pic_sinlge");
                hideMediaView();
                long threadid_tmp = mConversation.getThreadId();
                if (threadid_tmp < 1) {
                    Log.w(TAG, "==MYPHOTO_SINGLE====setDir null======" + threadid_tmp);
                }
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
        } else if (REQ_FOR_MYPHOTO_MULIT == req) {
            // Multiple picked paths are only logged.
            if (resultCode == RESULT_OK) {
                String[] imgArr = data.getStringArrayExtra("pic_mulit");
                for (int i = 0; i < imgArr.length; i++) {
                    Log.d(TAG, "==getimg==" + imgArr[i]);
                }
            }
        } else if (REQ_PHRASE == req) {
            // An inserted phrase is appended to the editor and the text bar is shown.
            if (resultCode == RESULT_OK) {
                String phrase = data.getStringExtra(KEY_STR_PHRASE);
                mmsEditTV.append(phrase);
                inmode = TEXT;
                soundbar.setVisibility(View.GONE);
                textBar.setVisibility(View.VISIBLE);
                onModechange(inmode);

            }
        } else {
            Log.d(TAG, "===== req no handle===" + req);
        }

    }

    /**
     * Reads the picked contact keys from the shared BatchSelectContacts map and passes them on
     * with their count.
     */
    private void processPickEcall(Intent data) {
        Set<String> keySet = BatchSelectContacts.allSelectedContacts.keySet();
        final int newPickRecipientsCount = keySet.size();
        Log.d(TAG, "size====" + newPickRecipientsCount);
        for (String k : keySet) {
            Log.d(TAG, "===kk====" + k);
        }
        processAddRecipients(keySet, newPickRecipientsCount);
    }

    void hideMediaView() {
    }

    /**
     * Example: 8 existing recipients plus 5 picked against a limit of 10 gives 13, so a dialog
     * warns; OK adds 10 - 8 = 2, and if no room is left nothing is added.
     */
    private void processPickResult(final Intent data) {
        final Set<String> keySet = BatchSelectContacts.allSelectedContacts.keySet();
        final int newPickRecipientsCount = keySet.size();

        // The user potentially picked more contacts than is allowed (according to
        // the limit). If so, ask before adding only as many as the limit allows.
        final int recipientLimit = MmsConfig.getRecipientLimit();
        final int totalRecipientsCount = mExistsRecipientsCount + newPickRecipientsCount;
        if ((recipientLimit != Integer.MAX_VALUE) && (totalRecipientsCount > recipientLimit)) {
            new AlertDialog.Builder(RobotMsgListAct.this).setMessage(
                    getString(R.string.too_many_recipients, totalRecipientsCount, recipientLimit))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int newPickRecipientsCount = recipientLimit - mExistsRecipientsCount;
                            if (newPickRecipientsCount > 0) {
                                processAddRecipients(keySet, newPickRecipientsCount);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create().show();
        } else {
            processAddRecipients(keySet, newPickRecipientsCount);
        }
    }

    private void processAddRecipients(Set<String> keySet, final int newPickRecipientsCount) {
    }

    /**
     * Makes a thumbnail of the camera picture in the thread's folder and sends it as media type 1,
     * then clones the working message; a missing thumbnail only shows an error.
     */
    private void sendPicForCamera(String img_path) {
        Bitmap bim = MmsModule.CommonMethods.getImageThumbnail(img_path, MessUtil.NAIL_WID, MessUtil.NAIL_HEIGHT);
        if (bim == null) {
            MessageBox.shortShow(getContext(), R.string.mms_fectch_pic_error);
        } else {

            long threadid_tmp = mConversation.getThreadId();
            String fname = System.currentTimeMillis() + ".png";
            String nailpath = MessUtil.pathCat(getDir(threadid_tmp), fname);
            MessUtil.saveMyBitmap(nailpath, bim);
            Log.d(TAG, "===sendPic=======" + nailpath + "=======" + img_path);
            mWorkingMessage.setMediaTypeAndPath(1, nailpath, img_path);
            toSendNet();
            mWorkingMessage = mWorkingMessage.cloneMsg();
        }
    }

    /**
     * Recipient names joined with ";".
     */
    private CharSequence getContactText() {
        StringBuffer contantBuff = new StringBuffer();
        return mConversation.getRecipients().formatNames(";");
    }

    /**
     * Equality and hashing use only phone, so a HashSet keeps one Recipent per number; phone must
     * be non-null for both.
     */
    public static class Recipent {
        public String name;
        public String phone;

        public
        @Override
        String toString() {
            return "[rp:" + name + "," + phone + "]";
        }

        public Recipent() {
            super();
        }

        public
        @Override
        boolean equals(Object obj) {
            if (obj != null && obj instanceof Recipent) {
                Recipent rp = (Recipent) obj;
                if (this.phone.equals(rp.phone)) {
                    return true;
                }
            }
            return false;
        }

        public
        @Override
        int hashCode() {
            return phone.hashCode();
        }

        public Recipent(Contact cc) {
            this.name = cc.getName();
            this.phone = cc.getNumber();
        }
    }

    /**
     * At least one selected key is needed, since the trailing comma is cut off at length - 1. Keys
     * 3 and 5 give "contact_id IN (3,5)". The numbers found become the conversation's recipients,
     * and a thread id is ensured for them.
     */
    private void getRecipents(Bundle bundle) {
        Set<String> keySet = BatchSelectContacts.allSelectedContacts.keySet();
        String[] COLUMNS = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER};
        StringBuffer sb = new StringBuffer();
        for (String k : keySet) {
            sb.append(k).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        final String wh = ContactsContract.Data.CONTACT_ID + " IN (" + sb.toString() + ")";
        final String[] selectionArgs = null;
        Cursor mContactCursor =
                getContentResolver().query(PHONES_URI, PHONES_PROJECTION, wh, selectionArgs, null);
        Log.d(TAG, " === wh== " + wh);
        Log.d(TAG, " ===getCount== " + mContactCursor.getCount());
        Recipent rp = null;
        HashSet<Recipent> mRecipents = new HashSet<Recipent>();
        HashSet<String> zz = new HashSet<String>();
        if (mContactCursor.getCount() > 0) {
            for (mContactCursor.moveToFirst(); !mContactCursor.isAfterLast(); mContactCursor
                    .moveToNext()) {
                rp = new Recipent();
                rp.name = mContactCursor.getString(NAME_INDEX);
                rp.phone = mContactCursor.getString(PHONE_INDEX);
                zz.add(rp.phone);
                Log.d(TAG, " === move== " + rp);
                mRecipents.add(rp);
            }
            Log.d(TAG, " === allrecip== " + mRecipents);
            ContactList nlist = ContactList.getByNumbers(zz, false);
            Log.d(TAG, " === all ContactList== " + nlist);
            mConversation.setRecipients(nlist);
            mConversation.ensureThreadId();
            Log.d(TAG, " === geRecipients ===getThreadId== " + mConversation.getThreadId());
        } else {
            Log.d(TAG, " === allrecip== null  ");
        }
    }

    /**
     * An icon from a big category is sent at once as media type 7 with its file path; any other
     * icon is inserted into the editor.
     */
    @Override
    public void onChoose(IconManager.VIcon whichValue, IconManager.Cate phrase) {
        if (phrase.isBig()) {
            String img_path = IconManager.makefullname(phrase.getDir(), whichValue.getPath());
            Log.d(TAG, "send icon===" + img_path);
            mWorkingMessage.setMediaTypeAndPath(7, null, img_path);
            toSendNet();
            mWorkingMessage = mWorkingMessage.cloneMsg();
        } else {
            mmsEditTV.insertIcon2(whichValue.key, phrase);
        }
    }

    private void sanityCheckConversation() {
        if (mWorkingMessage.getConversation() != mConversation) {
            Log.d(TAG, "=====sanity======mWorkingMessage.mConversation MISMATCH");
        }
    }

    @Override
    public void onPreMessageSent() {
    }

    /**
     * Type 0 clears the editor on the main thread; clearing goes through the watcher and empties
     * the working message, which is then un-discarded.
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

    @Override
    public List<Integer> getSelectMsg() {
        return allSelectedMsg;
    }

    /**
     * Indeterminate spinner (style 0) that neither back nor an outside touch can cancel.
     */
    public static ProgressDialog createProgressDialog(final Context context, String message) {
    	ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(0);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * Deletes the conversation's thread row directly; the thread id is converted to an int through
     * its text form.
     */
    public void deleteConversation() {
        Uri uri = MmsMain.ALL_THREADS__URI;
        Uri personUri = ContentUris.withAppendedId(uri, Integer.parseInt("" + mConversation.getThreadId()));
        getContentResolver().delete(personUri, null, null);
    }

    public void deleteConversation2() {
    }

    /**
     * The menu gets a robot header and offers copying only for robot messages.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.mms_robot);
        AdapterView.AdapterContextMenuInfo info = null;
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } else {
            Log.e(TAG, "===ctxmenu=error=");
        }
        GroupMessItemView mview = (GroupMessItemView) info.targetView;
        GroupMessageItem msgitem = mview.getMessageItem();
        if (msgitem.isRobotMsg()) {
            menu.add(0, CTX_MENU_COPY_TEXT, 0, R.string.mms_copy_text);
        }
    }

    /**
     * jumpIndex 1 keeps the current scroll on the next query. The copied text has its message
     * prefix removed, and the toast is shown even when there was nothing to copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean flag = true;
        int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (!(info.targetView instanceof GroupMessItemView)) {
            return false;
        }
        GroupMessItemView mv = (GroupMessItemView) info.targetView;
        GroupMessageItem msgItem = mv.getMessageItem();
        jumpIndex = 1;
        switch (id) {
            case CTX_MENU_COPY_TEXT: {
                CharSequence ch = mv.getText();
                if (!TextUtils.isEmpty(ch)) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(MessUtil.removeMsgPrefix(ch));
                }
                MessageBox.shortShow(getContext(), R.string.mms_copy);
                break;
            }
            default: {
                Log.w(TAG, "==mess menu==def==warning=");
                break;
            }
        }
        return flag;
    }

    /**
     * This runs on the main thread. The item counts as the newest when its id matches column
     * 0 of the cursor's last row. The media files are cleaned on an AsyncTask thread before the
     * row delete is queued.
     */
    private void deleItem(final GroupMessageItem mMessageItem) {
        // Newest-item check: the cursor's last row is compared with the item's id.
        Boolean deletingLastItem = false;
        Cursor cursor = null;
        if (mMessAdapter != null) {
            cursor = mMessAdapter.getCursor();
        }
        if (cursor != null) {
            cursor.moveToLast();
            long msgId = cursor.getLong(0);
            deletingLastItem = msgId == mMessageItem.mMsgId;
        }

        final Boolean lastItem = deletingLastItem;
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                MessUtil.Free.cleanMedia(mMessageItem);
                // The Boolean cookie tells onDeleteComplete whether the newest message went, so it
                // can reset mLastMessageId.
                mBackgroundQueryHandler.startDelete(DELETE_MESSAGE_TOKEN,
                        lastItem, mMessageItem.getUri(), null, null);
                return null;
            }
        }).execute();
    }

    @Override
    public void registerForContextMenu(View view) {
        super.registerForContextMenu(view);
    }

    /**
     * Dialog handler that runs the callback first, then starts deleting all given threads with
     * DELETE_CONVERSATION_TOKEN, then dismisses the dialog; locked messages are included only
     * after setDeleteLockedMessage(true).
     */
    public static class DeleteThreadListener implements DialogInterface.OnClickListener {
        private final Collection<Long> mThreadIds;
        private final Conversation.ConversationQueryHandler mHandler;
        private final Context mContext;
        private final Runnable mCallBack;
        private boolean mDeleteLockedMessages;

        public DeleteThreadListener(
                Collection<Long> threadIds, Conversation.ConversationQueryHandler handler,
                Runnable callBack, Context context) {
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
            if (mCallBack != null) {
                mCallBack.run();
            }
            if (mThreadIds == null) {
                Log.d(TAG, "");
            } else {
                int size = mThreadIds.size();
                if (size > 0 && mCallBack != null) {
                }
                Conversation.startDelete(mHandler, DELETE_CONVERSATION_TOKEN,
                        mDeleteLockedMessages,
                        mThreadIds);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Logs the message with the calling thread id and the caller's method name.
     */
    public static void log(String logMsg) {
        long tid = Thread.currentThread().getId();
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String s = "[" + tid + "] [" + methodName + "] " + logMsg;
        Log.d(TAG, s);
    }

    void handNotifycation(Intent intent) {
        if (VND_ANDROID_DIR_MMS_SMS.equals(intent.getType())
                && Intent.ACTION_MAIN.equals(intent.getAction())
                || !VND_ANDROID_DIR_MMS_SMS.equals(intent.getType())
                || !Intent.ACTION_MAIN.equals(intent.getAction())) {
        }
    }

    /**
     * Tells the notifier which thread is on screen while running; onPause sets it back to -1.
     */
    private void updateThreadIdIfRunning() {
        if (mIsRunning && mConversation != null) {
            Log.v(TAG, "updateThreadIdIfRunning: threadId: " + mConversation.getThreadId());
            MessageNotifyForFree.setCurrentlyDisplayedThreadId(mConversation.getThreadId());
        } else {
            Log.v(TAG, "updateThreadIdIfRunning: mIsRunning: " + mIsRunning +
                    " mConversation: " + mConversation);
        }
    }

    @Override
    public void deleltLast() {

        // Nothing is deleted at position 0. Example: an emoticon span over 2..8 with the cursor at
        // 8 deletes 2..8 at once; plain text with the cursor at 3 deletes 2..3.
        int index = mmsEditTV.getSelectionStart();
        if (index == 0) {
        } else {

            // An emoticon span before the cursor is removed as a whole.
            Editable text = mmsEditTV.getText();
            ImageSpan spans[] = text.getSpans(index - 1, index, ImageSpan.class);
            int delbegin = index;
            if (spans != null && spans.length > 0) {
                delbegin = text.getSpanStart(spans[0]);
                text.delete(delbegin, index);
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
     * The first recipient's number, or null when the conversation has none.
     */
    @Override
    public String getPhone() {
        ContactList recipients = mConversation.getRecipients();

        if (recipients.size() < 1) {
            Log.e(TAG, "=====get phone error===========");
            return null;
        }

        return recipients.get(0).getNumber();
    }

    /**
     * Folder for a thread's media: PATH_MESS_FREE, the thread id and a slash.
     */
    private String getDir(long th) {
        return MessUtil.Free.PATH_MESS_FREE + th + "/";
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
     * Stops background loading, bitmap caching and voice playback; called by onDestroy and on the
     * finish paths.
     */
    private void onExit() {
        mMessAdapter.cancelBackgroundLoading();
        mMessAdapter.cleanBmCache();
        mMessAdapter.stopVoice(null);
    }

    // Dims the screen while a voice message plays near the ear in in-call mode.
    private SensorEventListener plistenner = new SensorEventListener() {
        // Only while a voice message plays in in-call mode: a reading counts as near when 0 <=
        // distance < 0.5 and below the sensor's maximum range. An event 300 ms after the last one
        // runs the task in 700 ms, and pending runs are removed, so the latest reading wins.
        // Otherwise the overlay is hidden.
        private static final int PROXIMITY_SENSOR_DELAY = 1000;
        private Object mLocks = new Object();
        private long mLastProximityEventTime;
        private float PROXIMITY_THRESHOLD = 0.5f;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mMessAdapter.isPlay() && getVoiceMode()) {
                long milliseconds = SystemClock.elapsedRealtime();
                synchronized (mLocks) {
                    // Only need the first parameter.
                    float distance = event.values[0];
                    final long timeSinceLastEvent = milliseconds - mLastProximityEventTime;
                    mLastProximityEventTime = milliseconds;
                    mhandler.removeCallbacks(mProximityTask);
                    float mMaxRange = mProximitySensor.getMaximumRange();
                    Log.d(TAG, "===distance====" + distance + ",maximumRange=======" + mMaxRange);
                    final boolean object = distance >= 0.0f && distance < PROXIMITY_THRESHOLD
                            && distance < mMaxRange ? true : false;
                    if (timeSinceLastEvent < PROXIMITY_SENSOR_DELAY) {
                        // Delay runnable if sensor events are coming
                        // in too fast
                        mProximityPendingValue = object ? 1 : 0;
                        mhandler.postDelayed(mProximityTask, PROXIMITY_SENSOR_DELAY -
                                timeSinceLastEvent);
                        Log.d(TAG, "===fla33333==");
                    } else {
                        // Post runnable as is
                        mProximityPendingValue = object ? 1 : 0;
                        Log.d(TAG, "===fla22222==" + object);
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
     * Applies the latest pending reading: 1 shows the black overlay, 0 hides it.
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
    protected int mProximityPendingValue;
    /**
     * Both callbacks only log.
     */
    private SmsAdapter.OnDataSetChangedListener dataObserver = new SmsAdapter.OnDataSetChangedListener() {

        @Override
        public void onDataSetChanged(SmsAdapter asyncAdapter) {
            Log.d(TAG, "====onDataSetChanged===");
        }

        @Override
        public void onContentChanged(SmsAdapter asyncAdapter) {
            Log.d(TAG, "====onContChanged enter");
        }

    };

    private final Handler mMessageListItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MessageItem msgItem = (MessageItem) msg.obj;
        }
    };

    /**
     * Returns whether sending is allowed, as decided by MmsModule for this context.
     */
    public boolean checkDefaultLimit() {
        return MmsModule.CommonMethods.CheckMsgSendEnable(getContext());
    }

    /**
     * Copies each part of the MMS's PDU body; the result is true only if every part succeeds, and
     * &= keeps copying after a failure. The fallback name is the id in hex, e.g. 255 gives "ff"; a
     * body that cannot be loaded returns false.
     */
    private boolean copyMedia(long msgId) {
        boolean copied = true;
        PduBody body = null;
        try {
            body = SlideshowModel.getPduBody(
                    this,
                    ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgId));
        } catch (MmsException e) {
            Log.e(TAG, "copyMedia can't load pdu body: " + msgId);
        }
        if (body == null) {
            copied = false;
        } else {
            int partNum = body.getPartsNum();
            for (int i = 0; i < partNum; i++) {
                PduPart part = body.getPart(i);
                copied &= copyPart(part, Long.toHexString(msgId));
            }
        }

        return copied;
    }

    /**
     * A DRM part takes its original MIME type. Parts that are not image, video, audio, vCard or
     * ogg count as done without copying. Data is copied only when the opened stream is a
     * FileInputStream; any other stream returns true with nothing written.
     */
    private boolean copyPart(PduPart part, String fallback) {
        Uri uri = part.getDataUri();
        String type = new String(part.getContentType());
        boolean isDrm = DrmUtils.isDrmType(type);
        if (isDrm) {
            type = DialerApplication.getApplication().getDrmManagerClient().getOriginalMimeType(part.getDataUri());
        }
        if (!ContentType.isImageType(type)
                && !ContentType.isVideoType(type)
                && !ContentType.isAudioType(type)
                && !"text/x-vCard".toLowerCase().equals(type.toLowerCase())
                && !"application/ogg".toLowerCase().equals(type.toLowerCase())) {
            return true; // only pictures, videos, sounds, vCards and ogg parts are saved
        }

        InputStream input = null;
        FileOutputStream fout = null;
        try {
            input = mContentResolver.openInputStream(uri);
            if (input instanceof FileInputStream) {
                FileInputStream fin = (FileInputStream) input;

                // The name comes from the part's name, else its filename, else its content
                // location, else the fallback.
                byte[] location = part.getName();
                if (location == null) {
                    location = part.getFilename();
                }
                if (location == null) {
                    location = part.getContentLocation();
                }

                String fileName;
                if (location == null) {
                    // Use fallback name.
                    fileName = fallback;
                } else {
                    fileName = new String(location);
                }
                // Only the last path segment is kept, e.g. "a/b/pic.jpg" gives "pic.jpg".
                fileName = (new File(fileName)).getName();
                // Audio goes to the Ringtones directory, everything else to Downloads.
                String dir = Environment.getExternalStorageDirectory() + "/"
                        + (ContentType.isAudioType(type)
                        ? Environment.DIRECTORY_RINGTONES
                                : Environment.DIRECTORY_DOWNLOADS);
                dir = dir + "/";

                // "pic.jpg" splits into "pic" and "jpg"; a name with no dot takes its extension
                // from the MIME type map, e.g. "image/jpeg" gives "jpg".
                int index = fileName.lastIndexOf('.');
                String extension = "";
                if (index == -1) {
                    // file may don't have an extension, so set the extension
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                } else {
                    extension = fileName.substring(index + 1, fileName.length());
                    fileName = fileName.substring(0, index);
                }
                if (isDrm) {
                    extension = extension + DrmUtils.getConvertExtension(type);
                }
                // strip a leading dot from the name
                fileName = (fileName.replaceAll("^\\.", ""));
                // Example: ".a.png" splits into ".a" and "png", and the leading dot is then
                // stripped to give "a".
                File dest = getUniqueDestination(dir + fileName, extension);

                // make sure the path is valid and directories created for this
                // file.
                File parentFile = dest.getParentFile();
                // A missing parent folder that cannot be created fails the part.
                if (!parentFile.exists() && !parentFile.mkdirs()) {
                    Log.e(TAG, "[MMS] copyPart: mkdirs for " + parentFile.getPath() + " failed!");
                    return false;
                }

                fout = new FileOutputStream(dest);

                // Copies in 8000-byte chunks until read returns -1.
                byte[] buffer = new byte[8000];
                int size = 0;
                while ((size = fin.read(buffer)) != -1) {
                    fout.write(buffer, 0, size);
                }

                // Notify other applications listening to scanner events
                // that a media file has been added to the sd card
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(dest)));

            }
        } catch (IOException e) {
            Log.e(TAG, "IOException caught while opening or reading stream", e);
            return false;
        } finally {
            // A failure while closing also makes the part count as failed.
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

    /**
     * Adds _2, _3 and so on until a free name is found, e.g. pic.jpg exists, then pic_2.jpg, then
     * pic_3.jpg.
     */
    public static File getUniqueDestination(String base, String extension) {
        File file = new File(base + "." + extension);

        for (int i = 2; file.exists(); i++) {
            file = new File(base + "_" + i + "." + extension);
        }
        return file;
    }

    /**
     * Saves the list's scroll offsets only when scrolling stops; onQueryComplete can restore them.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            scrolledX = mlistV.getScrollX();
            scrolledY = mlistV.getScrollY();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

	/**
	 * Returns the same contact position as getPos.
	 */
	@Override
	public int getConvPoseInList() {
		return pos;
	}
}
