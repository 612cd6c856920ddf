/*
 * Holds one song's metadata as final fields, built through SongBuilder from several JSON shapes.
 * These are a song/request object pair, a result object, playlist entries grouped per chart into a
 * sorted map, and an items feed whose titles carry "artist - title". Identity is artist plus title
 * only. The favourites methods rely on that when they test, add and remove songs in the
 * application-wide list from RadioTelveniaApplication.getFavoriteSongs and save it back through
 * setFavoriteSongs. The only mutable state is the lazily cached toString text.
 */
package com.telvenia.radioxdevel.model;

import android.content.Context;
import android.util.Log;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable representation of a song.
 *
 */
public final class Song implements Serializable {

    public final String artist;
    public final String title;
    public final String label;
    public final String radiodate;
    public final String artistPhotoUrl;
    public final String trackViewUrl;
    public final String previewUrl;
    public final String album;
    public final String coverUrl;
    /**
     * Filled only on the chart path, from charts.earone.weekly.curposition; null otherwise.
     */
    public final String curPosition;
    public final Boolean success;
    public final String cover;
    public final String trendImage;
    public final String weeklyPosition;
    public final String score;
    public final String position;
    public final String trend;
    public final String image;
    public final String media;
    public final String movements;
    public final String interpreters;
    /**
     * True only when success is non-null and true; a null success gives false.
     */
    public final boolean hasShareLink;

    private static final String LOG_TAG = Song.class.getSimpleName();

    /**
     * Filled on the first toString call; every field it reads is final, so the text never goes
     * stale, and since it is not transient a cached value is serialized with the song.
     */
    private String cachedString;

    public Song(String artist, String title, String label, String radiodate, String artistPhotoUrl, String trackViewUrl,
                 String previewUrl, String album, String coverUrl, String curPosition, Boolean success, String cover,
                 String trendImage, String weeklyPosition, String score, String position, String trend, String image,
                 String media, String movements, String interpreters) {
        this.artist = artist;
        this.title = title;
        this.label = label;
        this.radiodate = radiodate;
        this.artistPhotoUrl = artistPhotoUrl;
        this.trackViewUrl = trackViewUrl;
        this.previewUrl = previewUrl;
        this.album = album;
        // Cover falls back in order: a real coverUrl, then artistPhotoUrl, then "". The text
        // "null" counts as missing, e.g. coverUrl "null" with artistPhotoUrl "a.jpg" gives
        // "a.jpg", while an empty artistPhotoUrl is taken as is.
        if (coverUrl != null && !coverUrl.equals("null") && !coverUrl.equals(""))
            this.coverUrl = coverUrl;
        else
            if (artistPhotoUrl != null)
                this.coverUrl = artistPhotoUrl;
            else
                this.coverUrl = "";
        this.curPosition = curPosition;
        this.success = success;
        this.cover = cover;
        this.trendImage = trendImage;
        this.weeklyPosition = weeklyPosition;
        this.score = score;
        this.position = position;
        this.trend = trend;
        this.image = image;
        this.media = media;
        this.movements = movements;
        this.interpreters = interpreters;
        this.hasShareLink = success != null && success;
    }

    /**
     * The flag picks the JSON shape: false reads the song/request pair, true reads the result
     * object. It is unboxed, so a null flag throws NullPointerException.
     */
    public static Song parseSong(JSONObject json, Boolean isCurrentlyPlaying) throws JSONException {
        SongBuilder songBuilder;
        if (!isCurrentlyPlaying)
            songBuilder = SongBuilder.fromChartJson(json);
        else
            songBuilder = SongBuilder.fromResultJson(json);

        if (songBuilder == null)
            return null;

        return songBuilder.build();
    }

    /**
     * One entry without a string artist or title throws and aborts the whole list, and with it the
     * whole parseChartMap call.
     */
    private static ArrayList<Song> parseSongs(JSONArray array) throws JSONException {
        ArrayList<Song> songList = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            JSONObject songJsonObject = array.getJSONObject(i);
            Song song = SongBuilder.fromPlaylistJson(songJsonObject).build();
            songList.add(song);
        }
        return songList;
    }

    /**
     * Takes the object under "charts", or under "result" when that is absent, and turns each
     * array-valued key into a category while other values are skipped. TreeMap keeps categories in
     * ascending String order, which ChartCategoryAdapter copies as its row order. With neither
     * object the map is empty; {"result":{"Pop":[...],"note":"x"}} gives just the key Pop.
     */
    public static TreeMap<String, ArrayList<Song>> parseChartMap(JSONObject response) throws JSONException {
        TreeMap<String, ArrayList<Song>> chartsList = new TreeMap<>();
        JSONObject chart = response.optJSONObject("charts");
        if (chart == null)
            chart = response.optJSONObject("result");
        if (chart != null) {
            for (Iterator<String> iterator = chart.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                JSONArray array = chart.optJSONArray(key);
                if (array != null)
                    chartsList.put(key, parseSongs(array));
            }
        }
        return chartsList;
    }

    public static Song parseSongDefault(JSONObject json) throws JSONException {
        return parseSong(json, false);
    }

    /**
     * Splits each item's title at its first " - ": the part before is the artist, the rest the
     * title, both HTML-unescaped. Titles without the separator are skipped, as are artists equal
     * to "Unknown" after unescaping; "A &amp; B - C - Live" gives artist "A & B" and title "C -
     * Live".
     */
    public static ArrayList<Song> parseSongsFromTitles(JSONObject response) throws JSONException {
        JSONArray jsonSongs = response.getJSONArray("items");
        ArrayList<Song> songList = new ArrayList<>();
        for (int i=0; i<jsonSongs.length(); i++) {
            JSONObject song = jsonSongs.getJSONObject(i);
            String title = song.getString("title");
            if (!title.contains(" - ")) continue;
            String artist = title.substring(0, title.indexOf(" - ", 0));
            String song_title = title.substring(title.indexOf(" - ")+3, title.length());
            artist = StringEscapeUtils.unescapeHtml4(artist);
            song_title = StringEscapeUtils.unescapeHtml4(song_title);
            if (!artist.equals("Unknown"))
                songList.add(SongBuilder.of(artist, song_title).build());
        }
        return songList;
    }

    /**
     * Membership uses equals, so any song with the same artist and title counts, whatever source
     * it was parsed from.
     */
    public Boolean isFavorite() {
        return RadioTelveniaApplication.getFavoriteSongs().contains(this);
    }

    /**
     * Appends at the end of the list.
     */
    public Boolean addToFavorites(Context context) {
        return addToFavoriteList(context,null);
    }

    /**
     * Inserts at pos, or appends when pos is null, then persists the list; pos must lie between 0
     * and the list size or ArrayList.add throws IndexOutOfBoundsException. Returns true only when
     * the song was added, and a duplicate by artist and title is refused.
     */
    public Boolean addToFavoriteList(Context context, Integer pos) {

        Boolean result = false;
        Log.d(LOG_TAG, "addToFavoriteList 1 " + this.title);

        ArrayList<Song> songs = RadioTelveniaApplication.getFavoriteSongs();
        AppConfig config = RadioTelveniaApplication.getRadioResult();

        // A song whose artist and title both match the default station's name and title is never
        // stored; differing in either one is enough to pass.
        if (!this.artist.equals(config.getDefaultStation().name) || !this.title.equals(config.getDefaultStation().title))
        {
            if (!songs.contains(this))
            {
                Log.d(LOG_TAG, "addToFavoriteList 2 " + this.title);

                if (pos != null)
                    songs.add(pos, this);
                else
                    songs.add(this);

                // The list from getFavoriteSongs is changed in place and then handed back to be
                // stored.
                RadioTelveniaApplication.setFavoriteSongs(songs, context);
                result = true;
            }
            else
                Log.d(LOG_TAG, "addToFavoriteList 3 " + this.title);
        }
        else
            Log.d(LOG_TAG, "addToFavoriteList 3 " + this.title);

        return result;
    }

    /**
     * Removes the first entry equal by artist and title, persists the list and returns true; with
     * no such entry it returns false and stores nothing.
     */
    public Boolean removeFromFavoriteList(Context context) {

        Boolean result = false;
        Log.d(LOG_TAG, "removeFromFavoriteList 1 " + this.title);

        ArrayList<Song> songs = RadioTelveniaApplication.getFavoriteSongs();

        if (songs.contains(this))  {
            Log.d(LOG_TAG, "removeFromFavoriteList 2 " + this.title);

            songs.remove(this);
            RadioTelveniaApplication.setFavoriteSongs(songs, context);

            result = true;
        } else {
            Log.d(LOG_TAG, "removeFromFavoriteList 3 " + this.title);
        }

        return result;
    }

    /**
     * Only artist and title count, compared null-safely; urls, chart positions and all other
     * fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || Song.class != o.getClass())
            return false;

        Song song = (Song) o;
        return Objects.equals(artist, song.artist) &&
                Objects.equals(title, song.title);
    }

    /**
     * Hashes the same two fields equals compares, keeping the pair consistent for hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        return Objects.hash(artist, title);
    }

    /**
     * Artist and title are fixed at creation and every other field stays null unless a setter sets
     * it. No setter here covers cover, trendImage, weeklyPosition or score, so songs built here
     * carry null there.
     */
    public static class SongBuilder {

        private String artist;
        private String title;
        private String label;
        private String radiodate;
        private String artistPhotoUrl;
        private String trackViewUrl;
        private String previewUrl;
        private String album;
        private String coverUrl;
        private String curPosition;
        private Boolean success;
        private String cover;
        private String trendImage;
        private String weeklyPosition;
        private String score;
        private String position;
        private String trend;
        private String image;
        private String media;
        private String movements;
        private String interpreters;

        SongBuilder(String artist, String title) {
            this.artist = artist;
            this.title = title;
        }

        public static SongBuilder of(String artist, String title) {
            return new SongBuilder(artist, title);
        }

        /**
         * Artist and title are required and throw JSONException when missing; optString yields ""
         * for absent keys, so the other four fields are never null from this path.
         */
        private static SongBuilder fromPlaylistJson(JSONObject jsonSong) throws JSONException {
            return of(jsonSong.getString("artist"), jsonSong.getString("title"))
                   .setPosition(jsonSong.optString("position"))
                   .setTrend(jsonSong.optString("trend"))
                   .setImage(jsonSong.optString("image"))
                   .setMedia(jsonSong.optString("media"));
        }

        /**
         * Requires the "song" and "request" objects. Artist and title come from request, urls and
         * album from song, and success, label, radio date and artist photo from the top level.
         */
        private static SongBuilder fromChartJson(JSONObject json) throws JSONException {
            JSONObject song = json.getJSONObject("song");
            JSONObject request = json.getJSONObject("request");
            SongBuilder songBuilder = of(request.getString("artist"), request.getString("title"))
                                        .setTrackViewUrl(song.optString("trackviewurl"))
                                        .setPreviewUrl(song.optString("previewurl"))
                                        .setAlbum(song.optString("album"))
                                        .setCoverUrl(song.optString("coverurl"))
                                        .setSuccess(json.optBoolean("success"))
                                        .setLabel(json.optString("label"))
                                        .setRadioDate(json.optString("radiodate"))
                                        .setArtistPhotoUrl(json.optString("artistphotourl"));
            JSONObject charts = json.optJSONObject("charts");
            if (charts != null) {
                JSONObject earone = null;
                JSONObject weekly = null;
                // The chain charts.earone.weekly.curposition may break at any level. A missing
                // earone or weekly makes the next call throw NullPointerException, which is logged
                // and leaves curPosition null; "charts":{} stops at earone.
                try {
                    earone = charts.optJSONObject("earone");
                    weekly = earone.optJSONObject("weekly");
                    songBuilder.setCurPosition(weekly.optString("curposition"));
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
            return songBuilder;
        }

        /**
         * Reads the "result" object. Its large artwork becomes the cover and its small artwork the
         * artist photo, which the Song constructor also uses as the cover fallback, while success
         * comes from the outer object.
         */
        private static SongBuilder fromResultJson (JSONObject json) throws JSONException {

            JSONObject song = json.getJSONObject("result");
            return of(song.getString("artist"), song.getString("title"))
                    .setCoverUrl(song.optString("artworkLarge"))
                    .setArtistPhotoUrl(song.optString("artworkSmall"))
                    .setAlbum(song.optString("album"))
                    .setLabel(song.optString("label"))
                    .setMovements(song.optString("movimenti"))
                    .setInterpreters(song.optString("interpreti"))
                    .setRadioDate(song.optString("radiodate"))
                    .setSuccess(json.optBoolean("success"));
        }

        /**
         * Both JSON paths pass optBoolean, which gives false for a missing key, so parsed songs
         * get a non-null success.
         */
        public SongBuilder setSuccess(Boolean success) {this.success = success; return this;}

        public SongBuilder setAlbum(String album) {
            this.album = album;
            return this;
        }

        /**
         * Passes every collected field to the constructor, where the cover fallback and the
         * share-link flag are derived.
         */
        public Song build() {
            return new Song(artist, title, label, radiodate, artistPhotoUrl, trackViewUrl, previewUrl, album,
                    coverUrl, curPosition, success, cover, trendImage, weeklyPosition, score, position, trend,
                    image, media, movements, interpreters);
        }

        /**
         * The text "null" is stored as ""; the argument must be non-null because equals is called
         * on it, which optString guarantees on the parse paths.
         */
        public SongBuilder setArtistPhotoUrl(String artistPhotoUrl) {
            if (artistPhotoUrl.equals("null"))
                this.artistPhotoUrl = "";
            else
                this.artistPhotoUrl = artistPhotoUrl;
            return this;
        }

        public SongBuilder setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }
        public SongBuilder setCurPosition(String curPosition) {
            this.curPosition = curPosition;
            return this;
        }

        public SongBuilder setImage(String image) {
            this.image = image;
            return this;
        }

        public SongBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Same "null" to "" mapping; FavoriteAdapter treats "" as a song with no playable media.
         */
        public SongBuilder setMedia(String media) {
            if (media.equals("null"))
                this.media = "";
            else
                this.media = media;
            return this;
        }

        public SongBuilder setMovements(String movements) {
            this.movements = movements;
            return this;
        }

        public SongBuilder setInterpreters(String interpreters) {
            this.interpreters = interpreters;
            return this;
        }

        public SongBuilder setPosition(String position) {
            this.position = position;
            return this;
        }

        public SongBuilder setPreviewUrl(String previewUrl) {
            this.previewUrl = previewUrl;
            return this;
        }

        public SongBuilder setRadioDate(String radiodate) {
            this.radiodate = radiodate;
            return this;
        }

        public SongBuilder setTrackViewUrl(String trackViewUrl) {
            this.trackViewUrl = trackViewUrl;
            return this;
        }

        public SongBuilder setTrend(String trend) {
            this.trend = trend;
            return this;
        }
    }

    /**
     * Builds the text once and reuses it; the weeklyPosition value appears under the key curpos,
     * and movements and interpreters are left out.
     */
    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "Song{" +
                    "artist='" + artist + '\'' +
                    ", title='" + title + '\'' +
                    ", label='" + label + '\'' +
                    ", radiodate='" + radiodate + '\'' +
                    ", artistPhotoUrl='" + artistPhotoUrl + '\'' +
                    ", trackviewurl='" + trackViewUrl + '\'' +
                    ", previewurl='" + previewUrl + '\'' +
                    ", album='" + album + '\'' +
                    ", coverurl='" + coverUrl + '\'' +
                    ", curPosition='" + curPosition + '\'' +
                    ", success=" + success +
                    ", cover='" + cover + '\'' +
                    ", trendimage='" + trendImage + '\'' +
                    ", curpos='" + weeklyPosition + '\'' +
                    ", score='" + score + '\'' +
                    ", position='" + position + '\'' +
                    ", trend='" + trend + '\'' +
                    ", image='" + image + '\'' +
                    ", media='" + media + '\'' +
                    '}';
        }
        return cachedString;
    }
}
