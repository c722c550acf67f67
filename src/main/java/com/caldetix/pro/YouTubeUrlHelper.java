package com.caldetix.pro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises YouTube links that name one video (watch?v=, youtu.be/, shorts/). Embed, live and
 * channel pages are not matched: LinkesActivity reads those pages itself.
 */
final class YouTubeUrlHelper {
    private static final Pattern VIDEO = Pattern.compile(
            "(?i)^(?:https?://)?(?:www\\.|m\\.|music\\.)?(?:youtube\\.com/(?:watch\\?(?:[^#]*&)?v=|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{6,})");

    private YouTubeUrlHelper() {}

    private static String videoId(String url) {
        if (url == null) return null;
        Matcher m = VIDEO.matcher(url.trim());
        return m.find() ? m.group(1) : null;
    }

    static boolean isYouTubeUrl(String url) {
        return videoId(url) != null;
    }

    static String normalizeForPlayer13(String url) {
        String id = videoId(url);
        return id == null ? url : "https://www.youtube.com/watch?v=" + id;
    }

    static String normalizeForPlayback(String url) {
        String id = videoId(url);
        return id == null ? url : "https://www.youtube.com/embed/" + id + "?autoplay=1";
    }
}
