package com.telvenia.radioxdevel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable programme of the weekly planning: title, "HH:mm" start and end, texts and images.
 */
public final class PlanningItem implements Serializable {

    /** The day keys of the planning feed, Monday first (PlayFragment.getWeekDay gives them). */
    public static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    public final String title;
    public final String startTime;
    public final String endTime;
    public final String description;
    public final String note;
    public final String imageUrl;
    public final String notificationImageUrl;

    public PlanningItem(String title, String startTime, String endTime, String description, String note,
                        String imageUrl, String notificationImageUrl) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.description = description;
        this.note = note;
        this.imageUrl = imageUrl;
        this.notificationImageUrl = notificationImageUrl;
    }

    /**
     * Reads a planning feed {"mon": [programme, ...], ..., "sun": [...]} into a map with all seven
     * day keys; a day the feed leaves out gets an empty list.
     */
    public static HashMap<String, ArrayList<PlanningItem>> parse(JSONObject response) throws JSONException {
        HashMap<String, ArrayList<PlanningItem>> days = new HashMap<>();
        for (String day : DAYS) {
            ArrayList<PlanningItem> items = new ArrayList<>();
            JSONArray array = response.optJSONArray(day);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    String imageUrl = json.optString("imageUrl");
                    items.add(new PlanningItem(json.getString("title"), json.getString("startTime"),
                            json.getString("endTime"), json.optString("description"), json.optString("note"),
                            imageUrl, json.optString("notificationImageUrl", imageUrl)));
                }
            }
            days.put(day, items);
        }
        return days;
    }

    @Override
    public String toString() {
        return "PlanningItem{title='" + title + "', " + startTime + "-" + endTime + "}";
    }
}
