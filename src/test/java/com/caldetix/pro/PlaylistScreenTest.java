/*
 * Robolectric tests of the playlist screen, ViewActivity, and the M3U parsing behind it. Before
 * each test, StandInServer serves one three-entry playlist that it answers only for one
 * User-Agent, so each test that loads it must supply that agent, either as an intent extra or as a
 * saved preference. The loaded helper waits for the group tabs, because the playlist loads
 * asynchronously. The rows helper lays the list out so that its row views exist and can be read or
 * clicked. The last two tests call the parser and the file converter directly.
 */
package com.caldetix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The playlist address; only the header rule set up before each test decides whether a request
     * to it succeeds.
     */
    private static final String LIST = "https://lists.example/tv.m3u";

    @Before
    public void servePlaylist() {
        // The playlist has three entries in two groups, News with two and Sport with one, and the
        // expected header is registered with it.
        StandInServer.get().page(LIST, "audio/x-mpegurl", "#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"\" group-title=\"News\",News One\nhttps://streams.example/news1.m3u8\n"
                + "#EXTINF:-1 group-title=\"News\",News Two\nhttps://streams.example/news2.m3u8\n"
                + "#EXTINF:-1 group-title=\"Sport\",Sport One\nhttps://streams.example/sport1.m3u8\n")
                .requires("User-Agent", "ListUA/1");
    }

    /**
     * A RecyclerView that has never been measured and laid out binds no view holders, so
     * findViewHolderForAdapterPosition would return null without this step.
     */
    private static RecyclerView rows(ViewActivity screen) {
        return Run.laidOut(screen.findViewById(R.id.recyclerView));
    }

    /**
     * A tab count above zero is the sign that the playlist has been fetched and parsed.
     */
    private static ViewActivity loaded(Intent intent) {
        ViewActivity screen = Run.start(intent);
        TabLayout tabs = screen.findViewById(R.id.tablayout1);
        Run.until("the playlist tabs", () -> tabs.getTabCount() > 0);
        return screen;
    }

    @Test
    public void externalPlaylistShowsGroupsFiltersAndOpensTheNestedPlayer() {
        // The launch goes through ExternalLaunchActivity, which forwards to ViewActivity; the
        // "name" extra becomes the screen title.
        ExternalLaunchActivity router = Run.start(new Intent(RuntimeEnvironment.getApplication(), ExternalLaunchActivity.class)
                .putExtra("url", LIST).putExtra("player", "10+1").putExtra("userAgent", "ListUA/1").putExtra("name", "My TV"));
        ViewActivity screen = loaded(Run.nextStarted(router));
        assertEquals("My TV", screen.getTitle().toString());

        TabLayout tabs = screen.findViewById(R.id.tablayout1);
        // There are two groups, but three tabs are expected; tab 0 is the unfiltered list, since
        // the next test sees all three entries without selecting any tab.
        assertEquals(3, tabs.getTabCount());
        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("News"));
        tabs.getTabAt(1).select();
        // Selecting News leaves its two entries, News One and News Two.
        assertEquals(2, rows(screen).getAdapter().getItemCount());

        ((EditText) screen.findViewById(R.id.app_bar_search)).setText("two");
        // The search filter applies asynchronously, hence the wait; lowercase "two" matches only
        // "News Two", so exactly one row remains.
        Run.until("the filtered list", () -> rows(screen).getAdapter().getItemCount() == 1);
        RecyclerView list = rows(screen);
        assertEquals("News Two", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.titleTextView)).getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = Run.nextStarted(screen);
        // The launch used player "10+1", and the nested player opened from the list arrives as
        // "1".
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("1", play.getStringExtra("player"));
        assertEquals("https://streams.example/news2.m3u8", play.getStringExtra("url"));
    }

    @Test
    public void splashPlaylistUsesTheSavedHeadersAndOpensTheLinkPage() {
        // This ViewActivity intent carries no user-agent extra, so the header the server requires
        // has to come from this saved preference.
        RuntimeEnvironment.getApplication().getSharedPreferences("s", 0).edit().putString("useragent", "ListUA/1").commit();
        ViewActivity screen = loaded(new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
                .putExtra("title", "TV").putExtra("url", LIST).putExtra("player", "10"));
        RecyclerView list = rows(screen);
        assertEquals(3, list.getAdapter().getItemCount());
        // Position 2 is Sport One, the only Sport entry; with plain player "10", a click opens
        // LinkesActivity instead of the player.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent next = Run.nextStarted(screen);
        assertEquals(LinkesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sport One", next.getStringExtra("name"));
    }

    @Test
    public void anUnreachablePlaylistSaysSo() {
        // The .invalid domain never resolves, so the fetch has to fail.
        ViewActivity screen = Run.start(new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
                .putExtra("title", "TV").putExtra("url", "https://nowhere.invalid/list.m3u"));
        TextView status = screen.findViewById(R.id.textview1);
        // Only the prefix of the status text is checked; no tabs may appear after the failure.
        Run.until("the failure message", () -> status.getText().toString().startsWith("تعذر"));
        assertEquals(0, ((TabLayout) screen.findViewById(R.id.tablayout1)).getTabCount());
    }

    @Test
    public void theParserKeepsTvgIdsAndTheInputstreamAddon() {
        // The KODIPROP line comes before the EXTINF line and is expected to be attached to the
        // same entry, along with the tvg-id.
        M3U8Entry entry = M3U8ToJsonConverter.parseM3U8("#EXTM3U\n#KODIPROP:inputstreamaddon=inputstream.adaptive\n"
                + "#EXTINF:-1 tvg-id=\"news.eg\" group-title=\"News\",News\nhttps://streams.example/news.mpd\n").get(0);
        assertEquals("news.eg", entry.EXTINF.tvgId);
        assertEquals("inputstream.adaptive", entry.KODIPROP.inputstreamaddon);
    }

    @Test
    public void aFailedConversionIsReportedOnce() {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        List<String> calls = new CopyOnWriteArrayList<>();
        // The input file does not exist in the cache directory, so the conversion cannot succeed.
        M3U8Utils.convert(new File(dir, "missing.m3u").getPath(), new File(dir, "missing.json").getPath(),
                new M3U8Utils.RequestDelegate() {
                    public void onSuccess(List<M3U8Entry> entries) { calls.add("ok"); }
                    public void onFailed(String err) { calls.add("failed"); }
                });
        // The callbacks may run on another thread, which is why a CopyOnWriteArrayList collects
        // them.
        Run.until("the conversion", () -> !calls.isEmpty());
        // After the first callback, the extra idle gives a second callback, from either path, time
        // to arrive; the list must then hold exactly one "failed".
        Run.idle(300);
        assertEquals(List.of("failed"), calls);
    }
}
