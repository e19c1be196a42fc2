/*
 * Builds a settings page from a LinearLayout with three parts: an account header (ID, nickname,
 * masked head picture and a login or password button), a five-row list that opens other screens,
 * and a remaining-time counter with a daily sign-in button. Remote callbacks registered with
 * NetUtils and background threads that call NetUtils do no UI work themselves; they post messages
 * to Handlers (loginHandler, passwordHandler, signHandler, refreshHandler, updateTimeHandler), and
 * those Handlers update the views. The static fields photoData, accountId and mRefreshHandler are
 * shared by every instance, and the static refreshPhoto reaches the page only through
 * mRefreshHandler. The owner must call the methods in order: the constructor registers callbacks,
 * onAttachedToWindow binds views, onResume fills the header and installs mRefreshHandler, and
 * onDestroy unregisters callbacks, clears that handler and recycles the header bitmap.
 */
package com.galtedex.coshipdialer.settings;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.callback.IAppUpdateCallback;
import com.galtedex.coshipdialer.callback.ILoginStateCallback;
import com.galtedex.coshipdialer.callimage.CallImageActivty;
import com.galtedex.coshipdialer.packet.PacketAccountInfo;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.packet.PacketSetSignin;
import com.galtedex.coshipdialer.pay.PayMainActivity;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.widget.StyleTextView;
import com.galtedex.coshipdialer.widget.TabTitle;
import com.gallavio.android.SyncmlUtil;
import com.gallavio.android.Util;

import java.io.ByteArrayInputStream;

/**
 * The view is its own listener for list rows, header clicks and popup menu items, and it acts as
 * the TextSwitcher factory, so each of those callbacks is dispatched inside the matching method
 * below.
 */
public class SettingsAll extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener, ViewSwitcher.ViewFactory {

    /** 版本发生变化 */
    private static final int VERSION_CHANGE = 1;
    /**
     * Remaining time shown in restTime. It is set from the server in ACTION_FIRST_INIT, reset to
     * nPreAvailtime after a sign-in, and raised by one for each ACTION_ADD_TIME message.
     */
    private int mCounter = 0;
    /**
     * Formatted into sign_today and then found again with indexOf to bound the yellow span, so the
     * resource must place this text verbatim.
     */
    private static final String SIGN_TIME = "+5";
    /**
     * What codes for updateTimeHandler only; ACTION_ADD_TIME_DONE shares the value 1 with
     * VERSION_CHANGE without clashing, because the two go to different Handlers.
     */
    private static final int ACTION_ADD_TIME = 0;
    private static final int ACTION_ADD_TIME_DONE = 1;
    private static final int ACTION_ADD_TIME_ANIM = 2;
    private static final int ACTION_FIRST_INIT = 3;
    private static final int ACTION_ADD_TIME_ERROR = 4;
    private static final int ACTION_ADD_TIME_ERROR_HAS_CHECK = 5;
    private static final int ACTION_ADD_TIME_NET_ERROR = 6;
    /** 默认的动画时间 */
    private static final int ANIM_TIME_DEFAULT = 1000;
    /**
     * What code for refreshHandler, beside VERSION_CHANGE (1).
     */
    private static final int NEW_VERSION = 2;
    private ListView list;
    private ImageView mContactHeadImage;
    TextView nickname;
    Button loginButton;
    View userView;
    TextView mAccountText;
    PacketLoginState mState;
    ImageView mLogout;
    ImageView settingsMore;
    /**
     * Static, so refreshPhoto can reach the page without an instance. It is created in onResume
     * and set to null in onDestroy; while it is null, refreshPhoto drops its message.
     */
    public static Handler mRefreshHandler;
    /**
     * Head picture blob of the current account, shared by every instance. It is cleared and
     * reloaded by initUserInfo and by mRefreshHandler, and passed to UserInfoEdit when the header
     * is tapped.
     */
    static byte[] photoData = null;
    /**
     * Account whose picture the header shows; -1 means no account, and mRefreshHandler then falls
     * back to the default head.
     */
    static long accountId = -1;
    /**
     * One static holder shared by every animation of checkToGetTime; it spins the button from -180
     * to 0 degrees about the Y axis.
     */
    private static PropertyValuesHolder rotationY = PropertyValuesHolder.ofFloat("rotationY", -180f, 0f);
    
    /**
     * Shown after an automatic login is requested, and dismissed by loginHandler when the next
     * login-state change arrives.
     */
    private ProgressDialog mDialog;
    
    /**
     * addTime floats the "+N" gain, restTime shows the count, checkToGetTime signs in, and
     * settingsUpdate is the title of list row 3, which stays null until the adapter binds that
     * row.
     */
    private TextView addTime;
    private TextSwitcher restTime;
    private Button checkToGetTime;
    private TextView settingsUpdate;
    /**
     * ICONS, TITLES and TITLES_SUMMERY are parallel arrays indexed by list position, so they must
     * keep the same length and order; getCount uses TITLES.length.
     */
    private int [] ICONS = {
            R.drawable.settings_all_self,
            R.drawable.settings_all_share_ecall,
            R.drawable.settings_all_life,
            R.drawable.settings_all_update,
            R.drawable.settings_all_money_bag,
    };
    
    private int [] TITLES = {
            R.string.settings_title1,
            R.string.settings_title3,
            R.string.settings_title5,
            R.string.settings_title6,
            R.string.settings_title2,
    };
    
    private int [] TITLES_SUMMERY = {
            R.string.settings_title1_summery,
            R.string.settings_title3_summery,
            R.string.settings_title5_summery,
            R.string.settings_title6_summery,
            R.string.settings_title2_summery,
    };
    /**
     * 登陆按钮的状态
     * 0 无卡不可登陆 1 未登录 2 手机登陆 3 第三方登陆没有设置密码 4 第三方登陆已设置好密码
     */
    private int login_state = 0;
    /**
     * Read from NetUtils.GetLoginMode each time the popup opens. It decides the menu item's title
     * and what choosing that item does.
     */
    private boolean loginMode = false;
    /**
     * The callback may arrive off the main thread, so it only wraps the new state in a Message for
     * loginHandler and returns false.
     */
    private ILoginStateCallback iLoginStateCallback = new ILoginStateCallback.Stub() {
        
        @Override
        public boolean onLoginChanged(PacketLoginState packetLoginState)
                throws RemoteException {
            Log.d("tag", "loginstateChange");
            Message msg = new Message();
            msg.obj = packetLoginState;
            loginHandler.sendMessage(msg);
            return false;
        }
    };
    /**
     * Runs on the main thread for each login change: it stores the state, refreshes the header,
     * restarts the counter load and sign-in check, and closes the progress dialog. Any exception
     * from these steps is swallowed.
     */
    private Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {
            mState = (PacketLoginState) msg.obj;
                    try {
                        if(SettingsAll.this != null) {
                            initUserInfo();
                            init();
                            onPageSelected();
                            if(mDialog != null) {
                                mDialog.dismiss();
                            }
                        }
                    }catch (Exception e) {
                    }
        }
    };
    /**
     * msg.what is the value returned by NetUtils.isSetPassword. Values other than 0 and 1 leave
     * login_state and the button text as they were.
     */
    private Handler passwordHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("tag", "loginstateChange " + msg.what);
            switch (msg.what) {
            /** 第三方登陆密码未设置 */
            case 0:
                login_state = 3;
                loginButton.setText(getResources().getString(R.string.set_password));
                break;
            /** 第三方登陆密码已设置 */
            case 1:
                login_state = 4;
                loginButton.setText(getResources().getString(R.string.edit_password));
                break;
            default:
                break;
            }
        };
    };
    /**
     * Registers the update and login callbacks at construction, so they are live before the view
     * is attached. They are removed in onDestroy. accountInfo is created here so initUserInfo
     * always has an object to fill.
     */
    public SettingsAll(Context context, AttributeSet attrs) {
        super(context, attrs);
        //注册观察者
        NetUtils.registerAppUpdateCallback(iAppUpdateCallback);
        NetUtils.registerLoginStateCallback(iLoginStateCallback);
        accountInfo = new PacketAccountInfo();
    }
    /**
     * Routes init through the main thread's queue; onPageSelected posts to it.
     */
    private Handler animHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            init();
        };
    };
    /**
     * msg.what is the sign-in status: 0 enables the button with the gain highlighted, 1 disables
     * it, and other values change nothing. For example, a formatted text "Sign +5" gives index 5,
     * and the yellow span covers characters 5 to 7.
     */
    private Handler signHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if(checkToGetTime!= null) {
                if(msg.what == 0) {
                    checkToGetTime.setClickable(true);
                    String sign = getResources().getString(R.string.sign_today, SIGN_TIME);
                    int index = sign.indexOf(SIGN_TIME);
                    SpannableStringBuilder style = new SpannableStringBuilder(sign);
                    style.setSpan(new ForegroundColorSpan(Color.YELLOW), index, index + SIGN_TIME.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    checkToGetTime.setText(style);
                } else if(msg.what == 1) {
                    checkToGetTime.setClickable(false);
                    checkToGetTime.setText(R.string.checked_get_time);
                }
            }
        };
    };
    /** 应用更新的提示 */
    private Handler refreshHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages come from iAppUpdateCallback, so the version row and the update screen are
            // touched only on this Handler's thread.
            switch (msg.what) {
            case VERSION_CHANGE:
                onApplicationVersionChanged();
                break;
            case NEW_VERSION:
                try {
                    onApplicationNewVersion();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    };
    /**
     * Forwards each update event to refreshHandler by what code; advertisement changes are
     * ignored.
     */
    private IAppUpdateCallback iAppUpdateCallback = new IAppUpdateCallback.Stub() {

        @Override
        public void onApplicationChanged() throws RemoteException {
            refreshHandler.sendEmptyMessage(VERSION_CHANGE);
        }

        @Override
        public void onApplicationNew() throws RemoteException {
            refreshHandler.sendEmptyMessage(NEW_VERSION);
        }

        @Override
        public void onAdvertisementChanged() throws RemoteException {
            
        }
    };

    /**
     * arg1 carries contactId, but mRefreshHandler reads only arg2. The int accountId is matched
     * against the static long accountId after that is cast to int.
     */
    public static void refreshPhoto(int contactId, int accountId) {
        
        Message msg = new Message();
        msg.arg1 = contactId;
        msg.arg2 = accountId;
        if(mRefreshHandler != null) {
            mRefreshHandler.sendMessage(msg);
        }
    }
    
    /**
     * Holds the account ID, nickname, mood and background URL read by initUserInfo, and is sent
     * whole to UserInfoEdit.
     */
    PacketAccountInfo accountInfo;
    
    @Override
    protected void onAttachedToWindow() {
        // The adapter is set only on the first attach, because list stays non-null afterwards. The
        // other views are looked up and listeners set again on every attach, and the account
        // callback is registered each time too.
        super.onAttachedToWindow();
        if(list == null) {
            list = (ListView) findViewById(R.id.settings_list);
            list.setAdapter(new SettingsAllAdapter());
            list.setOnItemClickListener(this);
        }
        NetUtils.registerAccountStateCallback(iaccountStateCallback);
        mContactHeadImage = (ImageView) findViewById(R.id.contact_head);
        nickname = (TextView) findViewById(R.id.name);
        loginButton = (Button) findViewById(R.id.account_button);
        userView = findViewById(R.id.user_container);
        mAccountText = (TextView) findViewById(R.id.account);
        settingsMore = (ImageView)findViewById(R.id.more);
        mLogout = (ImageView) findViewById(R.id.logout);
        mLogout.setOnClickListener(this);
        settingsMore.setOnClickListener(this);
        userView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // Starts the background fetch of available time; the result arrives as ACTION_FIRST_INIT.
        init();
        
        addTime = (TextView) findViewById(R.id.add_time);
        addTime.setTextSize(getResources().getDimension(R.dimen.rest_time_text_size));
        restTime = (TextSwitcher) findViewById(R.id.rest_time);
        // setFactory must come before updateCounter, because TextSwitcher.setText writes into the
        // next child view that the factory made.
        restTime.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);
        restTime.setInAnimation(in);
        restTime.setOutAnimation(out);
        // Shows the current mCounter, 0 on first attach, until the server value arrives.
        updateCounter(mCounter);
        checkToGetTime = (Button) findViewById(R.id.check_to_get_time);
        // Sign-in involves network calls, so it runs on a new thread, and every outcome reaches
        // the UI as a message to updateTimeHandler.
        checkToGetTime.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        int netType = OtaUpdate.connectingType(getContext());
                        // A connection type of 5 is reported at once as a network error, without
                        // asking the server.
                        if(netType == 5){
                            updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_NET_ERROR);
                        } else {
                            // Status 0 means not yet signed in and triggers SetSignin, 1 means
                            // already signed in, and any other value is reported as an error. The
                            // value is also stored in the shared signinStatus field.
                            signinStatus = NetUtils.getSigninStatus();
                            if(signinStatus == 0) {
                                try {
                                    PacketSetSignin mPacketSetSignin = NetUtils.SetSignin();
                                    // Success requires a non-null packet with nRet 1. The asset's
                                    // descriptor is closed right after setDataSource, and the
                                    // player releases itself when playback completes.
                                    if(mPacketSetSignin != null && mPacketSetSignin.nRet == 1) {
                                        AssetFileDescriptor fileDescriptor = getContext().getAssets().openFd("dingdong.mp3");
                                        MediaPlayer mediaPlayer = new MediaPlayer();  
                                        try {
                                            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),  
                                                    fileDescriptor.getStartOffset(), fileDescriptor.getLength());  
                                        } finally {
                                            fileDescriptor.close();
                                        }
                                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                mp.release();
                                            }
                                        });
                                        mediaPlayer.prepare();  
                                        mediaPlayer.start();
                                        // The packet travels with the message so the handler can
                                        // compute the gain from nPreAvailtime and nPostAvailtime.
                                        Message msg = new Message();
                                        msg.what = ACTION_ADD_TIME_DONE;
                                        msg.obj = mPacketSetSignin;
                                        updateTimeHandler.sendMessage(msg);
                                    } else {
                                        updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_ERROR);
                                    }
                                    
                                } catch (Exception e) {
                                    updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_ERROR);
                                    e.printStackTrace();
                                }
                            } else if(signinStatus == 1) {
                                updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_ERROR_HAS_CHECK);
                            } else {
                                updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_ERROR);
                            }
                        }
                    }
                }.start();
            }
        });
    };
    /**
     * Must be called by the owner, because a View has no such lifecycle hook. Once mRefreshHandler
     * is null, later refreshPhoto calls are dropped.
     */
    public void onDestroy() {
        NetUtils.unregisterLoginStateCallback(iLoginStateCallback);
        NetUtils.unregisterAppUpdateCallback(iAppUpdateCallback);
        mRefreshHandler = null;
        // Only the bitmap last stored in smallImage is recycled; the picture set by
        // mRefreshHandler's matching-account branch is never stored there.
        if(smallImage != null && !smallImage.isRecycled()) {
            smallImage.recycle();
        }
    }
    
    public void onResume() {
        // The account state is read synchronously here, while login changes later arrive through
        // loginHandler.
        mState =  NetUtils.getAccountState();
        try {
            initUserInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new handler replaces any earlier one on every resume, so refreshPhoto always targets
        // the latest resumed page.
        mRefreshHandler = new Handler() {
            public void handleMessage(Message msg) {
                
                // When accountId is -1, photoData is cleared and the default head is shown. A
                // matching id reloads the small picture from the database; another account's
                // update leaves the header as it is.
                if(accountId == -1) {
                    photoData = null;
                    Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.contact_head01);
                    smallImage = PhotoLoder.maskBitmap(bitmap, getContext());
                    mContactHeadImage.setImageBitmap(smallImage);
                } else if(msg.arg2 == (int) accountId) {
                    photoData = getSmallPic(getContext(), accountId);
                    if(photoData != null && photoData.length > 0) {
                        Bitmap head = BitmapFactory.decodeStream(new ByteArrayInputStream(photoData));
                        if(head != null) {
                            Bitmap mhead = PhotoLoder.maskBitmap(head, getContext());
                            mContactHeadImage.setImageBitmap(mhead);
                        }
                    }
                }
            }
            
        };
    };
    
    /**
     * Does nothing until the state and the header views exist, so a call before onAttachedToWindow
     * has no effect. It looks up the account's row in AccountContactInfo by _id equal to lAccount.
     * If no row is found, photoData stays null and the nickname and mood keep their earlier
     * values.
     */
    private void initUserInfo() {
        if(mState != null && mAccountText != null) {
            accountInfo.lAccount = mState.lAccount;
            accountId = accountInfo.lAccount;
            photoData = null;
            if(accountInfo.lAccount != -1) {
                mAccountText.setText("ID:" + accountInfo.lAccount);
                Uri uri = DialerDatabase.AccountContactInfo.CONTENT_URI;
                Cursor cursor = getContext().getContentResolver().query(uri, 
                        new String[]{
                                "name",/*0*/
                                "mood",/*1*/
                                "smallpicture",/*2*/
                                "spaceurl",/*3*/
                        },
                        "_id = ? ", 
                        new String[]{"" + accountInfo.lAccount}, 
                        null);
                try {
                    if(cursor != null && cursor.moveToFirst()) {
                        accountInfo.strNickname = cursor.getString(0);
                        accountInfo.strMood = cursor.getString(1);
                        // photoData is static and shared by every instance. It is cleared above
                        // and set only when a row for this account is found.
                        photoData = cursor.getBlob(2);
                        accountInfo.strBackgroundUrl = cursor.getString(3);
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                mAccountText.setText("");
            }
            // A stored nickname is shown only when the login type is not 0; otherwise the default
            // nickname is shown.
            if(!TextUtils.isEmpty(accountInfo.strNickname) && mState.nLoginType != 0) {
                nickname.setText(accountInfo.strNickname);
            } else {
                nickname.setText(R.string.default_nickname);
            }
    
            /** 有头像数据并且已登陆 */
            if(photoData != null && photoData.length > 0 && mState.nLoginType != 0) {
                // decodeStream returns null for bytes it cannot decode, and in that case the
                // header keeps its previous picture.
                Bitmap head = BitmapFactory.decodeStream(new ByteArrayInputStream(photoData));
                if(head != null) {
                    smallImage = PhotoLoder.maskBitmap(head, getContext());
                    mContactHeadImage.setImageBitmap(smallImage);
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.contact_head01);
                smallImage = PhotoLoder.maskBitmap(bitmap, getContext());
                mContactHeadImage.setImageBitmap(smallImage);
            }
            // Login type 0 shows the login button, -1 hides it, 1 means phone login with login
            // states 1 and 3 treated as logged out, 2 means third-party login whose button text
            // waits for the password check, and any other type hides the button.
            if(mState.nLoginType == 0) {
                    /** 未登录状体 */
                    login_state = 1;
                    loginButton.setText(getResources().getString(R.string.login));
                    mLogout.setVisibility(GONE);
                    loginButton.setVisibility(VISIBLE);
                } else if(mState.nLoginType == -1) {
                    loginButton.setVisibility(GONE);
                    /** 不能登陆，隐藏登陆按钮 */
                    login_state = 0;
                } else if (mState.nLoginType == 1) {//手机登陆
                    /** 未登录状体 */
                    if(mState.nLoginState == 3 || mState.nLoginState == 1) {
                        login_state = 1;
                        loginButton.setText(getResources().getString(R.string.login));
                        mLogout.setVisibility(GONE);
                    } else {
                        login_state = 2;
                        loginButton.setText(getResources().getString(R.string.edit_password));
                        mLogout.setVisibility(VISIBLE);
                    }
                    loginButton.setVisibility(VISIBLE);
                } else if (mState.nLoginType == 2) {
                    /**  第三方登陆 */
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // The password check is a network call. Its int result goes straight
                            // into msg.what for passwordHandler, and login_state stays at its old
                            // value until that reply arrives.
                            int isSetPw = NetUtils.isSetPassword();
                            passwordHandler.sendEmptyMessage(isSetPw);
                        }
                    }).start();
                    mLogout.setVisibility(GONE);
                    loginButton.setVisibility(VISIBLE);
                } else {
                    loginButton.setVisibility(GONE);
                }
        }
    }
    
    public void initStyle() {
    }
    
    /**刷新数据显示*/ 
    public void onPageSelected () {
        // Refreshes the counter through animHandler and rechecks the sign-in status on a new
        // thread. signHandler then enables or disables the sign-in button.
        animHandler.sendEmptyMessage(0);
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // signinStatus is written both here and by the sign-in click thread, so it holds
                // whichever thread wrote last.
                signinStatus = NetUtils.getSigninStatus();
                signHandler.sendEmptyMessage(signinStatus);/** 判断是否签到过 0 需要签到 1 不需要签到过*/
            }
        }).start();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each position opens the screen for the matching row of the arrays: 0 personal centre, 1
        // share, 2 life, 3 update, 4 pay.
        switch (position) {
            case 0://个人中心
                Intent mIntent = new Intent(getContext(), SettingsMain.class);
                // The current login state is passed on, so SettingsMain starts from the state this
                // page last received.
                mIntent.putExtra("state", mState);
                getContext().startActivity(mIntent);
                break;
            case 1://应用分享
                getContext().startActivity(new Intent(getContext(), ShareActivity.class));
                break;
            case 2://生活频道
                Intent mLifeintent = new Intent(getContext(), LifeActivity.class);
                getContext().startActivity(mLifeintent);
                break;
            case 3://从网络接收更新
                Intent mIntent1 = new Intent(getContext(), OtaUpdate.class);
                getContext().startActivity(mIntent1);
                break;
            case 4://支付
                getContext().startActivity(new Intent(getContext(), PayMainActivity.class));
                break;
            case 5://来电图片
                getContext().startActivity(new Intent(getContext(), CallImageActivty.class));
                break;
            default:
                break;
        }
    }

    /**
     * 获取个人的小头像
     */
    private static byte[] getSmallPic(Context context, long accountId) {
        // Returns null when the cursor is null or no row matches; otherwise it returns the blob
        // stored for that account.
        byte[] photo = null;
        Uri uri = DialerDatabase.AccountContactInfo.CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(uri, 
                new String[]{
                        "smallpicture"
                },
                "_id = ? ", 
                new String[]{"" + accountId}, 
                null);
        try {
            if(cursor != null && cursor.moveToFirst()) {
                photo = cursor.getBlob(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return photo;
    }
    
    /**
     * Adds the new-version badge to the right of row 3's title and updates the settings tab's
     * unread mark. If row 3 has not been bound yet, settingsUpdate is null and the exception is
     * caught.
     */
    public void onApplicationNewVersion() {
        try {
            settingsUpdate.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.new_version), null);
            TabTitle.unreadSettings.updateNewVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens the update screen with completed_type 3 when the installed version has changed.
     */
    private void onApplicationVersionChanged() {
        Intent intent = new Intent(getContext(), OtaUpdate.class);
        intent.putExtra("completed_type", 3);
        getContext().startActivity(intent);
    }
    
    /**
     * The last masked header bitmap set by initUserInfo or by the no-account branch of
     * mRefreshHandler; onDestroy recycles it.
     */
    Bitmap smallImage;
    
    /**按钮点击事件*/ 
    @Override
    public void onClick(View v) {
        // One listener serves the more icon, the logout icon, the header area and the login
        // button; each is told apart by its view ID.
        switch (v.getId()) {
        case R.id.more:
            // The menu must be inflated before getItem(0) can be called. Item 0's title tells
            // which login mode is in use.
            PopupMenu pop = new PopupMenu(getContext(), settingsMore);
            pop.getMenuInflater().inflate(R.menu.settings_main_menu, pop.getMenu());
            pop.show();
            pop.setOnMenuItemClickListener(SettingsAll.this);
            Menu menu = pop.getMenu();
            MenuItem item = menu.getItem(0);
            // Stored so that onMenuItemClick acts on the mode that was read when the popup opened.
            loginMode = NetUtils.GetLoginMode();
            if(loginMode) {
                item.setTitle(getResources().getString(R.string.automatic_logon));
            } else {
                item.setTitle(getResources().getString(R.string.manual_logon));
            }
            break;
        case R.id.logout:
            // The confirm button gets its AlertDialog through the view tag. After closing it, the
            // listener logs out and opens MainActivity.
            DialogUtils.doneCancelDialog(getContext(), R.string.logout, 
                    R.string.logout_or_not, new OnClickListener() {
                        
                        @Override
                        public void onClick(View view) {
                            AlertDialog mAlertDialog = (AlertDialog) view.getTag();
                            if(mAlertDialog != null && mAlertDialog.isShowing()) {
                                mAlertDialog.dismiss();
                            }
                            NetUtils.logout();
                            getContext().startActivity(new Intent(getContext(), MainActivity.class));
                        }
                    }, null);
            break;
        case R.id.user_container:
            /** 去个人信息编辑界面 */
            if(accountInfo != null && accountInfo.lAccount != -1) {
                        Intent mIntent = new Intent(getContext(), UserInfoEdit.class);
                        mIntent.putExtra("info", accountInfo);
                if(photoData != null) {
                            mIntent.putExtra("photo_data", photoData);
                        }
                        getContext().startActivity(mIntent);
            } else {
                Toast.makeText(getContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.account_button:
            /**
             * 未登录状体  去手机登陆登陆界面
             * 第三方设置了密码 去第三方 修改密码
             * 第三方未设置密码 去第三方设置密码
             */
            
            if(login_state == 0) {
                /** 用于屏蔽 无卡直接进行登陆界面 */
            } else if (login_state == 1) {
                /** 去登陆界面 */
                getContext().startActivity(new Intent(getContext(), LoginActivity.class));
                } else if (login_state == 2) {
                /** 去修改密码界面 */
                getContext().startActivity(new Intent(getContext(), EditPassword.class));
            } else if(login_state == 3) {
                /** 去设置密码界面 */
                getContext().startActivity(new Intent(getContext(), AccountActivity.class));
            } else if (login_state ==  4) {
                /** 去修改密码界面 */
                Intent edit = new Intent(getContext(), EditPassword.class);
                getContext().startActivity(edit);
            }
            // login_state 0 does nothing on purpose; states 2 and 4 both open EditPassword.
            break;
        default:
            break;
        }
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Always returns false.
        switch (item.getItemId()) {
            case R.id.settings_login:
                // In automatic mode, confirming starts the login and shows a progress dialog that
                // only loginHandler closes. Otherwise LoginSwitchActivity is opened.
                if(loginMode){
                    DialogUtils.doneCancelDialog(getContext(), R.string.automatic_logon, R.string.auto_logon_tip, new OnClickListener() {
                        
                        @Override
                        public void onClick(View view) {
                            AlertDialog mAlertDialog = (AlertDialog) view.getTag();
                            if(mAlertDialog != null && mAlertDialog.isShowing()) {
                                mAlertDialog.dismiss();
                            }
                            NetUtils.loginAuto();
                            // Each confirmation creates a new dialog and replaces the earlier
                            // reference, so loginHandler dismisses only the newest one.
                            mDialog = new ProgressDialog(getContext());
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.setMessage(getResources().getString(R.string.progress));
                            mDialog.show();
                        }
                    }, null);
                } else{
                    getContext().startActivity(new Intent(getContext(), LoginSwitchActivity.class));
                }
                break;
            case R.id.settings_about:
                getContext().startActivity(new Intent(getContext(), AboutActivity.class));
                break;
            default:
                break;
        }
        return false;
    }
    
    /**
     * Only login-state changes are handled. The kicked notification ID marks the account as kicked
     * and cancels sync, 0 clears the mark, and any other ID is ignored.
     */
    IAccountStateCallback iaccountStateCallback = new IAccountStateCallback.Stub() {
        
        @Override
        public void onRefreshAccount() throws RemoteException {
            
        }

        @Override
        public void onOffline() throws RemoteException {
            
        }

        @Override
        public void onLoginStateChanged(int nResId) throws RemoteException {
            if(nResId == R.string.notification_account_kicked) {
                Util.SetAccountKickState(true);
                SyncmlUtil.SyncCancel();
            } else if(nResId == 0) {
                Util.SetAccountKickState(false);
            }
        }

        @Override
        public void onAccountStateChanged(PacketAccountState stateBean)
                throws RemoteException {
        }

        @Override
        public void onAccountInfoChanged(boolean bSuccess)
                throws RemoteException {
        }

        @Override
        public void onAccountUpdateBaseInfo(long lContactId, long lAccountId,
                String strPhoneNumber) throws RemoteException {
        }

        @Override
        public void onPushAvailTime(int nAvailTime) throws RemoteException {
        }
        
    };
    /**
     * Slides the view up by its own height over ANIM_TIME_DEFAULT while fading it. With v going
     * from 0 to -h, alpha is ((v + h) / h) squared: 1 at the start, 0.25 halfway (v = -h/2), 0 at
     * the end. A thread posts `added` count-up steps 100 ms apart, so a gain of 5 shows increments
     * at 0, 100, 200, 300 and 400 ms.
     */
    public void anim(final View mView, final int added) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, -mView.getHeight());
        animator.setTarget(mView);
        animator.setDuration(ANIM_TIME_DEFAULT).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mView.setTranslationY(((Float) animation.getAnimatedValue()).floatValue());
                float f = mView.getHeight();
                float alpha = (((Float) animation.getAnimatedValue()).floatValue() + f) / mView.getHeight();
                mView.setAlpha(alpha * alpha);
            }
        });
        new Thread() {
            public void run() {
                // A gain of zero or less posts no steps.
                for(int i = 0;i < added;i++) {
                    updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME);
                    try {
                        sleep(ANIM_TIME_DEFAULT / 10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
        }.start();
    };
    /**
     * Fetches the available time on a new thread and returns it in arg1 of ACTION_FIRST_INIT.
     */
    private void init() {
        new Thread() {
            public void run() {
                int mCounter1 = NetUtils.getAvailTime();
                updateTimeHandler.sendMessage(updateTimeHandler.obtainMessage(ACTION_FIRST_INIT, mCounter1, 0));
            };
            
        }.start();
    }
    
    /**
     * Every counter change, sign-in result and error toast passes through this Handler, so all of
     * them run on the main thread in the order they were posted.
     */
    private Handler updateTimeHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == ACTION_ADD_TIME) {
                // Counts down the steps still owed from the last sign-in; the counter itself
                // always rises by one.
                if(mPendingAdds > 0) {
                    mPendingAdds--;
                }
                mCounter += 1;
                updateCounter(mCounter);
            } else if(msg.what == ACTION_ADD_TIME_DONE) {
                PacketSetSignin mPacketSetSignin = (PacketSetSignin) msg.obj;
                addTime.setTranslationY(0);
                addTime.setAlpha(1f);
                // Starting from the pre-sign-in value lets the count-up finish at the new total.
                // For example, pre 100 and post 105 show "+5", start the animation 500 ms later,
                // and count 101 through 105. mPendingAdds set to 5 keeps ACTION_FIRST_INIT from
                // overwriting the count meanwhile.
                mCounter = mPacketSetSignin.nPreAvailtime;
                int added = mPacketSetSignin.nPostAvailtime - mPacketSetSignin.nPreAvailtime;
                mPendingAdds = Math.max(added, 0);
                addTime.setText("+" + added);
                Message msg1 = new Message();
                msg1.obj = mPacketSetSignin;
                msg1.what = ACTION_ADD_TIME_ANIM;
                updateTimeHandler.sendMessageDelayed(msg1, ANIM_TIME_DEFAULT / 2);
                checkToGetTime.setClickable(false);
                checkToGetTime.setText(R.string.checked_get_time);

            } else if (msg.what == ACTION_ADD_TIME_ANIM) {
                PacketSetSignin mPacketSetSignin = (PacketSetSignin) msg.obj;
                int added = mPacketSetSignin.nPostAvailtime - mPacketSetSignin.nPreAvailtime;
                anim(addTime, added);
            } else if(msg.what == ACTION_FIRST_INIT) {
                // The server value is taken only if it is positive and no count-up steps are
                // pending. A reply of 0, or one that arrives in the middle of a count-up, leaves
                // mCounter as it is.
                if(msg.arg1 > 0 && mPendingAdds == 0) {
                    mCounter = msg.arg1;
                }
                if(restTime != null) {
                    updateCounter(mCounter);
                    // Each counter load spins the sign-in button once, but only after the views
                    // are bound.
                    AnimatorSet mAnimatorSet = new AnimatorSet();
                    ObjectAnimator mObjectAnim = ObjectAnimator.ofPropertyValuesHolder(checkToGetTime, rotationY).setDuration(ANIM_TIME_DEFAULT);
                    mAnimatorSet.play(mObjectAnim);
                    mAnimatorSet.start();
                }
            } else if(msg.what == ACTION_ADD_TIME_ERROR) {
                Toast.makeText(getContext(), R.string.check_to_get_time_error, Toast.LENGTH_SHORT).show();
            } else if(msg.what == ACTION_ADD_TIME_ERROR_HAS_CHECK) {
                Toast.makeText(getContext(), R.string.has_check_to_get_time, Toast.LENGTH_SHORT).show();
            } else if (msg.what == ACTION_ADD_TIME_NET_ERROR) {
                Toast.makeText(getContext(), R.string.check_error, Toast.LENGTH_SHORT).show();
            }
        };
    };
    
    /**
     * Starts at 1 and is overwritten by the status thread and the sign-in click thread.
     */
    private int signinStatus = 1;
    /** Count-up steps still to be shown after a sign-in. */
    private int mPendingAdds = 0;
    /**
     * TextSwitcher calls this twice when its factory is set, once for each child it switches
     * between. Both children get the same right-aligned, single-line white style.
     */
    @Override
    public View makeView() {
        StyleTextView t = new StyleTextView(getContext());
        t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        t.setTextSize(getResources().getDimension(R.dimen.rest_time_text_size));
        t.setTextColor(getResources().getColor(R.color.white));
        t.setSingleLine(true);
        return t;
    }
    
    /**
     * The parameter shadows the field; the text is formatted from rest_time and does nothing until
     * restTime exists.
     */
    private void updateCounter(int mCounter) {
        if(restTime != null) {
            restTime.setText(String.valueOf(getResources().getString(R.string.rest_time,mCounter)));
        }
    }
    
    /**
     * Builds one row per TITLES entry from the three parallel arrays; both the item and its ID are
     * the position.
     */
    class SettingsAllAdapter extends BaseAdapter {

        
        private LayoutInflater mLayoutInflater;
        public SettingsAllAdapter() {
            mLayoutInflater = LayoutInflater.from(getContext());
        }
        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is given; every row then has its icon and
            // texts set again.
            if(convertView == null) {
                //如果缓存的view为null 就填充一个新的布局
                convertView = mLayoutInflater.inflate(R.layout.settings_all_list_item, parent, false);
            }
            ImageView mImageView = (ImageView) convertView.findViewById(R.id.settings_icon);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView summery = (TextView) convertView.findViewById(R.id.summery);
            mImageView.setImageResource(ICONS[position]);
            title.setText(TITLES[position]);
            summery.setText(TITLES_SUMMERY[position]);
            //显示当前版本号
            if(position == 3) {
                settingsUpdate = title;
                try {
                    PackageManager manager = getContext().getPackageManager();    
                    PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);    
                    String version = info.versionName;
                    String nowVersion = getResources().getString(R.string.now_version, getResources().getString(R.string.settings_update),version);
                    settingsUpdate.setText(nowVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }
}
