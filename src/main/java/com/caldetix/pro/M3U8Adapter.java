/*
 * Shows playlist entries as rounded, rippled rows with title, group and logo, and on tap starts an
 * activity that carries the entry's fields as Intent extras. The list passed to the constructor is
 * the live list: getItemCount and onBindViewHolder read it, and the title filter clears and
 * refills that same object, so the caller's list changes too. Filtering always reads a snapshot
 * copied at construction, so clearing the filter brings back every original entry. Which activity
 * opens, and which routing extras are added, depends on targetPlayer only when explicitTargetRoute
 * is true.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class M3U8Adapter extends RecyclerView.Adapter<M3U8Adapter.M3U8ViewHolder> implements Filterable {

    /**
     * The live list that rows are bound from; it is the caller's own object, and publishResults
     * rewrites it in place.
     */
    private final List<M3U8Entry> m3u8Entries;
    /**
     * Copy taken once in the constructor; entries added to the caller's list later are not seen by
     * the filter.
     */
    private final List<M3U8Entry> m3u8EntriesFull;
    /**
     * Never null or blank after construction; it falls back to "1".
     */
    private final String targetPlayer;
    /**
     * When false, a tap always opens LinkesActivity and no player routing extras are written.
     */
    private final boolean explicitTargetRoute;
    private final Bundle inheritedExtras;

    public M3U8Adapter(List<M3U8Entry> m3u8Entries) {
        // Defaults to player "1" without explicit routing, so taps open LinkesActivity.
        this(m3u8Entries, "1", false, null);
    }

    public M3U8Adapter(List<M3U8Entry> m3u8Entries, String targetPlayer, boolean explicitTargetRoute, Bundle inheritedExtras) {
        this.m3u8Entries = m3u8Entries;
        this.m3u8EntriesFull = new ArrayList<>(m3u8Entries);
        // Trims the value, so " 3 " becomes "3", while null or "   " becomes "" and then "1".
        String cleanTarget = targetPlayer == null ? "" : targetPlayer.trim();
        this.targetPlayer = cleanTarget.isEmpty() ? "1" : cleanTarget;
        this.explicitTargetRoute = explicitTargetRoute;
        // Keeps a private copy, so later changes to the caller's Bundle do not reach launched
        // intents.
        this.inheritedExtras = inheritedExtras == null ? new Bundle() : new Bundle(inheritedExtras);
    }
    @NonNull
    @Override
    public M3U8ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_m3u8_entry, parent, false);
        // Replaces the inflated params so rows fill the width; RecyclerView.LayoutParams extends
        // MarginLayoutParams, which the cast in onBindViewHolder relies on.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        view.setLayoutParams(lp);

        return new M3U8ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull M3U8ViewHolder holder, int position) {
        M3U8Entry entry = m3u8Entries.get(position);
        String title = "No Title";
        String groupTitle = "No Group Title";

        // Title and group fall back on their own: an entry with a title but no groupTitle shows
        // its title and "No Group Title".
        if (entry != null && entry.EXTINF != null) {
            title = (entry.EXTINF.title != null) ? entry.EXTINF.title : title;
            groupTitle = (entry.EXTINF.groupTitle != null) ? entry.EXTINF.groupTitle : groupTitle;
            holder.titleTextView.setText(title);
            holder.groupTitleTextView.setText(groupTitle);
            String logoUrl = entry.EXTINF.tvgLogo;
            if (logoUrl != null && !logoUrl.isEmpty()) {
                Glide.with(holder.itemView.getContext())
                        .load(logoUrl)
                        .placeholder(R.drawable.app_icon) // แสดงภาพ placeholder ขณะรอการโหลด
                        .error(R.drawable.app_icon)       // แสดงภาพ error เมื่อการโหลดล้มเหลว
                        .fallback(R.drawable.app_icon)    // แสดงภาพ fallback ถ้า URL ไม่ถูกต้อง
                        .into(holder.logoImageView);
            } else {
                // Rows are recycled, so the image is reset here; otherwise a logo from an earlier
                // entry would stay visible.
                holder.logoImageView.setImageResource(R.drawable.app_icon);
            }
        } else {
            holder.titleTextView.setText("No Title");
            holder.groupTitleTextView.setText("No Group Title");
            holder.logoImageView.setImageResource(R.drawable.app_icon);
        }
        if (entry != null && entry.KODIPROP != null) {
            // An empty or null license type shows as "-".
            String licenseType = !TextUtils.isEmpty(entry.KODIPROP.licenseType) ? entry.KODIPROP.licenseType : "-";
            holder.textType.setText(licenseType);
        } else {
            holder.textType.setText("-");
        }
        // Both views get text but are hidden on every bind.
        holder.textType.setVisibility(View.GONE);
        holder.urlTextView.setVisibility(View.GONE);
        String url = (entry != null && entry.url != null) ? entry.url : "No URL";
        holder.urlTextView.setText(url);
        int colorFXAdapter = Color.parseColor("#2C3442");
        int w = Color.parseColor("#f5f5f5");

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(colorFXAdapter);
        normal.setCornerRadius(18f);
        // The rounded dark rectangle is the ripple's content layer, and the light colour is drawn
        // over it when pressed.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(w), normal, null);
        holder.itemView.setBackground(ripple);
        // Transparent card and inner layout let the item's own ripple background show through.
        holder.cardview1.setCardBackgroundColor(Color.TRANSPARENT);
        holder.tv_layout.setBackgroundColor(Color.TRANSPARENT);
        // Margins are raw pixels, 12 on each side, set again on every bind.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        lp.setMargins(12,12,12,12);
        holder.itemView.setLayoutParams(lp);
        // A marquee only scrolls while the view is selected; -1 repeats it without limit.
        holder.titleTextView.setSelected(true);
        holder.titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        holder.titleTextView.setSingleLine(true);
        holder.titleTextView.setMarqueeRepeatLimit(-1);
        // A new listener replaces the old one on each bind, so it always captures the entry now at
        // this position.
        holder.itemView.setOnClickListener(v -> {
            // Routing: explicit false gives LinkesActivity; otherwise "3" gives PlayerActivity,
            // "10" gives ViewActivity, and anything else, including the default "1", gives
            // PlayActivity.
            Class<?> targetActivity = LinkesActivity.class;
            if (explicitTargetRoute) {
                if ("3".equals(targetPlayer)) {
                    targetActivity = PlayerActivity.class;
                } else if ("10".equals(targetPlayer)) {
                    targetActivity = ViewActivity.class;
                } else {
                    targetActivity = PlayActivity.class;
                }
            }
            Intent intent = new Intent(v.getContext(), targetActivity);
            // Any failure while copying inherited extras is ignored, and the launch goes ahead
            // without them.
            try {
                intent.putExtras(new Bundle(inheritedExtras));
            } catch (Throwable ignored) {
            }

            String safeTitle = "No Title";
            String safeGroupTitle = "No Group Title";
            String safeLogoUrl = "";

            if (entry.EXTINF != null) {
                safeTitle = (entry.EXTINF.title != null) ? entry.EXTINF.title : safeTitle;
                safeGroupTitle = (entry.EXTINF.groupTitle != null) ? entry.EXTINF.groupTitle : safeGroupTitle;
                safeLogoUrl = (entry.EXTINF.tvgLogo != null) ? entry.EXTINF.tvgLogo : safeLogoUrl;
            }

            // Drops these keys if the inherited extras held them, so they never pass through from
            // the parent screen unless set again below.
            for (String staleKey : new String[]{
                    "download_link",
                    "link_server",
                    "data",
                    "extra_key",
                    "open_multiview",
                    "force_player_13",
                    "legacy_player_13",
                    "skip_entry_interstitial"
            }) {
                intent.removeExtra(staleKey);
            }
            // The same title is written under four key names, and the logo URL below under six.
            intent.putExtra("title", safeTitle);
            intent.putExtra("name", safeTitle);
            intent.putExtra("name_server", safeTitle);
            intent.putExtra("channel_name", safeTitle);

            intent.putExtra("groupTitle", safeGroupTitle);

            intent.putExtra("tvgLogo", safeLogoUrl);
            intent.putExtra("channel_logo", safeLogoUrl);
            intent.putExtra("image_channel", safeLogoUrl);
            intent.putExtra("photo", safeLogoUrl);
            intent.putExtra("image", safeLogoUrl);
            intent.putExtra("audio_image", safeLogoUrl);

            if (entry.KODIPROP != null) {
                // Unlike the row text, an empty license type is sent as "" here; only null becomes
                // "-".
                intent.putExtra("licenseType", entry.KODIPROP.licenseType != null ? entry.KODIPROP.licenseType : "-");
            } else {
                intent.putExtra("licenseType", "-");
            }
            // A missing URL is sent as "" under both keys.
            intent.putExtra("url", entry.url != null ? entry.url : "");
            intent.putExtra("link", entry.url != null ? entry.url : "");

            if (explicitTargetRoute) {
                // Maps "2" to "drm" and passes other values through; for "13" the extras are
                // player "13" and parent "10+13".
                String playerType = "2".equals(targetPlayer) ? "drm" : targetPlayer;
                intent.putExtra("player", playerType);
                intent.putExtra("requested_player", targetPlayer);
                intent.putExtra("m3u_target_player", targetPlayer);
                intent.putExtra("m3u_compound_route", false);
                intent.putExtra("m3u_parent_player", "10+" + targetPlayer);
                if ("3".equals(targetPlayer)) {
                    intent.putExtra("link", entry.url != null ? entry.url : "");
                }
                // force_player_13 was removed above, so only this branch can set it.
                if ("13".equals(targetPlayer)) {
                    intent.putExtra("force_play_activity", true);
                    intent.putExtra("force_player_13", true);
                }
            }

            // The transition override after the launch casts the row's context to Activity, so the
            // adapter must be hosted in an Activity context.
            v.getContext().startActivity(intent);
            ((Activity)v.getContext()).overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        });
    }
    @Override
    public int getItemCount() {
        // Counts the current, possibly filtered, live list.
        return m3u8Entries.size();
    }
    @Override
    public Filter getFilter() {
        return m3u8Filter;
    }

    /**
     * Android's Filter runs performFiltering off the UI thread and publishResults on it; the
     * worker step reads only the snapshot, so the live list is changed on the UI thread only.
     */
    private final Filter m3u8Filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<M3U8Entry> filteredList = new ArrayList<>();
            // An empty or null query restores every snapshot entry, including ones with no title.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(m3u8EntriesFull);
            } else {
                // A spaces-only query such as "  " trims to "", which every non-null title
                // contains, so it keeps all titled entries but drops untitled ones.
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (M3U8Entry entry : m3u8EntriesFull) {
                    if (entry != null && entry.EXTINF != null && entry.EXTINF.title != null && entry.EXTINF.title.toLowerCase().contains(filterPattern)) {
                        filteredList.add(entry);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Refills the same list object the adapter reads, then redraws every row.
            m3u8Entries.clear();
            m3u8Entries.addAll((List<M3U8Entry>) results.values);
            notifyDataSetChanged();
        }
    };

    /**
     * Looks up the row's views once, so each bind reuses them.
     */
    static class M3U8ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView urlTextView;
        TextView groupTitleTextView;
        ImageView logoImageView;
        TextView textType;
        CardView cardview1;
        LinearLayout tv_layout;
        public M3U8ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardview1 = itemView.findViewById(R.id.cardview1);
            tv_layout = itemView.findViewById(R.id.tv_layout);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            urlTextView = itemView.findViewById(R.id.urlTextView);
            groupTitleTextView = itemView.findViewById(R.id.groupTitleTextView);
            logoImageView = itemView.findViewById(R.id.logoImageView);
            textType = itemView.findViewById(R.id.text_type);

        }
    }
}
