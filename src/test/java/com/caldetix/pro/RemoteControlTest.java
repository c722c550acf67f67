/*
 * Robolectric tests of what the backend served by StandInServer controls: the player-update
 * dialog, the service access gate, the control panel's player-mode and app-enabled switches, and
 * the subscription check at launch. Each test first sets the JSON the server will answer with,
 * then starts a screen or re-runs the control-panel bootstrap, and waits on real and looper time
 * until the app has reacted. The landscape qualifier applies to every test in the class.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs the app's own backend drives: player updates, the service gate, the control panel, the subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RemoteControlTest {
    /**
     * The single shared server instance; tests set its response fields and read back the requests
     * it recorded.
     */
    private final StandInServer server = StandInServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starting the home screen triggers the startup checks that the tests wait on.
     */
    private ListviweActivity home() {
        return Run.start(new Intent(app, ListviweActivity.class));
    }

    /**
     * The wait tests for an alert dialog, but the value returned is the latest dialog of any kind.
     */
    private static AlertDialog awaitDialog() {
        Run.until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * The description's newline is what splits it into two message lines in the dialog.
     */
    private void publishUpdate(String version, boolean force) throws Exception {
        server.playerUpdate = new JSONObject().put("target_version", version).put("dialog_title", "Player 9.0")
                .put("description", "Faster start\nNew channels").put("external_link", "https://get.example/player.apk")
                .put("link_inner", "https://mirror.example/player.apk").put("force_update", force);
    }

    /** Fetches the control panel's bootstrap again, as the app start does, and waits for one switch. */
    private void refreshControlPanel(String pref) {
        // The registry runs its start step once per process; clearing its flag lets init fetch the
        // bootstrap again with the switches this test has just set.
        TestApplication.clearStarted(AkoV2EndpointRegistry.class);
        AkoV2EndpointRegistry.init(app, "player");
        // The pref key appearing in this preferences file shows that the new bootstrap has been
        // stored.
        Run.until("the bootstrap", () -> app.getSharedPreferences("ako_v11_control_registry", 0).contains(pref));
    }

    @Test
    public void anUpdateForThisVersionShowsItsDialogAndOkayOpensTheLink() throws Exception {
        // The version is the one the app sends as match_version, as checked below, so the dialog
        // is expected to appear.
        publishUpdate("8.3.18", false);
        ListviweActivity home = home();
        AlertDialog dialog = awaitDialog();
        View view = dialog.getWindow().getDecorView();
        assertEquals("Player 9.0", ((TextView) view.findViewById(R.id.txt_title)).getText().toString());
        LinearLayout lines = view.findViewById(R.id.container_msg);
        // Child 1 is the second line of the description.
        assertEquals("New channels", ((TextView) lines.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.button2).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.close_button).getVisibility());
        assertEquals("8.3.18", server.hits("player-updates.example", "/api_v4/system/update-player.php").get(0).form("match_version"));

        // Okay opens external_link; link_inner is not the one opened.
        view.findViewById(R.id.okay_button).performClick();
        Intent opened = Run.nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://get.example/player.apk", opened.getDataString());
    }

    @Test
    public void aForcedUpdateCannotBeClosed() throws Exception {
        publishUpdate("8.3.18", true);
        home();
        AlertDialog dialog = awaitDialog();
        // When the update is forced, there is no close button and the dialog cannot be cancelled.
        assertEquals(View.GONE, dialog.getWindow().getDecorView().findViewById(R.id.close_button).getVisibility());
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
    }

    @Test
    public void anUpdateForAnotherVersionShowsNothing() throws Exception {
        // This version differs from the one the app sends, so no dialog may appear.
        publishUpdate("8.3.17", false);
        home();
        Run.until("the update check", () -> !server.hits("player-updates.example", "/api_v4/system/update-player.php").isEmpty());
        // The request has been seen; the extra idle gives a late dialog time to show before the
        // null check.
        Run.idle(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aBlockedAccessStopsPlaybackAndShowsTheGate() throws Exception {
        server.access = new JSONObject().put("supported", true).put("blocked", true).put("block_type", "abuse")
                .put("service_title", "Access blocked");
        // The media is actually served, so that playback could start if the gate did not stop it.
        server.page("https://streams.example/gate/movie.mp4", 200, "video/mp4", Media.wav());
        PlayActivity play = Run.start(new Intent(app, PlayActivity.class)
                .putExtra("url", "https://streams.example/gate/movie.mp4").putExtra("skip_entry_interstitial", true));
        Run.until("the gate", AkoServiceGate::isBlocking);
        // Idle, and not both set to play and playing, means the gate has halted playback.
        assertEquals(Player.STATE_IDLE, PlayActivityTest.player(play).getPlaybackState());
        assertFalse(PlayActivityTest.player(play).getPlayWhenReady() && PlayActivityTest.player(play).isPlaying());
    }

    @Test
    public void anOpenAccessShowsNoGate() throws Exception {
        server.access = new JSONObject().put("supported", true).put("blocked", false);
        home();
        // Waiting for the ping plus an idle period gives the access answer time to be handled
        // before checking that no gate is up.
        Run.until("the ping", () -> !server.hits("api.example", "/api_v4/analytics/ping.php").isEmpty());
        Run.idle(300);
        assertFalse(AkoServiceGate.isBlocking());
    }

    @Test
    public void aDisabledPlayerModeRefusesTheExternalRoute() throws Exception {
        // Player mode 1 is switched off in the bootstrap.
        server.bootstrap.put("player_modes", StandInServer.array(new JSONObject().put("player_number", "1").put("enabled", false)));
        refreshControlPanel("player_modes_json");
        ExternalLaunchActivity router = Run.start(new Intent(app, ExternalLaunchActivity.class)
                .putExtra("url", "https://streams.example/x.m3u8").putExtra("player", "1"));
        // The router finishes without starting anything and explains why in a toast.
        assertTrue(router.isFinishing());
        assertNull(Run.nextStarted(router));
        assertEquals("نوع التشغيل المطلوب متوقف حاليًا", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDisabledAppBlocksTheScreen() throws Exception {
        // Turning off app_enabled is stored under the pref key feature_enabled_app_enabled.
        server.bootstrap.put("features", StandInServer.array(new JSONObject().put("flag_key", "app_enabled").put("enabled", false)));
        refreshControlPanel("feature_enabled_app_enabled");
        ListviweActivity home = home();
        AlertDialog block = awaitDialog();
        assertEquals("الخدمة متوقفة مؤقتًا من لوحة التحكم.", org.robolectric.Shadows.shadowOf(block).getMessage().toString());
        // Confirming the block dialog closes the home screen.
        block.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.idle(50);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aSavedCodeIsCheckedAtLaunchAndTheRefusalKeepsAds() {
        // The code is saved in lowercase, with a space in it.
        app.getSharedPreferences("show", 0).edit().putString("key", "ako-1234 5678").commit();
        ExternalLaunchActivity router = Run.start(new Intent(Intent.ACTION_MAIN).setClassName(app, ExternalLaunchActivity.class.getName()));
        Run.until("the splash", () -> Run.nextStarted(router) != null);
        // The request carries the code in normalized form: uppercased, with the space removed.
        assertEquals("AKO-12345678", server.hits("license-host.example", "/api_v4/subscription/check.php").get(0).form("license_code"));
        assertFalse(HostingSubscriptionManager.isAdFreeActive(app));
        // Given the server's default answer, ads stay on: no ad-free state, and the "show"
        // preference is set to "no".
        assertEquals("no", app.getSharedPreferences("show", 0).getString("show", ""));
    }
}
