/*
 * Holds the theme read from the config JSON together with the raw bytes of the dashboard image.
 * fromJson fills every field, load then downloads the image bytes, and getDashboardImage decodes
 * them into a Bitmap on first use. The bytes survive serialization while the decoded bitmap is
 * transient, so a restored object decodes again on demand.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The look the config asks for: colours as "#rrggbb" texts, the menu, logo, dashboard and player
 * modes, and the dashboard image (kept as the bytes the server sent).
 */
public class ThemeColors implements Serializable {

    public String primaryHex;
    public String toolbarTextHex;
    public String secondaryHex;
    public String dividerHex;
    public String surfaceHex;
    public String tabBarHex;
    public String tabSelectedHex;
    public String playBarHex;
    public String menuBackgroundHex;
    public String meterBackgroundHex;
    public String meterHex;
    public String highlightHex;
    public String accentHex;
    public String gradientHex;
    public String customHex;
    public String themeStyle;
    public int menuMode;
    public int logoType;
    public Integer dashboardLayout;
    public int dashboardColumns;
    public String dashboardImageUrl;

    private byte[] dashboardImageData;
    private transient Bitmap dashboardImage;

    public static ThemeColors fromJson(JSONObject json) throws JSONException {
        ThemeColors colors = new ThemeColors();
        // These fourteen colour keys are required: getString throws JSONException if any is
        // missing, so the whole theme fails to parse.
        colors.primaryHex = json.getString("primary");
        colors.toolbarTextHex = json.getString("toolbarText");
        colors.secondaryHex = json.getString("secondary");
        colors.dividerHex = json.getString("divider");
        colors.surfaceHex = json.getString("surface");
        colors.tabBarHex = json.getString("tabBar");
        colors.tabSelectedHex = json.getString("tabSelected");
        colors.playBarHex = json.getString("playBar");
        colors.menuBackgroundHex = json.getString("menuBackground");
        colors.meterBackgroundHex = json.getString("meterBackground");
        colors.meterHex = json.getString("meter");
        colors.highlightHex = json.getString("highlight");
        colors.accentHex = json.getString("accent");
        colors.gradientHex = json.getString("gradient");
        // The remaining keys are optional, with defaults such as "#000000" for custom, "dark" for
        // style and 3 dashboard columns.
        colors.customHex = json.optString("custom", "#000000");
        colors.themeStyle = json.optString("style", "dark");
        colors.menuMode = json.optInt("menuMode", 0);
        colors.logoType = json.optInt("logoType", 0);
        // optInt always yields a number, so dashboardLayout is never null after fromJson even
        // though it is an Integer.
        colors.dashboardLayout = json.optInt("dashboardLayout", 1);
        colors.dashboardColumns = json.optInt("dashboardColumns", 3);
        colors.dashboardImageUrl = json.optString("dashboardImage");
        return colors;
    }

    void load() {
        dashboardImageData = AppConfig.download(dashboardImageUrl);
        // Clearing the cached bitmap makes the next getDashboardImage decode the freshly
        // downloaded bytes instead of returning the old image.
        dashboardImage = null;
    }

    public Bitmap getDashboardImage() {
        // Decoding happens at most once per loaded image. If the bytes are not a decodable image,
        // BitmapFactory gives null, and decoding is tried again on the next call.
        if (dashboardImage == null && dashboardImageData != null)
            dashboardImage = BitmapFactory.decodeByteArray(dashboardImageData, 0, dashboardImageData.length);
        return dashboardImage;
    }
}
