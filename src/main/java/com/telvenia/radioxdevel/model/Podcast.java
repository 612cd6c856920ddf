/*
 * Builds immutable podcast entries either from a feed or from a song. parseCategories walks each
 * category array and turns every element into a Podcast through PodcastBuilder.fromJson and then
 * build. fromSong does the same for a Song. The builder holds the defaults, so a field the source
 * lacks ends up as empty text, an empty video list or a null song rather than null text.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable podcast entry: an audio episode (audioUrl), a playlist (playlistId) or a group of
 * videos (getVideos). A chart or favorite song with media becomes one through
 * PodcastBuilder.fromSong and keeps that song.
 */
public final class Podcast implements Serializable {

    public final String title;
    public final String description;
    public final String imageUrl;
    public final String thumbnailUrl;
    public final String audioUrl;
    public final String link;
    public final String playlistId;
    public final Song song;
    /**
     * The field is private, but getVideos returns this same list, not a copy. build passes the
     * builder's list in, so every Podcast built from one builder shares it.
     */
    private final ArrayList<VideoPodcast> videos;

    public Podcast(String title, String description, String imageUrl, String thumbnailUrl, String audioUrl,
                   String link, String playlistId, Song song, ArrayList<VideoPodcast> videos) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.audioUrl = audioUrl;
        this.link = link;
        this.playlistId = playlistId;
        this.song = song;
        this.videos = videos;
    }

    public ArrayList<VideoPodcast> getVideos() {
        return videos;
    }

    /**
     * Reads {"categories": {"name": [podcast, ...], ...}} into a map sorted by category name.
     */
    public static TreeMap<String, ArrayList<Podcast>> parseCategories(JSONObject response) throws JSONException {
        TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
        JSONObject json = response.getJSONObject("categories");
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            // A category whose value is not an array, or any element without a title, throws and
            // ends the whole parse.
            JSONArray array = json.getJSONArray(key);
            ArrayList<Podcast> podcasts = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                podcasts.add(PodcastBuilder.fromJson(array.getJSONObject(i)).build());
            categories.put(key, podcasts);
        }
        return categories;
    }

    @Override
    public String toString() {
        return "Podcast{title='" + title + "', audioUrl='" + audioUrl + "', playlistId='" + playlistId + "'}";
    }

    public static class PodcastBuilder {

        private String title;
        /**
         * These are the defaults for fields the source leaves out. fromSong, for instance, never
         * sets link or playlistId, so those stay empty text.
         */
        private String description = "";
        private String imageUrl = "";
        private String thumbnailUrl = "";
        private String audioUrl = "";
        private String link = "";
        private String playlistId = "";
        private Song song;
        private ArrayList<VideoPodcast> videos = new ArrayList<>();

        /**
         * The constructor is package-private, so outside code can start a builder only through
         * fromSong.
         */
        PodcastBuilder(String title) {
            this.title = title;
        }

        static PodcastBuilder fromJson(JSONObject json) throws JSONException {
            PodcastBuilder builder = new PodcastBuilder(json.getString("title"));
            builder.description = json.optString("description");
            builder.imageUrl = json.optString("imageUrl");
            builder.thumbnailUrl = json.optString("thumbnailUrl");
            builder.audioUrl = json.optString("audioUrl");
            builder.link = json.optString("link");
            builder.playlistId = json.optString("playlistId");
            JSONArray videos = json.optJSONArray("videos");
            // The videos list is replaced only when the JSON has a "videos" array; otherwise the
            // empty default list stays.
            if (videos != null)
                builder.videos = VideoPodcast.parseList(videos);
            return builder;
        }

        /** A song with media, played like an episode: its media is the audio, its cover the image. */
        public static PodcastBuilder fromSong(Song song) {
            PodcastBuilder builder = new PodcastBuilder(song.title);
            builder.description = song.artist;
            // The song's own image is preferred and its cover is the fallback: an image of "" or
            // null gives coverUrl, while an image of "a.jpg" gives "a.jpg". The thumbnail reuses
            // the same value.
            builder.imageUrl = song.image != null && !song.image.equals("") ? song.image : song.coverUrl;
            builder.thumbnailUrl = builder.imageUrl;
            builder.audioUrl = song.media;
            // The song reference is set only in this path; fromJson leaves it null.
            builder.song = song;
            return builder;
        }

        public Podcast build() {
            return new Podcast(title, description, imageUrl, thumbnailUrl, audioUrl, link, playlistId, song, videos);
        }
    }
}
