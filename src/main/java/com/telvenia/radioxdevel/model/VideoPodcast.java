/*
 * Represents a video podcast as an image, a url and a title, parsed from a JSON array through
 * VideoPodcastBuilder. Equality and hashing use only image and url, so entries differing only in
 * title are equal. toString caches its text in the one mutable field.
 */
package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable abstract representation of a video podcast.
 *
 */
public final class VideoPodcast implements Serializable {

    public final String image;
    public final String url;
    public final String title;

    private String cachedString;

    public VideoPodcast(String image, String url, String title) {
        this.image = image;
        this.url = url;
        this.title = title;
    }

    /**
     * Each element must be an object with string image and url; one bad element throws
     * JSONException and no list is returned.
     */
    public static ArrayList<VideoPodcast> parseList(JSONArray array) throws JSONException {
        ArrayList<VideoPodcast> videopodcastsList = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            JSONObject videopodcastJsonObject = array.getJSONObject(i);
            VideoPodcast videopodcast = VideoPodcast.VideoPodcastBuilder.fromJson(videopodcastJsonObject).build();
            videopodcastsList.add(videopodcast);
        }
        return videopodcastsList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || VideoPodcast.class != o.getClass())
            return false;

        VideoPodcast videopodcast = (VideoPodcast) o;

        // Null-safe comparison of image, then url; title is ignored.
        if (this.image != null ? !this.image.equals(videopodcast.image) : videopodcast.image != null)
            return false;
        return this.url != null ? this.url.equals(videopodcast.url) : videopodcast.url == null;
    }

    @Override
    public int hashCode() {
        // Combines the hashes as 31 * image + url, with null counting as 0, so both null gives 0;
        // the same two fields equals compares.
        int result = this.image != null ? this.image.hashCode() : 0;
        result = 31 * result + (this.url != null ? this.url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Computed once; the fields are final, so the text cannot go stale.
        if (cachedString == null)
            cachedString = "VideoPodcast{" +
                    "image='" + this.image + '\'' +
                    ", url='" + this.url + '\'' +
                    ", title='" + this.title + '\'' +
                    '}';
        return cachedString;
    }

    public static class VideoPodcastBuilder {

        private String image;
        private String url;
        private String title;

        VideoPodcastBuilder(String image, String url) {
            this.image = image;
            this.url = url;
        }

        public static VideoPodcastBuilder of(String image, String url) {
            return new VideoPodcastBuilder(image, url);
        }

        /**
         * image and url are required and throw JSONException when missing; a missing title becomes
         * "" through optString.
         */
        public static VideoPodcastBuilder fromJson(JSONObject pod) throws JSONException {
            return of(pod.getString("image"), pod.getString("url"))
                    .setTitle(pod.optString("title"));
        }

        public VideoPodcastBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Title stays null when the builder comes from of() without setTitle.
         */
        public VideoPodcast build() {
            return new VideoPodcast(image, url, title);
        }
    }
}
