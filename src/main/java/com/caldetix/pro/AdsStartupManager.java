/*
 * Decides when ads may be loaded by putting AdMob startup behind UMP consent. ensureReady runs on
 * the main thread and turns each call into a ReadyRequest. Requests either go straight to
 * MobileAds initialization or wait in a queue until a single ConsentManager flow reports back
 * through finishConsent. MobileAds.initialize is called at most once, and its outcome is handed to
 * every queued init listener. The shared static flags have no locking because runOnMain routes the
 * public entry points onto the main looper.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * Gates AdMob initialization behind UMP consent.
 *
 * {@link ConsentManager} gathers consent on the main thread when needed, and
 * MobileAds is initialized only once the consent SDK reports that ads may be
 * requested. If UMP blocks a request, AdMob is never initialized.
 */
public final class AdsStartupManager {

    private static final String TAG = "ADS_STARTUP";
    /**
     * runOnMain posts through this handler when it is called from a background thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface OnReadyListener { void onReady(boolean ready); }
    private interface OnMobileAdsInitListener { void onInitialized(boolean initialized); }

    /**
     * initListeners wait for the single MobileAds init outcome, while consentListeners hold
     * requests parked until the running consent flow ends.
     */
    private static final List<OnMobileAdsInitListener> initListeners = new ArrayList<>();
    private static final List<ReadyRequest> consentListeners = new ArrayList<>();

    /**
     * initializationCalled is set once MobileAds.initialize is attempted, and
     * initializationFinished once its outcome is stored in mobileAdsInitialized.
     */
    private static boolean initializationCalled;
    private static boolean initializationFinished;
    private static boolean mobileAdsInitialized;
    private static boolean consentFlowRunning;
    /**
     * consentReadyInProcess caches a successful consent outcome so later requests do not start a
     * new flow.
     */
    private static boolean consentReadyInProcess;
    private static boolean initialPreloadStarted;
    /**
     * Each consent flow takes a new generation number so finishConsent can ignore callbacks from
     * flows that were already closed.
     */
    private static int consentGeneration;
    private static ConsentManager activeConsentManager;

    /** Warm-up that initializes MobileAds only when consent already allows ads. */
    public static void ensureMobileAdsInitialized(Context context) {
        runOnMain(() -> {
            if (hasConsent(context)) {
                initialize(context, null);
            }
        });
    }

    /** True when MobileAds is initialized and consent currently allows ad requests. */
    public static boolean canLoadAds(Context context) {
        return mobileAdsInitialized && hasConsent(context);
    }

    private static boolean hasConsent(Context context) {
        if (context == null) return false;
        try {
            // Any runtime failure from the consent SDK counts as no consent.
            return UserMessagingPlatform.getConsentInformation(context).canRequestAds();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void initialize(Context context, OnMobileAdsInitListener listener) {
        // Late callers get the stored outcome at once instead of being queued.
        if (initializationFinished) {
            if (listener != null) listener.onInitialized(mobileAdsInitialized);
            return;
        }
        if (listener != null) initListeners.add(listener);
        // Second and later callers only queue their listener, because the in-flight initialize
        // call will notify them.
        if (initializationCalled) return;

        initializationCalled = true;
        // The application context is preferred so the SDK does not keep an Activity.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        Log.d(TAG, "AD_INITIALIZE_STARTED");
        try {
            // The completion callback can arrive off the main thread, so it is moved back to the
            // main thread before state changes.
            MobileAds.initialize(appContext, status -> runOnMain(() ->
                    finishInitialization(true)));
        } catch (RuntimeException e) {
            Log.w(TAG, "AD_INITIALIZE_FAILED", e);
            // A throw is recorded as a finished, failed init, and every waiting listener receives
            // false.
            finishInitialization(false);
        }
    }

    private static void finishInitialization(boolean initialized) {
        if (initializationFinished) return;
        initializationFinished = true;
        mobileAdsInitialized = initialized;
        if (initialized) Log.d(TAG, "AD_INITIALIZED");
        // The list is copied and cleared before the loop so that a listener which calls back into
        // this class cannot change it during iteration.
        List<OnMobileAdsInitListener> snapshot = new ArrayList<>(initListeners);
        initListeners.clear();
        for (OnMobileAdsInitListener listener : snapshot) listener.onInitialized(initialized);
    }

    /**
     * Checks consent and initializes ads before invoking
     * {@link OnReadyListener#onReady(boolean)}. The invocation is on the
     * main thread and occurs at most once per request.
     */
    public static void ensureReady(Activity activity, OnReadyListener listener) {
        runOnMain(() -> ensureReadyOnMain(activity, listener));
    }

    private static void ensureReadyOnMain(Activity activity, OnReadyListener listener) {
        if (!isActivityUsable(activity)) {
            if (listener != null) listener.onReady(false);
            return;
        }

        // If the host of the running flow is gone, that flow is closed as failed, which lets this
        // request start a new one.
        if (consentFlowRunning && activeConsentManager != null
                && activeConsentManager.abandonIfHostGone()) {
            finishConsent(consentGeneration, false);
        }

        ConsentManager consentManager = new ConsentManager(activity);
        ReadyRequest request = new ReadyRequest(activity, listener);

        // When consent already allows ads, init starts now; otherwise the request waits and the
        // cached success is dropped as stale.
        if (consentManager.canRequestAds()) {
            initializeForRequest(request, consentManager);
        } else {
            consentReadyInProcess = false;
            consentListeners.add(request);
        }

        // Only one consent flow runs at a time, and none starts while a cached success stands.
        if (consentReadyInProcess || consentFlowRunning) return;

        consentFlowRunning = true;
        activeConsentManager = consentManager;
        int generation = ++consentGeneration;
        try {
            consentManager.gatherConsent(consentReady -> runOnMain(() ->
                    finishConsent(generation, consentReady)));
            // gatherConsent may make ads requestable synchronously, and in that case the request
            // is served at once instead of waiting; initializeForRequest's flags stop a second
            // attempt later.
            if (consentManager.canRequestAds()) {
                consentListeners.remove(request);
                initializeForRequest(request, consentManager);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "UMP readiness failed", e);
            // If gathering throws, any network request is cancelled and the flow is closed with
            // whatever consent state exists.
            consentManager.cancelPendingNetwork();
            finishConsent(generation, consentManager.canRequestAds());
        }
    }

    private static void initializeForRequest(ReadyRequest request,
                                             ConsentManager consentManager) {
        if (request.completed || request.initializationRequested) return;
        if (!isActivityUsable(request.activity) || !consentManager.canRequestAds()) {
            request.finish(false);
            return;
        }
        request.initializationRequested = true;
        // Consent is checked again when init completes, because it may have changed meanwhile.
        initialize(request.activity, initialized ->
                request.finish(initialized && consentManager.canRequestAds()));
    }

    private static void finishConsent(int generation, boolean consentReady) {
        // For example, if flow 3 was abandoned and flow 4 started, a late callback carrying 3 is
        // dropped here.
        if (!consentFlowRunning || generation != consentGeneration) return;
        consentFlowRunning = false;
        activeConsentManager = null;
        consentReadyInProcess = consentReady;

        List<ReadyRequest> snapshot = new ArrayList<>(consentListeners);
        consentListeners.clear();
        for (ReadyRequest request : snapshot) {
            if (consentReady) {
                // Each queued request is checked with a ConsentManager built for its own activity.
                initializeForRequest(request, new ConsentManager(request.activity));
            } else {
                request.finish(false);
            }
        }
    }

    /** Clears the in-process consent cache and cancels a pending consent request. */
    public static void invalidateConsentCache() {
        runOnMain(() -> {
            consentReadyInProcess = false;
            // Resetting this flag lets the next successful request start a new interstitial
            // preload.
            initialPreloadStarted = false;
            PlayerAdManager.clearTransientState();
            // The flow is closed as failed only when cancelPendingNetwork reports that it
            // cancelled something.
            if (consentFlowRunning && activeConsentManager != null
                    && activeConsentManager.cancelPendingNetwork()) {
                finishConsent(consentGeneration, false);
            }
        });
    }

    /**
     * Only PlayerAdManager's transient state is cleared; the MobileAds init flags stay as they
     * are.
     */
    public static void clearForPremium() {
        PlayerAdManager.clearTransientState();
    }

    private static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the work runs inline, so the caller sees its effects right away.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else MAIN.post(runnable);
    }

    /**
     * Ties a caller's activity to its listener, and the completed flag ensures the listener fires
     * at most once.
     */
    private static final class ReadyRequest {
        final Activity activity;
        final OnReadyListener listener;
        boolean completed;
        boolean initializationRequested;

        ReadyRequest(Activity activity, OnReadyListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        void finish(boolean ready) {
            if (completed) return;
            completed = true;
            // The activity is checked again at delivery, since it may have finished while consent
            // or init was pending.
            ready = ready && isActivityUsable(activity);
            // The first ready request after startup or invalidation starts one interstitial
            // preload, using the application context.
            if (ready && !initialPreloadStarted) {
                initialPreloadStarted = true;
                PlayerAdManager.preloadInterstitial(activity.getApplicationContext());
            }
            if (listener != null) listener.onReady(ready);
        }
    }

    private AdsStartupManager() {}
}
