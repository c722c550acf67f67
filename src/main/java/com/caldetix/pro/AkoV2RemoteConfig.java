/*
 * Fetches a remote configuration once per process and caches selected values in SharedPreferences
 * for synchronous getters. init sends a single asynchronous GET through a shared OkHttp client; on
 * a successful response the body is passed with its URL to AkoApiCrypto.decryptIfNeeded, parsed,
 * and the fields of its "config" object are stored, with numeric values clamped. The getters read
 * only this cache, so until a response has been stored they return their defaults, and they apply
 * the same clamps again on read.
 */
package com.caldetix.pro;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class AkoV2RemoteConfig {
    private static final String URL = "https://service.example/api_v4/config.php";
    private static final String API_KEY = "";
    private static final String PREF = "ako_v2_remote_config";
    /**
     * A single client shared by every call, with a 6 s connect timeout and an 8 s read timeout.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build();
    /**
     * Set before the request is sent and never reset, so later init calls do nothing, even after a
     * failed fetch.
     */
    private static volatile boolean started = false;

    private AkoV2RemoteConfig() {}

    public static synchronized void init(Context context) {
        if (started || context == null) return;
        started = true;
        // The callback holds the application context rather than the caller's, so a slow response
        // does not keep an activity alive.
        final Context app = context.getApplicationContext();
        Request request = new Request.Builder()
                .url(AkoV4Codec.withPass(URL))
                .get()
                .header("X-AKO-Package", AkoV3Auth.encryptedPackage())
                .header("X-AKO-Pass", "YOUR_API_PASS")
                .header("Accept", "application/json")
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            // Failures leave whatever values an earlier run cached.
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response body on every path, including early
                // returns.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) return;
                    JSONObject wrapped = new JSONObject(AkoApiCrypto.decryptIfNeeded(r.request().url().toString(), r.body().string()));
                    JSONObject cfg = wrapped.optJSONObject("config");
                    if (cfg == null) return;
                    // Clamping before storing: a heartbeat of 10 becomes 30 and 600 becomes 300; a
                    // multiview_max of 0 becomes 1.
                    app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                            .putInt("heartbeat_seconds", clamp(cfg.optInt("heartbeat_seconds", 45), 30, 300))
                            .putInt("multiview_max", clamp(cfg.optInt("multiview_max", 4), 1, 4))
                            .putBoolean("maintenance_mode", cfg.optBoolean("maintenance_mode", false))
                            .putString("maintenance_message", cfg.optString("maintenance_message", ""))
                            .putString("support_url", cfg.optString("support_url", ""))
                            .putString("app_update_url", cfg.optString("app_update_url", ""))
                            .putString("player_update_url", cfg.optString("player_update_url", ""))
                            .putString("app_min_version", cfg.optString("app_min_version", ""))
                            .putString("player_min_version", cfg.optString("player_min_version", ""))
                            .apply();
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * A null context gives 45; stored values are clamped again to 30–300.
     */
    public static int getHeartbeatSeconds(Context context) {
        if (context == null) return 45;
        return clamp(context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("heartbeat_seconds", 45), 30, 300);
    }

    /**
     * A null context gives 4; stored values are clamped to 1–4.
     */
    public static int getMultiviewMax(Context context) {
        if (context == null) return 4;
        return clamp(context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("multiview_max", 4), 1, 4);
    }

    public static boolean isMaintenanceMode(Context context) {
        // يعيد false دائمًا؛ لا يُقفل التطبيق من القيم المحفوظة.
        return false;
    }

    public static String getMaintenanceMessage(Context context) {
        if (context == null) return "";
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("maintenance_message", "");
    }

    /**
     * Only the exact string "player" selects the player key; any other value, null included, reads
     * the app key.
     */
    public static String getMinimumVersion(Context context, String component) {
        if (context == null) return "";
        String key = "player".equals(component) ? "player_min_version" : "app_min_version";
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getUpdateUrl(Context context, String component) {
        if (context == null) return "";
        String key = "player".equals(component) ? "player_update_url" : "app_update_url";
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Bounds value to [min, max], assuming min ≤ max: clamp(500, 30, 300) = 300.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
