/*
 * Turns feed JSON into immutable news items. parseCategories builds one list per category and
 * fromPlaylistJson builds one flat list; both go through parseList, which reads every array
 * element with fromJson. A JSON error in any single item aborts the whole parse, so callers get
 * either a complete result or an exception.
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
 * An immutable news item of a news feed or of a station's news ticker.
 */
public final class NewsItem implements Serializable {

    public final String title;
    public final String description;
    public final String link;
    public final String imageUrl;
    public final String pubDate;

    public NewsItem(String title, String description, String link, String imageUrl, String pubDate) {
        this.title = title;
        this.description = description;
        this.link = link;
        this.imageUrl = imageUrl;
        this.pubDate = pubDate;
    }

    /**
     * Only title is required. getString throws JSONException when it is missing, while the other
     * fields fall back to empty text through optString.
     */
    private static NewsItem fromJson(JSONObject json) throws JSONException {
        return new NewsItem(json.getString("title"), json.optString("description"), json.optString("link"),
                json.optString("imageUrl"), json.optString("pubDate"));
    }

    private static ArrayList<NewsItem> parseList(JSONArray array) throws JSONException {
        ArrayList<NewsItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            items.add(fromJson(array.getJSONObject(i)));
        return items;
    }

    /**
     * Reads a news feed {"categories": {"name": [item, ...], ...}} into a map sorted by category.
     */
    public static TreeMap<String, ArrayList<NewsItem>> parseCategories(JSONObject response) throws JSONException {
        // A TreeMap orders categories by name whatever their order in the JSON, so "Sport" comes
        // before "World".
        TreeMap<String, ArrayList<NewsItem>> categories = new TreeMap<>();
        JSONObject json = response.getJSONObject("categories");
        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            categories.put(key, parseList(json.getJSONArray(key)));
        }
        return categories;
    }

    /**
     * Reads a station's news ticker feed {"items": [item, ...]}.
     */
    public static ArrayList<NewsItem> fromPlaylistJson(JSONObject response) throws JSONException {
        // A missing "items" key throws instead of yielding an empty list.
        return parseList(response.getJSONArray("items"));
    }

    @Override
    public String toString() {
        return "NewsItem{title='" + title + "', link='" + link + "'}";
    }
}
