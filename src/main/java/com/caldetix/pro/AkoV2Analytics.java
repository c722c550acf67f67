/*
 * Collects app usage telemetry by receiving lifecycle callbacks for every activity of the
 * Application and posting form-encoded requests through OkHttp to an event, a ping and an
 * end-session endpoint. A single instance created by init holds the current section, screen, item
 * and metadata: each resume rebuilds that state from the activity's class and intent extras, and
 * the static event and presence calls overwrite parts of it. While at least one activity is
 * resumed, a main-thread heartbeat keeps pinging, and each ping reply goes to AkoServiceGate and
 * is reapplied to the current activity. When the resumed count reaches zero, an end-session post
 * follows ten seconds later unless another resume comes first. Resumes may also show a blocking
 * maintenance dialog or start a player update check, driven by AkoV2RemoteConfig.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The private constructor registers the new object for lifecycle callbacks, and init is the only
 * place that calls it, so at most one instance ever receives them.
 */
public final class AkoV2Analytics implements Application.ActivityLifecycleCallbacks {
    private static final String EVENT_URL = "https://api.example/api_v4/analytics/event.php";
    private static final String PING_URL = "https://api.example/api_v4/analytics/ping.php";
    private static final String END_URL = "https://api.example/api_v4/analytics/end-session.php";
    private static final String API_KEY = "";

    /**
     * One client is shared by every post. Each call is enqueued asynchronously, so network errors
     * reach the callbacks and never the caller. The connect timeout is 6 seconds; read and write
     * timeouts are 8 seconds each.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build();

    /**
     * Used for event and end-session posts, whose replies are never read. It ignores failures and
     * closes each response so its connection is released.
     */
    private static final Callback EMPTY_CALLBACK = new Callback() {
        @Override public void onFailure(Call call, IOException e) { }
        @Override public void onResponse(Call call, Response response) {
            if (response != null) response.close();
        }
    };

    /**
     * Stays null until init succeeds. The static entry points read it into a local and return
     * early while it is null, so calls made before init are dropped.
     */
    private static AkoV2Analytics instance;
    private final Application app;
    private final String clientType;
    private final String appName;
    /**
     * Generated once per instance, which means once per process. Every post and the end-session
     * call carry it, so a user who returns after sendEnd keeps the same id.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * Runs the heartbeat and the end check on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts activities between resume and pause. The heartbeat and the end check read it to
     * decide whether the app is still in the foreground.
     */
    private int resumedCount = 0;
    private String currentSection = "الرئيسية";
    private String currentScreen = "";
    private String currentItemId = "";
    private String currentItemName = "";
    /**
     * Holds the last non-null metadata passed in or built on resume. The metadata-less event
     * overload leaves it unchanged.
     */
    private JSONObject currentMetadata = null;
    /**
     * Together with lastEventAt, throttles screen_view events in onActivityResumed.
     */
    private String lastEventScreen = "";
    private long lastEventAt = 0L;
    /**
     * Together with maintenanceHost, records which activity already has the maintenance dialog, so
     * repeated resumes do not stack dialogs.
     */
    private boolean maintenanceDialogShowing = false;
    private WeakReference<Activity> maintenanceHost = new WeakReference<>(null);
    private boolean updateDialogChecked = false;
    /**
     * Held weakly so an activity the system has destroyed is not kept alive. The ping reply reads
     * it to reapply the service gate.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Volatile because importSharedInstallId can replace it on any thread while posts read it in
     * commonForm.
     */
    private volatile String installId;

    /**
     * Reschedules itself only while resumedCount is above zero, so the chain stops once the last
     * activity pauses. The delay is read again on each tick, so a changed remote interval takes
     * effect on the next ping.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (resumedCount > 0) {
                send(PING_URL, "heartbeat", currentSection, currentScreen, currentItemId, currentItemName, currentMetadata);
                handler.postDelayed(this, heartbeatMs());
            }
        }
    };

    /**
     * The install id is resolved before the callbacks are registered, so the first resume already
     * sends a valid install_id.
     */
    private AkoV2Analytics(Application app, String clientType, String appName) {
        this.app = app;
        this.clientType = clientType;
        this.appName = appName;
        installId = getInstallId(app);
        app.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Synchronized so that two concurrent calls cannot create two instances. A null app is
     * ignored, and later calls with different arguments have no effect once an instance exists.
     */
    public static synchronized void init(Application app, String clientType, String appName) {
        if (instance == null && app != null) instance = new AkoV2Analytics(app, clientType, appName);
    }

    /**
     * Accepts an install id handed over in an intent extra. It is trimmed first and must be 6 to
     * 120 characters from letters, digits, dot, underscore, colon and hyphen: "abc:123" passes,
     * while "ab" or a value containing a space is rejected. It is persisted under the key that
     * getInstallId checks first, so it wins on later starts, and it is also swapped into the live
     * instance. Every exception is swallowed.
     */
    public static void importSharedInstallId(Context context, Intent intent) {
        try {
            if (context == null || intent == null) return;
            String sharedId = intent.getStringExtra("ako_v2_analytics_install_id");
            if (sharedId == null) return;
            sharedId = sharedId.trim();
            if (sharedId.length() < 6 || sharedId.length() > 120 || !sharedId.matches("[A-Za-z0-9._:-]+"))
                return;
            context.getSharedPreferences("ako_v2_identity", Context.MODE_PRIVATE)
                    .edit().putString("shared_install_id", sharedId).apply();
            AkoV2Analytics current = instance;
            if (current != null) current.installId = sharedId;
        } catch (Throwable ignored) { }
    }

    /**
     * Non-blank section and screen replace the stored values. Item name and id are replaced
     * together, and only when the name is not generic, so an id arriving with a placeholder name
     * is not stored.
     */
    public static void event(String eventName, String section, String screen, String itemId, String itemName) {
        AkoV2Analytics current = instance;
        if (current == null) return;
        if (section != null && !section.trim().isEmpty()) current.currentSection = section.trim();
        if (screen != null && !screen.trim().isEmpty()) current.currentScreen = screen.trim();
        if (itemName != null && !itemName.trim().isEmpty() && !current.isGenericItem(itemName)) {
            current.currentItemName = itemName.trim();
            current.currentItemId = itemId == null ? "" : itemId.trim();
        }
        // Posts the caller's own arguments rather than the merged state, so blank values go out as
        // empty strings. No metadata is posted, and the stored metadata is kept.
        current.send(EVENT_URL, eventName, section, screen, itemId, itemName, null);
    }

    public static void event(String eventName, String section, String screen, String itemId, String itemName, JSONObject metadata) {
        AkoV2Analytics current = instance;
        if (current == null) return;
        if (section != null && !section.trim().isEmpty()) current.currentSection = section.trim();
        if (screen != null && !screen.trim().isEmpty()) current.currentScreen = screen.trim();
        if (itemName != null && !itemName.trim().isEmpty() && !current.isGenericItem(itemName)) {
            current.currentItemName = itemName.trim();
            current.currentItemId = itemId == null ? "" : itemId.trim();
        }
        // Only a non-null map replaces the stored metadata. A null here keeps the earlier one for
        // later heartbeats.
        if (metadata != null) current.currentMetadata = metadata;
        current.send(EVENT_URL, eventName, section, screen, itemId, itemName, metadata);
    }

    /**
     * Applies the same merge rules as event, then posts a heartbeat built from the merged state.
     * Blank arguments therefore fall back to earlier values, and the reply goes through the ping
     * handler in send.
     */
    public static void presence(String section, String screen, String itemId, String itemName, JSONObject metadata) {
        AkoV2Analytics current = instance;
        if (current == null) return;
        if (section != null && !section.trim().isEmpty()) current.currentSection = section.trim();
        if (screen != null && !screen.trim().isEmpty()) current.currentScreen = screen.trim();
        if (itemName != null && !itemName.trim().isEmpty() && !current.isGenericItem(itemName)) {
            current.currentItemName = itemName.trim();
            current.currentItemId = itemId == null ? "" : itemId.trim();
        }
        if (metadata != null) current.currentMetadata = metadata;
        current.send(PING_URL, "heartbeat", current.currentSection, current.currentScreen,
                current.currentItemId, current.currentItemName, current.currentMetadata);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }

    /**
     * Overwrites every tracked field from the activity, discarding values set earlier by event or
     * presence.
     */
    @Override public void onActivityResumed(Activity activity) {
        resumedCount++;
        currentScreen = activity.getClass().getSimpleName();
        // Takes the title from the endpoint registry, with the class-name guess as its default.
        // resolvePlayerPageLabel then overrides it for known player and list screens.
        String fallbackSection = AkoV2EndpointRegistry.activityAnalyticsTitle(
                activity, currentScreen, sectionFor(currentScreen));
        currentSection = resolvePlayerPageLabel(activity, currentScreen, fallbackSection);
        currentItemName = resolveItemName(activity);
        currentItemId = resolveItemId(activity);
        currentMetadata = resolveActivityMetadata(activity);
        currentActivity = new WeakReference<>(activity);
        // The maintenance dialog and the update check run only when the gate returns false for
        // this activity.
        if (!AkoServiceGate.apply(activity)) {
            applyRemoteControls(activity);
        }
        // Removing the pending heartbeat before posting a new one keeps a single chain running,
        // even when a second activity resumes before the first one pauses.
        handler.removeCallbacks(heartbeat);
        send(PING_URL, "heartbeat", currentSection, currentScreen, currentItemId, currentItemName, currentMetadata);
        long now = System.currentTimeMillis();
        // A screen_view is sent when the screen differs from the last one or more than 3000 ms
        // have passed. Re-resuming the same activity after 2 s sends only the ping; after 4 s it
        // sends both.
        if (!currentScreen.equals(lastEventScreen) || now - lastEventAt > 3000L) {
            send(EVENT_URL, "screen_view", currentSection, currentScreen, currentItemId, currentItemName, currentMetadata);
            lastEventScreen = currentScreen;
            lastEventAt = now;
        }
        handler.postDelayed(heartbeat, heartbeatMs());
    }

    /**
     * Converts seconds to milliseconds as a long, so a configured value of 30 gives 30000 ms
     * without int overflow.
     */
    private long heartbeatMs() {
        return AkoV2RemoteConfig.getHeartbeatSeconds(app) * 1000L;
    }

    /**
     * The count is clamped at zero. When the last resumed activity pauses, the heartbeat stops and
     * an end check is scheduled 10 s later, replacing any pending one. Moving from one activity to
     * another within that window leaves the count above zero, so the check does nothing.
     */
    @Override public void onActivityPaused(Activity activity) {
        resumedCount = Math.max(0, resumedCount - 1);
        if (resumedCount == 0) {
            handler.removeCallbacks(heartbeat);
            // While the audio player's playback service is active, no end check is scheduled, so
            // no end-session is posted for playback that continues in the background.
            if (activity instanceof AudioPlayerActivity && AudioPlaybackService.isPlaybackServiceActive())
                return;
            handler.removeCallbacks(endCheck);
            handler.postDelayed(endCheck, 10_000L);
        }
    }

    /**
     * Checks the count again when it runs, because a resume during the 10 s delay means the
     * session has not ended.
     */
    private final Runnable endCheck = () -> {
        if (resumedCount == 0) sendEnd();
    };

    /**
     * Does nothing for a null or finishing activity. Maintenance mode takes priority over the
     * update check.
     */
    private void applyRemoteControls(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (AkoV2RemoteConfig.isMaintenanceMode(app)) {
            // The held activity is compared by identity, so only the same instance that already
            // shows the dialog is skipped.
            if (maintenanceDialogShowing && maintenanceHost.get() == activity) return;
            // The flag is set before showing, so repeated resumes of the same screen do not stack
            // dialogs; another screen, such as the one rebuilt after a rotation, shows its own. It
            // is cleared if showing throws, which lets a later resume retry.
            maintenanceDialogShowing = true;
            maintenanceHost = new WeakReference<>(activity);
            String message = AkoV2RemoteConfig.getMaintenanceMessage(app);
            // A null or blank remote message is replaced by the built-in text.
            if (message == null || message.trim().isEmpty()) {
                message = "الخدمة تحت الصيانة مؤقتًا";
            }
            try {
                // The dialog cannot be cancelled, and its only button calls finishAffinity, which
                // finishes this activity and those below it in its task.
                new AlertDialog.Builder(activity)
                        .setTitle("الصيانة")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("إغلاق التطبيق", (dialog, which) -> activity.finishAffinity())
                        .show();
            } catch (Throwable ignored) {
                maintenanceDialogShowing = false;
            }
            // Returns here so that no update check runs while maintenance mode is on.
            return;
        }
        // The update check runs only for these three player and list activity classes.
        if (activity instanceof ListviweActivity || activity instanceof PlayActivity || activity instanceof PlayerActivity) {
            PlayerUpdateManager.check(activity);
        }
    }

    private static int compareVersions(String left, String right) {
        String[] a = (left == null ? "" : left).split("[._-]");
        String[] b = (right == null ? "" : right).split("[._-]");
        int max = Math.max(a.length, b.length);
        for (int i = 0; i < max; i++) {
            int av = i < a.length ? parseVersionPart(a[i]) : 0;
            int bv = i < b.length ? parseVersionPart(b[i]) : 0;
            if (av != bv) return av < bv ? -1 : 1;
        }
        return 0;
    }

    private static int parseVersionPart(String value) {
        try {
            String digits = value == null ? "" : value.replaceAll("[^0-9]", "");
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }

    /**
     * Builds the shared fields plus the event type and item fields, and adds metadata as its JSON
     * text only when present. Any exception, whether from building the request or enqueuing it, is
     * swallowed, so telemetry never throws into the caller.
     */
    private void send(String url, String eventName, String section, String screen, String itemId, String itemName, JSONObject metadata) {
        try {
            FormBody.Builder form = commonForm(section, screen)
                    .add("event_type", safe(eventName))
                    .add("item_id", safe(itemId))
                    .add("item_name", safe(itemName));
            if (metadata != null) form.add("metadata", metadata.toString());
            Request request = new Request.Builder()
                    .url(AkoV4Codec.withPass(url))
                    .post(form.build())
                    .header("X-AKO-Package", AkoV3Auth.encryptedPackage())
                    .header("X-AKO-Pass", "PASS_PLACEHOLDER")
                    .build();
            // Only ping replies are read. The body is passed to AkoApiCrypto together with the
            // request URL, parsed as a JSON object and given to AkoServiceGate.consumePing. An
            // empty or non-JSON body makes the parser throw, which skips the gate update; finally
            // still closes the response.
            if (PING_URL.equals(url)) {
                CLIENT.newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(Call call, IOException e) { }
                    @Override public void onResponse(Call call, Response response) {
                        try {
                            String body = "";
                            if (response.body() != null) {
                                body = AkoApiCrypto.decryptIfNeeded(response.request().url().toString(), response.body().string());
                            }
                            org.json.JSONObject json = new org.json.JSONObject(body);
                            AkoServiceGate.consumePing(app, json);
                            Activity act = currentActivity.get();
                            // The gate is reapplied on the main thread, because this callback runs
                            // on an OkHttp thread. The activity is the one current when the reply
                            // arrives, which may differ from the one that sent the ping.
                            if (act != null) handler.post(() -> AkoServiceGate.apply(act));
                        } catch (Throwable ignored) {
                        } finally {
                            if (response != null) response.close();
                        }
                    }
                });
            } else {
                CLIENT.newCall(request).enqueue(EMPTY_CALLBACK);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Posts only the session id, with the same URL wrapping and headers that send uses.
     */
    private void sendEnd() {
        try {
            FormBody.Builder form = new FormBody.Builder().add("session_id", sessionId);
            Request request = new Request.Builder()
                    .url(AkoV4Codec.withPass(END_URL))
                    .post(form.build())
                    .header("X-AKO-Package", AkoV3Auth.encryptedPackage())
                    .header("X-AKO-Pass", "PASS_PLACEHOLDER")
                    .build();
            CLIENT.newCall(request).enqueue(EMPTY_CALLBACK);
        } catch (Throwable ignored) { }
    }

    /**
     * Produces the fields shared by every post except end-session. Values that can be null are
     * passed through safe, and is_premium and premium_runtime come from the same call, so they
     * always match.
     */
    private FormBody.Builder commonForm(String section, String screen) {
        // If the manufacturer is empty, this leaves a leading space, which the trim below removes.
        String deviceName = safe(Build.MANUFACTURER) + " " + safe(Build.MODEL);
        return new FormBody.Builder()
                .add("install_id", installId)
                .add("session_id", sessionId)
                .add("package_name", app.getPackageName())
                .add("client_type", clientType)
                .add("app_name", appName)
                .add("device_name", deviceName.trim())
                .add("manufacturer", safe(Build.MANUFACTURER))
                .add("model", safe(Build.MODEL))
                .add("device_type", getDeviceType(app))
                .add("android_version", safe(Build.VERSION.RELEASE))
                .add("app_version", getVersionName(app))
                .add("locale_code", Locale.getDefault().toLanguageTag())
                .add("country_code", getCountryCode())
                .add("section", safe(section))
                .add("screen", safe(screen))
                .add("is_premium", HostingSubscriptionManager.isAdFreeActive(app) ? "1" : "0")
                .add("premium_runtime", HostingSubscriptionManager.isAdFreeActive(app) ? "1" : "0")
                .add("entitlement_local", HostingSubscriptionManager.hasStoredEntitlementEvidence(app) ? "1" : "0")
                .add("telemetry_rev", "73")
                .add("license_id", String.valueOf(HostingSubscriptionManager.getSavedLicenseId(app)));
    }

    /** يستخرج اسم المحتوى الفعلي دون الاعتماد على عنوان الصفحة العام مثل مشغل فيديو. */
    private String resolveItemName(Activity activity) {
        // An activity without an intent yields no item name.
        if (activity == null || activity.getIntent() == null) return "";
        // The match flow applies when source_category equals MATCHES, ignoring case, or a usable
        // match_name exists. In that flow match_name is tried first; otherwise channel names lead,
        // match_name comes after series_name, and txt, name and source_category serve as last
        // resorts.
        boolean matchFlow = "MATCHES".equalsIgnoreCase(sanitizeItem(activity.getIntent().getStringExtra("source_category")))
                || !sanitizeItem(activity.getIntent().getStringExtra("match_name")).isEmpty();
        String[] keys = matchFlow
                ? new String[]{"match_name","channel_name","name_channel","item_name","movie_name","film_name","series_name","title","name"}
                : new String[]{"channel_name","name_channel","item_name","movie_name","film_name","series_name","match_name","title","txt","name","source_category"};
        // The first value that survives sanitizing, is not generic and is not a playback
        // descriptor wins. A channel_name of "Server 2" is skipped as a descriptor, and item_name
        // is tried next. Each key has its own try, so one failing lookup does not end the search.
        for (String key : keys) {
            try {
                String value = sanitizeItem(activity.getIntent().getStringExtra(key));
                if (!value.isEmpty() && !isGenericItem(value) && !isPlaybackDescriptor(value)) return value;
            } catch (Throwable ignored) { }
        }
        // When no extra gives a name, the stream link is looked up in the category_channels
        // payload.
        String categoryChannelName = resolveChannelFromCategoryPayload(activity.getIntent());
        if (!categoryChannelName.isEmpty()) return categoryChannelName;
        return "";
    }

    /**
     * Collects item details for the metadata field and skips empty values. The channel comes from
     * channel_name, then name_channel, then the category payload when still empty or a descriptor.
     * Duplicates are filtered case-insensitively: a server equal to the name or channel, a quality
     * equal to the server, and a detail equal to the name are dropped.
     */
    private JSONObject resolveActivityMetadata(Activity activity) {
        if (activity == null || activity.getIntent() == null) return null;
        try {
            JSONObject meta = new JSONObject();
            String name = resolveItemName(activity);
            String channel = sanitizeItem(activity.getIntent().getStringExtra("channel_name"));
            if (channel.isEmpty()) channel = sanitizeItem(activity.getIntent().getStringExtra("name_channel"));
            if (channel.isEmpty() || isPlaybackDescriptor(channel)) channel = resolveChannelFromCategoryPayload(activity.getIntent());
            String match = sanitizeItem(activity.getIntent().getStringExtra("match_name"));
            String server = resolveServerName(activity);
            String quality = resolveQualityName(activity);
            String detail = resolveContentDetail(activity);
            String contentSource = resolveContentSource(activity);
            String sourceCategory = sanitizeItem(activity.getIntent().getStringExtra("source_category"));
            String sourcePicker = sanitizeItem(activity.getIntent().getStringExtra("source_picker_activity"));
            if (!name.isEmpty()) meta.put("content_name", name);
            if (!channel.isEmpty() && !isGenericItem(channel) && !isPlaybackDescriptor(channel)) meta.put("channel_name", channel);
            if (!match.isEmpty() && !isGenericItem(match)) meta.put("match_name", match);
            if (!server.isEmpty() && !server.equalsIgnoreCase(name) && !server.equalsIgnoreCase(channel)) meta.put("server_name", server);
            if (!quality.isEmpty() && !quality.equalsIgnoreCase(server)) meta.put("quality", quality);
            if (!detail.isEmpty() && !detail.equalsIgnoreCase(name)) meta.put("content_detail", detail);
            if (!contentSource.isEmpty()) meta.put("content_source", contentSource);
            if (!sourceCategory.isEmpty() && !isGenericItem(sourceCategory)) meta.put("source_category", sourceCategory);
            if (!sourcePicker.isEmpty()) meta.put("source_picker_activity", sourcePicker);
            // Added unconditionally, so the object returned for an activity with an intent always
            // has at least this key.
            meta.put("activity_name", activity.getClass().getSimpleName());

            // Uses the same label rules as the section, but falls back to the class-name guess
            // instead of the registry title.
            String playerType = resolvePlayerPageLabel(activity, activity.getClass().getSimpleName(), sectionFor(activity.getClass().getSimpleName()));
            if (!playerType.isEmpty()) meta.put("player_type", playerType);

            return meta.length() > 0 ? meta : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Requires a category_channels JSON array and a target link, taken from the first non-blank
     * url, link or stream_url extra after trimming. For the target "x/1", the entry
     * {"name":"A","links":["x/1"]} returns "A". A matching entry whose name is generic or a
     * descriptor is skipped, and the scan continues. Malformed JSON returns an empty string.
     */
    private String resolveChannelFromCategoryPayload(Intent intent) {
        if (intent == null) return "";
        try {
            String payload = intent.getStringExtra("category_channels");
            if (payload == null || payload.trim().isEmpty()) return "";

            String targetLink = "";
            String[] linkKeys = new String[]{"url", "link", "stream_url"};
            for (String key : linkKeys) {
                String value = intent.getStringExtra(key);
                if (value != null && !value.trim().isEmpty()) {
                    targetLink = value.trim();
                    break;
                }
            }
            if (targetLink.isEmpty()) return "";

            org.json.JSONArray channels = new org.json.JSONArray(payload);
            for (int i = 0; i < channels.length(); i++) {
                org.json.JSONObject item = channels.optJSONObject(i);
                if (item == null) continue;
                Object linksValue = item.opt("links");
                if (linksValue instanceof org.json.JSONArray) {
                    org.json.JSONArray links = (org.json.JSONArray) linksValue;
                    for (int j = 0; j < links.length(); j++) {
                        Object linkValue = links.opt(j);
                        // A link object is read from its link field, falling back to url. Any
                        // other value is converted with String.valueOf and compared after
                        // trimming.
                        String link = linkValue instanceof org.json.JSONObject
                                ? ((org.json.JSONObject) linkValue).optString("link", ((org.json.JSONObject) linkValue).optString("url", ""))
                                : (linkValue == null ? "" : String.valueOf(linkValue));
                        if (link == null || link.trim().isEmpty()) continue;
                        if (link.trim().equals(targetLink)) {
                            String name = sanitizeItem(item.optString("name"));
                            if (!name.isEmpty() && !isGenericItem(name) && !isPlaybackDescriptor(name)) return name;
                        }
                    }
                    // An array is fully handled above and is never also tested by the containment
                    // check below.
                    continue;
                }
                String rawLinks = linksValue == null ? "" : String.valueOf(linksValue);
                // A links value that is not an array is matched by substring, so the target also
                // matches inside a longer link string.
                if (rawLinks.contains(targetLink)) {
                    String name = sanitizeItem(item.optString("name"));
                    if (!name.isEmpty() && !isGenericItem(name) && !isPlaybackDescriptor(name)) return name;
                }
            }
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * Keys are tried in order, and the first non-generic value wins. Because one- or two-digit
     * numbers count as generic, an episode_number of "7" is skipped and the next key is tried,
     * while "123" is accepted.
     */
    private String resolveContentDetail(Activity activity) {
        if (activity == null || activity.getIntent() == null) return "";
        String[] keys = new String[]{"episode_name","episode_title","episode_number","episode","season_name","season_number","content_detail","subtitle","round"};
        for (String key : keys) {
            try {
                String value = sanitizeItem(activity.getIntent().getStringExtra(key));
                if (!value.isEmpty() && !isGenericItem(value)) return value;
            } catch (Throwable ignored) { }
        }
        return "";
    }


    private String resolveContentSource(Activity activity) {
        if (activity == null || activity.getIntent() == null) return "";
        // The first usable value wins. The extra check also rejects the single letter w, in any
        // case.
        String[] keys = new String[]{"source_category","site_name","source_name","type_site","typesite","site","source_type","type"};
        for (String key : keys) {
            try {
                String value = sanitizeItem(activity.getIntent().getStringExtra(key));
                if (!value.isEmpty() && !isGenericItem(value) && !"w".equalsIgnoreCase(value)) return value;
            } catch (Throwable ignored) { }
        }
        return "";
    }

    /**
     * Explicit server keys come first, and a value equal to channel_name is skipped so the channel
     * is not reported again as the server.
     */
    private String resolveServerName(Activity activity) {
        if (activity == null || activity.getIntent() == null) return "";
        String channelName = "";
        try { channelName = sanitizeItem(activity.getIntent().getStringExtra("channel_name")); } catch (Throwable ignored) { }
        String[] keys = new String[]{"server_name", "name_server", "server"};
        for (String key : keys) {
            try {
                String value = sanitizeItem(activity.getIntent().getStringExtra(key));
                if (!value.isEmpty() && !isGenericItem(value) && !value.equalsIgnoreCase(channelName)) return value;
            } catch (Throwable ignored) { }
        }
        // تُعتمد قيمة name كسيرفر فقط إذا كانت وصفًا للتشغيل ولا تطابق اسم القناة.
        try {
            String nameExtra = sanitizeItem(activity.getIntent().getStringExtra("name"));
            if (isPlaybackDescriptor(nameExtra) && !nameExtra.equalsIgnoreCase(channelName)) return nameExtra;
        } catch (Throwable ignored) { }
        return "";
    }

    /**
     * Returns the first non-generic value among the quality keys, or an empty string.
     */
    private String resolveQualityName(Activity activity) {
        if (activity == null || activity.getIntent() == null) return "";
        String[] keys = new String[]{"quality", "quality_name", "resolution", "selected_quality"};
        for (String key : keys) {
            try {
                String value = sanitizeItem(activity.getIntent().getStringExtra(key));
                if (!value.isEmpty() && !isGenericItem(value)) return value;
            } catch (Throwable ignored) { }
        }
        return "";
    }

    /**
     * True when the text starts with one of the fixed quality or server words in the pattern,
     * either alone or followed by whitespace and anything else. "server 2" and "Quality HD" match;
     * "serverA" does not, because whitespace must follow the word.
     */
    private boolean isPlaybackDescriptor(String value) {
        if (value == null) return false;
        String lower = value.trim().toLowerCase(Locale.US);
        if (lower.isEmpty()) return false;
        return lower.matches("(?iu)^(?:جودة(?:\\s+)?(?:متعددة|متعدده)?|quality|server|سيرفر)(?:\\s.*)?$");
    }

    /**
     * Null, blank and the listed placeholder words count as generic after trimming and
     * lowercasing. So does any one- or two-digit number: "7" and "42" are generic, while "123" is
     * not.
     */
    private boolean isGenericItem(String value) {
        if (value == null) return true;
        String x = value.trim().toLowerCase(Locale.US);
        return x.isEmpty() || x.equals("user") || x.equals("ako") || x.equals("no title")
                || x.equals("unknown") || x.equals("null") || x.equals("player") || x.equals("server")
                || x.matches("[0-9]{1,2}");
    }

    /**
     * Returns the first non-empty sanitized id. No generic filter is applied here, so a value such
     * as "0" is accepted.
     */
    private String resolveItemId(Activity activity) {
        if (activity == null || activity.getIntent() == null) return "";
        String[] keys = new String[]{"channel_id", "item_id", "movie_id", "film_id", "series_id", "match_id", "id"};
        for (String key : keys) {
            try {
                String value = sanitizeItem(activity.getIntent().getStringExtra(key));
                if (!value.isEmpty()) return value;
            } catch (Throwable ignored) { }
        }
        return "";
    }

    private String sanitizeItem(String value) {
        if (value == null) return "";
        String x = value.trim();
        if (x.isEmpty()) return "";
        String lower = x.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file:") || lower.startsWith("content:")) return "";
        return x.length() > 180 ? x.substring(0, 180) : x;
    }

    /**
     * Known activity class names map to fixed labels. Any other name uses the fallback section, or
     * the class-name guess when that fallback is blank.
     */
    private String resolvePlayerPageLabel(Activity activity, String activityName, String fallbackSection) {
        if (activityName == null) activityName = "";
        if ("AudioPlayerActivity".equals(activityName)) return "مشغل صوتي";
        if ("PlayerActivity".equals(activityName)) return "مشغل ويب";
        if ("PlayActivity".equals(activityName)) {
            String player = "";
            try {
                // The try keeps a null activity or intent from throwing; player then stays empty,
                // and the video label is used.
                player = sanitizeItem(activity.getIntent().getStringExtra("player"));
            } catch (Throwable ignored) { }
            // The player extra "20" selects the web player label; any other value selects the
            // video label.
            return "20".equals(player) ? "مشغل ويب" : "مشغل فيديو";
        }
        if ("ViewActivity".equals(activityName) || "M3uActivity".equals(activityName)) return "قائمة M3U";
        if ("DownloadAflamActivity".equals(activityName)) return "التنزيل";
        if ("ListviweActivity".equals(activityName) || "LinkActivity".equals(activityName) || "LinkesActivity".equals(activityName)) return "قائمة السيرفرات";
        if ("DataActivity".equals(activityName)) return "فتح رابط";
        return fallbackSection == null || fallbackSection.trim().isEmpty() ? sectionFor(activityName) : fallbackSection;
    }

    /**
     * The first matching substring wins, so order matters. "MultiPlayerActivity" gets the
     * multi-view section rather than the player one, and "FavoriteChannelActivity" matches channel
     * before favorite.
     */
    private String sectionFor(String name) {
        String x = name == null ? "" : name.toLowerCase(Locale.US);
        if (x.contains("multi")) return "المشاهدة المتعددة";
        if (x.contains("match") || x.contains("gool") || x.contains("rank")) return "المباريات والرياضة";
        if (x.contains("channel") || x.contains("groupch") || x.contains("favoritechannel")) return "القنوات";
        if (x.contains("movie") || x.contains("film") || x.contains("moslsl") || x.contains("ako")) return "الأفلام والمسلسلات";
        if (x.contains("search") || x.contains("searsh")) return "البحث";
        if (x.contains("favorite")) return "المفضلة";
        if (x.contains("pro") || x.contains("noads")) return "الاشتراك";
        if (x.contains("setting") || x.contains("policy") || x.contains("privacy") || x.contains("about")) return "الإعدادات";
        if (x.contains("play") || x.contains("player") || x.contains("view") || x.contains("link")) return "المشغل";
        return "الرئيسية";
    }

    /**
     * Resolution order: the imported shared id, then ANDROID_ID, then a random UUID that is
     * generated once and persisted so later starts reuse it.
     */
    private static String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ako_v2_identity", Context.MODE_PRIVATE);
        String shared = prefs.getString("shared_install_id", "");
        if (shared != null && !shared.trim().isEmpty()) return shared.trim();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.trim().isEmpty()) return id;
        String stored = prefs.getString("install_id", "");
        if (stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", stored).apply();
        }
        return stored;
    }

    /**
     * Returns the installed version name, or an empty string when the lookup throws.
     */
    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Checks in order: the television UI mode, then the leanback feature, then a large or
     * extra-large screen layout. Anything else, or an exception, gives Mobile.
     */
    private static String getDeviceType(Context context) {
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return "TV";
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return "TV Box";
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) return "Tablet";
        } catch (Throwable ignored) { }
        return "Mobile";
    }

    /**
     * Takes the region of the default locale, uppercased. A locale with no region, such as plain
     * "ar", gives XX.
     */
    private static String getCountryCode() {
        String country = Locale.getDefault().getCountry();
        if (country == null || country.trim().isEmpty()) return "XX";
        return country.toUpperCase(Locale.US);
    }

    /**
     * Maps null to an empty string so that form fields always receive a value.
     */
    private static String safe(String value) { return value == null ? "" : value; }
}
