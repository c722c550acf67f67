/*
 * Launches PlayActivity through the ExternalLaunchActivity router, or through SplashScreenActivity
 * for player 8, against StandInServer. It reads the activity's private ExoPlayer by reflection and
 * waits for server hits or a ready state. The tests check that launch headers, cookie and query
 * reach playlist and segment requests, an encrypted HLS key, DASH and progressive sources, player
 * 8 link resolution, the YouTube embed fallback, an entry ad shown once per unskipped launch, the
 * update dialog pausing playback, and that the web player closes the native one.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlayActivityTest {
    private final StandInServer server = StandInServer.get();

    /**
     * Returns the activity's player field by reflection. It is null when no ExoPlayer was built,
     * as for a YouTube link, and MultiViewTest reuses it for tiles.
     */
    static ExoPlayer player(PlayActivity activity) {
        try {
            Field field = PlayActivity.class.getDeclaredField("player");
            field.setAccessible(true);
            return (ExoPlayer) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent external(String url, String player) {
        return new Intent(RuntimeEnvironment.getApplication(), ExternalLaunchActivity.class)
                .putExtra("url", url).putExtra("player", player);
    }

    /** Routes the launch through ExternalLaunchActivity and starts the player it opens. */
    static PlayActivity launch(Intent externalIntent) {
        // Fails unless the router forwarded to PlayActivity, and then starts that intent.
        ExternalLaunchActivity router = Run.start(externalIntent);
        Intent next = Run.nextStarted(router);
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        return Run.start(next);
    }

    /** Waits until the player has its media ready (or played it through) and checks it hit no error. */
    static void assertPlaying(PlayActivity play) {
        ExoPlayer player = player(play);
        // An error also ends the wait, so a failing player is reported by assertNull rather than
        // by a timeout. ENDED counts because one second of media may finish before it is seen.
        Run.until("the player to get ready (state " + player.getPlaybackState() + ")", () -> player.getPlayerError() != null
                || player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        assertNull(player.getPlayerError());
    }

    @Test
    public void hlsWithAnEncryptedKeyIsRequestedWithTheGivenHeadersAndPlays() throws Exception {
        // A fixed 32-byte blob (i*7+3 per byte) is turned into the AES key by HlsKeyDecryptor. The
        // key URI carries only the wrapped form: a data URI whose Base64 text reads "ENC:"
        // followed by the blob's Base64.
        byte[] blob = new byte[32];
        for (int i = 0; i < blob.length; i++) blob[i] = (byte) (i * 7 + 3);
        byte[] key = HlsKeyDecryptor.decryptBlob(blob);
        String keyUri = "data:text/plain;base64," + Base64.encodeToString(
                ("ENC:" + Base64.encodeToString(blob, Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The playlist gives AES-128 with no IV, so by HLS rules the IV is the media sequence
        // number, 0 here, which is 16 zero bytes.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        server.page("https://streams.example/live/index.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                        + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + keyUri + "\"\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n");
        // The segment is the TS body encrypted with that key, served behind a minimal PNG
        // signature and its chunks.
        server.page("https://streams.example/live/seg0.ts", 200, "video/mp2t", Media.pngWrapped(aes.doFinal(Media.ts())));

        // The query token=t1 appears only on the playlist URL, and the header extras include a
        // JSON object of extra headers.
        PlayActivity play = launch(external("https://streams.example/live/index.m3u8?token=t1", "1")
                .putExtra("userAgent", "TvUA/2").putExtra("referer", "https://site.example/").putExtra("origin", "https://site.example")
                .putExtra("cookie", "sid=9").putExtra("skip_entry_interstitial", true)
                .putExtra("headers_json", new JSONObject().put("X-Token", "abc").toString()));
        Run.until("the segment", () -> !server.hits("streams.example", "/live/seg0.ts").isEmpty());
        // Both the playlist request and the segment request must carry every supplied header.
        for (StandInServer.Hit hit : new StandInServer.Hit[] {
                server.hits("streams.example", "/live/index.m3u8").get(0), server.hits("streams.example", "/live/seg0.ts").get(0)}) {
            assertEquals("TvUA/2", hit.header("User-Agent"));
            assertEquals("https://site.example/", hit.header("Referer"));
            assertEquals("https://site.example", hit.header("Origin"));
            assertEquals("sid=9", hit.header("Cookie"));
            assertEquals("abc", hit.header("X-Token"));
        }
        // The segment URL seg0.ts has no query of its own, so this shows the playlist's token was
        // copied onto it.
        assertEquals("token=t1", server.hits("streams.example", "/live/seg0.ts").get(0).query);
        assertPlaying(play);
    }

    @Test
    public void dashAndProgressiveLinksLoadThroughTheirOwnSources() {
        // Registers an AAC decoder with Robolectric so the DASH audio track can be given a
        // decoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build())
                .build());
        server.page("https://streams.example/vod/manifest.mpd", "application/dash+xml",
                "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT2S\" minBufferTime=\"PT1S\">"
                        + "<Period><AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\">"
                        + "<Representation id=\"a\" bandwidth=\"64000\" audioSamplingRate=\"44100\"><BaseURL>audio.mp4</BaseURL>"
                        + "<SegmentBase indexRange=\"0-99\"><Initialization range=\"0-99\"/></SegmentBase></Representation>"
                        + "</AdaptationSet></Period></MPD>");
        // The DASH audio is 100 zero bytes. Only the request and its Referer are checked, not
        // playback.
        server.page("https://streams.example/vod/audio.mp4", 200, "audio/mp4", new byte[100]);
        launch(external("https://streams.example/vod/manifest.mpd", "1")
                .putExtra("referer", "https://dash.example/").putExtra("skip_entry_interstitial", true));
        Run.until("the DASH segment", () -> !server.hits("streams.example", "/vod/audio.mp4").isEmpty());
        assertEquals("https://dash.example/", server.hits("streams.example", "/vod/audio.mp4").get(0).header("Referer"));

        // The progressive link serves the WAV body. The FilmUA user agent must reach the request,
        // and the file must play.
        server.page("https://streams.example/vod/movie.mp4", 200, "video/mp4", Media.wav());
        PlayActivity mp4 = launch(external("https://streams.example/vod/movie.mp4", "1")
                .putExtra("userAgent", "FilmUA").putExtra("skip_entry_interstitial", true));
        Run.until("the file", () -> !server.hits("streams.example", "/vod/movie.mp4").isEmpty());
        assertEquals("FilmUA", server.hits("streams.example", "/vod/movie.mp4").get(0).header("User-Agent"));
        assertPlaying(mp4);
    }

    @Test
    public void player8ResolvesItsLinkAndPlaysTheMediaUrl() throws Exception {
        // The player 8 answer nests the media URL under qualities.auto[0].url.
        server.page("https://ostora.example/play/77", "application/json", new JSONObject().put("qualities",
                new JSONObject().put("auto", StandInServer.array(new JSONObject().put("url", "https://streams.example/p8/movie.mp4")))).toString());
        server.page("https://streams.example/p8/movie.mp4", 200, "video/mp4", Media.wav());
        SplashScreenActivity splash = Run.start(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("url", "https://ostora.example/play/77").putExtra("player", "8").putExtra("skip_entry_interstitial", true));
        Intent next = Run.nextStarted(splash);
        // The splash leaves resolution to PlayActivity, flagging the intent with player8_internal,
        // and the player then fetches the resolved media.
        assertTrue(next.getBooleanExtra("player8_internal", false));
        PlayActivity play = Run.start(next);
        Run.until("the resolved media", () -> !server.hits("streams.example", "/p8/movie.mp4").isEmpty());
        assertPlaying(play);
    }

    @Test
    public void aYouTubeLinkShowsTheEmbedPage() {
        PlayActivity play = launch(external("https://www.youtube.com/watch?v=abcdefghijk", "1").putExtra("skip_entry_interstitial", true));
        ViewGroup root = play.findViewById(R.id.play_root);
        WebView web = null;
        // Keeps the last WebView child of play_root. It must have loaded the embed URL for the
        // video id with autoplay=1, and no ExoPlayer exists.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) web = (WebView) root.getChildAt(i);
        }
        assertEquals("https://www.youtube.com/embed/abcdefghijk?autoplay=1", shadowOf(web).getLastLoadedUrl());
        assertNull(player(play));
    }

    @Test
    public void theEntryAdRunsOnceBeforePlaybackAndNotWhenSkipped() {
        server.page("https://streams.example/vod/movie.mp4", 200, "video/mp4", Media.wav());
        PlayActivity play = launch(external("https://streams.example/vod/movie.mp4", "1"));
        // Without the skip extra, exactly one AD_SHOW log for placement play_entry is written and
        // a player is still built.
        assertEquals(1, ShadowLog.getLogsForTag("AKO_AD_LOCAL").stream()
                .filter(l -> l.msg.equals("AD_SHOW placement=play_entry")).count());
        assertTrue(player(play) != null);
        ShadowLog.clear();

        // With the skip extra no AD_SHOW is logged, and starting this second player finishes the
        // first.
        PlayActivity skipped = launch(external("https://streams.example/vod/movie.mp4", "1").putExtra("skip_entry_interstitial", true));
        assertFalse(ShadowLog.getLogsForTag("AKO_AD_LOCAL").stream().anyMatch(l -> l.msg.startsWith("AD_SHOW")));
        assertTrue(player(skipped) != null);
        assertTrue(play.isFinishing());
    }

    @Test
    public void thePlayerUpdateDialogPausesPlaybackUntilItIsClosed() throws Exception {
        // The server offers a player update with a target version and a download link, which makes
        // the player show an update dialog.
        server.playerUpdate = new JSONObject().put("target_version", "8.3.18").put("external_link", "https://get.example/p.apk");
        server.page("https://streams.example/vod/movie.mp4", 200, "video/mp4", Media.wav());
        PlayActivity play = launch(external("https://streams.example/vod/movie.mp4", "1").putExtra("skip_entry_interstitial", true));
        Run.until("the update dialog", () -> PlayerUpdateManager.isUpdateDialogShowingFor(play));
        // playWhenReady stays false while the dialog shows and returns to true after its close
        // button is clicked.
        assertFalse(player(play).getPlayWhenReady());
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getWindow().getDecorView().findViewById(R.id.close_button).performClick();
        Run.idle(50);
        assertTrue(player(play).getPlayWhenReady());
    }

    @Test
    public void openingTheWebPlayerClosesTheNativePlayer() {
        server.page("https://streams.example/vod/movie.mp4", 200, "video/mp4", Media.wav());
        PlayActivity play = launch(external("https://streams.example/vod/movie.mp4", "1").putExtra("skip_entry_interstitial", true));
        // Starting the web PlayerActivity must leave the already open PlayActivity finishing.
        Run.start(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("link", "https://pages.example/watch").putExtra("skip_entry_interstitial", true));
        Run.idle(100);
        assertTrue(play.isFinishing());
    }
}
