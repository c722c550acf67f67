/*
 * Handles deleting this device's data on the server and wiping local app data. delete posts a form
 * carrying the device id to the privacy endpoint with package and pass headers. It hands the
 * outcome to the Callback on the UI thread through CallbackAdapter. clearLocalData deactivates the
 * local subscription, clears premium ad state, then erases all app user data through
 * ActivityManager. If no ActivityManager is returned, it clears the "show" preferences and closes
 * the task instead.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class PrivacyDataDeletionManager {
    private static final String API_KEY = "";
    private static final String URL = "https://player-api.example/api_v4/privacy/delete-device.php";
    /**
     * One shared client, so connections are pooled; 8 s connect and 15 s read timeouts bound how
     * long the user waits for a result.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Invoked on the UI thread with whether deletion succeeded and a user-facing message.
     */
    public interface Callback { void onResult(boolean success, String message); }

    private PrivacyDataDeletionManager() {}

    public static void delete(Activity activity, Callback callback) {
        // A null activity returns without invoking the callback.
        if (activity == null) return;
        String deviceId = HostingSubscriptionManager.getDeviceId(activity);
        // The same device id is sent under both install_id and device_id.
        FormBody body = new FormBody.Builder()
                .add("install_id", deviceId)
                .add("device_id", deviceId)
                .add("package_name", activity.getPackageName())
                .add("client_type", "player")
                .build();
        Request request = new Request.Builder()
                .url(AkoV4Codec.withPass(URL))
                .post(body)
                .header("X-AKO-Package", AkoV3Auth.encryptedPackage())
                .header("X-AKO-Pass", "YOUR_PASS")
                .header("Accept", "application/json")
                .build();
        // Runs on OkHttp's background threads; CallbackAdapter moves the result back to the UI
        // thread.
        CLIENT.newCall(request).enqueue(new CallbackAdapter(activity, callback));
    }

    public static void clearLocalData(Activity activity) {
        if (activity == null) return;
        try {
            HostingSubscriptionManager.deactivateLocal(activity);
            AdsStartupManager.clearForPremium();
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // This erases all of the app's data and stops its process, so the return skips the
                // fallback below.
                am.clearApplicationUserData();
                return;
            }
            // commit writes synchronously, so the preferences are cleared before the activities
            // close.
            activity.getSharedPreferences("show", Context.MODE_PRIVATE).edit().clear().commit();
            activity.finishAffinity();
        } catch (Throwable ignored) {
            // Any failure still closes all of the app's activities in this task.
            activity.finishAffinity();
        }
    }

    private static final class CallbackAdapter implements okhttp3.Callback {
        private final Activity activity;
        private final Callback listener;

        CallbackAdapter(Activity activity, Callback listener) {
            this.activity = activity;
            this.listener = listener;
        }

        /**
         * A network failure always reports false with a fixed message.
         */
        @Override public void onFailure(Call call, IOException e) {
            activity.runOnUiThread(() -> {
                if (listener != null) listener.onResult(false, "تعذر الاتصال بالخادم. يمكنك حذف البيانات المحلية فقط.");
            });
        }

        @Override public void onResponse(Call call, Response response) throws IOException {
            boolean ok = false;
            String message;
            // Try-with-resources closes the response on every path, including parse errors.
            try (Response res = response) {
                String body = res.body() == null ? "" : AkoApiCrypto.decryptIfNeeded(res.request().url().toString(), res.body().string());
                JSONObject json = new JSONObject(body);
                // Success needs both an HTTP 2xx status and "ok": true in the body; a 200 with
                // {"ok":false} reports failure. A server message overrides the default texts.
                ok = res.isSuccessful() && json.optBoolean("ok", false);
                message = json.optString("message", ok ? "تم حذف بياناتك" : "تعذر حذف البيانات من الخادم");
            } catch (Throwable t) {
                message = "تعذر قراءة استجابة الخادم";
            }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            boolean finalOk = ok;
            String finalMessage = message;
            activity.runOnUiThread(() -> {
                if (listener != null) listener.onResult(finalOk, finalMessage);
            });
        }
    }
}
