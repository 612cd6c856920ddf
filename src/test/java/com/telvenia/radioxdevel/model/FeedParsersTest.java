/*
 * Feeds small hand-built JSON objects to the static parsers of PlanningItem, NewsItem, Podcast,
 * Song and Banner. Each test pins down one rule: a field a parser needs and does not find is
 * expected to raise JSONException, while an out-of-range or unsplittable value is dropped or
 * replaced. The last checks that a Song carrying a media URL becomes a Podcast through
 * PodcastBuilder.fromSong.
 */
package com.telvenia.radioxdevel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParsersTest {

    @Test
    public void planningHasEveryDayEvenWhenTheFeedLeavesOneOut() throws Exception {
        // Only "mon" appears in the feed, yet all seven day keys are expected back, with the
        // missing ones as empty lists. The item's imageUrl is expected in notificationImageUrl.
        JSONObject feed = new JSONObject().put("mon", new JSONArray().put(new JSONObject()
                .put("title", "Morning").put("startTime", "06:00").put("endTime", "09:00").put("imageUrl", "i")));
        HashMap<String, ArrayList<PlanningItem>> days = PlanningItem.parse(feed);
        assertEquals(7, days.size());
        assertTrue(days.get("sun").isEmpty());
        assertEquals("i", days.get("mon").get(0).notificationImageUrl);
    }

    @Test(expected = JSONException.class)
    public void planningItemWithoutTimesIsRejected() throws Exception {
        // The item has a title but neither startTime nor endTime.
        PlanningItem.parse(new JSONObject().put("tue", new JSONArray().put(new JSONObject().put("title", "x"))));
    }

    @Test(expected = JSONException.class)
    public void newsFeedWithoutCategoriesIsRejected() throws Exception {
        // Holds "items" but no categories key at all.
        NewsItem.parseCategories(new JSONObject().put("items", new JSONArray()));
    }

    @Test(expected = JSONException.class)
    public void tickerItemWithoutTitleIsRejected() throws Exception {
        // The item has a link but no title.
        NewsItem.fromPlaylistJson(new JSONObject().put("items", new JSONArray().put(new JSONObject().put("link", "l"))));
    }

    @Test(expected = JSONException.class)
    public void podcastWithoutTitleIsRejected() throws Exception {
        // Categories map a name, here "A", to an array of podcasts; this one has an audioUrl but
        // no title.
        Podcast.parseCategories(new JSONObject().put("categories",
                new JSONObject().put("A", new JSONArray().put(new JSONObject().put("audioUrl", "a")))));
    }

    @Test
    public void aLastSongsTitleWithoutArtistAndTitleIsSkippedAndTheOthersRead() throws Exception {
        // Titles are read as "Artist - Title": the jingle has no separator and is expected to be
        // skipped, and the second splits at " - " into artist and title.
        ArrayList<Song> songs = Song.parseSongsFromTitles(new JSONObject().put("items", new JSONArray()
                .put(new JSONObject().put("title", "Station jingle"))
                .put(new JSONObject().put("title", "Mara Quinn - Paper Planes"))));
        assertEquals(1, songs.size());
        assertEquals("Mara Quinn", songs.get(0).artist);
        assertEquals("Paper Planes", songs.get(0).title);
    }

    @Test
    public void songWithMediaPlaysAsAPodcastKeepingTheSong() {
        // The image is empty and the cover is "c"; the podcast is expected to take "c" as its
        // image and to keep the very same Song object, as assertSame checks.
        Song song = Song.SongBuilder.of("Artist", "Title").setMedia("http://x/a.mp3").setImage("").setCoverUrl("c").build();
        Podcast podcast = Podcast.PodcastBuilder.fromSong(song).build();
        assertEquals("http://x/a.mp3", podcast.audioUrl);
        assertEquals("c", podcast.imageUrl);
        assertSame(song, podcast.song);
    }

    @Test
    public void bannerDurationBelowZeroFallsBackToTheDefault() throws Exception {
        ArrayList<Banner> banners = Banner.parseBanners(new JSONObject().put("banners", new JSONArray()
                .put(new JSONObject().put("imageUrl", "i").put("duration", -3))));
        // A duration of -3 is expected to come back as 0.
        assertEquals(0, banners.get(0).durationSeconds);
    }

    @Test(expected = JSONException.class)
    public void bannerWithoutImageIsRejected() throws Exception {
        // Only linkUrl is given, with no imageUrl.
        Banner.parseBanners(new JSONObject().put("banners", new JSONArray().put(new JSONObject().put("linkUrl", "l"))));
    }
}
