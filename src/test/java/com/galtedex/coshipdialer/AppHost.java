package com.galtedex.coshipdialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.net.NetCommon;
import com.galtedex.coshipdialer.net.NetLogin;
import com.galtedex.coshipdialer.net.NetPacket;
import com.galtedex.coshipdialer.net.NetPacketBuild;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.gallavio.android.Constants;

import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.server.AppServer;

/**
 * The host's part of a run under Robolectric: the app's server stand-in on this machine with the
 * app pointed at it, the service that Android would create when the app binds it, the activity
 * that Android would start next, and PNGs of the screens under target/screens.
 */
public final class AppHost {
    /** The number of the device's SIM card. */
    public static final String PHONE_NUMBER = "13800138000";

    private AppHost() {
    }

    /**
     * The app's Application as the host starts it (robolectric.properties). The graphics runtime
     * sets up its JNI class references on first use, and two of the app's threads doing that at
     * once abort the JVM ("JniConstants: Class not found"): the host uses them once on the test's
     * own thread before the app starts.
     */
    public static class HostApplication extends DialerApplication {
        @Override
        public void onCreate() {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
            super.onCreate();
        }
    }

    /**
     * Robolectric's own AsyncQueryHandler answers a query before startQuery returns; Android runs
     * it on a worker thread and answers later on the caller's looper, as the app's code expects.
     * This shadow leaves the platform's class to do that.
     */
    @Implements(AsyncQueryHandler.class)
    public static class PlatformAsyncQueryHandler {
    }

    /**
     * The phone's SMS service (registered for every run in robolectric.properties). Robolectric's
     * SmsManager has none to name the subscription a message goes out on (divideMessage asks for
     * it): the SIM's default subscription answers, as on a phone with one SIM. A text handed to
     * it is kept as ShadowSmsManager keeps it, and the radio then reports each part as Android
     * does, on the main thread: sent, or RESULT_ERROR_RADIO_OFF while airplane mode is on.
     */
    @Implements(SmsManager.class)
    public static class SimSmsManager extends ShadowSmsManager {
        @Implementation
        protected int getSubscriptionId() {
            return SubscriptionManager.getDefaultSmsSubscriptionId();
        }

        @Implementation
        @Override
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent) {
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            report(Collections.singletonList(sentIntent));
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
                ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
            super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
            report(sentIntents);
        }

        private static void report(List<PendingIntent> sentIntents) {
            Application app = RuntimeEnvironment.getApplication();
            int result = Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0
                    ? SmsManager.RESULT_ERROR_RADIO_OFF : Activity.RESULT_OK;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (PendingIntent sent : sentIntents == null ? Collections.<PendingIntent>emptyList() : sentIntents) {
                    try {
                        if (sent != null) {
                            sent.send(app, result, null);
                        }
                    } catch (PendingIntent.CanceledException e) {
                        // the app no longer waits for this report
                    }
                }
            });
        }
    }

    /**
     * The system's screen that asks the user to make the app the phone's SMS app, which the user
     * accepts: the app the asking activity started for it gets the SMS role (and with it the
     * phone's message store), and the activity hears RESULT_OK.
     */
    public static void acceptSmsRoleRequest(Activity asking) {
        ShadowActivity.IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
        if (request == null || !RoleManager.ACTION_REQUEST_ROLE.equals(request.intent.getAction())
                || !RoleManager.ROLE_SMS.equals(request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))) {
            throw new AssertionError("the app didn't ask for the SMS role: " + (request == null ? null : request.intent));
        }
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, asking.getPackageName(), Process.myUserHandle());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(asking.getPackageName());
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    private static NetworkInfo lostNetwork;

    /**
     * The device loses (false) or gets back (true) its data network; Android tells the apps with
     * CONNECTIVITY_ACTION.
     */
    public static void setNetworkConnected(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        if (!connected) {
            lostNetwork = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(connected ? lostNetwork : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone's mobile data with its MMS network (registered for every run in
     * robolectric.properties). As on a phone, a request for the enableMMS feature answers 1 (the
     * MMS network is being brought up) and CONNECTIVITY_ACTION then tells of it connected; while
     * it is up a request answers 0 (already active); stopping the feature takes it down.
     */
    @Implements(ConnectivityManager.class)
    public static class MobileNetwork extends ShadowConnectivityManager {
        private static boolean mmsUp;

        @Implementation
        @Override
        protected NetworkInfo getNetworkInfo(int networkType) {
            return networkType == ConnectivityManager.TYPE_MOBILE_MMS ? mms() : super.getNetworkInfo(networkType);
        }

        @Implementation
        protected int startUsingNetworkFeature(int networkType, String feature) {
            if (networkType != ConnectivityManager.TYPE_MOBILE || !"enableMMS".equals(feature)) {
                return 3; // the request failed: no such feature
            }
            if (mmsUp) {
                return 0;
            }
            mmsUp = true;
            Application app = RuntimeEnvironment.getApplication();
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(
                    new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mms())));
            return 1;
        }

        @Implementation
        protected int stopUsingNetworkFeature(int networkType, String feature) {
            mmsUp = false;
            return 1;
        }

        private static NetworkInfo mms() {
            NetworkInfo.State state = mmsUp ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
            return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                    ConnectivityManager.TYPE_MOBILE_MMS, 0, true, state);
        }

        @Resetter
        public static void reset() {
            mmsUp = false;
            ShadowConnectivityManager.reset();
        }
    }

    /**
     * The app's assets as a phone lists them (registered for every run in robolectric.properties):
     * a folder's own files and subfolders. Robolectric's asset manager lists every file below
     * the folder, with its path.
     */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class DeviceAssets extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
            if (all == null) {
                return null;
            }
            Set<String> entries = new LinkedHashSet<>();
            for (String name : all) {
                entries.add(name.split("/", 2)[0]);
            }
            return entries.toArray(new String[0]);
        }
    }

    /**
     * Starts the server stand-in on 127.0.0.1, where the app's server names lead (the hosts file),
     * and points the weather service, which the app names by a fixed IP, at it.
     */
    public static AppServer startServer() throws Exception {
        NetCommon.WEATHER_URL = "http://127.0.0.1/multiBusi/getWeather";
        return AppServer.start();
    }

    /**
     * Another phone registers its number with the server stand-in by SMS code (number check,
     * then register with the code the server handed out), as the app does; returns its account
     * and password.
     */
    public static NetPacket.PacketAccountBase registerPhone(AppServer server, String number) {
        NetPacket.ParamCheckPhoneNumber check = new NetPacket.ParamCheckPhoneNumber();
        check.strGUID = "phone-" + number;
        check.strPhoneNumber = number;
        NetPacket.ParamRegisterAccountBySMS register = new NetPacket.ParamRegisterAccountBySMS();
        register.strGUID = check.strGUID;
        register.strPhoneNumber = number;
        if (NetCommon.getCheckPhoneNumber(check) == 1) {
            register.strCode = server.store().codeFor(number);
            NetPacket.PacketAccountBase account = NetCommon.registerAccountBySMS(register);
            if (account != null && account.nRet == 1) {
                return account;
            }
        }
        throw new AssertionError("can't register " + number);
    }

    /** Signs an account in with the server stand-in (login.php) and returns its token. */
    public static String signIn(long account, String password) throws Exception {
        URL url = new URL("http://" + Constants.DOMAIN_NAME + "/web/wap/login.php?acct=" + account
                + "&pwd=" + URLEncoder.encode(password, "UTF-8"));
        try (InputStream in = url.openStream()) {
            String[] answer = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\|");
            if (!"1".equals(answer[0])) {
                throw new AssertionError("can't sign " + account + " in: " + answer[1]);
            }
            return answer[2];
        }
    }

    /** hostNetService(String) on a device whose SIM card tells PHONE_NUMBER. */
    public static NetService hostNetService() {
        return hostNetService(PHONE_NUMBER);
    }

    /**
     * Robolectric creates no service on bind: create NetService as Android would and hand its
     * binder to the app's bindService. The SIM card tells the given number ("" for none).
     */
    public static NetService hostNetService(String simNumber) {
        Application app = RuntimeEnvironment.getApplication();
        // the device: a SIM card with its number
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setLine1Number(simNumber);
        sim.setSubscriberId("460001234567890");
        sim.setSimSerialNumber("89860012345678901234");
        // a phone with a SIM offers the role of its SMS app
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        // Android has answered true here since 4.0; Robolectric's default is false
        shadowOf(app.getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
        NetService service = Robolectric.buildService(NetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetService.class), service.onBind(new Intent(app, NetService.class)));
        return service;
    }

    /**
     * Starts the app from its launcher, as AppStartTest does: NetService hosted, LogoActivity
     * waits for it and opens MainActivity, which is returned set up.
     */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        hostNetService();
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        if (!runUntil(() -> NetService.isReady() && logo.isFinishing(), 20)) {
            throw new AssertionError("LogoActivity didn't open MainActivity");
        }
        return startNext(logo, MainActivity.class);
    }

    /** A free text message from an account comes in over SIP, as the app of that account sends it. */
    public static void receiveFreeText(long from, String text) {
        PacketMessage packet = new PacketMessage();
        packet.nMessageType = 0;
        packet.strText = text;
        ((LinphoneCoreImpl) LinphoneManager.getLc()).receiveMessage("sip:" + from + "@" + NetLogin.getDomain(),
                NetPacketBuild.buildMessage(packet));
    }

    /**
     * Adds a contact with mobile numbers to the contacts provider stand-in (registered by the
     * test), as the phone's contacts app would; returns the contact's id.
     */
    public static long addContact(String name, String... numbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        for (String number : numbers) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, number);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, values);
        }
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                new String[] {RawContacts.CONTACT_ID}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** Runs the main looper, with the app's own threads going on, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Checks that fail by throwing, as JUnit's asserts do. */
    public interface Checks {
        void run() throws Exception;
    }

    /**
     * Runs the main looper, with the app's own threads going on, until the checks pass; when the
     * time is up, the last failure is thrown.
     */
    public static void eventually(long seconds, Checks checks) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                checks.run();
                return;
            } catch (AssertionError | RuntimeException e) {
                if (System.currentTimeMillis() >= end) {
                    throw e;
                }
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until NetService has registered the callbacks the app asked for so far (the app hands
     * them over one a second, net/NetRegisterCallback), as the seconds a user takes would: a
     * callback queued after them hears onRefreshAccount once it is registered.
     */
    public static boolean waitForCallbacks(long seconds) throws InterruptedException {
        AtomicBoolean registered = new AtomicBoolean();
        IAccountStateCallback last = new IAccountStateCallback.Stub() {
            @Override
            public void onRefreshAccount() {
                registered.set(true);
            }

            @Override
            public void onOffline() {
            }

            @Override
            public void onLoginStateChanged(int resId) {
            }

            @Override
            public void onAccountStateChanged(PacketAccountState state) {
            }

            @Override
            public void onAccountInfoChanged(boolean success) {
            }

            @Override
            public void onAccountUpdateBaseInfo(long contactId, long accountId, String phoneNumber) {
            }

            @Override
            public void onPushAvailTime(int availTime) {
            }
        };
        NetUtils.registerAccountStateCallback(last);
        boolean done = runUntil(registered::get, seconds);
        NetUtils.unregisterAccountStateCallback(last);
        return done;
    }

    /** Starts the activity that the given one started, as Android would. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /**
     * Draws the view into target/screens/NAME.png, laid out as the next frame would lay it out,
     * without running the main looper (which would let the app's pending work change the screen).
     */
    public static File screenshot(View view, String name) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
