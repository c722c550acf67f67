/*
 * Turns a KoraPlus page URL, or a direct Brightcove player URL, into an HLS (M3U8) stream address
 * through a chain of asynchronous OkHttp requests. resolve checks the input and builds a fresh
 * instance, start strips the "n" selector, fetches the page and picks the n-th distinct Brightcove
 * player link, resolvePairFromPlayerUrl finds the account and video ids, and requestPlayback
 * queries the Brightcove playback API and picks an HLS source. Each stage passes its output to the
 * next through a listener. The empty and invalid URL errors are reported on the caller's thread;
 * every other outcome arrives on an OkHttp callback thread.
 */
package com.caldetix.pro;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every resolve call builds its own instance, so each resolution gets its own OkHttpClient and
 * user agent.
 */
final class KoraPlusResolver {
    /**
     * Either method may run on an OkHttp worker thread, so callers that update UI must switch
     * threads themselves.
     */
    interface Listener {
        void onResolved(Result result);
        void onError(String message);
    }

    /**
     * iframeUrl equals pageUrl when the input was already a player URL; iframeNumber is the parsed
     * n, which is 1 when the input has none.
     */
    static final class Result {
        final String inputUrl;
        final String pageUrl;
        final String iframeUrl;
        final String accountId;
        final String videoId;
        final String m3u8;
        final int iframeNumber;

        Result(String inputUrl, String pageUrl, String iframeUrl, String accountId, String videoId, String m3u8, int iframeNumber) {
            this.inputUrl = inputUrl;
            this.pageUrl = pageUrl;
            this.iframeUrl = iframeUrl;
            this.accountId = accountId;
            this.videoId = videoId;
            this.m3u8 = m3u8;
            this.iframeNumber = iframeNumber;
        }
    }

    /**
     * Applied separately to connect, read and write on each of the up to three requests in a
     * resolution.
     */
    private static final int TIMEOUT_SECONDS = 14;
    private static final String DEFAULT_UA = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final String POLICY_KEY = "YOUR_BRIGHTCOVE_POLICY_KEY";

    /**
     * The lookbehind-style prefix means n counts only right after ? or &, so "?pn=2" is ignored;
     * only digits are taken.
     */
    private static final Pattern N_PARAM = Pattern.compile("(?i)(?:[?&])n=(\\d+)");
    /**
     * Group 1 captures the opening quote and the backreference requires the same closing quote;
     * group 2 is the src value, matched lazily.
     */
    private static final Pattern IFRAME_SRC = Pattern.compile("(?is)<iframe\\b[^>]*?\\bsrc\\s*=\\s*(['\"])(.*?)\\1[^>]*>");
    /**
     * Fallback that also sees data-src attributes and src on tags other than iframe.
     */
    private static final Pattern ANY_SRC = Pattern.compile("(?is)\\b(?:src|data-src)\\s*=\\s*(['\"])(.*?)\\1");
    /**
     * The account id is the first numeric path segment, e.g. "/123456/default_default/index.html"
     * gives 123456.
     */
    private static final Pattern ACCOUNT_IN_PATH = Pattern.compile("^/(\\d+)/");
    /**
     * Takes videoId, video or v after ?, & or #, case-insensitively; the value runs up to the next
     * & or #.
     */
    private static final Pattern VIDEO_IN_URL = Pattern.compile("(?i)[?&#](?:videoid|video|v)=([^&#]+)");
    /**
     * This and the next two patterns are tried in order on the player HTML and accept digit-only
     * ids; the generic one covers video_id, video-id and videoid keys.
     */
    private static final Pattern HTML_VIDEO_DATA = Pattern.compile("(?i)data-video-id\\s*=\\s*['\"](\\d+)['\"]");
    private static final Pattern HTML_VIDEO_JSON = Pattern.compile("(?i)['\"]videoId['\"]\\s*:\\s*['\"](\\d+)['\"]");
    private static final Pattern HTML_VIDEO_GENERIC = Pattern.compile("(?i)['\"]video[_-]?id['\"]\\s*:\\s*['\"](\\d+)['\"]");
    /**
     * Used only when the player URL path does not already give the account id.
     */
    private static final Pattern HTML_ACCOUNT = Pattern.compile("(?i)players\\.brightcove\\.net/(\\d+)/");

    private final OkHttpClient client;
    private final String userAgent;

    private KoraPlusResolver(String userAgent) {
        this.userAgent = cleanUa(userAgent);
        this.client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * A null listener makes the call a silent no-op, and a blank URL is rejected before any object
     * or client is created.
     */
    static void resolve(String inputUrl, String userAgent, Listener listener) {
        if (listener == null) return;
        String input = safe(inputUrl);
        if (input.isEmpty()) {
            listener.onError("KoraPlus URL is empty");
            return;
        }
        new KoraPlusResolver(userAgent).start(input, listener);
    }

    private void start(String input, Listener listener) {
        ParsedInput parsed = parseInput(input);
        if (parsed.pageUrl.isEmpty()) {
            listener.onError("Invalid KoraPlus URL");
            return;
        }

        // A player URL skips the page fetch, and the page URL also serves as the iframe URL in the
        // result.
        if (isBrightcovePlayerUrl(parsed.pageUrl)) {
            resolvePairFromPlayerUrl(parsed.pageUrl, new PairListener() {
                @Override public void onPair(Pair pair) {
                    requestPlayback(input, parsed.pageUrl, parsed.pageUrl, parsed.n, pair, listener);
                }
                @Override public void onError(String message) { listener.onError(message); }
            });
            return;
        }

        Request request = new Request.Builder()
                .url(parsed.pageUrl)
                .get()
                .header("User-Agent", userAgent)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "ar-EG,ar;q=0.9,en-US;q=0.8,en;q=0.7")
                .header("Cache-Control", "no-cache")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                listener.onError("Failed to fetch KoraPlus page: " + safeMessage(e));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        listener.onError("KoraPlus page HTTP " + r.code());
                        return;
                    }
                    // The URL passed in comes from r.request(), which is the final request after
                    // any redirects, not necessarily parsed.pageUrl.
                    String html = AkoApiCrypto.decryptIfNeeded(r.request().url().toString(), r.body().string());
                    List<String> iframes = findBrightcoveIframes(html, parsed.pageUrl);
                    // n is 1-based; for example n=2 on a page with three player links picks index
                    // 1, and n=4 reports "available: 3".
                    int idx = parsed.n - 1;
                    if (idx < 0 || idx >= iframes.size()) {
                        listener.onError("Brightcove iframe " + parsed.n + " not found (available: " + iframes.size() + ")");
                        return;
                    }
                    String iframeUrl = iframes.get(idx);
                    resolvePairFromPlayerUrl(iframeUrl, new PairListener() {
                        @Override public void onPair(Pair pair) {
                            requestPlayback(input, parsed.pageUrl, iframeUrl, parsed.n, pair, listener);
                        }
                        @Override public void onError(String message) { listener.onError(message); }
                    });
                } catch (Throwable e) {
                    listener.onError("KoraPlus page error: " + safeMessage(e));
                }
            }
        });
    }

    private interface PairListener {
        void onPair(Pair pair);
        void onError(String message);
    }

    private static final class Pair {
        final String accountId;
        final String videoId;
        Pair(String accountId, String videoId) {
            this.accountId = accountId;
            this.videoId = videoId;
        }
    }

    /**
     * When the URL itself carries both ids the pair is delivered synchronously with no network
     * request.
     */
    private void resolvePairFromPlayerUrl(String playerUrl, PairListener listener) {
        Pair pair = extractPair(playerUrl);
        if (pair != null) {
            listener.onPair(pair);
            return;
        }

        Request request = new Request.Builder()
                .url(playerUrl)
                .get()
                .header("User-Agent", userAgent)
                .header("Accept", "text/html,*/*;q=0.8")
                .header("Cache-Control", "no-cache")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                listener.onError("Failed to fetch Brightcove player: " + safeMessage(e));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        listener.onError("Brightcove player HTTP " + r.code());
                        return;
                    }
                    // Entities are decoded first so the JSON-style patterns can match quoted keys
                    // written as &quot;.
                    String html = htmlDecode(AkoApiCrypto.decryptIfNeeded(r.request().url().toString(), r.body().string()));
                    // The account id from the URL path takes precedence; the HTML is searched for
                    // it only when the path gives none.
                    String account = extractAccountFromUrl(playerUrl);
                    String video = firstMatch(HTML_VIDEO_DATA, html);
                    if (video.isEmpty()) video = firstMatch(HTML_VIDEO_JSON, html);
                    if (video.isEmpty()) video = firstMatch(HTML_VIDEO_GENERIC, html);
                    if (account.isEmpty()) account = firstMatch(HTML_ACCOUNT, html);
                    if (account.isEmpty() || video.isEmpty()) {
                        listener.onError("Could not extract Brightcove account_id / videoId");
                        return;
                    }
                    listener.onPair(new Pair(account, video));
                } catch (Throwable e) {
                    listener.onError("Brightcove player error: " + safeMessage(e));
                }
            }
        });
    }

    /**
     * The ids are concatenated into the path as given. The policy key travels in the Accept header
     * as pk=, and Origin and Referer name the Brightcove player host.
     */
    private void requestPlayback(String inputUrl, String pageUrl, String iframeUrl, int iframeNumber, Pair pair, Listener listener) {
        String apiUrl = "https://edge.api.brightcove.com/playback/v1/accounts/" + pair.accountId + "/videos/" + pair.videoId;
        Request request = new Request.Builder()
                .url(apiUrl)
                .get()
                .header("Accept", "application/json;pk=" + POLICY_KEY)
                .header("Origin", "https://players.brightcove.net")
                .header("Referer", "https://players.brightcove.net/")
                .header("Pragma", "no-cache")
                .header("Cache-Control", "no-cache")
                .header("Accept-Language", "en-US,en;q=0.9,ar-EG;q=0.8,ar;q=0.7")
                .header("User-Agent", userAgent)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                listener.onError("Brightcove API failed: " + safeMessage(e));
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        listener.onError("Brightcove API HTTP " + r.code());
                        return;
                    }
                    // The inner try separates JSON and source-selection failures, reported as
                    // parse errors, from HTTP failures above.
                    try {
                        String json = AkoApiCrypto.decryptIfNeeded(r.request().url().toString(), r.body().string());
                        JSONObject obj = new JSONObject(json);
                        String m3u8 = pickM3u8(obj);
                        if (m3u8.isEmpty()) {
                            listener.onError("No M3U8 source found in Brightcove response");
                            return;
                        }
                        listener.onResolved(new Result(inputUrl, pageUrl, iframeUrl, pair.accountId, pair.videoId, m3u8, iframeNumber));
                    } catch (Throwable e) {
                        listener.onError("Brightcove response parse error: " + safeMessage(e));
                    }
                }
            }
        });
    }

    private static final class ParsedInput {
        final String pageUrl;
        final int n;
        ParsedInput(String pageUrl, int n) { this.pageUrl = pageUrl; this.n = n; }
    }

    // The optional "n" query parameter selects which Brightcove iframe (1-based) to use and is stripped from the page URL.
    private static ParsedInput parseInput(String raw) {
        // Defaults to the first player link when the input has no n parameter.
        int n = 1;
        Matcher m = N_PARAM.matcher(raw);
        if (m.find()) {
            // A value too large for an int fails to parse and falls back to 1; "n=0" becomes 1
            // through Math.max.
            try { n = Math.max(1, Integer.parseInt(m.group(1))); } catch (Throwable ignored) { n = 1; }
        }
        String clean = raw.replaceFirst("(?i)([?&])n=\\d+&?", "$1");
        while (clean.endsWith("?") || clean.endsWith("&")) clean = clean.substring(0, clean.length() - 1);
        return new ParsedInput(clean.trim(), n);
    }

    /**
     * The LinkedHashSet drops repeated URLs while keeping page order, so n counts distinct player
     * links in document order. The broader src scan runs only when no iframe src qualifies.
     */
    private static List<String> findBrightcoveIframes(String html, String pageUrl) {
        Set<String> urls = new LinkedHashSet<>();
        String cleanHtml = htmlDecode(html);
        Matcher m = IFRAME_SRC.matcher(cleanHtml);
        while (m.find()) {
            String src = absoluteUrl(pageUrl, m.group(2));
            if (isBrightcovePlayerUrl(src)) urls.add(src);
        }
        if (urls.isEmpty()) {
            m = ANY_SRC.matcher(cleanHtml);
            while (m.find()) {
                String src = absoluteUrl(pageUrl, m.group(2));
                if (isBrightcovePlayerUrl(src)) urls.add(src);
            }
        }
        return new ArrayList<>(urls);
    }

    /**
     * Returns null unless both ids are present; the video value is URL-decoded, and the raw text
     * is kept if decoding throws.
     */
    private static Pair extractPair(String url) {
        String account = extractAccountFromUrl(url);
        String video = "";
        Matcher m = VIDEO_IN_URL.matcher(htmlDecode(url));
        if (m.find()) {
            try { video = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8.name()); }
            catch (Throwable ignored) { video = m.group(1); }
        }
        if (account.isEmpty() || video.isEmpty()) return null;
        return new Pair(account, video);
    }

    private static String extractAccountFromUrl(String url) {
        try {
            // URI.create throws on characters such as spaces; the catch then searches the raw,
            // undecoded string for the player host path instead.
            URI uri = URI.create(htmlDecode(url).trim());
            String path = safe(uri.getPath());
            Matcher m = ACCOUNT_IN_PATH.matcher(path);
            if (m.find()) return safe(m.group(1));
            return "";
        } catch (Throwable ignored) {
            Matcher m = Pattern.compile("(?i)players\\.brightcove\\.net/(\\d+)/").matcher(url);
            return m.find() ? safe(m.group(1)) : "";
        }
    }

    /**
     * Sources are scanned in array order and the first whose type contains "mpegurl" or whose src
     * contains ".m3u8" wins; entries with an empty src are skipped.
     */
    private static String pickM3u8(JSONObject root) {
        JSONArray sources = root.optJSONArray("sources");
        if (sources == null) return "";
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source == null) continue;
            String src = safe(source.optString("src"));
            String type = safe(source.optString("type")).toLowerCase(Locale.US);
            if (src.isEmpty()) continue;
            if (type.contains("mpegurl") || src.toLowerCase(Locale.US).contains(".m3u8")) return src;
        }
        return "";
    }

    /**
     * Requires the host itself to be players.brightcove.net or a subdomain of it, so
     * "players.brightcove.net.example.com" is rejected; the substring test is used only when the
     * URL cannot be parsed.
     */
    private static boolean isBrightcovePlayerUrl(String url) {
        try {
            URI uri = URI.create(htmlDecode(url).trim());
            String host = safe(uri.getHost()).toLowerCase(Locale.US);
            return host.equals("players.brightcove.net") || host.endsWith(".players.brightcove.net");
        } catch (Throwable ignored) {
            return safe(url).toLowerCase(Locale.US).contains("players.brightcove.net/");
        }
    }

    private static String absoluteUrl(String pageUrl, String raw) {
        String value = htmlDecode(safe(raw)).trim();
        if (value.isEmpty()) return "";
        try {
            if (value.startsWith("//")) {
                String scheme = safe(URI.create(pageUrl).getScheme());
                return (scheme.isEmpty() ? "https" : scheme) + ":" + value;
            }
            URI candidate = URI.create(value);
            if (candidate.isAbsolute()) return candidate.toString();
            return URI.create(pageUrl).resolve(candidate).toString();
        } catch (Throwable ignored) {
            return value;
        }
    }

    private static String htmlDecode(String input) {
        // Only these four entities are decoded, and &amp; is replaced first. So "&amp;quot;" ends
        // up as a plain quote.
        return safe(input).replace("&amp;", "&").replace("&#38;", "&").replace("&quot;", "\"").replace("&#39;", "'");
    }

    /**
     * Returns "" when nothing matches, which lets callers chain fallback patterns with isEmpty
     * checks.
     */
    private static String firstMatch(Pattern pattern, String value) {
        Matcher m = pattern.matcher(safe(value));
        return m.find() ? safe(m.group(1)) : "";
    }

    /**
     * A blank value or the text "null" in any letter case falls back to the built-in mobile
     * browser user agent.
     */
    private static String cleanUa(String value) {
        String ua = safe(value).trim();
        if (ua.isEmpty() || "null".equalsIgnoreCase(ua)) return DEFAULT_UA;
        return ua;
    }

    /**
     * Also trims, so a whitespace-only value counts as empty everywhere it is used.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Uses the exception's simple class name when its message is missing or blank, so error text
     * is never empty.
     */
    private static String safeMessage(Throwable e) {
        if (e == null) return "unknown error";
        String msg = safe(e.getMessage());
        return msg.isEmpty() ? e.getClass().getSimpleName() : msg;
    }
}
