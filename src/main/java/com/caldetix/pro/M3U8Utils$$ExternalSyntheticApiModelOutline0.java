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
public final /* synthetic */ class M3U8Utils$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(AudioPlayerActivity audioPlayerActivity, String str) {
        return audioPlayerActivity.checkSelfPermission(str);
    }

    public /* synthetic */ static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public /* synthetic */ static PictureInPictureParams.Builder m() {
        return new PictureInPictureParams.Builder();
    }

    public static /* synthetic */ Intent m(AudioPlayerActivity audioPlayerActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return audioPlayerActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ Intent m(PlayActivity playActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return playActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * m_2, m$1 and m$2 have empty bodies and do nothing.
     */
    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        // This field exists only from API 28, so callers must check the version first.
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static /* synthetic */ void m(AudioPlayerActivity audioPlayerActivity, String[] strArr, int i) {
        audioPlayerActivity.requestPermissions(strArr, i);
    }

    public /* synthetic */ static boolean m(PlayActivity playActivity) {
        return playActivity.isInPictureInPictureMode();
    }

    public static /* synthetic */ boolean m(PlayActivity playActivity, PictureInPictureParams pictureInPictureParams) {
        return playActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public /* synthetic */ static void m$1() {
    }

    public /* synthetic */ static void m$2() {
    }
}
