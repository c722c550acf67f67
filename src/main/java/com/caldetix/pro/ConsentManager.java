/*
 * Wraps the UMP SDK to refresh consent information, show the consent form when the status is
 * REQUIRED, and report once whether ads may be requested. Every shown outcome ends in finish,
 * including form dismissal, load or request errors, and a host activity that has gone away. Each
 * callback checks completed first, so late SDK callbacks do nothing. Errors fail open, with the
 * listener still receiving canRequestAds. A caller can stop waiting early through
 * cancelPendingNetwork or abandonIfHostGone, which set completed so that later callbacks are
 * ignored.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {

    private final Activity activity;
    private final ConsentInformation consentInformation;
    /**
     * Set by finish, cancelPendingNetwork or abandonIfHostGone, and never cleared.
     */
    private boolean completed;
    /**
     * Set just before the form is shown. From then on, cancelPendingNetwork refuses to abandon the
     * flow.
     */
    private boolean interactiveFormStarting;

    public interface OnConsentCompleteListener {
        void onConsentComplete(boolean canRequestAds);
    }

    public ConsentManager(Activity activity) {
        this.activity = activity;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(activity);
    }

    public void gatherConsent(OnConsentCompleteListener listener) {
        gatherConsent(listener, null);
    }

    /**
     * beforeInteractiveForm runs only when a form has loaded and the host is still usable,
     * immediately before the form appears.
     */
    void gatherConsent(OnConsentCompleteListener listener, Runnable beforeInteractiveForm) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    if (completed) return;

                    // The activity may have finished while the update request was pending.
                    if (!isHostUsable()) {
                        finish(listener);
                        return;
                    }

                    // Any status other than REQUIRED skips the form and goes straight to finish.
                    if (consentInformation.getConsentStatus()
                            == ConsentInformation.ConsentStatus.REQUIRED) {
                        try {
                            UserMessagingPlatform.loadConsentForm(
                                    activity,
                                    consentForm -> {
                                        if (completed) return;
                                        if (!isHostUsable()) {
                                            finish(listener);
                                            return;
                                        }
                                        interactiveFormStarting = true;
                                        if (beforeInteractiveForm != null) {
                                            beforeInteractiveForm.run();
                                        }
                                        try {
                                            consentForm.show(
                                                    activity,
                                                    formError -> {
                                                        if (completed) return;
                                                        if (formError != null) {
                                                            Log.w("UMP_CONSENT", "Consent form error: " + formError.getMessage());
                                                        }
                                                        finish(listener);
                                                    });
                                        } catch (Throwable showError) {
                                            Log.w("UMP_CONSENT", "Unable to show consent form", showError);
                                            finish(listener);
                                        }
                                    },
                                    loadError -> {
                                        if (completed) return;
                                        // UMP failed-open: عدم توفر نموذج الخصوصية لا يجب أن يمنع بدء التطبيق.
                                        Log.w("UMP_CONSENT", "Consent form load error: " + loadError.getMessage());
                                        finish(listener);
                                    });
                            // The return stops the trailing finish from firing before the form's
                            // own result. If loadConsentForm throws synchronously, control falls
                            // through to that finish instead.
                            return;
                        } catch (Throwable loadError) {
                            Log.w("UMP_CONSENT", "Unable to load consent form", loadError);
                        }
                    }
                    finish(listener);
                },
                requestError -> {
                    if (completed) return;
                    // UMP failed-open: لا تمنع التطبيق إذا فشل تحديث حالة الخصوصية.
                    Log.w("UMP_CONSENT", "Consent request error: " + requestError.getMessage());
                    finish(listener);
                });
    }

    /**
     * canRequestAds is read at completion time, so it reflects whatever consent the SDK holds at
     * that moment.
     */
    private void finish(OnConsentCompleteListener listener) {
        if (completed) return;
        completed = true;
        if (listener != null) {
            listener.onConsentComplete(consentInformation.canRequestAds());
        }
    }

    /**
     * Returns true, marking the flow complete, when it was already done or no form has started.
     * Returns false once the form is up, leaving completion to the form's dismiss callback.
     */
    boolean cancelPendingNetwork() {
        if (completed || !interactiveFormStarting) {
            completed = true;
            return true;
        }
        // بعد فتح نموذج الخصوصية يجب ترك SDK يختار ويطبق قرار المستخدم.
        return false;
    }

    /**
     * Marks the flow complete only when the activity is null, finishing or destroyed. The return
     * value tells whether it did.
     */
    boolean abandonIfHostGone() {
        if (isHostUsable()) return false;
        completed = true;
        return true;
    }

    private boolean isHostUsable() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * AdsStartupManager's consent cache is invalidated only when the form closes without an error.
     */
    public void showPrivacyOptionsForm() {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
            if (formError != null) Log.w("UMP_CONSENT", "Privacy options error: " + formError.getMessage());
            else AdsStartupManager.invalidateConsentCache();
        });
    }
}
