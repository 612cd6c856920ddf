/*
 * Tests the card menu (menuMode 0) on the menu tab. Each card opens its own screen, and back
 * returns to the menu. When the config leaves only one section, that section opens at once, so its
 * screen is the only entry in the tab's back stack.
 */
package com.telvenia.radioxdevel.fragments;

import static com.telvenia.radioxdevel.fragments.MenuTabSupport.*;
import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    /**
     * Changes the caller's JSON in place before launching it.
     */
    static MainActivity menu(JSONObject json) throws Exception {
        json.getJSONObject("theme").put("menuMode", 0);
        return launch(json);
    }

    @Test
    public void eachCardOpensItsSection() throws Exception {
        MainActivity a = menu(serverConfig());
        // cards[i] must open screens[i]; the two arrays run in parallel.
        int[] cards = {R.id.menu_last_songs_card_view, R.id.menu_planning_card_view, R.id.menu_news_card_view,
                R.id.menu_podcast_card_view, R.id.menu_video_podcast_card_view};
        Class<?>[] screens = {LastSongsFragment.class, PlanningFragment.class, NewsCategoryListFragment.class,
                PodcastCategoryFragment.class, PodcastCategoryListFragment.class};
        for (int i = 0; i < cards.length; i++) {
            waitFor(a, MenuFragment.class).getView().findViewById(cards[i]).performClick();
            // asSubclass turns the Class<?> into a Fragment class, which waitFor's type bound
            // requires.
            waitFor(a, screens[i].asSubclass(Fragment.class));
            // Pops and idles, so the next round finds the menu again.
            back(a);
        }
    }

    @Test
    public void aSingleSectionOpensDirectlyWithoutComingBackToTheMenu() throws Exception {
        JSONObject json = serverConfig();
        JSONObject tabs = json.getJSONObject("tabs");
        // With these four tabs removed, planning is the one section the menu still has.
        for (String key : new String[]{"news", "lastSongs", "podcast", "videoPodcast"}) tabs.remove(key);
        MainActivity a = menu(json);
        waitFor(a, PlanningFragment.class);
        // One back-stack entry means the planning screen was pushed once.
        assertEquals(1, a.getFragment(MainActivity.menuTabIndex).getChildFragmentManager().getBackStackEntryCount());
    }
}
