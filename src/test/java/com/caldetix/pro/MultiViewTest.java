/*
 * Exercises the landscape multi-view grid hosted by PlayActivity. A grid is opened by giving
 * ExternalLaunchActivity a JSON channel list and starting the PlayActivity it forwards to. Each
 * tile is read by reflection from the host's controller. The tests cover sound moving between
 * tiles, growing the grid through a picker of recently watched channels (which relaunches into a
 * new host), removing a tile and closing with back, the web player's MultiView button, and a
 * remote cap on the grid size.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MultiViewTest {
    /**
     * Every test registers pages on this shared server and then awaits or inspects the requests it
     * recorded.
     */
    private final StandInServer server = StandInServer.get();

    @Before
    public void serveChannels() {
        // Each channel URL used by channel() and watch() answers with the silent WAV body, so any
        // tile or single view the tests open has a stream to fetch.
        for (String name : new String[] {"a", "b", "c"}) {
            server.page("https://streams.example/mv/" + name + ".mp4", 200, "video/mp4", Media.wav());
        }
    }

    private static JSONObject channel(String name) throws Exception {
        return new JSONObject().put("name", name.toUpperCase()).put("url", "https://streams.example/mv/" + name + ".mp4");
    }

    private static Intent grid(String... names) throws Exception {
        org.json.JSONArray channels = new org.json.JSONArray();
        for (String name : names) channels.put(channel(name));
        // The channel list travels as a JSON array string. skip_entry_interstitial keeps the entry
        // ad step out of the way between the router and the player.
        return new Intent(RuntimeEnvironment.getApplication(), ExternalLaunchActivity.class)
                .putExtra("open_multiview", true).putExtra("multiview_channels", channels.toString())
                .putExtra("skip_entry_interstitial", true);
    }

    /** Opens a single channel once, so that it is in the recent channels. */
    private static void watch(String name) {
        ExternalLaunchActivity router = Run.start(new Intent(RuntimeEnvironment.getApplication(), ExternalLaunchActivity.class)
                .putExtra("url", "https://streams.example/mv/" + name + ".mp4").putExtra("name", name.toUpperCase())
                .putExtra("skip_entry_interstitial", true));
        // The forwarded activity is started without checking its class, because only the effect of
        // having opened the channel matters to later picker checks.
        Run.start(Run.nextStarted(router));
    }

    /**
     * Reads the host's multiView controller and then its childPlayers array by reflection. Slots
     * without a tile are null, and callers call this again after each change rather than keeping
     * an old array. Any reflection failure is rethrown as an AssertionError so that the test
     * fails.
     */
    static PlayActivity[] tiles(PlayActivity host) {
        try {
            Field controllerField = PlayActivity.class.getDeclaredField("multiView");
            controllerField.setAccessible(true);
            Object controller = controllerField.get(host);
            Field playersField = PlayMultiViewController.class.getDeclaredField("childPlayers");
            playersField.setAccessible(true);
            return (PlayActivity[]) playersField.get(controller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The grid size is the number of occupied slots, not the length of the array.
     */
    private static int liveTiles(PlayActivity host) {
        int count = 0;
        for (PlayActivity tile : tiles(host)) if (tile != null) count++;
        return count;
    }

    private static PlayActivity openGrid(Intent intent) {
        ExternalLaunchActivity router = Run.start(intent);
        PlayActivity host = Run.start(Run.nextStarted(router));
        // The 500 ms idle gives the host time to build its tiles before callers count or click
        // them.
        Run.idle(500);
        return host;
    }

    /**
     * Adding a channel does not grow the grid in place. The host starts ExternalLaunchActivity
     * again, and this follows that intent into a fresh host.
     */
    private static PlayActivity followRelaunch(PlayActivity from) {
        Intent relaunch = Run.nextStarted(from);
        assertEquals(ExternalLaunchActivity.class.getName(), relaunch.getComponent().getClassName());
        return openGrid(relaunch);
    }

    @Test
    public void twoChannelsGrowToThreeThroughThePickerThenShrinkAndClose() throws Exception {
        watch("c");
        PlayActivity host = openGrid(grid("a", "b"));
        assertEquals(2, liveTiles(host));
        // Both a and b must be requested, which shows that each tile opened its own stream.
        Run.until("both streams", () -> !server.hits("streams.example", "/mv/a.mp4").isEmpty()
                && !server.hits("streams.example", "/mv/b.mp4").isEmpty());
        PlayActivity[] tiles = tiles(host);
        // Only the first tile starts audible at volume 1; the second starts muted at 0.
        assertEquals(1f, PlayActivityTest.player(tiles[0]).getVolume(), 0f);
        assertEquals(0f, PlayActivityTest.player(tiles[1]).getVolume(), 0f);

        // Clicking the second tile's player view moves the sound: tile 0 drops to 0 and tile 1
        // rises to 1.
        tiles[1].findViewById(R.id.inline_player_view).performClick();
        Run.idle(100);
        assertEquals(0f, PlayActivityTest.player(tiles[0]).getVolume(), 0f);
        assertEquals(1f, PlayActivityTest.player(tiles(host)[1]).getVolume(), 0f);

        // Only c was watched on its own, so the picker opened from a tile lists exactly one entry,
        // "C".
        tiles(host)[1].findViewById(R.id.exo_add_channel).performClick();
        Run.idle(100);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, picker.getListView().getAdapter().getCount());
        assertEquals("C", picker.getListView().getAdapter().getItem(0));
        org.robolectric.Shadows.shadowOf(picker).clickOnItem(0);

        // Picking C relaunches the grid: the old host is finishing and the new one holds three
        // tiles.
        PlayActivity three = followRelaunch(host);
        assertTrue(host.isFinishing());
        assertEquals(3, liveTiles(three));

        // Removing the third tile shrinks the grid in place to two tiles, and the first tile must
        // remain resumed.
        tiles(three)[2].findViewById(R.id.exo_remove_channel).performClick();
        Run.idle(500);
        assertEquals(2, liveTiles(three));
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(tiles(three)[0]));

        // Back pressed on a tile finishes the whole grid host.
        tiles(three)[0].onBackPressed();
        Run.idle(100);
        assertTrue(three.isFinishing());
    }

    @Test
    public void theWebPlayersMultiViewButtonOffersTheRecentChannels() {
        watch("a");
        watch("b");
        PlayerActivity web = Run.start(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("url", "https://streams.example/mv/c.mp4").putExtra("link", "https://streams.example/mv/c.mp4")
                .putExtra("skip_entry_interstitial", true));
        ViewGroup content = web.findViewById(android.R.id.content);
        // The web player adds its MultiView button as the last child of the content view.
        View button = content.getChildAt(content.getChildCount() - 1);
        assertEquals("MultiView", ((Button) button).getText().toString());
        button.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // a and b were watched and c is only playing in the web player, so two entries are
        // offered, with "B", the one watched last, first.
        assertEquals(2, picker.getListView().getAdapter().getCount());
        assertEquals("B", picker.getListView().getAdapter().getItem(0));
    }

    @Test
    public void theRemoteLimitStopsTheGridFromGrowing() throws Exception {
        // Sets a cap of 2, clears the record that remote config was already started so that init
        // runs again, and polls until the getter returns 2.
        server.remoteConfig.put("multiview_max", 2);
        TestApplication.clearStarted(AkoV2RemoteConfig.class);
        AkoV2RemoteConfig.init(RuntimeEnvironment.getApplication());
        Run.until("the remote limit", () -> AkoV2RemoteConfig.getMultiviewMax(RuntimeEnvironment.getApplication()) == 2);

        watch("c");
        PlayActivity host = openGrid(grid("a", "b"));
        // Clears earlier dialogs so that the assertNull below only sees a picker opened by this
        // click.
        ShadowAlertDialog.reset();
        tiles(host)[0].findViewById(R.id.exo_add_channel).performClick();
        Run.idle(100);
        // At the cap, the add button opens no picker, shows a toast that names the limit, and
        // starts no relaunch.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("2"));
        assertNull(Run.nextStarted(host));
    }
}
