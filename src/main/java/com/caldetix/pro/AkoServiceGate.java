/*
 * Caches a server-sent access verdict in SharedPreferences and, when that verdict calls for a
 * block or a forced update, covers the activity with a full-screen dialog that cannot be
 * cancelled. consumePing stores the "access" section of a ping payload with a receipt timestamp.
 * apply reads it back, discards it if it is older than five minutes, stops playback and hands
 * showOverlay to the UI thread. One dialog and the activity that owns it are tracked through
 * static weak references. A main-looper timer re-runs apply just after the cached state's lifetime
 * ends, so the overlay is removed unless a newer ping has refreshed the state.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class AkoServiceGate {
    private static final String PREF = "ako_service_state";
    private static final String KEY_BLOCKED = "blocked";
    private static final String KEY_BLOCK_TYPE = "block_type";
    private static final String KEY_FORCE_UPDATE = "force_update";
    private static final String KEY_URL = "official_url";
    private static final String KEY_TELEGRAM_URL = "telegram_url";
    private static final String KEY_SERVICE_TITLE = "service_title";
    private static final String KEY_SERVICE_MESSAGE = "service_message";
    private static final String KEY_UPDATE_TITLE = "update_title";
    private static final String KEY_UPDATE_MESSAGE = "update_message";
    private static final String KEY_RECEIVED_AT = "received_at";
    /**
     * 5 × 60 × 1000 = 300,000 ms; isFreshState rejects cached verdicts older than this, and
     * scheduleExpiryCheck uses it to time its re-check.
     */
    private static final long STATE_TTL_MS = 5L * 60L * 1000L;

    /**
     * Bound to the main looper so the expiry runnable, which calls apply and dismisses dialogs,
     * runs on the UI thread.
     */
    private static final Handler EXPIRY_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * At most one pending check is tracked here; scheduleExpiryCheck cancels the previous one
     * before posting a new one.
     */
    private static Runnable expiryRunnable = null;

    /**
     * Weak references keep these static fields from holding a destroyed activity or its dialog;
     * ownerRef lets showOverlay tell whether the visible dialog belongs to the activity now
     * asking.
     */
    private static WeakReference<Dialog> dialogRef = new WeakReference<>(null);
    private static WeakReference<Activity> ownerRef = new WeakReference<>(null);

    private AkoServiceGate() {}

    /**
     * True only while the tracked dialog still exists and is showing; a collected dialog or any
     * exception yields false.
     */
    public static boolean isBlocking() {
        try {
            Dialog dialog = dialogRef.get();
            return dialog != null && dialog.isShowing();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null arguments are ignored, and any exception is swallowed, leaving the previously stored
     * state untouched; missing fields fall back to the literal defaults.
     */
    public static void consumePing(Context context, JSONObject payload) {
        if (context == null || payload == null) return;
        try {
            JSONObject access = payload.optJSONObject("access");
            // A missing or unsupported access section resets the block flags instead of keeping an
            // older verdict.
            if (access == null || !access.optBoolean("supported", false)) {
                // استجابة غير مدعومة: نحذف أي حالة محفوظة.
                clearGateState(context);
                return;
            }

            SharedPreferences.Editor editor = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
            editor.putBoolean(KEY_BLOCKED, access.optBoolean("blocked", false));
            editor.putString(KEY_BLOCK_TYPE, access.optString("block_type", "none"));
            editor.putBoolean(KEY_FORCE_UPDATE, access.optBoolean("force_official_update", false));
            editor.putString(KEY_URL, access.optString("official_url", "https://app.service.example/"));
            editor.putString(KEY_TELEGRAM_URL, access.optString("telegram_url", "https://t.me/example_support"));
            editor.putString(KEY_SERVICE_TITLE, access.optString("service_title", "تم حظر الوصول مؤقتًا"));
            editor.putString(KEY_SERVICE_MESSAGE, access.optString("service_message", "تم حظر هذا الجهاز مؤقتًا. يرجى التواصل مع الإدارة عبر Telegram."));
            editor.putString(KEY_UPDATE_TITLE, access.optString("update_title", "يتوفر تحديث جديد لـ AKO"));
            editor.putString(KEY_UPDATE_MESSAGE, access.optString("update_message", "يجب تحديث التطبيق للاستمرار في استخدام الخدمة. يرجى تحميل النسخة الرسمية من موقع AKO."));
            // This timestamp is what isFreshState and scheduleExpiryCheck measure age from;
            // without it a stored block is never treated as fresh.
            editor.putLong(KEY_RECEIVED_AT, System.currentTimeMillis());
            // SharedPreferences.apply updates the in-memory map at once and writes to disk in the
            // background, so a following apply(activity) in the same process sees these values.
            editor.apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true once an overlay has been requested; it returns false for a missing or finishing
     * activity, a stale or empty verdict, or any exception.
     */
    public static boolean apply(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            boolean remoteBlocked = prefs.getBoolean(KEY_BLOCKED, false);
            String remoteBlockType = prefs.getString(KEY_BLOCK_TYPE, "none");
            boolean forceUpdate = prefs.getBoolean(KEY_FORCE_UPDATE, false);

            // لا ننفذ أي حظر من cache قديم.
            if ((remoteBlocked || forceUpdate) && !isFreshState(prefs)) {
                clearGateState(activity);
                dismissOldDialog();
                return false;
            }

            // An "unofficial" block is shown with the update variant rather than the
            // service-blocked variant.
            boolean unofficial = remoteBlocked && "unofficial".equals(remoteBlockType);
            // With neither flag set, any existing overlay is removed, which also cancels the
            // expiry timer.
            if (!remoteBlocked && !forceUpdate) {
                dismissOldDialog();
                return false;
            }

            stopPlayback(activity);
            boolean updatePopup = forceUpdate || unofficial;
            // runOnUiThread runs the lambda immediately when already on the UI thread and posts it
            // otherwise, so view creation always happens there.
            activity.runOnUiThread(() -> showOverlay(activity, prefs, updatePopup));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * If this same activity already shows the dialog, only the timer is rescheduled and the window
     * raised; a dialog owned by another activity is dismissed and replaced.
     */
    private static void showOverlay(Activity activity, SharedPreferences prefs, boolean updatePopup) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            Activity currentOwner = ownerRef.get();
            Dialog currentDialog = dialogRef.get();
            if (currentDialog != null && currentDialog.isShowing()) {
                if (currentOwner == activity) {
                    scheduleExpiryCheck(activity, prefs);
                    if (currentDialog.getWindow() != null) {
                        currentDialog.getWindow().getDecorView().bringToFront();
                        currentDialog.getWindow().getDecorView().requestFocus();
                    }
                    return;
                }
                try { currentDialog.dismiss(); } catch (Throwable ignored) {}
            }

            // Not cancellable, so neither the back key nor outside touches close it; it goes away
            // only through dismissOldDialog or when its activity ends.
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(Color.TRANSPARENT);
            int outerPad = dp(activity, 22);
            root.setPadding(outerPad, outerPad, outerPad, outerPad);

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 22));
            GradientDrawable cardBack = new GradientDrawable();
            cardBack.setColor(Color.rgb(20, 24, 34));
            cardBack.setCornerRadius(dp(activity, 24));
            // Blue border for the update variant, red for the block variant; the logo, title and
            // message below follow the same choice.
            cardBack.setStroke(dp(activity, 1), updatePopup ? Color.rgb(54, 112, 255) : Color.rgb(239, 68, 68));
            card.setBackground(cardBack);
            card.setElevation(dp(activity, 18));

            ImageView logo = new ImageView(activity);
            logo.setImageResource(updatePopup ? R.drawable.ic_security_update_rocket : R.drawable.ic_security_block);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setPadding(dp(activity, 13), dp(activity, 13), dp(activity, 13), dp(activity, 13));
            GradientDrawable logoBack = new GradientDrawable();
            logoBack.setShape(GradientDrawable.OVAL);
            logoBack.setColor(updatePopup ? Color.rgb(45, 100, 235) : Color.rgb(220, 38, 38));
            logo.setBackground(logoBack);
            LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 64));
            logoLp.bottomMargin = dp(activity, 16);
            card.addView(logo, logoLp);

            TextView title = new TextView(activity);
            title.setText(updatePopup ? prefs.getString(KEY_UPDATE_TITLE, "يتوفر تحديث جديد لـ AKO") : prefs.getString(KEY_SERVICE_TITLE, "تم حظر الوصول مؤقتًا"));
            title.setTextColor(Color.WHITE);
            title.setTextSize(20);
            title.setTypeface(ArabicFont.bold(activity));
            title.setTextDirection(View.TEXT_DIRECTION_RTL);
            title.setGravity(Gravity.CENTER);
            card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView message = new TextView(activity);
            message.setText(updatePopup ? prefs.getString(KEY_UPDATE_MESSAGE, "يجب تحديث التطبيق للاستمرار في استخدام الخدمة. يرجى تحميل النسخة الرسمية من موقع AKO.") : prefs.getString(KEY_SERVICE_MESSAGE, "تم حظر هذا الجهاز مؤقتًا. يرجى التواصل مع الإدارة عبر Telegram."));
            message.setTextColor(Color.rgb(190, 198, 214));
            message.setTextSize(14.5f);
            message.setGravity(Gravity.CENTER);
            message.setTypeface(ArabicFont.normal(activity));
            message.setTextDirection(View.TEXT_DIRECTION_RTL);
            message.setLineSpacing(0, 1.22f);
            LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            msgLp.topMargin = dp(activity, 10);
            msgLp.bottomMargin = dp(activity, 20);
            card.addView(message, msgLp);

            TextView primary = buildButton(activity, updatePopup ? "تحميل النسخة الأصلية" : "التواصل مع الإدارة عبر Telegram", updatePopup ? Color.rgb(45, 100, 235) : Color.rgb(0, 136, 204), Color.WHITE);
            // Opens the stored update URL or support URL, then finishAffinity finishes this task's
            // activities so the app cannot be used behind the overlay.
            primary.setOnClickListener(v -> {
                String url = updatePopup ? prefs.getString(KEY_URL, "https://app.service.example/") : prefs.getString(KEY_TELEGRAM_URL, "https://t.me/example_support");
                openUrl(activity, url);
                try { activity.finishAffinity(); } catch (Throwable ignored) {}
            });
            card.addView(primary, buttonLp(activity, 0));

            int screenW = activity.getResources().getDisplayMetrics().widthPixels;
            // The card is at least 280 dp and at most 560 dp wide, leaving 22 dp per side: at
            // density 2 on a 1080 px screen, max(560, 992) = 992, min(992, 1120) = 992 px.
            int cardW = Math.min(Math.max(dp(activity, 280), screenW - dp(activity, 44)), dp(activity, 560));
            FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            root.addView(card, cardLp);

            dialog.setContentView(root);
            Window w = dialog.getWindow();
            // A transparent window background and a full-screen size make only the card visible
            // over the dimmed activity.
            if (w != null) {
                w.setBackgroundDrawableResource(android.R.color.transparent);
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.dimAmount = 0.78f;
                w.setAttributes(lp);
                w.setGravity(Gravity.CENTER);
            }
            // The references and timer are set before showing, so the expiry re-check is scheduled
            // even if showing is skipped below.
            ownerRef = new WeakReference<>(activity);
            dialogRef = new WeakReference<>(dialog);
            scheduleExpiryCheck(activity, prefs);

            if (activity.isFinishing() || activity.isDestroyed() || dialog.isShowing()) return;
            dialog.show();
            // Re-applies the full-screen size to the window after show.
            Window shown = dialog.getWindow();
            if (shown != null) {
                shown.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                shown.getDecorView().bringToFront();
                shown.getDecorView().requestFocus();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * False for a missing timestamp or one more than 60 s in the future; otherwise fresh within
     * 300,000 ms, e.g. now 1,000,000 and receivedAt 800,000 give an age of 200,000, which is
     * fresh.
     */
    private static boolean isFreshState(SharedPreferences prefs) {
        if (prefs == null) return false;
        long receivedAt = prefs.getLong(KEY_RECEIVED_AT, 0L);
        if (receivedAt <= 0L) return false;
        long now = System.currentTimeMillis();
        if (receivedAt > now + 60_000L) return false;
        return (now - receivedAt) <= STATE_TTL_MS;
    }

    /**
     * Resets only the flags and the timestamp; stored titles, messages and URLs stay as last
     * received.
     */
    private static void clearGateState(Context context) {
        try {
            if (context == null) return;
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_BLOCKED, false)
                    .putString(KEY_BLOCK_TYPE, "none")
                    .putBoolean(KEY_FORCE_UPDATE, false)
                    .remove(KEY_RECEIVED_AT)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Delay is the time left before expiry plus 250 ms, at least 250 ms: an age of 60,000 gives
     * 300,250 − 60,000 = 240,250 ms; a future timestamp counts as age 0, giving 300,250 ms.
     */
    private static void scheduleExpiryCheck(Activity activity, SharedPreferences prefs) {
        cancelExpiryCheck();
        if (activity == null || prefs == null) return;
        long receivedAt = prefs.getLong(KEY_RECEIVED_AT, 0L);
        if (receivedAt <= 0L) return;
        long delay = Math.max(250L, STATE_TTL_MS + 250L - Math.max(0L, System.currentTimeMillis() - receivedAt));
        WeakReference<Activity> ref = new WeakReference<>(activity);
        // If the activity is gone, only the dialog is cleaned up; otherwise apply re-evaluates,
        // dismissing on stale state or re-showing and rescheduling if the state was refreshed.
        expiryRunnable = () -> {
            Activity target = ref.get();
            if (target == null || target.isFinishing() || target.isDestroyed()) {
                dismissOldDialog();
                return;
            }
            apply(target);
        };
        EXPIRY_HANDLER.postDelayed(expiryRunnable, delay);
    }

    /**
     * Clears the field even if removal fails, so a later cancel never removes a stale runnable
     * twice.
     */
    private static void cancelExpiryCheck() {
        try {
            if (expiryRunnable != null) EXPIRY_HANDLER.removeCallbacks(expiryRunnable);
        } catch (Throwable ignored) {}
        expiryRunnable = null;
    }

    /**
     * A TextView styled as a rounded, focusable, clickable button; colours come from the caller.
     */
    private static TextView buildButton(Context c, String text, int bg, int fg) {
        TextView b = new TextView(c);
        b.setText(text);
        b.setTextColor(fg);
        b.setTextSize(14);
        b.setTypeface(ArabicFont.bold(c));
        b.setGravity(Gravity.CENTER);
        b.setTextDirection(View.TEXT_DIRECTION_RTL);
        b.setFocusable(true);
        b.setClickable(true);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bg);
        gd.setCornerRadius(dp(c, 13));
        b.setBackground(gd);
        return b;
    }

    /**
     * Full width and a fixed 50 dp height; topDp is converted through dp.
     */
    private static LinearLayout.LayoutParams buttonLp(Context c, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 50));
        lp.topMargin = dp(c, topDp);
        return lp;
    }

    /**
     * Blank URLs are skipped, and a failure such as no app handling the URI is swallowed, so the
     * button still goes on to finishAffinity.
     */
    private static void openUrl(Activity activity, String url) {
        try {
            if (url == null || url.trim().isEmpty()) return;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            activity.startActivity(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Rounds to the nearest pixel: 22 dp at density 2.75 is 60.5, giving 61 px.
     */
    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    // نوقف التشغيل قبل عرض نافذة الخدمة.
    private static void stopPlayback(Activity activity) {
        try {
            PlaybackSessionManager.stopAllForServiceGate(activity);
        } catch (Throwable ignored) {}
    }

    /**
     * Cancels the timer, dismisses any visible dialog and clears both references, so isBlocking
     * turns false and the next showOverlay builds a fresh dialog.
     */
    private static void dismissOldDialog() {
        cancelExpiryCheck();
        try {
            Dialog dialog = dialogRef.get();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Throwable ignored) {}
        dialogRef.clear();
        ownerRef.clear();
    }
}
