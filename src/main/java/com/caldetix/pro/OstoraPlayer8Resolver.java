/*
 * Turns a player-8 link into a playable media URL. resolve sends the request built by
 * AkoV3Auth.routedRequest through a shared OkHttp client. It passes the body through
 * AkoApiCrypto.decryptIfNeeded with the final request URL, so the decision follows any redirect.
 * The URL it finds goes to onResolved, and every failure goes to onError.
 */
package com.caldetix.pro;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Player 8: the link answers with JSON whose qualities.auto[0].url is the media to play. Both
 * listener calls arrive on the main thread.
 */
final class OstoraPlayer8Resolver {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Listener {
        void onResolved(String mediaUrl);

        void onError(String message);
    }

    private OstoraPlayer8Resolver() {}

    /** The link's path with its slashes trimmed; "" for null. */
    static String normalizeIdPath(String url) {
        if (url == null) return "";
        String path = Uri.parse(url.trim()).getPath();
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    static String playbackPlayerFor(String mediaUrl) {
        // Picks the route code for the resolved media: one value for YouTube links, another for
        // everything else.
        return YouTubeUrlHelper.isYouTubeUrl(mediaUrl) ? "13" : "1";
    }

    static void resolve(Context context, String url, Listener listener) {
        try {
            CLIENT.newCall(AkoV3Auth.routedRequest(url).build()).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    // The message may be null on this path and on the outer catch, while the
                    // response path passes "null" through String.valueOf.
                    MAIN.post(() -> listener.onError(e.getMessage()));
                }

                @Override public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response on every path. A decrypt failure, bad
                    // JSON, a missing key or an empty "auto" array all land in the catch.
                    try (Response r = response) {
                        String body = AkoApiCrypto.decryptIfNeeded(r.request().url().toString(), r.body().string());
                        String mediaUrl = new JSONObject(body).getJSONObject("qualities")
                                .getJSONArray("auto").getJSONObject(0).getString("url");
                        MAIN.post(() -> listener.onResolved(mediaUrl));
                    } catch (Exception e) {
                        MAIN.post(() -> listener.onError(String.valueOf(e.getMessage())));
                    }
                }
            });
        } catch (Exception e) {
            // Errors while building or enqueueing the request, such as an invalid URL, are
            // reported on the main thread too.
            MAIN.post(() -> listener.onError(e.getMessage()));
        }
    }
}
