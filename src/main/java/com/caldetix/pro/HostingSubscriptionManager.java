/*
 * Keeps this device's subscription entitlement in a private SharedPreferences file and refreshes
 * it in two ways: from a signed proof carried in Intent extras, or from an HTTP POST to the check
 * endpoint. Every write goes through saveState, which sets the "show" flag from the active flag
 * and the status, and drops the proof and verification time when the result is inactive.
 * isAdFreeActive reads that state back and also requires the verification time to fall inside a
 * seven-day grace window. refreshFromIntentAsync imports a handoff first and then checks the saved
 * code online. putHandoffExtras writes the same extra keys that importHandoff reads.
 */
package com.caldetix.pro;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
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
 * Only static members; the private constructor prevents instances.
 */
public final class HostingSubscriptionManager {
    public static final String API_BASE = "https://license-host.example/api_v4";
    public static final String CHECK_URL = API_BASE + "/subscription/check.php";
    public static final String API_KEY = "";

    private static final String PREF_NAME = "show";
    /**
     * Stored as "yes" only when saveState saw active together with status "active"; isAdFreeActive
     * and hasStoredEntitlementEvidence both require it.
     */
    private static final String KEY_SHOW = "show";
    private static final String KEY_STATUS = "license_status";
    private static final String KEY_MESSAGE = "license_message";
    private static final String KEY_EXPIRES = "license_expires";
    private static final String KEY_CODE = "key";
    /**
     * The session token is sent back on later checks; the proof, license id and verified_at below
     * are echoed to the server and copied into handoff extras.
     */
    private static final String KEY_TOKEN = "v2_session_token";
    private static final String KEY_PROOF = "v2_handoff_proof";
    private static final String KEY_LICENSE_ID = "v2_license_id";
    private static final String KEY_VERIFIED_AT = "v2_verified_at";

    /**
     * 7 × 24 × 60 × 60 = 604800 seconds. It bounds both the age of the stored verification and the
     * clock distance of a handoff proof.
     */
    private static final long OFFLINE_GRACE_SECONDS = 7L * 24L * 60L * 60L;

    /**
     * Base64 X.509 SubjectPublicKeyInfo of the RSA key that verifyProof checks handoff signatures
     * against.
     */
    private static final String HANDOFF_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp0WCSemUWEjo6VGXGvmPWe5nCmoeLfe7+zfHaUWEWuP44TeXMhafIzEqIJcOXrU9ZBHRsEuuMgaio4SbuoooAOADNKTH5FKFpKvbcD/m48rPQXhsPs/FitIjaRBfyKqvciDO5qn8OY9EfvJFy20DGR2jGkgMngDqCkwkpyGLRdoZjlZJvWp4bUNI1rfqotvw6g0ML55hHGLOjBFmxsX70nHy2BRMlhdZ0nSTltYpcGXcjrBqdbLxAF1Ut0FJy/d1QF0oYFwpLj7HHjDEKa3/6diyQL3etiz2gKWHrwVJZI1yNHj7UMJsdUmFHJGHzPEqfuQtN+0Dzijdmrau4FF6LwIDAQAB";

    /**
     * One shared client for all checks: 8 s to connect, 12 s for each read or write; a timeout
     * arrives as onFailure.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build();

    private HostingSubscriptionManager() {}

    /**
     * Invoked synchronously on the offline paths, but on an OkHttp worker thread when a network
     * check completes.
     */
    public interface LicenseCallback {
        void onResult(boolean active, String message);
    }

    /**
     * Prefers ANDROID_ID. When that is missing or blank, it creates a random UUID once and keeps
     * it in a separate preferences file, so later calls return the same value. A null context
     * yields "unknown".
     */
    public static String getDeviceId(Context context) {
        if (context == null) return "unknown";
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.trim().isEmpty()) return androidId;
        SharedPreferences prefs = context.getSharedPreferences("ako_v2_identity", Context.MODE_PRIVATE);
        String id = prefs.getString("install_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }

    /**
     * Never contacts the server and never changes stored state; it ignores context and key and
     * always reports false with a fixed notice.
     */
    public static void activateAsync(Context context, String key, LicenseCallback callback) {
        if (callback != null) callback.onResult(false, "يتم تفعيل الاشتراك من تطبيق AKO TV فقط.");
    }

    public static void checkAsync(Context context, String key, LicenseCallback callback) {
        request(context, key, callback);
    }

    /**
     * Importing first matters: a valid handoff stores its code, so the saved code checked below is
     * the newly handed-off one. With no saved code, the cached state is reported without any
     * network call.
     */
    public static void refreshFromIntentAsync(Context context, Intent startIntent, LicenseCallback callback) {
        importHandoff(context, startIntent);
        String key = getSavedCode(context);
        if (key.isEmpty()) {
            if (callback != null) callback.onResult(isAdFreeActive(context), getSavedMessage(context));
            return;
        }
        checkAsync(context, key, callback != null ? callback : (a, m) -> {});
    }

    /**
     * Writes nothing unless the entitlement is currently active. Missing values go out as defaults
     * (0 id, empty proof, 0 time), which importHandoff on the receiving side rejects.
     */
    public static void putHandoffExtras(Context context, Intent intent) {
        if (context == null || intent == null || !isAdFreeActive(context)) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        intent.putExtra("ako_v2_license_code", getSavedCode(context));
        intent.putExtra("ako_v2_premium", true);
        intent.putExtra("ako_v2_status", getSavedStatus(context));
        intent.putExtra("ako_v2_expires", getSavedExpires(context));
        intent.putExtra("ako_v2_license_id", prefs.getInt(KEY_LICENSE_ID, 0));
        intent.putExtra("ako_v2_handoff_proof", prefs.getString(KEY_PROOF, ""));
        intent.putExtra("ako_v2_verified_at", prefs.getLong(KEY_VERIFIED_AT, 0L));
    }

    /**
     * Accepts a handoff only when the code, proof and a positive license id are present and
     * verifyProof succeeds. The token is passed as empty, so saveState keeps any stored session
     * token. Any exception returns false.
     */
    public static boolean importHandoff(Context context, Intent intent) {
        try {
            if (context == null || intent == null) return false;
            String key = safeExtra(intent, "ako_v2_license_code");
            String proof = safeExtra(intent, "ako_v2_handoff_proof");
            // Holds the expiry extra. verifyProof compares it with the proof's expires_at, and it
            // is also stored as the expiry.
            String status = safeExtra(intent, "ako_v2_expires");
            int licenseId = intent.getIntExtra("ako_v2_license_id", 0);
            if (key.isEmpty() || proof.isEmpty() || licenseId <= 0) return false;
            long verifiedAt = verifyProof(proof, licenseId, status);
            if (verifiedAt <= 0L) return false;
            saveState(context, true, "active", buildStatusMessage("active", status), status, key, "", proof, licenseId, verifiedAt);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Every check must pass. Worked case: verified 259200 s (3 days) ago passes, 691200 s (8 days)
     * ago fails. An expiry that is empty or matches none of isExpired's patterns never blocks.
     */
    public static boolean isAdFreeActive(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (!"active".equals(normalizeStatus(prefs.getString(KEY_STATUS, "")))) return false;
        if (!"yes".equalsIgnoreCase(prefs.getString(KEY_SHOW, ""))) return false;
        String expires = prefs.getString(KEY_EXPIRES, "");
        if (!expires.isEmpty() && isExpired(expires)) return false;
        long verifiedAt = prefs.getLong(KEY_VERIFIED_AT, 0L);
        return verifiedAt > 0L && (System.currentTimeMillis() / 1000L) - verifiedAt <= OFFLINE_GRACE_SECONDS;
    }

    /**
     * Unlike isAdFreeActive, this does not check the age of the verification. Instead it requires
     * a code beginning with "AKO-" (any case) and a positive license id, and any exception counts
     * as no evidence.
     */
    public static boolean hasStoredEntitlementEvidence(Context context) {
        if (context == null) return false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (!"active".equals(normalizeStatus(prefs.getString(KEY_STATUS, "")))) return false;
            if (!"yes".equalsIgnoreCase(prefs.getString(KEY_SHOW, ""))) return false;
            String key = prefs.getString(KEY_CODE, "");
            if (key == null || !key.toUpperCase(Locale.US).startsWith("AKO-")) return false;
            String expires = prefs.getString(KEY_EXPIRES, "");
            if (!expires.isEmpty() && isExpired(expires)) return false;
            return prefs.getInt(KEY_LICENSE_ID, 0) > 0 && prefs.getLong(KEY_VERIFIED_AT, 0L) > 0L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An empty stored status is reported as "new".
     */
    public static String getSavedStatus(Context context) {
        if (context == null) return "new";
        String status = normalizeStatus(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_STATUS, ""));
        return status.isEmpty() ? "new" : status;
    }

    public static String getSavedMessage(Context context) {
        if (context == null) return "";
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_MESSAGE, "");
    }

    public static String getSavedExpires(Context context) {
        if (context == null) return "";
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_EXPIRES, "");
    }

    public static String getSavedCode(Context context) {
        if (context == null) return "";
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_CODE, "");
    }

    public static int getSavedLicenseId(Context context) {
        if (context == null) return 0;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_LICENSE_ID, 0);
    }

    /**
     * Leaves the saved code and expiry in place, so a later refresh can re-check the code. Setting
     * show to "no" makes isAdFreeActive false at once.
     */
    public static void deactivateLocal(Context context) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_SHOW, "no")
                .putString(KEY_STATUS, "new")
                .putString(KEY_MESSAGE, buildStatusMessage("new", ""))
                .remove(KEY_TOKEN)
                .remove(KEY_PROOF)
                .remove(KEY_LICENSE_ID)
                .remove(KEY_VERIFIED_AT)
                .apply();
    }

    /**
     * Reports through a no-op when callback is null. An empty cleaned key resets the status to
     * "new" without a network call; saveState then keeps the old code and drops the proof and
     * verified_at.
     */
    private static void request(Context context, String key, LicenseCallback callback) {
        LicenseCallback safe = callback != null ? callback : (a, m) -> {};
        if (context == null) {
            safe.onResult(false, "تعذر التحقق من الاشتراك.");
            return;
        }
        // Normalises the code: trim, upper-case, then remove spaces, so " ako-12 34 " becomes
        // "AKO-1234".
        String cleanKey = key == null ? "" : key.trim().toUpperCase(Locale.US).replace(" ", "");
        if (cleanKey.isEmpty()) {
            saveState(context, false, "new", buildStatusMessage("new", ""), "", "", "", "", 0, 0L);
            safe.onResult(false, buildStatusMessage("new", ""));
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, "");
        // The same getDeviceId value is sent as install_id and device_id. Absent proof data goes
        // out as "", "0" and "0".
        FormBody.Builder form = new FormBody.Builder()
                .add("license_code", cleanKey)
                .add("install_id", getDeviceId(context))
                .add("device_id", getDeviceId(context))
                .add("package_name", context.getPackageName())
                .add("client_type", context.getPackageName().contains("player") ? "player" : "app")
                .add("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                .add("manufacturer", safe(Build.MANUFACTURER))
                .add("model", safe(Build.MODEL))
                .add("device_type", getDeviceType(context))
                .add("android_version", safe(Build.VERSION.RELEASE))
                .add("app_version", getVersionName(context))
                .add("locale_code", Locale.getDefault().toLanguageTag())
                .add("handoff_proof", prefs.getString(KEY_PROOF, ""))
                .add("handoff_license_id", String.valueOf(prefs.getInt(KEY_LICENSE_ID, 0)))
                .add("handoff_verified_at", String.valueOf(prefs.getLong(KEY_VERIFIED_AT, 0L)))
                .add("country_code", getCountryCode());
        // The session token is added only when one is stored.
        if (!token.isEmpty()) form.add("session_token", token);

        FormBody body = form.build();
        Request request = new Request.Builder()
                .url(AkoV4Codec.withPass(CHECK_URL))
                .post(body)
                .header("X-AKO-Package", AkoV3Auth.encryptedPackage())
                .header("X-AKO-Pass", "YOUR_AKO_PASS")
                .header("Accept", "application/json")
                .build();

        // The call runs asynchronously, so callers that update UI from the callback must switch
        // threads themselves.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // A network failure leaves stored state untouched and reports the cached
                // entitlement, so the grace window keeps working offline.
                safe.onResult(isAdFreeActive(context), "تعذر الاتصال بخادم الاشتراك.");
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // Try-with-resources closes the response on every path. The body text goes through
                // AkoApiCrypto.decryptIfNeeded, keyed by the final request URL.
                try (Response r = response) {
                    String encodedBody = r.body() != null ? r.body().string() : "";
                    String bodyText = AkoApiCrypto.decryptIfNeeded(r.request().url().toString(), encodedBody);
                    JSONObject json = new JSONObject(bodyText);
                    // "active" falls back to "premium", then to false. Status, message and token
                    // default from the values already derived, so a reply without session_token
                    // keeps the token that was sent.
                    boolean active = json.optBoolean("active", json.optBoolean("premium", false));
                    String status = normalizeStatus(json.optString("status", active ? "active" : "new"));
                    String expires = json.optString("expires_at", "");
                    String message = json.optString("message", buildStatusMessage(status, expires));
                    String serverToken = json.optString("session_token", token);
                    String proof = json.optString("handoff_proof", "");
                    int licenseId = json.optInt("license_id", 0);
                    long verifiedAt = json.optLong("verified_at", 0L);
                    // An HTTP error or an inactive reply forces inactive, and saveState then
                    // clears the proof. For {"active":true,"status":"device_limit"}, active stays
                    // true but show becomes "no", because the status is not "active".
                    if (!r.isSuccessful() || !active) {
                        active = false;
                        status = status.isEmpty() ? "new" : status;
                    }
                    saveState(context, active, status, message, expires, cleanKey, serverToken, proof, licenseId, verifiedAt);
                    safe.onResult(active, message);
                } catch (Throwable ignored) {
                    // An unparsable body, or any exception in handling, falls back to the cached
                    // entitlement with an invalid-response message.
                    safe.onResult(isAdFreeActive(context), "استجابة خادم الاشتراك غير صالحة.");
                }
            }
        });
    }

    /**
     * Status, show, message and expiry are always written. Code, token, proof, license id and
     * verified_at are written only when non-empty or positive, so empty arguments keep the earlier
     * values.
     */
    private static void saveState(Context context, boolean active, String status, String message, String expires, String key, String token, String proof, int licenseId, long verifiedAt) {
        String cleanStatus = normalizeStatus(status);
        if (cleanStatus.isEmpty()) cleanStatus = active ? "active" : "new";
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_SHOW, active && "active".equals(cleanStatus) ? "yes" : "no")
                .putString(KEY_STATUS, cleanStatus)
                .putString(KEY_MESSAGE, message == null || message.isEmpty() ? buildStatusMessage(cleanStatus, expires) : message)
                .putString(KEY_EXPIRES, expires == null ? "" : expires);
        if (key != null && !key.trim().isEmpty()) editor.putString(KEY_CODE, key.trim());
        if (token != null && !token.isEmpty()) editor.putString(KEY_TOKEN, token);
        if (proof != null && !proof.isEmpty()) editor.putString(KEY_PROOF, proof);
        if (licenseId > 0) editor.putInt(KEY_LICENSE_ID, licenseId);
        if (verifiedAt > 0L) editor.putLong(KEY_VERIFIED_AT, verifiedAt);
        // The removals come after the puts on the same editor, so for an inactive result the
        // removal wins, even over a proof just supplied.
        if (!active) {
            editor.remove(KEY_PROOF)
                    .remove(KEY_VERIFIED_AT);
        }
        editor.apply();
        // The ads hook runs only when the state was stored as fully active.
        if (active && "active".equals(cleanStatus)) AdsStartupManager.clearForPremium();
    }

    /**
     * Statuses are normalised before matching, so "Device-Limit" selects the device-limit text.
     * Unknown or empty statuses get the no-subscription message.
     */
    public static String buildStatusMessage(String status, String expires) {
        String cleanStatus = normalizeStatus(status);
        if ("active".equals(cleanStatus)) return expires != null && !expires.isEmpty() ? "اشتراكك فعال حتى " + expires : "اشتراكك فعال الآن";
        if ("expired".equals(cleanStatus)) return "انتهت صلاحية الاشتراك، تواصل مع الإدارة للتجديد";
        if ("blocked".equals(cleanStatus) || "disabled".equals(cleanStatus)) return "تم إيقاف كود الاشتراك من الإدارة";
        if ("device_limit".equals(cleanStatus)) return "تم الوصول للحد الأقصى للأجهزة";
        return "لا يوجد اشتراك فعال، وسيتم عرض الإعلانات";
    }

    // Checks the RSA-signed "payload.signature" proof; returns its verified_at time, or 0 when invalid or stale.
    private static long verifyProof(String proof, int licenseId, String expires) {
        try {
            // The -1 limit keeps empty trailing parts, so "abc." yields 2 parts and is then
            // rejected by the signature check, while "a.b.c" yields 3 and fails here.
            String[] parts = proof.split("\\.", -1);
            if (parts.length != 2) return 0L;
            byte[] keyBytes = Base64.decode(HANDOFF_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            // The signature covers the Base64 payload text exactly as received, not the decoded
            // JSON bytes.
            signature.update(parts[0].getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))) return 0L;
            String payloadText = new String(Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
            JSONObject payload = new JSONObject(payloadText);
            int proofLicenseId = payload.optInt("license_id", 0);
            String proofExpires = payload.optString("expires_at", "");
            long verifiedAt = payload.optLong("verified_at", 0L);
            // The license id must equal the extra, and expires_at must match the expiry extra
            // character for character.
            if (proofLicenseId != licenseId || !proofExpires.equals(expires) || verifiedAt <= 0L) return 0L;
            long now = System.currentTimeMillis() / 1000L;
            // The absolute difference also admits proofs dated in the future. With now = 1000000
            // and verified_at = 400000, the gap of 600000 ≤ 604800 returns 400000.
            return Math.abs(now - verifiedAt) <= OFFLINE_GRACE_SECONDS ? verifiedAt : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Tries the patterns in order, with a fresh formatter each time, in Cairo time. A date-only
     * value fails the first two patterns and matches the third as midnight, so it counts as
     * expired from the start of that day. A value matching no pattern is never expired.
     */
    private static boolean isExpired(String expires) {
        String[] patterns = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
                Date date = format.parse(expires);
                if (date != null) return date.before(new Date());
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Returns "" when the package lookup throws NameNotFoundException.
     */
    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    /**
     * Checked in order: television UI mode, then the leanback feature, then a large-or-bigger
     * screen. Anything else, or an exception, gives "Mobile".
     */
    private static String getDeviceType(Context context) {
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return "TV";
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return "TV Box";
            int layout = context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
            if (layout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) return "Tablet";
        } catch (Throwable ignored) {}
        return "Mobile";
    }

    /**
     * A default locale without a country is reported as "XX".
     */
    private static String getCountryCode() {
        String country = Locale.getDefault().getCountry();
        if (country == null || country.trim().isEmpty()) return "XX";
        return country.toUpperCase(Locale.US);
    }

    /**
     * A missing extra or an exception becomes ""; present values are trimmed.
     */
    private static String safeExtra(Intent intent, String key) {
        try {
            String value = intent.getStringExtra(key);
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Example: " Device-Limit " becomes "device_limit", which is the form buildStatusMessage and
     * the "active" checks compare against.
     */
    private static String normalizeStatus(String status) {
        if (status == null) return "";
        return status.trim().toLowerCase(Locale.US).replace('-', '_').replace(' ', '_');
    }

    private static String safe(String value) { return value == null ? "" : value; }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }
}
