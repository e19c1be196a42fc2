package com.galtedex.coshipdialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.galtedex.coshipdialer.net.NetCommon;
import com.galtedex.coshipdialer.service.NetService;
import com.gallavio.android.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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
     * Robolectric's own AsyncQueryHandler answers a query before startQuery returns; Android runs
     * it on a worker thread and answers later on the caller's looper, as the app's code expects.
     * This shadow leaves the platform's class to do that.
     */
    @Implements(AsyncQueryHandler.class)
    public static class PlatformAsyncQueryHandler {
    }

    /** Starts the server stand-in on 127.0.0.1 and points the app's server settings at it. */
    public static AppServer startServer() throws Exception {
        Constants.DOMAIN_NAME = "127.0.0.1";
        NetCommon.WEATHER_URL = "http://127.0.0.1/multiBusi/getWeather";
        NetCommon.ROBOT_URL = "http://127.0.0.1/weixin/robot";
        return AppServer.start();
    }

    /**
     * Robolectric creates no service on bind: create NetService as Android would and hand its
     * binder to the app's bindService.
     */
    public static NetService hostNetService() {
        Application app = RuntimeEnvironment.getApplication();
        // the device: a SIM card with its number
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setLine1Number(PHONE_NUMBER);
        sim.setSubscriberId("460001234567890");
        sim.setSimSerialNumber("89860012345678901234");
        NetService service = Robolectric.buildService(NetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetService.class), service.onBind(new Intent(app, NetService.class)));
        return service;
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

    /** Starts the activity that the given one started, as Android would. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Draws the view into target/screens/NAME.png. */
    public static File screenshot(View view, String name) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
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
