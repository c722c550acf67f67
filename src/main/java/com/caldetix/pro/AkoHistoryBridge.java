/*
 * Turns a player launch Intent into a watch-history record and broadcasts it, with the current
 * playback position, to one fixed receiver package. send first checks the resume flag, then calls
 * buildMeta to derive a display name, the series or movie kind, season and episode fields, and a
 * stable identity key. It then serialises a whitelisted subset of the launch extras to JSON so the
 * receiver can replay playback later. Helpers read extras as trimmed strings and convert
 * Arabic-Indic digits. send swallows any Throwable, so a failure only drops that single report.
 */
package com.caldetix.pro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Broadcasts playback progress and a replayable snapshot of the player extras to the TV app's history. */
public final class AkoHistoryBridge {
    private static final String TOKEN = "AKO_R111_HISTORY_BRIDGE";
    /**
     * setPackage in send makes the broadcast explicit, so only TV_PACKAGE can receive it, and the
     * receiver must register for this action.
     */
    private static final String ACTION = "com.akomov.tv.PLAYBACK_PROGRESS";
    private static final String TV_PACKAGE = "com.akomov.tv";

    /**
     * Matches an Arabic or English episode keyword ("ep" may carry a dot), then optional space,
     * hyphen, colon or hash separators and an optional Arabic word, and captures Western or
     * Arabic-Indic digits in group 1. For example, "Show ep. 7" captures "7".
     */
    private static final Pattern EPISODE_PATTERN = Pattern.compile(
            "(?:الحلقة|حلقة|episode|ep\\.?)[\\s\\-:#]*(?:رقم[\\s]*)?([0-9٠-٩]+)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Also accepts a bare "s" as the keyword, so "S02" captures "02" and "season 3" captures "3".
     */
    private static final Pattern SEASON_PATTERN = Pattern.compile(
            "(?:الموسم|season|s)[\\s\\-:#]*([0-9٠-٩]+)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Whitelist of extras that playbackExtras may copy into playback_extras_json. Keys that are
     * absent or hold non-scalar values are skipped.
     */
    private static final String[] PLAYBACK_KEYS = new String[] {
            "url", "link", "player", "drm", "find_m3u8", "authentication", "extra_key", "data", "link_server", "name_server", "download_link",
            "useragent", "user_agent", "userAgent", "referer", "origin", "cookie", "authorization", "headers_json", "headers",
            "logo", "name", "title", "item_name", "content_name", "movie_name", "film_name", "series_name", "display_name", "media_title", "page_title", "content_detail",
            "episode_name", "episode_title", "episode_number", "episode",
            "season_name", "season_number",
            "year", "release_year", "production_year",
            "source_category", "content_source", "source_name", "site_name", "source_site", "site_type", "type_site", "typesite", "site", "server_name", "name_server", "server",
            "quality", "quality_name", "resolution", "selected_quality",
            "channel_logo", "photo", "image", "poster", "img",
            "force_play_activity", "force_player_13", "force_player_3",
            "adblock", "block_ads", "block_popups", "strict_web_clean", "strict_web",
            "ako_resume_enabled", "ako_resume_key",
            "ako_webview_vip", "ako_webview_vip_direct", "ako_server_mode", "ako_server_number", "ako_direct_vod"
    };

    private AkoHistoryBridge() {
    }

    /**
     * Sends nothing when context or intent is null, when resume is off, or when buildMeta yields
     * no usable identity. Negative position and duration values are clamped to 0. Each call sends
     * one broadcast, with no throttling in this class.
     */
    public static void send(Context context, Intent intent, long positionMs, long durationMs, boolean completed) {
        if (context == null || intent == null || !resumeEnabled(intent)) return;
        try {
            Meta meta = buildMeta(intent);
            if (meta == null || clean(meta.name).isEmpty() || clean(meta.identity).isEmpty()) return;
            Intent broadcast = new Intent(ACTION);
            broadcast.setPackage(TV_PACKAGE);
            broadcast.putExtra("bridge_token", TOKEN);
            broadcast.putExtra("history_id", meta.identity);
            broadcast.putExtra("content_name", meta.name);
            // The kind extra is one of two fixed Arabic labels, chosen only by meta.isSeries.
            broadcast.putExtra("kind", meta.isSeries ? "مسلسل" : "فيلم");
            broadcast.putExtra("photo", meta.photo);
            broadcast.putExtra("episode_number", meta.episodeNumber);
            broadcast.putExtra("episode_title", meta.episodeTitle);
            broadcast.putExtra("season_number", meta.seasonNumber);
            broadcast.putExtra("season_name", meta.seasonName);
            broadcast.putExtra("source_name", meta.sourceName);
            broadcast.putExtra("year", meta.year);
            broadcast.putExtra("quality", meta.quality);
            broadcast.putExtra("position_ms", Math.max(0L, positionMs));
            broadcast.putExtra("duration_ms", Math.max(0L, durationMs));
            broadcast.putExtra("completed", completed);
            // The JSON carries the identity as ako_history_id. A replay launched from history
            // therefore reuses the same key, because buildMeta prefers an explicit ako_history_id.
            broadcast.putExtra("playback_extras_json", playbackExtras(intent, meta.identity).toString());
            context.sendBroadcast(broadcast);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Accepts a real boolean true, or any other value whose trimmed lowercase text is 1, true, yes
     * or on. An Integer 1 becomes "1" through safe and counts as enabled.
     */
    private static boolean resumeEnabled(Intent intent) {
        try {
            if (intent.getBooleanExtra("ako_resume_enabled", false)) return true;
            String value = safe(intent, "ako_resume_enabled").toLowerCase(Locale.US);
            return "1".equals(value) || "true".equals(value) || "yes".equals(value) || "on".equals(value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when the identity ends in an empty component. Name choice and identity depend
     * on whether any series signal is present.
     */
    private static Meta buildMeta(Intent intent) {
        // firstMeaningful skips generic placeholder words and http(s) links, so a title extra
        // holding a URL falls through to the next key.
        String outerContentName = firstMeaningful(intent, "content_name", "item_name", "display_name", "media_title", "page_title", "title", "name");
        String seriesName = firstMeaningful(intent, "series_name");
        String movieName = firstMeaningful(intent, "movie_name", "film_name");
        String episodeNumber = first(intent, "episode_number", "episode");
        String episodeTitle = first(intent, "episode_title", "episode_name");
        // An episode title made only of digits doubles as the number: "١٢" gives episodeNumber
        // "12", and the title is kept unchanged.
        if (episodeNumber.isEmpty() && episodeTitle.matches("[0-9٠-٩]+")) {
            episodeNumber = toWesternDigits(episodeTitle);
        }
        String seasonName = first(intent, "season_name");
        String seasonNumber = first(intent, "season_number");
        if (seasonNumber.isEmpty()) {
            // A season name such as "Season 2" supplies seasonNumber "2" when no explicit number
            // exists.
            seasonNumber = extractNumber(seasonName, SEASON_PATTERN);
        }
        String combined = joinNonEmpty(outerContentName, episodeTitle, seriesName, movieName);
        if (episodeNumber.isEmpty()) {
            // Example: content_name "My Show - Episode 5" gives combined text containing "Episode
            // 5", so episodeNumber becomes "5".
            episodeNumber = extractNumber(combined, EPISODE_PATTERN);
        }
        // Any one signal makes the item a series, including a plain title that contains "episode "
        // or an Arabic episode word.
        boolean series = !seriesName.isEmpty() || !episodeNumber.isEmpty() || !episodeTitle.isEmpty()
                || containsEpisodeWord(combined);
        String name;
        if (series) {
            // Tracing "My Show - Episode 5": the marker "episode" is found at index 10, the cut
            // gives "My Show - ", and trailing separators are trimmed to leave "My Show".
            name = !seriesName.isEmpty() ? seriesName
                    : stripEpisodeSuffix(!outerContentName.isEmpty() ? outerContentName : firstMeaningful(intent, "title", "name"));
            // The fallback label is itself generic, so isGenericName below treats it as unnamed
            // and the URL path runs.
            if (name.isEmpty()) name = outerContentName.isEmpty() ? "مسلسل" : outerContentName;
        } else {
            name = !movieName.isEmpty() ? movieName : outerContentName;
            if (name.isEmpty()) name = firstMeaningful(intent, "title", "name");
        }
        name = clean(name);
        String url = first(intent, "url", "link", "link_server", "data");
        if (isGenericName(name)) {
            // Example: a last path segment "my-show_s1.html" becomes "my show s1".
            name = displayNameFromUrl(url);
        }
        boolean unnamed = isGenericName(name);
        if (unnamed) name = "محتوى";
        // An explicit ako_history_id always wins over the derived keys.
        String explicit = first(intent, "ako_history_id");
        String identity;
        if (!explicit.isEmpty()) {
            identity = explicit;
        } else if (series) {
            // Without an episode number or title, the URL minus its query stands in for the
            // episode. For example, name "My Show", season "2", episode "5" give "S|my-show|2|5".
            String episodePart = !episodeNumber.isEmpty()
                    ? toWesternDigits(episodeNumber)
                    : (!episodeTitle.isEmpty() ? normalizeKey(episodeTitle) : urlWithoutQuery(url));
            String seasonPart = !seasonNumber.isEmpty() ? seasonNumber : seasonName;
            // An empty season yields an empty middle part such as "S|my-show||5", which the check
            // below does not reject.
            identity = "S|" + normalizeKey(name) + "|" + normalizeKey(seasonPart) + "|" + normalizeKey(episodePart);
        } else {
            // An unnamed movie is keyed by its URL. normalizeKey reduces it to letters and digits
            // joined by hyphens.
            identity = "M|" + normalizeKey(!unnamed ? name : urlWithoutQuery(url));
        }
        // Rejects identities whose last part normalised to nothing, for example a series with no
        // episode data and no URL.
        if (identity.endsWith("|") || "M|".equals(identity)) return null;
        Meta meta = new Meta();
        meta.identity = identity;
        meta.name = name;
        meta.isSeries = series;
        meta.episodeNumber = toWesternDigits(episodeNumber);
        meta.episodeTitle = clean(episodeTitle);
        meta.seasonNumber = toWesternDigits(seasonNumber);
        meta.seasonName = clean(seasonName);
        meta.sourceName = friendlySource(first(intent, "source_name", "site_name", "content_source", "source_site", "site_type", "site", "type_site", "typesite", "server_name", "name_server"));
        meta.year = first(intent, "year", "release_year", "production_year");
        meta.quality = first(intent, "quality", "quality_name", "resolution", "selected_quality");
        meta.photo = first(intent, "channel_logo", "photo", "image", "poster", "logo", "img");
        return meta;
    }

    /**
     * Copies only String, Boolean, Integer, Long, Double and Float values, so Bundles, arrays and
     * Parcelables are left out.
     */
    private static JSONObject playbackExtras(Intent source, String identity) {
        JSONObject extras = new JSONObject();
        for (String key : PLAYBACK_KEYS) {
            try {
                if (!source.hasExtra(key)) continue;
                Object value = source.getExtras() == null ? null : source.getExtras().get(key);
                if (value instanceof String || value instanceof Boolean
                        || value instanceof Integer || value instanceof Long
                        || value instanceof Double || value instanceof Float) {
                    extras.put(key, value);
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            Uri data = source.getData();
            // The Intent's data URI fills "url" only when neither url nor link was copied.
            if (data != null && !extras.has("url") && !extras.has("link")) {
                extras.put("url", data.toString());
            }
            // Resume is forced on so that a replay started from this JSON reports progress again.
            extras.put("ako_resume_enabled", true);
            if (identity != null && !identity.isEmpty()) extras.put("ako_history_id", identity);
        } catch (Throwable ignored) {
        }
        return extras;
    }

    /**
     * Returns the first value that is neither generic nor an http(s) link. It returns "" when no
     * key qualifies.
     */
    private static String firstMeaningful(Intent intent, String... keys) {
        if (intent == null || keys == null) return "";
        for (String key : keys) {
            String value = safe(intent, key);
            if (!isGenericName(value) && !value.startsWith("http://") && !value.startsWith("https://")) {
                return value;
            }
        }
        return "";
    }

    /**
     * The comparison is an exact, case-insensitive match after trimming. null and the text "null"
     * also count as generic, because clean maps them to "".
     */
    private static boolean isGenericName(String value) {
        String text = clean(value).toLowerCase(Locale.US);
        return text.isEmpty()
                || text.equals("user")
                || text.equals("player")
                || text.equals("video")
                || text.equals("watch")
                || text.equals("server")
                || text.equals("unknown")
                || text.equals("مشاهدة")
                || text.equals("movie")
                || text.equals("film")
                || text.equals("series")
                || text.equals("فيلم")
                || text.equals("مسلسل");
    }

    private static String displayNameFromUrl(String rawUrl) {
        try {
            String value = clean(rawUrl);
            if (value.isEmpty()) return "";
            Uri uri = Uri.parse(value);
            String last = clean(uri.getLastPathSegment());
            if (last.isEmpty()) return "";
            // Only one trailing extension from the listed set is removed. For example, "video.mp4"
            // becomes "video", which is generic, so "" is returned.
            last = last.replaceFirst("(?i)\\.(html?|php|mp4|m3u8)$", "")
                    .replace('-', ' ')
                    .replace('_', ' ')
                    .trim()
                    .replaceAll("\\s+", " ");
            return isGenericName(last) ? "" : last;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String friendlySource(String value) {
        String source = clean(value);
        if (source.isEmpty()) return "";
        String lower = source.toLowerCase(Locale.US);
        if (lower.contains("arabfleex") || lower.contains("arabflex")) return "ArabFleex";
        if (lower.contains("arabic-toons") || lower.contains("arabictoons") || lower.contains("arabic_toons")) return "Arabic Toons";
        if (lower.contains("topcima") || lower.contains("topcinema")) return "TopCima";
        if (lower.contains("dimatoon") || lower.contains("dima-toon") || lower.contains("dima_toon")) return "Dima Toon";
        if (lower.contains("alooy")) return "Alooy TV";
        if (lower.contains("arabseed")) return "ArabSeed";
        if (lower.contains("akwam")) return "Akwam";
        if (lower.contains("cimanow") || lower.contains("cima-now")) return "CimaNow";
        if (lower.contains("faselhd") || lower.contains("fasel-hd")) return "FaselHD";
        if (lower.contains("laroza") || lower.contains("larroza")) return "Laroza";
        if (source.startsWith("http://") || source.startsWith("https://")) {
            try {
                String host = clean(Uri.parse(source).getHost());
                if (host.toLowerCase(Locale.US).startsWith("www.")) host = host.substring(4);
                if (!host.isEmpty()) source = host;
            } catch (Throwable ignored) {
            }
        }
        int dot = source.indexOf('.');
        String name = dot >= 0 ? source.substring(0, dot) : source;
        name = name.replace('_', ' ').replace('-', ' ').trim();
        return isGenericName(name) ? "" : name;
    }

    /**
     * Unlike firstMeaningful, this applies no generic-word filter, so a value such as "video" is
     * accepted.
     */
    private static String first(Intent intent, String... keys) {
        if (intent == null || keys == null) return "";
        for (String key : keys) {
            String value = safe(intent, key);
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Any extra type is stringified with String.valueOf and trimmed. The literal text "null" and
     * any Throwable raised while reading both give "".
     */
    private static String safe(Intent intent, String key) {
        if (intent == null || key == null) return "";
        try {
            Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
            if (value == null) return "";
            String text = String.valueOf(value).trim();
            if ("null".equalsIgnoreCase(text)) return "";
            return text;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Only the first match is used, and its group 1 digits are converted to Western digits.
     */
    private static String extractNumber(String source, Pattern pattern) {
        if (source == null || pattern == null) return "";
        Matcher matcher = pattern.matcher(source);
        return matcher.find() ? toWesternDigits(matcher.group(1)) : "";
    }

    /**
     * Stricter than EPISODE_PATTERN for English: "episode5" is not counted here, while the pattern
     * would still capture 5 from it.
     */
    private static boolean containsEpisodeWord(String value) {
        if (value == null) return false;
        String text = value.toLowerCase(Locale.US);
        return text.contains("الحلقة") || text.contains("حلقة") || text.contains("episode ") || text.contains(" ep ");
    }

    /**
     * Cuts at the earliest marker found after position 0. A marker at index 0 is ignored, so a
     * title that starts with one is kept whole. Trailing spaces, hyphens, dashes, bars and colons
     * are then removed.
     */
    private static String stripEpisodeSuffix(String value) {
        String base = clean(value);
        if (base.isEmpty()) return "";
        try {
            int cut = base.length();
            String lower = base.toLowerCase(Locale.US);
            String[] markers = new String[] {"الحلقة", "حلقة", "episode", " ep ", " - ep"};
            for (String marker : markers) {
                int index = lower.indexOf(marker);
                if (index > 0 && index < cut) cut = index;
            }
            base = base.substring(0, cut).replaceAll("[\\s\\-–—|:]+$", "").trim();
        } catch (Throwable ignored) {
        }
        return base;
    }

    /**
     * Drops the query and the fragment. If parsing throws, the value is cut at the first '?'
     * instead.
     */
    private static String urlWithoutQuery(String value) {
        String clean = clean(value);
        if (clean.isEmpty()) return "";
        try {
            return Uri.parse(clean).buildUpon().clearQuery().fragment(null).build().toString();
        } catch (Throwable ignored) {
            int index = clean.indexOf('?');
            return index > 0 ? clean.substring(0, index) : clean;
        }
    }

    /**
     * Example: "  Season ٢ " is lowercased, NFKC-normalised and digit-converted to "season 2",
     * then runs of non-letters and non-digits become "-", giving "season-2".
     */
    private static String normalizeKey(String value) {
        String text = clean(value).toLowerCase(Locale.US);
        try { text = Normalizer.normalize(text, Normalizer.Form.NFKC); } catch (Throwable ignored) { }
        text = toWesternDigits(text);
        text = text.replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-+|-+$", "");
        return text;
    }

    /**
     * Maps only U+0660 to U+0669 onto ASCII digits. Other characters pass through unchanged, and
     * the result is trimmed.
     */
    private static String toWesternDigits(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '٠' && ch <= '٩') out.append((char) ('0' + (ch - '٠')));
            else out.append(ch);
        }
        return out.toString().trim();
    }

    /**
     * Values that clean to "" are skipped, and the rest are joined with single spaces.
     */
    private static String joinNonEmpty(String... values) {
        StringBuilder out = new StringBuilder();
        if (values == null) return "";
        for (String value : values) {
            String clean = clean(value);
            if (!clean.isEmpty()) {
                if (out.length() > 0) out.append(' ');
                out.append(clean);
            }
        }
        return out.toString();
    }

    /**
     * Trims the value and turns the literal text "null", in any case, into "".
     */
    private static String clean(String value) {
        if (value == null) return "";
        String result = value.trim();
        if ("null".equalsIgnoreCase(result)) return "";
        return result;
    }

    /**
     * Value holder filled once by buildMeta and read by send. identity is the history key, and the
     * digit fields hold Western digits.
     */
    private static final class Meta {
        String identity;
        String name;
        boolean isSeries;
        String episodeNumber;
        String episodeTitle;
        String seasonNumber;
        String seasonName;
        String sourceName;
        String year;
        String quality;
        String photo;
    }
}
