/*
 * Checks a remote endpoint for an update that targets the installed version name and shows an
 * update dialog on a few allowed activities. check() makes the activity the current target and
 * bumps a refresh token. It shows a cached result if it is under 10 seconds old, then starts an
 * async POST and a 15 second polling loop tied to that token. Each response is parsed into one
 * JSONObject, cached, matched against the installed version and posted to the main thread, where
 * showWhenReady defers to show(), which builds the dialog. Shared static state is read and written
 * under the class monitor.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the static
 * fields below, shared across activities.
 */
public final class PlayerUpdateManager {
    private static final String UPDATE_URL = "https://player-updates.example/api_v4/system/update-player.php";
    private static final String API_KEY = "";
    /**
     * The throttle applies only once a cached update exists. For example, with a cache present,
     * requests at 0 ms and 2000 ms send only the first.
     */
    private static final long MIN_REQUEST_INTERVAL_MS = 2500;

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build();

    /**
     * Main-thread handler. Network callbacks post dialog work here, and it drives the delayed
     * refresh loop.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Maps each activity to the signature of the update last shown on it. Identical content is not
     * shown twice on one activity, but a changed payload is shown again. Weak keys drop activities
     * once they are collected.
     */
    private static final WeakHashMap<Activity, String> shownForActivity = new WeakHashMap<>();

    /**
     * Last parsed update, stored whether or not it matched the installed version.
     */
    static JSONObject cachedUpdate;
    private static long lastRequestAt = 0;
    /**
     * Incremented by every check(). A polling loop whose captured token no longer equals this
     * value stops at its next tick.
     */
    private static int refreshToken = 0;
    /**
     * True while a request is in flight. Cleared on failure and after the response body is read,
     * so at most one request runs at a time.
     */
    static boolean requestStarted = false;
    static long lastResponseAt = 0;
    /**
     * Activity from the latest check(). Responses are shown here, not necessarily on the activity
     * that sent the request.
     */
    static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Owner and dialog of the update dialog on screen. Both are cleared together on dismiss or on
     * a failed show.
     */
    private static WeakReference<Activity> dialogActivity = new WeakReference<>(null);
    private static WeakReference<AlertDialog> activeDialog = new WeakReference<>(null);

    private PlayerUpdateManager() {
    }

    /**
     * True only when a dialog is still referenced, is showing, and was opened on this exact
     * activity instance.
     */
    public static boolean isUpdateDialogShowingFor(Activity activity) {
        synchronized (PlayerUpdateManager.class) {
            AlertDialog dialog = activeDialog.get();
            Activity owner = dialogActivity.get();
            return owner == activity && dialog != null && dialog.isShowing();
        }
    }

    static boolean isSupportedUpdateActivity(Activity activity) {
        return activity instanceof ListviweActivity ||
                activity instanceof PlayActivity ||
                activity instanceof PlayerActivity;
    }

    /**
     * Null-safe, so it can be handed a weak reference's result directly.
     */
    static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Entry point for each supported screen. It retargets the state to this activity, may show a
     * fresh cached result at once, then requests and schedules refreshes.
     */
    public static void check(final Activity activity) {
        if (!isSupportedUpdateActivity(activity) || !isUsable(activity)) {
            return;
        }

        final int token;
        synchronized (PlayerUpdateManager.class) {
            // A new token invalidates any polling loop started by an earlier check().
            refreshToken++;
            token = refreshToken;
            Activity previousOwner = dialogActivity.get();
            AlertDialog previousDialog = activeDialog.get();
            // A newly opened activity abandons a dialog still showing on another activity.
            if (previousDialog != null && previousDialog.isShowing() && previousOwner != activity) {
                try {
                    previousDialog.dismiss();
                } catch (Throwable ignored) {
                }
            }
            // Set before the request so that a response arriving later is shown on this activity.
            currentActivity = new WeakReference<>(activity);
        }

        boolean hasFreshCache = false;
        JSONObject cachedCopy = null;
        synchronized (PlayerUpdateManager.class) {
            cachedCopy = cachedUpdate;
            long ageMs = System.currentTimeMillis() - lastResponseAt;
            // Freshness window of 10 seconds. A cache stored 9 s ago is shown immediately, one
            // stored 11 s ago waits for the network.
            hasFreshCache = cachedCopy != null && ageMs < 10000;
        }

        if (hasFreshCache) {
            showWhenReady(activity, cachedCopy);
        }

        // Runs even when the cache was shown. Duplicate display is prevented later by the
        // signature check in show().
        requestLatest(activity);
        scheduleOnlineRefresh(activity, token);
    }

    private static void requestLatest(final Activity activity) {
        // Version values are read on the calling thread and captured for the callback, which
        // compares against this versionName.
        final String versionName = getVersionName(activity);
        long versionCode = getVersionCode(activity);
        long now = System.currentTimeMillis();

        synchronized (PlayerUpdateManager.class) {
            // Returns without queuing when a request is already in flight. The caller still gets
            // the response through currentActivity.
            if (requestStarted) {
                return;
            }
            if (now - lastRequestAt < MIN_REQUEST_INTERVAL_MS && cachedUpdate != null) {
                return;
            }
            // Claimed inside the lock so two concurrent callers cannot both pass the checks above.
            requestStarted = true;
            lastRequestAt = now;
        }

        // The version name is sent under three keys, with the numeric code as a fourth field.
        FormBody body = new FormBody.Builder()
                .add("code", "YOUR_UPDATE_CODE")
                .add("match_version", versionName)
                .add("version", versionName)
                .add("version_name", versionName)
                .add("version_code", String.valueOf(versionCode))
                .build();

        // The URL and package header come from the codec and auth helpers. Cache-Control asks
        // intermediaries not to serve a stored reply.
        Request request = new Request.Builder()
                .url(AkoV4Codec.withPass(UPDATE_URL))
                .post(body)
                .header("X-AKO-Package", AkoV3Auth.encryptedPackage())
                .header("X-AKO-Pass", "YOUR_PASS")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .build();

        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                synchronized (PlayerUpdateManager.class) {
                    requestStarted = false;
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String payload = null;
                try {
                    if (response.body() != null) {
                        payload = response.body().string();
                    }
                } catch (Throwable ignored) {
                } finally {
                    try { response.close(); } catch (Throwable ignored) {}
                    synchronized (PlayerUpdateManager.class) {
                        requestStarted = false;
                    }
                }

                final JSONObject update = parseUpdate(payload);
                if (update == null) {
                    return;
                }

                // Cached before the version test, so a non-matching reply still refreshes
                // lastResponseAt and the freshness window.
                synchronized (PlayerUpdateManager.class) {
                    cachedUpdate = update;
                    lastResponseAt = System.currentTimeMillis();
                }

                if (!matchesInstalledVersion(update, versionName)) {
                    return;
                }

                // The target activity is read at post time. If another activity called check()
                // meanwhile, the dialog goes there and showWhenReady filters it.
                MAIN.post(() -> {
                    Activity target;
                    synchronized (PlayerUpdateManager.class) {
                        target = currentActivity.get();
                    }
                    showWhenReady(target, update);
                });
            }
        });
    }

    /**
     * Re-arms itself every 15 seconds while the token and current activity are unchanged. For
     * example, check(A) takes token 3 and check(B) takes token 4, so A's loop sees 3 != 4 and
     * ends.
     */
    private static void scheduleOnlineRefresh(final Activity activity, final int token) {
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean shouldContinue = false;
                Activity active = null;
                synchronized (PlayerUpdateManager.class) {
                    active = currentActivity.get();
                    shouldContinue = token == refreshToken && active == activity;
                }
                if (!shouldContinue || !isSupportedUpdateActivity(active) || !isUsable(active)) {
                    return;
                }
                requestLatest(active);
                scheduleOnlineRefresh(active, token);
            }
        }, 15000L);
    }


    /**
     * Accepts several reply shapes. "[{...}]" gives its first element, {"ok":false} gives null,
     * {"data":{...}} gives data, {"items":[...]} gives the first item, and any other non-empty
     * object is returned itself. Blank, "[]", "{}", other leading characters and parse errors give
     * null.
     */
    static JSONObject parseUpdate(String payload) {
        if (payload == null) {
            return null;
        }
        String trimmed = payload.trim();
        if (trimmed.isEmpty() || "[]".equals(trimmed)) {
            return null;
        }
        try {
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                // optJSONObject returns null when the first element is not an object.
                return array.length() > 0 ? array.optJSONObject(0) : null;
            }
            if (trimmed.startsWith("{")) {
                JSONObject root = new JSONObject(trimmed);
                // A missing "ok" counts as true, so only an explicit false rejects the reply.
                if (!root.optBoolean("ok", true)) {
                    return null;
                }
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    return data;
                }
                JSONArray items = root.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    return items.optJSONObject(0);
                }
                return root.length() == 0 ? null : root;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Takes the first non-empty of three target keys. Both sides must be non-empty after
     * normalizing, so a missing target never matches. For example, "v1.2" against installed "1.2"
     * matches.
     */
    static boolean matchesInstalledVersion(JSONObject update, String installedVersionName) {
        String target = normalizeVersion(firstNonEmpty(
                update.optString("target_version", ""),
                update.optString("matched_version", ""),
                update.optString("current_match_version", "")));
        String installed = normalizeVersion(installedVersionName);
        return !target.isEmpty() && !installed.isEmpty() && target.equals(installed);
    }

    /**
     * Builds a comparable form: trimmed, with three separator characters turned into dots and a
     * single leading v or V removed. Digits in two ten-character ranges map to '0' plus their
     * offset in the range, and all whitespace is removed.
     */
    private static String normalizeVersion(String value) {
        if (value == null) {
            return "";
        }
        String output = value.trim();
        output = output.replace('\u060c', '.').replace(',', '.').replace('\u066b', '.');
        if (output.startsWith("v") || output.startsWith("V")) {
            // Only one prefix letter is stripped, and trim is applied again for forms like "v
            // 1.2".
            output = output.substring(1).trim();
        }
        StringBuilder normalized = new StringBuilder(output.length());
        for (int i = 0; i < output.length(); i++) {
            char digit = output.charAt(i);
            if (digit >= '\u0660' && digit <= '\u0669') {
                normalized.append((char) ('0' + (digit - '\u0660')));
            } else if (digit >= '\u06f0' && digit <= '\u06f9') {
                normalized.append((char) ('0' + (digit - '\u06f0')));
            } else if (!Character.isWhitespace(digit)) {
                normalized.append(digit);
            }
        }
        return normalized.toString();
    }

    /**
     * Content key for dedupe: version, primary link, secondary link, description and force flag
     * joined by "|". Any change to these makes show() treat the update as new.
     */
    private static String signature(JSONObject update) {
        String version = firstNonEmpty(update.optString("target_version", ""), update.optString("version", ""));
        String external = firstNonEmpty(
                update.optString("external_link", ""),
                update.optString("link", ""),
                update.optString("download_url", ""));
        String inner = firstNonEmpty(
                update.optString("link_inner", ""),
                update.optString("second_link", ""),
                update.optString("link2", ""),
                update.optString("website", ""));
        String desc = update.optString("description", "");
        // force_update wins when present, and "force" is read only as its default.
        boolean force = update.optBoolean("force_update", update.optBoolean("force", false));
        return version + "|" + external + "|" + inner + "|" + desc + "|" + force;
    }

    /**
     * Validates, then queues onto the decor view and waits a further 80 ms on MAIN before show().
     * show() repeats the checks because the activity may finish during the delay.
     */
    static void showWhenReady(final Activity activity, final JSONObject update) {
        if (!isSupportedUpdateActivity(activity) || !isUsable(activity) || update == null) {
            return;
        }
        final View decor;
        try {
            // getWindow or getDecorView failing ends the attempt silently.
            decor = activity.getWindow().getDecorView();
        } catch (Throwable ignored) {
            return;
        }
        decor.post(new Runnable() {
            @Override
            public void run() {
                // Wait for the next frame plus a short delay before showing the dialog.
                MAIN.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show(activity, update);
                    }
                }, 80L);
            }
        });
    }

    /**
     * Must run on the main thread. It builds and shows at most one dialog across all activities.
     */
    private static void show(final Activity activity, JSONObject update) {
        if (!isSupportedUpdateActivity(activity) || !isUsable(activity) || update == null) {
            return;
        }

        String installedVersion = getVersionName(activity);
        // Rechecked against this activity's own version, because cached updates reach here without
        // the network-path check.
        if (!matchesInstalledVersion(update, installedVersion)) {
            return;
        }

        String sig = signature(update);
        synchronized (PlayerUpdateManager.class) {
            // The same content already shown on this activity is skipped, even after that dialog
            // was dismissed.
            if (sig.equals(shownForActivity.get(activity))) {
                return;
            }
            AlertDialog existing = activeDialog.get();
            if (existing != null && existing.isShowing()) {
                return;
            }
        }

        // Primary link priority is external_link, then link, then download_url. The secondary list
        // checks six keys in order.
        final String externalLink = firstNonEmpty(
                update.optString("external_link", ""),
                update.optString("link", ""),
                update.optString("download_url", ""));
        final String internalLink = firstNonEmpty(
                update.optString("link_inner", ""),
                update.optString("second_link", ""),
                update.optString("link2", ""),
                update.optString("url2", ""),
                update.optString("website", ""),
                update.optString("internal_link", ""));
        // Without a secondary link, both buttons open the primary one.
        final String secondaryLink = internalLink.isEmpty() ? externalLink : internalLink;
        // An update with no primary link shows nothing.
        if (externalLink.isEmpty()) {
            return;
        }

        // The fixed Arabic defaults are used only when the key is absent.
        String title = update.optString("dialog_title", "تحديث جديد متوفر");
        String description = update.optString("description", "يتوفر إصدار أحدث من AKO Player.");
        final boolean forceUpdate = update.optBoolean("force_update", update.optBoolean("force", false));

        try {
            // Every step up to the state recording sits in one try, so any failure falls into the
            // reset in the catch below.
            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
            View view = activity.getLayoutInflater().inflate(R.layout.update, null);
            dialog.setView(view);

            TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.container_msg);
            View okay = view.findViewById(R.id.okay_button);
            View second = view.findViewById(R.id.button2);
            View close = view.findViewById(R.id.close_button);

            if (txtTitle != null) {
                txtTitle.setText(title);
                txtTitle.setTypeface(ArabicFont.normal(activity), Typeface.BOLD);
            }

            formatDescription(activity, container, description);

            if (okay instanceof TextView) {
                ((TextView) okay).setText("تحديث المشغل");
                ((TextView) okay).setTypeface(ArabicFont.normal(activity), Typeface.BOLD);
            }
            if (okay != null) {
                // Buttons open links without dismissing the dialog.
                okay.setOnClickListener(v -> openExternal(activity, externalLink));
            }

            if (second != null) {
                second.setVisibility(View.VISIBLE);
                if (second instanceof TextView) {
                    String secondaryText = firstNonEmpty(
                            update.optString("secondary_button_text", ""),
                            update.optString("button2_text", ""),
                            "رابط التحديث الثاني");
                    ((TextView) second).setText(secondaryText);
                    ((TextView) second).setTypeface(ArabicFont.normal(activity), Typeface.BOLD);
                }
                second.setOnClickListener(v -> openExternal(activity, secondaryLink));
            }

            if (close != null) {
                // A forced update hides the close button, leaving no in-dialog way to close.
                close.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
                close.setFocusableInTouchMode(false);
                close.setOnClickListener(v -> dismissImmediately(dialog));
                // Handles only the release of center, enter or numpad enter, so one remote press
                // dismisses once. Other keys fall through.
                close.setOnKeyListener((v, keyCode, event) -> {
                    boolean isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
                    if (!isOk || event.getAction() != KeyEvent.ACTION_UP) {
                        return false;
                    }
                    dismissImmediately(dialog);
                    return true;
                });
            }

            // Runs after visibilities are set, since the focus wiring reads them.
            configureRemoteFocus(okay, second, close, forceUpdate);

            // Back cancels only non-forced dialogs. Touches outside never cancel.
            dialog.setCancelable(!forceUpdate);
            dialog.setCanceledOnTouchOutside(false);
            // Clears the dialog references so the next show is not blocked. shownForActivity keeps
            // its entry, so the same update does not reappear on this activity.
            dialog.setOnDismissListener(unused -> {
                synchronized (PlayerUpdateManager.class) {
                    activeDialog = new WeakReference<>(null);
                    dialogActivity = new WeakReference<>(null);
                }
                if (activity instanceof PlayActivity) {
                    try { ((PlayActivity) activity)._onPlayerUpdateDialogDismissed(); } catch (Throwable ignored) {}
                }
            });
            // Sizes the window to the smaller of 620dp and screen width minus 24dp, at least 1 px.
            // For example, 1080 px wide at density 2 gives min(1240, 1032) = 1032 px.
            dialog.setOnShowListener(unused -> {
                try {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                        layoutParams.dimAmount = 0.72f;
                        window.setAttributes(layoutParams);
                        if (window.getDecorView() != null) {
                            window.getDecorView().setElevation(1000f);
                        }
                        int maxWidth = Math.max(1, activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24));
                        int width = Math.min(dp(activity, 620), maxWidth);
                        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                        window.setGravity(Gravity.CENTER);
                    }
                    if (okay != null) {
                        // Focus on the primary button is requested 120 ms after showing.
                        okay.postDelayed(() -> {
                            try {
                                okay.setFocusable(true);
                                okay.setFocusableInTouchMode(false);
                                okay.requestFocus();
                            } catch (Throwable ignored) {
                            }
                        }, 120L);
                    }
                } catch (Throwable ignored) {
                }
            });

            // The hook is called before show, and its failure is ignored so the dialog still
            // appears.
            if (activity instanceof PlayActivity) {
                try { ((PlayActivity) activity)._onPlayerUpdateDialogWillShow(); } catch (Throwable ignored) {}
            }
            dialog.show();
            // Recorded only after show() succeeds, so a failed show leaves no signature behind.
            synchronized (PlayerUpdateManager.class) {
                shownForActivity.put(activity, sig);
                activeDialog = new WeakReference<>(dialog);
                dialogActivity = new WeakReference<>(activity);
            }
            ArabicFont.apply(view);
        } catch (Throwable ignored) {
            // Undoes any partial recording and calls the dismiss hook, so a screen that was told
            // the dialog will show is released.
            synchronized (PlayerUpdateManager.class) {
                shownForActivity.remove(activity);
                activeDialog = new WeakReference<>(null);
                dialogActivity = new WeakReference<>(null);
            }
            if (activity instanceof PlayActivity) {
                try { ((PlayActivity) activity)._onPlayerUpdateDialogDismissed(); } catch (Throwable ignored2) {}
            }
        }
    }


    /**
     * Links the visible buttons into a vertical cycle for remote navigation. With all three
     * visible, down goes okay→second→close→okay and up goes the reverse. With only okay visible,
     * both directions point to itself.
     */
    private static void configureRemoteFocus(View okay, View second, View close, boolean forceUpdate) {
        boolean secondVisible = second != null && second.getVisibility() == View.VISIBLE;
        // A forced update also counts close as hidden, whatever its visibility.
        boolean closeVisible = close != null && close.getVisibility() == View.VISIBLE && !forceUpdate;

        if (okay != null) {
            okay.setFocusable(true);
            okay.setFocusableInTouchMode(false);
            int closeId = closeVisible ? R.id.close_button : (secondVisible ? R.id.button2 : R.id.okay_button);
            int downId = secondVisible ? R.id.button2 : (closeVisible ? R.id.close_button : R.id.okay_button);
            okay.setNextFocusUpId(closeId);
            okay.setNextFocusDownId(downId);
        }

        if (second != null) {
            // Hidden buttons are made unfocusable so D-pad focus cannot land on them.
            second.setFocusable(secondVisible);
            second.setFocusableInTouchMode(false);
            if (secondVisible) {
                int downId = closeVisible ? R.id.close_button : R.id.okay_button;
                second.setNextFocusUpId(R.id.okay_button);
                second.setNextFocusDownId(downId);
            }
        }

        if (close != null) {
            close.setFocusable(closeVisible);
            close.setFocusableInTouchMode(false);
            if (closeVisible) {
                close.setNextFocusDownId(R.id.okay_button);
                close.setNextFocusUpId(secondVisible ? R.id.button2 : R.id.okay_button);
            }
        }
    }

    /**
     * The Throwable catch covers a dismiss on a window that is already detached.
     */
    private static void dismissImmediately(AlertDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Blank or null links do nothing. A missing handler for the URI is swallowed.
     */
    private static void openExternal(Activity activity, String link) {
        if (activity == null || link == null || link.trim().isEmpty()) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim())));
        } catch (Throwable ignored) {
        }
    }

    /**
     * One right-aligned white TextView per non-blank line, each with a 5dp bottom margin. A
     * description of only blank lines gets the fixed fallback line instead.
     */
    private static void formatDescription(Activity activity, LinearLayout container, String text) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        String value = text == null ? "" : text;
        // Splits on "\n" only. Carriage returns are removed by the trim below.
        String[] lines = value.split("\\n");
        boolean added = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            TextView item = new TextView(activity);
            item.setText(trimmed);
            item.setTextColor(Color.WHITE);
            item.setTextSize(14);
            item.setGravity(Gravity.RIGHT);
            item.setTypeface(ArabicFont.normal(activity), Typeface.NORMAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, dp(activity, 5));
            item.setLayoutParams(params);
            container.addView(item);
            added = true;
        }
        if (!added) {
            TextView item = new TextView(activity);
            item.setText("يتوفر إصدار أحدث من AKO Player.");
            item.setTextColor(Color.WHITE);
            item.setTextSize(14);
            item.setGravity(Gravity.RIGHT);
            item.setTypeface(ArabicFont.normal(activity), Typeface.NORMAL);
            container.addView(item);
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 24dp at density 2.625 gives 63 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Any lookup failure or null name returns "", which never matches in matchesInstalledVersion.
     */
    private static String getVersionName(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (info.versionName == null) {
                return "";
            }
            return info.versionName;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Uses the long version code on API 28 and above and the int field below that, returning 0 on
     * failure.
     */
    private static long getVersionCode(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns the first value that is non-blank after trimming, trimmed. It returns "" when none
     * qualifies or the array is null.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
