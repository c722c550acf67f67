/*
 * Plays one audio stream in a foreground service driven by intents. On START it posts the
 * media-playback notification, builds an ExoPlayer whose HTTP requests carry the intent's JSON
 * headers, and starts playing. TOGGLE and SEEK act on that player, and STOP tears the service
 * down. A player listener and a one-second ticker send state to this package. The static running
 * field lets other code check for the service, or pause it, without binding.
 */
package com.caldetix.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Background audio behind AudioPlayerActivity. It takes START, TOGGLE, STOP and SEEK intents and
 * broadcasts STATE (position, duration, playing) to this app on every change and every second
 * while playing.
 */
public class AudioPlaybackService extends Service {
    private static final String ACTION_START = "com.caldetix.pro.audio.START";
    private static final String ACTION_TOGGLE = "com.caldetix.pro.audio.TOGGLE";
    private static final String ACTION_STOP = "com.caldetix.pro.audio.STOP";
    private static final String ACTION_SEEK = "com.caldetix.pro.audio.SEEK";
    private static final String ACTION_STATE = "com.caldetix.pro.audio.STATE";
    private static final String CHANNEL_ID = "ako_audio_playback";
    private static final int NOTIFICATION_ID = 7008;

    /** The running service, touched on the main thread only. */
    private static AudioPlaybackService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Broadcasts once and reschedules itself only while the player is actually playing. The
     * listener restarts it on every event, so a pause ends the loop until the next change.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            broadcastState();
            if (player != null && player.isPlaying()) handler.postDelayed(this, 1000L);
        }
    };
    private ExoPlayer player;

    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isPlaybackServiceActive() {
        return running != null;
    }

    /** Pauses playing audio for a full-screen ad; the returned Runnable resumes it, null when nothing plays. */
    public static Runnable suspendForInterstitial() {
        // The Runnable captures this instance, so if the service is destroyed first its player is
        // null and resuming does nothing. Null comes back when playWhenReady is false, so audio
        // the user had paused is not restarted after the ad.
        AudioPlaybackService service = running;
        if (service == null || service.player == null || !service.player.getPlayWhenReady()) return null;
        service.player.pause();
        return () -> {
            if (service.player != null) service.player.play();
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent maps to "", and a null action maps to "null"; neither matches any action.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (ACTION_START.equals(action)) {
            start(intent);
        } else if (ACTION_STOP.equals(action)) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else if (player != null && ACTION_TOGGLE.equals(action)) {
            if (player.getPlayWhenReady()) player.pause();
            else player.play();
        } else if (player != null && ACTION_SEEK.equals(action)) {
            // Position in milliseconds, 0 when the extra is missing; the broadcast is sent at once
            // so the UI jumps without waiting for the next tick.
            player.seekTo(intent.getLongExtra("audio_position", 0L));
            broadcastState();
        }
        // The system does not recreate the service after killing it, so playback never resumes on
        // its own.
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        String title = intent.getStringExtra("audio_title");
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Audio", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setOngoing(true)
                .build();
        // Puts the service in the foreground with the media-playback type before the player is
        // built, so playback keeps running in the background.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);

        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        HashMap<String, String> headers = new HashMap<>();
        // The headers extra is a JSON object; a missing extra becomes the text "null", which fails
        // to parse and leaves no custom headers. A User-Agent key, matched case-insensitively,
        // goes to setUserAgent instead of the header map.
        try {
            JSONObject json = new JSONObject(String.valueOf(intent.getStringExtra("audio_headers")));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if ("User-Agent".equalsIgnoreCase(key)) http.setUserAgent(json.optString(key));
                else headers.put(key, json.optString(key));
            }
        } catch (Exception ignored) {
        }
        http.setDefaultRequestProperties(headers);
        // A second START replaces the earlier player instead of running two at once.
        if (player != null) player.release();
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)))
                .build();
        player.addListener(new Player.Listener() {
            // Each batch of events restarts the ticker: removing it first stops pending runs from
            // stacking, then one broadcast goes out at once.
            @Override public void onEvents(Player p, Player.Events events) {
                handler.removeCallbacks(ticker);
                ticker.run();
            }
        });
        player.setMediaItem(MediaItem.fromUri(Uri.parse(String.valueOf(intent.getStringExtra("audio_url")))));
        player.prepare();
        player.play();
    }

    private void broadcastState() {
        if (player == null) return;
        // setPackage keeps the broadcast inside this app. Duration is 0 for live items and for an
        // unknown duration, whose negative value the max clamps. Playing means the player intends
        // to play and has no error.
        sendBroadcast(new Intent(ACTION_STATE)
                .setPackage(getPackageName())
                .putExtra("audio_position", player.getCurrentPosition())
                .putExtra("audio_duration", player.isCurrentMediaItemLive() ? 0L : Math.max(0L, player.getDuration()))
                .putExtra("audio_playing", player.getPlayWhenReady() && player.getPlayerError() == null));
    }

    @Override
    public void onDestroy() {
        // The ticker is removed first so a pending tick never touches a released player. Clearing
        // running makes isPlaybackServiceActive false and any suspend Runnable a no-op.
        handler.removeCallbacks(ticker);
        if (player != null) player.release();
        player = null;
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start intents.
        return null;
    }
}
