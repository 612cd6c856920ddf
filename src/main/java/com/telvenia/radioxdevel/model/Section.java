package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A section of the config: a titled group of items (the dashboard shows the first section's).
 */
public class Section implements Serializable {

    public String title;
    private final ArrayList<AppConfig2> items = new ArrayList<>();

    public static Section fromJson(JSONObject json) throws JSONException {
        Section section = new Section();
        section.title = json.optString("title");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
            section.items.add(AppConfig2.fromJson(array.getJSONObject(i)));
        return section;
    }

    public ArrayList<AppConfig2> getItems() {
        return items;
    }
}
