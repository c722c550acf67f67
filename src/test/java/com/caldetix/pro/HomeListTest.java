/*
 * Robolectric tests of the saved-playlist home screen. add types a name and URL and presses the
 * add button, and rows are saved to playlist.json in the package data directory. Reopening the
 * screen reads them back. The first test depends on order: it waits for each save before finishing
 * a screen, so the next instance loads the full list.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

    private static ListviweActivity open() {
        return Run.start(new Intent(RuntimeEnvironment.getApplication(), ListviweActivity.class));
    }

    private static void add(ListviweActivity home, String name, String url) {
        ((EditText) home.findViewById(R.id.edittext1)).setText(name);
        ((EditText) home.findViewById(R.id.edittext2)).setText(url);
        home.findViewById(R.id.button1).performClick();
    }

    private static RecyclerView list(ListviweActivity home) {
        // Run.laidOut lays the list out so view holders exist for
        // findViewHolderForAdapterPosition.
        return Run.laidOut(home.findViewById(R.id.recyclerView));
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    /** Waits until the saved playlist file has been written with this many rows. */
    private static void awaitSaved(String fragment) {
        // Passes once the file's text contains the fragment, e.g. "Sport" after the second add.
        String path = FileUtil.getPackageDataDir(RuntimeEnvironment.getApplication()) + "/playlist.json";
        Run.until("playlist.json with " + fragment, () -> FileUtil.readFile(path).contains(fragment));
    }

    private static AlertDialog editRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.edit).performClick();
        // The row's edit button opens the dialog the rename and delete steps use.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static EditText field(View view, int index) {
        // Single-element arrays act as mutable holders inside the lambda. index 0 is the first
        // EditText met in depth-first order, and the result is null if there are fewer fields.
        int[] seen = {0};
        EditText[] found = {null};
        find(view, v -> {
            if (v instanceof EditText && seen[0]++ == index) found[0] = (EditText) v;
        });
        return found[0];
    }

    private static void find(View view, java.util.function.Consumer<View> visit) {
        // Visits a parent before its children, which fixes the order field() counts in.
        visit.accept(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), visit);
        }
    }

    @Test
    public void savedPlaylistsAreAddedKeptRenamedReorderedOpenedAndDeleted() throws Exception {
        ListviweActivity home = open();
        add(home, "News", "https://lists.example/news.m3u");
        add(home, "Sport", "https://lists.example/sport.m3u");
        // Waiting before finish ensures the reopened screen reads both rows.
        awaitSaved("Sport");
        home.finish();

        ListviweActivity again = open();
        Run.until("the saved rows", () -> list(again).getAdapter().getItemCount() == 2);
        RecyclerView rows = list(again);
        assertEquals("News", title(rows, 0));
        assertEquals("Sport", title(rows, 1));

        // drag the first row below the second, through the screen's ItemTouchHelper
        ItemTouchHelper helper = (ItemTouchHelper) rows.getItemDecorationAt(0);
        // The callback is private in ItemTouchHelper, so reflection is the only way to drive a
        // drag.
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callbackField.get(helper);
        drag.onMove(rows, rows.findViewHolderForAdapterPosition(0), rows.findViewHolderForAdapterPosition(1));
        // onMove swaps the rows and clearView ends the drag, which is when the new order is
        // applied.
        drag.clearView(rows, rows.findViewHolderForAdapterPosition(1));
        rows = list(again);
        assertEquals("Sport", title(rows, 0));
        assertEquals("News", title(rows, 1));

        AlertDialog rename = editRow(rows, 0);
        // The first EditText in the dialog is the name field.
        field(rename.getWindow().getDecorView(), 0).setText("Sport HD");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows = list(again);
        assertEquals("Sport HD", title(rows, 0));

        // After the swap, row 1 is News; tapping it opens ViewActivity with the title and url
        // extras that screen reads.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = Run.nextStarted(again);
        assertEquals(ViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("News", opened.getStringExtra("title"));
        assertEquals("https://lists.example/news.m3u", opened.getStringExtra("url"));

        AlertDialog delete = editRow(rows, 1);
        // The neutral button deletes the row.
        delete.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(1, list(again).getAdapter().getItemCount());
        awaitSaved("Sport HD");
        again.finish();

        ListviweActivity third = open();
        Run.until("the remaining row", () -> list(third).getAdapter().getItemCount() == 1);
        assertEquals("Sport HD", title(list(third), 0));
    }

    @Test
    public void anEmptyFieldAddsNothingAndSaysSo() {
        ListviweActivity home = open();
        // Both adds lack one field, so neither adds a row.
        add(home, "News", "");
        add(home, "", "https://lists.example/news.m3u");
        assertEquals(0, list(home).getAdapter().getItemCount());
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        // Each rejected add shows its own toast, two in all.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
    }
}
