/*
 * Shows a user-managed list of playlist entries, each a title and a URL, in a RecyclerView.
 * Tapping a row opens ViewActivity with the entry's title and URL. The edit icon opens a dialog
 * that updates or deletes the entry. Every add, remove, update or move changes the in-memory list
 * first, then sends the matching RecyclerView notification, then rewrites the whole list as JSON
 * to playlist.json in the package data directory on Utilities.globalQueue. The constructor starts
 * an asynchronous read of that same file, and the parsed list replaces the displayed one on the UI
 * thread.
 */
package com.caldetix.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Starts as the list passed to the constructor and is replaced by the parsed file contents
     * when loadListSync's UI-thread step runs, so the caller's reference may stop reflecting what
     * is shown.
     */
    private List<PlaylistItem> items;
    /**
     * Used both as the owner of the edit dialog and to locate the package data directory for
     * loading and saving.
     */
    private Context mContext;

    public static class PlaylistItem {
        @SerializedName("title")
        private String title;

        @SerializedName("value")
        private String value;

        @SerializedName("position")
        public int position;

        public PlaylistItem(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The first frame shows the caller's list; if playlist.json has content, it is swapped in
     * later and the whole list is rebound.
     */
    public PlaylistAdapter(Context context, List<PlaylistItem> items) {
        this.mContext = context;
        this.items = items;
        loadListSync();
    }

    /**
     * Appends at the end, so the inserted index is size minus one after the add, e.g. index 3 when
     * the list held 3 items.
     */
    public void addItem(String title, String value) {
        PlaylistItem newItem = new PlaylistItem(title, value);
        items.add(newItem);
        notifyItemInserted(items.size() - 1);
        savePlaylistSync();
    }

    /**
     * Position must be within 0..size-1, or List.remove throws; rows after it shift up one and the
     * shortened list is saved.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        savePlaylistSync();
    }

    /**
     * Replaces the entry with a new object rather than editing it, so the stored position field of
     * that entry goes back to 0.
     */
    public void updateItem(int position, String title, String value) {
        PlaylistItem newItem = new PlaylistItem(title, value);
        items.set(position, newItem);
        notifyItemChanged(position);
        savePlaylistSync();
    }

    /**
     * Remove-then-insert moves a single item: moving 0 to 2 in [A,B,C,D] gives [B,C,A,D]. Each
     * call saves, so a drag across several rows writes the file several times.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        PlaylistItem item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
        savePlaylistSync();
    }

    /**
     * Rebinds every row once a drag finishes, after the step-by-step notifyItemMoved calls.
     */
    public void onItemMoveEnd() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_playlist, parent, false);
        // Overrides whatever the row layout declares, forcing full width and content height.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The listeners below capture this item object, not the position, so a row tap always
        // opens the entry it was bound with.
        final PlaylistItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.value.setText(item.getValue());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("title", item.getTitle());
                intent.putExtra("url", item.getValue());
                intent.setClass(view.getContext(), ViewActivity.class);
                view.getContext().startActivity(intent);
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the bound position goes stale after removals, so use the current one
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION) {
                    createDialog(currentPosition, item);
                }
            }
        });
    }

    /**
     * Builds the edit form in code: two outlined text fields stacked vertically, filled with the
     * item's current title and URL. Update passes both texts to updateItem, and Delete calls
     * removeItem, both with the position given here. Every button hides the keyboard for both
     * fields.
     */
    public void createDialog(final int position, PlaylistItem item) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Edit playlist");
        builder.setMessage("Make sure the playlist URL is active and in M3U8 format");

        // نيم
        TextInputLayout titleInputLayout = new TextInputLayout(mContext);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Side margins are raw pixels, not dp.
        titleParams.setMargins(50, 0, 50, 0);
        titleInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        titleInputLayout.setBoxCornerRadii(8, 8, 8, 8);
        titleInputLayout.setBoxStrokeColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        titleInputLayout.setBoxStrokeWidth(2); // عرض الخط عندما يكون غير مفعل

        titleInputLayout.setLayoutParams(titleParams);

        final TextInputEditText titleEt = new TextInputEditText(titleInputLayout.getContext());
        titleEt.setTextSize(AndroidUtilities.dp(6));
        titleEt.setHint("Enter playlist name");
        titleInputLayout.addView(titleEt);

        // ارابط
        TextInputLayout urlInputLayout = new TextInputLayout(mContext);
        LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        urlParams.setMargins(50, 0, 50, 0);
        urlInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        urlInputLayout.setBoxCornerRadii(8, 8, 8, 8);

        urlInputLayout.setBoxStrokeColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        urlInputLayout.setBoxStrokeWidth(2);

        urlInputLayout.setLayoutParams(urlParams);

        final TextInputEditText urlET = new TextInputEditText(urlInputLayout.getContext());
        urlET.setTextSize(AndroidUtilities.dp(6));
        urlET.setHint("Enter playlist url");
        urlInputLayout.addView(urlET);

        // container
        LinearLayout container = new LinearLayout(mContext);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(titleInputLayout);
        container.addView(urlInputLayout);

        titleEt.setText(item.getTitle());
        urlET.setText(item.getValue());
        builder.setView(container);
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Texts are saved as typed, so empty fields are stored as empty strings.
                updateItem(position, titleEt.getText().toString(), urlET.getText().toString());
                AndroidUtilities.hideKeyboard(titleEt);
                AndroidUtilities.hideKeyboard(urlET);

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AndroidUtilities.hideKeyboard(titleEt);
                AndroidUtilities.hideKeyboard(urlET);

            }
        });

        builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AndroidUtilities.hideKeyboard(titleEt);
                AndroidUtilities.hideKeyboard(urlET);
                removeItem(position);
            }
        });

        builder.create().show();
    }

    @Override
    public int getItemCount() {
        // Reads the current list reference, so it reports the parsed list's size once loading has
        // swapped it in.
        return items.size();
    }

    /**
     * Looks up the row's child views once per inflated row so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView value;
        ImageView edit, swap;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            value = itemView.findViewById(R.id.value);
            edit = itemView.findViewById(R.id.edit);
            swap = itemView.findViewById(R.id.swap);
        }
    }

    /**
     * Reads and parses off the calling thread; a missing or empty file leaves the current list as
     * it is.
     */
    public void loadListSync() {
        Utilities.globalQueue.postRunnable(() -> {
            String json = FileUtil.readFile(FileUtil.getPackageDataDir(mContext).concat("/playlist.json"));
            if (TextUtils.isEmpty(json)) return;
            Gson gson = new Gson();
            // An anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // PlaylistItem objects rather than maps.
            Type listType = new TypeToken<List<PlaylistItem>>() {}.getType();
            List<PlaylistItem> loaded = gson.fromJson(json, listType);
            // The list and adapter notifications change together on the UI thread. This replaces
            // the list reference, so later edits go to the parsed list and no longer to the
            // caller's list. Gson returns null for JSON such as "null"; an empty list keeps
            // getItemCount and the other list calls working.
            AndroidUtilities.runOnUIThread(() -> {
                items = loaded == null ? new ArrayList<>() : loaded;
                notifyDataSetChanged();
            });
        });
    }

    /**
     * Overwrites the whole file on every change; only the disk write is queued on globalQueue.
     */
    public void savePlaylistSync() {
        Gson gson = new Gson();
        // Serializes the whole current list, including position, using the keys from
        // @SerializedName, on the calling thread so the list cannot change meanwhile.
        String json = gson.toJson(items);
        Utilities.globalQueue.postRunnable(() -> {
            FileUtil.writeFile(FileUtil.getPackageDataDir(mContext).concat("/playlist.json"), json);
        });
    }
}
