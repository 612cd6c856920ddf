package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the config: a station of the player (types "AudioLive", "VideoLive") or an item of
 * a section or tab ("News", "Podcast", "Html" ...). The logo and icon are kept as the bytes the
 * server sent, so the entry can be serialized; load() fetches them and the getters decode them.
 */
public class AppConfig2 implements Serializable {

    public String type;
    public String name;
    public String title;
    public String url;
    public String streamUrl;
    public String newsUrl;
    public String metadataProviderUrl;
    public String scheduleUrl;
    public boolean showMetadata;
    public boolean showCover;
    public String logoUrl;
    public String iconUrl;

    private byte[] logoData;
    private byte[] iconData;
    private transient Bitmap logo;
    private transient Bitmap icon;

    public static AppConfig2 fromJson(JSONObject json) throws JSONException {
        AppConfig2 item = new AppConfig2();
        item.type = json.optString("type");
        item.name = json.optString("name");
        item.title = json.optString("title");
        item.url = json.optString("url");
        item.streamUrl = json.optString("streamUrl");
        item.newsUrl = json.optString("newsUrl");
        item.metadataProviderUrl = json.optString("metadataProviderUrl");
        item.scheduleUrl = json.optString("scheduleUrl");
        item.showMetadata = json.optBoolean("showMetadata", true);
        item.showCover = json.optBoolean("showCover", true);
        item.logoUrl = json.optString("logo");
        item.iconUrl = json.optString("icon");
        return item;
    }

    /**
     * Fetches the logo and icon this entry names. Runs while the config is applied; the cached
     * config keeps the bytes.
     */
    public void load() {
        logoData = AppConfig.download(logoUrl);
        iconData = AppConfig.download(iconUrl);
        logo = null;
        icon = null;
    }

    public Bitmap getLogo() {
        if (logo == null && logoData != null)
            logo = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
        return logo;
    }

    public Bitmap getIcon() {
        if (icon == null && iconData != null)
            icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AppConfig2 other = (AppConfig2) o;
        return Objects.equals(type, other.type) && Objects.equals(name, other.name)
                && Objects.equals(title, other.title) && Objects.equals(url, other.url)
                && Objects.equals(streamUrl, other.streamUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, title, url, streamUrl);
    }

    @Override
    public String toString() {
        return "AppConfig2{type='" + type + "', name='" + name + "', title='" + title + "', url='" + url
                + "', streamUrl='" + streamUrl + "'}";
    }
}
