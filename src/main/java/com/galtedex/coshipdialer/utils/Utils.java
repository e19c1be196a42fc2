/*
 * Static helpers for the dialer. They read and fingerprint the SIM through TelephonyManager, and
 * keep a per-install GUID and the last seen SIM fingerprint in default shared preferences. They
 * pass call and presence requests to the INetService held by DialerApplication, and look up call
 * log, contact, refuse-message, advert and number-location rows through content providers.
 * getSimCardInfo builds the fingerprint that saveSimCardInfo stores, and isNewSimCard keeps
 * reporting a new SIM until the current fingerprint has been saved. Many methods catch exceptions
 * and fall back to an empty string, 0, -1, null or STATE_OFFLINE instead of throwing.
 */
package com.galtedex.coshipdialer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.FastCharLoad;
import com.galtedex.coshipdialer.dialer.CallLogQuery;
import com.galtedex.coshipdialer.phone.InCallActivity;
import com.galtedex.coshipdialer.service.INetService;
import com.galtedex.coshipdialer.settings.UserInfoEdit;
import com.umeng.analytics.MobclickAgent;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Utils {
    /**
     * Preference key names for three account kinds, each with a login username and password plus a
     * separate SIP username and password; these constants name keys only.
     */
    public static final String TEMP_ACCOUNT_USERNAME = "temp_account_username";
    public static final String TEMP_ACCOUNT_PASSWORD = "temp_account_password";
    public static final String TEMP_ACCOUNT_SIP_USERNAME = "temp_account_sip_username";
    public static final String TEMP_ACCOUNT_SIP_PASSWORD = "temp_account_sip_password";
    public static final String PASSWORD_ACCOUNT_USERNAME = "password_account_username";
    public static final String PASSWORD_ACCOUNT_PASSWORD = "password_account_password";
    public static final String PASSWORD_ACCOUNT_SIP_USERNAME = "password_account_sip_username";
    public static final String PASSWORD_ACCOUNT_SIP_PASSWORD = "password_account_sip_password";
    public static final String SIM_CARD_ACCOUNT_USERNAME = "sim_card_account_username";
    public static final String SIM_CARD_ACCOUNT_PASSWORD = "sim_card_account_password";
    public static final String SIM_CARD_ACCOUNT_SIP_USERNAME = "sim_card_account_sip_username";
    public static final String SIM_CARD_ACCOUNT_SIP_PASSWORD = "sim_card_account_sip_password";

    /**
     * Space-separated list of three- and four-digit area prefixes; a plain substring search would
     * also match partial tokens, for example 057 inside 0571.
     */
    public static final String CHINESE_CITIES_CODE = "010 021 022 023 852 853 0310 0311 0312 0313 0314 0315 0316 0317 0318 0319 0335 0570 0571 0572 0573 0574 0575 0576 0577 0578 0579 0580 024 0410 0411 0412 0413 0414 0415 0416 0417 0418 0419 0421 0427 0429 027 0710 0711 0712 0713 0714 0715 0716 0717 0718 0719 0722 0724 0728 025 0510 0511 0512 0513 0514 0515 0516 0517 0517 0518 0519 0523 0470 0471 0472 0473 0474 0475 0476 0477 0478 0479 0482 0483 0790 0791 0792 0793 0794 0795 0796 0797 0798 0799 0701 0350 0351 0352 0353 0354 0355 0356 0357 0358 0359 0930 0931 0932 0933 0934 0935 0936 0937 0938 0941 0943 0530 0531 0532 0533 0534 0535 0536 0537 0538 0539 0450 0451 0452 0453 0454 0455 0456 0457 0458 0459 0591 0592 0593 0594 0595 0595 0596 0597 0598 0599 020 0751 0752 0753 0754 0755 0756 0757 0758 0759 0760 0762 0763 0765 0766 0768 0769 0660 0661 0662 0663 028 0810 0811 0812 0813 0814 0816 0817 0818 0819 0825 0826 0827 0830 0831 0832 0833 0834 0835 0836 0837 0838 0839 0840 0730 0731 0732 0733 0734 0735 0736 0737 0738 0739 0743 0744 0745 0746 0370 0371 0372 0373 0374 0375 0376 0377 0378 0379 0391 0392 0393 0394 0395 0396 0398 0870 0871 0872 0873 0874 0875 0876 0877 0878 0879 0691 0692 0881 0883 0886 0887 0888 0550 0551 0552 0553 0554 0555 0556 0557 0558 0559 0561 0562 0563 0564 0565 0566 0951 0952 0953 0954 0431 0432 0433 0434 0435 0436 0437 0438 0439 0440 0770 0771 0772 0773 0774 0775 0776 0777 0778 0779 0851 0852 0853 0854 0855 0856 0857 0858 0859 029 0910 0911 0912 0913 0914 0915 0916 0917 0919 0971 0972 0973 0974 0975 0976 0977 0890 0898 0899 0891 0892 0893 0991 0990 0992 0995 0902 0994 0909 0996 0997 0908 0998 0903 0999 0901 0906 0993";
    /**
     * Space-separated international prefixes, each being 00 followed by a calling code of one to
     * four digits, such as 007 or 004175.
     */
    public static final String COUNTRIES_CODE = "0020 00210 00213 00216 00218 00220 00221 00222 00223 00224 00225 00226 00227 00228 00229 00230 00231 00232 00233 00234 00235 00236 00237 00238 00239 00239 00240 00241 00242 00243 00244 00245 00247 00248 00249 00250 00251 00252 00253 00254 00255 00256 00257 00258 00260 00261 00262 00263 00264 00265 00266 00267 00268 00269 0027 00290 00297 00298 0060 0062 0063 0065 0066 00673 0081 0082 0084 00850 00852 00853 00855 00856 0086 00886 00880 0090 0091 0092 0093 0094 0095 00960 00961 00962 00963 00964 00965 00966 00968 00972 00973 00974 00975 00976 00977 0098 007 0030 0031 0032 0033 0034 00350 00351 00352 00353 00354 00355 00356 00357 00358 00359 00336 0049 00338 0039 00223 00396 0040 0041 004175 0043 0044 0045 0046 0047 0048 001 001 001808 001808 001808 001809 001809 001809 001809 001809 001809 001809 001907 00299 00500 00501 00502 00503 00504 00505 00506 00507 00509 0051 0052 0053 0054 0055 0056 0057 0058 00591 00592 00593 00594 00595 00596 00597 00598 0061 0064 00671 006722 006723 006724 00674 00676 00677 00678 00679 00682 00683 00684 00685 00686 00688";

    public static final  String TAG = "Utils";
    /**
     * Default-preference key under which getPhoneGUID persists the per-install identifier.
     */
    public static final  String PHONE_GUID = "phone_guid";
    /**
     * Default-preference key holding the fingerprint last written by saveSimCardInfo and compared
     * by isNewSimCard.
     */
    public static final  String SIM_CARD_INFO = "sim_card_info";
    /**
     * In-memory cache of the phone GUID; empty means not loaded yet, so the next getPhoneGUID call
     * reads or creates it.
     */
    public static String mstrPhoneGUID = "";

    /**
     * Button type codes chained upward from 0; setBottomTextViewStyle distinguishes only LEFT,
     * MIDDLE, LAST and SINGLE, and any other value gets the single-button background.
     */
    public static final int BOTTOM_TEXT_TYPE_ADD_TO = 0;
    public static final int BOTTOM_TEXT_TYPE_DELETE = BOTTOM_TEXT_TYPE_ADD_TO + 1;
    public static final int BOTTOM_TEXT_TYPE_DISCARD = BOTTOM_TEXT_TYPE_DELETE + 1;
    public static final int BOTTOM_TEXT_TYPE_EDIT = BOTTOM_TEXT_TYPE_DISCARD + 1;
    public static final int BOTTOM_TEXT_TYPE_EDIT_MESSAGE = BOTTOM_TEXT_TYPE_EDIT + 1;
    public static final int BOTTOM_TEXT_TYPE_FAVORITE = BOTTOM_TEXT_TYPE_EDIT_MESSAGE + 1;
    public static final int BOTTOM_TEXT_TYPE_MORE = BOTTOM_TEXT_TYPE_FAVORITE + 1;
    public static final int BOTTOM_TEXT_TYPE_MOVE_TO = BOTTOM_TEXT_TYPE_MORE + 1;
    public static final int BOTTOM_TEXT_TYPE_NEW = BOTTOM_TEXT_TYPE_MOVE_TO + 1;
    public static final int BOTTOM_TEXT_TYPE_REFRESH = BOTTOM_TEXT_TYPE_NEW + 1;
    public static final int BOTTOM_TEXT_TYPE_RENAME = BOTTOM_TEXT_TYPE_REFRESH + 1;
    public static final int BOTTOM_TEXT_TYPE_SAVE = BOTTOM_TEXT_TYPE_RENAME + 1;
    public static final int BOTTOM_TEXT_TYPE_SEARCH = BOTTOM_TEXT_TYPE_SAVE + 1;
    public static final int BOTTOM_TEXT_TYPE_SEND = BOTTOM_TEXT_TYPE_SEARCH + 1;
    public static final int BOTTOM_TEXT_TYPE_SETTING = BOTTOM_TEXT_TYPE_SEND + 1;
    public static final int BOTTOM_TEXT_TYPE_SHARE = BOTTOM_TEXT_TYPE_SETTING + 1;
    public static final int BOTTOM_TEXT_TYPE_UNFAVORITE = BOTTOM_TEXT_TYPE_SHARE + 1;
    public static final int BOTTOM_TEXT_TYPE_LEFT = BOTTOM_TEXT_TYPE_SHARE + 1;
    public static final int BOTTOM_TEXT_TYPE_MIDDLE = BOTTOM_TEXT_TYPE_LEFT + 1;
    public static final int BOTTOM_TEXT_TYPE_LAST = BOTTOM_TEXT_TYPE_MIDDLE + 1;
    public static final int BOTTOM_TEXT_TYPE_SINGLE = BOTTOM_TEXT_TYPE_LAST + 1;

    /**
     * Presence codes shared with the service; 0 has no constant here, and both getOnlineStatus
     * overloads fold every value except STATE_OFFLINE into 1.
     */
    public static final int STATE_NOTREGISTERED = 1;
    public static final int STATE_OFFLINE = 2;
    public static final int STATE_BADNETWORK = 3;
    public static final int STATE_FINISH = 4;
    //是否预处理事件流
    public static final boolean PREPROCESS_CALLFLOW_LOG = true;
    public static final String TAG_PREPROCESS_CALLFLOW = "PreProcessCallFlow";

    public static boolean isSystemApp(Context mContext) {
        boolean isSystemApp = false;
        // ApplicationInfo.FLAG_SYSTEM is bit 0, so masking the flags and comparing with 1 is true
        // exactly when the app is installed as a system app.
        if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) == 1)
            isSystemApp = true;
        return isSystemApp;
    }

    //表示确认取消对话框的相关按钮的样式
    public static void setBottomTextViewStyle(TextView mTextView, int iconType) {

        // Built first so it serves as the fallback for any iconType outside the four cases below.
        Drawable back = ResourceHelp.getSelectDrawable(R.drawable.v5_popup_btn_single_normal_light,
                R.drawable.v5_popup_btn_single_pressed_light, 0, ".9.png");
        // Each case picks a normal and pressed nine-patch pair by the button's position in the
        // dialog row.
        switch (iconType) {
            case BOTTOM_TEXT_TYPE_LEFT:
                back = ResourceHelp.getSelectDrawable(R.drawable.v5_popup_btn_first_normal_light,
                        R.drawable.v5_popup_btn_first_pressed_light, 0, ".9.png");
                break;
            case BOTTOM_TEXT_TYPE_MIDDLE:
                back = ResourceHelp.getSelectDrawable(R.drawable.v5_popup_btn_middle_normal_light,
                        R.drawable.v5_popup_btn_middle_pressed_light, 0, ".9.png");
                break;
            case BOTTOM_TEXT_TYPE_LAST:
                back = ResourceHelp.getSelectDrawable(R.drawable.v5_popup_btn_last_normal_light,
                        R.drawable.v5_popup_btn_last_pressed_light, 0, ".9.png");
                break;
            case BOTTOM_TEXT_TYPE_SINGLE:
                back = ResourceHelp
                        .getSelectDrawable(R.drawable.v5_popup_btn_single_normal_light,
                                R.drawable.v5_popup_btn_single_pressed_light, 0, ".9.png");
                break;
            default:
                break;
        }
        mTextView.setBackgroundDrawable(back);
        mTextView.setTextColor(ResourceHelp.getColor(R.color.button_color));
    }

    /**
     * 获取ICCID标识
     */
    public static String getICCID(Context context) {
        // Returns "" instead of null when the SIM serial is unavailable, and also when
        // TelephonyManager throws, for example a SecurityException when the phone-state permission
        // is missing.
        String strRet = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            strRet = telephonyManager.getSimSerialNumber();
            if (null == strRet) {
                strRet = "";
            }
        } catch (Exception e) {
        }
        return strRet;
    }

    /**
     * 获取15位IMSI标识
     */
    public static String getIMSI(Context context) {
        // Same empty-string fallback as getICCID, applied to the subscriber ID.
        String strRet = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            strRet = telephonyManager.getSubscriberId();
            if (null == strRet) {
                strRet = "";
            }
        } catch (Exception e) {
        }
        return strRet;
    }

    /**
     * 获取SIM卡号码
     */
    public static String getSIMCardNumber(Context context) {
        String strRet = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            strRet = telephonyManager.getLine1Number();
            if (null == strRet) {
                strRet = "";
            } else if (strRet.indexOf("+86") == 0) {
                strRet = strRet.substring(3);
            } else if (strRet.indexOf("86") == 0) {
                strRet = strRet.substring(2);
            }
        } catch (Exception e) {

        }
        return strRet;
    }

    /**
     * 获取GUID号码
     */
    public static String getGUID() {
        // A fresh random UUID on each call, unlike getPhoneGUID, which returns the same value for
        // the installation.
        return UUID.randomUUID().toString();
    }

    /**
     * Returns one identifier per installation. The static cache is filled from default
     * preferences, and a random UUID is created and committed only when the preference is empty
     * too. commit writes synchronously, so the value is stored before the method returns. On any
     * exception the cache is reset to empty, so the next call retries the load.
     */
    public static String getPhoneGUID(Context context) {
        try {
            if (mstrPhoneGUID.length() <= 0) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                mstrPhoneGUID = sharedPreferences.getString(PHONE_GUID, "");
                if (mstrPhoneGUID.length() <= 0) {
                    mstrPhoneGUID = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(PHONE_GUID, mstrPhoneGUID);
                    editor.commit();
                }
            }
        } catch (Exception e) {
            mstrPhoneGUID = "";
        }
        return mstrPhoneGUID;
    }

    /**
     * 发送短信
     */
    public static boolean sendSMS(String strNumber, String strMessage) {
        // True means only that sendTextMessage did not throw; with no sent or delivery
        // PendingIntent, the outcome of the actual transmission is never observed here.
        boolean bRet = false;
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(strNumber, null, strMessage, null, null);
            bRet = true;
        } catch (Exception e) {

        }
        return bRet;
    }

    /**
     * 从字节流解析int
     */
    public static int byteToInt(byte[] byData, int nOffset) {
        // Reads four bytes little-endian, lowest first: {0x01,0x02,0x03,0x04} at offset 0 gives
        // 0x04030201. Masking each byte with 0xff stops negative bytes from sign-extending. A null
        // array, or fewer than four bytes after nOffset, returns 0, which cannot be told apart
        // from a real zero.
        int nRet = 0;
        if (null != byData && byData.length >= (nOffset + 4)) {
            nRet += ((byData[nOffset + 3] & 0xff) << 24);
            nRet += ((byData[nOffset + 2] & 0xff) << 16);
            nRet += ((byData[nOffset + 1] & 0xff) << 8);
            nRet += (byData[nOffset + 0] & 0xff);
        }
        return nRet;
    }

    /**
     * 从字节流解析short
     */
    public static short byteToShort(byte[] byData, int nOffset) {
        // Little-endian two-byte read: {0x34,0x12} gives 0x1234. The compound += narrows the int
        // sum back to short, so {0xff,0xff} yields -1. A null or too-short array returns 0.
        short nRet = 0;
        if (null != byData && byData.length >= (nOffset + 2)) {
            nRet += ((byData[nOffset + 1] & 0xff) << 8);
            nRet += (byData[nOffset + 0] & 0xff);
        }
        return nRet;
    }

    /**
     * int转为4字节字节流
     */
    public static byte[] intToByte(int nData) {
        // Inverse of byteToInt: 0x12345678 becomes {0x78,0x56,0x34,0x12}, with the least
        // significant byte at index 0.
        byte[] byData = new byte[4];
        byData[3] = (byte) ((nData >> 24) & 0xff);
        byData[2] = (byte) ((nData >> 16) & 0xff);
        byData[1] = (byte) ((nData >> 8) & 0xff);
        byData[0] = (byte) ((nData) & 0xff);
        return byData;
    }

    /**
     * short转为2字节字节流
     */
    public static byte[] shortToByte(short nData) {
        // Inverse of byteToShort; the short is sign-widened before shifting and the 0xff masks
        // keep only the wanted byte, so -1 becomes {0xff,0xff}.
        byte[] byData = new byte[2];
        byData[1] = (byte) ((nData >> 8) & 0xff);
        byData[0] = (byte) ((nData) & 0xff);
        return byData;
    }

    /**
     * 判断是否更换SIM卡
     */
    public static boolean isNewSimCard(Context context) {
        // Starts as true, so a missing stored fingerprint, a failed read or a mismatch all count
        // as a new SIM; only a non-empty stored value equal to the current getSimCardInfo result
        // gives false.
        boolean bRet = true;
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String strSimCardInfo = sharedPreferences.getString(SIM_CARD_INFO, "");
            if (strSimCardInfo.length() > 0 && strSimCardInfo.equals(getSimCardInfo(context))) {
                bRet = false;
            }
        } catch (Exception e) {

        }
        return bRet;
    }

    /**
     * 获取SIM卡信息
     */
    public static String getSimCardInfo(Context context) {
        String strRet = "";
        // The fingerprint is ICCID, IMSI and line number joined with "|". Unless the SIM is in the
        // ready state it is empty, and isNewSimCard never treats an empty stored value as a match.
        if (TelephonyManager.SIM_STATE_READY == SimUtils.getSimState()) {
            strRet = getICCID(context) + "|" + getIMSI(context) + "|" + getSIMCardNumber(context);
        }
        return strRet;
    }

    /**
     * 保存SIM卡信息
     */
    public static void saveSimCardInfo(Context context) {
        // Stores the current fingerprint as the baseline for later isNewSimCard calls; saving
        // while the SIM is not ready stores "", so the next check reports a new SIM again.
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(SIM_CARD_INFO, getSimCardInfo(context));
            editor.commit();
        } catch (Exception e) {

        }
    }

    /**
     * 智能呼叫
     */
    public static int startCall(Context context, String strPhoneNumber) {
        // Returns 0 when the service is not bound or anything throws; otherwise it returns
        // whatever callPhoneIntelligent reports.
        int state = 0;
        // The analytics event is recorded before the attempt, so it is counted even when the
        // service is missing or the call fails.
        MobclickAgent.onEvent(context, "call_free");
        try {
            // The application context must be a DialerApplication; otherwise the cast throws, and
            // the catch turns that into a 0 result.
            DialerApplication mApplication = (DialerApplication) context.getApplicationContext();
            INetService mINetService = mApplication.getService();
            if (null != mINetService) {
                state = mINetService.callPhoneIntelligent(strPhoneNumber);
            }
        } catch (Exception e) {
            Log.d("test", "[startCall] error");
        }
        return state;
    }

    /**
     * 取消预处理事件流
     */
    public static int cancelPreProcessCallFlow(Context context) {
        // Mirrors startCall without the analytics event: 0 when the service is missing or throws,
        // else the service's own result.
        int state = 0;
        try {
            DialerApplication mApplication = (DialerApplication) context.getApplicationContext();
            INetService mINetService = mApplication.getService();
            if (null != mINetService) {
                state = mINetService.cancelCallPhoneIntelligent();
            }
        } catch (Exception e) {
            Log.d("test", "[cancelPreProcessCallFlow] error");
        }
        return state;
    }

    /**
     * 获取好友在线状态
     */
    public static int getOnlineStatus(Context context, long contactId) {
        int nState = STATE_OFFLINE;
        // A null context or a negative ID goes straight to STATE_OFFLINE without touching the
        // service.
        if (context == null || contactId < 0) {
            return STATE_OFFLINE;
        }
        try {
            DialerApplication mApplication = (DialerApplication) context.getApplicationContext();
            INetService mINetService = mApplication.getService();
            if (null != mINetService) {
                // The long ID is narrowed to int for the service, so IDs above Integer.MAX_VALUE
                // wrap around.
                nState = mINetService.getContactIdState((int) contactId);
            }
        } catch (Exception e) {

        }
        // Collapses every non-offline state to 1, so callers see only 1 or STATE_OFFLINE (2); a
        // missing service or an exception leaves STATE_OFFLINE.
        if (STATE_OFFLINE != nState) {
            nState = 1;
        }
        return nState;
    }

    /**
     * 获取电话号码在线状态
     */
    public static int getOnlineStatus(Context context, String phoneNumber) {
        int nState = STATE_OFFLINE;
        if (context == null || phoneNumber == null || phoneNumber.length() == 0) {
            return STATE_OFFLINE;
        }
        try {
            DialerApplication mApplication = (DialerApplication) context.getApplicationContext();
            INetService mINetService = mApplication.getService();
            if (null != mINetService) {
                // Service states 0 and STATE_NOTREGISTERED are kept and everything else becomes
                // offline; the step below then turns both kept values into 1, so 0 → 1, 1 → 1 and
                // 3 → 2.
                switch (mINetService.getPhoneNumberState(phoneNumber)) {
                    case 0:
                        nState = 0;
                        break;
                    case STATE_NOTREGISTERED:
                        nState = STATE_NOTREGISTERED;
                        break;
                    default:
                        nState = STATE_OFFLINE;
                        break;
                }
            }
        } catch (Exception e) {

        }
        if (STATE_OFFLINE != nState) {
            nState = 1;
        }
        return nState;
    }

    /**
     * 格式化时间
     */
    private static SimpleDateFormat dateFormatTime = new SimpleDateFormat("HH:mm");
    /**
     * The shared formatters are built once at class load with the default locale and time zone;
     * formetTime picks one of the three by how far the timestamp lies from now.
     */
    private static SimpleDateFormat dateFormatMonth = new SimpleDateFormat("MM-dd HH:mm");
    private static SimpleDateFormat dateFormatYear = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Picks the shortest label by comparing calendar fields, not elapsed time. The same day of the
     * same year gives "HH:mm", the previous day-of-year gives the localized yesterday string with
     * the time, other days that year give "MM-dd HH:mm", and other years the full date. So 23:59
     * yesterday and 00:01 today are a day apart.
     */
    public static String formetTime(Resources mResources, long time) {
        Calendar nowCalendar = Calendar.getInstance();
        Calendar mmsCalendar = Calendar.getInstance();
        Date mmsDate = new Date(time);
        mmsCalendar.setTime(mmsDate);
        if (nowCalendar.get(Calendar.YEAR) == mmsCalendar.get(Calendar.YEAR)) {
            if (nowCalendar.get(Calendar.DAY_OF_YEAR) == mmsCalendar.get(Calendar.DAY_OF_YEAR)) {
                return dateFormatTime.format(mmsDate);
            } else if ((nowCalendar.get(Calendar.DAY_OF_YEAR) == mmsCalendar.get(Calendar.DAY_OF_YEAR) + 1)) {
                return mResources.getString(R.string.yesterday,
                        dateFormatTime.format(mmsDate));
            } else {
                return dateFormatMonth.format(mmsDate);
            }
        } else {
            return dateFormatYear.format(mmsDate);
        }
    }

    /**
     * Time of day only, in the default zone, with no date part.
     */
    public static String formetTimeOnly(long time) {
        Date mmsDate = new Date(time);
        return dateFormatTime.format(mmsDate);
    }

    public static String formatDateTime(long time) {
        Date mmsDate = new Date(time);
        return dateFormatYear.format(mmsDate);
    }

    /**
     * 获取所有好友ID
     */
    public static long[] getAllFriendIds() {
        // Returns null, not an empty array, when the service is not bound or the call throws, so
        // callers need a null check before iterating.
        long[] lRet = null;
        try {
            DialerApplication mApplication = (DialerApplication) DialerApplication.getApplication().getApplicationContext();
            INetService mINetService = mApplication.getService();
            if (null != mINetService) {
                lRet = mINetService.getAllContactId();
            } else {
                lRet = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            lRet = null;
        }
        return lRet;
    }
    /**获取通话记录*/
    public static CallLogUtils getLastCallLog(Context context,String number){
    	// Queries the system call log for rows whose number equals the argument exactly, sorted by
    	// date ascending, so moveToLast lands on the most recent call. Columns are read by
    	// position from CallLogQuery._PROJECTION: 0 as the row ID, 2 as the date, 3 as the
    	// duration and 4 as the type. It returns null when no row matches, so a number stored with
    	// different formatting such as dashes is not found.
    	Uri uri = Uri.parse("content://call_log/calls");
    	CallLogUtils callLog=new CallLogUtils();
    	CharSequence date;
    	long  calldate;
    	int tpye;
    	long duration;
    	long id ;
    	boolean isnet;
    	ContentResolver resolver =context.getContentResolver();
    	// String.valueOf turns a null number into the text "null" rather than passing a null
    	// argument.
    	Cursor callCursor = resolver.query(uri, CallLogQuery._PROJECTION, "number = ?", new String[]{String.valueOf(number)},CallLog.Calls.DATE);  
    	try {
    	if(callCursor != null && callCursor.moveToLast()){
        	tpye = callCursor.getInt(4);
        	calldate = callCursor.getLong(2);
        	duration = callCursor.getLong(3);
        	id = callCursor.getLong(0);
        	// The row ID is looked up in the app's own table to tell network calls from ordinary
        	// ones; the flag is kept on the result for the caller.
        	isnet = isNetCallLog(context,id);
        	// Start and end are the same instant, so the range formatter prints a single moment
        	// with weekday, date, year and time in the device locale.
        	date = DateUtils.formatDateRange(context, calldate, calldate, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        	Log.d("TAG", "type"+tpye+"date "+date+"duration"+duration);
        	callLog.setType(tpye);
	        callLog.setCallLog(date.toString());
	        callLog.setDuration(duration);
	        callLog.setIsnetcall(isnet);
    	}else {
    		callLog = null;
		}
    	} finally {
    		// The cursor is closed on every path, including when a read above throws.
    		if (callCursor != null) {
    			callCursor.close();
    		}
    	}
    	return callLog;
    }
    
    /**
     * 获取系统语言
     */
    public static String getSystemLanguage() {
        // Language code from the app's current configuration, such as "zh" or "en".
        return getApplication().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * 获取屏幕尺寸
     */
    public static String getScreenSize() {
        int nScreenWidth = 0, nScreenHeight = 0;
        DisplayMetrics displayMetrics = getApplication().getResources()
                .getDisplayMetrics();
        nScreenWidth = displayMetrics.widthPixels;
        nScreenHeight = displayMetrics.heightPixels;
        // Height comes first: a display 1080 wide and 1920 high gives "1920x1080", following the
        // current orientation.
        return nScreenHeight + "x" + nScreenWidth;
    }

    /**
     * 保存XML文件
     */
    public static boolean saveXml(String strFile, String strXml) {
        boolean bRet = false;
        try {
            // Creates or truncates the file and writes the string in the platform default charset;
            // any I/O failure returns false.
            FileOutputStream fileOutputStream = new FileOutputStream(
                    strFile);
            fileOutputStream.write(strXml.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
            bRet = true;

        } catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 保存数据到文件
     */
    public static boolean saveFile(String strFile, byte byData) {
        boolean bRet = false;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(
                    strFile);
            // Replaces the file's contents with the single byte passed in;
            // FileOutputStream.write(int) writes its low eight bits.
            fileOutputStream.write(byData);
            fileOutputStream.flush();
            fileOutputStream.close();
            bRet = true;

        } catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 获取短信拒接列表
     */
    public static ArrayList<InCallActivity.Sms_Refuse> getSmsRefuseList(Context context) {
        Uri uri = Uri
                .parse("content://com.galtedex.coshipdialer.information/call_refuse");
        // Reads every refuse-message row from the app's information provider; the third column is
        // text and is parsed into the int sort key.
        String[] projection = new String[]{"content", "value", "sortKey"};
        ArrayList<InCallActivity.Sms_Refuse> refuseList = new ArrayList<InCallActivity.Sms_Refuse>();
        Cursor cursor = context.getContentResolver().query(uri, projection,
                null, null, null);
        try {
            // A null cursor throws here and is caught, giving an empty list; a non-numeric sort
            // key also ends the loop through the catch, keeping only the rows read before it.
            while (cursor.moveToNext()) {
                String content = cursor.getString(0);
                String url = cursor.getString(1);
                String time = cursor.getString(2);
                int sortKey = Integer.parseInt(time);
                InCallActivity.Sms_Refuse sms_refuse = new InCallActivity.Sms_Refuse(content, url, sortKey);
                refuseList.add(sms_refuse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d("refuseList", "size" + refuseList.size());
        return refuseList;
    }

    /**
     * Resolves the application through DialerApplication's static accessor, so helpers without a
     * Context parameter can still reach resources.
     */
    private static DialerApplication getApplication() {
        return (DialerApplication) DialerApplication.getApplication()
                .getApplicationContext();
    }

    /**
     * 根据电话号码获取电话归属地
     */
    public static String queryNumberOwn(String numberOrigin, Context context) {
        // Strips common separators, so "(010) 1234-5678" becomes "01012345678" before the length
        // rules below; a leading + is kept.
        if (numberOrigin != null) {
            numberOrigin = numberOrigin.replace("-", "").replace("(", "").replace(")", "").replace(".", "").replace("/", "").replace(" ", "");
        }
        String numberOwn = null;
        if (TextUtils.isEmpty(numberOrigin)) {
            numberOwn = context.getString(R.string.unknown);
        } else {
            String number;
            // Reduces the number to at most 11 characters: a 12-character number not starting with
            // 0 loses its first character, and anything longer keeps its last 11, so
            // "+8613812345678" (14 characters) becomes "13812345678".
            if (numberOrigin.length() == 12 && !numberOrigin.startsWith("0")) {
                number = numberOrigin.substring(1);
            } else if (numberOrigin.length() > 12) {
                number = numberOrigin.substring(numberOrigin.length() - 11);
            } else {
                number = numberOrigin;
            }
            // The lookup key is a prefix. Numbers starting 01 or 02 keep three digits
            // ("01012345678" gives "010"), other 0-prefixed numbers keep four ("05711234567" gives
            // "0571"), and mobiles keep seven ("13812345678" gives "1381234"). A 0-prefixed number
            // shorter than four is used whole.
            if (number.startsWith("0")) {// 长途电话
                if ((!number.startsWith("01") || number.length() < 3)
                        && (!number.startsWith("02") || number.length() < 3)) {// 非直辖市
                    if (number.length() >= 4) {
                        number = number.substring(0, 4);
                    }
                } else {// 直辖市
                    number = number.substring(0, 3);
                }
            } else if (number.length() > 7) {// 国内手机
                number = number.substring(0, 7);
            }
            // Queries the app's location provider with the prefix as the single selection
            // argument; column 1 is read as the province and column 2 as the city.
            Uri uri = Uri.parse("content://com.galtedex.coshipdialer");
            String[] projection = new String[]{"number", "Province", "city"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection,
                        "number", new String[]{number}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String province = cursor.getString(1);
                        String city = cursor.getString(2);
                        // Joins without a separator and avoids doubling: equal values are returned
                        // once, an empty side yields the other, and otherwise the province is
                        // followed by the city.
                        if (TextUtils.equals(province, city)) {
                            numberOwn = province;
                        } else {
                            if (TextUtils.isEmpty(province)) {
                                numberOwn = city;
                            } else if (TextUtils.isEmpty(city)) {
                                numberOwn = province;
                            } else {
                                numberOwn = province + city;
                            }
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("TAG", "=queryNumberOwn(),number:[" + number + "],Exception:[" + e + "]");
            }
            // No row, empty columns or an exception all fall back to the localized unknown string,
            // so the result is never null.
            if (numberOwn == null || TextUtils.isEmpty(numberOwn)) {
                numberOwn = context.getString(R.string.unknown);
            }
        }
        return numberOwn;

    }

    /**
     * 根据电话号码获取电话归属地
     */
    public static String queryNumberOwnToCity(String numberOrigin, Context context) {
        // Same normalisation, prefix rules and provider query as queryNumberOwn, but only the city
        // column is used. Empty input still returns the localized unknown string, while a failed
        // or empty lookup returns "".
        if (numberOrigin != null) {
            numberOrigin = numberOrigin.replace("-", "").replace("(", "").replace(")", "").replace(".", "").replace("/", "").replace(" ", "");
        }
        String numberOwn = null;
        if (TextUtils.isEmpty(numberOrigin)) {
            numberOwn = context.getString(R.string.unknown);
        } else {
            String number;
            if (numberOrigin.length() == 12 && !numberOrigin.startsWith("0")) {
                number = numberOrigin.substring(1);
            } else if (numberOrigin.length() > 12) {
                number = numberOrigin.substring(numberOrigin.length() - 11);
            } else {
                number = numberOrigin;
            }
            if (number.startsWith("0")) {// 长途电话
                if ((!number.startsWith("01") || number.length() < 3)
                        && (!number.startsWith("02") || number.length() < 3)) {// 非直辖市
                    if (number.length() >= 4) {
                        number = number.substring(0, 4);
                    }
                } else {// 直辖市
                    number = number.substring(0, 3);
                }
            } else if (number.length() > 7) {// 国内手机
                number = number.substring(0, 7);
            }
            Uri uri = Uri.parse("content://com.galtedex.coshipdialer");
            String[] projection = new String[]{"number", "Province", "city"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection,
                        "number", new String[]{number}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String city = cursor.getString(2);
                        numberOwn = city;
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("TAG", "=queryNumberOwn(),number:[" + number + "],Exception:[" + e + "]");
            }
            if (numberOwn == null || TextUtils.isEmpty(numberOwn)) {
                numberOwn = "";
            }
        }
        return numberOwn;

    }

    /**
     * 系统UTC时间转换成本地时区时间
     *
     * @return 本地时间
     */
    public static long utcToLocal(long lTime) {
        long lRet = 0;
        try {
            Calendar calendar = Calendar.getInstance();
            // Adds the zone and daylight offsets in force now, not at lTime; in UTC+8 with no
            // daylight saving this adds 28,800,000 ms. On failure the current clock time is
            // returned instead.
            int nZoneOffset = calendar.get(java.util.Calendar.ZONE_OFFSET);
            int nDstOffset = calendar.get(java.util.Calendar.DST_OFFSET);
            lRet = lTime + nZoneOffset + nDstOffset;
        } catch (Exception e) {
            lRet = System.currentTimeMillis();
            e.printStackTrace();
        }
        return lRet;
    }

    /**
     * Maps a call log type to its icon, taking the network-call variant when isNet is set; any
     * other type, such as voicemail or rejected, gets the ordinary incoming icon regardless of
     * isNet.
     */
    public static int setTypeImage(int type, boolean isNet) {
        int drawableres;
        switch (type) {
            case Calls.INCOMING_TYPE:
                drawableres = isNet ? R.drawable.net_call_incoming_holo_dark
                        : R.drawable.ic_call_incoming_holo_dark;
                break;
            case Calls.OUTGOING_TYPE:
                drawableres = isNet ? R.drawable.net_call_outgoing_holo_dark
                        : R.drawable.ic_call_outgoing_holo_dark;
                break;
            case Calls.MISSED_TYPE:
                drawableres = isNet ? R.drawable.net_call_missed_holo_dark
                        : R.drawable.ic_call_missed_holo_dark;
                break;
            default:
                drawableres = R.drawable.ic_call_incoming_holo_dark;
                break;
        }
        return drawableres;
    }

    /**
     * 从电话号码取出有效号码
     */
    public static String getValidPhoneNumber(String strPhoneNumber) {
        String strRet = "";
        try {
            if (TextUtils.isEmpty(strPhoneNumber)) {
                return strRet;
            }
            // Splitting on every non-digit and joining the pieces keeps digits only: "+86
            // 138-1234-5678" becomes "8613812345678" and then "13812345678". Input with no digits
            // splits into an empty array, so the result stays "". Any digit string starting with
            // 86 loses it, whatever its length.
            String[] strValue = strPhoneNumber.split("\\D");
            if (null != strValue && strValue.length >= 1) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < strValue.length; i++) {
                    stringBuffer.append(strValue[i]);
                }
                strRet = stringBuffer.toString();
                if (strRet.indexOf("86") == 0) {
                    strRet = strRet.substring(2);
                }
            }
        } catch (Exception e) {
            strRet = "";
        }
        return strRet;
    }

    /**
     * 将拨打的电话号码转化成有效号码
     */
    public static String getValidCallNumber(String strCallNumber) {
        String strRet = "";
        try {
            if (TextUtils.isEmpty(strCallNumber)) {
                return strRet;
            }
            // Same digits-only step as getValidPhoneNumber, but 86 is stripped only from results
            // of 13 or more digits: "8613812345678" gives "13812345678", while "8612345" is kept
            // as is.
            String[] strValue = strCallNumber.split("\\D");
            if (null != strValue && strValue.length >= 1) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < strValue.length; i++) {
                    stringBuffer.append(strValue[i]);
                }
                strRet = stringBuffer.toString();
            }
            //大于13位去掉前面的"86"
            if (strRet.length() >= 13) {
                if (strRet.indexOf("86") == 0) {
                    strRet = strRet.substring(2);
                }
            }

        } catch (Exception e) {
            strRet = "";
        }
        return strRet;
    }

    /**
     * 从字符串中取出数字
     */
    public static long stringToNumber(String strNumber) {
        String strRet = "";
        // Returns -1 for empty input, for input with no digits, and when the digits overflow a
        // long; "tel: 0755-123" gives 755123 because the leading zero is lost in the number.
        long lRet = -1;
        try {
            if (TextUtils.isEmpty(strNumber)) {
                return lRet;
            }
            String[] strValue = strNumber.split("\\D");
            if (null != strValue && strValue.length >= 1) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < strValue.length; i++) {
                    stringBuffer.append(strValue[i]);
                }
                strRet = stringBuffer.toString();
            }
        } catch (Exception e) {
            return lRet;
        }
        try {
            lRet = Long.valueOf(strRet);
        } catch (Exception e) {

        }
        return lRet;
    }

    public static long getContactIdByNumber(Context context, String number) {
        Cursor c = null;
        long contactId = -1;
        try {
            // Matches the raw data1 value of phone rows exactly, so "138 1234 5678" and
            // "13812345678" are different keys; it returns the contact ID of the first match, or
            // -1.
            c = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, "data1 = ?", new String[]{number}, null);
            if (c != null && c.moveToFirst()) {
                contactId = c.getLong(c.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
            }
        } catch (Exception e) {
            Log.e(TAG, "getContactId error:", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contactId;
    }

    public static boolean isNetCallLog(Context context, long id) {
        Cursor c = null;
        long calllog_id;
        boolean isnetcall = false;
        try {
            // True when at least one row in the UserInfoEdit table carries this call log ID;
            // errors and missing rows both give false.
            c = context.getContentResolver().query(UserInfoEdit.infoUri, null, "calllog_id = ?", new String[]{id + ""}, null);
            if (c != null && c.moveToFirst()) {
                calllog_id = c.getLong(0);
                isnetcall = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "getContactId error:", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isnetcall;
    }

    /**
     * 联系人搜索，高亮显示搜索结果
     *
     * @param textView
     * @param displayName
     * @param searchString
     */
    public static void setHightLightText(TextView textView, String displayName,
            String searchString) {
        // Finds the range of displayName that the search matched and paints it red. Both strings
        // are first turned into pinyin, and start and end end up as character positions in the
        // name. start stays -1 when nothing matched, which leaves the text unstyled.
        int start = -1;
        int end = -1;
        try {
            String pinYin = FastCharLoad.getFullNamePinYin(displayName);
            searchString = FastCharLoad.getFullNamePinYin(searchString);
            searchString = searchString.replaceAll(" ", "").toUpperCase();
            String[] namePinyin = pinYin.split(" ");
            pinYin = pinYin.replaceAll(" ", "");

            // Initials are taken from syllable element 1 onward, and element 0 is skipped. If
            // those elements are ZHANG and SAN, the initials are "ZS", and a search of "S" gives
            // start 1 and end 2, highlighting the second character.
            StringBuilder firstChars = new StringBuilder();
            for (int i = 1; i < namePinyin.length; i++) {
                firstChars = firstChars.append(namePinyin[i].charAt(0));
            }
            start = firstChars.indexOf(searchString);
            if (start >= 0) {
                end = start + searchString.length();
            }
            int first = pinYin.trim().indexOf(searchString);
            // When the initials do not match but the joined pinyin contains the search, syllables
            // are removed from the front until the search sits at position 0, and that count sets
            // start.
            if (start < 0 && first >= 0) {
                for (int i = 1; i < namePinyin.length; i++) {
                    if (pinYin.trim().indexOf(searchString) == 0) {
                        start = i - 1;
                        pinYin = pinYin.replace(searchString, "");
                        break;
                    }
                    if (start < 0) {
                        pinYin = pinYin.replaceFirst(namePinyin[i], "");
                    }
                }
                String lastPinYin = "";
                // The pinyin left after removing the search is matched against a suffix built from
                // the last syllables backwards, which finds the syllable where the match ends; if
                // nothing is left, the match runs to the last syllable.
                if (pinYin.length() > 0) {
                    for (int i = namePinyin.length - 1; i > 0; i--) {
                        lastPinYin = namePinyin[i] + lastPinYin;
                        int lastIndex = lastPinYin.indexOf(pinYin);
                        if (lastIndex >= 0) {
                            if (lastIndex == 0) {
                                end = i - 1;
                                break;
                            } else {
                                end = i;
                                break;
                            }
                        }
                    }
                } else {
                    end = namePinyin.length - 1;
                }

            }

            String allString = displayName.replaceAll(" ", "");
            // When the name contains spaces, start and end were counted without them, so each is
            // moved right by the number of spaces before it in displayName.
            if (allString.length() != displayName.length()) {

                String startString = allString.substring(0, start + 1);

                String endString = allString.substring(0, end + 1);
                String replaceString = displayName;

                for (int i = 0; i < displayName.length(); i++) {
                    replaceString = replaceString.replaceFirst(" ", "");
                    if (replaceString.indexOf(startString) == 0) {
                        start = start + i + 1;
                    }
                    if (replaceString.indexOf(endString) == 0) {
                        end = end + i + 1;
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        if (searchString != null && searchString.length() > 0) {

            try {

                // The span is set on the trimmed name; a range that does not fit the text, such as
                // end still -1, throws, and the catch shows the plain name instead.
                SpannableStringBuilder styleString = new SpannableStringBuilder(
                        displayName.trim());
                if (start >= 0) {

                    styleString.setSpan(
                            new ForegroundColorSpan(0xFFFF0000), start,
                            end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
                textView.setText(styleString);
            } catch (Exception e) {
                e.printStackTrace();

                textView.setText(displayName);
            }
        } else {
            textView.setText(displayName);
        }

    }

    /**
     * Build fields describing the device: model name here, then Android release string and brand
     * below.
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    ;

    public static String getPlatformVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    ;

    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    /* 号码前面补齐 */
    public static String initPhoneNumber(String number) {
        // Numbers of 10 characters or fewer get a fixed 12-digit prefix, so "12345" becomes 17
        // characters; null and longer numbers come back unchanged.
        if (number != null && number.length() <= 10) {
            return "034503450345" + number;
        }
        return number;
    }

    /**
     * 通过accountid查询对应广告
     *
     * @param account
     * @param ctx
     * @return name 广告语
     */
    public static String findAdvData(String account, Context ctx) {
        // Reads the name column of the accountcontactinfo row whose _id equals account. An empty
        // or missing name, a null cursor caught as an exception, or any other error returns the
        // account string itself.
        String name = null;
        Uri urit = Uri
                .parse("content://com.galtedex.coshipdialer.provider.DialerDatabase/accountcontactinfo");
        String[] projection = new String[]{
                "_id",
                "name",
        };
        Cursor cur = null;
        try {
            String selection = "_id=?";
            String[] selectionArgs = {account};
            cur = ctx.getContentResolver().query(urit, projection, selection,
                    selectionArgs, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                name = cur.getString(1);
            } else {
                Log.d("Utils", "====no findadvdata ==");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return TextUtils.isEmpty(name) ? account : name;
    }

    public static void startCallActivity(Context context, String number) {

        Intent intent = new Intent(context, InCallActivity.class);
        intent.putExtra("VideoEnabled", false);//无视频
        intent.putExtra("number", number);
        // The intent is started from the MainActivity instance rather than the given context, so
        // the result returns to MainActivity under CALL_ACTIVITY; the context only supplies the
        // package for the component.
        MainActivity.instance().startActivityForResult(intent, MainActivity.CALL_ACTIVITY);

    }
	 /*drawable转Bitmap*/
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // 取 drawable 的宽高
        int w = drawable.getIntrinsicWidth();
        // Uses the drawable's intrinsic size. Drawables without one report -1 and createBitmap
        // rejects sizes below 1, so such drawables make this method throw. Opaque drawables get
        // RGB_565 with no alpha at two bytes per pixel; all others get ARGB_8888 to keep
        // transparency.
        int h = drawable.getIntrinsicHeight();

        // 取 drawable 的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        // 建立对应 bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // 建立对应 bitmap 的画布
        Canvas canvas = new Canvas(bitmap);
        // setBounds makes the drawable fill exactly the new bitmap; without it, draw would use
        // whatever bounds the drawable already had.
        drawable.setBounds(0, 0, w, h);
        // 把 drawable 内容画到画布中
        drawable.draw(canvas);
        return bitmap;
    }
}
