/*
 * Runs one screen of playback in stages. onCreate decides whether this instance is a standalone
 * player or an embedded grid tile and wires the tile buttons to broadcasts. Playback waits for the
 * entry interstitial unless an extra or an ad-free status skips it. startPlayback then takes one
 * path: the multi-view controller, a YouTube WebView, the player-8 resolver, or play, which builds
 * an ExoPlayer from the intent's URL, headers, content type and optional ClearKey keys. Lifecycle
 * callbacks go to the controller when there is one, and package-private methods let the grid and
 * session code drive a tile.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native player. It plays the "url" (or "link") extra with the request headers from the
 * extras, after the entry interstitial. As a grid host it hands the screen to
 * PlayMultiViewController; as one of the grid's tiles (ako_embedded_player) it shows no ads, leaves
 * the playback session alone and reports taps and buttons to the grid.
 */
public class PlayActivity extends Activity {
    private PlayerView playerView;
    private ImageView logoView;
    private TextView errorText;
    private View addChannelButton;
    private View channelListButton;
    private WebView youtubeView;
    private ExoPlayer player;
    private PlayMultiViewController multiView;
    private boolean embedded;
    private boolean embeddedAudioEnabled = true;
    /**
     * Guards startPlayback so that the ad callback and the direct path start playback once at
     * most.
     */
    private boolean playbackStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        embedded = getIntent().getBooleanExtra("ako_embedded_player", false);
        // Only standalone players register with PlaybackSessionManager; tiles leave the session to
        // the grid host, and onDestroy undoes exactly this.
        if (!embedded) {
            PlaybackSessionManager.enterExclusivePage(this);
            PlaybackSessionManager.enterVideo(this, this);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.play);
        playerView = findViewById(R.id.inline_player_view);
        logoView = findViewById(R.id.imageview1);
        errorText = findViewById(R.id.textview1);
        addChannelButton = findViewById(R.id.exo_add_channel);
        channelListButton = findViewById(R.id.exo_channel_list);
        // Tile controls do not act locally; each broadcasts an action with this tile's session id
        // for the grid to handle.
        if (embedded) {
            View removeButton = findViewById(R.id.exo_remove_channel);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(v -> sendTileAction(PlayMultiViewController.ACTION_REMOVE_TILE));
            addChannelButton.setOnClickListener(v -> sendTileAction(PlayMultiViewController.ACTION_ADD_CHANNEL));
            channelListButton.setOnClickListener(v -> sendTileAction(PlayMultiViewController.ACTION_CHANNEL_LIST));
            playerView.setOnClickListener(v -> sendTileAction(PlayMultiViewController.ACTION_SELECT_TILE));
        } else {
            AkoWindowPolicy.requestLandscapeIfCompact(this);
            AkoWindowPolicy.apply(this);
        }
        showChannelLogo();
        // Built before startPlayback runs, so startPlayback hands the screen to the controller
        // instead of playing the URL.
        if (PlayMultiViewController.shouldHandle(getIntent())) {
            multiView = new PlayMultiViewController(this);
        }
        // Any one of these skips the entry ad; otherwise playback starts from the ad callback
        // whether or not an ad was shown.
        if (embedded
                || getIntent().getBooleanExtra("skip_entry_interstitial", false)
                || getIntent().getBooleanExtra("ako_preplayer_ad_gate_done", false)
                || HostingSubscriptionManager.isAdFreeActive(this)) {
            startPlayback();
        } else {
            PlayerAdManager.showInterstitial(this, "play_entry", (adShown, adUnavailable) -> startPlayback());
        }
    }

    private void startPlayback() {
        if (playbackStarted || isFinishing()) return;
        playbackStarted = true;
        if (multiView != null) {
            multiView.start();
            return;
        }
        String url = extra("url", "link");
        if (YouTubeUrlHelper.isYouTubeUrl(url)) {
            // The WebView goes in at child index 1 of play_root, above the first child, and the
            // native player view is hidden.
            youtubeView = new WebView(this);
            youtubeView.getSettings().setJavaScriptEnabled(true);
            youtubeView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            ((FrameLayout) findViewById(R.id.play_root)).addView(youtubeView, 1, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            playerView.setVisibility(View.GONE);
            youtubeView.loadUrl(YouTubeUrlHelper.normalizeForPlayback(url));
            return;
        }
        // Player 8 resolves only when the intent is also flagged internal. If resolution fails,
        // the original URL is played directly.
        if ("8".equals(PlayerRouteUtils.readPlayer(getIntent())) && getIntent().getBooleanExtra("player8_internal", false)) {
            OstoraPlayer8Resolver.resolve(this, url, new OstoraPlayer8Resolver.Listener() {
                @Override public void onResolved(String mediaUrl) { play(mediaUrl); }

                @Override public void onError(String message) { play(url); }
            });
            return;
        }
        play(url);
    }

    private void play(String url) {
        // The resolver's callback can arrive after the activity has closed; this check drops it.
        if (isFinishing() || isDestroyed()) return;
        Uri uri = Uri.parse(url);
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(requestHeaders());
        // Keys are tried in order and the first non-blank value wins; when set, it replaces the
        // data source's default user agent.
        String userAgent = extra("userAgent", "useragent", "user_agent");
        if (!userAgent.isEmpty()) http.setUserAgent(userAgent);
        DataSource.Factory data = new DefaultDataSource.Factory(this, http);
        MediaSource.Factory factory;
        int type = contentType(uri);
        // Only HLS goes through EncryptedHlsDataSource, which wraps the normal data source and is
        // given the stream URI.
        if (type == C.CONTENT_TYPE_HLS) {
            factory = new HlsMediaSource.Factory(new EncryptedHlsDataSource.Factory(data, uri));
        } else if (type == C.CONTENT_TYPE_DASH) {
            factory = new DashMediaSource.Factory(data);
        } else {
            factory = new ProgressiveMediaSource.Factory(data);
        }
        DrmSessionManager drm = clearKeySessionManager();
        // The same ClearKey manager serves every media item created by this factory.
        if (drm != null) factory.setDrmSessionManagerProvider(item -> drm);

        player = new ExoPlayer.Builder(this).build();
        // Playback errors show the error code's name after a prefix saying the stream could not be
        // played; the player is not retried.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                errorText.setText("تعذر تشغيل البث: " + error.getErrorCodeName());
                errorText.setVisibility(View.VISIBLE);
            }
        });
        playerView.setPlayer(player);
        // Volume is set before the media is attached, so a muted tile is silent from the start.
        applyEmbeddedAudio();
        player.setMediaSource(factory.createMediaSource(MediaItem.fromUri(uri)));
        player.prepare();
        player.play();
    }

    private int contentType(Uri uri) {
        // force_progressive wins first, then an explicit MIME type, and only with no MIME type
        // does the URI decide. "application/x-mpegURL" lowercases to contain "mpegurl" and gives
        // HLS, while "video/mp4" matches nothing and gives progressive.
        if (truthy(extra("force_progressive"))) return C.CONTENT_TYPE_OTHER;
        String mime = extra("mime_type", "mimeType").toLowerCase(Locale.US);
        if (mime.contains("mpegurl") || mime.contains("m3u8") || mime.contains("hls")) return C.CONTENT_TYPE_HLS;
        if (mime.contains("dash")) return C.CONTENT_TYPE_DASH;
        if (!mime.isEmpty()) return C.CONTENT_TYPE_OTHER;
        return Util.inferContentType(uri);
    }

    private HashMap<String, String> requestHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // Headers from the JSON object come first; the referer, origin and cookie extras then
        // overwrite entries with the same exact name. Unparseable JSON is ignored and leaves only
        // those extras, and optString turns values that are not strings into text.
        String json = extra("headers", "http_headers", "headers_json");
        try {
            if (!json.isEmpty()) {
                JSONObject object = new JSONObject(json);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    headers.put(key, object.optString(key));
                }
            }
        } catch (Exception ignored) {
        }
        putIfPresent(headers, "Referer", extra("referer"));
        putIfPresent(headers, "Origin", extra("origin"));
        putIfPresent(headers, "Cookie", extra("cookie"));
        return headers;
    }

    /** ClearKey from "kid:key" pairs in hex, for player "drm" or a non-empty drm | drm_key. */
    private DrmSessionManager clearKeySessionManager() {
        // Pairs are split on commas, semicolons or whitespace, and pairs without exactly one ":"
        // are skipped. Each hex value becomes unpadded base64url for the ClearKey JSON license, so
        // "0a0b:0c0d" gives kid "Cgs" and k "DA0". LocalMediaDrmCallback answers every license
        // request with this fixed response, and any exception returns null, so no DRM manager is
        // attached.
        String pairs = extra("drm", "drm_key");
        if (pairs.isEmpty()) return null;
        try {
            JSONArray keys = new JSONArray();
            for (String pair : pairs.split("[,;\\s]+")) {
                String[] parts = pair.split(":");
                if (parts.length != 2) continue;
                keys.put(new JSONObject().put("kty", "oct").put("kid", base64Url(parts[0])).put("k", base64Url(parts[1])));
            }
            byte[] response = new JSONObject().put("keys", keys).put("type", "temporary").toString().getBytes(StandardCharsets.UTF_8);
            return new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(new LocalMediaDrmCallback(response));
        } catch (Exception e) {
            return null;
        }
    }

    private static String base64Url(String hex) {
        byte[] bytes = Util.getBytesFromHexString(hex.trim());
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private void showChannelLogo() {
        // The logo shows when either flag is truthy and the intent yields an image.
        if (!truthy(extra("logo")) && !truthy(extra("show_channel_logo"))) return;
        String image = PlayerRouteUtils.firstChannelImage(getIntent());
        if (image.isEmpty()) return;
        logoView.setVisibility(View.VISIBLE);
        Glide.with(this).load(image).into(logoView);
    }

    private void sendTileAction(String action) {
        // The session id tells the grid which tile sent the action, and setPackage keeps the
        // broadcast inside this app.
        sendBroadcast(new Intent(action)
                .setPackage(getPackageName())
                .putExtra(PlayMultiViewController.EXTRA_SESSION_ID, extra(PlayMultiViewController.EXTRA_SESSION_ID)));
    }

    private void applyEmbeddedAudio() {
        // A standalone player always plays at full volume; a tile is muted only while its audio is
        // disabled.
        if (player != null) player.setVolume(!embedded || embeddedAudioEnabled ? 1f : 0f);
    }

    void resumeEmbeddedPlayback() {
        if (player != null) player.play();
    }

    void pauseEmbeddedPlayback() {
        if (player != null) player.pause();
    }

    void setEmbeddedAudioEnabled(boolean enabled) {
        embeddedAudioEnabled = enabled;
        applyEmbeddedAudio();
    }

    void setEmbeddedAddChannelVisible(boolean visible) {
        addChannelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setEmbeddedChannelListVisible(boolean visible) {
        channelListButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void showEmbeddedController() {
        playerView.showController();
    }

    void closeForPlaybackSessionReplacement() {
        if (!isFinishing()) finish();
    }

    void closeForAudioSessionSwitch() {
        if (!isFinishing()) finish();
    }

    void stopForServiceGate() {
        // Stops rather than pauses, and blanks the YouTube page, so neither player keeps loading.
        if (player != null) player.stop();
        if (youtubeView != null) youtubeView.loadUrl("about:blank");
    }

    void _onPlayerUpdateDialogWillShow() {
        // Paired with _onPlayerUpdateDialogDismissed, which resumes the player.
        if (player != null) player.pause();
    }

    void _onPlayerUpdateDialogDismissed() {
        if (player != null) player.play();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (multiView != null) multiView.onResume();
    }

    @Override
    protected void onPause() {
        if (multiView != null) multiView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // With a controller, stopping is left to it; a tile keeps running, and only a standalone
        // player pauses.
        if (multiView != null) multiView.onStop();
        else if (!embedded && player != null) player.pause();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes on return unless the update dialog is showing for this activity, which keeps the
        // pause set by _onPlayerUpdateDialogWillShow.
        if (!embedded && player != null && !PlayerUpdateManager.isUpdateDialogShowingFor(this)) player.play();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate, so only standalone players leave the session.
        if (!embedded) {
            PlaybackSessionManager.leaveExclusivePage(this);
            PlaybackSessionManager.leaveVideo(this);
        }
        if (multiView != null) multiView.release();
        if (player != null) player.release();
        if (youtubeView != null) youtubeView.destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlayerAdManager.onHostConfigurationChanged(this);
    }

    @Override
    public void onBackPressed() {
        // In a tile, Back is sent to the grid. In a host, Back is swallowed while an interstitial
        // shows, then offered to the controller, and finally PlayerAdManager decides whether to
        // finish.
        if (embedded) {
            sendTileAction(PlayMultiViewController.ACTION_BACK);
            return;
        }
        if (PlayerAdManager.isInterstitialShowing(this)) return;
        if (multiView != null && multiView.handleBackPressed()) return;
        PlayerAdManager.handleBackEveryFive(this, this::finish);
    }

    private String extra(String... keys) {
        for (String key : keys) {
            // Values of any type are read through String.valueOf and trimmed, and blank values
            // count as absent. With userAgent "  " and useragent "X", extra("userAgent",
            // "useragent") gives "X"; the result is "" when nothing matches, so callers need no
            // null checks.
            Object value = getIntent().getExtras() == null ? null : getIntent().getExtras().get(key);
            if (value != null && !String.valueOf(value).trim().isEmpty()) return String.valueOf(value).trim();
        }
        return "";
    }

    private static void putIfPresent(Map<String, String> headers, String name, String value) {
        if (!value.isEmpty()) headers.put(name, value);
    }

    private static boolean truthy(String value) {
        // Only "yes", "1" and "true" count, in any letter case; anything else, "on" included, is
        // false.
        String v = value.toLowerCase(Locale.US);
        return "yes".equals(v) || "1".equals(v) || "true".equals(v);
    }
}
