/*
 * Exercises the account tab's settings and favorites pages, the song detail page, and the contact
 * and info pages opened from the toolbar, each on a freshly launched app. openAccount waits until
 * the account tab's fragment has a view, and favoritesList finds the favorites list by fragment
 * tag and returns null until it exists, so wait conditions can poll it. Favorites are added
 * through addToFavorites and checked both in the list and in the saved preference string.
 */
package com.telvenia.radioxdevel.fragments;

import static com.telvenia.radioxdevel.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.TestServer;
import com.telvenia.radioxdevel.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {

    /**
     * Waits up to three seconds for the tab's fragment and its view; on timeout the assertion
     * fails before the cast, which expects that tab to hold a SettingsFragment.
     */
    static SettingsFragment openAccount(MainActivity a) throws Exception {
        a.selectTab(MainActivity.accountTabIndex);
        assertTrue(idleUntil(3000, () -> a.getFragment(MainActivity.accountTabIndex) != null
                && a.getFragment(MainActivity.accountTabIndex).getView() != null));
        return (SettingsFragment) a.getFragment(MainActivity.accountTabIndex);
    }

    @Test
    public void theAutoplayAndMeterSwitchesChangeWhatMainActivityReads() throws Exception {
        MainActivity a = TestServer.launch();
        View page = openAccount(a).getView();
        SwitchCompat autoplay = page.findViewById(R.id.settings_autoplay_switch);
        SwitchCompat meter = page.findViewById(R.id.settings_meter_switch);
        // Both switches start checked after a fresh launch, and MainActivity reports the same.
        assertTrue(autoplay.isChecked() && a.shouldAutoPlay());
        assertTrue(meter.isChecked() && a.isMeterEnabled());

        // Toggling autoplay changes only shouldAutoPlay; the meter flag stays on until its own
        // switch is clicked.
        autoplay.performClick();
        assertFalse(a.shouldAutoPlay());
        assertTrue(a.isMeterEnabled());
        meter.performClick();
        assertFalse(a.isMeterEnabled());
        // The stored value is read with a default of true, so false here proves the switch wrote
        // the preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(a.getString(R.string.sp_key_settings_meter), true));
        autoplay.performClick();
        assertTrue(a.shouldAutoPlay());
    }

    /**
     * Returns null while the favorites fragment is absent or has no view yet, so polling it does
     * not throw.
     */
    static RecyclerView favoritesList(MainActivity a) {
        FavoritesFragment f = (FavoritesFragment) a.getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.favorites_recycler_view);
    }

    @Test
    public void theFavoritesPageListsSavedSongsAndRemovesOneInEditMode() throws Exception {
        MainActivity a = TestServer.launch();
        // The application keeps the favorites list, so it is cleared first to drop songs an
        // earlier test in the same JVM saved.
        RadioTelveniaApplication.getFavoriteSongs().clear();
        Song.SongBuilder.of("Mara Quinn", "Paper Planes").build().addToFavorites(a);
        Song.SongBuilder.of("Lia Sorel", "Midnight Tram").build().addToFavorites(a);

        // The snackbar's way in: the account tab, then its favorites page.
        openAccount(a).selectPage(0);
        // Two rows for the two songs just saved; page 0 of the account screen is its favorites
        // page.
        assertTrue(idleUntil(3000, () -> favoritesList(a) != null && favoritesList(a).getChildCount() == 2));

        // A song saved while the page is open shows up when MainActivity refreshes it.
        Song.SongBuilder.of("Clara Vent", "Sea Glass").build().addToFavorites(a);
        // Without this refresh the open page keeps its old data; the check reads the adapter's
        // item count, not the attached rows.
        a.refreshFavorites();
        assertTrue(idleUntil(2000, () -> favoritesList(a).getAdapter().getItemCount() == 3));

        // row searches attached rows for a TextView with exactly this text and throws when none
        // matches.
        View first = ChartsTabTest.row(favoritesList(a), "Paper Planes");
        assertEquals(View.GONE, first.findViewById(R.id.optional_img).getVisibility());
        // A long click enters edit mode and shows each row's remove image; the row is looked up
        // again after idling because the rebind may place the song in another view.
        first.performLongClick();
        idleUntil(500, () -> false);
        first = ChartsTabTest.row(favoritesList(a), "Paper Planes");
        assertEquals(View.VISIBLE, first.findViewById(R.id.optional_img).getVisibility());
        first.findViewById(R.id.optional_img).performClick();
        assertTrue(idleUntil(2000, () -> favoritesList(a).getAdapter().getItemCount() == 2));
        // Removal must reach both the in-memory list, checked with a new Song of equal artist and
        // title, and the saved preference string.
        assertFalse(RadioTelveniaApplication.getFavoriteSongs().contains(Song.SongBuilder.of("Mara Quinn", "Paper Planes").build()));
        String saved = PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.sp_key_favorite_songs), "");
        assertFalse(saved.contains("Paper Planes"));
        assertTrue(saved.contains("Midnight Tram"));
    }

    @Test
    public void theSongDetailShowsWhatTheSongInfoHolds() throws Exception {
        MainActivity a = TestServer.launch();
        Song song = Song.SongBuilder.of("Mara Quinn", "Paper Planes").setAlbum("Skylines").setLabel("Stub Records")
                .setPreviewUrl("http://localhost:8527/media/preview.mp3").build();
        // false marks the song as the live one, which hides the preview button even though a
        // preview URL is set.
        a.showSongDetail(song, false);
        assertTrue(idleUntil(2000, () -> a.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof TrackFragment));
        View v = a.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point).getView();
        assertEquals("Paper Planes", ((TextView) v.findViewById(R.id.track_title_textview)).getText().toString());
        assertEquals("Mara Quinn", ((TextView) v.findViewById(R.id.track_artist_textview)).getText().toString());
        assertEquals("Skylines", ((TextView) v.findViewById(R.id.track_album_textview)).getText().toString());
        assertEquals("Stub Records", ((TextView) v.findViewById(R.id.track_label_textview)).getText().toString());
        // No movements were set on the song, so that field stays hidden.
        assertEquals(View.GONE, v.findViewById(R.id.track_movements_textview).getVisibility());
        // The live song (flag false) offers no preview.
        assertEquals(View.GONE, v.findViewById(R.id.track_preview_button).getVisibility());
    }

    @Test
    public void theToolbarOpensContactAndInfo() throws Exception {
        MainActivity a = TestServer.launch();
        // The mail button opens the contact page in the anchor container; clicking its email then
        // starts a mailto intent.
        a.findViewById(R.id.mail_imagebutton).performClick();
        assertTrue(idleUntil(2000, () -> a.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof ContactFragment));
        View contact = a.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point).getView();
        assertEquals("info@radio.example", ((TextView) contact.findViewById(R.id.contact_email_textview)).getText().toString());
        assertEquals("Radio Stub", ((TextView) contact.findViewById(R.id.contact_name_textview)).getText().toString());
        contact.findViewById(R.id.contact_email_textview).performClick();
        assertEquals("mailto:info@radio.example", org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getDataString());

        // The info entry is whichever of the info button and the logo is visible, since the
        // config's logo type decides which one shows.
        View info = a.findViewById(R.id.info_imagebutton).getVisibility() == View.VISIBLE
                ? a.findViewById(R.id.info_imagebutton) : a.findViewById(R.id.toolbar_logo);
        info.performClick();
        assertTrue(idleUntil(2000, () -> a.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof InfoFragment));
        View page = a.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point).getView();
        assertEquals("Radio Stub", ((TextView) page.findViewById(R.id.info_name_textview)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.info_description_textview)).getText().toString().startsWith("The stand-in radio"));
    }
}
