/*
 * Tests the news, podcast and video podcast screens reached from the menu's cards. Each screen is
 * checked against the same feed fetched here and parsed with the model's parser. menu() restarts
 * the request queue and launches card mode. list() waits for an adapter to reach a row count and
 * lays the list out, so row() can find holders. opened() takes the next ACTION_VIEW intent a tap
 * starts. The last test drives NewsAdapter on its own.
 */
package com.telvenia.radioxdevel.fragments;

import static com.telvenia.radioxdevel.fragments.MenuTabSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.TestServer;
import com.telvenia.radioxdevel.adapter.NewsAdapter;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.VideoPodcast;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** News, podcasts and video podcasts from their menu cards. */
@RunWith(RobolectricTestRunner.class)
public class NewsAndPodcastScreensTest {

    static MainActivity menu() throws Exception {
        JSONObject json = serverConfig();
        json.getJSONObject("theme").put("menuMode", 0);
        // Robolectric ends each test with Application.onTerminate, which stops the app's static
        // request queue; the next test's Application keeps that stopped queue.
        RadioTelveniaApplication.getRequestQueue().start();
        return launch(json);
    }

    /**
     * Polls for up to 5 s, 50 times 100 ms, until an adapter exists and has at least count rows.
     * It then asserts the exact count and lays the list out at 1080x1920.
     */
    static RecyclerView list(androidx.fragment.app.Fragment f, int id, int count) throws InterruptedException {
        RecyclerView rv = f.getView().findViewById(id);
        for (int i = 0; i < 50 && (rv.getAdapter() == null || rv.getAdapter().getItemCount() < count); i++) idle(100);
        assertEquals(count, rv.getAdapter().getItemCount());
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * Works only on a list that list() or firstCategory has laid out. For a position off screen,
     * no holder exists and this throws.
     */
    static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Idles first, so the click's handler has started the activity before the shadow is asked.
     */
    static Intent opened(MainActivity a) throws InterruptedException {
        idle(400);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void newsCategoriesToItemsToOpeningOne() throws Exception {
        MainActivity a = menu();
        // TreeMap sorts categories by key. Row i is expected to show the i-th key in that order.
        TreeMap<String, ArrayList<NewsItem>> news = NewsItem.parseCategories(
                new JSONObject(get(RadioTelveniaApplication.getRadioResult().getNewsTab().url)));
        waitFor(a, MenuFragment.class).getView().findViewById(R.id.menu_news_card_view).performClick();
        NewsCategoryListFragment categories = waitFor(a, NewsCategoryListFragment.class);
        RecyclerView rv = list(categories, R.id.news_category_list_recycler_view, news.size());
        // Takes the second name, so the feed needs at least two categories.
        String name = news.keySet().toArray(new String[0])[1];
        assertEquals(name, ((TextView) row(rv, 1).findViewById(R.id.news_category_title_textview)).getText().toString());

        row(rv, 1).performClick();
        NewsListFragment items = waitFor(a, NewsListFragment.class);
        assertEquals(name, ((TextView) items.getView().findViewById(R.id.news_list_category_title_textview)).getText().toString());
        rv = list(items, R.id.news_list_recycler_view, news.get(name).size());

        row(rv, 0).performClick();
        assertEquals(news.get(name).get(0).link, opened(a).getDataString());
    }

    @Test
    public void podcastCategoriesToListToDetailsAndPlay() throws Exception {
        MainActivity a = menu();
        TreeMap<String, ArrayList<Podcast>> podcasts = Podcast.parseCategories(
                new JSONObject(get(RadioTelveniaApplication.getRadioResult().getPodcastTab().url)));
        // firstEntry is the lowest key, expected at row 0.
        ArrayList<Podcast> first = podcasts.firstEntry().getValue();
        waitFor(a, MenuFragment.class).getView().findViewById(R.id.menu_podcast_card_view).performClick();
        RecyclerView rv = list(waitFor(a, PodcastCategoryFragment.class), R.id.podcast_category_list_recycler_view, podcasts.size());

        row(rv, 0).performClick();
        rv = list(waitFor(a, PodcastListFragment2.class), R.id.podcast_list_recycler_view, first.size());
        assertEquals(first.get(1).title, ((TextView) row(rv, 1).findViewById(R.id.podcast_title_textview)).getText().toString());

        row(rv, 1).performClick();
        PodcastDetailsFragment details = waitFor(a, PodcastDetailsFragment.class);
        assertEquals(first.get(1).title, ((TextView) details.getView().findViewById(R.id.podcast_details_title_textview)).getText().toString());

        // Tapping the cover plays the episode. After the idle, the current station's audio URL,
        // the static podcastIndex (1, the tapped row) and the pager's play tab are checked.
        details.getView().findViewById(R.id.podcast_details_cover_imageview).performClick();
        idle(1500);
        assertEquals(first.get(1).audioUrl, RadioTelveniaApplication.currentStation.audioUrl);
        assertEquals(Integer.valueOf(1), PodcastDetailsFragment.podcastIndex);
        assertEquals(MainActivity.playTabIndex, a.getViewPager().getCurrentItem());
    }

    /** The first category the podcast category list shows, once laid out. */
    static String firstCategory(MainActivity a) {
        // Returns null until the anchor holds a laid-out category list with rows, so idleUntil can
        // keep polling it.
        androidx.fragment.app.Fragment f = anchor(a);
        if (!(f instanceof PodcastCategoryFragment) || f.getView() == null) return null;
        RecyclerView rv = f.getView().findViewById(R.id.podcast_category_list_recycler_view);
        if (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) return null;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return ((TextView) row(rv, 0).findViewById(R.id.podcast_category_title_textview)).getText().toString();
    }

    @Test
    public void anEntryWithAFeedOfItsOwnAndTheMenusCardsShowEachTheirOwnCategories() throws Exception {
        MainActivity a = menu();
        FragmentManager wrapper = a.getFragment(MainActivity.menuTabIndex).getChildFragmentManager();
        // news: the "Events" entry, whose one category opens its list at once, then the menu's card
        AppConfig2 events = null;
        // Keeps the last item of type Feed in section 0.
        for (AppConfig2 item : RadioTelveniaApplication.getRadioResult().getSections().get(0).getItems())
            if (item.type.equals("Feed")) events = item;
        // as a dashboard entry opens it
        wrapper.beginTransaction().replace(R.id.menu_wrapper_anchor, NewsCategoryListFragment.newInstance(events))
                .addToBackStack(null).commit();
        assertEquals("Events", ((TextView) waitFor(a, NewsListFragment.class).getView()
                .findViewById(R.id.news_list_category_title_textview)).getText().toString());
        wrapper.popBackStackImmediate();
        TreeMap<String, ArrayList<NewsItem>> news = NewsItem.parseCategories(
                new JSONObject(get(RadioTelveniaApplication.getRadioResult().getNewsTab().url)));
        waitFor(a, MenuFragment.class).getView().findViewById(R.id.menu_news_card_view).performClick();
        // The news card's screen must list the news tab's categories, not the "Events" entry's.
        list(waitFor(a, NewsCategoryListFragment.class), R.id.news_category_list_recycler_view, news.size());
        wrapper.popBackStackImmediate();

        // podcasts: an entry with a feed of its own, then the menu's card
        AppConfig2 entry = RadioTelveniaApplication.getRadioResult().getVideoPodcastTab();
        // theirs is the first category of the entry's own feed, and ours is that of the podcast
        // tab. Each screen must show the first category of the feed it was given.
        String theirs = Podcast.parseCategories(new JSONObject(get(entry.url))).firstKey();
        String ours = Podcast.parseCategories(new JSONObject(
                get(RadioTelveniaApplication.getRadioResult().getPodcastTab().url))).firstKey();
        wrapper.beginTransaction().replace(R.id.menu_wrapper_anchor, PodcastCategoryFragment.newInstance(entry))
                .addToBackStack(null).commit();
        assertTrue(TestServer.idleUntil(5000, () -> theirs.equals(firstCategory(a))));
        wrapper.popBackStackImmediate();
        waitFor(a, MenuFragment.class).getView().findViewById(R.id.menu_podcast_card_view).performClick();
        assertTrue(TestServer.idleUntil(5000, () -> ours.equals(firstCategory(a))));
    }

    @Test
    public void videoPodcastsToTheirVideos() throws Exception {
        MainActivity a = menu();
        TreeMap<String, ArrayList<Podcast>> podcasts = Podcast.parseCategories(
                new JSONObject(get(RadioTelveniaApplication.getRadioResult().getVideoPodcastTab().url)));
        // The first podcast of the lowest-keyed category, which rows 0 and 0 lead to.
        Podcast podcast = podcasts.firstEntry().getValue().get(0);
        waitFor(a, MenuFragment.class).getView().findViewById(R.id.menu_video_podcast_card_view).performClick();
        RecyclerView rv = list(waitFor(a, PodcastCategoryListFragment.class), R.id.podcast_category_list_recycler_view, podcasts.size());

        row(rv, 0).performClick();
        rv = list(waitFor(a, PodcastListFragment2.class), R.id.podcast_list_recycler_view, podcasts.firstEntry().getValue().size());

        row(rv, 0).performClick();
        // The video list reuses the podcast list's id, and its titles sit in news_title_textview.
        rv = list(waitFor(a, PodcastVideoListFragment.class), R.id.podcast_list_recycler_view, podcast.getVideos().size());
        assertEquals(podcast.getVideos().get(0).title, ((TextView) row(rv, 0).findViewById(R.id.news_title_textview)).getText().toString());

        row(rv, 0).performClick();
        assertEquals(podcast.getVideos().get(0).url, opened(a).getDataString());
    }

    @Test
    public void newsAdapterShowsTheTitleAgainOnARecycledRow() throws Exception {
        MainActivity a = menu();
        ArrayList<VideoPodcast> videos = new ArrayList<>();
        // The two items differ only in the third argument: empty, then "Titled".
        videos.add(new VideoPodcast("", "", ""));
        videos.add(new VideoPodcast("", "", "Titled"));
        NewsAdapter adapter = new NewsAdapter(videos, a);
        // The holder is created outside any RecyclerView, with a bare FrameLayout as parent, and
        // then rebound by hand.
        NewsAdapter.NewsViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(a), 0);
        View titleLayout = holder.itemView.findViewById(R.id.news_item_title_layout);

        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, titleLayout.getVisibility());
        // Rebinding the same holder with the titled item must make the title show again. A bind
        // that only ever hides the layout would leave it gone.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, titleLayout.getVisibility());
    }
}
