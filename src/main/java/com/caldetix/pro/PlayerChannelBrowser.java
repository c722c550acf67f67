/*
 * Shows a side dialog that lists the channels of one category on the left and, for the chosen
 * channel, its servers or qualities on the right. When a server is picked, the dialog closes and
 * that server's RecentChannelsStore.Channel is handed to the Listener. The static show method
 * checks its input and builds an instance, and showInternal opens and sizes the dialog.
 * loadChannels then takes channel JSON from the activity's intent extra, or fetchChannels posts
 * the category to the server. Parsing runs on a single background thread, while applyChannels,
 * selectChannel and showError change the shared channels and servers lists on the main thread.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerChannelBrowser {
    public enum Mode { ADD, REPLACE }

    /**
     * Both callbacks run after the dialog has been dismissed; onRemoveCurrent can only fire when
     * allowRemove added the remove button.
     */
    public interface Listener {
        void onServerSelected(RecentChannelsStore.Channel channel);
        void onRemoveCurrent();
    }

    /**
     * The request goes to AkoV4Codec.withPass applied to this constant, while AkoV3Auth.applyIfApi
     * receives the constant itself.
     */
    private static final String CHANNELS_URL = "https://channels.example/api_v4/channels/channels.php";

    private final Activity activity;
    private final String category;
    private final Mode mode;
    private final boolean allowRemove;
    private final Listener listener;
    /**
     * Background results come back through this handler, because adapters and views may only be
     * touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs parsing and fetching one task at a time; the dialog's dismiss listener
     * shuts it down, and fetchChannels checks isShutdown before submitting.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Backs ChannelAdapter; it is replaced wholesale by applyChannels and emptied by showError.
     */
    private final List<ChannelItem> channels = new ArrayList<>();
    /**
     * A copy of the selected channel's server list that backs ServerAdapter, refilled by each
     * selectChannel call.
     */
    private final List<ServerItem> servers = new ArrayList<>();

    private Dialog dialog;
    private ListView channelList;
    private ListView serverList;
    private ProgressBar loading;
    private TextView hint;
    private LinearLayout serverPanel;
    private TextView serverTitle;
    /**
     * Stays -1 until channels are applied; ChannelAdapter compares each row position against it to
     * paint the selected highlight.
     */
    private int selectedChannel = -1;

    private PlayerChannelBrowser(Activity activity, String category, Mode mode, boolean allowRemove, Listener listener) {
        this.activity = activity;
        // A null category becomes an empty string, but show rejects blank categories before
        // construction, so the value used here is non-empty.
        this.category = category == null ? "" : category.trim();
        // A null mode falls back to REPLACE.
        this.mode = mode == null ? Mode.REPLACE : mode;
        this.allowRemove = allowRemove;
        this.listener = listener;
    }

    /**
     * Returns without doing anything for a null or finishing activity; a blank category only shows
     * a toast. Each call builds a fresh instance with its own executor.
     */
    public static void show(Activity activity, String category, Mode mode, boolean allowRemove, Listener listener) {
        if (activity == null || activity.isFinishing()) return;
        if (category == null || category.trim().isEmpty()) {
            Toast.makeText(activity, "تعذر معرفة قسم القنوات المفتوح", Toast.LENGTH_LONG).show();
            return;
        }
        new PlayerChannelBrowser(activity, category, mode, allowRemove, listener).showInternal();
    }

    private void showInternal() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buildContent());
        dialog.setCancelable(true);
        // Shutting the executor down on any dismissal interrupts a running fetch, and results that
        // arrive later are dropped by applyChannels' isShowing check.
        dialog.setOnDismissListener(d -> network.shutdownNow());
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With the dim amount at zero, FLAG_DIM_BEHIND leaves the player behind the panel
            // undarkened.
            window.setDimAmount(0f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Worked example at density 2: a 1920 px screen gives round(1228.8) = 1229, which is
            // above dp(340) = 680 and so stays 1229; an 800 px screen gives 512, raised to 680; a
            // 600 px screen is raised to 680 and then capped at 600.
            int width = Math.round(screenWidth * 0.64f);
            width = Math.min(screenWidth, Math.max(dp(340), width));
            window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Loading starts only after show(), so the dialog is already showing when applyChannels
        // checks it.
        loadChannels();
    }

    private View buildContent() {
        FrameLayout root = new FrameLayout(activity);
        // Left-to-right layout is forced so that channels always sit on the left and servers on
        // the right, even under a right-to-left locale.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        root.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout columns = new LinearLayout(activity);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        columns.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        columns.setWeightSum(10f);

        LinearLayout channelPanel = createPanel("القنوات", "#26070B12");
        channelList = new ListView(activity);
        setupList(channelList);
        channelList.setVerticalScrollBarEnabled(false);
        channelPanel.addView(channelList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        serverPanel = createPanel("السيرفرات والجودات", "#30090E16");
        // Index 0 is the title TextView, because createPanel adds it before anything else.
        serverTitle = (TextView) serverPanel.getChildAt(0);
        serverTitle.setMaxLines(2);
        serverTitle.setTextSize(13f);
        serverList = new ListView(activity);
        setupList(serverList);
        // Server rows never take focus, so the list's own selector marks the D-pad row.
        serverList.setSelector(rowBackground(false, true));
        serverList.setVerticalScrollBarEnabled(false);
        serverPanel.addView(serverList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // INVISIBLE rather than GONE keeps the panel's 5.3 weight reserved, so the channel column
        // does not widen while no channel is selected.
        serverPanel.setVisibility(View.INVISIBLE);

        // The weights split the 10-part sum 4.7 to 5.3 between the channel and server columns.
        LinearLayout.LayoutParams channelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4.7f);
        LinearLayout.LayoutParams serverLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5.3f);
        columns.addView(channelPanel, channelLp);
        columns.addView(serverPanel, serverLp);
        root.addView(columns, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = text("✕", 22, true, Color.WHITE);
        close.setGravity(Gravity.CENTER);
        close.setFocusable(true);
        close.setClickable(true);
        close.setContentDescription("إغلاق قائمة القنوات");
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(v -> dismiss());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.TOP | Gravity.LEFT);
        closeLp.setMargins(dp(12), dp(10), 0, 0);
        root.addView(close, closeLp);

        if (allowRemove) {
            TextView removeButton = text("إزالة", 12, true, Color.WHITE);
            removeButton.setGravity(Gravity.CENTER);
            removeButton.setFocusable(true);
            removeButton.setClickable(true);
            removeButton.setBackground(roundRect("#995A2028", 18));
            // The dialog closes first and the removal callback runs afterwards, the same order
            // selectServer uses.
            removeButton.setOnClickListener(v -> {
                dismiss();
                if (listener != null) listener.onRemoveCurrent();
            });
            FrameLayout.LayoutParams removeLp = new FrameLayout.LayoutParams(dp(72), dp(38), Gravity.BOTTOM | Gravity.LEFT);
            removeLp.setMargins(dp(12), 0, 0, dp(14));
            root.addView(removeButton, removeLp);
        }

        loading = new ProgressBar(activity);
        FrameLayout.LayoutParams loadingLp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER);
        root.addView(loading, loadingLp);

        hint = text("جاري تحميل قنوات " + category + "...", 12, false, Color.parseColor("#C9D1DF"));
        hint.setGravity(Gravity.CENTER);
        hint.setBackground(roundRect("#30070B11", 14));
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hintLp.setMargins(dp(16), 0, dp(16), dp(12));
        root.addView(hint, hintLp);

        // A tap selects the channel and moves focus to its servers; D-pad movement
        // (onItemSelected) only previews the servers and leaves focus on the channel list.
        channelList.setOnItemClickListener((parent, view, position, id) -> selectChannel(position, true));
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < channels.size()) selectChannel(position, false);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        serverList.setOnItemClickListener((parent, view, position, id) -> selectServer(position));
        ArabicFont.apply(root);
        return root;
    }

    /**
     * The title is always the panel's first child at 48dp tall, and callers add their list below
     * it with weight 1 so the list fills the rest.
     */
    private LinearLayout createPanel(String title, String background) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(8), dp(8), dp(8), dp(8));
        panel.setBackground(new ColorDrawable(Color.parseColor(background)));
        TextView titleView = text(title, 15, true, Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(1);
        panel.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        return panel;
    }

    /**
     * The transparent selector leaves row highlighting to rowBackground; the server list then
     * swaps in its own selector.
     */
    private void setupList(ListView list) {
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(dp(4));
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setFocusable(true);
        list.setFocusableInTouchMode(true);
        list.setClipToPadding(false);
        list.setPadding(dp(5), dp(6), dp(5), dp(18));
    }

    // Channels passed in the intent are used first; the server is only asked when they are missing or unusable.
    private void loadChannels() {
        String fromIntent = "";
        try {
            // getStringExtra can return null, which the check below treats the same as an empty
            // extra; any failure while reading the intent is ignored.
            if (activity.getIntent() != null) fromIntent = activity.getIntent().getStringExtra("category_channels");
        } catch (Throwable ignored) { }
        if (fromIntent != null && !fromIntent.trim().isEmpty()) {
            setLoading(true, "جاري تجهيز قنوات القسم...");
            String raw = fromIntent;
            // Parsing runs off the main thread. An empty result or a parse failure falls back to
            // fetchChannels, posted to the main thread, which queues its request behind this
            // finished task on the same executor.
            network.execute(() -> {
                try {
                    List<ChannelItem> parsed = parseChannels(raw);
                    if (parsed != null && !parsed.isEmpty()) main.post(() -> applyChannels(parsed));
                    else main.post(this::fetchChannels);
                } catch (Throwable ignored) {
                    main.post(this::fetchChannels);
                }
            });
            return;
        }
        fetchChannels();
    }

    private void fetchChannels() {
        // After dismissal the executor rejects new tasks, so this guard keeps a posted fallback
        // from submitting to it.
        if (network.isShutdown()) return;
        setLoading(true, "جاري تحميل قنوات القسم...");
        network.execute(() -> {
            try {
                String postData = "category=" + URLEncoder.encode(category, "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(AkoV4Codec.withPass(CHANNELS_URL)).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");
                AkoV3Auth.applyIfApi(connection, CHANNELS_URL);
                byte[] bytes = postData.getBytes(StandardCharsets.UTF_8);
                // The declared length must equal the byte count written below, so it is taken from
                // the UTF-8 bytes rather than the string length.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
                int code = connection.getResponseCode();
                // A non-2xx body is still read and parsed; if it is not a JSON array, the
                // JSONArray constructor throws and the catch shows the error text.
                InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
                // A null stream reads as an empty string, which parses as an empty list, so
                // applyChannels shows the no-channels hint.
                String raw = readAll(stream);
                connection.disconnect();
                List<ChannelItem> parsed = parseChannels(raw);
                main.post(() -> applyChannels(parsed));
            } catch (Throwable ignored) {
                main.post(() -> showError("تعذر تحميل القنوات. تحقق من الإنترنت ثم حاول مرة أخرى."));
            }
        });
    }

    /**
     * Expects a top-level JSON array, and blank input counts as an empty one. Elements that are
     * not objects are skipped, servers without a URL are dropped, and channels left with no
     * servers are omitted, so every returned channel has at least one server. A malformed links
     * string throws and aborts the whole parse.
     */
    private List<ChannelItem> parseChannels(String raw) throws Exception {
        JSONArray array = new JSONArray(raw == null || raw.trim().isEmpty() ? "[]" : raw);
        List<ChannelItem> output = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) continue;
            ChannelItem channel = new ChannelItem();
            channel.name = first(object, "name", "title", "channel_name");
            // The fallback number is the 1-based index in the raw array, so skipped elements still
            // count: an unnamed third element is numbered 3 even if the first element was not an
            // object.
            if (channel.name.isEmpty()) channel.name = "قناة " + (i + 1);
            channel.logo = first(object, "photo", "channel_logo", "image");
            channel.showBrandLogo = truthy(object.opt("show_channel_logo"));
            Object linksObject = object.opt("links");
            JSONArray links = null;
            // links may be a real array or a string holding one; the string form is parsed again
            // here.
            if (linksObject instanceof JSONArray) links = (JSONArray) linksObject;
            else if (linksObject != null) {
                String linksRaw = String.valueOf(linksObject).trim();
                if (!linksRaw.isEmpty()) links = new JSONArray(linksRaw);
            }
            if (links == null) links = new JSONArray();
            for (int j = 0; j < links.length(); j++) {
                JSONObject serverObject = links.optJSONObject(j);
                if (serverObject == null) continue;
                String url = first(serverObject, "link", "url", "url_channel", "stream_url");
                if (url.isEmpty()) continue;
                ServerItem server = new ServerItem();
                server.label = first(serverObject, "name", "name_server", "quality", "title");
                // Worked example: links of [{"url":"u"},{"name":"HD"}] yields one server from the
                // first entry, labelled with the fallback number 1; the second entry has no URL
                // and is skipped.
                if (server.label.isEmpty()) server.label = "سيرفر " + (j + 1);
                server.channel = fromServer(channel, serverObject, url);
                // The chosen label travels with the channel, so the listener can tell which server
                // was picked.
                server.channel.serverName = server.label;
                channel.servers.add(server);
            }
            if (!channel.servers.isEmpty()) output.add(channel);
        }
        return output;
    }

    /**
     * Builds a separate Channel for each server. Name, logo and brand flag are copied from the
     * parent channel, and playback details come from the server entry's own keys.
     */
    private RecentChannelsStore.Channel fromServer(ChannelItem channel, JSONObject server, String url) {
        RecentChannelsStore.Channel item = new RecentChannelsStore.Channel();
        item.name = channel.name;
        item.url = url;
        item.logo = channel.logo;
        item.showBrandLogo = channel.showBrandLogo;
        // player falls back to "1" when blank; unlike first, valueOr does not treat the literal
        // text null as blank.
        item.player = valueOr(server, "player", "1");
        item.userAgent = first(server, "user_agent", "userAgent", "useragent");
        item.referer = first(server, "referer");
        item.origin = first(server, "origin");
        item.cookie = first(server, "cookie");
        item.headers = first(server, "headers", "http_headers");
        item.authentication = first(server, "authentication");
        item.drm = first(server, "drm", "drm_key");
        item.findM3u8 = first(server, "find_m3u8");
        item.mimeType = first(server, "mime_type", "mimeType");
        String force = first(server, "force_progressive");
        // Only "1" or "true" in any case enables this, so "TRUE" gives true while "yes" gives
        // false, which is stricter than truthy.
        item.forceProgressive = "1".equals(force) || "true".equalsIgnoreCase(force);
        return item;
    }

    /**
     * Results that arrive after dismissal are discarded. A new adapter is installed on each call,
     * the first channel is selected without moving focus to the servers, and the focus request is
     * posted so it runs after the list lays out.
     */
    private void applyChannels(List<ChannelItem> items) {
        if (dialog == null || !dialog.isShowing()) return;
        channels.clear();
        if (items != null) channels.addAll(items);
        setLoading(false, channels.isEmpty() ? "لا توجد قنوات متاحة في هذا القسم" : "");
        if (hint != null) hint.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
        channelList.setAdapter(new ChannelAdapter());
        if (!channels.isEmpty()) {
            selectedChannel = 0;
            selectChannel(0, false);
            channelList.setSelection(0);
            channelList.post(() -> channelList.requestFocus());
        } else {
            serverPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies the channel's servers into the shared list before a new ServerAdapter reads it, and
     * refreshes the channel adapter so the highlight moves to the new row. Focus moves to the
     * servers only for a tap, and only when there is a server to land on.
     */
    private void selectChannel(int position, boolean focusServers) {
        if (position < 0 || position >= channels.size()) return;
        selectedChannel = position;
        servers.clear();
        servers.addAll(channels.get(position).servers);
        serverTitle.setText(channels.get(position).name + "\nاختر السيرفر أو الجودة");
        serverList.setAdapter(new ServerAdapter());
        serverPanel.setVisibility(View.VISIBLE);
        if (hint != null) hint.setVisibility(View.GONE);
        if (channelList.getAdapter() instanceof BaseAdapter) ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
        if (focusServers && !servers.isEmpty()) serverList.post(() -> serverList.requestFocus());
    }

    private void selectServer(int position) {
        if (position < 0 || position >= servers.size()) return;
        // The value is read before dismiss, because dismissing also shuts down the executor; the
        // listener then gets it with the dialog already closed.
        RecentChannelsStore.Channel value = servers.get(position).channel;
        dismiss();
        if (listener != null) listener.onServerSelected(value);
    }

    /**
     * A null text leaves the hint unchanged, while an empty string clears it; hint visibility is
     * left to the callers.
     */
    private void setLoading(boolean show, String text) {
        if (loading != null) loading.setVisibility(show ? View.VISIBLE : View.GONE);
        if (hint != null && text != null) hint.setText(text);
    }

    /**
     * Empty adapters are installed so that stale channel and server rows disappear together with
     * the lists' contents.
     */
    private void showError(String text) {
        setLoading(false, text);
        channels.clear();
        servers.clear();
        serverPanel.setVisibility(View.INVISIBLE);
        if (channelList != null) channelList.setAdapter(new ChannelAdapter());
        if (serverList != null) serverList.setAdapter(new ServerAdapter());
    }

    private void dismiss() {
        // Dismisses only a dialog that is still showing, and any exception thrown while dismissing
        // is swallowed.
        try { if (dialog != null && dialog.isShowing()) dialog.dismiss(); } catch (Throwable ignored) { }
    }

    private TextView text(String value, int sp, boolean bold, int color) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextColor(color);
        textView.setTextSize(sp);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setPadding(dp(10), dp(5), dp(10), dp(5));
        textView.setTypeface(bold ? ArabicFont.bold(activity) : ArabicFont.normal(activity));
        // FIRST_STRONG_RTL takes the direction from the first strong character and falls back to
        // right-to-left.
        textView.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        return textView;
    }

    private GradientDrawable roundRect(String color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Focus wins over selection. The stroke width for a plain row is dp(0), which dp raises to 1,
     * so every row gets at least a 1 px outline.
     */
    private GradientDrawable rowBackground(boolean selected, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(focused ? "#4039DBBF" : selected ? "#2429A58F" : "#10000000"));
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(focused ? 2 : (selected ? 1 : 0)), Color.parseColor(focused ? "#39DBBF" : "#446E7C8C"));
        return drawable;
    }

    private int dp(int value) {
        // Results are rounded and never below 1: at density 2.75, dp(5) = round(13.75) = 14 and
        // dp(0) = 1.
        return Math.max(1, Math.round(value * activity.getResources().getDisplayMetrics().density));
    }

    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }

    /**
     * Returns the trimmed value of the first key whose value is neither blank nor the text null in
     * any case; optString turns numbers into text. For example {"name":" null ","title":" News "}
     * gives "News".
     */
    private static String first(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            String value = object.optString(key, "");
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) return value.trim();
        }
        return "";
    }

    /**
     * Booleans are returned as they are, numbers count when intValue is non-zero (so 0.5 is
     * false), and text counts only for 1, true, yes, on or enabled after trimming and
     * lower-casing.
     */
    private static boolean truthy(Object value) {
        if (value == null || value == JSONObject.NULL) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String text = String.valueOf(value).trim().toLowerCase(Locale.US);
        return text.equals("1") || text.equals("true") || text.equals("yes") || text.equals("on") || text.equals("enabled");
    }

    private static String valueOr(JSONObject object, String key, String fallback) {
        String value = object == null ? "" : object.optString(key, "");
        return value != null && !value.trim().isEmpty() ? value.trim() : fallback;
    }

    /**
     * Every item that parseChannels returns has at least one server.
     */
    private static final class ChannelItem {
        String name = "";
        String logo = "";
        boolean showBrandLogo = false;
        final List<ServerItem> servers = new ArrayList<>();
    }

    private static final class ServerItem {
        String label = "";
        RecentChannelsStore.Channel channel;
    }

    private static final class ChannelRowHolder {
        ImageView logo;
        TextView name;
    }

    /**
     * Reads the shared channels list directly, and row ids are simply positions.
     */
    private final class ChannelAdapter extends BaseAdapter {
        @Override public int getCount() { return channels.size(); }
        @Override public Object getItem(int position) { return channels.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout row;
            ChannelRowHolder holder;
            // A recycled view is reused only if this adapter built it, which it recognises by the
            // holder in its tag.
            if (convertView instanceof FrameLayout && convertView.getTag() instanceof ChannelRowHolder) {
                row = (FrameLayout) convertView;
                holder = (ChannelRowHolder) convertView.getTag();
            } else {
                row = new FrameLayout(activity);
                row.setPadding(dp(6), dp(4), dp(6), dp(4));
                // Rows neither take focus nor handle clicks themselves, and with descendants
                // blocked, taps and D-pad selection reach the ListView's own listeners.
                row.setFocusable(false);
                row.setClickable(false);
                row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.HORIZONTAL);
                content.setGravity(Gravity.CENTER_VERTICAL);
                content.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                content.setPadding(dp(6), 0, dp(8), 0);
                holder = new ChannelRowHolder();
                holder.logo = new ImageView(activity);
                holder.logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.logo.setAdjustViewBounds(true);
                content.addView(holder.logo, new LinearLayout.LayoutParams(dp(46), dp(46)));

                holder.name = text("", 12, true, Color.WHITE);
                holder.name.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                holder.name.setTextDirection(View.TEXT_DIRECTION_RTL);
                holder.name.setMaxLines(2);
                holder.name.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, dp(50), 1f);
                textLp.setMargins(dp(8), 0, 0, 0);
                content.addView(holder.name, textLp);
                row.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                row.setTag(holder);
            }

            ChannelItem item = channels.get(position);
            boolean selected = position == selectedChannel;
            row.setMinimumHeight(dp(62));
            // The background is recomputed on every bind, so notifyDataSetChanged from
            // selectChannel repaints the old and new selected rows.
            row.setBackground(rowBackground(selected, row.hasFocus()));
            row.setContentDescription(item.name);
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            String visibleName = item.name == null ? "" : item.name.trim();
            if (visibleName.isEmpty()) visibleName = "قناة";
            holder.name.setText(visibleName);
            row.setOnFocusChangeListener((view, hasFocus) -> {
                // The position is looked up from the view instead of captured, because recycled
                // rows are rebound to other positions.
                int adapterPosition = channelList == null ? -1 : channelList.getPositionForView(view);
                view.setBackground(rowBackground(adapterPosition == selectedChannel, hasFocus));
            });

            // Clearing the previous Glide request keeps a late logo load for an earlier channel
            // from landing in this reused row.
            Glide.with(activity).clear(holder.logo);
            holder.logo.setImageDrawable(null);
            if (item.logo == null || item.logo.trim().isEmpty()) {
                // INVISIBLE keeps the 46dp logo slot, so names stay aligned whether or not a logo
                // exists.
                holder.logo.setVisibility(View.INVISIBLE);
            } else {
                holder.logo.setVisibility(View.VISIBLE);
                Glide.with(activity)
                    .load(item.logo.trim())
                    .fitCenter()
                    .placeholder(new ColorDrawable(Color.TRANSPARENT))
                    .error(new ColorDrawable(Color.TRANSPARENT))
                    .into(holder.logo);
            }
            return row;
        }
    }

    /**
     * Rows are not focusable, so the selector set on the server list draws the D-pad highlight
     * over the plain row background.
     */
    private final class ServerAdapter extends BaseAdapter {
        @Override public int getCount() { return servers.size(); }
        @Override public Object getItem(int position) { return servers.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : text("", 12, true, Color.WHITE);
            ServerItem item = servers.get(position);
            // fromServer always sets a non-blank player, so parsed servers always show the suffix:
            // label HD with player 2 reads "HD   P2".
            String player = item.channel == null || item.channel.player == null || item.channel.player.isEmpty() ? "" : "   P" + item.channel.player;
            view.setText(item.label + player);
            view.setMinHeight(dp(52));
            view.setGravity(Gravity.CENTER);
            view.setFocusable(false);
            view.setClickable(false);
            view.setBackground(rowBackground(false, view.hasFocus()));
            view.setOnFocusChangeListener((v, hasFocus) -> v.setBackground(rowBackground(false, hasFocus)));
            return view;
        }
    }
}
