/*
 * Shows the saved playlists in a RecyclerView backed by PlaylistAdapter, which starts empty here.
 * A drag helper reorders its rows, and a two-field form adds entries. The adapter receives each
 * step of a move and a single end-of-drag call, and owns the list from then on.
 */
package com.caldetix.pro;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The home screen: the user's saved playlists. A row opens ViewActivity, its edit icon renames or
 * deletes it, and rows can be dragged into another order.
 */
public class ListviweActivity extends AppCompatActivity {

	private EditText edittext1;
	private EditText edittext2;
	private PlaylistAdapter adapter;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.listviwe);
		edittext1 = findViewById(R.id.edittext1);
		edittext2 = findViewById(R.id.edittext2);
		Button button1 = findViewById(R.id.button1);
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new PlaylistAdapter(this, new ArrayList<>());
		recyclerView.setAdapter(adapter);

		// Drag only up or down; the swipe directions are 0, so onSwiped never fires.
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean onMove(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
				// Called for each position the dragged row passes; returning true tells the helper
				// every step was applied.
				adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
				return true;
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
			}

			@Override
			public void clearView(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder viewHolder) {
				super.clearView(view, viewHolder);
				adapter.onItemMoveEnd();
			}
		}).attachToRecyclerView(recyclerView);

		button1.setOnClickListener(v -> {
			String name = edittext1.getText().toString().trim();
			String url = edittext2.getText().toString().trim();
			// Both fields are required after trimming; the toast asks for the list's name and
			// link.
			if (name.isEmpty() || url.isEmpty()) {
				SketchwareUtil.showMessage(getApplicationContext(), "أدخل اسم القائمة ورابطها");
				return;
			}
			adapter.addItem(name, url);
			// The fields are cleared only after a successful add, so a rejected entry stays
			// editable.
			edittext1.setText("");
			edittext2.setText("");
		});
	}
}
