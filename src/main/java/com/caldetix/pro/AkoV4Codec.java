/*
 * Holds the API base URL and pass, recognizes API URLs, strips a pass query parameter from them
 * and unwraps API responses. body handles responses sent as reversed Base64. It reverses the text,
 * decodes it, and returns the result only if it parses as a JSON object or array. In every other
 * case it returns the trimmed raw text.
 */
package com.caldetix.pro;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AkoV4Codec {
    private AkoV4Codec() {}

    public static final String API_BASE = "https://tv-api.example/api_v4";
    public static final String API_PASS = "API_PASS_PLACEHOLDER";

    public static boolean isAkoApi(String url) {
        if (url == null) return false;
        // Lowercasing makes the match case-insensitive, but API_BASE itself is compared as
        // written, so it must stay lowercase; the trailing '/' check keeps a path such as api_v4x
        // from matching.
        String u = url.trim().toLowerCase(Locale.US);
        return u.equals(API_BASE) || u.startsWith(API_BASE + "/");
    }

    /** لا يضيف pass إلى الرابط؛ يزيلها من روابط api_v4. */
    public static String withPass(String url) {
        if (url == null) return "";
        String clean = url.trim();
        // Non-API URLs come back trimmed but otherwise unchanged.
        if (!isAkoApi(clean)) return clean;

        return stripPassFromUrl(clean);
    }

    public static String stripPassFromUrl(String url) {
        if (url == null) return "";
        String clean = url.trim();
        // Removes each pass parameter, case-insensitively, together with one following '&', and
        // keeps its '?' or '&' prefix: 'a?pass=1&b=2' becomes 'a?b=2', and 'a?b=2&pass=1' becomes
        // 'a?b=2&', which the trim below turns into 'a?b=2'.
        clean = clean.replaceAll("(?i)([?&])pass=[^&]*&?", "$1");
        clean = clean.replace("?&", "?");
        while (clean.contains("&&")) clean = clean.replace("&&", "&");
        // Only one trailing separator is removed.
        if (clean.endsWith("?") || clean.endsWith("&")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }

    /**
     * يحوّل استجابة api_v4 تلقائيًا إلى JSON عادي لو كانت Base64 مقلوبة، ولا يكسر
     * الرد العادي JSON أو النصوص الأخرى.
     */
    public static String body(String url, String raw) {
        if (raw == null) return "";
        String cleanRaw = raw.trim();
        if (cleanRaw.isEmpty()) return cleanRaw;
        if (!isAkoApi(url)) return cleanRaw;
        // Text that already looks like JSON or markup, or the literal Error reply, is returned
        // without decoding.
        if (cleanRaw.startsWith("{") || cleanRaw.startsWith("[") || cleanRaw.startsWith("<") || "Error".equals(cleanRaw)) return cleanRaw;
        try {
            // Reversing restores ordinary Base64: for example, the received '=03e' becomes 'e30=',
            // which decodes to '{}'.
            String reversed = new StringBuilder(cleanRaw).reverse().toString();
            byte[] decoded = Base64.decode(reversed, Base64.DEFAULT);
            String json = new String(decoded, StandardCharsets.UTF_8).trim();
            if (json.startsWith("{")) {
                // The parse only validates: the parsed object is discarded and the decoded text is
                // returned, while a decode or parse failure lands in the catch.
                new JSONObject(json);
                return json;
            }
            if (json.startsWith("[")) {
                new JSONArray(json);
                return json;
            }
        } catch (Throwable ignored) {
            // ليس Base64/JSON: نعيد النص الأصلي كما هو.
        }
        // Decoded text that starts with neither '{' nor '[' also falls through to the raw text.
        return cleanRaw;
    }

}
