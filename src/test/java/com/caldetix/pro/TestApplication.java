package com.caldetix.pro;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Map;

/**
 * The app's own Application, started as a fresh process would be: Robolectric keeps static fields
 * from one test to the next, so the app's per-process state is cleared first, and the stand-in
 * server forgets the previous test's pages and switches.
 */
public class TestApplication extends SketchApplication {
    private static final Class<?>[] PROCESS_STATE = {
            AkoV2Analytics.class, AkoV2RuntimeControl.class, AkoV2EndpointRegistry.class, AkoV2RemoteConfig.class,
            AdsStartupManager.class, PlayerAdManager.class, PlayerUpdateManager.class, PlaybackSessionManager.class,
            AkoServiceGate.class, AudioPlaybackService.class,
    };

    @Override
    public void onCreate() {
        skipSdkSandboxActivityCheck();
        StandInServer.get().reset();
        for (Class<?> type : PROCESS_STATE) resetStatics(type);
        super.onCreate();
    }

    /**
     * Host fix: Android 15's ActivityThread asks the package manager whether an activity launched
     * through LocalActivityManager (the multi-view tiles) is an SDK-sandbox activity, a query
     * Robolectric's package manager does not answer. On a device the answer is "no"; this gives it.
     */
    private static void skipSdkSandboxActivityCheck() {
        try {
            Field flags = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
            flags.setAccessible(true);
            Object real = flags.get(null);
            if (Proxy.isProxyClass(real.getClass())) return;
            Class<?> api = com.android.sdksandbox.flags.FeatureFlags.class;
            flags.set(null, Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (proxy, method, args) ->
                    method.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE : method.invoke(real, args)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Re-runs a once-per-process start step (its "started" flag cleared) against the current server state. */
    static void clearStarted(Class<?> type) {
        try {
            Field started = type.getDeclaredField("started");
            started.setAccessible(true);
            started.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void resetStatics(Class<?> type) {
        try {
            for (Field field : type.getDeclaredFields()) {
                int mods = field.getModifiers();
                // constants (UPPER_CASE finals, such as lookup tables) are not process state
                if (!Modifier.isStatic(mods) || (Modifier.isFinal(mods) && field.getName().matches("[A-Z0-9_]+"))) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (Modifier.isFinal(mods)) {
                    continue;
                } else if (value instanceof WeakReference) {
                    field.set(null, new WeakReference<>(null));
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (field.getType() == int.class) {
                    field.setInt(null, 0);
                } else if (field.getType() == long.class) {
                    field.setLong(null, 0L);
                } else if (!field.getType().isPrimitive()) {
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
