/*
 * Reacts to a playlist request finishing. A network failure shows a Toast. A response is decrypted
 * when needed via AkoApiCrypto.decryptIfNeeded, keyed by the request URL, and parsed as JSON; the
 * URL at qualities.auto[0] is then handed to PlayActivity. The splash activity supplies referer
 * and logo extras and is finished after the launch, and every message goes through runOnUiThread.
 */
package com.caldetix.pro;

import android.content.Intent;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class PlaylistCallbackTwo implements Callback {

    /**
     * Splash activity used as context, source of referer and logo, and the screen that finishes
     * after launch.
     */
    final SplashScreenActivity activity;

    PlaylistCallbackTwo(final SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        // Toasts must run on the main thread, and OkHttp callbacks do not.
        activity.runOnUiThread(() ->
                Toast.makeText(activity.getApplicationContext(), "Connection failed.", Toast.LENGTH_LONG).show());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // Reading the body inside the try means a read failure or null body yields the generic
            // error message.
            String json = AkoApiCrypto.decryptIfNeeded(response.request().url().toString(), response.body().string());
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("qualities")) {
                JSONObject qualities = jsonObject.getJSONObject("qualities");
                if (qualities.has("auto")) {
                    JSONArray auto = qualities.getJSONArray("auto");
                    // Only the first "auto" entry is used. An empty array or a missing "url"
                    // throws, which lands in the catch below.
                    JSONObject first = auto.getJSONObject(0);
                    final String m3u8Url = first.getString("url");

                    // The launch happens on the UI thread. finish() comes after startActivity, so
                    // the splash is not left on the back stack.
                    activity.runOnUiThread(() -> {
                        Intent intent = new Intent(activity.getApplicationContext(), PlayActivity.class);
                        intent.putExtra("url", m3u8Url);
                        intent.putExtra("userAgent", "okhttp/3.14.9");
                        // getStringExtra gives null for a missing extra, and that null is passed
                        // through.
                        intent.putExtra("referer", activity.getIntent().getStringExtra("referer"));
                        intent.putExtra("logo", activity.getIntent().getStringExtra("logo"));
                        intent.putExtra("origin", "");
                        intent.putExtra("player", "8");
                        intent.putExtra("name", "user");
                        intent.putExtra("drm", "");
                        intent.putExtra("cookie", "");
                        // Called with the completed intent, immediately before it is started.
                        activity._copyProtectionExtras(intent);
                        activity.startActivity(intent);
                        activity.finish();
                    });
                } else {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity.getApplicationContext(), "M3U8 link was not found.", Toast.LENGTH_LONG).show());
                }
            } else {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity.getApplicationContext(), "The data does not contain qualities.", Toast.LENGTH_LONG).show());
            }
        } catch (Exception e) {
            // One handler covers every failure after the response arrives.
            e.printStackTrace();
            activity.runOnUiThread(() ->
                    Toast.makeText(activity.getApplicationContext(), "An error occurred while processing data.", Toast.LENGTH_LONG).show());
        }
    }
}
