/*
 * Checks each resumed activity against registry rules and, when one fails, shows a dialog that
 * cannot be cancelled and that closes the activity. register installs lifecycle callbacks, and
 * onActivityResumed runs apply, which tries the app-wide switch, visibility, enabled state and
 * premium-only checks in that order and stops at the first failure. block records the activity's
 * class name in the shared handling set, so at most one block dialog per class is pending at a
 * time. The name is removed when the dialog is confirmed, when showing it fails, or when an
 * activity of that class is destroyed.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public final class AkoV2RuntimeControl {
    /**
     * Set inside the synchronized register, so callbacks and registry initialization happen at
     * most once per process.
     */
    private static volatile boolean registered = false;
    /**
     * Class names with a block dialog pending; keyed by class rather than instance, so two
     * instances of one activity share a single entry.
     */
    private static final Set<String> handling = new HashSet<>();

    private AkoV2RuntimeControl() {}

    public static synchronized void register(Application app, String scope) {
        // A null app leaves registered false, so a later call with a real Application can still
        // register.
        if (registered || app == null) return;
        registered = true;

        // The registry is initialized before the callbacks exist, so apply never runs before init.
        AkoV2EndpointRegistry.init(app, scope);

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            // Checking on resume rather than on create re-evaluates the rules each time the user
            // returns to the screen.
            @Override public void onActivityResumed(Activity activity) { apply(activity); }
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {
                // Clears the pending marker so a new instance of the class can be blocked again,
                // even if the dialog was never confirmed.
                handling.remove(activity.getClass().getName());
            }
        });
    }

    private static void apply(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        String className = activity.getClass().getName();
        String simple = activity.getClass().getSimpleName();

        // لا تُطبَّق القيود على واجهات إعلانات Google ولا على DebugActivity.
        if (className.startsWith("com.google.android.gms.ads.") || "DebugActivity".equals(simple)) return;

        // The app-wide switch is checked first, so when it is off no per-screen check runs.
        if (!AkoV2EndpointRegistry.isFeatureEnabled(activity, "app_enabled", true)) {
            block(activity, "الخدمة متوقفة مؤقتًا من لوحة التحكم.");
            return;
        }

        if (!AkoV2EndpointRegistry.isActivityVisible(activity, simple)) {
            block(activity, "هذا القسم مخفي حاليًا من لوحة التحكم.");
            return;
        }

        if (!AkoV2EndpointRegistry.isActivityEnabled(activity, simple)) {
            block(activity, AkoV2EndpointRegistry.activityDisabledMessage(activity, simple));
            return;
        }

        // A premium-only screen is blocked only when the subscription check also fails.
        if (AkoV2EndpointRegistry.isActivityPremiumOnly(activity, simple) && !HostingSubscriptionManager.isAdFreeActive(activity)) {
            block(activity, "هذا القسم متاح للمشتركين فقط.");
        }
    }

    private static void block(Activity activity, String message) {
        String className = activity.getClass().getName();
        // Checking and adding under one lock keeps two quick resumes from both reaching the
        // dialog.
        synchronized (handling) {
            if (handling.contains(className)) return;
            handling.add(className);
        }

        // Dialogs must be built on the UI thread, and the activity may be resumed from any caller.
        activity.runOnUiThread(() -> {
            try {
                // A null or blank message falls back to a generic text, and the dialog cannot be
                // cancelled, so the button, which finishes the activity, is the only way out.
                new AlertDialog.Builder(activity)
                        .setTitle("AKO")
                        .setMessage(message == null || message.trim().isEmpty() ? "هذا القسم غير متاح حاليًا" : message)
                        .setCancelable(false)
                        .setPositiveButton("حسنًا", (DialogInterface dialog, int which) -> {
                            handling.remove(className);
                            activity.finish();
                        })
                        .show();
            } catch (Throwable ignored) {
                // If the dialog cannot be shown, the marker is cleared at once and the message is
                // shown as a toast before finishing; the blank-message fallback is not used here.
                handling.remove(className);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        });
    }
}
