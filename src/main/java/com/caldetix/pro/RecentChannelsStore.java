/*
 * Keeps a list of recently played channels as a JSON array under a single SharedPreferences key.
 * The newest entry is first, entries are unique by exact url, and at most 24 are kept. Channels
 * come from an intent, either as a "multiview_channels" JSON array or built from loose
 * single-channel extras that accept several alternative key names. get, add and clear synchronize
 * on the class, so the read, modify and save in add cannot interleave with another add or clear.
 */
package com.caldetix.pro;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecentChannelsStore {
    private static final String PREF = "ako_multiview_recent";
    private static final String KEY = "channels";
    /**
     * Maximum number of stored channels. add trims the oldest entries past this count after
     * inserting.
     */
    private static final int LIMIT = 24;

    private RecentChannelsStore() {}

    /**
     * Mutable channel record. Every field has a non-null default, so callers can call isEmpty on
     * strings without null checks.
     */
    public static final class Channel {
        public String name = "قناة";
        public String serverName = "";
        public String url = "";
        public String userAgent = "";
        public String referer = "";
        public String origin = "";
        public String cookie = "";
        public String headers = "";
        public String authentication = "";
        public String drm = "";
        public String findM3u8 = "";
        public String mimeType = "";
        public boolean forceProgressive = false;
        public String logo = "";
        public boolean showBrandLogo = false;
        public String player = "1";

        /**
         * Writes only the canonical keys. fromJson reads these first, so a saved channel loads
         * back unchanged.
         */
        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("name", name);
            o.put("server_name", serverName);
            o.put("url", url);
            o.put("userAgent", userAgent);
            o.put("referer", referer);
            o.put("origin", origin);
            o.put("cookie", cookie);
            o.put("headers", headers);
            o.put("authentication", authentication);
            o.put("drm", drm);
            o.put("find_m3u8", findM3u8);
            o.put("mime_type", mimeType);
            o.put("force_progressive", forceProgressive);
            o.put("logo", logo);
            o.put("show_brand_logo", showBrandLogo);
            o.put("player", player);
            return o;
        }

        static Channel fromJson(JSONObject o) {
            Channel c = new Channel();
            if (o == null) return c;
            c.name = o.optString("name", "قناة");
            // Canonical key first, then an older alternative. For example {"name_server":"S1"}
            // yields serverName "S1".
            c.serverName = o.optString("server_name", o.optString("name_server", ""));
            c.url = o.optString("url", "");
            c.userAgent = o.optString("userAgent", "");
            c.referer = o.optString("referer", "");
            c.origin = o.optString("origin", "");
            c.cookie = o.optString("cookie", "");
            c.headers = o.optString("headers", "");
            c.authentication = o.optString("authentication", "");
            c.drm = o.optString("drm", o.optString("drm_key", ""));
            c.findM3u8 = o.optString("find_m3u8", "");
            c.mimeType = o.optString("mime_type", o.optString("mimeType", ""));
            Object fp = o.opt("force_progressive");
            // True for Boolean true, the number or string 1, or "true" in any case. A missing key
            // gives opt null, String.valueOf gives "null", so the result is false.
            c.forceProgressive = (fp instanceof Boolean && (Boolean) fp) || "1".equals(String.valueOf(fp)) || "true".equalsIgnoreCase(String.valueOf(fp));
            c.logo = o.optString("logo", o.optString("channel_logo", ""));
            Object sb = o.opt("show_brand_logo");
            // show_brand_logo wins whenever present, even if false. show_channel_logo is consulted
            // only when it is missing or JSON null.
            if (sb == null || sb == JSONObject.NULL) sb = o.opt("show_channel_logo");
            c.showBrandLogo = truthy(sb);
            c.player = o.optString("player", "1");
            return c;
        }
    }

    /**
     * Prefers the multiview array and uses single extras only when the array yields no usable
     * channel.
     */
    public static void addFromIntent(Context context, Intent intent) {
        if (context == null || intent == null) return;
        List<Channel> arr = getChannelsFromIntent(intent);
        if (!arr.isEmpty()) {
            // Added last to first because each add inserts at index 0. For [A,B,C], adding C, then
            // B, then A leaves A,B,C at the top in array order.
            for (int i = arr.size() - 1; i >= 0; i--) add(context, arr.get(i));
            return;
        }
        Channel single = singleFromIntent(context, intent);
        if (single != null) add(context, single);
    }

    public static List<Channel> getChannelsFromIntent(Intent intent) {
        List<Channel> list = new ArrayList<>();
        if (intent == null) return list;
        try {
            String multi = intent.getStringExtra("multiview_channels");
            if (multi == null || multi.trim().isEmpty()) return list;
            JSONArray arr = new JSONArray(multi);
            for (int i = 0; i < arr.length(); i++) {
                Channel c = Channel.fromJson(arr.optJSONObject(i));
                // Non-object elements come back from optJSONObject as null and become default
                // channels with an empty url. They are skipped here with blank-url entries.
                if (c.url != null && !c.url.trim().isEmpty()) list.add(c);
            }
        } catch (Throwable ignored) {}
        return list;
    }

    public static Channel singleFromIntent(Context context, Intent intent) {
        Channel c = new Channel();
        c.url = first(intent, "url", "link", "url_channel", "stream_url");
        // A channel without any url-like extra is not recorded, and callers get null.
        if (c.url.isEmpty()) return null;
        c.name = first(intent, "channel_name", "title", "name");
        // The fallback name is numbered after the current stored count. With 3 channels saved it
        // gets the default name plus " 4".
        if (c.name.isEmpty()) c.name = "قناة " + (get(context).size() + 1);
        c.serverName = first(intent, "server_name", "name_server");
        if (c.serverName.isEmpty()) {
            // "name" doubles as a channel-name key. If it already supplied the name, the two match
            // and serverName stays empty. With channel_name "A" and name "B", serverName becomes
            // "B".
            String maybeServer = first(intent, "name");
            if (!maybeServer.equalsIgnoreCase(c.name)) c.serverName = maybeServer;
        }
        c.userAgent = first(intent, "userAgent", "useragent", "user_agent");
        c.referer = first(intent, "referer");
        c.origin = first(intent, "origin");
        c.cookie = first(intent, "cookie");
        c.headers = first(intent, "headers", "http_headers");
        c.authentication = first(intent, "authentication");
        c.drm = first(intent, "drm", "drm_key");
        c.findM3u8 = first(intent, "find_m3u8");
        c.mimeType = first(intent, "mime_type", "mimeType");
        c.forceProgressive = "1".equals(first(intent, "force_progressive")) || "true".equalsIgnoreCase(first(intent, "force_progressive"));
        c.logo = first(intent, "channel_logo", "photo");
        // The plain "logo" extra feeds this flag, not the logo URL. So a logo extra holding a URL
        // reads as false unless it is a truthy word.
        c.showBrandLogo = truthy(first(intent, "show_player_logo", "show_channel_logo", "logo"));
        c.player = first(intent, "player");
        if (c.player.isEmpty()) c.player = "1";
        return c;
    }

    /**
     * Removes any entry with exactly the same url string, inserts the new one first, trims to
     * LIMIT and saves.
     */
    public static synchronized void add(Context context, Channel channel) {
        if (context == null || channel == null || channel.url == null || channel.url.trim().isEmpty()) return;
        List<Channel> old = get(context);
        // Walks backwards so removing an element does not shift indexes still to be visited.
        for (int i = old.size() - 1; i >= 0; i--) {
            if (channel.url.equals(old.get(i).url)) old.remove(i);
        }
        old.add(0, channel);
        while (old.size() > LIMIT) old.remove(old.size() - 1);
        save(context, old);
    }

    public static synchronized List<Channel> get(Context context) {
        List<Channel> out = new ArrayList<>();
        if (context == null) return out;
        try {
            // A missing key reads as "[]". Stored JSON that fails to parse yields an empty list
            // instead of an exception.
            String raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                Channel c = Channel.fromJson(arr.optJSONObject(i));
                if (!c.url.isEmpty()) out.add(c);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static synchronized void clear(Context context) {
        if (context == null) return;
        // apply() updates the in-memory preferences at once, so a following get already sees the
        // list as empty.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }

    /**
     * Holds no lock itself and is only called from add, which does. If any channel fails to
     * serialize, nothing is written and the previous list stays.
     */
    private static void save(Context context, List<Channel> old) {
        try {
            JSONArray arr = new JSONArray();
            for (Channel c : old) arr.put(c.toJson());
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply();
        } catch (Throwable ignored) {}
    }

    private static boolean truthy(Object value) {
        if (value == null || value == JSONObject.NULL) return false;
        if (value instanceof Boolean) return (Boolean) value;
        // Numbers are truncated first, so 0.5 becomes 0 and counts as false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // Strings are trimmed and lowercased, so " Yes " and "ON" both count as true.
        String v = String.valueOf(value).trim().toLowerCase(Locale.US);
        return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("enabled");
    }

    private static String first(Intent intent, String... keys) {
        for (String key : keys) {
            try {
                String v = intent.getStringExtra(key);
                // Blank or whitespace-only values are skipped. Any exception while reading a key
                // is swallowed and the next key is tried, with "" when none match.
                if (v != null && !v.trim().isEmpty()) return v.trim();
            } catch (Throwable ignored) {}
        }
        return "";
    }
}
