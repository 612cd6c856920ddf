/*
 * Robolectric tests of the dashboard menu mode, where theme.menuMode is 1 and
 * theme.dashboardLayout picks the grid. Each test builds a config with dashboardConfig and
 * launches it through MenuTabSupport. It then taps grid buttons by item index and checks either
 * the view pager's tab or the menu tab's back stack. openEachItem is shared by the first two
 * tests. The on-air test also follows the fragment's own state: its text, its loadedBitmap and the
 * lock its background refresh loop holds.
 */
package com.telvenia.radioxdevel.fragments;

import static com.telvenia.radioxdevel.fragments.MenuTabSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.TestServer;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.PlanningItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    /**
     * Maps an item index to its cell, row by row: indexes 0 to 2 are row a, 3 to 5 row b, and so
     * on, so index 4 is b2. Twelve ids means only the first twelve items of section 0 ever get a
     * button.
     */
    static final int[] BUTTONS = {R.id.dashboard_button_a1, R.id.dashboard_button_a2, R.id.dashboard_button_a3,
            R.id.dashboard_button_b1, R.id.dashboard_button_b2, R.id.dashboard_button_b3,
            R.id.dashboard_button_c1, R.id.dashboard_button_c2, R.id.dashboard_button_c3,
            R.id.dashboard_button_d1, R.id.dashboard_button_d2, R.id.dashboard_button_d3};

    static MainActivity dashboard(int layout) throws Exception {
        return launch(dashboardConfig(layout));
    }

    /**
     * Returns the editable JSON rather than launching, so a test can change more of the config
     * before passing it to launch.
     */
    static JSONObject dashboardConfig(int layout) throws Exception {
        JSONObject json = serverConfig();
        json.getJSONObject("theme").put("menuMode", 1).put("dashboardLayout", layout);
        return json;
    }

    /**
     * Waits until the dashboard sits in the menu tab's anchor, so it works right after launch and
     * after a pop back to the dashboard.
     */
    static View button(MainActivity a, int index) throws Exception {
        return waitFor(a, DashboardFragment.class).getView().findViewById(BUTTONS[index]);
    }

    @Test
    public void theFirstTwelveItemsOpenTheirScreens() throws Exception {
        openEachItem(dashboard(1));
    }

    @Test
    public void theItemsPastTheTwelfthOpenTheirsAndEmptyCellsHide() throws Exception {
        JSONObject json = dashboardConfig(1);
        org.json.JSONArray items = json.getJSONArray("sections").getJSONObject(0).getJSONArray("items");
        while (items.length() > 2) items.remove(0);
        MainActivity a = launch(json);
        openEachItem(a);
        // The button's parent is its cell; with two items the third cell has to be gone.
        assertEquals(View.GONE, ((View) button(a, 2).getParent()).getVisibility());
    }

    static void openEachItem(MainActivity a) throws Exception {
        ArrayList<AppConfig2> items = RadioTelveniaApplication.getRadioResult().getSections().get(0).getItems();
        // The bound matches the twelve cells, so a config with fewer items still runs.
        for (int i = 0; i < Math.min(12, items.size()); i++) {
            String type = items.get(i).type;
            View button = button(a, i);
            button.performClick();
            idle(600);
            String screen = null;
            int tab = -1;
            // Each item type expects either a pager tab (tab) or the name of the back-stack entry
            // its screen is pushed under (screen). Any other type expects its cell to be hidden.
            switch (type) {
                case "AudioLive": case "VideoLive": tab = MainActivity.playTabIndex; break;
                case "MediaTab": tab = MainActivity.mediaTabIndex; break;
                case "Chart": tab = MainActivity.chartTabIndex; break;
                case "News": case "Feed": screen = "NewsCategoryListFragment"; break;
                case "Podcast": case "JsonFeed": screen = "PodcastCategoryFragment"; break;
                case "VideoPodcast": screen = "PodcastCategoryListFragment"; break;
                case "Menu": screen = "MenuFragment"; break;
                case "Planning": screen = "PlanningFragment"; break;
                case "Html": screen = "WebFragment"; break;
                case "Frequencies": screen = "FrequencyFragment"; break;
                default: assertEquals(type, View.GONE, ((View) button.getParent()).getVisibility());
            }
            // Going back to the menu tab puts the dashboard on screen again, so the next button
            // can be found.
            if (tab >= 0) {
                assertEquals(type, tab, a.getViewPager().getCurrentItem());
                a.selectTab(MainActivity.menuTabIndex);
                idle(300);
            } else if (screen != null) {
                // A news feed of one category goes on at once to its list, in the category screen's place.
                FragmentManager fm = a.getFragment(MainActivity.menuTabIndex).getChildFragmentManager();
                // Entry 1 is the one the tap pushed above the dashboard's entry. Popping to
                // "DashboardFragment" with flag 0 removes everything above that entry but keeps
                // it.
                String shown = fm.getBackStackEntryAt(1).getName();
                assertEquals(type, screen, shown.equals("NewsListFragment") ? "NewsCategoryListFragment" : shown);
                fm.popBackStackImmediate("DashboardFragment", 0);
                idle(200);
            }
        }
    }

    @Test
    public void anHtmlItemShowsItsPage() throws Exception {
        MainActivity a = dashboard(1);
        ArrayList<AppConfig2> items = RadioTelveniaApplication.getRadioResult().getSections().get(0).getItems();
        // The config needs an Html item; its index must also be under twelve, because button()
        // reads BUTTONS at that index.
        int html = 0;
        while (!items.get(html).type.equals("Html")) html++;
        button(a, html).performClick();
        WebFragment web = waitFor(a, WebFragment.class);
        WebView view = web.getView().findViewById(R.id.myWebView);
        assertEquals(items.get(html).url, shadowOf(view).getLastLoadedUrl());
        assertEquals(items.get(html).title, ((TextView) a.findViewById(R.id.main_textview_title)).getText().toString());
    }

    @Test
    public void onAirNowComesFromThePlanningFeedAndIsRestoredWithTheView() throws Exception {
        MainActivity a = dashboard(1);
        String feed = get(RadioTelveniaApplication.getRadioResult().getPlanningTab().url);
        // Zero-padded 24-hour times compare correctly as strings, for example "09:30" before
        // "10:00", so compareTo stands in for a time comparison.
        String now = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Calendar.getInstance().getTime());
        String expected = null;
        // The first item of today's list whose start and end times both enclose now, inclusive at
        // each end, sets the expected text. At 10:00, an item from 09:00 to 10:00 wins over a
        // later one from 10:00 to 11:00.
        for (PlanningItem item : PlanningItem.parse(new JSONObject(feed)).get(PlayFragment.getWeekDay())) {
            if (expected == null && now.compareTo(item.startTime) >= 0 && now.compareTo(item.endTime) <= 0)
                expected = a.getString(R.string.dashboard_on_air_now) + ": " + item.title.toUpperCase();
        }
        DashboardFragment d = waitFor(a, DashboardFragment.class);
        TextView onAir = d.getView().findViewById(R.id.dashboard_onair_textview);
        // The refresh loop ticks every 10 s while the menu tab shows.
        final String text = expected;
        // Twelve seconds covers at least one ten-second tick. The wait also needs the bitmap,
        // which later steps check survives the view's rebuild.
        TestServer.idleUntil(12000, () -> onAir.getText().toString().equals(text) && d.loadedBitmap != null);
        assertEquals(expected, onAir.getText().toString());

        // A new view of the dashboard shows the stored text at once, before the next refresh.
        d.getView().findViewById(R.id.dashboard_top_layout).performClick();
        waitFor(a, PlanningItemFragment.class);
        a.getFragment(MainActivity.menuTabIndex).getChildFragmentManager().popBackStackImmediate();
        assertTrue(d.loadedBitmap != null);
        assertEquals(expected, ((TextView) d.getView().findViewById(R.id.dashboard_onair_textview)).getText().toString());

        // The dashboard goes: its refresh loop ends at its next tick (woken here) and frees its lock.
        a.getFragment(MainActivity.menuTabIndex).getChildFragmentManager().popBackStackImmediate();
        // Any thread running code of a class nested in DashboardFragment (a name with "$") is
        // interrupted. That wakes the refresh loop, so it does not sleep out its tick.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(DashboardFragment.class.getName() + "$")) thread.getKey().interrupt();
        }
        // tryLock is polled for up to 3 s. It succeeds only once the loop has let go of the lock.
        assertTrue(TestServer.idleUntil(3000, () -> d.lock.tryLock()));
    }
}
