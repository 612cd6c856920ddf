/*
 * Opens the last-songs card from the card menu (menuMode 0). It then checks the list against the
 * same feed fetched and parsed here with Song.parseSongsFromTitles: the row count, then the first
 * row's title and artist.
 */
package com.telvenia.radioxdevel.fragments;

import static com.telvenia.radioxdevel.fragments.MenuTabSupport.*;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LastSongsFragmentTest {

    @Test
    public void theLastSongsCardListsTheFeedsSongs() throws Exception {
        JSONObject json = serverConfig();
        json.getJSONObject("theme").put("menuMode", 0);
        MainActivity a = launch(json);
        waitFor(a, MenuFragment.class).getView().findViewById(R.id.menu_last_songs_card_view).performClick();
        LastSongsFragment fragment = waitFor(a, LastSongsFragment.class);
        // The test fetches the feed's URL itself, so the expected songs come from the very data
        // the app loads.
        ArrayList<Song> songs = Song.parseSongsFromTitles(new JSONObject(
                get(RadioTelveniaApplication.getRadioResult().getLastSongsTab().url)));
        RecyclerView list = fragment.getView().findViewById(R.id.last_songs_recycler_view);
        // Polls for up to 3 s, 30 times 100 ms, until the adapter has at least as many rows. The
        // exact assert that follows also catches a list that is too long.
        for (int i = 0; i < 30 && list.getAdapter().getItemCount() < songs.size(); i++) idle(100);
        assertEquals(songs.size(), list.getAdapter().getItemCount());
        // rowAt lays the list out first, so a view holder exists for position 0.
        TextView title = rowAt(list, 0).findViewById(R.id.last_songs_title_textview);
        TextView artist = rowAt(list, 0).findViewById(R.id.last_songs_artist_textview);
        assertEquals(songs.get(0).title, title.getText().toString());
        assertEquals(songs.get(0).artist, artist.getText().toString());
    }
}
