/*
 * Turns the host activity into a grid of up to four tiles, each running its own embedded
 * PlayActivity through a LocalActivityManager. The constructor reads the channel list from the
 * launching intent. start() then builds the grid, registers a receiver for tile actions and starts
 * one child per visible tile. The host must forward its onResume, onPause and onStop to this
 * controller, and must call release() once, because those calls drive the children's lifecycle and
 * playback. The fields activeAudioIndex and visibleCount decide which child has audio and which
 * tile indexes are valid. Removing a tile rebuilds every child in place, while picking a channel
 * in the browser relaunches the whole screen through ExternalLaunchActivity.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Multi-view controller for PlayActivity.
 *
 * Shows up to four tiles in a grid; each tile hosts its own embedded
 * PlayActivity through a LocalActivityManager. All tiles stay open, but only
 * the active tile has audio enabled. Tapping or focusing a tile makes it the
 * active one.
 */
@SuppressWarnings("deprecation")
public final class PlayMultiViewController {
    /**
     * Extra that carries a child's session id in the form "tile_" plus its tile index;
     * buildSinglePlayerIntent writes it and indexForSession parses it back.
     */
    public static final String EXTRA_SESSION_ID = "embedded_session_id";

    /**
     * Actions handled by the receiver from registerChildReceiver; the select, add and remove
     * actions find their tile through EXTRA_SESSION_ID, and the channel-list action is accepted
     * but does nothing.
     */
    public static final String ACTION_SELECT_TILE =
        "com.caldetix.pro.action.SELECT_EMBEDDED_TILE";
    public static final String ACTION_ADD_CHANNEL =
        "com.caldetix.pro.action.ADD_EMBEDDED_CHANNEL";
    public static final String ACTION_CHANNEL_LIST =
        "com.caldetix.pro.action.OPEN_EMBEDDED_CHANNEL_LIST";
    public static final String ACTION_REMOVE_TILE =
        "com.caldetix.pro.action.REMOVE_EMBEDDED_TILE";
    public static final String ACTION_BACK =
        "com.caldetix.pro.action.EMBEDDED_BACK";

    /**
     * The grid has two rows of two and every per-tile array is sized to it; the remote multiview
     * maximum can lower the number of tiles in use further but cannot raise it.
     */
    private static final int MAX_TILES = 4;

    private final Activity activity;
    /**
     * True between onResume and onPause; removeChannelAt reads it to decide whether a freshly
     * created manager must be resumed.
     */
    private boolean hostResumed;
    /**
     * Captured once at construction; later read for the source category and copied wholesale when
     * relaunching.
     */
    private final Intent sourceIntent;
    /**
     * Tile i plays channels.get(i); the list may hold more entries than visibleCount, and the
     * extra ones are not started.
     */
    private final List<RecentChannelsStore.Channel> channels = new ArrayList<>();
    private final FrameLayout[] tiles = new FrameLayout[MAX_TILES];
    /**
     * Slots stay null when a child failed to start or is not a PlayActivity, so every loop over
     * them checks for null.
     */
    private final PlayActivity[] childPlayers = new PlayActivity[MAX_TILES];
    /**
     * Ids and intents are kept per tile so makeChildCurrent can ask the manager for the same child
     * again.
     */
    private final String[] childIds = new String[MAX_TILES];
    private final Intent[] childIntents = new Intent[MAX_TILES];
    /**
     * Posts the delayed start and resume work; release() clears every pending callback so none
     * runs on a torn-down grid.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LinearLayout rootRows;
    private LinearLayout topRow;
    private LinearLayout bottomRow;
    private LocalActivityManager localActivityManager;
    private BroadcastReceiver childReceiver;
    /**
     * Number of tiles actually started; it bounds every child loop and limits which session ids
     * are accepted.
     */
    private int visibleCount;
    /**
     * Index of the only tile whose child has audio and the add-channel button.
     */
    private int activeAudioIndex;
    private boolean receiverRegistered;
    private boolean created;
    private boolean released;

    /**
     * A child PlayActivity is marked with ako_embedded_player, so it is rejected first and never
     * builds a grid of its own. The flag is checked both as a boolean and as the string "1",
     * because getBooleanExtra returns false for a String extra. Failing both, more than one
     * channel in the intent is enough.
     */
    public static boolean shouldHandle(Intent intent) {
        if (intent == null) return false;
        if (intent.getBooleanExtra("ako_embedded_player", false)) return false;
        if (intent.getBooleanExtra("open_multiview", false)) return true;
        if ("1".equals(intent.getStringExtra("open_multiview"))) return true;
        return RecentChannelsStore.getChannelsFromIntent(intent).size() > 1;
    }

    public PlayMultiViewController(Activity activity) {
        this.activity = activity;
        this.sourceIntent = activity == null ? null : activity.getIntent();
        if (activity != null) {
            // Falls back to a single channel built from the plain extras; if that also yields
            // nothing, start() finishes the activity.
            channels.addAll(RecentChannelsStore.getChannelsFromIntent(sourceIntent));
            if (channels.isEmpty()) {
                RecentChannelsStore.Channel channel =
                    RecentChannelsStore.singleFromIntent(activity, sourceIntent);
                if (channel != null) channels.add(channel);
            }
        }
    }

    /**
     * Order matters here. The tiles must exist before createChildren, since startOriginalPlayer
     * skips a null tile. Released is reset so the delayed callbacks can run again.
     */
    public void start() {
        if (activity == null || channels.isEmpty()) {
            if (activity != null) activity.finish();
            return;
        }
        released = false;
        applyFullscreen();
        buildGrid();
        registerChildReceiver();
        createChildren();
    }

    private void createChildren() {
        // For example, 5 channels with a remote maximum of 3 gives min(min(5, 4), 3) = 3 tiles. A
        // remote maximum of 0 gives 0, and the activity finishes.
        visibleCount = Math.min(Math.min(channels.size(), MAX_TILES),
            AkoV2RemoteConfig.getMultiviewMax(activity));
        if (visibleCount <= 0) {
            activity.finish();
            return;
        }

        // Passing false for single mode keeps every started child alive side by side;
        // dispatchCreate(null) starts the manager without saved state.
        localActivityManager = new LocalActivityManager(activity, false);
        localActivityManager.dispatchCreate(null);
        created = true;
        updateGridVisibility();

        // While this loop runs, activeAudioIndex still holds its previous value (0 on first
        // start), so that tile gets the wide border and audio at creation.
        for (int i = 0; i < visibleCount; i++) {
            startOriginalPlayer(i, channels.get(i));
        }

        activeAudioIndex = 0;
        // After 350 ms, unless released, the code resumes every started child and gives tile 0
        // audio without showing its controller. Requesting focus on tile 0 can then fire its focus
        // listener, which selects it again with the controller shown.
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (released) return;
                for (int i = 0; i < visibleCount; i++) {
                    PlayActivity player = childPlayers[i];
                    if (player != null) player.resumeEmbeddedPlayback();
                }
                setActiveAudio(0, false);
                if (tiles[0] != null) tiles[0].requestFocus();
            }
        }, 350L);
    }

    /** One tile = exactly one original PlayActivity instance. */
    private void startOriginalPlayer(final int index, RecentChannelsStore.Channel channel) {
        // Returns without touching anything when the grid or the manager is missing, which leaves
        // this tile's player slot null.
        FrameLayout tile = tiles[index];
        if (tile == null || localActivityManager == null) return;

        // Clears any earlier decor view or error label so the tile holds only this child.
        tile.removeAllViews();
        tile.setBackground(makeBorder(index == activeAudioIndex));
        // The id depends only on the index, so a rebuild reuses the same ids and makeChildCurrent
        // can look the child up again.
        final String childId = "ako_original_player_" + index;
        childIds[index] = childId;
        Intent intent = buildSinglePlayerIntent(index, channel);
        childIntents[index] = intent;
        try {
            Window wrapper = localActivityManager.startActivity(childId, intent);
            if (wrapper == null) {
                showTileError(tile, "تعذر إنشاء المشغل");
                return;
            }
            View root = wrapper.getDecorView();
            // A view can have only one parent, so the decor view is detached from wherever the
            // manager put it; otherwise addView would throw IllegalStateException.
            ViewParent oldParent = root.getParent();
            if (oldParent instanceof ViewGroup) ((ViewGroup) oldParent).removeView(root);
            tile.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

            Activity child = localActivityManager.getActivity(childId);
            // If the started activity is not a PlayActivity, an error label replaces its decor
            // view and the slot stays null, so audio and playback calls skip this tile.
            if (child instanceof PlayActivity) {
                childPlayers[index] = (PlayActivity) child;
                childPlayers[index].setEmbeddedAudioEnabled(index == activeAudioIndex);
                childPlayers[index].setEmbeddedAddChannelVisible(index == activeAudioIndex);
                childPlayers[index].setEmbeddedChannelListVisible(false);
            } else {
                showTileError(tile, "تعذر بدء المشغل الأصلي");
            }

            // Touch, focus and D-pad center or Enter all select this tile. The key listener
            // returns false, so the key event still goes on to the tile's normal handling.
            tile.setFocusable(true);
            tile.setFocusableInTouchMode(true);
            tile.setClickable(true);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setActiveAudio(index, true); }
            });
            tile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) setActiveAudio(index, true);
                }
            });
            tile.setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                        setActiveAudio(index, true);
                    }
                    return false;
                }
            });
        } catch (Throwable error) {
            showTileError(tile, "تعذر تشغيل المشغل الأصلي");
        }
    }

    /**
     * The embedded marker makes shouldHandle reject this intent. The child is forced out of
     * multiview and its channel list is dropped, so it plays exactly the one channel set by
     * putChannelExtras.
     */
    private Intent buildSinglePlayerIntent(int index, RecentChannelsStore.Channel channel) {
        Intent intent = new Intent(activity, PlayActivity.class);
        intent.putExtra("ako_embedded_player", true);
        intent.putExtra(EXTRA_SESSION_ID, "tile_" + index);
        intent.putExtra("open_multiview", false);
        intent.removeExtra("multiview_channels");

        // Embedded children never request ads themselves.
        intent.putExtra("ads_bootstrap_done", true);
        intent.putExtra("ads_can_request", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putChannelExtras(intent, channel);
        return intent;
    }

    /**
     * Writes the same value under several alias keys. Strings are trimmed and null becomes "", so
     * " x " is stored as "x". A blank player becomes "1", booleans become "1"/"0" or "yes"/"no",
     * type is always blank, and the category comes from the source intent.
     */
    private void putChannelExtras(Intent intent, RecentChannelsStore.Channel channel) {
        if (intent == null || channel == null) return;
        String url = safe(channel.url);
        String name = safe(channel.name);
        intent.putExtra("url", url);
        intent.putExtra("link", url);
        intent.putExtra("url_channel", url);
        intent.putExtra("stream_url", url);
        intent.putExtra("name", name);
        intent.putExtra("server_name", safe(channel.serverName));
        intent.putExtra("name_server", safe(channel.serverName));
        intent.putExtra("channel_name", name);
        intent.putExtra("title", name);
        intent.putExtra("player", empty(channel.player) ? "1" : channel.player);
        intent.putExtra("userAgent", safe(channel.userAgent));
        intent.putExtra("useragent", safe(channel.userAgent));
        intent.putExtra("user_agent", safe(channel.userAgent));
        intent.putExtra("referer", safe(channel.referer));
        intent.putExtra("origin", safe(channel.origin));
        intent.putExtra("cookie", safe(channel.cookie));
        intent.putExtra("headers", safe(channel.headers));
        intent.putExtra("http_headers", safe(channel.headers));
        intent.putExtra("authentication", safe(channel.authentication));
        intent.putExtra("drm", safe(channel.drm));
        intent.putExtra("drm_key", safe(channel.drm));
        intent.putExtra("find_m3u8", safe(channel.findM3u8));
        intent.putExtra("mime_type", safe(channel.mimeType));
        intent.putExtra("mimeType", safe(channel.mimeType));
        intent.putExtra("force_progressive", channel.forceProgressive ? "1" : "0");
        intent.putExtra("channel_logo", safe(channel.logo));
        intent.putExtra("logo", channel.showBrandLogo ? "yes" : "no");
        intent.putExtra("show_channel_logo", channel.showBrandLogo ? "yes" : "no");
        intent.putExtra("type", "");
        intent.putExtra("source_category", first(sourceIntent,
            "source_category", "category", "name"));
    }

    /**
     * Replaces everything in the activity's content view. If the content view is not a ViewGroup,
     * no tiles are created and every later child start is skipped.
     */
    private void buildGrid() {
        View decor = activity.findViewById(android.R.id.content);
        if (!(decor instanceof ViewGroup)) return;
        ViewGroup content = (ViewGroup) decor;
        content.removeAllViews();

        rootRows = new LinearLayout(activity);
        rootRows.setOrientation(LinearLayout.VERTICAL);
        rootRows.setBackgroundColor(Color.BLACK);
        rootRows.setPadding(dp(1), dp(1), dp(1), dp(1));
        content.addView(rootRows, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        topRow = createRow();
        bottomRow = createRow();
        rootRows.addView(topRow, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        rootRows.addView(bottomRow, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Tiles 0 and 1 go in the top row and tiles 2 and 3 in the bottom row. Each has weight 1,
        // so the visible tiles in a row share its width equally.
        for (int i = 0; i < MAX_TILES; i++) {
            FrameLayout tile = new FrameLayout(activity);
            tile.setPadding(dp(1), dp(1), dp(1), dp(1));
            tile.setBackgroundColor(Color.BLACK);
            tiles[i] = tile;
            LinearLayout target = i < 2 ? topRow : bottomRow;
            target.addView(tile, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.BLACK);
        return row;
    }

    /**
     * With 1 tile, tile 0 fills the screen. With 2, they sit side by side and the bottom row is
     * hidden. With 3, tile 3 is gone, so tile 2 takes the whole bottom row.
     */
    private void updateGridVisibility() {
        if (topRow == null || bottomRow == null) return;
        if (visibleCount == 1) {
            bottomRow.setVisibility(View.GONE);
            tiles[0].setVisibility(View.VISIBLE);
            tiles[1].setVisibility(View.GONE);
        } else if (visibleCount == 2) {
            bottomRow.setVisibility(View.GONE);
            tiles[0].setVisibility(View.VISIBLE);
            tiles[1].setVisibility(View.VISIBLE);
        } else {
            bottomRow.setVisibility(View.VISIBLE);
            for (int i = 0; i < MAX_TILES; i++) {
                tiles[i].setVisibility(i < visibleCount ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void registerChildReceiver() {
        // Guards against registering twice. If registration throws, receiverRegistered stays
        // false, so release() does not try to unregister.
        if (receiverRegistered || activity == null) return;
        childReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                if (ACTION_SELECT_TILE.equals(action)) {
                    int index = indexForSession(intent.getStringExtra(EXTRA_SESSION_ID));
                    if (index >= 0) setActiveAudio(index, true);
                } else if (ACTION_ADD_CHANNEL.equals(action)) {
                    int index = indexForSession(intent.getStringExtra(EXTRA_SESSION_ID));
                    // Selects the sender's tile without showing its controller, then opens the
                    // picker with a copy of the list, so the picker cannot change channels
                    // directly.
                    if (index >= 0) setActiveAudio(index, false);
                    MultiViewBridge.openPicker(activity,
                        new ArrayList<RecentChannelsStore.Channel>(channels));
                } else if (ACTION_CHANNEL_LIST.equals(action)) {
                    // Registered but intentionally ignored.
                } else if (ACTION_REMOVE_TILE.equals(action)) {
                    int index = indexForSession(intent.getStringExtra(EXTRA_SESSION_ID));
                    if (index >= 0) removeChannelAt(index);
                } else if (ACTION_BACK.equals(action)) {
                    performBack();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SELECT_TILE);
        filter.addAction(ACTION_ADD_CHANNEL);
        filter.addAction(ACTION_CHANNEL_LIST);
        filter.addAction(ACTION_REMOVE_TILE);
        filter.addAction(ACTION_BACK);
        try {
            // On API 33 and later the receiver is registered as not exported, so it only gets
            // broadcasts sent from within this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(childReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(childReceiver, filter);
            }
            receiverRegistered = true;
        } catch (Throwable ignored) {}
    }

    /**
     * For example, "tile_2" gives substring "2", which is 2 and valid only when below
     * visibleCount. "tile_7" or "tile_x" gives -1, with the parse error caught.
     */
    private int indexForSession(String session) {
        if (session == null || !session.startsWith("tile_")) return -1;
        try {
            int index = Integer.parseInt(session.substring(5));
            return (index >= 0 && index < visibleCount) ? index : -1;
        } catch (Throwable ignored) { return -1; }
    }

    /**
     * Audio is active on only one child player, while all children remain
     * alive in the grid. Focus also moves this selection.
     */
    private void setActiveAudio(int index, boolean showTileButtons) {
        // makeChildCurrent runs first, so the active child's decor view is back in its tile and
        // its player reference is current before the loop. Every child is resumed, but only the
        // active one gets audio and the add button, and its controller is shown only when asked.
        if (index < 0 || index >= visibleCount) return;
        activeAudioIndex = index;
        makeChildCurrent(index);
        for (int i = 0; i < visibleCount; i++) {
            boolean active = i == index;
            FrameLayout tile = tiles[i];
            if (tile != null) tile.setBackground(makeBorder(active));
            PlayActivity player = childPlayers[i];
            if (player != null) {
                player.resumeEmbeddedPlayback();
                player.setEmbeddedAudioEnabled(active);
                player.setEmbeddedAddChannelVisible(active);
                player.setEmbeddedChannelListVisible(false);
                if (active && showTileButtons) player.showEmbeddedController();
            }
        }
    }

    /**
     * Makes the child current in the LocalActivityManager and re-attaches its
     * decor view to the tile if it is no longer attached there.
     */
    private void makeChildCurrent(int index) {
        // Does nothing after release or before the manager exists, and rejects indexes outside the
        // started tiles.
        if (released || localActivityManager == null) return;
        if (index < 0 || index >= visibleCount) return;
        String childId = childIds[index];
        Intent childIntent = childIntents[index];
        if (childId == null || childIntent == null) return;
        try {
            // Asks the manager again for the child under its stored id and intent. The decor view
            // is moved back only when it is not already in this tile, so a tile that already holds
            // it is left untouched.
            Window wrapper = localActivityManager.startActivity(childId, childIntent);
            if (wrapper != null && tiles[index] != null) {
                View root = wrapper.getDecorView();
                ViewParent parent = root.getParent();
                if (parent != tiles[index]) {
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(root);
                    }
                    tiles[index].removeAllViews();
                    tiles[index].addView(root, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            // Stores whichever PlayActivity the manager now reports for the id, so later audio
            // calls reach that instance.
            Activity active = localActivityManager.getActivity(childId);
            if (active instanceof PlayActivity) {
                childPlayers[index] = (PlayActivity) active;
            }
        } catch (Throwable ignored) {
            // Keep the current tile as it is.
        }
    }

    public void onResume() {
        // Full screen is reapplied even after release, because that step comes before the released
        // check.
        applyFullscreen();
        if (released) return;
        hostResumed = true;
        try { if (created && localActivityManager != null) localActivityManager.dispatchResume(); }
        catch (Throwable ignored) {}
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (released) return;
                for (int i = 0; i < visibleCount; i++) {
                    PlayActivity player = childPlayers[i];
                    if (player != null) player.resumeEmbeddedPlayback();
                }
                // Clamps the saved index to the started tiles. With 3 tiles and index 1 it stays
                // 1. With 0 tiles it becomes min(index, 0) = 0, which setActiveAudio then rejects.
                setActiveAudio(Math.min(activeAudioIndex, Math.max(0, visibleCount - 1)), false);
            }
        }, 100L);
    }

    public void onPause() {
        if (released) return;
        hostResumed = false;
        // Children pause their own playback before the manager is told. isFinishing() is passed on
        // so the children know whether the host is going away.
        for (int i = 0; i < visibleCount; i++) {
            PlayActivity player = childPlayers[i];
            if (player != null) player.pauseEmbeddedPlayback();
        }
        try { if (created && localActivityManager != null) localActivityManager.dispatchPause(activity.isFinishing()); }
        catch (Throwable ignored) {}
    }

    public void onStop() {
        if (released) return;
        for (int i = 0; i < visibleCount; i++) {
            PlayActivity player = childPlayers[i];
            if (player != null) player.pauseEmbeddedPlayback();
        }
        try { if (created && localActivityManager != null) localActivityManager.dispatchStop(); }
        catch (Throwable ignored) {}
    }

    public void release() {
        // Idempotent. Pending callbacks are removed first so no delayed resume touches the cleared
        // arrays. Tiles and the channel list are kept.
        if (released) return;
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
        try { if (created && localActivityManager != null) localActivityManager.dispatchDestroy(true); }
        catch (Throwable ignored) {}
        localActivityManager = null;
        created = false;
        for (int i = 0; i < MAX_TILES; i++) {
            childPlayers[i] = null;
            childIntents[i] = null;
            childIds[i] = null;
        }
        if (receiverRegistered && childReceiver != null) {
            try { activity.unregisterReceiver(childReceiver); } catch (Throwable ignored) {}
        }
        receiverRegistered = false;
        childReceiver = null;
    }

    private void performBack() {
        // Releases the children and receiver before finishing the host.
        if (released || activity == null) return;
        release();
        activity.finish();
    }

    public boolean handleBackPressed() {
        return false;
    }

    private void openChannelBrowser(final PlayerChannelBrowser.Mode mode) {
        // Needs a source category to open the browser and shows a toast when there is none. The
        // fourth argument is true only in REPLACE mode.
        if (released || activity == null || activity.isFinishing()) return;
        final String source = first(sourceIntent, "source_category", "category", "name");
        if (source.isEmpty()) {
            Toast.makeText(activity, "تعذر معرفة قسم القنوات المفتوح", Toast.LENGTH_LONG).show();
            return;
        }
        PlayerChannelBrowser.show(activity, source, mode,
            mode == PlayerChannelBrowser.Mode.REPLACE, new PlayerChannelBrowser.Listener() {
                @Override public void onServerSelected(RecentChannelsStore.Channel selected) {
                    if (selected == null || empty(selected.url)) return;
                    if (mode == PlayerChannelBrowser.Mode.ADD) {
                        // ADD mode allows at most min(4, remote maximum) channels and rejects a
                        // channel whose trimmed URL is already listed. REPLACE mode overwrites the
                        // active slot. Both then relaunch the screen.
                        int max = Math.min(MAX_TILES, AkoV2RemoteConfig.getMultiviewMax(activity));
                        if (channels.size() >= max) {
                            Toast.makeText(activity, "وصلت إلى الحد الأقصى: " + max + " قنوات", Toast.LENGTH_LONG).show();
                            return;
                        }
                        for (RecentChannelsStore.Channel old : channels) {
                            if (old != null && safe(old.url).equals(safe(selected.url))) {
                                Toast.makeText(activity, "هذه القناة موجودة بالفعل", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        channels.add(selected);
                    } else if (activeAudioIndex >= 0 && activeAudioIndex < channels.size()) {
                        channels.set(activeAudioIndex, selected);
                    } else {
                        return;
                    }
                    relaunchThroughExternalRouter();
                }

                @Override public void onRemoveCurrent() {
                    if (activeAudioIndex < 0 || activeAudioIndex >= channels.size()) return;
                    channels.remove(activeAudioIndex);
                    if (channels.isEmpty()) {
                        performBack();
                    } else {
                        // For example, with 3 channels and the last one active, removing it leaves
                        // 2, and the active index becomes min(2, 1) = 1.
                        activeAudioIndex = Math.min(activeAudioIndex, channels.size() - 1);
                        relaunchThroughExternalRouter();
                    }
                }
            });
    }

    private void removeChannelAt(int index) {
        // Checked against the channel list, while receiver callers have already limited index to
        // the started tiles.
        if (released || index < 0 || index >= channels.size()) return;
        channels.remove(index);
        if (channels.isEmpty()) {
            performBack();
            return;
        }
        // Tear down all children and rebuild the grid with the remaining channels.
        activeAudioIndex = Math.min(index, channels.size() - 1);
        // Every child is destroyed and restarted so tile positions match list positions again. A
        // channel beyond the old limit, such as a fifth one, moves into the grid.
        try {
            for (int i = 0; i < visibleCount; i++) {
                PlayActivity player = childPlayers[i];
                if (player != null) player.pauseEmbeddedPlayback();
            }
            if (created && localActivityManager != null) {
                localActivityManager.dispatchDestroy(true);
            }
        } catch (Throwable ignored) {}
        // Cleared even if destroy threw, so createChildren always builds a new manager.
        localActivityManager = null;
        created = false;
        for (int i = 0; i < MAX_TILES; i++) {
            childPlayers[i] = null;
            childIntents[i] = null;
            childIds[i] = null;
            if (tiles[i] != null) tiles[i].removeAllViews();
        }
        createChildren();
        // The new manager only saw dispatchCreate; a resumed host brings its children up to it.
        try { if (hostResumed && created && localActivityManager != null) localActivityManager.dispatchResume(); }
        catch (Throwable ignored) {}
    }

    private void relaunchThroughExternalRouter() {
        // Copies the launch extras, strips the embedded-session and ad-state keys, and sets the
        // new-channel ad flag. One channel gives a plain single-player launch. More than one gives
        // a JSON list of every channel with a URL, and the active channel fills the top-level
        // extras.
        if (released || activity == null || channels.isEmpty()) return;
        try {
            Intent relaunch = new Intent(activity, ExternalLaunchActivity.class);
            if (sourceIntent != null && sourceIntent.getExtras() != null) {
                // Carry over the extras of the intent that opened this Activity.
                relaunch.putExtras(sourceIntent.getExtras());
            }
            relaunch.removeExtra("skip_entry_interstitial");
            relaunch.removeExtra("ako_embedded_player");
            relaunch.removeExtra("embedded_session_id");
            relaunch.removeExtra("ads_bootstrap_done");
            relaunch.removeExtra("ads_can_request");
            relaunch.removeExtra("external_interstitial_preloaded");
            // Treat the relaunch as a new channel opening.
            relaunch.putExtra("force_new_channel_ad", true);
            relaunch.putExtra("source_category", first(sourceIntent,
                "source_category", "category", "name"));
            if (channels.size() == 1) {
                relaunch.putExtra("open_multiview", false);
                relaunch.removeExtra("multiview_channels");
                RecentChannelsStore.Channel single = channels.get(0);
                putChannelExtras(relaunch, single);
            } else {
                JSONArray array = new JSONArray();
                for (RecentChannelsStore.Channel channel : channels) {
                    if (channel != null && !empty(channel.url)) array.put(channel.toJson());
                }
                relaunch.putExtra("open_multiview", true);
                relaunch.putExtra("multiview_channels", array.toString());
                RecentChannelsStore.Channel active = channels.get(
                    Math.min(activeAudioIndex, channels.size() - 1));
                putChannelExtras(relaunch, active);
            }
            // The grid is released and the host finished only after startActivity succeeds. On any
            // exception a toast is shown and the grid stays running.
            activity.startActivity(relaunch);
            // Destroy this grid; the router takes over from here.
            release();
            activity.finish();
        } catch (Throwable error) {
            Toast.makeText(activity, "تعذر إعادة فتح المشغل", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps null to "" and trims, so a missing value and a blank value are stored the same way.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns the first key whose value is not blank, trimmed. For example, a blank
     * source_category with category " News " gives "News". An exception while reading one key
     * moves on to the next.
     */
    private static String first(Intent intent, String... keys) {
        if (intent == null) return "";
        for (String key : keys) {
            try {
                String value = intent.getStringExtra(key);
                if (value != null && !value.trim().isEmpty()) return value.trim();
            } catch (Throwable ignored) {}
        }
        return "";
    }

    public boolean isResolvingChannel() {
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void applyFullscreen() {
        if (activity == null) return;
        AkoWindowPolicy.hideSystemBars(activity);
        // Keeps the screen on while the grid is shown, and the system bars are hidden again on
        // each resume.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The active tile gets a 3 dp stroke in the first colour, other tiles 1 dp in the second. Both
     * have a black fill and 2 dp corners.
     */
    private GradientDrawable makeBorder(boolean active) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.BLACK);
        gd.setStroke(dp(active ? 3 : 1), Color.parseColor(active ? "#39DBBF" : "#242B36"));
        gd.setCornerRadius(dp(2));
        return gd;
    }

    private void showTileError(FrameLayout tile, String text) {
        // Removes any child decor view already attached, so the label is the tile's only content.
        tile.removeAllViews();
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(14f);
        tile.addView(label, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Rounds to pixels with a floor of 1. At density 2.0, dp(3) is 6. At density 0.75, dp(1)
     * rounds to 1.
     */
    private int dp(int value) {
        return Math.max(1, Math.round(value * activity.getResources().getDisplayMetrics().density));
    }
}
