/*
 * Remembers the original padding of each content view, so repeated inset passes add system bar and
 * cutout insets to the same base instead of piling up. apply makes the window draw edge to edge
 * and asks for light bar icons. It then either hides the bars for the four player-type activities
 * or installs a listener that pads the content view. Screen size is judged by smallest width,
 * which also decides whether the orientation helpers do anything.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.WeakHashMap;

/**
 * إعدادات نافذة التطبيق.
 *
 * المحتوى يُرسم خلف أشرطة النظام ويُضاف له حشو بقدرها، أما شاشات التشغيل
 * فتُخفى فيها أشرطة النظام. فرض الاتجاه يُطبَّق على الشاشات الصغيرة فقط.
 */
public final class AkoWindowPolicy {
    /**
     * Weak keys let a discarded view's entry be collected; each value holds left, top, right and
     * bottom as first seen.
     */
    private static final WeakHashMap<View, int[]> BASE_PADDING = new WeakHashMap<>();

    private AkoWindowPolicy() {}

    private static int[] basePadding(View v) {
        synchronized (BASE_PADDING) {
            int[] p = BASE_PADDING.get(v);
            // Captured only the first time a view is seen, so a second apply keeps the pre-inset
            // padding rather than the already padded values.
            if (p == null) {
                p = new int[] { v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom() };
                BASE_PADDING.put(v, p);
            }
            return p;
        }
    }

    public static boolean isLargeScreen(Activity activity) {
        if (activity == null) return false;
        try {
            Configuration c = activity.getResources().getConfiguration();
            // A smallest width of 600dp or more counts as large; a phone at 411dp counts as
            // compact, and a failure to read the configuration also counts as compact.
            return c.smallestScreenWidthDp >= 600;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void apply(Activity activity) {
        if (activity == null) return;
        try {
            // Lets content draw under the system bars; the listener below supplies the padding
            // instead.
            WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);

            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
            if (controller != null) {
                // false asks for light icons, which suit dark bar backgrounds.
                controller.setAppearanceLightStatusBars(false);
                controller.setAppearanceLightNavigationBars(false);
            }

            View content = activity.findViewById(android.R.id.content);
            if (content == null) return;

            // شاشات التشغيل تعمل بملء الشاشة: تُخفى أشرطة النظام ولا يُضاف حشو.
            if (isImmersiveActivity(activity)) {
                // Replaces any padding listener from an earlier call and passes insets through, so
                // immersive screens get no inset padding.
                ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> insets);
                hideSystemBars(activity);
                return;
            }

            final int[] base = basePadding(content);
            // Example: a base top of 8 px and a 63 px status bar give a top padding of 71; a later
            // pass still gives 71 because the base never changes.
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
                // The cutout is included so content also clears a notch on whichever edge it sits.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(
                        base[0] + bars.left,
                        base[1] + bars.top,
                        base[2] + bars.right,
                        base[3] + bars.bottom
                );
                // Insets are returned unconsumed so child views still receive them.
                return insets;
            });
            // Requests a fresh pass so the padding applies now, not at the next inset change.
            ViewCompat.requestApplyInsets(content);
        } catch (Throwable ignored) {
        }
    }

    public static void hideSystemBars(Activity activity) {
        if (activity == null) return;
        try {
            WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
            if (controller != null) {
                controller.hide(WindowInsetsCompat.Type.systemBars());
                // A swipe shows the bars for a short time, after which they hide again.
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } catch (Throwable ignored) {
        }
    }

    /** يطبّق الاتجاه على الشاشات الصغيرة فقط، ويترك التابلت كما هو. */
    public static void requestOrientationIfCompact(Activity activity, int orientation) {
        // Large screens keep whatever orientation they already have.
        if (activity == null || isLargeScreen(activity)) return;
        try { activity.setRequestedOrientation(orientation); } catch (Throwable ignored) {}
    }

    public static void requestLandscapeIfCompact(Activity activity) {
        // Sensor landscape allows either landscape direction.
        requestOrientationIfCompact(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * The activities that run full screen with hidden bars and no inset padding.
     */
    private static boolean isImmersiveActivity(Activity activity) {
        return activity instanceof PlayActivity
                || activity instanceof PlayerActivity
                || activity instanceof LinkesActivity
                || activity instanceof ExternalLaunchActivity;
    }

}
