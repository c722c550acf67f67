/*
 * Holds the AdMob app ID and the banner, interstitial, rewarded and native ad unit IDs as string
 * constants for the rest of the app to read.
 */
package com.caldetix.pro;

/**
 * Central place for AdMob IDs.
 */
public final class AdsConfig {

    // ── AdMob App ID ──────────────────────────────────────────────────────
    public static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";

    // ── Ad Unit IDs ───────────────────────────────────────────────────────
    public static final String BANNER_AD_UNIT        = "ca-app-pub-0000000000000000/0000000001";
    public static final String INTERSTITIAL_AD_UNIT  = "ca-app-pub-0000000000000000/0000000002";
    public static final String REWARDED_AD_UNIT      = "ca-app-pub-0000000000000000/0000000004";
    public static final String NATIVE_AD_UNIT        = "ca-app-pub-0000000000000000/0000000003";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private AdsConfig() {}
}
