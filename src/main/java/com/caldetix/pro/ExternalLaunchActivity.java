/*
 * Decides where an incoming intent goes, then finishes. An intent with any recognised non-blank
 * text extra, a multiview flag or a data URI counts as an external launch. For such a launch the
 * activity imports analytics and subscription handoff data, records history and recent channels,
 * and openExternalTarget picks one of several activities and forwards the extras, normalised. Any
 * other intent waits up to 4.5 seconds for a check of the saved subscription code and then opens
 * SplashScreenActivity. hasRouted and routeHandler together make sure at most one destination is
 * started per intent.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class ExternalLaunchActivity extends Activity {

    /**
     * Set by showExternalLoading; it stays null if inflating the layout failed, and
     * setLoadingMessage then does nothing.
     */
    private TextView loadingText;
    /**
     * Main-looper handler holding the splash fallback timer; every routing path clears it before
     * starting an activity.
     */
    private final Handler routeHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a destination is started; both routeToSplashOnce and routeToTargetOnce check it, so
     * a late subscription callback or the fallback timer cannot start a second activity.
     */
    private boolean hasRouted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets onBackPressed see the new intent; the flag and pending callbacks are
        // reset so the new intent can route on its own.
        setIntent(intent);
        hasRouted = false;
        routeHandler.removeCallbacksAndMessages(null);
        route(intent);
    }

    @Override
    public void onBackPressed() {

        Intent currentIntent = getIntent();

        // Back is swallowed while an external launch is still being routed; once routing is done,
        // or for other intents, normal back handling applies.
        if (isExternalLaunch(currentIntent) && !hasRouted) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        routeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void route(Intent intent) {
        // Runs for every intent, external or not, before routing.
        AkoV2Analytics.importSharedInstallId(this, intent);

        // Import the subscription handoff before any HostingSubscriptionManager.checkAsync().
        HostingSubscriptionManager.importHandoff(this, intent);

        // External launches never wait for the subscription check.
        if (isExternalLaunch(intent)) {
            showExternalLoading();

            // Record history for every external launch except downloads.
            if (!hasTextExtra(intent, "download_link")) {
                AkoHistoryBridge.send(this, intent, 0L, 0L, false);
            }

            // Also keep the local recent channels list in sync.
            RecentChannelsStore.addFromIntent(this, intent);

            // Subscription status is refreshed in the background; the target opens without waiting for it.
            HostingSubscriptionManager.refreshFromIntentAsync(this, intent, (premium, message) -> {
                // Only a premium result has an effect here; routing already happened through
                // openExternalTarget below.
                if (premium) {
                    AdsStartupManager.clearForPremium();
                }
            });
            openExternalTarget(intent);
            return;
        }

        // Non-external launch: the loading screen shows while the saved subscription code is
        // checked.
        showExternalLoading();

        String savedCode = HostingSubscriptionManager.getSavedCode(this);
        // With no saved code, or a blank one, the splash opens at once without a check.
        if (savedCode == null || savedCode.trim().isEmpty()) {
            routeToSplashOnce(intent);
            return;
        }

        Runnable fallbackRun = () -> routeToSplashOnce(intent);
        // If checkAsync has not answered within 4500 ms, the splash opens anyway; a later answer
        // then finds hasRouted set and does nothing.
        routeHandler.postDelayed(fallbackRun, 4500);

        // The callback hops to the UI thread so hasRouted and the handler are touched from one
        // thread, and it cancels the fallback before routing.
        HostingSubscriptionManager.checkAsync(this, savedCode, (active, message) -> runOnUiThread(() -> {
            routeHandler.removeCallbacks(fallbackRun);

            if (active) {
                AdsStartupManager.clearForPremium();
            }

            routeToSplashOnce(intent);
        }));
    }

    /**
     * The first caller wins; it also skips when the activity is already finishing, and it clears
     * all callbacks so the fallback cannot fire afterwards.
     */
    private void routeToSplashOnce(Intent sourceIntent) {
        if (hasRouted || isFinishing()) {
            return;
        }

        hasRouted = true;
        routeHandler.removeCallbacksAndMessages(null);

        Intent intent = new Intent(this, SplashScreenActivity.class);
        copyIntentData(sourceIntent, intent);
        startActivity(intent);
        finish();
    }

    private void showExternalLoading() {
        try {
            // Inflation errors are swallowed, so a missing loading layout does not stop routing.
            setContentView(R.layout.external_launch_loading);
            loadingText = findViewById(R.id.external_loading_text);
        } catch (Throwable ignored) {
        }
    }

    private void setLoadingMessage(String message) {
        try {
            if (loadingText != null && message != null) {
                loadingText.setText(message);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True when any listed key holds text that is non-blank after trimming, when open_multiview is
     * true as a boolean or the string "1", or when any data URI is present; url set to spaces
     * alone does not count.
     */
    private boolean isExternalLaunch(Intent intent) {
        if (intent == null) {
            return false;
        }

        return hasTextExtra(intent, "url")
                || hasTextExtra(intent, "link")
                || hasTextExtra(intent, "player")
                || hasTextExtra(intent, "drm")
                || hasTextExtra(intent, "find_m3u8")
                || hasTextExtra(intent, "authentication")
                || hasTextExtra(intent, "extra_key")
                || hasTextExtra(intent, "data")
                || hasTextExtra(intent, "link_server")
                || hasTextExtra(intent, "download_link")
                || intent.getBooleanExtra("open_multiview", false)
                || "1".equals(safeExtra(intent, "open_multiview"))
                || intent.getData() != null;
    }

    /**
     * Tests run in priority order: multiview flag, download_link, link_server, YouTube URL, data
     * without a URL, a URL coming only from the data URI, then player routing. The first match
     * starts its activity and returns.
     */
    private void openExternalTarget(Intent originalIntent) {
        if (originalIntent != null && (originalIntent.getBooleanExtra("open_multiview", false)
                || "1".equals(safeExtra(originalIntent, "open_multiview")))) {
            // The feature flag defaults to enabled; if either the feature or the player mode is
            // off, a long toast is shown and the activity finishes without routing.
            if (!AkoV2EndpointRegistry.isFeatureEnabled(this, "player_multiview", true)
                    || !AkoV2EndpointRegistry.isPlayerModeEnabled(this, "MULTI")) {
                android.widget.Toast.makeText(this, "المشاهدة المتعددة غير متاحة حاليًا", android.widget.Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Intent intent = new Intent(this, PlayActivity.class);
            copyIntentData(originalIntent, intent);
            normalizeCommonExtras(originalIntent, intent);
            startExternalActivity(intent);
            return;
        }

        if (hasTextExtra(originalIntent, "download_link")) {
            if (!AkoV2EndpointRegistry.isFeatureEnabled(this, "player_download", true)
                    || !AkoV2EndpointRegistry.isPlayerModeEnabled(this, "DL")) {
                android.widget.Toast.makeText(this, "التنزيل غير متاح حاليًا", android.widget.Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Intent intent = new Intent(this, DownloadAflamActivity.class);
            copyIntentData(originalIntent, intent);
            // The download link is re-exposed under "url" for the download screen; every other
            // extra is still copied as is.
            intent.putExtra("url", safeExtra(originalIntent, "download_link"));
            startExternalActivity(intent);
            return;
        }

        if (hasTextExtra(originalIntent, "link_server")) {
            // The link_server text is passed on as "txt", with type_player fixed to ako_tv.
            Intent intent = new Intent(this, LinkActivity.class);
            copyIntentData(originalIntent, intent);
            intent.putExtra("type_player", "ako_tv");
            // The quoted keys are renamed, so "name" and "link" become "name_server" and
            // "url_channel" and the values stay as they are.
            intent.putExtra(
                    "txt",
                    safeExtra(originalIntent, "link_server")
                            .replace("\"name\"", "\"name_server\"")
                            .replace("\"link\"", "\"url_channel\"")
                            .replace("\"user_agent\"", "\"userAgent\"")
            );
            // The user_agent rename in the chain above also becomes userAgent.
            normalizeCommonExtras(originalIntent, intent);
            startExternalActivity(intent);
            return;
        }

        // data falls back to extra_key when data is blank.
        String data = firstNonEmpty(safeExtra(originalIntent, "data"), safeExtra(originalIntent, "extra_key"));
        String rawPlayer = PlayerRouteUtils.readPlayer(originalIntent);
        boolean youtubeStyle = PlayerRouteUtils.isPlayer13(originalIntent);
        // URL order is url, then link, then the data URI's string form.
        String plainUrl = firstNonEmpty(safeExtra(originalIntent, "url"), safeExtra(originalIntent, "link"));

        if (plainUrl.length() == 0 && originalIntent != null && originalIntent.getData() != null) {
            plainUrl = originalIntent.getData().toString();
        }

        // A YouTube URL overrides any requested player and always goes to PlayActivity with player
        // 13. url and link are written after normalizeCommonExtras so the normalised URL replaces
        // the values it set.
        if (YouTubeUrlHelper.isYouTubeUrl(plainUrl)) {
            String playableYouTubeUrl = YouTubeUrlHelper.normalizeForPlayer13(plainUrl);
            Intent intent = new Intent(this, PlayActivity.class);
            copyIntentData(originalIntent, intent);
            normalizeCommonExtras(originalIntent, intent);
            intent.putExtra("url", playableYouTubeUrl);
            intent.putExtra("link", playableYouTubeUrl);
            intent.putExtra("player", "13");
            intent.putExtra("force_play_activity", true);
            intent.putExtra("force_player_13", true);
            PlayerRouteUtils.putImageAliases(intent, PlayerRouteUtils.firstChannelImage(originalIntent));
            startExternalActivity(intent);
            return;
        }

        // Only data text and no URL of any kind: DataActivity receives the data.
        if (plainUrl.length() == 0 && data.length() > 0) {
            Intent intent = new Intent(this, DataActivity.class);
            copyIntentData(originalIntent, intent);
            intent.putExtra("data", data);
            startExternalActivity(intent);
            return;
        }

        // The URL came only from the intent's data URI, with no url or link extra and no player;
        // it is handed to DataActivity as data. A plain VIEW intent carrying just a URI lands
        // here.
        if (plainUrl.length() > 0
                && rawPlayer.length() == 0
                && originalIntent != null
                && originalIntent.getData() != null
                && !hasTextExtra(originalIntent, "url")
                && !hasTextExtra(originalIntent, "link")) {
            Intent intent = new Intent(this, DataActivity.class);
            copyIntentData(originalIntent, intent);
            intent.putExtra("data", plainUrl);
            startExternalActivity(intent);
            return;
        }

        // No player means mode "1"; an empty result from routePlayer also falls back to "1" in
        // effectivePlayerMode.
        String routedPlayer = rawPlayer.length() == 0 ? "1" : PlayerRouteUtils.routePlayer(rawPlayer);
        boolean compoundM3u = PlayerRouteUtils.isCompositeM3uPlayer(rawPlayer);
        // A composite M3U player carries a nested player; any other player uses "1" as the M3U
        // target.
        String m3uTargetPlayer = compoundM3u ? PlayerRouteUtils.nestedM3uPlayer(rawPlayer) : "1";
        String effectivePlayerMode = routedPlayer.length() == 0 ? "1" : routedPlayer;

        // The routed mode must be enabled, and for a composite M3U so must its nested player;
        // either failure shows a toast and finishes.
        if (!AkoV2EndpointRegistry.isPlayerModeEnabled(this, effectivePlayerMode)) {
            android.widget.Toast.makeText(this, "نوع التشغيل المطلوب متوقف حاليًا", android.widget.Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (compoundM3u && !m3uTargetPlayer.isEmpty() && !AkoV2EndpointRegistry.isPlayerModeEnabled(this, m3uTargetPlayer)) {
            android.widget.Toast.makeText(this, "المشغل المحدد داخل قائمة M3U متوقف حاليًا", android.widget.Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Intent intent;

        // A player-13 style request wins over routedPlayer.
        if (youtubeStyle) {
            intent = new Intent(this, PlayActivity.class);
            copyIntentData(originalIntent, intent);
            normalizeCommonExtras(originalIntent, intent);
            intent.putExtra("player", "13");
            intent.putExtra("force_play_activity", true);

        } else if ("3".equals(routedPlayer)) {
            // Routed player 3 gets the plain URL under link, overwriting the value
            // normalizeCommonExtras wrote.
            intent = new Intent(this, PlayerActivity.class);
            copyIntentData(originalIntent, intent);
            normalizeCommonExtras(originalIntent, intent);
            intent.putExtra("link", plainUrl);

        } else if ("10".equals(routedPlayer)) {
            // Routed player 10 carries a title that defaults to "user", plus the M3U routing
            // details, so the target can tell a composite request from a plain one.
            intent = new Intent(this, ViewActivity.class);
            copyIntentData(originalIntent, intent);
            normalizeCommonExtras(originalIntent, intent);
            intent.putExtra("title", firstNonEmpty(safeExtra(originalIntent, "name"), "user"));
            intent.putExtra("url", plainUrl);
            intent.putExtra("player", "10");
            intent.putExtra("m3u_target_player", m3uTargetPlayer);
            intent.putExtra("m3u_compound_route", compoundM3u);
            intent.putExtra("m3u_requested_player", rawPlayer);

        } else {
            // The fallback branch writes the raw player rather than the routed one, rewriting "2"
            // to "drm" and empty to "1".
            intent = new Intent(this, PlayActivity.class);
            copyIntentData(originalIntent, intent);
            normalizeCommonExtras(originalIntent, intent);
            if (rawPlayer.length() == 0) {
                intent.putExtra("player", "1");
            } else if ("2".equals(rawPlayer)) {
                intent.putExtra("player", "drm");
            } else {
                intent.putExtra("player", rawPlayer);
            }
        }

        startExternalActivity(intent);
    }

    private void startExternalActivity(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }

        // ako_direct_vod counts when it is "1" or "true" in any case; any series or episode key
        // then selects the episode message instead of the film one.
        String direct = safeExtra(intent, "ako_direct_vod");
        boolean directVod = "1".equals(direct) || "true".equalsIgnoreCase(direct);
        if (directVod) {
            boolean seriesMeta = hasTextExtra(intent, "series_name")
                    || hasTextExtra(intent, "episode_name")
                    || hasTextExtra(intent, "episode_title")
                    || hasTextExtra(intent, "episode_number")
                    || hasTextExtra(intent, "episode");
            setLoadingMessage(seriesMeta ? "جاري تشغيل الحلقة..." : "جاري تشغيل الفيلم...");
        } else {
            setLoadingMessage("جاري التحميل...");
        }

        // bootstrapDone is false, so the three ad extras are removed from the target rather than
        // set.
        routeToTargetOnce(intent, false, false, false);
    }

    private void routeToTargetOnce(Intent intent, boolean canRequestAds, boolean interstitialPreloaded) {
        routeToTargetOnce(intent, canRequestAds, interstitialPreloaded, true);
    }

    /**
     * Guards against starting twice or starting from an activity that is finishing or destroyed;
     * the flag is set before starting.
     */
    private void routeToTargetOnce(Intent intent, boolean canRequestAds, boolean interstitialPreloaded, boolean bootstrapDone) {
        if (intent == null || hasRouted || isFinishing() || isDestroyed()) {
            return;
        }

        hasRouted = true;
        routeHandler.removeCallbacksAndMessages(null);

        try {
            if (bootstrapDone) {
                intent.putExtra("ads_bootstrap_done", true);
                intent.putExtra("ads_can_request", canRequestAds);
                intent.putExtra("external_interstitial_preloaded", interstitialPreloaded);
            } else {
                // Removal matters because copyIntentData copied every extra from the launching
                // intent, which may already carry these keys.
                intent.removeExtra("ads_bootstrap_done");
                intent.removeExtra("ads_can_request");
                intent.removeExtra("external_interstitial_preloaded");
            }
            // Runs before startActivity so the session is prepared for the incoming launch.
            PlaybackSessionManager.prepareForIncomingMediaLaunch(this, intent);
            startActivity(intent);
        } finally {
            // The activity finishes even if startActivity throws; the exception still propagates.
            finish();
        }
    }

    /**
     * Copies extras, data, action and MIME type. Android's setData clears the type, so the type is
     * re-applied together with the data through setDataAndType.
     */
    private void copyIntentData(Intent from, Intent to) {
        if (from == null || to == null) {
            return;
        }

        if (from.getExtras() != null) {
            to.putExtras(from.getExtras());
        }
        if (from.getData() != null) {
            to.setData(from.getData());
        }
        if (from.getAction() != null) {
            to.setAction(from.getAction());
        }
        if (from.getType() != null) {
            to.setDataAndType(from.getData(), from.getType());
        }
    }

    /**
     * Every key is written, with an empty string when the source lacks it, so the target always
     * finds each one. url and link share one value, and the user agent is taken from any of three
     * spellings and written under all three. A source with only useragent = X gives X under each
     * spelling.
     */
    private void normalizeCommonExtras(Intent source, Intent target) {
        String link = firstNonEmpty(safeExtra(source, "url"), safeExtra(source, "link"));
        if (link.length() == 0 && source != null && source.getData() != null) {
            link = source.getData().toString();
        }
        String userAgent = firstNonEmpty(
                safeExtra(source, "userAgent"),
                safeExtra(source, "useragent"),
                safeExtra(source, "user_agent")
        );

        if (link.length() > 0) {
            target.putExtra("url", link);
            target.putExtra("link", link);
        } else {
            target.putExtra("url", "");
            target.putExtra("link", "");
        }
        target.putExtra("userAgent", userAgent);
        target.putExtra("useragent", userAgent);
        target.putExtra("user_agent", userAgent);
        target.putExtra("referer", safeExtra(source, "referer"));
        target.putExtra("origin", safeExtra(source, "origin"));
        target.putExtra("cookie", safeExtra(source, "cookie"));
        target.putExtra("drm", safeExtra(source, "drm"));
        target.putExtra("find_m3u8", safeExtra(source, "find_m3u8"));
        target.putExtra("authentication", safeExtra(source, "authentication"));
        target.putExtra("logo", safeExtra(source, "logo"));
        PlayerRouteUtils.putImageAliases(target, PlayerRouteUtils.firstChannelImage(source));
        // name defaults to "user" when blank.
        target.putExtra("name", firstNonEmpty(safeExtra(source, "name"), "user"));
    }

    private boolean hasTextExtra(Intent intent, String key) {
        // True only for text that is non-blank after trimming.
        return safeExtra(intent, key).length() > 0;
    }

    /**
     * Never returns null; a missing key, a non-string value or an exception while reading all give
     * "", and other text comes back trimmed.
     */
    private String safeExtra(Intent intent, String key) {
        try {
            if (intent == null || !intent.hasExtra(key) || intent.getStringExtra(key) == null) {
                return "";
            }
            return intent.getStringExtra(key).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the first argument that is non-blank after trimming, in its trimmed form, or "" when
     * there is none.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }

        for (String value : values) {
            if (value != null && value.trim().length() > 0) {
                return value.trim();
            }
        }

        return "";
    }
}
