/*
 * Each test registers pages on StandInServer and starts the screen under test with a url extra. It
 * then waits in opened() for the PlayActivity intent that screen produces, and checks both the
 * extras forwarded and the headers the server recorded. Splash players 9 and 19 parse HTML, and
 * player 18 reverses an XOR plus Base64 answer. LinkesActivity digs streams out of ok.ru, VK and
 * YouTube live pages. The download page extracts a link through WebView callbacks and hands it to
 * a browser, and one test covers a countdown that gates its button.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens that read a page or an API answer for the stream to play or download. */
@RunWith(RobolectricTestRunner.class)
public class PageScrapingTest {
    private final StandInServer server = StandInServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The player extra selects which extraction path the splash runs on the page at url.
     */
    private Intent splash(String url, String player) {
        return new Intent(app, SplashScreenActivity.class).putExtra("url", url).putExtra("player", player);
    }

    /** The player an activity opened (the last, when it opened several), waiting for the page it reads. */
    private static Intent opened(android.app.Activity activity) {
        // A one-slot array lets the polling lambda store the intent it found. After the first
        // intent arrives, any further started intents are drained so that the last one wins.
        Intent[] next = {null};
        Run.until("the player", () -> (next[0] = Run.nextStarted(activity)) != null);
        for (Intent later; (later = Run.nextStarted(activity)) != null; ) next[0] = later;
        assertEquals(PlayActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void splashPlayer9FindsTheMediaLinkInThePage() {
        server.page("https://pages.example/p9", "text/html", "<html><video src=\"https://cdn.example/v9/movie.mp4\"></video></html>");
        Intent play = opened(Run.start(splash("https://pages.example/p9", "9")));
        assertEquals("https://cdn.example/v9/movie.mp4", play.getStringExtra("url"));
        assertEquals("9", play.getStringExtra("player"));
        // With no user agent given, player 9 fetches the page as okhttp/3.14.9.
        assertEquals("okhttp/3.14.9", server.hits("pages.example", "/p9").get(0).header("User-Agent"));
    }

    @Test
    public void splashPlayer9And19SayWhenThePageHoldsNoMedia() {
        // The same media-free page is read by player 9 and then player 19, and each must show its
        // own exact toast text.
        server.page("https://pages.example/empty", "text/html", "<html><p>nothing here</p></html>");
        Run.start(splash("https://pages.example/empty", "9"));
        Run.until("the message", () -> "No mp4, m3u8, mpd, or mp3 link was found.".equals(ShadowToast.getTextOfLatestToast()));
        Run.start(splash("https://pages.example/empty", "19"));
        Run.until("the message", () -> "Direct link was not found.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void splashPlayer19ResolvesARelativeSourceWithTheGivenHeaders() {
        // The page is registered with a Referer requirement that matches the referer extra passed
        // to the splash.
        server.page("https://pages.example/p19", "text/html", "<html><video><source src=\"/media/clip.m3u8\"></video></html>")
                .requires("Referer", "https://ref19.example/");
        Intent play = opened(Run.start(splash("https://pages.example/p19", "19")
                .putExtra("referer", "https://ref19.example/").putExtra("useragent", "UA19")));
        assertEquals("https://pages.example/media/clip.m3u8", play.getStringExtra("url"));
        assertEquals("19", play.getStringExtra("player"));
        assertEquals("UA19", server.hits("pages.example", "/p19").get(0).header("User-Agent"));
    }

    @Test
    public void splashPlayer18DecodesTheGatewayAnswerIntoTheStream() throws Exception {
        // The gateway settings name the request's user agent and Accept value, the response header
        // carrying the timestamp, and the key prefix.
        server.player18 = new JSONObject().put("user_agent", "Y18Agent").put("accept", "application/x-y18")
                .put("time_header", "X-Stamp").put("key_prefix", "k9");
        String data = new JSONObject().put("data", StandInServer.array(new JSONObject()
                .put("url", "https://streams.example/y18/live.m3u8").put("user_agent", "Y18Player").put("referer", "https://y18.example/"))).toString();
        // The key is the prefix plus the X-Stamp value, "k9"+"1700000000", which is 12 characters.
        // The character at position i of the JSON answer is XORed with the key character at
        // position i % 12, so position 12 reuses the key's first character. The result is sent as
        // unwrapped Base64.
        String key = "k9" + "1700000000";
        StringBuilder xored = new StringBuilder();
        for (int i = 0; i < data.length(); i++) xored.append((char) (data.charAt(i) ^ key.charAt(i % key.length())));
        server.page("https://y18.example/api/channel/5", "text/plain",
                Base64.encodeToString(xored.toString().getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP))
                .header("X-Stamp", "1700000000").requires("User-Agent", "Y18Agent");

        Intent play = opened(Run.start(splash("https://y18.example/api/channel/5", "18")));
        // After decoding, the entry's url, user_agent and referer become the url, userAgent and
        // referer extras, and the configured Accept value was sent on the request.
        assertEquals("https://streams.example/y18/live.m3u8", play.getStringExtra("url"));
        assertEquals("Y18Player", play.getStringExtra("userAgent"));
        assertEquals("https://y18.example/", play.getStringExtra("referer"));
        assertEquals("application/x-y18", server.hits("y18.example", "/api/channel/5").get(0).header("Accept"));
    }

    private Intent linkes(String url) {
        return new Intent(app, LinkesActivity.class).putExtra("url", url);
    }

    @Test
    public void okRuVkAndYouTubeLivePagesOpenTheStreamsTheyHold() {
        // The ok.ru page holds its options as backslash-escaped &quot; entities inside an
        // attribute, so hlsMasterPlaylistUrl must be unescaped before use.
        server.page("https://ok.ru/live/123", "text/html",
                "<div data-options=\"{\\&quot;hlsMasterPlaylistUrl\\&quot;:\\&quot;https://vd.ok.example/live/master.m3u8\\&quot;}\"></div>");
        assertEquals("https://vd.ok.example/live/master.m3u8", opened(Run.start(linkes("https://ok.ru/live/123"))).getStringExtra("url"));

        // The VK page repeats hls_live_ondemand with escaped slashes. The second value, b.m3u8, is
        // the one expected, and exactly one player intent may be started.
        String vkPage = "{\"hls_live_ondemand\":\"https:\\/\\/vk.example\\/live\\/a.m3u8\",\"x\":1,"
                + "\"hls_live_ondemand\":\"https:\\/\\/vk.example\\/live\\/b.m3u8\"}";
        server.page("https://vk.com/video-1_2", "text/html", vkPage);
        LinkesActivity vk = Run.start(linkes("https://vk.com/video-1_2"));
        Intent[] vkPlay = {null};
        Run.until("the vk player", () -> (vkPlay[0] = Run.nextStarted(vk)) != null);
        assertEquals("https://vk.example/live/b.m3u8", vkPlay[0].getStringExtra("url"));
        assertNull(Run.nextStarted(vk));

        server.page("https://www.youtube.com/embed/chan1", "text/html",
                "<link rel=\"canonical\" href=\"https://www.youtube.com/watch?v=LIVEID12345\">");
        server.page("https://www.youtube.com/watch", "text/html",
                "{\"hlsManifestUrl\":\"https://manifest.yt.example/live/index.m3u8?a=1\\u0026b=2\"}");
        Intent yt = opened(Run.start(linkes("https://www.youtube.com/live/chan1")));
        assertEquals("https://manifest.yt.example/live/index.m3u8?a=1&b=2", yt.getStringExtra("url"));
        assertEquals("1", yt.getStringExtra("player"));
    }

    /**
     * Registers a browser activity with a VIEW/DEFAULT/BROWSABLE https filter in Robolectric's
     * package manager, so that a browsable https intent resolves to it. The filter call's checked
     * exception is rethrown as an AssertionError.
     */
    private void installBrowser() {
        ComponentName browser = new ComponentName("org.mozilla.firefox", "org.mozilla.firefox.App");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theDownloadPageFindsTheMediaInThePageAndOpensItInABrowser() {
        installBrowser();
        server.page("https://files.example/movie-page", "text/html",
                "<html><a href=\"https://cdn.example/dl/movie.mp4?sig=1\">get</a></html>");
        // The router receives the page, the extract flag and a cookie, and must forward to
        // DownloadAflamActivity.
        ExternalLaunchActivity router = Run.start(new Intent(app, ExternalLaunchActivity.class)
                .putExtra("download_link", "https://files.example/movie-page").putExtra("extract_download_page", "1").putExtra("cookie", "sid=1"));
        Intent next = Run.nextStarted(router);
        assertEquals(DownloadAflamActivity.class.getName(), next.getComponent().getClassName());
        DownloadAflamActivity page = Run.start(next);
        // the page loads in the WebView; as the WebView would, report it finished
        WebView web = page.findViewById(R.id.webview1);
        // Navigating to another host sends no Cookie header, while a page on files.example carries
        // sid=1.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/next");
        assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Cookie"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://files.example/page-2");
        assertEquals("sid=1", shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie"));
        // Reporting the page as finished starts extraction. The button appears once the link is
        // found, and the link is shown in edittext_url2.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://files.example/movie-page");
        Run.until("the download button", () -> page.findViewById(R.id.button1).getVisibility() == View.VISIBLE);
        assertEquals("https://cdn.example/dl/movie.mp4?sig=1", ((TextView) page.findViewById(R.id.edittext_url2)).getText().toString());

        // The click opens ACTION_VIEW on the extracted link, bound to the installed browser's
        // package.
        page.findViewById(R.id.button1).performClick();
        Intent browser = Run.nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://cdn.example/dl/movie.mp4?sig=1", browser.getDataString());
        assertEquals("org.mozilla.firefox", browser.getPackage());
    }

    @Test
    public void withoutARewardTheDownloadButtonWaitsForTheCountdown() {
        // The saved state says the entry flow already started and earned no reward, and
        // setup(recreated) restores it as after a recreation.
        Bundle recreated = new Bundle();
        recreated.putBoolean("ako_download_entry_started", true);
        recreated.putBoolean("ako_download_entry_reward", false);
        DownloadAflamActivity page = Robolectric.buildActivity(DownloadAflamActivity.class,
                new Intent(app, DownloadAflamActivity.class).putExtra("url", "https://cdn.example/dl/show.mp4")).setup(recreated).get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.download_countdown_container).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.button1).getVisibility());
        // The button is still hidden after 4000 ms and visible by 5500 ms, when textview3 shows
        // the ready text.
        Run.advance(4000);
        assertEquals(View.GONE, page.findViewById(R.id.button1).getVisibility());
        Run.advance(1500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.button1).getVisibility());
        assertNotNull(((TextView) page.findViewById(R.id.textview3)).getText());
        assertTrue(((TextView) page.findViewById(R.id.textview3)).getText().toString().contains("جاهز"));
    }
}
