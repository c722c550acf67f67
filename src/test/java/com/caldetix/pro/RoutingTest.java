/*
 * Robolectric tests of where each entry screen (ExternalLaunchActivity, SplashScreenActivity,
 * LinkActivity, DataActivity, PrePlayerAdActivity) sends its intent. The route helper starts an
 * entry screen with given extras and polls until that screen has started its next activity, then
 * returns that intent. The tests check which activity it targets, which extras are renamed or
 * rewritten, and, where relevant, the broadcasts, recent-channel entries and preferences that are
 * written along the way. They also cover refusal when a player mode is switched off by the backend
 * bootstrap.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Where each entry screen sends an intent. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Routing may happen after asynchronous work, so the helper polls. The one-slot array lets the
     * lambda store the intent, since a lambda cannot assign to a local variable.
     */
    private Intent route(Class<? extends Activity> entry, Intent extras) {
        Activity screen = Run.start(new Intent(app, entry).putExtras(extras));
        Intent[] next = {null};
        Run.until("the route from " + entry.getSimpleName(), () -> (next[0] = Run.nextStarted(screen)) != null);
        return next[0];
    }

    private static void assertTarget(Class<?> target, Intent intent) {
        assertEquals(target.getName(), intent.getComponent().getClassName());
    }

    /**
     * Every call uses the same stream URL, so only the player code varies.
     */
    private static Intent url(String player) {
        return new Intent().putExtra("url", "https://streams.example/r/ch.m3u8").putExtra("player", player);
    }

    @Test
    public void externalLaunchRoutesEachKindOfLinkAndRecordsIt() {
        // Player "2" becomes the "drm" player. The launch also sends a history broadcast addressed
        // to another package and adds the URL to the recent channels.
        Intent drm = route(ExternalLaunchActivity.class, url("2").putExtra("name", "Channel Two").putExtra("ako_resume_enabled", true));
        assertTarget(PlayActivity.class, drm);
        assertEquals("drm", drm.getStringExtra("player"));
        Intent history = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.akomov.tv", history.getPackage());
        assertEquals("Channel Two", history.getStringExtra("content_name"));
        assertEquals("https://streams.example/r/ch.m3u8", RecentChannelsStore.get(app).get(0).url);
        // Both launches use the name "video" but different URLs.
        for (String path : new String[] {"a/video.mp4", "b/video.mp4"}) {
            route(ExternalLaunchActivity.class, new Intent().putExtra("url", "https://streams.example/" + path).putExtra("player", "2")
                    .putExtra("name", "video").putExtra("ako_resume_enabled", true));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each route is assumed to add one broadcast, so the last two are these two launches;
        // their history ids must differ, even though the names match.
        assertNotEquals(sent.get(sent.size() - 2).getStringExtra("history_id"), sent.get(sent.size() - 1).getStringExtra("history_id"));

        // Code "3" opens PlayerActivity, and the URL moves to the "link" extra.
        Intent web = route(ExternalLaunchActivity.class, url("3"));
        assertTarget(PlayerActivity.class, web);
        assertEquals("https://streams.example/r/ch.m3u8", web.getStringExtra("link"));
        // Code "10" opens the playlist screen, with "1" as the player its entries will use.
        Intent list = route(ExternalLaunchActivity.class, url("10"));
        assertTarget(ViewActivity.class, list);
        assertEquals("1", list.getStringExtra("m3u_target_player"));
        Intent yt = route(ExternalLaunchActivity.class, url("13"));
        assertTarget(PlayActivity.class, yt);
        assertEquals("13", yt.getStringExtra("player"));
        assertTrue(yt.getBooleanExtra("force_play_activity", false));

        // Server entries are rewritten from name and link into name_server and url_channel, and
        // the type is set to ako_tv.
        Intent servers = route(ExternalLaunchActivity.class, new Intent().putExtra("link_server", "[{\"name\":\"S1 name\",\"link\":\"https://a.example/link/1.m3u8\"}]"));
        assertTarget(LinkActivity.class, servers);
        assertEquals("[{\"name_server\":\"S1 name\",\"url_channel\":\"https://a.example/link/1.m3u8\"}]", servers.getStringExtra("txt"));
        assertEquals("ako_tv", servers.getStringExtra("type_player"));
        // A "data" extra goes to DataActivity unchanged.
        Intent data = route(ExternalLaunchActivity.class, new Intent().putExtra("data", "xmtv://ako_player_exoW10="));
        assertTarget(DataActivity.class, data);
        assertEquals("xmtv://ako_player_exoW10=", data.getStringExtra("data"));
        // A VIEW intent with no extras uses its whole URI as the data; the started activity is
        // read right after start, with no wait.
        ExternalLaunchActivity bare = Run.start(new Intent(Intent.ACTION_VIEW, Uri.parse("xmtv://https://streams.example/r/a.m3u8"))
                .setClassName(app, ExternalLaunchActivity.class.getName()));
        Intent fromUri = Run.nextStarted(bare);
        assertTarget(DataActivity.class, fromUri);
        assertEquals("xmtv://https://streams.example/r/a.m3u8", fromUri.getStringExtra("data"));
    }

    @Test
    public void theSplashRoutesByPlayerCode() {
        // These codes reach PlayActivity with the code unchanged, and "useragent" renamed to
        // "userAgent".
        for (String player : new String[] {"1", "22", "4", "5", "7"}) {
            Intent play = route(SplashScreenActivity.class, url(player).putExtra("useragent", "UA" + player));
            assertTarget(PlayActivity.class, play);
            assertEquals(player, play.getStringExtra("player"));
            assertEquals("UA" + player, play.getStringExtra("userAgent"));
        }
        assertEquals("drm", route(SplashScreenActivity.class, url("2")).getStringExtra("player"));
        // Code "6" becomes player "18", and the referer is kept.
        Intent six = route(SplashScreenActivity.class, url("6").putExtra("referer", "https://r.example/"));
        assertEquals("18", six.getStringExtra("player"));
        assertEquals("https://r.example/", six.getStringExtra("referer"));
        assertTarget(PlayerActivity.class, route(SplashScreenActivity.class, url("3")));
        // Code "8" is marked for internal play through this flag.
        assertTrue(route(SplashScreenActivity.class, url("8")).getBooleanExtra("player8_internal", false));
        assertEquals("11", route(SplashScreenActivity.class, url("11")).getStringExtra("player"));

        // For a playlist, the name becomes the title, and the user agent goes to the "s"
        // preferences rather than onto the intent.
        Intent list = route(SplashScreenActivity.class, url("10").putExtra("name", "My list").putExtra("useragent", "ListUA"));
        assertTarget(ViewActivity.class, list);
        assertEquals("My list", list.getStringExtra("title"));
        assertEquals("ListUA", app.getSharedPreferences("s", 0).getString("useragent", ""));

        // Without a player code, the extra that is present picks the screen: download_link,
        // link_server or extra_key.
        assertTarget(DownloadAflamActivity.class, route(SplashScreenActivity.class, new Intent().putExtra("download_link", "https://f.example/x")));
        assertTarget(LinkActivity.class, route(SplashScreenActivity.class, new Intent().putExtra("link_server", "[{\"name\":\"S\",\"link\":\"https://a.example/1\"}]")));
        assertTarget(DataActivity.class, route(SplashScreenActivity.class, new Intent().putExtra("extra_key", "xmtv://ako_player_exoW10=")));
        // A URL with no player code still goes to PlayActivity.
        Intent noPlayer = route(SplashScreenActivity.class, new Intent().putExtra("url", "https://streams.example/r/ch.m3u8"));
        assertTarget(PlayActivity.class, noPlayer);
        assertEquals("https://streams.example/r/ch.m3u8", noPlayer.getStringExtra("url"));

        Uri video = Uri.parse("https://streams.example/v.mp4");
        // The original intent's data and MIME type must carry over to the player intent.
        Intent typed = Run.nextStarted(Run.start(new Intent(app, SplashScreenActivity.class).setDataAndType(video, "video/mp4").putExtras(url("13"))));
        assertEquals(video, typed.getData());
        assertEquals("video/mp4", typed.getType());
    }

    /**
     * Wraps one server object as a one-element JSON array string, the "txt" format LinkActivity
     * reads.
     */
    private static String servers(JSONObject server) {
        return "[" + server + "]";
    }

    @Test
    public void theLinkPageOpensThePlayerItsTypeNamesOrRefusesADisabledMode() throws Exception {
        // One server carrying every per-link field, with player "4" for the ako_tv route.
        JSONObject server = new JSONObject().put("name_server", "S1").put("url_channel", "https://a.example/1.m3u8")
                .put("referer", "https://ref.example/").put("userAgent", "LinkUA").put("origin", "https://ref.example").put("player", "4");
        // The web type opens PlayerActivity with url_channel as "link".
        Intent web = route(LinkActivity.class, new Intent().putExtra("type_player", "ako_player_web").putExtra("txt", servers(server)));
        assertTarget(PlayerActivity.class, web);
        assertEquals("https://a.example/1.m3u8", web.getStringExtra("link"));
        // The m3u type opens the playlist screen, titled by name_server, and saves the server's
        // userAgent to preferences.
        Intent m3u = route(LinkActivity.class, new Intent().putExtra("type_player", "ako_player_m3u").putExtra("txt", servers(server)));
        assertTarget(ViewActivity.class, m3u);
        assertEquals("S1", m3u.getStringExtra("title"));
        assertEquals("LinkUA", app.getSharedPreferences("s", 0).getString("useragent", ""));
        // ako_tv uses the server's own "player" value.
        Intent tv = route(LinkActivity.class, new Intent().putExtra("type_player", "ako_tv").putExtra("txt", servers(server)));
        assertTarget(PlayActivity.class, tv);
        assertEquals("4", tv.getStringExtra("player"));

        // Re-running the bootstrap with mode 4 switched off; the wait ends once the registry
        // reports the mode disabled.
        StandInServer.get().bootstrap.put("player_modes", StandInServer.array(new JSONObject().put("player_number", "4").put("enabled", false)));
        TestApplication.clearStarted(AkoV2EndpointRegistry.class);
        AkoV2EndpointRegistry.init(app, "player");
        Run.until("the player modes", () -> !AkoV2EndpointRegistry.isPlayerModeEnabled(app, "4"));
        LinkActivity refused = Run.start(new Intent(app, LinkActivity.class).putExtra("type_player", "ako_tv").putExtra("txt", servers(server)));
        // The same ako_tv link is now refused: the screen finishes, starts nothing, and shows the
        // toast.
        assertTrue(refused.isFinishing());
        assertNull(Run.nextStarted(refused));
        assertEquals("نوع التشغيل المطلوب متوقف حاليًا", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDataPageDecodesPayloadsAndPlaysPlainLinks() throws Exception {
        // The payload is the Base64 of a servers array, with no line breaks, appended straight
        // after the type prefix.
        String payload = Base64.encodeToString(servers(new JSONObject().put("name_server", "S9").put("url_channel", "https://a.example/9.m3u8"))
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // DataActivity splits the data into type "ako_player_exo" and the decoded array, and
        // passes both to LinkActivity.
        Intent link = route(DataActivity.class, new Intent().putExtra("data", "xmtv://ako_player_exo" + payload));
        assertTarget(LinkActivity.class, link);
        assertEquals("ako_player_exo", link.getStringExtra("type_player"));
        assertEquals("S9", new org.json.JSONArray(link.getStringExtra("txt")).getJSONObject(0).getString("name_server"));

        // A plain URL after the scheme prefix is played directly.
        Intent play = route(DataActivity.class, new Intent().putExtra("data", "xmtv://https://streams.example/r/a.m3u8"));
        assertTarget(PlayActivity.class, play);
        assertEquals("https://streams.example/r/a.m3u8", play.getStringExtra("url"));
    }

    @Test
    public void thePrePlayerAdOpensThePlayerAfterTheAdAndBackCancelsIt() {
        // Once the ad gate completes, PlayActivity is told that the gate is done and that the
        // entry interstitial is skipped; the ads status preference becomes 1.
        Intent play = route(PrePlayerAdActivity.class, url("1"));
        assertTarget(PlayActivity.class, play);
        assertTrue(play.getBooleanExtra("ako_preplayer_ad_gate_done", false));
        assertTrue(play.getBooleanExtra("skip_entry_interstitial", false));
        assertEquals(1, app.getSharedPreferences("ads", 0).getInt("status", 0));

        // This activity is only created and started, so pressing back comes before resume and
        // cancels the gate.
        ActivityController<PrePlayerAdActivity> gate = Robolectric.buildActivity(PrePlayerAdActivity.class,
                new Intent(app, PrePlayerAdActivity.class).putExtras(url("1"))).create().start();
        gate.get().onBackPressed();
        gate.resume();
        // After resume, the gate is finishing and no player has been started.
        assertTrue(gate.get().isFinishing());
        assertNull(Run.nextStarted(gate.get()));
    }
}
