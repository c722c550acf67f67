/*
 * Builds the multi-view launch list in steps. attachButton seeds it with the channel the current
 * intent describes. openPicker caps the list at the smaller of MAX_TILES and the remote config
 * value, and offers the recent channels that are not yet shown. relaunch writes the list plus the
 * pick into a JSON array extra. Nothing here keeps state between calls.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Entry points into the multi-view grid: a button over the WebView player, and the picker that
 * adds a recent channel to the channels already shown. A pick relaunches through
 * ExternalLaunchActivity, which opens the grid again with the longer list.
 */
public final class MultiViewBridge {
    /**
     * Hard ceiling that the remote value can lower but never raise.
     */
    private static final int MAX_TILES = 4;

    private MultiViewBridge() {}

    public static void attachButton(Activity activity, ViewGroup container) {
        if (activity == null || container == null) return;
        Button button = new Button(activity);
        button.setText("MultiView");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor("#CC1F6F63"));
        button.setOnClickListener(v -> {
            List<RecentChannelsStore.Channel> current = new ArrayList<>();
            // When the intent describes no channel the list stays empty, so the picker offers
            // every recent channel.
            RecentChannelsStore.Channel channel = RecentChannelsStore.singleFromIntent(activity, activity.getIntent());
            if (channel != null) current.add(channel);
            openPicker(activity, current);
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        container.addView(button, lp);
    }

    public static void openPicker(Activity activity, List<RecentChannelsStore.Channel> current) {
        if (activity == null || activity.isFinishing()) return;
        // A remote max of 6 gives 4 and a remote max of 2 gives 2; once current holds that many,
        // the toast reports the limit and no picker opens.
        int max = Math.min(MAX_TILES, AkoV2RemoteConfig.getMultiviewMax(activity));
        if (current.size() >= max) {
            Toast.makeText(activity, "وصلت إلى الحد الأقصى: " + max + " قنوات", Toast.LENGTH_LONG).show();
            return;
        }
        List<RecentChannelsStore.Channel> choices = new ArrayList<>();
        // Recent channels are matched against those shown by URL only, and null entries in current
        // are skipped.
        for (RecentChannelsStore.Channel recent : RecentChannelsStore.get(activity)) {
            boolean shown = false;
            for (RecentChannelsStore.Channel channel : current) {
                if (channel != null && recent.url.equals(channel.url)) shown = true;
            }
            if (!shown) choices.add(recent);
        }
        // Empty when every recent channel is already in the grid.
        if (choices.isEmpty()) {
            Toast.makeText(activity, "لا توجد قنوات أخرى للإضافة", Toast.LENGTH_LONG).show();
            return;
        }
        String[] names = new String[choices.size()];
        for (int i = 0; i < names.length; i++) names[i] = choices.get(i).name;
        new AlertDialog.Builder(activity)
                .setTitle("إضافة قناة")
                .setItems(names, (dialog, which) -> relaunch(activity, current, choices.get(which)))
                .show();
    }

    private static void relaunch(Activity activity, List<RecentChannelsStore.Channel> current, RecentChannelsStore.Channel picked) {
        try {
            // Null channels are dropped and the pick goes last, so the new tile follows the
            // existing ones. JSON errors and a failed startActivity both end in the toast.
            JSONArray array = new JSONArray();
            for (RecentChannelsStore.Channel channel : current) {
                if (channel != null) array.put(channel.toJson());
            }
            array.put(picked.toJson());
            Intent intent = new Intent(activity, ExternalLaunchActivity.class);
            intent.putExtra("open_multiview", true);
            intent.putExtra("multiview_channels", array.toString());
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "تعذر إعادة فتح المشغل", Toast.LENGTH_LONG).show();
        }
    }
}
