/*
 * Loads, caches and shows one full-screen interstitial at a time on the main thread, gating each
 * step on ad-free and ad-startup checks. Public entry points move to the main looper through
 * runOnMain and then work on shared static state: one cached ad with its load time, at most one
 * in-flight LoadRequest, a generation counter that voids older load results, and the single active
 * Flow. A Flow suspends audio, may turn the screen, waits for startup readiness, shows a loading
 * page while a load runs, and shows the cached ad once the activity is resumed and oriented. Load
 * callbacks and lifecycle events re-enter through advance; a result passes through finishOutcome
 * and deliverOutcome, while cancel clears the flow without calling the listener.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Locale;
import java.util.WeakHashMap;

public final class PlayerAdManager {
    private static final String TAG = "AKO_AD_LOCAL";
    /**
     * The public entry points and the ad callbacks reach the static fields below through this
     * handler or directly on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Marks activities whose back-press interstitial is still pending; weak keys let a dropped
     * activity leave the map, and the listener or cleanup removes the mark.
     */
    private static final WeakHashMap<Activity, Boolean> BACK_FLOWS = new WeakHashMap<>();
    /**
     * 50 minutes, i.e. 3,000,000 ms; a cached ad at or past this age is dropped by
     * discardExpiredAd.
     */
    private static final long PRELOAD_MAX_AGE_MS = 50L * 60L * 1000L;
    private static final int BACK_FREQUENCY = 5;

    /**
     * The one cached ad, taken out of the cache by advance just before showing it; loadedAtMs is
     * its elapsedRealtime load time.
     */
    private static InterstitialAd readyAd;
    /**
     * The load currently running, or null; requestLoad starts a new load only while this is null.
     */
    private static LoadRequest inFlight;
    private static long loadedAtMs;
    /**
     * Incremented by clearTransientState; a LoadRequest captures it, and a result whose captured
     * value differs is not cached.
     */
    private static int generation;
    private static Flow activeFlow;

    public interface InterstitialListener {
        void onFinished(boolean adShown, boolean adUnavailable);
    }

    private PlayerAdManager() {}

    public static void preloadInterstitial(final Context context) {
        runOnMain(() -> requestLoad(context, "preload"));
    }

    /**
     * Dropping an expired ad first lets an old cached ad give way to a fresh load instead of
     * blocking it.
     */
    private static void requestLoad(Context context, String reason) {
        discardExpiredAd();

        // Returns while an ad is cached or a load is running, so repeated advance calls never
        // stack loads.
        if (!eligible(context) || readyAd != null || inFlight != null) {
            return;
        }

        if (activeFlow != null && activeFlow.showing) {
            return;
        }

        // The application context is used so the pending load does not keep the activity alive.
        Context appContext =
                context.getApplicationContext() == null
                        ? context
                        : context.getApplicationContext();
        LoadRequest request = new LoadRequest(appContext, generation, reason);
        inFlight = request;
        Log.d(TAG, "AD_PRELOAD_STARTED reason=" + reason);

        try {
            // Both callbacks hop to the main thread before touching shared state.
            InterstitialAd.load(
                    appContext,
                    "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            runOnMain(() -> request.loaded(ad));
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            runOnMain(() -> request.failed(error));
                        }
                    });
        } catch (RuntimeException error) {
            Log.w(TAG, "AD_LOAD_FAILED reason=" + reason + " exception", error);
            request.failed(null);
        }
    }

    public static void showInterstitial(
            final Activity activity,
            final String placement,
            final InterstitialListener listener) {
        runOnMain(() -> begin(activity, placement, listener));
    }

    public static void showInterstitial(
            final Activity activity,
            final String placement,
            long displayDurationMs,
            final InterstitialListener listener) {
        showInterstitial(activity, placement, listener);
    }

    private static void begin(
            Activity activity,
            String placement,
            InterstitialListener listener) {
        // While the current flow's activity is usable or its ad is showing, a second request from
        // the same activity is dropped without calling its listener, and one from another activity
        // is answered at once as not shown. A flow left on a finished activity is cancelled and
        // replaced.
        if (activeFlow != null && !activeFlow.completed) {
            if (isActivityUsable(activeFlow.activity) || activeFlow.showing) {
                Log.d(TAG, "AD_DUPLICATE_PLAY_IGNORED");
                if (activeFlow.activity != activity) notifyFinished(listener, false);
                return;
            }
            activeFlow.cancel();
        }

        // An ad-free user or a finished activity gets an immediate not-shown result, and no Flow
        // is created.
        if (!isActivityUsable(activity) || HostingSubscriptionManager.isAdFreeActive(activity)) {
            notifyFinished(listener, false);
            return;
        }

        // A null placement becomes "unknown", which entryOrientation maps to no orientation, so
        // the flow neither rotates nor waits for rotation.
        activeFlow = new Flow(activity, placement == null ? "unknown" : placement, listener);
        activeFlow.start();
    }

    public static boolean isInterstitialShowing(Activity activity) {
        return activeFlow != null
                && activeFlow.activity == activity
                && activeFlow.showing;
    }

    /**
     * Called after the host rotates, so a flow waiting for its requested orientation re-checks and
     * may show the ad.
     */
    public static void onHostConfigurationChanged(Activity activity) {
        runOnMain(() -> {
            if (activeFlow != null && activeFlow.activity == activity) {
                activeFlow.advance();
            }
        });
    }

    /**
     * An ad already on screen is left alone; cancelling a waiting flow ends it without calling its
     * listener.
     */
    public static void cancelPending(Activity activity) {
        runOnMain(() -> {
            if (activeFlow != null
                    && activeFlow.activity == activity
                    && !activeFlow.showing) {
                activeFlow.cancel();
            }
        });
    }

    /**
     * The generation bump makes a load still in flight discard its result in loaded; that request
     * still releases inFlight when it reports back. A flow that is waiting, not showing, ends as
     * not shown and not unavailable, and no preload follows.
     */
    public static void clearTransientState() {
        runOnMain(() -> {
            generation++;
            readyAd = null;
            loadedAtMs = 0;
            if (activeFlow != null && !activeFlow.showing) {
                activeFlow.finishOutcome(false, false, "cache_invalidated");
            }
            BACK_FLOWS.clear();
        });
    }

    /**
     * The counter lives in shared preferences, so it survives restarts. Example: stored 3 gives
     * nextCount 4, 4 is saved and the continuation runs now; stored 4 gives nextCount 5, 0 is
     * saved and the interstitial flow starts, with the continuation run from its listener.
     */
    public static void handleBackEveryFive(Activity activity, Runnable continuation) {
        runOnMain(() -> {
            // With no activity, the continuation runs at once and the counter is not touched.
            if (activity == null) {
                runSafely(continuation);
                return;
            }
            // A press on an unusable activity, or while a back interstitial is pending, is
            // swallowed: the continuation does not run and the counter does not advance.
            if (!isActivityUsable(activity) || Boolean.TRUE.equals(BACK_FLOWS.get(activity))) {
                return;
            }

            SharedPreferences preferences =
                    activity.getSharedPreferences("ako_ads_local", Context.MODE_PRIVATE);
            int nextCount = preferences.getInt("back_counter", 0) + 1;
            preferences.edit()
                    .putInt("back_counter", nextCount >= BACK_FREQUENCY ? 0 : nextCount)
                    .apply();
            if (nextCount < BACK_FREQUENCY) {
                runSafely(continuation);
                return;
            }

            // The listener removes the mark and then runs the continuation; if the flow is
            // cancelled instead, cleanup removes the mark and the continuation does not run.
            BACK_FLOWS.put(activity, true);
            showInterstitial(
                    activity,
                    "back_5",
                    (shown, unavailable) -> {
                        BACK_FLOWS.remove(activity);
                        runSafely(continuation);
                    });
        });
    }

    private static boolean eligible(Context context) {
        return context != null
                && !HostingSubscriptionManager.isAdFreeActive(context)
                && AdsStartupManager.canLoadAds(context);
    }

    /**
     * A negative age also counts as expired. Example: loaded at 1,000,000 ms and checked at
     * 4,000,000 ms gives an age of exactly 3,000,000, so the ad is dropped.
     */
    private static void discardExpiredAd() {
        long age = SystemClock.elapsedRealtime() - loadedAtMs;
        if (readyAd != null && (age < 0 || age >= PRELOAD_MAX_AGE_MS)) {
            readyAd = null;
            Log.d(TAG, "AD_CACHE_EXPIRED");
        }
    }

    /**
     * Placements not listed here return ORIENTATION_UNDEFINED, so their flows neither request nor
     * wait for an orientation.
     */
    private static int entryOrientation(String placement) {
        if ("play_entry".equals(placement) || "player_entry".equals(placement)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        if ("audio_entry".equals(placement) || "download_entry".equals(placement)) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * A screen that declares only the other orientation returns false, and advance then shows the
     * ad without waiting for rotation.
     */
    private static boolean canTurnTo(Activity activity, int orientation) {
        // A screen that declares neither orientation feature supports both.
        PackageManager pm = activity.getPackageManager();
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        return pm.hasSystemFeature(landscape ? PackageManager.FEATURE_SCREEN_LANDSCAPE : PackageManager.FEATURE_SCREEN_PORTRAIT)
                || !pm.hasSystemFeature(landscape ? PackageManager.FEATURE_SCREEN_PORTRAIT : PackageManager.FEATURE_SCREEN_LANDSCAPE);
    }

    private static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * adUnavailable is always passed as false; the preload flag given to finishOutcome only starts
     * a preload and never reaches the listener.
     */
    private static void notifyFinished(InterstitialListener listener, boolean shown) {
        if (listener != null) {
            listener.onFinished(shown, false);
        }
    }

    /**
     * Exceptions from continuations and the audio release are logged, not thrown, so cleanup and
     * callers still finish.
     */
    private static void runSafely(Runnable action) {
        if (action == null) {
            return;
        }
        try {
            action.run();
        } catch (RuntimeException error) {
            Log.w(TAG, "AD_CONTINUATION_ERROR", error);
        }
    }

    /**
     * On the main thread the action runs inline, so its effects are visible before the caller
     * returns; from another thread it runs later.
     */
    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            MAIN.post(action);
        }
    }

    /**
     * Picks the text from the default locale's language code; any language other than the two
     * checked gets English.
     */
    private static String loadingMessage() {
        String language = Locale.getDefault().getLanguage();
        if ("ar".equalsIgnoreCase(language)) {
            return "جاري تحميل الإعلان...";
        }
        if ("fr".equalsIgnoreCase(language)) {
            return "Chargement de la publicité...";
        }
        return "Loading advertisement...";
    }

    /**
     * Returns null when the activity is unusable or building fails; the flow then waits for the ad
     * without a loading page.
     */
    private static Dialog createLoadingDialog(Activity activity) {
        if (!isActivityUsable(activity)) {
            return null;
        }
        try {
            Dialog dialog =
                    new Dialog(
                            activity,
                            android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // The page cannot be dismissed by back or touch, so it stays up until the flow
            // dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setPadding(
                    dp(activity, 28),
                    dp(activity, 28),
                    dp(activity, 28),
                    dp(activity, 28));
            root.setBackgroundColor(Color.BLACK);

            ProgressBar progress = new ProgressBar(activity);
            LinearLayout.LayoutParams progressParams =
                    new LinearLayout.LayoutParams(dp(activity, 54), dp(activity, 54));
            root.addView(progress, progressParams);

            TextView message = new TextView(activity);
            message.setText(loadingMessage());
            message.setTextColor(Color.WHITE);
            message.setTextSize(18f);
            message.setGravity(Gravity.CENTER);
            message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            LinearLayout.LayoutParams messageParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            messageParams.topMargin = dp(activity, 18);
            root.addView(message, messageParams);

            dialog.setContentView(
                    root,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.black);
                window.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // Zero disables window animations, so the page appears and disappears at once.
                window.setWindowAnimations(0);
            }
            return dialog;
        } catch (Throwable error) {
            Log.w(TAG, "Unable to create ad loading page", error);
            return null;
        }
    }

    /**
     * Converts dp to pixels with a floor of 1; at density 2.75, 28 dp gives round(77.0) = 77 px.
     * If reading the metrics throws, the raw value is used.
     */
    private static int dp(Context context, int value) {
        try {
            return Math.max(1, Math.round(value * context.getResources().getDisplayMetrics().density));
        } catch (Throwable ignored) {
            return value;
        }
    }

    /**
     * One load attempt with the context, generation and reason it started with; its callbacks act
     * only while it is still inFlight.
     */
    private static final class LoadRequest {
        final Context context;
        final int requestGeneration;
        final String reason;

        LoadRequest(Context context, int requestGeneration, String reason) {
            this.context = context;
            this.requestGeneration = requestGeneration;
            this.reason = reason;
        }

        /**
         * Returns true only for the current in-flight request and clears it, so each request's
         * result is handled at most once.
         */
        boolean release() {
            if (inFlight != this) {
                return false;
            }
            inFlight = null;
            return true;
        }

        void loaded(InterstitialAd ad) {
            if (!release()) {
                return;
            }
            // A stale generation or lost eligibility drops the ad; advancing the flow lets it
            // re-check eligibility or start a fresh load.
            if (requestGeneration != generation || !eligible(context)) {
                Log.d(TAG, "AD_RESULT_DISCARDED reason=privacy_or_premium_changed");
                if (activeFlow != null) {
                    activeFlow.advance();
                }
                return;
            }

            readyAd = ad;
            loadedAtMs = SystemClock.elapsedRealtime();
            Log.d(TAG, "AD_READY reason=" + reason);
            if (activeFlow != null) {
                activeFlow.advance();
            }
        }

        void failed(LoadAdError error) {
            if (!release()) {
                return;
            }
            if (error != null) {
                Log.w(TAG, "AD_LOAD_FAILED reason=" + reason
                        + " domain=" + error.getDomain()
                        + " code=" + error.getCode()
                        + " message=" + error.getMessage());
                // A no-fill from the ads SDK domain gets an extra log line; handling is otherwise
                // the same as any failure.
                if ("com.google.android.gms.ads".equals(error.getDomain())
                        && error.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    Log.w(TAG, "NO_FILL reason=" + reason);
                }
            }
            // A failure from before clearTransientState does not end the current flow; advance
            // makes it request a new load.
            if (requestGeneration != generation) {
                if (activeFlow != null) {
                    activeFlow.advance();
                }
                return;
            }
            // Otherwise a waiting flow ends as not shown with preload set, so another load begins
            // after the listener is told.
            if (activeFlow != null && !activeFlow.showing && !activeFlow.outcomeReady) {
                activeFlow.finishOutcome(false, true, "load_failed");
            }
        }
    }

    /**
     * One interstitial attempt for one activity, from audio suspension to the single listener call
     * or cancellation.
     */
    private static final class Flow {
        final Activity activity;
        final Context appContext;
        final String placement;
        final InterstitialListener listener;
        final int desiredOrientation;
        /**
         * Obtained when the flow is created and run once by cleanup, whichever way the flow ends.
         */
        final Runnable releaseAudio;

        Dialog loadingDialog;
        Lifecycle lifecycle;
        LifecycleEventObserver observer;
        /**
         * Set when AdsStartupManager reports ready; until then advance does nothing besides
         * delivering a held outcome or cancelling.
         */
        boolean startupReady;
        /**
         * True from show until finishOutcome; while true, advance, cancelPending and ON_DESTROY
         * leave the flow alone.
         */
        boolean showing;
        /**
         * Set by cleanup; once true, every further call on this flow returns early.
         */
        boolean completed;
        /**
         * A result is held here until the activity is resumed, then delivered by deliverOutcome.
         */
        boolean outcomeReady;
        boolean outcomeShown;

        Flow(Activity activity, String placement, InterstitialListener listener) {
            this.activity = activity;
            this.appContext = activity.getApplicationContext();
            this.placement = placement;
            this.listener = listener;
            desiredOrientation = entryOrientation(placement);
            // Audio is suspended as soon as the flow is built, before start runs.
            releaseAudio = AudioPlaybackService.suspendForInterstitial();
        }

        void start() {
            // If the activity rejects the orientation request, the flow ends as not shown and a
            // preload starts.
            if (desiredOrientation != Configuration.ORIENTATION_UNDEFINED) {
                try {
                    activity.setRequestedOrientation(
                            desiredOrientation == Configuration.ORIENTATION_LANDSCAPE
                                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } catch (RuntimeException error) {
                    Log.w(TAG, "AD_SHOW_FAILED placement=" + placement
                            + " reason=orientation_unavailable", error);
                    finishOutcome(false, true, "orientation_unavailable");
                    return;
                }
            }
            if (activity instanceof LifecycleOwner) {
                lifecycle = ((LifecycleOwner) activity).getLifecycle();
                // Destroy while no ad is showing cancels the flow; each resume calls advance,
                // which delivers a held result or shows a cached ad.
                observer = (source, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY && !showing) {
                        cancel();
                    } else if (event == Lifecycle.Event.ON_RESUME) {
                        advance();
                    }
                };
                lifecycle.addObserver(observer);
            }
            AdsStartupManager.ensureReady(
                    activity,
                    ready -> runOnMain(() -> {
                        // A readiness answer that arrives after the flow ended or already has a
                        // result is ignored.
                        if (completed || outcomeReady) {
                            return;
                        }
                        if (!ready) {
                            finishOutcome(false, false, "not_ready");
                            return;
                        }
                        startupReady = true;
                        advance();
                    }));
        }

        boolean resumed() {
            // An activity without a lifecycle counts as always resumed.
            return lifecycle == null || lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        }

        /**
         * The order matters: a held outcome is delivered before any startup or eligibility check,
         * and an ad is shown only after eligibility, cache, resume and orientation all pass.
         */
        void advance() {
            if (completed || showing) {
                return;
            }
            if (!isActivityUsable(activity)) {
                cancel();
                return;
            }
            if (outcomeReady) {
                deliverOutcome();
                return;
            }
            if (!startupReady) {
                return;
            }
            if (!eligible(appContext)) {
                finishOutcome(false, false, "consent_or_premium_changed");
                return;
            }

            discardExpiredAd();
            // With no ad, the loading page is shown once while resumed, and a load is asked for;
            // the flow resumes when LoadRequest calls advance.
            if (readyAd == null) {
                if (resumed() && loadingDialog == null) {
                    showLoadingPage();
                }
                requestLoad(appContext, placement);
                return;
            }
            // A cached ad is kept while the activity is not resumed; ON_RESUME calls advance
            // again.
            if (!resumed()) {
                return;
            }
            // After start requested an orientation, the ad waits for the configuration to match;
            // onHostConfigurationChanged calls advance again. It does not wait in multi-window or
            // on a screen that cannot turn to that orientation, such as a TV for portrait.
            if (desiredOrientation != Configuration.ORIENTATION_UNDEFINED && !activity.isInMultiWindowMode()
                    && canTurnTo(activity, desiredOrientation)
                    && activity.getResources().getConfiguration().orientation
                    != desiredOrientation) {
                return;
            }

            // The ad leaves the cache before show, so it cannot be shown twice.
            InterstitialAd ad = readyAd;
            readyAd = null;
            show(ad);
        }

        void show(InterstitialAd ad) {
            // showing is set before any callback can fire, so lifecycle and cancel paths leave the
            // ad on screen.
            showing = true;
            dismissLoadingPage();
            try {
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        runOnMain(() -> {
                            if (!completed && !outcomeReady) {
                                Log.d(TAG, "AD_SHOW placement=" + placement);
                            }
                        });
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        runOnMain(() -> {
                            if (!completed && !outcomeReady) {
                                Log.d(TAG, "AD_DISMISSED placement=" + placement);
                                // A dismissed ad counts as shown and starts a preload for the next
                                // request.
                                finishOutcome(true, true, "dismissed");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        runOnMain(() -> {
                            if (!completed && !outcomeReady) {
                                Log.w(TAG, "AD_SHOW_FAILED placement=" + placement
                                        + " domain=" + error.getDomain()
                                        + " code=" + error.getCode()
                                        + " message=" + error.getMessage());
                                finishOutcome(false, true, "show_failed");
                            }
                        });
                    }
                });
                ad.show(activity);
            } catch (RuntimeException error) {
                Log.w(TAG, "AD_SHOW_FAILED placement=" + placement + " exception", error);
                finishOutcome(false, true, "show_exception");
            }
        }

        /**
         * Only the first result is kept; showing is cleared so a result held for later can still
         * be delivered. The preload runs after delivery, once this flow is cleared.
         */
        void finishOutcome(boolean shown, boolean preload, String reason) {
            if (completed || outcomeReady) {
                return;
            }
            outcomeReady = true;
            outcomeShown = shown;
            showing = false;
            dismissLoadingPage();
            Log.d(TAG, "AD_FINISHED placement=" + placement + " reason=" + reason);
            deliverOutcome();
            if (preload) {
                preloadInterstitial(appContext);
            }
        }

        void deliverOutcome() {
            if (completed || !outcomeReady) {
                return;
            }
            if (!isActivityUsable(activity)) {
                cancel();
                return;
            }
            // While paused, the result waits; the ON_RESUME observer calls advance, which calls
            // back here.
            if (!resumed()) {
                return;
            }
            // cleanup clears activeFlow before the listener runs, so the listener can start a new
            // interstitial.
            cleanup();
            notifyFinished(listener, outcomeShown);
        }

        /**
         * Ends the flow without calling the listener; cleanup still releases audio and removes the
         * back-flow mark.
         */
        void cancel() {
            if (completed) {
                return;
            }
            cleanup();
            Log.d(TAG, "AD_CANCELLED placement=" + placement);
        }

        void cleanup() {
            completed = true;
            dismissLoadingPage();
            if (lifecycle != null && observer != null) {
                lifecycle.removeObserver(observer);
            }
            observer = null;
            // activeFlow is cleared only while it still points here, so a newer flow is left in
            // place.
            if (activeFlow == this) {
                activeFlow = null;
            }
            BACK_FLOWS.remove(activity);
            runSafely(releaseAudio);
        }

        void showLoadingPage() {
            loadingDialog = createLoadingDialog(activity);
            if (loadingDialog == null) {
                return;
            }
            try {
                loadingDialog.show();
            } catch (RuntimeException error) {
                loadingDialog = null;
            }
        }

        void dismissLoadingPage() {
            // The field is cleared first, so later calls are no-ops; dismissal errors are ignored.
            Dialog dialog = loadingDialog;
            loadingDialog = null;
            if (dialog == null) {
                return;
            }
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (RuntimeException ignored) {
            }
        }
    }
}
