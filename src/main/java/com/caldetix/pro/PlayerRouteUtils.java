/*
 * Reads the requested player, the M3U child player and a channel image from Intent extras that may
 * arrive under several alias keys, and writes image aliases and copied extras onto outgoing
 * intents. Every lookup goes through read, which returns a trimmed string and never null.
 * normalize turns spellings such as "Player ١٣" or "13.0" into "13" before any comparison. Image
 * lookup tries the explicit keys, then "logo", then a JSON snapshot of the category's channels.
 */
package com.caldetix.pro;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * أدوات مشتركة بسيطة لقراءة رقم المشغل (Player 13 و Player 10) وصور القناة من بيانات Intent
 * التي قد تصل بأسماء مختلفة مثل image أو photo أو image_channel.
 */
final class PlayerRouteUtils {

    private PlayerRouteUtils() {
    }

    static String readPlayer(Intent intent) {
        // Keys are tried in this order and the first non-empty normalized value wins, so "player"
        // overrides "player_id" when both are set.
        String[] keys = new String[]{"player", "player_id", "player_number", "player_mode", "requested_player"};
        for (String key : keys) {
            String value = normalize(read(intent, key));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    static boolean isPlayer13(Intent intent) {
        // Any of the three force flags also selects player 13; truthy accepts "1", "true", "yes",
        // "on" or anything that normalizes to "13".
        return "13".equals(readPlayer(intent))
                || truthy(read(intent, "force_play_activity"))
                || truthy(read(intent, "force_player_13"))
                || truthy(read(intent, "legacy_player_13"));
    }

    /**
     * يدعم 10+1 و 10+3 ...
     */
    static boolean isCompositeM3uPlayer(String player) {
        String clean = normalize(player);
        int plus = clean.indexOf('+');
        // Rejects a missing '+', a '+' at index 0 and a trailing '+': "10+3" passes with left "10"
        // and right "3", while "+3", "10+" and "1+3" fail.
        if (plus <= 0 || plus >= clean.length() - 1) return false;
        String left = normalize(clean.substring(0, plus));
        String right = normalize(clean.substring(plus + 1));
        return "10".equals(left) && !right.isEmpty();
    }

    /**
     * اختيار الشاشة الرئيسية المناسبة للرابط.
     */
    static String routePlayer(String player) {
        String clean = normalize(player);
        // A composite "10+3" opens screen "10"; any other value is returned in its normalized
        // form.
        if (isCompositeM3uPlayer(clean)) return "10";
        return clean;
    }

    /**
     * يحدد الشاشة الداخلية عند 10+X؛ وإلا يعيد نصاً فارغاً.
     */
    static String nestedM3uPlayer(String player) {
        String clean = normalize(player);
        if (!isCompositeM3uPlayer(clean)) return "";
        int plus = clean.indexOf('+');
        // The right side is normalized again, so "10+player 3" yields "3".
        return normalize(clean.substring(plus + 1));
    }

    static String m3uTargetPlayer(Intent intent) {
        // These explicit target keys take precedence over the composite player value.
        String[] keys = new String[]{"m3u_target_player", "m3u_child_player", "playlist_target_player"};
        for (String key : keys) {
            String value = normalize(read(intent, key));
            if (!value.isEmpty()) return value;
        }
        String nested = nestedM3uPlayer(readPlayer(intent));
        // With no explicit target and no composite player, for example a plain "10", the target
        // defaults to "1".
        return nested.isEmpty() ? "1" : nested;
    }

    static String firstChannelImage(Intent intent) {
        String[] keys = new String[]{
                "channel_logo", "image_channel", "photo", "image", "logo_ch",
                "thumbnail", "poster", "channel_image", "audio_image"
        };
        for (String key : keys) {
            // Values are trimmed but not normalized; a value that is not an http(s),
            // protocol-relative or data:image string is skipped and the next key is tried.
            String value = read(intent, key).trim();
            if (looksLikeRemoteImage(value)) return value;
        }
        // "logo" is consulted only after every key above has failed.
        String fallback = read(intent, "logo").trim();
        if (looksLikeRemoteImage(fallback)) return fallback;
        return imageFromCategorySnapshot(intent);
    }

    /**
     * يبحث في مصفوفة JSON الممررة في category_channels عن صورة القناة الحالية حسب الاسم،
     * وإلا يأخذ أول صورة صحيحة من القائمة.
     */
    private static String imageFromCategorySnapshot(Intent intent) {
        String raw = read(intent, "category_channels").trim();
        if (raw.isEmpty()) return "";
        // When none of the three name keys is set, no entry can match and only the first valid
        // image can be returned.
        String currentName = firstNonEmpty(read(intent, "channel_name"), read(intent, "name"), read(intent, "name_server"));
        try {
            JSONArray array = new JSONArray(raw);
            String firstImage = "";
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;
                // Entries with no remote image count neither as the fallback nor as a name match.
                String image = firstNonEmpty(obj.optString("photo"), obj.optString("channel_logo"), obj.optString("image"), obj.optString("logo"));
                if (!looksLikeRemoteImage(image)) continue;
                if (firstImage.isEmpty()) firstImage = image;
                String name = firstNonEmpty(obj.optString("name"), obj.optString("title"), obj.optString("channel_name"));
                // A case-insensitive name match returns at once; otherwise the loop finishes and
                // the first valid image is used.
                if (!currentName.isEmpty() && currentName.equalsIgnoreCase(name.trim())) {
                    return image.trim();
                }
            }
            return firstImage;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            // The literal text "null" is treated like an empty value.
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) return value.trim();
        }
        return "";
    }

    static void copyAll(Intent from, Intent to) {
        if (from == null || to == null) return;
        // Each step has its own try, so a failure while copying extras still lets data and type be
        // copied.
        try {
            Bundle extras = from.getExtras();
            if (extras != null) to.putExtras(extras);
        } catch (Throwable ignored) {
        }
        try {
            if (from.getData() != null) to.setData(from.getData());
        } catch (Throwable ignored) {
        }
        try {
            // setDataAndType sets the URI and MIME type together, because on Android setType alone
            // clears previously set data.
            if (from.getType() != null) to.setDataAndType(from.getData(), from.getType());
        } catch (Throwable ignored) {
        }
    }

    static void putImageAliases(Intent intent, String image) {
        if (intent == null) return;
        // A null image still writes an empty string, so all five alias keys are always
        // overwritten.
        String clean = image == null ? "" : image.trim();
        intent.putExtra("channel_logo", clean);
        intent.putExtra("image_channel", clean);
        intent.putExtra("photo", clean);
        intent.putExtra("image", clean);
        intent.putExtra("audio_image", clean);
    }

    private static String read(Intent intent, String key) {
        try {
            Bundle extras = intent == null || key == null ? null : intent.getExtras();
            if (extras != null && extras.containsKey(key)) {
                Object value = extras.get(key);
                // Non-string extras go through String.valueOf, so an integer 13 reads as "13" and
                // a double 13.0 reads as "13.0".
                return value == null ? "" : String.valueOf(value).trim();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static String normalize(String raw) {
        if (raw == null) return "";
        String clean = raw.trim();
        if (clean.isEmpty() || "null".equalsIgnoreCase(clean)) return "";
        clean = clean
                .replace('٠', '0').replace('١', '1').replace('٢', '2').replace('٣', '3').replace('٤', '4')
                .replace('٥', '5').replace('٦', '6').replace('٧', '7').replace('٨', '8').replace('٩', '9');
        // Whole-number decimals lose their fraction, so "13.00" becomes "13".
        if (clean.matches("[-+]?\\d+\\.0+")) {
            clean = clean.substring(0, clean.indexOf('.'));
        }
        String lower = clean.toLowerCase();
        // Drops the "player" prefix and any non-digits after it, so "Player-13" becomes "13".
        if (lower.startsWith("player")) clean = clean.substring(6).replaceAll("^[^0-9]+", "");
        return clean.trim();
    }

    private static boolean truthy(String raw) {
        if (raw == null) return false;
        String clean = raw.trim().toLowerCase();
        return "1".equals(clean) || "true".equals(clean) || "yes".equals(clean) || "on".equals(clean) || "13".equals(normalize(clean));
    }

    private static boolean looksLikeRemoteImage(String value) {
        if (value == null) return false;
        String clean = value.trim().toLowerCase();
        return clean.startsWith("http://") || clean.startsWith("https://") || clean.startsWith("//") || clean.startsWith("data:image/");
    }
}
