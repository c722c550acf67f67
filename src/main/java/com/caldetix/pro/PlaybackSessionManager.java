/*
 * Coordinates the app's playback and download screens so that opening one shuts down the others
 * and the background audio service. All state is static: weak references to the latest video and
 * audio activities, plus a set of open exclusive pages guarded by synchronizing on the set itself.
 * A page stays in that set until leaveExclusivePage removes it. Launching code can call
 * prepareForIncomingMediaLaunch before the target activity exists, and stopAllForServiceGate halts
 * every page regardless of target. Every shutdown is posted to the page's UI thread, and any
 * exception it throws is swallowed.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Centralizes video/audio handoff. There must be only one active media engine at a
 * time: entering the video player stops background playback immediately, and
 * entering the audio player closes the video activity.
 */
public final class PlaybackSessionManager {
    /**
     * Held weakly so the manager never keeps a closed activity alive; enterVideo replaces it and
     * leaveVideo clears it.
     */
    private static WeakReference<PlayActivity> videoActivity = new WeakReference<>(null);
    private static WeakReference<AudioPlayerActivity> audioActivity = new WeakReference<>(null);
    /**
     * Identity-based, so pages are matched by reference rather than equals(); entries are strong
     * references.
     */
    private static final Set<Activity> openMediaPages = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());

    private PlaybackSessionManager() {}

    /**
     * prepareForIncomingMediaLaunch matches these same four classes by name suffix, so the two
     * lists must stay in step.
     */
    private static boolean isExclusiveMediaPage(Activity activity) {
        return activity instanceof PlayActivity
                || activity instanceof PlayerActivity
                || activity instanceof AudioPlayerActivity
                || activity instanceof DownloadAflamActivity;
    }

    /**
     * Enforces the one-session-at-a-time rule for every open media page, not only
     * for the currently resumed activity.
     */
    public static void enterExclusivePage(Activity newer) {
        if (newer == null || !isExclusiveMediaPage(newer)) return;
        Activity[] pages;
        synchronized (openMediaPages) {
            // The set is copied under the lock and walked outside it, so closing a page never
            // happens while the lock is held and the set may change meanwhile.
            pages = openMediaPages.toArray(new Activity[0]);
            openMediaPages.add(newer);
        }
        for (Activity page : pages) {
            // Skipping newer means re-entering the same page closes nothing, and adding it again
            // leaves the set unchanged.
            if (page == null || page == newer || page.isFinishing()) continue;
            try {
                page.runOnUiThread(() -> {
                    try {
                        // Audio and video pages get their own close hooks; any other exclusive
                        // page is simply finished.
                        if (page instanceof AudioPlayerActivity) ((AudioPlayerActivity) page).closeForVideoSessionSwitch();
                        else if (page instanceof PlayActivity) ((PlayActivity) page).closeForPlaybackSessionReplacement();
                        else page.finish();
                    } catch (Throwable ignored) {}
                });
            } catch (Throwable ignored) {}
        }
        // Only an audio page keeps the audio service running. The tracked audio activity is closed
        // even if it never registered in the set.
        if (!(newer instanceof AudioPlayerActivity)) {
            stopAudioService(newer);
            AudioPlayerActivity audio = audioActivity.get();
            if (audio != null && audio != newer && !audio.isFinishing()) {
                try { audio.runOnUiThread(audio::closeForVideoSessionSwitch); } catch (Throwable ignored) {}
            }
        }
        // The tracked video activity is closed for any page that is not itself a video page.
        if (!(newer instanceof PlayActivity)) {
            PlayActivity video = videoActivity.get();
            if (video != null && video != newer && !video.isFinishing()) {
                try { video.runOnUiThread(video::closeForPlaybackSessionReplacement); } catch (Throwable ignored) {}
            }
        }
    }

    public static void leaveExclusivePage(Activity activity) {
        if (activity == null) return;
        synchronized (openMediaPages) { openMediaPages.remove(activity); }
    }

    public static void enterVideo(Context context, PlayActivity activity) {
        if (activity == null) return;
        // Falls back to the activity itself when no context is given.
        stopAudioService(context == null ? activity : context);
        AudioPlayerActivity audio = audioActivity.get();
        if (audio != null && !audio.isFinishing()) {
            try { audio.runOnUiThread(audio::closeForVideoSessionSwitch); } catch (Throwable ignored) {}
        }
        PlayActivity oldVideo = videoActivity.get();
        // The same instance entering again is not closed; the reference is then pointed at the new
        // activity.
        if (oldVideo != null && oldVideo != activity && !oldVideo.isFinishing()) {
            try { oldVideo.runOnUiThread(oldVideo::closeForPlaybackSessionReplacement); } catch (Throwable ignored) {}
        }
        videoActivity = new WeakReference<>(activity);
    }

    public static void enterAudio(AudioPlayerActivity activity) {
        if (activity == null) return;
        PlayActivity video = videoActivity.get();
        if (video != null && !video.isFinishing()) {
            // Uses the audio-switch close, distinct from the replacement close used when one video
            // replaces another.
            try { video.runOnUiThread(video::closeForAudioSessionSwitch); } catch (Throwable ignored) {}
        }
        audioActivity = new WeakReference<>(activity);
    }

    public static void leaveVideo(PlayActivity activity) {
        // The identity check stops a late leave from an old instance clearing its successor: A
        // enters, B enters (reference is B), then A leaves; A != B, so B stays tracked.
        if (videoActivity.get() == activity) videoActivity.clear();
    }

    public static void leaveAudio(AudioPlayerActivity activity) {
        if (audioActivity.get() == activity) audioActivity.clear();
    }

    public static void prepareForIncomingMediaLaunch(Context context, Intent intent) {
        if (intent == null || intent.getComponent() == null) return;
        String targetClass = intent.getComponent().getClassName();
        // Suffix matching accepts these simple names in any package; an intent without an explicit
        // component is ignored.
        if (targetClass == null || (!targetClass.endsWith(".PlayActivity")
                && !targetClass.endsWith(".PlayerActivity")
                && !targetClass.endsWith(".AudioPlayerActivity")
                && !targetClass.endsWith(".DownloadAflamActivity"))) return;
        stopAudioService(context);
        Activity[] pages;
        synchronized (openMediaPages) { pages = openMediaPages.toArray(new Activity[0]); }
        for (Activity page : pages) {
            // No page is exempt here, because the launched target is not running yet.
            if (page == null || page.isFinishing()) continue;
            try {
                page.runOnUiThread(() -> {
                    try {
                        if (page instanceof PlayActivity) ((PlayActivity) page).closeForPlaybackSessionReplacement();
                        else if (page instanceof AudioPlayerActivity) ((AudioPlayerActivity) page).closeForVideoSessionSwitch();
                        else page.finish();
                    } catch (Throwable ignored) {}
                });
            } catch (Throwable ignored) {}
        }
    }

    public static void stopAllForServiceGate(Context context) {
        stopAudioService(context);
        Activity[] pages;
        synchronized (openMediaPages) { pages = openMediaPages.toArray(new Activity[0]); }
        for (Activity page : pages) {
            if (page == null || page.isFinishing()) continue;
            try {
                page.runOnUiThread(() -> {
                    try {
                        // Video pages get the service-gate stop rather than a replacement close.
                        if (page instanceof PlayActivity) ((PlayActivity) page).stopForServiceGate();
                        else if (page instanceof AudioPlayerActivity) ((AudioPlayerActivity) page).closeForVideoSessionSwitch();
                        else page.finish();
                    } catch (Throwable ignored) {}
                });
            } catch (Throwable ignored) {}
        }
    }

    private static void stopAudioService(Context context) {
        if (context == null) return;
        // stopService on a service that is not running is harmless; any failure is swallowed so
        // callers always continue.
        try { context.stopService(new Intent(context, AudioPlaybackService.class)); }
        catch (Throwable ignored) {}
    }
}
