/*
 * Keeps a process-wide copy of remote app configuration and uses it to rewrite URLs and answer
 * feature, section, link, player-mode and ad queries. init fires one asynchronous bootstrap
 * request whose JSON is flattened into prefixed SharedPreferences keys such as config_, activity_,
 * feature_, link_ and ad_; every getter reads those keys back and falls back to its default when
 * nothing was stored. init also records the application Context that routeSource needs, so source
 * routing returns URLs unchanged until init has run. syncPlayerAds refreshes only the ad keys,
 * merging concurrent callers into one request and falling back to cached or bootstrap data.
 */
package com.caldetix.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder with a private constructor; all state lives in the static fields below and in
 * the preferences file named by PREF.
 */
public final class AkoV2EndpointRegistry {
    /**
     * Every read and write in this class goes through prefs(), which opens this file in private
     * mode, so the keys written by init and applyAds are the ones the getters see.
     */
    private static final String PREF = "ako_v11_control_registry";

    @Deprecated public static final String API_KEY = "";
    public static final String API_BASE = "https://media-backend.example/api_v4";

    /**
     * Shared client for the bootstrap and ads requests: 8 s to connect, 12 s to read, and OkHttp
     * may retry a failed connection once before onFailure fires.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Set by init and read without locking by routeSource; it stays null until init gets a
     * non-null Context.
     */
    private static volatile Context appContext;
    /**
     * Becomes true on the first init with a non-null Context and is never reset, so the bootstrap
     * request is sent at most once per process.
     */
    private static volatile boolean started;
    /**
     * True while an ads request or its fallback is in flight; read and written under the
     * adsSyncCallbacks lock so only one sync runs at a time.
     */
    private static volatile boolean adsSyncing;
    /**
     * Time of the last successful ads sync; syncPlayerAds skips the network for 30 s after it, but
     * only when ads_config_loaded is already stored.
     */
    private static volatile long lastAdsSyncAt;
    /**
     * Callbacks waiting for the current ads sync; it also serves as the lock for adsSyncing and
     * lastAdsSyncAt, and finishAdsSync drains it.
     */
    private static final List<Runnable> adsSyncCallbacks = new ArrayList<>();
    /**
     * Legacy URL prefix mapped to gateway key; route compares these case-insensitively against the
     * start of a URL.
     */
    private static final Map<String, String> PREFIX_TO_KEY = new HashMap<>();

    // Keys served by direct api_v4 endpoints instead of gateway.php.
    private static final Map<String, String> DIRECT_V4_ENDPOINTS = new HashMap<>();
    /**
     * Returned by builtInAdUnit for the three supported ad types; getAdUnit prefers these over any
     * remote unit id.
     */
    public static final String BUILTIN_INTERSTITIAL_AD_UNIT = "INTERSTITIAL_AD_UNIT_PLACEHOLDER";
    public static final String BUILTIN_BANNER_AD_UNIT = "BANNER_AD_UNIT_PLACEHOLDER";
    public static final String BUILTIN_NATIVE_AD_UNIT = "NATIVE_AD_UNIT_PLACEHOLDER";

    static {
        // None of these prefixes is the start of another, so the unordered HashMap iteration in
        // route matches at most one of them.
        PREFIX_TO_KEY.put("https://media-backend.example/ako_admin/josn_app/yacine/config_live.json", "yacine_live_config");
        PREFIX_TO_KEY.put("https://media-backend.example/ako_admin/josn_app/yacine/config.json", "yacine_config");
        PREFIX_TO_KEY.put("https://media-backend.example/api/system/update-player.php", "player_update");
        PREFIX_TO_KEY.put("https://media-backend.example/ako_admin/josn_app/home/api_tg.php", "telegram_player");
        PREFIX_TO_KEY.put("https://media-backend.example/logo_api_script/api.php", "player_logo");
        PREFIX_TO_KEY.put("https://media-backend.example/ako_admin/series_films/download.php", "player_download");

        // Each key in PREFIX_TO_KEY has a direct path here, so gateway() builds an API_BASE URL
        // for them rather than a gateway.php URL.
        DIRECT_V4_ENDPOINTS.put("player_update", "/system/update-player.php?scope=player");
        DIRECT_V4_ENDPOINTS.put("telegram_player", "/system/social.php?scope=player");
        DIRECT_V4_ENDPOINTS.put("player_logo", "/system/logo.php?scope=player");
        DIRECT_V4_ENDPOINTS.put("player_download", "/media/download.php");
        DIRECT_V4_ENDPOINTS.put("yacine_config", "/player/yacine.php?mode=config");
        DIRECT_V4_ENDPOINTS.put("yacine_live_config", "/player/yacine.php?mode=live");
    }

    private AkoV2EndpointRegistry() {}

    /**
     * Synchronized so two first calls cannot both send the bootstrap; a repeat call only refreshes
     * appContext and returns.
     */
    public static synchronized void init(Context context, String scope) {
        if (context == null) return;
        appContext = context.getApplicationContext();
        // started is set before the request is sent, so a failed or rejected bootstrap is not
        // retried by later init calls.
        if (started) return;
        started = true;
        final Context app = appContext;
        // Any scope other than exactly "player", including null, is sent as "app".
        String safeScope = "player".equals(scope) ? "player" : "app";
        Request request = new Request.Builder()
                .url(AkoV4Codec.withPass(API_BASE + "/client/bootstrap.php?scope=" + safeScope))
                .header("X-AKO-Package", AkoV3Auth.encryptedPackage())
                .header("X-AKO-Pass", "PASS_PLACEHOLDER")
                .header("Accept", "application/json")
                .build();
        // The response is handled on an OkHttp worker thread; nothing is posted back, and callers
        // see new values only through later preference reads.
        CLIENT.newCall(request).enqueue(new Callback() {
            // Network failure is ignored, leaving earlier stored values and the getters' defaults
            // in force.
            @Override public void onFailure(Call call, IOException e) { }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) return;
                    // The body passes through AkoApiCrypto.decryptIfNeeded along with the request
                    // URL before it is parsed; a parse error lands in the catch below and nothing
                    // is written.
                    JSONObject root = new JSONObject(AkoApiCrypto.decryptIfNeeded(r.request().url().toString(), r.body().string()));
                    // A response without "ok": true is dropped before any edit, so last_sync only
                    // advances for accepted payloads.
                    if (!root.optBoolean("ok", false)) return;
                    SharedPreferences.Editor editor = prefs(app).edit();
                    editor.putLong("last_sync", System.currentTimeMillis());
                    // All following writes are staged on one editor and applied together at the
                    // end, so a payload that throws midway leaves stored values untouched.
                    editor.putString("schema_version", root.optString("schema_version", ""));

                    // Each config entry is stored under "config_" + key through putValue; for
                    // example {"max_retries": 3} becomes the string "3" under config_max_retries,
                    // which configInt then parses.
                    JSONObject config = root.optJSONObject("config");
                    if (config != null) {
                        Iterator<String> keys = config.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = config.opt(key);
                            // Keys absent from this payload keep their older stored values;
                            // nothing here clears config_ entries.
                            putValue(editor, "config_" + key, value);
                        }
                    }
                    JSONArray sections = root.optJSONArray("sections");
                    if (sections != null) {
                        for (int i = 0; i < sections.length(); i++) {
                            JSONObject s = sections.optJSONObject(i);
                            if (s == null) continue;
                            // A section row may name an activity, a section key, or both; each
                            // name gets its own set of keys, and rows with neither are skipped.
                            String activity = s.optString("activity_name", "").trim();
                            String key = s.optString("section_key", "").trim();
                            // Defaults favor showing content: missing enabled or visible reads as
                            // true, and a missing premium_only reads as false.
                            if (!activity.isEmpty()) {
                                editor.putBoolean("activity_enabled_" + activity, s.optBoolean("enabled", true));
                                editor.putBoolean("activity_visible_" + activity, s.optBoolean("visible", true));
                                editor.putBoolean("activity_premium_" + activity, s.optBoolean("premium_only", false));
                                editor.putString("activity_message_" + activity, s.optString("disabled_message", "هذا القسم غير متاح حاليًا"));
                                editor.putString("activity_section_" + activity, key);
                                // The analytics title falls back to the section key, which may be
                                // empty; activityAnalyticsTitle treats a blank stored title as
                                // absent.
                                editor.putString("activity_title_" + activity, s.optString("title_ar", key));
                            }
                            // Only enabled and visible are stored per section key; the premium
                            // flag and message exist only per activity name.
                            if (!key.isEmpty()) {
                                editor.putBoolean("section_enabled_" + key, s.optBoolean("enabled", true));
                                editor.putBoolean("section_visible_" + key, s.optBoolean("visible", true));
                            }
                        }
                    }
                    JSONArray features = root.optJSONArray("features");
                    if (features != null) {
                        for (int i = 0; i < features.length(); i++) {
                            JSONObject f = features.optJSONObject(i);
                            if (f == null) continue;
                            String flag = f.optString("flag_key", "").trim();
                            if (!flag.isEmpty()) {
                                // An empty flag_key is skipped; a missing enabled field counts as
                                // true and a missing value_text is stored as an empty string.
                                editor.putBoolean("feature_enabled_" + flag, f.optBoolean("enabled", true));
                                editor.putString("feature_value_" + flag, f.optString("value_text", ""));
                            }
                        }
                    }
                    JSONArray links = root.optJSONArray("links");
                    if (links != null) {
                        for (int i = 0; i < links.length(); i++) {
                            JSONObject l = links.optJSONObject(i);
                            if (l == null) continue;
                            String key = l.optString("link_key", "").trim();
                            if (!key.isEmpty()) {
                                // Missing enabled counts as true and open_mode defaults to
                                // "external"; getLink reads only the enabled flag and the URL.
                                editor.putBoolean("link_enabled_" + key, l.optBoolean("enabled", true));
                                editor.putString("link_url_" + key, l.optString("url", ""));
                                editor.putString("link_mode_" + key, l.optString("open_mode", "external"));
                            }
                        }
                    }
                    // Source routes and player modes are stored as raw JSON text and parsed again
                    // on each routeSource or isPlayerModeEnabled call.
                    JSONArray sourceRoutes = root.optJSONArray("source_routes");
                    if (sourceRoutes != null) editor.putString("source_routes_json", sourceRoutes.toString());

                    JSONArray playerModes = root.optJSONArray("player_modes");
                    if (playerModes != null) editor.putString("player_modes_json", playerModes.toString());

                    // Same ad handling as applyAds, but written through this editor so it is
                    // applied together with the rest of the bootstrap.
                    JSONArray ads = root.optJSONArray("ads");
                    if (ads != null) {
                        // All three present flags are cleared first, so an ad type missing from
                        // the latest list reads as absent in hasRemoteAdType.
                        editor.putBoolean("ad_present_interstitial", false);
                        editor.putBoolean("ad_present_banner", false);
                        editor.putBoolean("ad_present_native", false);
                        for (int i = 0; i < ads.length(); i++) {
                            JSONObject a = ads.optJSONObject(i);
                            if (a == null) continue;
                            String type = a.optString("ad_type", a.optString("type", "")).trim();
                            // Types other than interstitial, banner and native are ignored; the
                            // type is read from ad_type, then from type.
                            if (!isSupportedAdType(type)) continue;
                            editor.putBoolean("ad_present_" + type, true);
                            // enabled and test_mode go through jsonBoolean, so values like 1,
                            // "yes" or "on" count as true and a missing field counts as false.
                            editor.putBoolean("ad_enabled_" + type, jsonBoolean(a, "enabled", false));
                            editor.putBoolean("ad_test_" + type, jsonBoolean(a, "test_mode", false));
                            editor.putString("ad_unit_" + type, a.optString("ad_unit_id", a.optString("id", "")));
                            // Frequency comes from frequency_value, then frequency, then 1, and is
                            // raised to at least 1; for example 0 or -2 is stored as 1.
                            editor.putInt("ad_frequency_" + type, Math.max(1, a.optInt("frequency_value", a.optInt("frequency", 1))));
                        }
                        editor.putBoolean("ads_config_loaded", true);
                        editor.putLong("ads_config_synced_at", System.currentTimeMillis());
                    }
                    // apply() commits asynchronously but updates the in-memory preferences at
                    // once, so reads made right after see the new values.
                    editor.apply();
                } catch (Throwable ignored) { }
            }
        });
    }

    /**
     * Booleans stay booleans so configBoolean can read them; numbers and everything else become
     * strings, and JSON null becomes "".
     */
    private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Number) {
            // The number's own string form is kept, so 2.5 is stored as "2.5" and configInt then
            // returns its fallback for it.
            String s = String.valueOf(value);
            editor.putString(key, s);
        } else {
            editor.putString(key, value == null ? "" : String.valueOf(value));
        }
    }
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Lenient boolean reader: a missing key gives fallback, numbers are true when their int value
     * is non-zero, and recognized words are matched after trimming and lowercasing.
     */
    private static boolean jsonBoolean(JSONObject obj, String key, boolean fallback) {
        if (obj == null || key == null || !obj.has(key)) return fallback;
        Object value = obj.opt(key);
        if (value instanceof Boolean) return (Boolean) value;
        // intValue() truncates, so 0.5 gives false while 2 or -1 gives true.
        if (value instanceof Number) return ((Number) value).intValue() != 0;

        // For example " Yes " becomes "yes" and gives true; an unrecognized word such as "maybe"
        // gives the fallback.
        String normalized = value == null ? "" : String.valueOf(value).trim().toLowerCase(Locale.US);
        if ("1".equals(normalized) || "true".equals(normalized) || "yes".equals(normalized) || "on".equals(normalized) || "enabled".equals(normalized)) return true;
        if ("0".equals(normalized) || "false".equals(normalized) || "no".equals(normalized) || "off".equals(normalized) || "disabled".equals(normalized)) return false;
        return fallback;
    }

    /**
     * Used by both ads sync paths; it rewrites every ad_ key from the list and marks the ads
     * config as loaded even when the list is empty.
     */
    private static void applyAds(Context context, JSONArray ads) {
        if (context == null || ads == null) return;
        SharedPreferences.Editor editor = prefs(context).edit();
        // Clearing the present flags before the loop means a list without, say, a banner row
        // leaves banner reported as absent.
        editor.putBoolean("ad_present_interstitial", false);
        editor.putBoolean("ad_present_banner", false);
        editor.putBoolean("ad_present_native", false);
        for (int i = 0; i < ads.length(); i++) {
            JSONObject a = ads.optJSONObject(i);
            if (a == null) continue;
            String type = a.optString("ad_type", a.optString("type", "")).trim();
            if (!isSupportedAdType(type)) continue;
            editor.putBoolean("ad_present_" + type, true);
            editor.putBoolean("ad_enabled_" + type, jsonBoolean(a, "enabled", false));
            editor.putBoolean("ad_test_" + type, jsonBoolean(a, "test_mode", false));
            editor.putString("ad_unit_" + type, a.optString("ad_unit_id", a.optString("id", "")));
            editor.putInt("ad_frequency_" + type, Math.max(1, a.optInt("frequency_value", a.optInt("frequency", 1))));
        }
        editor.putBoolean("ads_config_loaded", true);
        editor.putLong("ads_config_synced_at", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * onReady always runs on the main thread, either at once or after the shared sync finishes,
     * whether that sync succeeds or fails.
     */
    public static void syncPlayerAds(Context context, Runnable onReady) {
        if (context == null) { runOnMain(onReady); return; }
        // The application Context is kept so the callbacks below do not hold on to a short-lived
        // caller Context.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        long now = System.currentTimeMillis();
        synchronized (adsSyncCallbacks) {
            // Fast path: within 30 s of a successful sync and with ads already stored, no request
            // is made; for example a call 10 s after the last success runs onReady at once.
            if (now - lastAdsSyncAt < 30_000L && prefs(app).getBoolean("ads_config_loaded", false)) {
                runOnMain(onReady);
                return;
            }
            // The callback is queued before the in-flight check, so callers that arrive during a
            // running sync are served by that sync's finishAdsSync.
            if (onReady != null) adsSyncCallbacks.add(onReady);
            // Only the caller that flips adsSyncing to true goes on to send the request; later
            // callers return here and wait in the queue.
            if (adsSyncing) return;
            adsSyncing = true;
        }
        Request request = new Request.Builder()
                .url(AkoV4Codec.withPass(API_BASE + "/ads/config.php?scope=player"))
                .header("X-AKO-Package", AkoV3Auth.encryptedPackage())
                .header("X-AKO-Pass", "PASS_PLACEHOLDER")
                .header("Accept", "application/json")
                .build();
        // Both callbacks end in finishAdsSync, directly or through useCachedAdsOrBootstrap, so
        // adsSyncing is always reset and queued callbacks always run.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // Fall back to the cached or bootstrap-provided ads config.
                useCachedAdsOrBootstrap(app);
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                boolean ok = false;
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        // This endpoint's body is expected to be a bare JSON array; a non-array
                        // body throws, is caught, and leads to the fallback path.
                        JSONArray ads = new JSONArray(AkoApiCrypto.decryptIfNeeded(r.request().url().toString(), r.body().string()));
                        applyAds(app, ads);
                        ok = true;
                    }
                } catch (Throwable ignored) {
                    ok = false;
                }
                // Only a parsed and applied list counts as success and advances lastAdsSyncAt;
                // HTTP errors and parse errors go to the fallback.
                if (ok) finishAdsSync(true);
                else useCachedAdsOrBootstrap(app);
            }
        });
    }

    /**
     * Fallback order: ads already stored count as success at once, otherwise the ads list is taken
     * from a player-scope bootstrap request.
     */
    private static void useCachedAdsOrBootstrap(final Context app) {
        if (app == null) { finishAdsSync(false); return; }
        // If a previous ads config was loaded, use it immediately.
        if (prefs(app).getBoolean("ads_config_loaded", false)) { finishAdsSync(true); return; }
        // This request reads only the ads array; the other bootstrap sections are not stored here.
        Request fallback = new Request.Builder()
                .url(AkoV4Codec.withPass(API_BASE + "/client/bootstrap.php?scope=player"))
                .header("X-AKO-Package", AkoV3Auth.encryptedPackage())
                .header("X-AKO-Pass", "PASS_PLACEHOLDER")
                .header("Accept", "application/json")
                .build();
        CLIENT.newCall(fallback).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { finishAdsSync(false); }
            @Override public void onResponse(Call call, Response response) throws IOException {
                boolean ok = false;
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        JSONObject root = new JSONObject(AkoApiCrypto.decryptIfNeeded(r.request().url().toString(), r.body().string()));
                        JSONArray ads = root.optJSONArray("ads");
                        // The bootstrap must report ok and contain an ads array; otherwise the
                        // sync ends as failed and lastAdsSyncAt stays unchanged.
                        if (root.optBoolean("ok", false) && ads != null) { applyAds(app, ads); ok = true; }
                    }
                } catch (Throwable ignored) { ok = false; }
                // Called on every path, including an empty body or an exception, so the queue is
                // never left waiting.
                finishAdsSync(ok);
            }
        });
    }

    /**
     * Resets the in-flight flag and drains the queue under the lock, then runs the callbacks
     * outside it so a callback may call syncPlayerAds again without blocking.
     */
    private static void finishAdsSync(boolean success) {
        List<Runnable> pending;
        synchronized (adsSyncCallbacks) {
            // A failed sync leaves lastAdsSyncAt as it was, so the next syncPlayerAds call tries
            // the network again.
            if (success) lastAdsSyncAt = System.currentTimeMillis();
            adsSyncing = false;
            pending = new ArrayList<>(adsSyncCallbacks);
            adsSyncCallbacks.clear();
        }
        // Each callback runs once on the main thread; with success or failure alike the callers
        // read whatever ad values are stored.
        for (Runnable r : pending) runOnMain(r);
    }

    /**
     * Runs r inline when already on the main thread, otherwise posts it to the main looper; null
     * is ignored.
     */
    private static void runOnMain(Runnable r) {
        if (r == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static boolean isSupportedAdType(String type) {
        return "interstitial".equals(type) || "banner".equals(type) || "native".equals(type);
    }

    private static boolean hasBuiltInAdUnit(String type) {
        return isSupportedAdType(type);
    }

    /**
     * Supported types get their built-in unit; other types get the given fallback, with null
     * turned into "".
     */
    private static String builtInAdUnit(String type, String fallback) {
        if ("interstitial".equals(type)) return BUILTIN_INTERSTITIAL_AD_UNIT;
        if ("banner".equals(type)) return BUILTIN_BANNER_AD_UNIT;
        if ("native".equals(type)) return BUILTIN_NATIVE_AD_UNIT;
        return fallback == null ? "" : fallback;
    }

    /**
     * A stored ad_present_ flag decides; without one, any ad_enabled_, ad_unit_ or ad_test_ key
     * for the type counts as present.
     */
    private static boolean hasRemoteAdType(Context context, String type) {
        if (context == null || type == null || type.trim().isEmpty()) return false;
        SharedPreferences sp = prefs(context);
        String presentKey = "ad_present_" + type;
        if (sp.contains(presentKey)) return sp.getBoolean(presentKey, false);
        return sp.contains("ad_enabled_" + type)
                || sp.contains("ad_unit_" + type)
                || sp.contains("ad_test_" + type);
    }

    /**
     * Test mode needs the type to be present remotely and its ad_test_ flag set; a blank or null
     * type gives false.
     */
    public static boolean isAdTestMode(Context context, String type) {
        return hasRemoteAdType(context, type) && prefs(context).getBoolean("ad_test_" + type, false);
    }

    private static String googleTestAdUnit(String type) {
        // AdMob sample ad units.
        if ("banner".equals(type)) return "ca-app-pub-3940256099942544/6300978111";
        if ("interstitial".equals(type)) return "ca-app-pub-3940256099942544/1033173712";
        if ("native".equals(type)) return "ca-app-pub-3940256099942544/2247696110";
        return "";
    }

    /**
     * Keys are trimmed; a key with a direct path gets that path with v4=1 appended using & or ?,
     * for example "player_logo" becomes API_BASE + "/system/logo.php?scope=player&v4=1", and every
     * result passes through AkoV4Codec.withPass.
     */
    public static String gateway(String key) {
        String safeKey = key == null ? "" : key.trim();
        String direct = DIRECT_V4_ENDPOINTS.get(safeKey);
        if (direct != null && !direct.isEmpty()) {
            // Keys with a direct v4 endpoint skip gateway.php.
            return AkoV4Codec.withPass(API_BASE + direct + (direct.contains("?") ? "&v4=1" : "?v4=1"));
        }
        // Other keys, including null or blank, go to gateway.php with the key form-encoded, so "my
        // key" is sent as key=my+key.
        return AkoV4Codec.withPass(API_BASE + "/gateway.php?key=" + encode(safeKey));
    }

    /**
     * Appends path with &, which assumes gateway's result already has a query string; null path is
     * sent as an empty value.
     */
    public static String gatewayPath(String key, String path) {
        return gateway(key) + "&path=" + encode(path == null ? "" : path);
    }

    /**
     * The trimmed source URL is sent as URL-safe Base64 without padding or line breaks; for
     * example "ab" becomes src=YWI. The result does not go through withPass.
     */
    public static String publicDownload(String sourceUrl) {
        String url = sourceUrl == null ? "" : sourceUrl.trim();
        String encoded = Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return API_BASE + "/downloads/index.php?src=" + encoded;
    }

    // Maps known legacy URLs to gateway URLs; other URLs go through the source routes.
    public static String route(String oldUrl) {
        // Null gives "" and a blank URL gives "" after trimming; URLs already under API_BASE only
        // get withPass applied.
        if (oldUrl == null) return "";
        String url = oldUrl.trim();
        if (url.isEmpty()) return url;
        if (url.startsWith(API_BASE + "/")) {
            return AkoV4Codec.withPass(url);
        }

        String lower = url.toLowerCase(Locale.US);
        // Prefix matching is case-insensitive, but the remainder is cut from the original URL so
        // its case is kept.
        for (Map.Entry<String, String> entry : PREFIX_TO_KEY.entrySet()) {
            String prefix = entry.getKey();
            if (!lower.startsWith(prefix.toLowerCase(Locale.US))) continue;
            String rest = url.substring(prefix.length());
            String key = entry.getValue();
            String base = gateway(key);
            if ("cimanow_get".equals(key)) {
                // Original path may contain a query string after the legacy API path.
                String pathPart = rest;
                String queryPart = "";
                int q = pathPart.indexOf('?');
                if (q >= 0) {
                    queryPart = pathPart.substring(q + 1);
                    pathPart = pathPart.substring(0, q);
                }
                String out = base + "&path=" + encode(pathPart);
                if (!queryPart.isEmpty()) out += "&" + queryPart;
                return out;
            }
            // A remainder starting with ? keeps its query as is; for example
            // ".../logo_api_script/api.php?id=5" becomes gateway("player_logo") + "&id=5".
            if (rest.startsWith("?")) return base + "&" + rest.substring(1);
            // An exact prefix match, or one followed by a single slash, maps to the bare gateway
            // URL.
            if (rest.isEmpty() || "/".equals(rest)) return base;
            // Any other remainder is form-encoded into a path parameter; for example "/x y" is
            // sent as path=%2Fx+y.
            return base + "&path=" + encode(rest);
        }
        // URLs matching no legacy prefix fall through to the downloaded source routes.
        return routeSource(url);
    }


    /**
     * Maps [source_routes] rows into the final playable URL.
     * The longest matching prefix wins; a disabled row routes to the source-disabled endpoint.
     * If no route exists, the original source URL remains unchanged.
     */
    public static String routeSource(String oldUrl) {
        if (oldUrl == null) return "";
        String url = oldUrl.trim();
        Context context = appContext;
        // Before init has stored a Context, and for blank input, the trimmed URL is returned as
        // is.
        if (url.isEmpty() || context == null) return url;
        if (url.startsWith(API_BASE + "/")) return AkoV4Codec.withPass(url);
        String raw = prefs(context).getString("source_routes_json", "");
        if (raw == null || raw.isEmpty()) return url;
        try {
            JSONArray rows = new JSONArray(raw);
            String lower = url.toLowerCase(Locale.US);
            JSONObject best = null;
            int bestLen = -1;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String match = row.optString("match_prefix", "").trim();
                if (match.isEmpty()) continue;
                if (lower.startsWith(match.toLowerCase(Locale.US)) && match.length() > bestLen) {
                    best = row;
                    bestLen = match.length();
                }
            }
            if (best == null) return url;
            String routeKey = best.optString("route_key", "source");
            // A disabled row sends the player to the source-disabled endpoint with the row's
            // route_key, or "source" when that is missing.
            if (!best.optBoolean("enabled", true)) {
                return AkoV4Codec.withPass(API_BASE + "/client/source-disabled.php?key=" + encode(routeKey));
            }
            String match = best.optString("match_prefix", "").trim();
            String replacement = best.optString("replacement_prefix", "").trim();
            if (!replacement.isEmpty() && !match.isEmpty()) {
                return replacement + url.substring(match.length());
            }
            return url;
        } catch (Throwable ignored) {
            return url;
        }
    }

    /**
     * Unknown activities, null arguments and a missing Context all count as enabled, so content
     * stays reachable until the server turns it off.
     */
    public static boolean isActivityEnabled(Context context, String activity) {
        if (context == null || activity == null) return true;
        return prefs(context).getBoolean("activity_enabled_" + activity, true);
    }

    public static boolean isActivityVisible(Context context, String activity) {
        if (context == null || activity == null) return true;
        return prefs(context).getBoolean("activity_visible_" + activity, true);
    }

    /**
     * Without a Context the activity is treated as open to everyone; otherwise the stored
     * premium_only flag decides.
     */
    public static boolean isActivityPremiumOnly(Context context, String activity) {
        if (context == null) return false;
        return prefs(context).getBoolean("activity_premium_" + activity, false);
    }

    /**
     * The same Arabic default message is used when there is no Context and when the server sent
     * none.
     */
    public static String activityDisabledMessage(Context context, String activity) {
        if (context == null) return "هذا القسم غير متاح حاليًا";
        return prefs(context).getString("activity_message_" + activity, "هذا القسم غير متاح حاليًا");
    }

    public static boolean isFeatureEnabled(Context context, String flag, boolean fallback) {
        if (context == null) return fallback;
        return prefs(context).getBoolean("feature_enabled_" + flag, fallback);
    }

    public static String featureValue(Context context, String flag, String fallback) {
        if (context == null) return fallback;
        return prefs(context).getString("feature_value_" + flag, fallback);
    }

    /**
     * A link turned off remotely always yields the fallback; an enabled link with a blank or
     * missing URL also yields the fallback.
     */
    public static String getLink(Context context, String linkKey, String fallback) {
        if (context != null && prefs(context).getBoolean("link_enabled_" + linkKey, true)) {
            String db = prefs(context).getString("link_url_" + linkKey, "");
            if (db != null && !db.trim().isEmpty()) return db.trim();
        }
        return fallback;
    }

    /**
     * The free_ads_enabled feature flag switches all ads off; when it is missing it counts as on.
     */
    public static boolean isAdEnabled(Context context, String type) {
        if (context == null || !isFeatureEnabled(context, "free_ads_enabled", true)) return false;
        // For interstitial, banner and native this returns true as soon as the feature flag allows
        // it, so their ad_enabled_ values are not consulted here.
        if (hasBuiltInAdUnit(type)) return true;
        return hasRemoteAdType(context, type) && prefs(context).getBoolean("ad_enabled_" + type, false);
    }

    /**
     * Resolution order: sample test units when test mode is on, then the built-in unit for
     * supported types, then a non-blank remote unit, then the caller's fallback.
     */
    public static String getAdUnit(Context context, String type, String fallback) {
        String effectiveFallback = builtInAdUnit(type, fallback);
        // Test mode only applies to types with a sample unit; an unsupported type skips this and
        // keeps going.
        if (context != null && isAdTestMode(context, type)) {
            String googleTestUnit = googleTestAdUnit(type);
            if (!googleTestUnit.isEmpty()) return googleTestUnit;
        }
        // Built-in units are never replaced by remote values.
        if (hasBuiltInAdUnit(type)) return effectiveFallback;
        // Only unsupported types reach here; they use the remote unit when their type is present
        // remotely, trimmed, otherwise the fallback.
        if (context == null || !hasRemoteAdType(context, type)) return effectiveFallback;
        String db = prefs(context).getString("ad_unit_" + type, "");
        if (db != null && !db.trim().isEmpty()) return db.trim();
        return effectiveFallback;
    }


    /**
     * Returns the remote ad-unit id only when the remote row is enabled, not in test mode,
     * non-empty and different from the built-in unit; otherwise an empty string.
     */
    public static String getApiFallbackAdUnit(Context context, String type) {
        // For example with banner present, enabled, test mode off and a remote unit different from
        // the built-in one, that remote unit is returned trimmed; any failed check gives "".
        if (context == null || !hasRemoteAdType(context, type)) return "";
        if (!prefs(context).getBoolean("ad_enabled_" + type, false)) return "";
        if (isAdTestMode(context, type)) return "";
        String db = prefs(context).getString("ad_unit_" + type, "");
        if (db == null) return "";
        db = db.trim();
        if (db.isEmpty()) return "";
        // A remote value equal to the built-in unit yields "", so callers never get the same unit
        // twice.
        String builtIn = builtInAdUnit(type, "").trim();
        if (db.equals(builtIn)) return "";
        return db;
    }
    /**
     * The stored value or the caller's fallback is raised to at least 1, so a fallback of 0
     * becomes 1.
     */
    public static int getAdFrequency(Context context, String type, int fallback) {
        if (context == null) return fallback;
        return Math.max(1, prefs(context).getInt("ad_frequency_" + type, fallback));
    }


    /**
     * Reads the config_ entries written by putValue; only JSON booleans were stored as booleans.
     */
    public static boolean configBoolean(Context context, String key, boolean fallback) {
        if (context == null) return fallback;
        return prefs(context).getBoolean("config_" + key, fallback);
    }

    /**
     * A blank stored title counts as missing, so the caller's fallback is used.
     */
    public static String activityAnalyticsTitle(Context context, String activity, String fallback) {
        if (context == null || activity == null) return fallback;
        String value = prefs(context).getString("activity_title_" + activity, "");
        return value != null && !value.trim().isEmpty() ? value : fallback;
    }

    /**
     * Numbers and text from config are stored as strings, so they are read here; a missing key
     * gives the fallback.
     */
    public static String configString(Context context, String key, String fallback) {
        if (context == null) return fallback;
        return prefs(context).getString("config_" + key, fallback);
    }

    /**
     * Reads through configString and parses as an int; a non-integer value such as "2.5", or an
     * entry stored as a boolean, makes it return the fallback.
     */
    public static int configInt(Context context, String key, int fallback) {
        try { return Integer.parseInt(configString(context, key, String.valueOf(fallback))); }
        catch (Throwable ignored) { return fallback; }
    }

    /**
     * Missing arguments, no stored modes, a parse error or no matching row all count as enabled.
     */
    public static boolean isPlayerModeEnabled(Context context, String playerNumber) {
        if (context == null || playerNumber == null || playerNumber.trim().isEmpty()) return true;
        String raw = prefs(context).getString("player_modes_json", "");
        if (raw == null || raw.isEmpty()) return true;
        try {
            JSONArray rows = new JSONArray(raw);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // Numbers are compared as trimmed strings, and the first matching row decides even
                // if later rows repeat the number.
                if (row != null && playerNumber.trim().equals(row.optString("player_number", "").trim())) {
                    return row.optBoolean("enabled", true);
                }
            }
        } catch (Throwable ignored) { }
        return true;
    }
    /**
     * Form-style encoding, so spaces become + and / becomes %2F; null encodes as "".
     */
    private static String encode(String value) {
        // If URLEncoder throws, Uri.encode is used instead, which writes spaces as %20.
        try { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); }
        catch (Throwable ignored) { return Uri.encode(value == null ? "" : value); }
    }
}
