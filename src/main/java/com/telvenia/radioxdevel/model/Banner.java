package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable banner: the image shown in the banner place, the link a tap opens and how many
 * seconds it stays (0: the config's default delay).
 */
public final class Banner implements Serializable {

    public final String imageUrl;
    public final String linkUrl;
    public final int durationSeconds;

    public Banner(String imageUrl, String linkUrl, int durationSeconds) {
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.durationSeconds = durationSeconds;
    }

    /**
     * Reads {"banners": [{"imageUrl", "linkUrl", "duration"}, ...]}. A negative duration counts as
     * none.
     */
    public static ArrayList<Banner> parseBanners(JSONObject response) throws JSONException {
        ArrayList<Banner> banners = new ArrayList<>();
        JSONArray array = response.getJSONArray("banners");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            banners.add(new Banner(json.getString("imageUrl"), json.optString("linkUrl"),
                    Math.max(0, json.optInt("duration", 0))));
        }
        return banners;
    }
}
