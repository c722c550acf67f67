/*
 * Shows the title, cover and progress of an audio stream while AudioPlaybackService does the
 * actual playback. Stream details come from intent extras, each looked up under several
 * alternative keys. The activity sends START, TOGGLE, STOP and SEEK actions to the service, and
 * while started it listens for the service's STATE broadcasts to move the seek bar, the times and
 * the play/pause icon. Playback does not begin in onCreate: onPostResume first offers an entry
 * interstitial, which is skipped when ad-free is active, and that path then starts the service,
 * loads the banner and asks for notification permission. The audioPlaybackStarted flag keeps that
 * startup to at most once per stream URL.
 */
package com.caldetix.pro;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Locale;

import org.json.JSONObject;

public class AudioPlayerActivity extends AppCompatActivity {
    private ImageView cover;
    private TextView title, state, elapsed, duration;
    private SeekBar seek;
    private ImageButton playPause;
    private String url = "";
    /**
     * Default title. readIntent replaces it only when an intent supplies a non-empty title, so a
     * later intent without one keeps the previous title.
     */
    private String audioTitle = "بث صوتي مباشر";
    private String image = "";
    /**
     * JSON text handed unchanged to the service. Like audioTitle, it keeps its previous value when
     * a new intent carries no headers.
     */
    private String headers = "{}";
    /**
     * True from touch start to touch release on the seek bar. While it is set, broadcasts leave
     * the bar alone so the thumb does not jump under the finger.
     */
    private boolean userSeeking;
    private boolean playing;
    private boolean receiverRegistered;
    private boolean isMuted = false;
    /**
     * Set before the interstitial is requested, so later onPostResume calls do not request a
     * second entry ad.
     */
    private boolean audioEntryAdStarted = false;
    private boolean isAdShownInThisSession = false;
    /**
     * Set by startPlayback, including on the empty-URL path. onNewIntent clears it only when the
     * URL changes.
     */
    private boolean audioPlaybackStarted = false;

    /**
     * Positions and durations arrive in milliseconds. A duration of zero or less is shown as LIVE,
     * with the badge reading LIVE instead of AUDIO.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.caldetix.pro.audio.STATE".equals(intent.getAction())) return;
            long pos = intent.getLongExtra("audio_position", 0L);
            long dur = intent.getLongExtra("audio_duration", 0L);
            playing = intent.getBooleanExtra("audio_playing", false);
            if (!userSeeking) {
                // SeekBar takes int, so both values are clamped to Integer.MAX_VALUE, and the max
                // is kept at least 1. For example, a live stream with dur 0 gets max 1.
                seek.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(1L, dur)));
                seek.setProgress((int) Math.min(Integer.MAX_VALUE, Math.max(0L, pos)));
            }
            elapsed.setText(formatTime(pos));

            // The badge is looked up on every broadcast and null-checked, so the other views still
            // update when it is absent.
            TextView badge = findViewById(R.id.audio_live_badge);
            if (dur > 0) {
                duration.setText(formatTime(dur));
                if (badge != null) { badge.setVisibility(View.VISIBLE); badge.setText("AUDIO"); }
            } else {
                duration.setText("LIVE");
                if (badge != null) { badge.setVisibility(View.VISIBLE); badge.setText("LIVE"); }
            }
            updatePlayState();
        }
    };

    /**
     * Both session registrations happen before the layout is inflated and are undone in onDestroy.
     * Views must be bound before readIntent and renderMetadata use them. Playback waits for
     * onPostResume.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlaybackSessionManager.enterExclusivePage(this);
        PlaybackSessionManager.enterAudio(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_audio_player);
        bindViews();
        readIntent(getIntent());
        renderMetadata();
        _reportAudioAnalyticsContext();
    }

    /**
     * Runs on every resume, but _requestAdsAfterConsent returns at once after playback has
     * started.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        _requestAdsAfterConsent();
    }

    /**
     * Does nothing when the activity is already finishing, so repeated calls are harmless.
     */
    void closeForVideoSessionSwitch() { if (!isFinishing()) finish(); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent is read again later by analytics and startPlayback, so the new intent must
        // replace the old one first. A different stream replaces the one already started.
        String oldUrl = url;
        setIntent(intent);
        readIntent(intent);
        // Before playback starts, the pending entry-ad flow will already use the new url. Example:
        // stream A is playing and an intent with B arrives, so the flag is cleared and START is
        // sent with B. With the same URL, only the metadata refreshes. An intent with no URL sets
        // url to empty, which leads startPlayback to show a toast and finish.
        if (audioPlaybackStarted && !url.equals(oldUrl)) {
            audioPlaybackStarted = false;
            startPlayback();
        }
        renderMetadata();
        _reportAudioAnalyticsContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _reportAudioAnalyticsContext();
    }

    /**
     * Optional fields go in only when non-empty. Any exception is swallowed so analytics reporting
     * cannot break the screen.
     */
    private void _reportAudioAnalyticsContext() {
        try {
            Intent intent = getIntent();
            JSONObject metadata = new JSONObject();
            String server = first(intent, "server_name", "name_server", "server");
            String quality = first(intent, "quality", "quality_name", "resolution", "selected_quality");
            String source = first(intent, "content_source", "source_category", "site_name", "source_name", "type_site", "typesite", "site");
            String detail = first(intent, "content_detail", "episode_name", "episode_title", "episode_number", "episode", "season_name", "season_number");
            metadata.put("activity_name", "AudioPlayerActivity");
            metadata.put("player_type", "مشغل صوتي");
            metadata.put("content_name", audioTitle == null ? "" : audioTitle.trim());
            if (!server.isEmpty()) metadata.put("server_name", server);
            if (!quality.isEmpty()) metadata.put("quality", quality);
            if (!source.isEmpty()) metadata.put("content_source", source);
            if (!detail.isEmpty()) metadata.put("content_detail", detail);
            AkoV2Analytics.presence("مشغل صوتي", "AudioPlayerActivity", "", audioTitle, metadata);
        } catch (Throwable ignored) {
        }
    }

    private void bindViews() {
        cover = findViewById(R.id.audio_cover);
        title = findViewById(R.id.audio_title);
        state = findViewById(R.id.audio_state);
        elapsed = findViewById(R.id.audio_elapsed);
        duration = findViewById(R.id.audio_duration);
        seek = findViewById(R.id.audio_seek);
        playPause = findViewById(R.id.audio_play_pause);

        // The on-screen back button takes the same ad-gated path as system back.
        findViewById(R.id.audio_back).setOnClickListener(v -> _requestAudioBack());
        playPause.setOnClickListener(v -> sendServiceAction("com.caldetix.pro.audio.TOGGLE"));
        // Stop ends the service and then closes the screen. The background button below leaves the
        // service playing and only moves the task back.
        findViewById(R.id.audio_stop).setOnClickListener(v -> {
            sendServiceAction("com.caldetix.pro.audio.STOP");
            finish();
        });
        findViewById(R.id.audio_background).setOnClickListener(v -> {
            Toast.makeText(this, "سيستمر التشغيل من شريط الإشعارات", Toast.LENGTH_SHORT).show();
            moveTaskToBack(true);
        });

        ImageView muteBtn = findViewById(R.id.audio_mute);
        // isMuted is local and starts false whatever the system state is, so the first tap always
        // mutes. API 23 and later use ADJUST_MUTE or ADJUST_UNMUTE, and older versions fall back
        // to setStreamMute. Nothing changes when AudioManager is unavailable.
        muteBtn.setOnClickListener(v -> {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                isMuted = !isMuted;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, isMuted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    am.setStreamMute(AudioManager.STREAM_MUSIC, isMuted);
                }
                muteBtn.setImageResource(isMuted ? R.drawable.ic_volume_off_24dp : R.drawable.ic_volume_up_24dp);
                Toast.makeText(this, isMuted ? "تم كتم الصوت" : "تم تشغيل الصوت", Toast.LENGTH_SHORT).show();
            }
        });

        // While the user drags, only the elapsed label follows the thumb. The service gets one
        // SEEK on release, with the progress used as a millisecond position in the units of the
        // STATE broadcasts.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) elapsed.setText(formatTime(progress));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { userSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
                Intent i = new Intent(AudioPlayerActivity.this, AudioPlaybackService.class)
                        .setAction("com.caldetix.pro.audio.SEEK")
                        .putExtra("audio_position", (long) seekBar.getProgress());
                startService(i);
            }
        });
    }

    /**
     * url and image are overwritten even when empty, because first returns "" rather than null.
     * Title and headers change only when non-empty.
     */
    private void readIntent(Intent intent) {
        if (intent == null) return;
        url = first(intent, "audio_url", "url", "link");
        String newTitle = first(intent, "audio_title", "match_name", "channel_name", "name_channel", "series_name", "movie_name", "film_name", "item_name", "content_name", "name", "title");
        if (!newTitle.isEmpty()) audioTitle = newTitle;
        image = first(intent, "audio_image", "channel_logo", "image_channel", "photo", "image", "logo_ch", "thumbnail", "poster");
        String headersValue = first(intent, "audio_headers", "headers_json", "headers");
        if (!headersValue.isEmpty()) headers = headersValue;
    }

    /**
     * Without an image the app icon is shown directly. With one, Glide shows the app icon while
     * loading and again if loading fails.
     */
    private void renderMetadata() {
        title.setText(audioTitle);
        title.setSelected(true);
        if (image.isEmpty()) {
            cover.setImageResource(R.drawable.app_icon);
        } else {
            Glide.with(this).load(image)
                    .placeholder(R.drawable.app_icon)
                    .error(R.drawable.app_icon)
                    .into(cover);
        }
    }

    /**
     * The flag is set before the URL check, so an empty URL produces a single toast and finish
     * instead of repeats. The extras are read from getIntent, which is why onNewIntent calls
     * setIntent before this runs.
     */
    private void startPlayback() {
        if (audioPlaybackStarted) return;
        audioPlaybackStarted = true;
        if (url.isEmpty()) {
            Toast.makeText(this, "رابط الصوت غير متاح", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ContextCompat.startForegroundService(this, new Intent(this, AudioPlaybackService.class)
                .setAction("com.caldetix.pro.audio.START")
                .putExtra("audio_url", url)
                .putExtra("audio_title", audioTitle)
                .putExtra("audio_image", image)
                .putExtra("audio_headers", headers)
                .putExtra("audio_server", first(getIntent(), "server_name", "name_server", "server"))
                .putExtra("audio_quality", first(getIntent(), "quality", "quality_name", "resolution", "selected_quality"))
                .putExtra("audio_source", first(getIntent(), "content_source", "source_category", "site_name", "source_name", "type_site", "typesite", "site"))
                .putExtra("audio_detail", first(getIntent(), "episode_name", "episode_title", "episode_number", "episode", "season_name", "season_number", "content_detail")));
    }

    private void sendServiceAction(String action) {
        startService(new Intent(this, AudioPlaybackService.class).setAction(action));
    }

    private void updatePlayState() {
        playPause.setImageResource(playing ? R.drawable.ic_pause_24dp : R.drawable.ic_play_arrow_24dp);
        state.setText(playing ? "يعمل الآن" : "متوقف مؤقتًا");
    }

    /**
     * Any exception counts as not ad-free, so ads go ahead.
     */
    private boolean _isAdFreeActive() {
        try {
            return HostingSubscriptionManager.isAdFreeActive(this);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The interstitial callback continues whether or not the ad was shown, so an unavailable ad
     * still starts playback. isAdShownInThisSession is recorded only when an ad actually appeared.
     */
    private void _requestAdsAfterConsent() {
        if (audioPlaybackStarted) return;
        if (_isAdFreeActive()) {
            _continueAfterEntryAd();
            return;
        }
        if (!audioEntryAdStarted && !isAdShownInThisSession) {
            audioEntryAdStarted = true;
            PlayerAdManager.showInterstitial(this, "audio_entry", (shown, adUnavailable) -> {
                if (shown) {
                    isAdShownInThisSession = true;
                }
                _continueAfterEntryAd();
            });
        }
    }

    /**
     * The activity may have finished while the ad was on screen. In that case nothing is started.
     */
    private void _continueAfterEntryAd() {
        if (isFinishing() || isDestroyed()) return;
        startPlayback();
        _loadBannerAd();
        askNotificationPermission();
    }

    /**
     * Back is ignored while an interstitial is showing. Otherwise finish is handed to
     * PlayerAdManager.handleBackEveryFive, which decides when to run it.
     */
    private void _requestAudioBack() {
        if (PlayerAdManager.isInterstitialShowing(this)) return;
        PlayerAdManager.handleBackEveryFive(this, this::finish);
    }

    @Override
    public void onBackPressed() {
        _requestAudioBack();
    }

    /**
     * Ad-free status and finishing are checked again inside the callback because they can change
     * while AdsStartupManager gets ready. The container id is resolved by name at runtime, and a
     * result of 0 means no such id exists, so no banner is loaded.
     */
    private void _loadBannerAd() {
        if (_isAdFreeActive()) return;
        AdsStartupManager.ensureReady(this, ready -> {
            if (!ready || _isAdFreeActive() || isFinishing()) return;
            try {
                int audioId = getResources().getIdentifier("audio_ad_container", "id", getPackageName());
                if (audioId != 0) {
                    FrameLayout c = findViewById(audioId);
                    if (c != null) _loadBannerUnit(c, "ca-app-pub-0000000000000000/0000000000");
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * removeAllViews first, so repeated loads replace the banner instead of stacking them. A
     * failed load leaves the empty AdView in place.
     */
    private void _loadBannerUnit(FrameLayout c, String id) {
        if (c == null || isFinishing() || id == null || id.trim().isEmpty()) return;
        AdView v = new AdView(this);
        v.setAdSize(AdSize.BANNER);
        v.setAdUnitId(id);
        v.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError e) {}
        });
        c.removeAllViews();
        c.addView(v);
        v.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Back key events are consumed while an interstitial is showing, so they never reach
     * onBackPressed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (PlayerAdManager.isInterstitialShowing(this) && e != null && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * The receiver lives only between onStart and onStop, and the flag prevents a second
     * registration. On API 33 and later it is registered as not exported, so other apps cannot
     * deliver to it.
     */
    @Override protected void onStart() {
        super.onStart();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("com.caldetix.pro.audio.STATE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(stateReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Unregister errors are swallowed. The flag is cleared anyway so the next onStart registers
     * again.
     */
    @Override protected void onStop() {
        if (receiverRegistered) {
            try { unregisterReceiver(stateReceiver); } catch (Throwable ignored) {}
            receiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PlaybackSessionManager.leaveExclusivePage(this);
        PlaybackSessionManager.leaveAudio(this);
        super.onDestroy();
    }

    /**
     * Only API 33 and later need the runtime POST_NOTIFICATIONS grant. The request is made only
     * when it is not already granted.
     */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7007);
        }
    }

    /**
     * Returns the trimmed value of the first key whose value is non-blank and not the text "null"
     * in any case. For example, url "  " followed by link " x " gives "x". A failing key is
     * skipped, and the method returns "" rather than null so callers can use isEmpty.
     */
    private static String first(Intent intent, String... keys) {
        if (intent == null || keys == null) return "";
        for (String key : keys) {
            try {
                String value = intent.getStringExtra(key);
                if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) return value.trim();
            } catch (Throwable ignored) {}
        }
        return "";
    }

    /**
     * Converts milliseconds to clock text, with negatives giving 00:00. For example, 3725000
     * becomes total 3725, which is 1:02:05, and 65000 becomes 01:05. Locale.US keeps the digits
     * ASCII.
     */
    private static String formatTime(long ms) {
        long total = Math.max(0, ms / 1000);
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlayerAdManager.onHostConfigurationChanged(this);
    }
}
