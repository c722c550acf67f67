/*
 * Robolectric tests of the audio screen together with AudioPlaybackService, against pages served
 * by StandInServer. open registers a stream, starts AudioPlayerActivity with JSON headers, and
 * builds the service from the intent the screen sent. It then waits until the server sees a
 * request. The screen and service fields it sets are what text, playPauseIcon, deliver and player
 * read, so every test calls open or sets both fields first.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * One shared server instance; each test registers the pages it needs.
     */
    private final StandInServer server = StandInServer.get();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioPlaybackService> service;
    private AudioPlayerActivity screen;

    private void openShow() throws Exception {
        // Waits for the screen to show the duration "00:01" of Media.wav(), which proves the
        // service's state reached the screen.
        open("/show.wav", "audio/wav", Media.wav());
        Run.until("playback state on the screen", () -> text(R.id.audio_duration).equals("00:01"));
    }

    private void open(String path, String type, byte[] body) throws Exception {
        // The page is registered with X-Radio required, and the audio_headers JSON below supplies
        // it.
        server.page("https://radio.example" + path, 200, type, body).requires("X-Radio", "on");
        screen = Run.start(new Intent(app, AudioPlayerActivity.class)
                .putExtra("audio_url", "https://radio.example" + path).putExtra("audio_title", "Morning Show")
                .putExtra("audio_headers", new JSONObject().put("X-Radio", "on").put("User-Agent", "RadioUA").toString()));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.caldetix.pro.audio.START", start.getAction());
        // Robolectric only records started services, so the test builds the service itself from
        // the screen's intent, with start id 1.
        service = Robolectric.buildService(AudioPlaybackService.class, start).create().startCommand(0, 1);
        // Returns once the server has logged at least one request for this path.
        Run.until("the audio stream", () -> !server.hits("radio.example", path).isEmpty());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int playPauseIcon() {
        // Compares the resource id the button's drawable was created from, such as ic_pause_24dp.
        return shadowOf(((ImageButton) screen.findViewById(R.id.audio_play_pause)).getDrawable()).getCreatedFromResId();
    }

    /** Hands the service the control intents the screen sent, as the system would. */
    private void deliver() {
        // Drains every queued service intent in the order sent and feeds it to the same service
        // instance.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(sent).startCommand(0, 2);
        }
        // Lets the service's state changes reach the screen before the asserts.
        Run.idle(200);
    }

    private ExoPlayer player() {
        try {
            // The player field is private; reflection errors turn into an AssertionError so the
            // test fails with the cause.
            Field field = AudioPlaybackService.class.getDeclaredField("player");
            field.setAccessible(true);
            return (ExoPlayer) field.get(service.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSecondItemOpenedOnTheScreenStartsItsStream() throws Exception {
        openShow();
        // A new item on the open screen must send a fresh START carrying the new url and title.
        screen.onNewIntent(new Intent(app, AudioPlayerActivity.class).putExtra("audio_url", "https://radio.example/news.wav").putExtra("audio_title", "News"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("https://radio.example/news.wav", start.getStringExtra("audio_url"));
        assertEquals("News", start.getStringExtra("audio_title"));
    }

    @Test
    public void theServicePlaysTheStreamWithItsHeadersAndTheScreenFollows() throws Exception {
        openShow();
        StandInServer.Hit hit = server.hits("radio.example", "/show.wav").get(0);
        // The User-Agent in the audio_headers JSON goes with the stream request.
        assertEquals("RadioUA", hit.header("User-Agent"));
        assertEquals("Morning Show", text(R.id.audio_title));
        // "AUDIO" marks a stream with a known length, as opposed to "LIVE".
        assertEquals("AUDIO", text(R.id.audio_live_badge));
        assertEquals(R.drawable.ic_pause_24dp, playPauseIcon());
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        assertEquals("Morning Show", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertTrue(AudioPlaybackService.isPlaybackServiceActive());
    }

    @Test
    public void anUnreachableStreamDoesNotSayPlaying() {
        // No page is registered for gone.example, so the player ends in an error.
        screen = Run.start(new Intent(app, AudioPlayerActivity.class).putExtra("audio_url", "https://gone.example/a.mp3"));
        service = Robolectric.buildService(AudioPlaybackService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Run.until("the playback error", () -> player().getPlayerError() != null);
        Run.idle(200);
        // After the error, the state text shows the paused message and the button offers play
        // again.
        assertEquals("متوقف مؤقتًا", text(R.id.audio_state));
        assertEquals(R.drawable.ic_play_arrow_24dp, playPauseIcon());
    }

    @Test
    public void aLiveStreamShowsTheLiveBadge() throws Exception {
        server.page("https://radio.example/seg0.ts", 200, "video/mp2t", Media.ts());
        // A media playlist without #EXT-X-ENDLIST is live under HLS rules, so the screen shows
        // LIVE in both the badge and the duration.
        open("/live.m3u8", "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:2.0,\nseg0.ts\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Run.until("the live badge", () -> text(R.id.audio_live_badge).equals("LIVE"));
        assertEquals("LIVE", text(R.id.audio_duration));
    }

    @Test
    public void toggleSeekAndStopReachTheService() throws Exception {
        openShow();
        screen.findViewById(R.id.audio_play_pause).performClick();
        deliver();
        assertFalse(player().getPlayWhenReady());
        assertEquals(R.drawable.ic_play_arrow_24dp, playPauseIcon());
        screen.findViewById(R.id.audio_play_pause).performClick();
        deliver();
        assertTrue(player().getPlayWhenReady());

        SeekBar seek = screen.findViewById(R.id.audio_seek);
        seek.setProgress(600);
        // Releasing the seek bar is what sends the seek to the service.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        deliver();
        assertTrue(player().getCurrentPosition() >= 600);

        screen.findViewById(R.id.audio_stop).performClick();
        deliver();
        assertTrue(screen.isFinishing());
        // Stop both finishes the screen and makes the service stop itself; the active flag clears
        // only once the service is destroyed.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(AudioPlaybackService.isPlaybackServiceActive());
    }

    @Test
    public void aFullScreenAdPausesTheAudioUntilItEnds() throws Exception {
        openShow();
        // A playing player is paused and a runnable is returned to resume it when the ad ends.
        Runnable resume = AudioPlaybackService.suspendForInterstitial();
        assertNotNull(resume);
        assertFalse(player().getPlayWhenReady());
        resume.run();
        assertTrue(player().getPlayWhenReady());

        player().pause();
        // A player that is already paused yields null, so an ad never resumes audio the user had
        // paused.
        assertNull(AudioPlaybackService.suspendForInterstitial());
    }
}
