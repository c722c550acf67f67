/*
 * Robolectric tests that start the ad-bearing screens and judge ads by what they log. logged()
 * counts exact log messages under a tag, while layout checks confirm native and banner views.
 * Run.start returns each started screen, and the default "land" qualifier applies unless a test
 * overrides it. makeAdFree writes the shared preferences the screens read, so it has to run before
 * any screen starts.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The interstitial, rewarded, native and banner ads behind consent, and none of them for an ad-free user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Matches whole messages only: "AD_SHOW placement=back_5" does not count "AD_SHOW
     * placement=back_50".
     */
    private static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(message)).count();
    }

    /**
     * Passing true sets "skip_entry_interstitial", so only ads other than the entry one can be
     * logged.
     */
    private PlayerActivity webPlayer(boolean skipEntryAd) {
        return Run.start(new Intent(app, PlayerActivity.class).putExtra("link", "https://pages.example/watch")
                .putExtra("skip_entry_interstitial", skipEntryAd));
    }

    private DownloadAflamActivity downloadPage() {
        return Run.start(new Intent(app, DownloadAflamActivity.class).putExtra("url", "https://cdn.example/dl/film.mp4"));
    }

    private AudioPlayerActivity audioPlayer() {
        return Run.start(new Intent(app, AudioPlayerActivity.class).putExtra("audio_url", "https://radio.example/a.mp3"));
    }

    /** Test code alone makes the user ad-free: the saved state of a verified, active subscription. */
    private void makeAdFree() {
        // commit writes synchronously, so the screens started next already see the ad-free state;
        // v2_verified_at is in seconds.
        app.getSharedPreferences("show", 0).edit().putString("license_status", "active").putString("show", "yes")
                .putLong("v2_verified_at", System.currentTimeMillis() / 1000L).commit();
    }

    @Test
    public void consentInitialisesAdsAndThePlayersShowTheirInterstitials() {
        // Ads cannot load before any screen has run; starting the first player flips this and logs
        // initialisation exactly once.
        assertFalse(AdsStartupManager.canLoadAds(app));
        webPlayer(false);
        assertTrue(AdsStartupManager.canLoadAds(app));
        assertEquals(1, logged("ADS_STARTUP", "AD_INITIALIZED"));
        assertEquals(1, logged("AKO_AD_LOCAL", "AD_SHOW placement=player_entry"));

        for (int back = 1; back <= 5; back++) {
            PlayerActivity player = webPlayer(true);
            player.onBackPressed();
            assertTrue(player.isFinishing());
            // Each press is on a new PlayerActivity, yet the back ad appears only on the fifth.
            // The count of presses therefore outlives each screen: presses 1 to 4 log it 0 times,
            // press 5 logs it once.
            assertEquals(back == 5 ? 1 : 0, logged("AKO_AD_LOCAL", "AD_SHOW placement=back_5"));
        }
    }

    @Test
    public void theFifthBackLeavesWhileAnotherScreensAdWaits() {
        // the gate's ad waits for the gate to resume
        Robolectric.buildActivity(PrePlayerAdActivity.class, new Intent(app, PrePlayerAdActivity.class)
                .putExtra("url", "https://streams.example/r/ch.m3u8").putExtra("player", "1")).create().start();
        for (int back = 1; back <= 5; back++) {
            PlayerActivity player = webPlayer(true);
            player.onBackPressed();
            assertTrue(player.isFinishing());
        }
    }

    @Test
    public void aTvShowsTheAudioEntryAdWithoutTurningToPortrait() {
        // Reports a landscape-only device, so the audio screen cannot rely on portrait to show its
        // entry ad.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT, false);
        audioPlayer();
        assertEquals(1, logged("AKO_AD_LOCAL", "AD_SHOW placement=audio_entry"));
    }

    @Test
    public void theDownloadPageShowsARewardedAdWhoseRewardSkipsTheCountdownAndANativeAd() {
        DownloadAflamActivity page = downloadPage();
        // The rewarded ad runs and pays out on entry, which hides the countdown and leaves the
        // download button visible.
        assertEquals(1, logged("AKO_REWARDED", "REWARDED_EARNED placement=download_entry"));
        assertEquals(View.GONE, page.findViewById(R.id.download_countdown_container).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.button1).getVisibility());

        LinearLayout nativeAd = page.findViewById(R.id.native_ad_container);
        assertEquals(View.VISIBLE, nativeAd.getVisibility());
        // "Ad" is the headline the native ad binds into the layout.
        assertEquals("Ad", ((TextView) nativeAd.findViewById(R.id.native_ad_headline)).getText().toString());
    }

    @Test
    @Config(qualifiers = "port")
    public void theAudioScreenShowsItsEntryAdAndABanner() {
        AudioPlayerActivity audio = audioPlayer();
        assertEquals(1, logged("AKO_AD_LOCAL", "AD_SHOW placement=audio_entry"));
        FrameLayout banner = audio.findViewById(R.id.audio_ad_container);
        // The banner view is added as the container's first child.
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void anAdFreeUserSeesNoAds() {
        makeAdFree();
        webPlayer(false);
        DownloadAflamActivity page = downloadPage();
        AudioPlayerActivity audio = audioPlayer();
        // No interstitial shows on any of the three screens.
        assertFalse(ShadowLog.getLogsForTag("AKO_AD_LOCAL").stream().anyMatch(l -> l.msg.startsWith("AD_SHOW")));
        assertEquals(0, logged("AKO_REWARDED", "REWARDED_EARNED placement=download_entry"));
        assertEquals(View.GONE, page.findViewById(R.id.native_ad_container).getVisibility());
        assertEquals(0, ((FrameLayout) audio.findViewById(R.id.audio_ad_container)).getChildCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.button1).getVisibility());
        // Ads are skipped, but the audio screen still sends its START action to the playback
        // service.
        assertEquals("com.caldetix.pro.audio.START", shadowOf(app).getNextStartedService().getAction());
    }
}
