/*
 * Drives a settings screen built as a LinearLayout: an endlessly looping top advert gallery with a
 * page indicator, a list of app adverts, a row of centre advert buttons, a daily sign-in button
 * that adds call time with an animated counter, an account row and menu rows that open other
 * activities. The constructor registers three NetUtils callbacks; they hand their work to
 * Handlers, which run it on the thread whose looper each Handler was created on, usually the main
 * one. onAttachedToWindow binds every view and must run before view updates can show;
 * onPageSelected starts auto-scrolling and the sign-in status fetch, onResume pulls the account
 * state and onDestroy unregisters the callbacks. The static mContext and settingsSyncml let static
 * freshSyncText relabel the sync row from anywhere.
 */
package com.galtedex.coshipdialer.settings;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.callback.IAppUpdateCallback;
import com.galtedex.coshipdialer.callback.ILoginStateCallback;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.packet.PacketSetSignin;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.widget.IndicatorView;
import com.galtedex.coshipdialer.widget.StyleTextView;
import com.galtedex.coshipdialer.widget.TabTitle;
import com.gallavio.android.Constants;
import com.gallavio.android.NotificationUtil;
import com.gallavio.android.SyncmlUtil;
import com.gallavio.android.Util;
import com.gallavio.android.activities.AndroidHomeScreen;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

/**
 * 设置页面控件
 * 控制广告栏，应用栏
 */
public class SettingsAdvert extends LinearLayout implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {
    /**
     * Text that signHandler looks for inside the formatted sign_today string to colour it yellow.
     * It must appear there literally, because indexOf gives the start of the span.
     */
    private static final String SIGN_TIME = "+5";

    /**
     * Duration in milliseconds of the "+N" slide-out in anim and of the sign-in button flip on
     * ACTION_FIRST_INIT.
     */
    private static final int ANIM_TIME_DEFAULT = 1000;

    public static final String KEY_LOGIN = "key_login";

    /**
     * The three message codes below are sent by iAppUpdateCallback and handled by refreshHandler.
     * They share values with the ACTION_ codes, which causes no clash because those go to a
     * different Handler.
     */
    private static final int ADVERT_CHANGE = 0;

    private static final int VERSION_CHANGE = 1;

    private static final int NEW_VERSION = 2;

    /**
     * Set in onAttachedToWindow. It is static so that static freshSyncText and the logout and
     * login checks can reach resources and Util without an instance.
     */
    static Context mContext;

    static String TAG = "SettingsAdvert";

    /**
     * 广告界面
     */
    private MyGallery advert;

    /**
     * 应用栏
     */
    private ListView allAppsList;

    /**
     * 签到赠送时长
     */
    private TextView addTime;

    /**
     * 登录状态，未登录，可登录，可修改密码，可设置密码
     */
    private int login_state = 0;

    /**
     * 广告指示器
     */
    private IndicatorView mIndicatorView;

    /**
     * 应用栏边距
     */
    private int panding = 10;

    /**
     * 中部大广告的容器
     */
    private LinearLayout bigButtonContainer;

    /**
     * 账户管理栏
     */
    private View loginView;

    /**
     * 平台id
     */
    private TextView settingsId;

    /**
     * 登录，未登录，可登录，可修改密码，修改密码
     */
    private TextView settingsLogin;

    /**
     * 应用栏标题
     */
    private TextView mAppsListTitle;

    /**
     * 剩余通话时长
     */
    private TextSwitcher restTime;

    /**
     * 关于
     */
    private TextView settingsAbout;

    /**
     * 分享讯镀电话簿
     */
    private TextView settingsShare;

    /**
     * 普通设置
     */
    private TextView settingsNormal;

    /**
     * 生活助手，黄页查询
     */
    private TextView settingsLife;

    /**
     * 遥控器绑定
     */
    private TextView settingsTelecontroller;

    /**
     * 同步电话簿
     */
    private static TextView settingsSyncml;

    /**
     * 退出登录
     */
    private TextView mLogout;

    /**
     * 软件升级栏
     */
    private LinearLayout settingsUpdateParent;

    /**
     * 软件升级，当前版本号，是否需要升级
     */
    private TextView settingsUpdate;

    /**
     * 签到领取时长按钮
     */
    private Button checkToGetTime;

    /**
     * 是否初始化
     */
    boolean init = false;

    /**
     * 广告辅助类
     */
    private AdvertHelp mAdvertHelp = AdvertHelp.getAdvertHelp();

    /**
     * 广告、应用的点击事件
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        // The tag holds the URI string that onAdvertChange stored on each centre button. Views
        // with no tag are ignored. A bad cast or an URI that no activity can handle throws, and
        // the exception is only printed.
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
                    getContext().startActivity(mIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * All constructors end here. The callbacks registered now stay registered until onDestroy, and
     * Constants.settingsAdvert always points at the most recently built instance.
     */
    public SettingsAdvert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Turns 10 dp into pixels for the app list padding; at density 2.0 this gives 20 px, and
        // at 1.5 it gives 15 px after truncation.
        panding = (int) (panding * (getResources().getDisplayMetrics().density));// 10dp
        NetUtils.registerAppUpdateCallback(iAppUpdateCallback); // 注册广告更新回调
        NetUtils.registerLoginStateCallback(iLoginStateCallback); // 登录状态回调
        NetUtils.registerAccountStateCallback(iaccountStateCallback);
        Constants.settingsAdvert = this;
    }

    /**
     * 刷新与中日信箱状态
     */
    public static void freshSyncText() {
        // Picks one of four sync row labels in this order: account type 0 shows temporary account,
        // a kicked account shows no account, a logged-in mailbox shows the plain label, and
        // otherwise the label says it is waiting to log in. Each branch null-checks settingsSyncml
        // because it is only bound in onAttachedToWindow.
        if (Util.getType(mContext) == 0) {
            if (settingsSyncml != null) {
                settingsSyncml.setText(mContext.getResources().getString(R.string.settings_syncml) + "  "
                        + mContext.getResources().getString(R.string.settings_temporary_account));// 显示临时账户
            }

        }
        else {
            if (Util.getAccountKickState()) {
                if (settingsSyncml != null) {
                    settingsSyncml.setText(mContext.getResources().getString(R.string.settings_syncml) + "  "
                            + mContext.getResources().getString(R.string.settings_no_account));// 显示无账户
                }
            } else {
                if (Util.getLoginStatue()) {
                    if (settingsSyncml != null) {
                        settingsSyncml.setText(mContext.getResources().getString(R.string.settings_syncml));// 显示与中日信箱
                    }
                } else {
                    if (settingsSyncml != null) {
                        settingsSyncml.setText(mContext.getResources().getString(R.string.settings_syncml) + "  "
                                + mContext.getResources().getString(R.string.settings_syncml_waiting)
                        // 显示等待登入信箱
                        );
                    }
                }
            }
        }

    }

    /**
     * Static handler for the delayed refresh. freshSyncml sends what 123 after 8.5 s, and the
     * account callback posts mRunnable to it with a 1 s delay.
     */
    private static Handler viewHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 123) {
                freshSyncText();
            }
            super.handleMessage(msg);
        };
    };

    /**
     * 广告滚动支持
     */
    boolean fling = true;

    public boolean isFling() {
        return fling;
    }

    /**
     * Passing false pauses the auto-advance in mScrollHandler, but the 5 s loop keeps
     * rescheduling, so passing true resumes it at the next tick.
     */
    public void setFling(boolean fling) {
        this.fling = fling;
    }

    /**
     * True between attach and detach. mScrollHandler stops rescheduling itself once this is false.
     */
    private boolean onAttachedToWindow = false;

    /**
     * Puts the new-version badge on the right of the update row and marks the settings tab as
     * unread. If this runs before attach, settingsUpdate is still null; the exception is caught
     * and only printed.
     */
    public void onApplicationNewVersion() {
        try {
            settingsUpdate.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.version),
                    null,
                    getResources().getDrawable(R.drawable.new_version), null);
            TabTitle.unreadSettings.updateNewVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SettingsAdvert(Context context) {
        this(context, null);
        Constants.settingsAdvert = this;
    }

    public SettingsAdvert(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        Constants.settingsAdvert = this;
    }

    /**
     * Shared flip-in from -180 to 0 degrees around the Y axis. ACTION_FIRST_INIT plays it on the
     * sign-in button each time init finishes.
     */
    private static PropertyValuesHolder rotationY = PropertyValuesHolder.ofFloat("rotationY",
            -180, 0);

    /**
     * Slides the view up by its own height while fading it. The alpha is (value + height) /
     * height, going from 1 to 0, and it is squared so the fade speeds up: for height 40 at value
     * -20 the alpha is 0.5, applied as 0.25. At the same time a thread sends `added`
     * ACTION_ADD_TIME messages 100 ms apart, so the counter ticks up one at a time; added 5 takes
     * about half a second.
     */
    public void anim(final View mView, final int added) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, -mView.getHeight());
        animator.setTarget(mView);
        animator.setDuration(ANIM_TIME_DEFAULT).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mView.setTranslationY((float) animation.getAnimatedValue());
                float height = mView.getHeight();
                float alpha = ((float) animation.getAnimatedValue() + height) / mView.getHeight();
                mView.setAlpha(alpha * alpha);
            }
        });
        // This thread only posts messages; mCounter is changed and shown by updateTimeHandler on
        // its own looper thread, not here.
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < added; i++) {// 此处可以做一个平滑。
                    updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME);
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
        }.start();
    }

    /**
     * Message codes for updateTimeHandler. DONE and ANIM carry a PacketSetSignin in obj, and the
     * others carry nothing.
     */
    private static final int ACTION_ADD_TIME = 0;

    private static final int ACTION_ADD_TIME_DONE = 1;

    private static final int ACTION_ADD_TIME_ANIM = 2;

    private static final int ACTION_FIRST_INIT = 3;

    private static final int ACTION_ADD_TIME_ERROR = 4;

    private static final int ACTION_ADD_TIME_ERROR_HAS_CHECK = 5;

    private static final int ACTION_ADD_TIME_NET_ERROR = 6;

    /**
     * 刷新设置页面
     */
    private void init() {
        // Fetches the remaining time off the calling thread. A result of 0 or less keeps the
        // previous mCounter. ACTION_FIRST_INIT then shows the value and flips the button.
        new Thread() {
            @Override
            public void run() {
                int availTime = NetUtils.getAvailTime();
                if (availTime > 0) {
                    mCounter = availTime;
                }
                updateTimeHandler.sendEmptyMessage(ACTION_FIRST_INIT);
            };
        }.start();
    }

    /**
     * Any message reloads the counter. onPageSelected sends one each time the page is shown.
     */
    private Handler animHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            init();
        };
    };

    /**
     * Remaining time shown in restTime. It is set by init, replaced by the pre-sign-in value on
     * ACTION_ADD_TIME_DONE, and raised by one for each ACTION_ADD_TIME.
     */
    private int mCounter = 0;

    private Handler updateTimeHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == ACTION_ADD_TIME) {
                ++mCounter;
                updateCounter(mCounter);
            } else if (msg.what == ACTION_ADD_TIME_DONE) {
                // Resets the "+N" label to full opacity at its start position, then sets the
                // counter to the pre-sign-in value. With pre 100 and post 105 it shows "+5", and
                // 500 ms later ACTION_ADD_TIME_ANIM runs anim, which ticks the counter from 100 to
                // 105.
                PacketSetSignin mPacketSetSignin = (PacketSetSignin) msg.obj;
                addTime.setTranslationY(0);
                addTime.setAlpha(1);
                mCounter = mPacketSetSignin.nPreAvailtime;
                int added = mPacketSetSignin.nPostAvailtime - mPacketSetSignin.nPreAvailtime;
                addTime.setText("+" + added);
                Message msg1 = new Message();
                msg1.obj = mPacketSetSignin;
                msg1.what = ACTION_ADD_TIME_ANIM;
                updateTimeHandler.sendMessageDelayed(msg1, 500);
                // Disables the button so it cannot be tapped again, matching what signHandler does
                // for status 1.
                checkToGetTime.setClickable(false);
                checkToGetTime.setText(R.string.checked_get_time);
            } else if (msg.what == ACTION_ADD_TIME_ANIM) {
                PacketSetSignin mPacketSetSignin = (PacketSetSignin) msg.obj;
                int added = mPacketSetSignin.nPostAvailtime - mPacketSetSignin.nPreAvailtime;
                anim(addTime, added);
            } else if (msg.what == ACTION_FIRST_INIT) {
                updateCounter(mCounter);
                AnimatorSet mAnimatorSet = new AnimatorSet();
                mAnimatorSet
                        .play(ObjectAnimator.ofPropertyValuesHolder(checkToGetTime, rotationY)
                                .setDuration(ANIM_TIME_DEFAULT));
                mAnimatorSet.start();
            } else if (msg.what == ACTION_ADD_TIME_ERROR) {
                Toast.makeText(getContext(), R.string.check_to_get_time_error, Toast.LENGTH_SHORT)
                        .show();
            } else if (msg.what == ACTION_ADD_TIME_ERROR_HAS_CHECK) {
                Toast.makeText(getContext(), R.string.has_check_to_get_time, Toast.LENGTH_SHORT)
                        .show();
            } else if (msg.what == ACTION_ADD_TIME_NET_ERROR) {
                Toast.makeText(getContext(), R.string.check_error, Toast.LENGTH_SHORT).show();
            }
        };
    };

    /**
     * 0 means not signed in today, 1 means already signed in, and any other value is an error. It
     * starts at 1 and is written from the worker threads in the click handler and in
     * onPageSelected.
     */
    private int signinStatus = 1;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init only starts a thread. Its ACTION_FIRST_INIT message is handled after this method
        // returns, so restTime and checkToGetTime are bound by then.
        init();
        mAppsListTitle = (TextView) findViewById(R.id.apps_list_title);

        allAppsList = (ListView) findViewById(R.id.all_apps_list);
        // The adapter must be set before onAdvertChange below, which casts both list adapters to
        // BaseAdapter.
        allAppsList.setAdapter(new AppsAdapter(SettingsAdvert.this.getContext()));
        allAppsList.setOnItemClickListener(this);

        mContext = getContext();
        restTime = (TextSwitcher) findViewById(R.id.rest_time);
        restTime.setFactory(this);

        addTime = (TextView) findViewById(R.id.add_time);
        addTime.setTextSize(getResources().getDimension(R.dimen.rest_time_text_size));

        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        restTime.setInAnimation(in);
        restTime.setOutAnimation(out);

        // Shows the current mCounter, which is 0 on the first attach, until init's result arrives.
        updateCounter(mCounter);

        checkToGetTime = (Button) findViewById(R.id.check_to_get_time);
        checkToGetTime.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Network work runs on its own thread, and every result is reported by posting a
                // code to updateTimeHandler.
                new Thread() {
                    public void run() {
                        int netType = OtaUpdate.connectingType(getContext());
                        // Connection type 5 is treated as no network, and the check stops before
                        // any server call.
                        if (netType == 5) {//no net
                            updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_NET_ERROR);
                            return;
                        }

                        // The status is checked before signing in, so a second tap only shows the
                        // already-signed-in toast.
                        signinStatus = NetUtils.getSigninStatus();
                        if (signinStatus == 0) {// 0 未签到，1 已签到，其他为签到异常
                            try {
                                PacketSetSignin mPacketSetSignin = NetUtils.SetSignin();
                                // Only nRet 1 counts as success; a null packet or any other nRet
                                // shows the error toast.
                                if (mPacketSetSignin != null && mPacketSetSignin.nRet == 1) {
                                    AssetFileDescriptor fileDescriptor = getContext().getAssets()
                                            .openFd("dingdong.mp3");
                                    MediaPlayer mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                                            fileDescriptor.getStartOffset(),
                                            fileDescriptor.getLength());
                                    // The descriptor can be closed once setDataSource returns. The
                                    // player releases itself when playback completes.
                                    fileDescriptor.close();
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();

                                    android.os.Message msg = new android.os.Message();
                                    msg.what = ACTION_ADD_TIME_DONE;
                                    msg.obj = mPacketSetSignin;
                                    updateTimeHandler.sendMessage(msg);
                                }
                                else {
                                    updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_ERROR);
                                }
                            } catch (Exception e) {
                                updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_ERROR);
                                e.printStackTrace();
                            }
                        } else if (signinStatus == 1) {
                            updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_ERROR_HAS_CHECK);
                        } else {// 签到异常
                            updateTimeHandler.sendEmptyMessage(ACTION_ADD_TIME_ERROR);
                        }
                    };
                }.start();
            }

        });

        bigButtonContainer = (LinearLayout) findViewById(R.id.enter_content);

        advert = (MyGallery) findViewById(R.id.advert_images);
        // Gives the gallery a reference back to this view before its adapter and listeners are
        // set.
        advert.setmSettingsAdvert(this);
        advert.setAdapter(new ImageAdapter(this.getContext()));
        advert.setOnItemSelectedListener(this);
        advert.setOnItemClickListener(this);

        mIndicatorView = (IndicatorView) findViewById(R.id.docks_out);
        // Lets mScrollHandler keep its 5 s loop running while the view is attached.
        onAttachedToWindow = true;

        // Login stat
        loginView = findViewById(R.id.settings_account);
        settingsId = (TextView) findViewById(R.id.settings_id);
        settingsLogin = (TextView) findViewById(R.id.settings_login);
        mLogout = (TextView) findViewById(R.id.logout);
        loginView.setOnClickListener(this);
        mLogout.setOnClickListener(this);

        settingsAbout = (TextView) findViewById(R.id.about);
        settingsAbout.setOnClickListener(this);

        settingsShare = (TextView) findViewById(R.id.share_ecall);
        settingsShare.setOnClickListener(this);

        settingsNormal = (TextView) findViewById(R.id.settings_normal);
        settingsNormal.setOnClickListener(this);

        settingsLife = (TextView) findViewById(R.id.settings_yello_page);
        settingsLife.setOnClickListener(this);

        settingsTelecontroller = (TextView) findViewById(R.id.settings_telecontroller);
        settingsTelecontroller.setOnClickListener(this);

        settingsUpdate = (TextView) findViewById(R.id.settings_update);

        settingsSyncml = (TextView) findViewById(R.id.settings_syncml);
        settingsSyncml.setOnClickListener(this);
        // Labels the sync row at once; freshSyncml then relabels it once more after 8.5 s.
        freshSyncText();

        // 延时8.5秒后再刷新一次与中日信箱同步项的状态
        freshSyncml();

        settingsUpdateParent = (LinearLayout) findViewById(R.id.settings_update_parent);

        // Builds the update row label from the installed versionName. If the package is not found,
        // the error is only printed and the row keeps its layout text.
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            String version = info.versionName;
            String nowVersion = getResources().getString(R.string.now_version, getResources()
                    .getString(R.string.settings_update), version);
            settingsUpdate.setText(nowVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        settingsUpdateParent.setOnClickListener(this);

        // Adverts are loaded on the first attach only; later changes arrive as ADVERT_CHANGE
        // through refreshHandler.
        if (!init) {
            onAdvertChange();
            init = true;
        }

        initStyle();
    }

    /**
     * 更新 样式
     */
    private void initStyle() {
        // Sets the menu row icons. Left icons are size by size and the shared right arrow is
        // sizeRight by sizeRight. setCompoundDrawables uses the bounds as given, so each
        // drawable's bounds must be set first or it draws with zero size.
        int size = (int) (getResources().getDimension(R.dimen.setting_left_image_size));
        int sizeRight = (int) getResources().getDimension(R.dimen.listPreferredItemHeight);
        Drawable mDrawableLeft = ResourceHelp.getDrawable(R.drawable.settings_normal, ".png");
        // One arrow drawable instance is shared by the normal, life, telecontroller, share and
        // login rows, so they all show it with the same bounds.
        Drawable mDrawableRight = ResourceHelp.getDrawableAlways(R.drawable.a2_expander_close_light,
                ".png");
        mDrawableLeft.setBounds(new Rect(0, 0, size, size));
        mDrawableRight.setBounds(new Rect(0, 0, sizeRight, sizeRight));
        settingsNormal.setCompoundDrawables(mDrawableLeft, null, mDrawableRight, null);

        mDrawableLeft = ResourceHelp.getDrawable(R.drawable.settings_life_icon, ".png");
        mDrawableRight.setBounds(new Rect(0, 0, sizeRight, sizeRight));
        mDrawableLeft.setBounds(new Rect(0, 0, size, size));
        settingsLife.setCompoundDrawables(mDrawableLeft, null, mDrawableRight, null);

        mDrawableLeft = ResourceHelp.getDrawable(R.drawable.set_telecontroller, ".png");
        mDrawableLeft.setBounds(new Rect(0, 0, size, size));
        settingsTelecontroller.setCompoundDrawables(mDrawableLeft, null, mDrawableRight, null);

        mDrawableLeft = ResourceHelp.getDrawable(R.drawable.share_icon, ".png");
        mDrawableLeft.setBounds(new Rect(0, 0, size, size));
        settingsShare.setCompoundDrawables(mDrawableLeft, null, mDrawableRight, null);

        mDrawableLeft = ResourceHelp.getDrawable(R.drawable.about, ".png");
        mDrawableLeft.setBounds(new Rect(0, 0, size, size));
        // The about, id, logout, version and sync rows get only a left icon; settingsLogin gets
        // only the right arrow.
        settingsAbout.setCompoundDrawables(mDrawableLeft, null, null, null);

        mDrawableLeft = ResourceHelp.getDrawable(R.drawable.login, ".png");
        mDrawableLeft.setBounds(new Rect(0, 0, size, size));
        settingsId.setCompoundDrawables(mDrawableLeft, null, null, null);

        settingsLogin.setCompoundDrawables(null, null, mDrawableRight, null);

        mDrawableLeft = ResourceHelp.getDrawable(R.drawable.logout, ".png");
        mDrawableLeft.setBounds(new Rect(0, 0, size, size));
        mLogout.setCompoundDrawables(mDrawableLeft, null, null, null);

        mDrawableLeft = ResourceHelp.getDrawable(R.drawable.version, ".png");
        mDrawableLeft.setBounds(new Rect(0, 0, size, size));
        settingsUpdate.setCompoundDrawables(mDrawableLeft, null, null, null);

        mDrawableLeft = ResourceHelp.getDrawable(R.drawable.syncml_icon, ".png");
        mDrawableLeft.setBounds(new Rect(0, 0, size, size));
        settingsSyncml.setCompoundDrawables(mDrawableLeft, null, null, null);

    }

    /**
     * 回调并刷新
     */
    public static void callBackRefresh() {
        // Reapplies the row icons on the instance held by MainActivity.settingsMain rather than on
        // this one.
        MainActivity.settingsMain.initStyle();
    }

    /**
     * 广告更新通知
     */
    private void onAdvertChange() {
        // Reloads all advert lists, refreshes both adapters, sizes the indicator to the top advert
        // count (hidden when there are none) and rebuilds the centre buttons. Everything is in one
        // try block, so an exception stops the steps after it and is only printed.
        try {
            mAdvertHelp.initAllAdvert();

            // 到此处，广告数据应该已经更新完成……………………
            ((BaseAdapter) allAppsList.getAdapter()).notifyDataSetChanged();
            ((BaseAdapter) advert.getAdapter()).notifyDataSetChanged();
            mIndicatorView.setPageCount(mAdvertHelp.getAllTopAdvert().size());
            mIndicatorView.setVisibility(mAdvertHelp.getAllTopAdvert().size() > 0 ? View.VISIBLE
                    : View.GONE);

            // 更新中部大广告…………
            LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());
            LinkedList<AdvertHelp.Advert> mCenterAdvert = mAdvertHelp.getAllCenterAdvert();
            // Clears old buttons so that repeated ADVERT_CHANGE messages do not duplicate them.
            bigButtonContainer.removeAllViews();
            for (AdvertHelp.Advert mAdvert : mCenterAdvert) {
                // With attachToRoot true the item is added straight into the container, so the new
                // view is read back as its last child.
                mLayoutInflater.inflate(R.layout.settings_advert_center_item, bigButtonContainer,
                        true);
                TextView mTextView = (TextView) bigButtonContainer.getChildAt(bigButtonContainer
                        .getChildCount() - 1);
                mTextView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(
                        getResources(), mAdvert.getmBitmap()), null,
                        null);
                mTextView.setText(mAdvert.getTitle());
                // The URI stored in the tag is what mOnClickListener opens.
                mTextView.setTag(mAdvert.getUri());
                mTextView.setOnClickListener(mOnClickListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One row per end advert. onItemClick opens the URI that getView stores in the row's tag.
     */
    public class AppsAdapter extends BaseAdapter {
        private Context mContext;

        public AppsAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mAdvertHelp.getAllEndAdvert().size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView mTextView;
            // A recycled row is reused as is; every property is set again below, so nothing
            // carries over from its previous position.
            if (convertView == null) {
                mTextView = new StyleTextView(mContext);
            } else {
                mTextView = (TextView) convertView;
            }

            mTextView.setCompoundDrawablePadding(panding);
            mTextView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),
                    mAdvertHelp.getAllEndAdvert().get(position).getmBitmap()), null, null, null);
            mTextView.setText(mAdvertHelp.getAllEndAdvert().get(position).getTitle());
            mTextView.setTextSize(18);
            mTextView.setTag(mAdvertHelp.getAllEndAdvert().get(position).getUri());
            mTextView.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mTextView.setGravity(Gravity.CENTER_VERTICAL);
            mTextView.setPadding(panding, panding, panding, panding);
            return mTextView;
        }
    }

    /**
     * Clearing the flag ends the auto-scroll loop at its next tick.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onAttachedToWindow = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        
        // Gallery positions run up to count × 10000, and the modulo maps them back to a real page:
        // with 4 adverts, position 10 selects indicator 2.
        if (mIndicatorView != null) {// 更新指示器
            mIndicatorView.updateScrollingIndicatorPosition(position % mAdvertHelp.getAllTopAdvert().size());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The first scroll tick comes after 1 s, and the counter is reloaded through animHandler. The
     * sign-in status is fetched off the calling thread and passed to signHandler as the message
     * code.
     */
    public void onPageSelected() {
        mScrollHandler.sendEmptyMessageDelayed(0, 1000);
        animHandler.sendEmptyMessage(0);
        new Thread(new Runnable() {
            public void run() {
                signinStatus = NetUtils.getSigninStatus();
                signHandler.sendEmptyMessage(signinStatus);
            }
        }).start();

    }

    /**
     * Reports count × 10000 items so the gallery appears endless. With no top adverts the count is
     * 0, so getView, which divides by the size, is never asked for a view.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mAdvertHelp.getAllTopAdvert().size() * 10000;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            position = position % mAdvertHelp.getAllTopAdvert().size();
            // A new ImageView is made on every call; convertView is not reused.
            ImageView i = new ImageView(mContext);
            i.setImageBitmap(mAdvertHelp.getAllTopAdvert().get(position).getmBitmap());
            // onItemClick, which is also this gallery's listener, opens the URI stored here.
            i.setTag(mAdvertHelp.getAllTopAdvert().get(position).getUri());
            i.setAdjustViewBounds(true);
            i.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            return i;
        }
    }

    /**
     * 滚动处理，每5S自动滚动一次广告
     */
    private Handler mScrollHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Drops any pending tick first, so repeated onPageSelected calls do not start parallel
            // loops.
            removeMessages(0);
            if (onAttachedToWindow) {
                if (fling) {//可滚动
                    // Advances one item; on the last item it jumps back to position 0.
                    if (advert.getSelectedItemPosition() < advert.getCount() - 1) {
                        advert.slide(1);
                    } else {
                        advert.setSelection(0);
                    }
                }
                // Reschedules itself every 5 s only while attached.
                mScrollHandler.sendEmptyMessageDelayed(0, 5000);
            }
        };
    };

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the row that was tapped. Every row except logout simply starts
        // an activity.
        switch (v.getId()) {
        case R.id.settings_account:
            // login_state comes from updateLoginViewVisible or passwordHandler. 0 does nothing, 1
            // opens login, 2 and 4 open the password editor, and 3 opens the account screen.
            if (login_state == 0) {
                return;
            } else if (login_state == 1) {
                getContext().startActivity(new Intent(getContext(), LoginActivity.class));
            } else if (login_state == 2) {
                getContext().startActivity(new Intent(getContext(), EditPassword.class));
            } else if (login_state == 3) {
                getContext().startActivity(new Intent(getContext(), AccountActivity.class));
            } else if (login_state == 4) {
                Intent edit = new Intent(getContext(), EditPassword.class);
                getContext().startActivity(edit);
                return;
            }
            break;
        case R.id.share_ecall:
            getContext().startActivity(new Intent(getContext(), ShareActivity.class));
            break;
        case R.id.settings_normal:
            Intent mIntent = new Intent(getContext(),
                    com.galtedex.coshipdialer.settings.SettingsMain.class);
            // Passes the last known login state, which stays null until onResume or loginHandler
            // has set it.
            mIntent.putExtra("state", mState);
            getContext().startActivity(mIntent);
            break;
        case R.id.settings_yello_page:
            Intent mIntentLife = new Intent(getContext(), LifeActivity.class);
            getContext().startActivity(mIntentLife);
            break;
        case R.id.settings_telecontroller:
            getContext().startActivity(new Intent(getContext(), SettingsTelecontrollerActivity.class));
            break;
        case R.id.settings_update_parent:
            MobclickAgent.onEvent(getContext(), "check_update");
            Intent upDateIntent = new Intent(getContext(), OtaUpdate.class);
            getContext().startActivity(upDateIntent);
            break;
        case R.id.settings_syncml:
            // Relabels the row first; jumpToSyncml then opens the mailbox only when it is usable.
            freshSyncText();
            jumpToSyncml();
            break;
        case R.id.about:
            getContext().startActivity(new Intent(getContext(), AboutActivity.class));
            break;
        case R.id.logout:
            // Asks for confirmation. On OK, the listener reads the dialog from the tapped view's
            // tag and dismisses it, logs out, cancels sync, clears the sync notification and
            // resets the login status. It then starts a mailbox login if no login is already in
            // progress, Util allows one and the mailbox is not logged in.
            DialogUtils.doneCancelDialog(getContext(), R.string.logout, R.string.logout_or_not, new OnClickListener() {
                
               @Override
               public void onClick(View view) {
                   AlertDialog mAlertDialog = (AlertDialog) view.getTag(); // 获得对话框引用
                   if(mAlertDialog != null && mAlertDialog.isShowing()) {
                       mAlertDialog.dismiss(); // 关闭对话框
                   }
                   NetUtils.logout();
                   SyncmlUtil.SyncCancel();
                   NotificationUtil.removeNotification(com.gallavio.android.Constants.context,
                       com.gallavio.android.Constants.SYNCML_LOGIN_NOTICFIATION_ID);
                   Util.resetloginStatueEx(SettingsAdvert.this.getContext());
                   if (!com.gallavio.android.Constants.isLogining
                           && Util.checkLoginSyncml(mContext)) // 判断是否可以登录同步信箱
                   {
                       if (!Util.getLoginStatue())
                       {
                           // The flag is set before the login starts, so the login callback's same
                           // check does not start a second one.
                           com.gallavio.android.Constants.isLogining = true;
                           loginSyncml();
                       }
                   }
               }
           }, null);
            break;
        default:
            break;
        }

    }
    
    /**
     * 跳转到我的信箱
     */
    public void jumpToSyncml() {
        Log.e(TAG," Util.getType(mContext):" +Util.getType(mContext));
        Log.e(TAG," Util.getAccountKickState():" +Util.getAccountKickState());
        Log.e(TAG," Util.getLoginStatue():" +Util.getLoginStatue());

        // Opens the mailbox home screen only when it is logged in, the account type is not 0 and
        // the account has not been kicked; otherwise the tap does nothing.
        if (Util.getLoginStatue()
                && Util.getType(Constants.context) != 0
                && !Util.getAccountKickState()) {
            Intent mIntent = new Intent(getContext(), AndroidHomeScreen.class);
            Constants.context.startActivity(mIntent);
        }
    }

    /**
     * On a worker thread, it fetches the account login info. If the login type is non-zero, it
     * stores the server contact count for the current user in Constants. In every case it then
     * opens the sync login screen.
     */
    private void loginSyncml() {
        Log.e(TAG, "-------loginSyncml\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd----------");
        final Context context = getContext();
        new Thread() {
            @Override
            public void run() {
                super.run();
                PacketAccountLoginInfo packetAccountLoginInfo = NetUtils.getAccountLoginInfo();
                if (packetAccountLoginInfo != null && packetAccountLoginInfo.nLoginType != 0) {
                    int restInt = Util.requestContactCount(Constants.userName);
                    Constants.SERVER_CONTANCT_COUNT = restInt;
                    Log.e(TAG, " fetch ContactCount from success  and  restInt ===" + restInt);
                }
                // 同步账号，进入同步界面
                Intent mIntent = new Intent(getContext(), AndroidLoginScreen.class);
                // The new-task flag is required when an activity is started from a context that is
                // not an activity.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            }
        }.start();

    }

    /**
     * Shared by the gallery and the app list, whose views both carry a URI string tag. Each tap is
     * logged as a click_ads analytics event before the URI is opened.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (view.getTag() != null) {
            try {
                MobclickAgent.onEvent(getContext(), "click_ads");
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) view.getTag()));
                getContext().startActivity(mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Last login state, set by onResume and loginHandler. It is read by updateLoginViewVisible,
     * passwordHandler and the settings row click.
     */
    PacketLoginState mState;

    /**
     * Fetches the account state on the calling thread, then updates the account row.
     */
    public void onResume() {
        mState = NetUtils.getAccountState();
        Log.d(TAG, "ONRESUME  " + mState.nLoginState);
        updateLoginViewVisible(mState);
    }

    /**
     * Unregisters the three callbacks that the constructor registered.
     */
    public void onDestroy() {
        NetUtils.unregisterLoginStateCallback(iLoginStateCallback);
        NetUtils.unregisterAppUpdateCallback(iAppUpdateCallback);
        NetUtils.unregisterAccountStateCallback(iaccountStateCallback);
    }

    /**
     * 广告更新回调
     */
    private IAppUpdateCallback iAppUpdateCallback = new IAppUpdateCallback.Stub() {

        @Override
        public void onAdvertisementChanged() throws RemoteException {
            // Each callback only posts a code, so the view work runs on refreshHandler's looper
            // thread.
            refreshHandler.sendEmptyMessage(ADVERT_CHANGE);
        }

        @Override
        public void onApplicationChanged() throws RemoteException {
            refreshHandler.sendEmptyMessage(VERSION_CHANGE);
        }

        @Override
        public void onApplicationNew() throws RemoteException {
            refreshHandler.sendEmptyMessage(NEW_VERSION);

        }
    };
    /**
     * 登录状态回调
     */
    private ILoginStateCallback iLoginStateCallback = new ILoginStateCallback.Stub() {
        @Override
        public boolean onLoginChanged(PacketLoginState packetLoginState) throws RemoteException {
            Log.d("tag", "loginstateChange");
            final Message msg = new Message();
            msg.obj = packetLoginState;
            loginHandler.sendMessage(msg);
            synchronized (SettingsAdvert.class) {
                if (!Constants.isLogining && Util.checkLoginSyncml(getContext())) // 判断是否可以登录同步信箱
                {
                    if (!Util.getLoginStatue()) //当前没有登录到信箱
                    {
                        Constants.isLogining = true;
                        loginSyncml();
                    }
                }
            }
            return false;
        }
    };

    IAccountStateCallback iaccountStateCallback = new IAccountStateCallback.Stub() {

        public void onRefreshAccount() throws RemoteException {
            Log.e(TAG, "...onRefreshAccount..");
        }

        public void onAccountUpdateBaseInfo(long lContactId, long lAccountId, String strPhoneNumber)
                throws RemoteException {

        }

        // Only two codes are acted on. notification_account_kicked marks the account as kicked and
        // cancels sync, while 0 clears the mark. Either way, after 1 s the sync notification is
        // removed and the row is relabelled.
        public void onLoginStateChanged(int nResId) throws RemoteException {
            Log.e(TAG, "...nResId:" + nResId);
            if (nResId == R.string.notification_account_kicked) {
                Log.e(TAG, "...onLoginStateChanged...");
                Util.SetAccountKickState(true);
                SyncmlUtil.SyncCancel();
                viewHandler.postDelayed(mRunnable, 1000);
            }
            else if (nResId == 0) {
                Log.e(TAG, "...notification_started...");
                Util.SetAccountKickState(false);
                viewHandler.postDelayed(mRunnable, 1000);
            }
        }

        @Override
        public void onAccountStateChanged(PacketAccountState packetAccountState)
                throws RemoteException {
        }

        @Override
        public void onAccountInfoChanged(boolean bSuccess) throws RemoteException {
        }

        @Override
        public void onOffline() throws RemoteException {
            Log.e(TAG, "...onOffline..");
        }

        @Override
        public void onPushAvailTime(int nAvailTime) throws RemoteException {
            Log.i("SettingsAdvert", "[onPushAvailTime] nAvailTime="+nAvailTime);
        }
    };

    /**
     * Run through viewHandler so that the notification and the label change happen on its looper
     * thread rather than the callback thread.
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            NotificationUtil.removeNotification(Constants.context,
                    Constants.SYNCML_LOGIN_NOTICFIATION_ID); // 移除通知栏信息
            freshSyncText();
        }
    };

    private Handler loginHandler = new Handler() {

        // Stores the state first, so updateLoginViewVisible, which reads mState, sees this same
        // packet.
        public void handleMessage(android.os.Message msg) {
            mState = (PacketLoginState) msg.obj;

            updateLoginViewVisible(mState);

        }
    };

    private Handler passwordHandler = new Handler() {

        // msg.what is NetUtils.isSetPassword's result. 0 means no password is set yet (state 3),
        // and 1 means one can be edited (state 4). Any other value leaves login_state and the
        // label unchanged.
        public void handleMessage(android.os.Message msg) {
            Log.d("tag", "loginstateChange " + msg.what);
            String id = getResources().getString(R.string.ecall_id, mState.lAccount);
            switch (msg.what) {
            case 0:
                login_state = 3;
                settingsLogin.setText(getResources().getString(R.string.set_password));
                break;
            case 1:
                login_state = 4;
                settingsLogin.setText(getResources().getString(R.string.edit_password));
                break;
            }
        }
    };

    /**
     * 刷新登录状态
     * 
     * @param state
     */
    private void updateLoginViewVisible(PacketLoginState state) {

        // Before attach the views are not bound yet, so only the sync label is refreshed.
        if (settingsLogin == null || mLogout == null) {
            freshSyncText();
            return;
        }

        if (state != null) {
            // Reads mState rather than state; callers set mState to the same packet first. An
            // account of -1 is shown as an empty id.
            String id = getResources().getString(R.string.ecall_id,
                    mState.lAccount == -1 ? "" : mState.lAccount);
            settingsId.setText(id);
            Log.d(TAG, "state ===" + state.nLoginState + "; type ==" + state.nLoginType);
            // nLoginType 0 offers login, -1 disables the row and 2 asks on a worker thread whether
            // a password is set. For 1, login states 1 and 3 offer login, and any other state
            // offers a password edit and shows logout.
            if (state.nLoginType == 0) {
                login_state = 1;
                settingsLogin.setText(getResources().getString(R.string.login));
                mLogout.setVisibility(View.GONE);
            } else if (state.nLoginType == -1) {
                login_state = 0;
                mLogout.setVisibility(View.GONE);
            } else if (state.nLoginType == 2) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int isSetPw = NetUtils.isSetPassword();
                        passwordHandler.sendEmptyMessage(isSetPw);
                    }
                }).start();
                mLogout.setVisibility(View.GONE);
            } else if (state.nLoginType == 1) {
                if (state.nLoginState == 3
                        || state.nLoginState == 1) {
                    login_state = 1;
                    settingsLogin.setText(getResources().getString(R.string.login));
                    mLogout.setVisibility(View.GONE);
                } else {
                    login_state = 2;
                    settingsLogin.setText(getResources().getString(R.string.edit_password));
                    mLogout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With no state, only the logout row is hidden; the id and login labels keep their
            // last text.
            mLogout.setVisibility(View.GONE);
        }
        freshSyncText();
    }

    /**
     * 更新刷新状态
     */
    private Handler refreshHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case ADVERT_CHANGE:
                onAdvertChange();
                break;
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

    private void onApplicationVersionChanged() {
        // Opens the OTA update screen with completed_type 3 when the callback reports the
        // application changed.
        Intent intent = new Intent(getContext(), com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate.class);
        intent.putExtra("completed_type", 3);
        getContext().startActivity(intent);
    }

    /**
     * Factory that TextSwitcher calls for the two views it switches between. The text is
     * right-aligned and white, sized like the "+N" label.
     */
    public View makeView() {
        StyleTextView textView = new StyleTextView(getContext());
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setTextSize(getResources().getDimension(R.dimen.rest_time_text_size));
        textView.setTextColor(getResources().getColor(R.color.white));
        return textView;
    }

    /**
     * Waits 8.5 s on its own thread, then asks viewHandler to relabel the sync row. The sleep is
     * not tied to attach state, so the message is sent even if the view has since been detached.
     */
    private void freshSyncml() {
        // 延时8.5秒后通知刷新与中日信箱同步项的状态
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(8500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                viewHandler.sendEmptyMessage(123);
                super.run();
            }
        }.start();
    }

    /**
     * update the restime ui; 更新时间显示的方法，单纯更新ui
     */
    private void updateCounter(int mCounter) {
        restTime.setText(String.valueOf(getResources().getString(R.string.rest_time,
                mCounter)));
    }

    private Handler signHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Skipped until onAttachedToWindow has bound the button, since onPageSelected can
            // arrive earlier.
            if (checkToGetTime != null) {
                if (msg.what == 0) {
                    checkToGetTime.setClickable(true);
                    // Enables the button and colours SIGN_TIME yellow: if the formatted text puts
                    // "+5" at index 6, the span covers 6 to 8.
                    String sign = getResources().getString(R.string.sign_today, SIGN_TIME);
                    int index = sign.indexOf(SIGN_TIME);
                    SpannableStringBuilder style = new SpannableStringBuilder(sign);
                    style.setSpan(new ForegroundColorSpan(Color.YELLOW), index, index
                            + SIGN_TIME.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    checkToGetTime.setText(style);
                } else if (msg.what == 1) {
                    checkToGetTime.setClickable(false);
                    checkToGetTime.setText(R.string.checked_get_time);
                }
            }
        };
    };

}
