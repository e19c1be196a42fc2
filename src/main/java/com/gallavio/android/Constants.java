/*
 * Holds process-wide settings and shared state as static members: server hosts, URLs composed from
 * them, preference keys, intent action strings, notification IDs, counters, status flags and
 * references to the context, activities, alarm and dialog objects. Other classes read and assign
 * these fields directly, so each value is shared by all callers in the process, while the composed
 * URLs are fixed when the class is first initialized.
 */
package com.gallavio.android;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.settings.SettingsAdvert;
import com.gallavio.android.activities.AndroidHomeScreen;
import com.gallavio.android.activities.AndroidLoginScreen;

import java.util.ArrayList;

public class Constants {

    /**
     * Non-final, but the URLs below copy its value during class initialization, so assigning a new
     * host later leaves ORDER_INFO_URL unchanged.
     */
    public static String DOMAIN_NAME = "web.service.example";
    public static String DOMAIN_NAME_PAY="pay.service.example";
    public static String DOMIN_NAME_ = "www.service.example";
    public static String unionServer = "203.0.113.10";
    /**
     * Concatenated from unionServer at class initialization; later changes to unionServer are not
     * reflected here.
     */
    public static final String TN_URL_01 = " http://" + unionServer + "/ecallpay/purchaseUnionPay";
    /**
     * Paired with UNION_FAIL_MAX_COUNT of 3; as a mutable static it returns to zero only when the
     * class is loaded again.
     */
    public static int UNION_FAIL_COUNT =  0;
    public static final int UNION_FAIL_MAX_COUNT  = 3;
    public final static String CALL_IMAGE_SERVER_URL = "";
    public final static String ORDER_SERVER_URL = "http://"+DOMAIN_NAME_PAY+"/ecallpay/alipaynotifycb";
    public final static String ORDER_VALIDATE_URL = "";
    public final static String mMode = "01";
    public final static int ORDER_SUBMIT_MAX_TIMES = 3;
    public final static String ORDER_SERVER_URL_ALIPAY = "http://"+DOMAIN_NAME_PAY+"/ecallpay/getOrderFromPhone";
    public final static String ORDER_INFO_URL = "http://"+DOMAIN_NAME+"/web/wap/getgoodsinfo.php";
    public static int currentTimes = -1;
    /**
     * Both alarm values are in milliseconds: 60*1000 = 60000, one minute each.
     */
    public final static long PAY_SUCCESS_ALARM_INTERVAL = 60*1000;
    public final static long PAY_SUCCESS_ALARM_ACTTIMES = 1*60*1000;
    public static String userName = "guest";
    public static String userPassword = "guest";
    /**
     * Host and port shared by serverUrl and getCountUrl; being private, it is read only while
     * those two are initialized.
     */
    private static String webSet = "sync.service.example:8090";
    public static String serverUrl = "http://"+webSet+"/gallavio/ds";
    /**
     * Ends with the userid parameter, so callers append the user id to complete the query.
     */
    public static String getCountUrl = "http://"+webSet+"/gallavio/register?methodName=countUserContact&&userid=";

    public static String syncml_setting_share_name = "syncml_setting_share_name";
    public static String spase_time = "spase_time";
    public static String HAVE_LOGIN = "have_login";

    public static String debug_tag="syncml_view_dubug";

    public static String ACTION_SYNCML_AUTO = "action.syncml.auto";

    public static String LOGIN_ACTION="com.galtedex.ecall.login.action";
    public static String START_SYNCMl_ACTION="com.galtedex.start.syncml";

    public static String KEY_CHECKIMPORTE_END = "accounts_imported_end";
    public static String AUTO_SYNCML_ACTION = "com.galtedex.auto.syncml";


    public static boolean CONTACT_ISSAVING = false;
    public static boolean SYNCML_GOING = false;
    public static boolean autoSyncmlGoing = false;
    public static boolean downSyncmlGoing =false;
    public static boolean isSyncml_Wait_For_Import = false;
    public static boolean isSyncml_Wait_For_ContactChangeService = false;
    public static boolean isImported = false;
    public static boolean can_brodcase  =  true;
    public static boolean waitHelpPage = false;
    public static boolean BaseFragmentActivity = false;
    public static boolean DialogIsShowing = false;
    public static boolean isLogining = false;
    public static boolean PIC_ISCLICKED = false;
    public static boolean selectContacts = false;


    /**
     * Null until other code assigns it, so readers must check before use.
     */
    public static Context context = null;
    public static SharedPreferences sharedPre = null;
    public static AndroidLoginScreen androidLoginScreen =null;
    public static AndroidHomeScreen androidHomeScreen = null;

    public static AlarmManager am = null;
    public static PendingIntent pendingIntent = null;
    public static MainActivity mainActivity;
    public static AlertDialog mAlertDialog = null;
    public static SettingsAdvert settingsAdvert = null;

    /**
     * The two settings views get negative IDs, -100 and -101, distinct from each other.
     */
    public static int SyncModeSettingViewId = -100;


    public static int SyncIntervallSettingViewId = -101;

    public static int syncmlTotalCount = 0;
    public static int updateImportedItemsCount = 0 ;
    public static int LOCAL_CONTANCT_COUNT = 0;
    public static int SERVER_CONTANCT_COUNT = 0;

    /**
     * Distinct notification IDs 121 to 123, so posting one notification does not replace another.
     */
    public static int SYNCML_LOGIN_NOTICFIATION_ID = 121;
    public static int SYNCML_GOING_NOTICFIATION_ID = 122;
    public static int MESSAGE_FAIL_NOTICFICATION = 123;

    public static long contactId = 0;

    public static boolean MY_TYPE = false;


    /**
     * A single list created at class load and shared by every reader; the field is not final, yet
     * nothing here reassigns it.
     */
    public static ArrayList<String> mserverid = new ArrayList<String>();

    public static boolean syncing = false;

    public static boolean ChangeStyle = false;

    public static boolean sync_login = false;

    public static boolean supportphoto = true;

    public static boolean has_sync_one = false;
}
