// Part of the stand-ins for Android's own content providers (contacts, call log, SMS/MMS), which
// Robolectric doesn't have: registers one of them with the host's content resolver, as Android
// does for a provider that its system image brings.
package standin.provider;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.database.DatabaseUtils;

final class StandInHost {
    private StandInHost() {
    }

    /**
     * Makes the provider, creates it and registers it for the authorities (";"-separated) with
     * Robolectric's resolver, as Robolectric.buildContentProvider(type).create(info) does.
     * Robolectric is the host of the runs and is on the tests' class path only, so it is reached
     * by name here.
     */
    static <T extends ContentProvider> T register(Class<T> type, String authorities) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities;
        info.name = type.getName();
        info.exported = true;
        try {
            Class<?> robolectric = Class.forName("org.robolectric.Robolectric");
            Object controller = robolectric.getMethod("buildContentProvider", Class.class).invoke(null, type);
            controller = controller.getClass().getMethod("create", ProviderInfo.class).invoke(controller, info);
            return type.cast(controller.getClass().getMethod("get").invoke(controller));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't register " + type.getName() + " for " + authorities, e);
        }
    }

    /** The two argument lists one after the other; either may be null. */
    static String[] appendArgs(String[] first, String[] second) {
        if (first == null || first.length == 0) {
            return second;
        }
        if (second == null || second.length == 0) {
            return first;
        }
        return DatabaseUtils.appendSelectionArgs(first, second);
    }
}
