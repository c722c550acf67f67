/*
 * Builds request headers for streams tied to an Alooy TV page. looksLikeAlooy decides whether a
 * launch needs them by checking the URL and the intent's "referer" extra. resolve then fetches
 * that referer page once on OkHttp's background thread and turns the response chain into a
 * Profile, which is posted back to the main thread. The caller uses Profile.playbackHeaders for
 * its stream requests. Every call shares the one client and the one main-thread handler.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Alooy TV pages hand their streams only to a browser that has opened the referer page. The page
 * is fetched once with the app's mobile user agent, and the profile carries the headers and the
 * cookies it set.
 */
final class AlooyTvDynamicHeaders {
    /**
     * Sent on the page fetch and stored as the profile's User-Agent, so stream requests carry the
     * same agent that loaded the page.
     */
    static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Callback {
        void onProfile(Profile profile);
    }

    /**
     * Every string field starts as "", so playbackHeaders can test isEmpty without null checks;
     * discovered becomes true only after a response arrives.
     */
    static final class Profile {
        String userAgent = "";
        String referer = "";
        String origin = "";
        String cookie = "";
        boolean discovered;

        /**
         * Only non-empty values become headers, and the LinkedHashMap keeps them in the fixed
         * order Referer, Origin, User-Agent, Cookie.
         */
        Map<String, String> playbackHeaders() {
            Map<String, String> headers = new LinkedHashMap<>();
            if (!referer.isEmpty()) headers.put("Referer", referer);
            if (!origin.isEmpty()) headers.put("Origin", origin);
            if (!userAgent.isEmpty()) headers.put("User-Agent", userAgent);
            if (!cookie.isEmpty()) headers.put("Cookie", cookie);
            return headers;
        }
    }

    private AlooyTvDynamicHeaders() {}

    /**
     * A null intent counts as having no referer extra; the test is a case-insensitive substring
     * match on "alooytv" against either value.
     */
    static boolean looksLikeAlooy(Intent intent, String url) {
        String referer = intent == null ? null : intent.getStringExtra("referer");
        return isAlooy(url) || isAlooy(referer);
    }

    private static boolean isAlooy(String value) {
        return value != null && value.toLowerCase(Locale.US).contains("alooytv");
    }

    /** Runs the callback once on the main thread, with null when the page could not be fetched. */
    static void resolve(Activity activity, String referer, Callback callback) {
        // Request.Builder.url throws on a null or malformed referer, and the catch below turns
        // that into a null profile on the main thread.
        try {
            Request request = new Request.Builder().url(referer).header("User-Agent", MOBILE_USER_AGENT).build();
            CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    MAIN.post(() -> callback.onProfile(null));
                }

                // Any HTTP status, error pages included, yields a profile here; only a network
                // failure or a bad URL gives null.
                @Override public void onResponse(Call call, Response response) {
                    Profile profile = new Profile();
                    profile.userAgent = MOBILE_USER_AGENT;
                    profile.referer = referer;
                    Uri uri = Uri.parse(referer);
                    profile.origin = uri.getScheme() + "://" + uri.getAuthority();
                    List<String> cookies = new ArrayList<>();
                    // Walks from the final response back through each redirect, keeping only the
                    // name=value part before the first ";". Inserting each response's cookies at
                    // index 0 keeps them in request order, so a redirect's "a=1; Path=/" then a
                    // final "b=2" gives "a=1; b=2". Repeated names are not merged.
                    for (Response r = response; r != null; r = r.priorResponse()) {
                        List<String> answered = new ArrayList<>();
                        for (String setCookie : r.headers("Set-Cookie")) answered.add(setCookie.split(";", 2)[0].trim());
                        cookies.addAll(0, answered);
                    }
                    profile.cookie = String.join("; ", cookies);
                    profile.discovered = true;
                    // The body is never read, and closing the response releases its connection.
                    response.close();
                    MAIN.post(() -> callback.onProfile(profile));
                }
            });
        } catch (Exception e) {
            MAIN.post(() -> callback.onProfile(null));
        }
    }
}
