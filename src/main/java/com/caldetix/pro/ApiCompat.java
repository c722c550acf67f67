package com.caldetix.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

/**
 * Static pass-throughs to platform methods, taking the receiver as the first argument. Each needs
 * its method's API level: 23 for permission checks and requests, 24 for isInPictureInPictureMode,
 * 26 for notification channels, Notification.Builder(Context, String), picture-in-picture params
 * and registerReceiver with flags.
 */
public final class ApiCompat {
    public static int checkSelfPermission(AudioPlayerActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static Intent registerReceiver(AudioPlayerActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(PlayActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * m_2, m$1 and m$2 have empty bodies and do nothing.
     */
    public static void m_2() {
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        // This field exists only from API 28, so callers must check the version first.
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    public static void requestPermissions(AudioPlayerActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean isInPictureInPictureMode(PlayActivity activity) {
        return activity.isInPictureInPictureMode();
    }

    public static boolean enterPictureInPictureMode(PlayActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}
