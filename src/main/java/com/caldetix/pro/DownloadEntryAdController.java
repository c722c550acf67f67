/*
 * Runs a one-time full-screen ad sequence before a download, with all of its work on the main
 * thread. After premium and consent or SDK checks, it loads a reward ad in one of two SDK formats
 * and shows it once the host is resumed. If that ad cannot load, expires or fails to show before
 * being displayed, it falls back to a single interstitial. A State field drives the sequence, and
 * advance() is the step re-run after each change and on onResume, so showing and reporting wait
 * while the host is paused. A load generation counter invalidates late SDK callbacks, and the last
 * format that loaded is kept in static fields shared by later instances. The host calls start and
 * forwards onResume, onPause and destroy, and the Listener hears at most one onFinished.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import java.util.Locale;

/**
 * Owns the before-download ad cascade: a rewarded ad first, then an
 * interstitial fallback when the rewarded ad cannot be shown.
 */
public final class DownloadEntryAdController {
    /**
     * onRewardEarned fires at most once, from the reward callback while a show is in progress.
     * onFinished fires at most once, after the state reaches FINISHED, the host is resumed and no
     * interstitial is on screen.
     */
    public interface Listener {
        void onRewardEarned();

        /** {@code earned} is true only when Google's reward callback was invoked. */
        void onFinished(boolean earned);
    }

    private static final String TAG = "AKO_REWARDED";
    private static final String REWARDED_UNIT = "ca-app-pub-0000000000000000/0000000000";

    /** Maximum age of a loaded rewarded ad before it is treated as expired. */
    private static final long MAX_AGE_MS = 60L * 60L * 1000L;
    /**
     * onMain posts to this handler when called off the main looper, so every state field is read
     * and written on the main thread only.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * These are static, so they outlive this controller and steer the first load of every later
     * one. startOnMain reuses confirmedFormat only when confirmedUnit equals the current unit and
     * the format is non-null. A format mismatch clears both.
     */
    private static String confirmedUnit = "";
    private static Format confirmedFormat;

    private final Activity activity;
    private final Listener listener;
    private final String adUnit = REWARDED_UNIT;

    /**
     * start acts only from IDLE, so each controller runs the sequence once. FINISHED and DESTROYED
     * are terminal.
     */
    private State state = State.IDLE;
    /**
     * advance, showReward, startFallback and deliverOutcome all wait for this flag, so nothing is
     * shown or reported while paused. The next onResume re-runs advance to pick up where the flow
     * stopped.
     */
    private boolean resumed;
    /**
     * Limits the format switch after a mismatch to one attempt per controller.
     */
    private boolean alternateFormatTried;
    /**
     * load increments this when it starts, and it is incremented again whenever a result is
     * consumed, on finish and on destroy. A callback is honoured only if its captured request
     * still equals it. Example: a load starts with request 1, then cancel finishes and bumps it to
     * 2, so a late onAdLoaded carrying 1 fails accepts and is dropped.
     */
    private int loadGeneration;

    /**
     * Holds the loaded ad until it is shown. showReward, fallback, finish and destroy all clear
     * it, so one ad is shown at most once.
     */
    private RewardHandle readyAd;
    private long loadedAt;
    /**
     * True only from the start of a show until show failure, fallback, cancel or destroy. The
     * earned-reward callback is ignored while it is false.
     */
    private boolean rewardCallbackValid;
    private boolean rewardEarned;
    /**
     * Once the reward ad is known to have been displayed, fallback finishes instead of showing a
     * second full-screen ad.
     */
    private boolean rewardWasShown;
    /**
     * Ensures the interstitial fallback is attempted at most once.
     */
    private boolean fallbackStarted;
    private boolean outcomeDelivered;
    /**
     * Runnable returned by suspendForInterstitial when a show starts. releaseAudio() runs it at
     * most once.
     */
    private Runnable releaseAudio;

    /**
     * Wraps both SDK ad types behind the two calls that showReward needs, so showing works the
     * same way for either format.
     */
    private interface RewardHandle {
        void setCallback(FullScreenContentCallback callback);

        void show(Activity activity, OnUserEarnedRewardListener listener);
    }

    private enum Format { REWARDED_INTERSTITIAL, REWARDED }

    /**
     * The usual path is IDLE, CONSENT, LOADING, READY, SHOW_REQUESTED, SHOWING, FINISHED. A load
     * failure, an expired ad or a failed show moves to FALLBACK_PENDING and then FALLBACK_RUNNING.
     * Most steps can jump straight to FINISHED, and destroy sets DESTROYED from any state.
     */
    private enum State {
        IDLE, CONSENT, LOADING, READY, SHOW_REQUESTED, SHOWING,
        FALLBACK_PENDING, FALLBACK_RUNNING, FINISHED, DESTROYED
    }

    public DownloadEntryAdController(Activity activity, Listener listener) {
        if (activity == null || listener == null) {
            throw new IllegalArgumentException("Host and listener are required");
        }
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Callable from any thread, because onMain runs the body immediately on the main thread or
     * posts it there.
     */
    public void start() {
        onMain(this::startOnMain);
    }

    /**
     * Calling advance here continues a flow that reached READY, FALLBACK_PENDING or FINISHED while
     * the host was paused.
     */
    public void onResume() {
        onMain(() -> {
            resumed = true;
            advance();
        });
    }

    public void onPause() {
        // Only clears the flag. Loads and SDK callbacks keep running, but showing and reporting
        // wait for the next resume.
        onMain(() -> resumed = false);
    }

    public boolean isFinished() {
        return state == State.FINISHED;
    }

    /** True while a full-screen ad is showing. */
    public boolean isShowing() {
        // Also counts the fallback interstitial, which is tracked by PlayerAdManager rather than
        // by state.
        return state == State.SHOWING || PlayerAdManager.isInterstitialShowing(activity);
    }

    private void startOnMain() {
        if (state != State.IDLE || !usable()) {
            return;
        }
        Log.d(TAG, "DOWNLOAD_ENTRY_AD_STARTED");
        // Premium users skip all ads. finish then reports onFinished(false) as soon as the host is
        // resumed.
        if (HostingSubscriptionManager.isAdFreeActive(activity)) {
            finish("premium");
            return;
        }
        // CONSENT makes advance a no-op until the readiness callback runs. That callback re-checks
        // state, so a cancel or destroy in the meantime turns it into a no-op.
        state = State.CONSENT;
        try {
            AdsStartupManager.ensureReady(activity, sdkReady -> onMain(() -> {
                if (!usable() || state != State.CONSENT) {
                    return;
                }
                if (!sdkReady || !eligible()) {
                    finish("consent_or_sdk_unavailable");
                    return;
                }
                // Starts with the remembered format when one exists for this unit, and otherwise
                // with REWARDED_INTERSTITIAL. Example: if an earlier controller loaded as
                // REWARDED, this one loads REWARDED directly and skips the mismatch round trip.
                Format format = REWARDED_UNIT.equals(confirmedUnit)
                        && confirmedFormat != null
                        ? confirmedFormat : Format.REWARDED_INTERSTITIAL;
                load(format);
            }));
        } catch (RuntimeException exception) {
            Log.w(TAG, "REWARDED_STARTUP_FAILED", exception);
            finish("startup_failed");
        }
    }

    /**
     * Checked before almost every action, because SDK and lifecycle callbacks can arrive after the
     * activity is gone or the controller is destroyed.
     */
    private boolean usable() {
        return state != State.DESTROYED
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * Re-checked at each step, because premium status or consent can change while a load or show
     * is in progress.
     */
    private boolean eligible() {
        return !HostingSubscriptionManager.isAdFreeActive(activity)
                && AdsStartupManager.canLoadAds(activity);
    }

    private void load(Format format) {
        if (!usable() || !eligible()) {
            finish("privacy_or_premium_changed");
            return;
        }
        state = State.LOADING;
        // Each SDK callback below captures this value, so accepts can tell whether the callback
        // belongs to the current attempt.
        int request = ++loadGeneration;
        Log.d(TAG, "REWARDED_LOAD_STARTED format=" + format + " unit=" + adUnit);
        try {
            if (format == Format.REWARDED_INTERSTITIAL) {
                // The ad loads with the application context, and showing later uses the activity
                // itself.
                RewardedInterstitialAd.load(activity.getApplicationContext(), adUnit,
                        new AdRequest.Builder().build(),
                        new RewardedInterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(RewardedInterstitialAd ad) {
                                // SDK callbacks hop to the main thread before touching state, then
                                // go through the generation check in loaded or loadFailed.
                                onMain(() -> loaded(request, format,
                                        new RewardHandle() {
                                            @Override
                                            public void setCallback(FullScreenContentCallback callback) {
                                                ad.setFullScreenContentCallback(callback);
                                            }

                                            @Override
                                            public void show(Activity host, OnUserEarnedRewardListener reward) {
                                                ad.show(host, reward);
                                            }
                                        }));
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                onMain(() -> loadFailed(request, format, error));
                            }
                        });
            } else {
                RewardedAd.load(activity.getApplicationContext(), adUnit,
                        new AdRequest.Builder().build(),
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(RewardedAd ad) {
                                onMain(() -> loaded(request, format,
                                        new RewardHandle() {
                                            @Override
                                            public void setCallback(FullScreenContentCallback callback) {
                                                ad.setFullScreenContentCallback(callback);
                                            }

                                            @Override
                                            public void show(Activity host, OnUserEarnedRewardListener reward) {
                                                ad.show(host, reward);
                                            }
                                        }));
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                onMain(() -> loadFailed(request, format, error));
                            }
                        });
            }
        } catch (RuntimeException exception) {
            // If load() throws synchronously, consumes the generation so any later callback from
            // this attempt is ignored, then moves on to the fallback.
            if (accepts(request)) {
                loadGeneration++;
                Log.w(TAG, "REWARDED_LOAD_FAILED format=" + format + " exception", exception);
                fallback("load_exception");
            }
        }
        // While LOADING, advance only ends the flow if eligibility was lost during the load call.
        advance();
    }

    private boolean accepts(int request) {
        // A result counts only while still loading, still usable, and for the most recent request.
        return usable() && state == State.LOADING && request == loadGeneration;
    }

    private void loaded(int request, Format format, RewardHandle ad) {
        if (!accepts(request)) {
            return;
        }
        // Consumes the generation so a duplicate callback for the same request is dropped.
        loadGeneration++;
        if (!eligible()) {
            finish("privacy_or_premium_changed");
            return;
        }
        // Remembers which format worked for this unit, for later controllers.
        confirmedUnit = REWARDED_UNIT;
        confirmedFormat = format;
        readyAd = ad;
        // The show time is compared against this timestamp in expired().
        loadedAt = SystemClock.elapsedRealtime();
        state = State.READY;
        Log.d(TAG, "REWARDED_READY format=" + format);
        advance();
    }

    private void loadFailed(int request, Format format, LoadAdError error) {
        if (!accepts(request)) {
            return;
        }
        loadGeneration++;
        // A null message becomes empty. The message is lower-cased with Locale.US and curly
        // apostrophes are replaced with straight ones, so the phrase checks match either spelling.
        String message = error.getMessage() == null ? "" : error.getMessage();
        String normalized = message.toLowerCase(Locale.US).replace('\u2019', '\'');
        // A format mismatch is recognised only by the SDK error domain plus a phrase in the
        // message, not by an error code.
        boolean formatMismatch = "com.google.android.gms.ads".equals(error.getDomain())
                && (normalized.contains("doesn't match format")
                || normalized.contains("does not match format")
                || normalized.contains("ad unit format mismatch"));
        Log.w(TAG, "REWARDED_LOAD_FAILED format=" + format
                + " domain=" + error.getDomain()
                + " code=" + error.getCode()
                + " message=" + message);
        if (error.getResponseInfo() != null) {
            Log.d(TAG, "REWARDED_RESPONSE_INFO " + error.getResponseInfo());
        }
        // Example: REWARDED_INTERSTITIAL is rejected, so it retries once with REWARDED. If that is
        // rejected too, alternateFormatTried is already true, so it falls through to
        // fallback("format_mismatch").
        if (formatMismatch) {
            Log.w(TAG, "REWARDED_FORMAT_MISMATCH format=" + format);
            if (REWARDED_UNIT.equals(confirmedUnit)) {
                confirmedUnit = "";
                confirmedFormat = null;
            }
            if (!alternateFormatTried && eligible()) {
                alternateFormatTried = true;
                Format other = format == Format.REWARDED_INTERSTITIAL
                        ? Format.REWARDED : Format.REWARDED_INTERSTITIAL;
                Log.d(TAG, "REWARDED_FORMAT_SWITCH_ONCE to=" + other);
                // The retry starts while still in LOADING with a fresh generation, because this
                // call consumed the old one.
                load(other);
                return;
            }
            Log.w(TAG, "REWARDED_CONFIG_ERROR both_reward_formats_rejected; verify_format_in_AdMob");
        } else if ("com.google.android.gms.ads".equals(error.getDomain())
                && error.getCode() == AdRequest.ERROR_CODE_NO_FILL
                && (normalized.contains("no fill") || normalized.contains("no-fill"))) {
            // No fill is only logged here and takes the same fallback path as other load failures.
            Log.w(TAG, "REWARDED_NO_FILL");
        }
        fallback(formatMismatch ? "format_mismatch" : "reward_load_failed");
    }

    /**
     * This is the central dispatcher. It does nothing while paused, before loading starts, or
     * while the reward ad is on screen, where that ad's own callbacks drive progress.
     */
    private void advance() {
        if (!usable() || !resumed || state == State.IDLE
                || state == State.CONSENT || state == State.SHOWING) {
            return;
        }
        if (state == State.FINISHED) {
            deliverOutcome();
            return;
        }
        // Waits while the fallback interstitial is on screen, and is re-run once it closes.
        if (state == State.FALLBACK_RUNNING && PlayerAdManager.isInterstitialShowing(activity)) {
            return;
        }
        if (!eligible()) {
            // Withdraws a pending interstitial before finishing, so no ad appears after
            // eligibility is lost.
            if (state == State.FALLBACK_RUNNING) {
                PlayerAdManager.cancelPending(activity);
            }
            finish("privacy_or_premium_changed");
            return;
        }
        if (state == State.LOADING) {
            return;
        }
        // READY becomes SHOW_REQUESTED and drops straight into the next check, so the ad is shown
        // within this same call.
        if (state == State.READY) {
            state = State.SHOW_REQUESTED;
            Log.d(TAG, "REWARDED_AUTO_SHOW_REQUESTED placement=download_entry");
        }
        if (state == State.SHOW_REQUESTED) {
            showReward();
        } else if (state == State.FALLBACK_PENDING) {
            startFallback();
        }
    }

    /**
     * Counts as expired when no ad is held, the age is negative, or the age has reached one hour.
     * Example: loaded at 1000 ms and checked at 3_601_000 ms gives an age of 3_600_000, which
     * equals MAX_AGE_MS, so the ad is expired.
     */
    private boolean expired() {
        long age = SystemClock.elapsedRealtime() - loadedAt;
        return readyAd == null || age < 0L || age >= MAX_AGE_MS;
    }

    private void showReward() {
        if (state != State.SHOW_REQUESTED || !resumed
                || PlayerAdManager.isInterstitialShowing(activity)) {
            return;
        }
        if (expired()) {
            fallback("reward_expired");
            return;
        }
        // Takes ownership of the ad and clears the field, so the ad is shown at most once.
        RewardHandle ad = readyAd;
        readyAd = null;
        state = State.SHOWING;
        // Set before show so that a reward callback arriving during show() is accepted.
        rewardCallbackValid = true;
        try {
            // Audio is suspended before the ad is shown and released in showFailed, finish or
            // destroy.
            releaseAudio = AudioPlaybackService.suspendForInterstitial();
            ad.setCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    onMain(() -> {
                        // The show callbacks act only while SHOWING, so callbacks that arrive
                        // after finish, fallback or destroy do nothing.
                        if (state != State.SHOWING) {
                            return;
                        }
                        rewardWasShown = true;
                        Log.d(TAG, "REWARDED_SHOW placement=download_entry");
                    });
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    onMain(() -> {
                        if (state != State.SHOWING) {
                            return;
                        }
                        // Dismissal ends the flow. Whether the listener sees earned=true depends
                        // only on whether the reward callback ran first.
                        rewardWasShown = true;
                        Log.d(TAG, "REWARDED_DISMISSED earned=" + rewardEarned);
                        finish("reward_dismissed");
                    });
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    onMain(() -> showFailed("domain=" + error.getDomain()
                            + " code=" + error.getCode()
                            + " message=" + error.getMessage()));
                }
            });
            // Duplicate reward callbacks, and any that arrive after the show is invalidated, are
            // ignored, so onRewardEarned fires at most once.
            ad.show(activity, item -> onMain(() -> {
                if (!usable() || !rewardCallbackValid || rewardEarned) {
                    return;
                }
                rewardEarned = true;
                rewardWasShown = true;
                Log.d(TAG, "REWARDED_EARNED placement=download_entry");
                listener.onRewardEarned();
            }));
        } catch (RuntimeException exception) {
            // An exception from suspending audio, setting the callback or showing is handled like
            // an SDK show failure.
            showFailed("exception=" + exception.getClass().getSimpleName());
        }
    }

    /**
     * If the ad was already seen, the flow finishes rather than showing a second full-screen ad.
     * Otherwise it tries the interstitial.
     */
    private void showFailed(String details) {
        if (!usable() || state != State.SHOWING) {
            return;
        }
        Log.w(TAG, "REWARDED_SHOW_FAILED " + details);
        rewardCallbackValid = false;
        releaseAudio();
        if (rewardWasShown) {
            finish("reward_already_displayed");
        } else {
            fallback("reward_show_failed");
        }
    }

    private void fallback(String reason) {
        // Ignored once finished or while the interstitial is already running.
        if (!usable() || state == State.FINISHED || state == State.FALLBACK_RUNNING) {
            return;
        }
        // At most one reward ad and one interstitial attempt, and never an interstitial after the
        // reward ad has been displayed.
        if (rewardWasShown || fallbackStarted) {
            finish("no_second_fullscreen_ad");
            return;
        }
        readyAd = null;
        rewardCallbackValid = false;
        state = State.FALLBACK_PENDING;
        Log.d(TAG, "DOWNLOAD_FALLBACK_PENDING reason=" + reason);
        advance();
    }

    private void startFallback() {
        // The fallbackStarted check keeps a repeated advance from requesting a second
        // interstitial.
        if (state != State.FALLBACK_PENDING || fallbackStarted || !resumed) {
            return;
        }
        fallbackStarted = true;
        state = State.FALLBACK_RUNNING;
        Log.d(TAG, "DOWNLOAD_FALLBACK_INTERSTITIAL unit=ca-app-pub-0000000000000000/1111111111");
        try {
            // Both outcomes end the flow. Only the shown flag picks the reason that gets logged.
            PlayerAdManager.showInterstitial(activity, "download_entry", (shown, adUnavailable) -> onMain(() -> {
                if (!usable() || state != State.FALLBACK_RUNNING) {
                    return;
                }
                Log.d(TAG, "DOWNLOAD_FALLBACK_FINISHED shown=" + shown);
                finish(shown ? "interstitial_dismissed" : "both_ads_unavailable");
            }));
        } catch (RuntimeException exception) {
            Log.w(TAG, "DOWNLOAD_FALLBACK_FAILED exception", exception);
            finish("fallback_exception");
        }
    }

    /**
     * Ignored while any full-screen ad is on screen or after finishing. Otherwise it withdraws a
     * pending interstitial and finishes, normally without a reward.
     */
    public void cancel() {
        onMain(() -> {
            if (!usable() || state == State.FINISHED || isShowing()) {
                return;
            }
            if (state == State.FALLBACK_RUNNING) {
                PlayerAdManager.cancelPending(activity);
            }
            rewardCallbackValid = false;
            Log.d(TAG, "REWARDED_SKIPPED_BY_USER");
            finish("user_skipped");
        });
    }

    /**
     * Idempotent. It bumps the generation to invalidate in-flight loads, drops any held ad,
     * releases audio, then tries delivery, which may wait for the next resume.
     */
    private void finish(String reason) {
        if (state == State.DESTROYED || state == State.FINISHED) {
            return;
        }
        state = State.FINISHED;
        loadGeneration++;
        readyAd = null;
        releaseAudio();
        Log.d(TAG, "DOWNLOAD_ENTRY_AD_FINISHED reason=" + reason + " earned=" + rewardEarned);
        deliverOutcome();
    }

    /** Marks the outcome as delivered before calling the listener so it is reported once. */
    private void deliverOutcome() {
        // When delivery is skipped here, a later advance from onResume or from another callback
        // retries it. outcomeDelivered stops repeats.
        if (!usable() || !resumed || outcomeDelivered || state != State.FINISHED
                || PlayerAdManager.isInterstitialShowing(activity)) {
            return;
        }
        outcomeDelivered = true;
        listener.onFinished(rewardEarned);
    }

    /**
     * Terminal. The listener is never called afterwards, because usable() is false from here on.
     */
    public void destroy() {
        onMain(() -> {
            if (state == State.DESTROYED) {
                return;
            }
            // Computed before state changes. A pending interstitial is withdrawn only if it is not
            // already on screen.
            boolean ownsFallback = state == State.FALLBACK_RUNNING
                    && !PlayerAdManager.isInterstitialShowing(activity);
            state = State.DESTROYED;
            resumed = false;
            loadGeneration++;
            readyAd = null;
            rewardCallbackValid = false;
            releaseAudio();
            if (ownsFallback) {
                PlayerAdManager.cancelPending(activity);
            }
        });
    }

    private void releaseAudio() {
        // Clears the field before running the runnable, so repeated or re-entrant calls release at
        // most once. A failure is logged and not rethrown.
        Runnable release = releaseAudio;
        releaseAudio = null;
        if (release != null) {
            try {
                release.run();
            } catch (RuntimeException exception) {
                Log.w(TAG, "DOWNLOAD_AD_AUDIO_RELEASE_FAILED", exception);
            }
        }
    }

    /**
     * Runs the target inline on the main thread, and otherwise queues it there. Queued work may
     * run after destroy, which is why the bodies re-check usable() and state.
     */
    private static void onMain(Runnable target) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.run();
        } else {
            MAIN.post(target);
        }
    }
}
