/*
 * Walks the chart tab from its category list into a category's songs, where a song without media
 * opens its detail page and a song with media starts playing on the play tab, and checks that a
 * reused song row drops fields of the previous song. chartTop finds the fragment now shown in the
 * chart tab's inner container, and row and contains search a list's attached rows for an exact
 * text match; the account tests reuse row as well.
 */
package com.telvenia.radioxdevel.fragments;

import static com.telvenia.radioxdevel.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.TestServer;
import com.telvenia.radioxdevel.adapter.FavoriteAdapter;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartsTabTest {

    /**
     * The chart tab has its own child fragment manager; whatever sits in chart_wrapper_anchor is
     * the screen currently shown inside that tab.
     */
    static Fragment chartTop(MainActivity a) {
        return a.getFragment(MainActivity.chartTabIndex).getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);
    }

    /**
     * Only attached children are searched, so a row scrolled out of the list is not found; the
     * first match wins.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (contains(row, text)) return row;
        }
        throw new AssertionError("no row with " + text);
    }

    /**
     * Depth first; contentEquals compares the whole text, so a partial match does not count.
     */
    static boolean contains(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (contains(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void categoriesOpenTheirSongs_aSongWithMediaPlays_oneWithoutOpensItsDetail() throws Exception {
        MainActivity a = TestServer.launch();
        a.selectTab(MainActivity.chartTabIndex);
        // Waits for exactly two category rows before clicking; the 10 second cap gives the chart
        // data time to arrive over the network.
        assertTrue(idleUntil(10000, () -> chartTop(a) instanceof CategoryListFragment && chartTop(a).getView() != null
                && ((RecyclerView) chartTop(a).getView().findViewById(R.id.podcast_category_list_recycler_view)).getChildCount() == 2));
        RecyclerView categories = chartTop(a).getView().findViewById(R.id.podcast_category_list_recycler_view);
        row(categories, "New Entries").performClick();

        // "Open Road" has no image (an empty URL must not reach Picasso) and no media.
        assertTrue(idleUntil(5000, () -> chartTop(a) instanceof PodcastListFragment && chartTop(a).getView() != null
                && ((RecyclerView) chartTop(a).getView().findViewById(R.id.podcast_list_recycler_view)).getChildCount() == 2));
        RecyclerView songs = chartTop(a).getView().findViewById(R.id.podcast_list_recycler_view);
        row(songs, "Open Road").performClick();
        assertTrue(idleUntil(3000, () -> a.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof TrackFragment));
        View detail = a.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point).getView();
        assertEquals("Open Road", ((TextView) detail.findViewById(R.id.track_title_textview)).getText().toString());
        assertEquals("Northbound", ((TextView) detail.findViewById(R.id.track_artist_textview)).getText().toString());

        row(songs, "Sea Glass").performClick();
        // Playing sets currentStation and switches the pager to the play tab; the station's audio
        // URL and song title come from the clicked entry.
        assertTrue(idleUntil(5000, () -> RadioTelveniaApplication.currentStation != null
                && a.getViewPager().getCurrentItem() == MainActivity.playTabIndex));
        assertTrue(RadioTelveniaApplication.currentStation.audioUrl.endsWith("/media/chart4.mp3"));
        assertEquals("Sea Glass", RadioTelveniaApplication.currentStation.song.title);

        // the player rebuilt its pages for the song: each tab still holds just the screen it went back to
        idleUntil(500, () -> false);
        // Exactly one back stack entry per listed tab means no screen was stacked twice when the
        // pages were rebuilt.
        for (int tab : new int[] {MainActivity.menuTabIndex, MainActivity.mediaTabIndex, MainActivity.chartTabIndex})
            assertEquals(1, a.getFragment(tab).getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aRecycledSongRowKeepsNoAlbumOrPositionOfTheSongBefore() throws Exception {
        MainActivity a = TestServer.launch();
        ArrayList<Song> list = new ArrayList<>();
        list.add(Song.SongBuilder.of("Northbound", "Open Road").setAlbum("Night Ferry").setPosition("1").build());
        list.add(Song.SongBuilder.of("Mara Quinn", "Paper Planes").build());
        // The adapter is driven by hand: one holder is bound to the first song, then rebound to
        // the second, as a RecyclerView does when it reuses a row.
        FavoriteAdapter adapter = new FavoriteAdapter(list, a);
        FavoriteAdapter.FavoriteViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(a), 0);
        View row = ((RecyclerView.ViewHolder) holder).itemView;
        TextView album = row.findViewById(R.id.label_name);
        TextView position = row.findViewById(R.id.favorite_item_pos_textview);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Night Ferry", album.getText().toString());
        assertEquals("1", position.getText().toString());
        // The second song has no album or position, so binding must set both to empty text instead
        // of leaving the first song's values.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", album.getText().toString());
        assertEquals("", position.getText().toString());
    }
}
