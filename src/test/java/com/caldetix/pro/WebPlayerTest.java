/*
 * Robolectric tests of PlayerActivity's web player, with StandInServer answering the network
 * requests the activity makes. The tests launch the activity with intent extras naming a link,
 * referer, cookie, headers, user agent or mode. They then use Robolectric's ShadowWebView to read
 * what the activity's WebView was asked to do: the last loaded URL and its extra headers, the last
 * loadDataWithBaseURL call, a JavaScript bridge or the WebViewClient. The routing test also reads
 * CookieManager and the broadcasts sent when the screen stops.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerTest {
    /**
     * StandInServer.get() builds the server once per JVM, and building it sets the proxy and
     * trust-store system properties, so HTTP clients that honour those properties reach it from
     * the first test on.
     */
    private final StandInServer server = StandInServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every launch made through here carries skip_entry_interstitial=true on top of the caller's
     * extras.
     */
    private PlayerActivity open(Intent extras) {
        return Run.start(new Intent(app, PlayerActivity.class).putExtras(extras).putExtra("skip_entry_interstitial", true));
    }

    /**
     * Shadow of the player's webview1, through which every check below reads what the WebView was
     * told to load.
     */
    private static ShadowWebView web(PlayerActivity player) {
        return shadowOf((WebView) player.findViewById(R.id.webview1));
    }

    @Test
    public void anAlooyLinkWaitsForTheRefererPageAndLoadsWithItsCookie() {
        // The referer page sets two cookies; the stream load must send them joined in the order
        // they were set, as "session=abc; lang=ar".
        server.page("https://www.alooytv4.xyz/live/ch1", "text/html", "<html>live</html>")
                .header("Set-Cookie", "session=abc; Path=/").header("Set-Cookie", "lang=ar");
        PlayerActivity player = open(new Intent().putExtra("link", "https://stream.alooytv4.xyz/ch1/index.html")
                .putExtra("referer", "https://www.alooytv4.xyz/live/ch1"));
        // The URL is read only once one has been loaded, because the load's Cookie header depends
        // on the referer page's response.
        Run.until("the page load", () -> web(player).getLastLoadedUrl() != null);
        assertEquals("https://stream.alooytv4.xyz/ch1/index.html", web(player).getLastLoadedUrl());
        Map<String, String> headers = web(player).getLastAdditionalHttpHeaders();
        assertEquals("session=abc; lang=ar", headers.get("Cookie"));
        assertEquals("https://www.alooytv4.xyz/live/ch1", headers.get("Referer"));
        assertEquals("https://www.alooytv4.xyz", headers.get("Origin"));
        // The fetch of the referer page must itself send the mobile user agent, and the activity
        // writes the same agent back into its own intent as user_agent.
        assertEquals(AlooyTvDynamicHeaders.MOBILE_USER_AGENT, server.hits("www.alooytv4.xyz", "/live/ch1").get(0).header("User-Agent"));
        assertEquals(AlooyTvDynamicHeaders.MOBILE_USER_AGENT, player.getIntent().getStringExtra("user_agent"));
    }

    @Test
    public void anUnreachableAlooyRefererStillLoadsWithTheGivenHeaders() {
        // No page is registered for down.alooytv.example, so the server's CONNECT handling answers
        // it with 502; the load must still go ahead, using the intent's referer and cookie as
        // given.
        PlayerActivity player = open(new Intent().putExtra("link", "https://stream.alooytv4.xyz/ch2/index.html")
                .putExtra("referer", "https://down.alooytv.example/").putExtra("cookie", "given=1"));
        Run.until("the page load", () -> web(player).getLastLoadedUrl() != null);
        Map<String, String> headers = web(player).getLastAdditionalHttpHeaders();
        assertEquals("https://down.alooytv.example/", headers.get("Referer"));
        assertEquals("given=1", headers.get("Cookie"));
    }

    @Test
    public void aVipDirectFilmLoadsTheLocalPageWithItsConfig() throws Exception {
        // With ako_webview_vip set, the film URL is not loaded directly: local HTML is loaded with
        // the referer as its base URL, and that HTML reads its settings through the AkoVipConfig
        // bridge.
        PlayerActivity player = open(new Intent().putExtra("ako_webview_vip", "1")
                .putExtra("url", "https://cdn.example/films/film.mp4").putExtra("movie_name", "The Film")
                .putExtra("referer", "https://films.example/").putExtra("user_agent", "VipUA"));
        ShadowWebView.LoadDataWithBaseURL page = web(player).getLastLoadDataWithBaseURL();
        assertEquals("https://films.example/", page.baseUrl);
        assertTrue(page.data.contains("AkoVipConfig.getConfig()"));
        // getJavascriptInterface returns a plain Object, so getConfig is invoked by reflection;
        // its JSON string maps url and movie_name to url and title, and maps user_agent and
        // referer into the headers object.
        Object bridge = web(player).getJavascriptInterface("AkoVipConfig");
        JSONObject config = new JSONObject((String) bridge.getClass().getMethod("getConfig").invoke(bridge));
        assertEquals("https://cdn.example/films/film.mp4", config.getString("url"));
        assertEquals("The Film", config.getString("title"));
        assertEquals("VipUA", config.getJSONObject("headers").getString("User-Agent"));
        assertEquals("https://films.example/", config.getJSONObject("headers").getString("Referer"));
    }

    @Test
    public void thePageLoadsRoutedWithItsHeadersCookiesAndUserAgentAndReportsHistoryOnStop() throws Exception {
        server.bootstrap.put("source_routes", StandInServer.array(new JSONObject()
                .put("match_prefix", "https://old.example/").put("replacement_prefix", "https://new.example/").put("enabled", true)));
        TestApplication.clearStarted(AkoV2EndpointRegistry.class);
        AkoV2EndpointRegistry.init(app, "player");
        Run.until("the source routes", () -> AkoV2EndpointRegistry.routeSource("https://old.example/x").startsWith("https://new.example/"));

        // This screen takes its agent from the useragent key, not user_agent as in the VIP test;
        // the settings check below depends on that key.
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("link", "https://old.example/watch/5").putExtra("skip_entry_interstitial", true)
                .putExtra("useragent", "PageUA").putExtra("referer", "https://ref.example/").putExtra("cookie", "a=1; b=2")
                .putExtra("headers_json", new JSONObject().put("X-Key", "k").toString())
                .putExtra("ako_resume_enabled", true).putExtra("name", "Film One")).setup();
        PlayerActivity player = screen.get();
        // The server answers google.com/ with an empty 200 page; the panel checks wait for at
        // least two such hits, plus 200 ms of idling.
        Run.until("the connection checks", () -> server.hits("google.com", "/").size() >= 2);
        Run.idle(200);
        // With both connection checks answered, linear1 must end visible and linear3 gone.
        assertEquals(View.VISIBLE, player.findViewById(R.id.linear1).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.linear3).getVisibility());
        assertEquals("https://new.example/watch/5", web(player).getLastLoadedUrl());
        Map<String, String> headers = web(player).getLastAdditionalHttpHeaders();
        assertEquals("https://ref.example/", headers.get("Referer"));
        assertEquals("k", headers.get("X-Key"));
        assertEquals("PageUA", ((WebView) player.findViewById(R.id.webview1)).getSettings().getUserAgentString());
        // Each pair of the cookie extra "a=1; b=2" must be stored for the routed URL, not for the
        // original old.example one.
        String cookies = CookieManager.getInstance().getCookie("https://new.example/watch/5");
        assertTrue(cookies, cookies.contains("a=1") && cookies.contains("b=2"));

        // Broadcasts from setup are dropped, so the search below sees only those sent by pause and
        // stop.
        shadowOf(app).clearBroadcastIntents();
        screen.pause().stop();
        // With ako_resume_enabled, stopping must send a PLAYBACK_PROGRESS broadcast addressed to
        // the com.akomov.tv package, with the name extra carried as content_name.
        Intent history = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.akomov.tv.PLAYBACK_PROGRESS".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(history);
        assertEquals("com.akomov.tv", history.getPackage());
        assertEquals("Film One", history.getStringExtra("content_name"));
    }

    @Test
    public void adSubresourcesAreBlockedOnlyWithAdBlocking() {
        // A hand-built subresource request (isForMainFrame false) for an ad-script URL, since
        // WebResourceRequest is an interface.
        WebResourceRequest adRequest = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://securepubads.g.doubleclick.net/tag/js/gpt.js"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        // A non-null result from shouldInterceptRequest means the client answers the request
        // itself and keeps it from the network; adblock "1" must produce one for the ad URL.
        PlayerActivity blocking = open(new Intent().putExtra("link", "https://pages.example/a").putExtra("adblock", "1"));
        WebViewClient client = web(blocking).getWebViewClient();
        assertNotNull(client.shouldInterceptRequest((WebView) blocking.findViewById(R.id.webview1), adRequest));

        PlayerActivity plain = open(new Intent().putExtra("link", "https://pages.example/b"));
        // Without the adblock extra the client returns null, so the WebView fetches the ad script
        // as usual.
        assertNull(web(plain).getWebViewClient().shouldInterceptRequest((WebView) plain.findViewById(R.id.webview1), adRequest));
    }
}
