package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radio's whole configuration as the server sends it (RadioApi.getUrl): name, stations,
 * tabs, sections, theme, share info, images. It is cached on disk by serialization, so images are
 * kept as the bytes the server sent and turned into bitmaps when asked for; a cached config read
 * back without prepare() still answers its bitmaps.
 */
public class AppConfig implements Serializable {

    private static final String TAG = AppConfig.class.getSimpleName();

    /** Time of the fetch in milliseconds; the 24-hour cache rule compares it. */
    public long timestamp;

    /** The server's JSON text, the ground for equals. */
    private String source;

    private String name;
    private String description;
    private String bannersUrl;
    private Integer bannerDelay;
    private boolean accountEnabled;
    private String email;
    private String phone;
    private String address;
    private String facebookUrl;
    public ShareInfo shareInfo;
    private ThemeColors themeColors;
    private Player player;
    private ArrayList<AppConfig2> stations = new ArrayList<>();
    private ArrayList<AppConfig2> audioChannels = new ArrayList<>();
    private ArrayList<Section> sections = new ArrayList<>();
    private AppConfig2 newsTab;
    private AppConfig2 lastSongsTab;
    private AppConfig2 podcastTab;
    private AppConfig2 videoPodcastTab;
    private AppConfig2 planningTab;
    private AppConfig2 chartTab;
    private AppConfig2 mediaTab;
    private AppConfig2 frequency;
    private AppConfig2 mediaConfig;

    /** Image URLs by key ("logo", "background" ...), and the bytes prepare() fetched for them. */
    private HashMap<String, String> imageUrls = new HashMap<>();
    private HashMap<String, byte[]> images = new HashMap<>();
    private transient HashMap<String, Bitmap> bitmaps;

    private static final String[] IMAGE_KEYS = {"logo", "background", "defaultImage", "defaultCover",
            "photoWatermark", "videoPlaceholder"};

    public static class ShareInfo implements Serializable {
        public String siteUrl;
        public String storeUrl;
        public String hashtag;
    }

    /**
     * The player part of the config. Types below 1 mean no player; type 3 is a player that brings
     * its own station list, which setup() makes the config's stations. playerTheme "white"
     * recolours the player, logoRotation 1 alternates logo and cover, themeMode 2 picks the
     * alternate detail layouts.
     */
    public class Player implements Serializable {
        public int type;
        public boolean enabled;
        public String channelsTitle;
        public int defaultStation;
        public String playerTheme;
        public Integer logoRotation;
        public Integer themeMode;
        private ArrayList<AppConfig2> ownStations;

        public void setup() {
            if (ownStations != null && !ownStations.isEmpty()) {
                stations = ownStations;
                initialize();
            }
            setupPlayer();
        }
    }

    public static class RadioResultParser {
        private final AppConfig result;

        private RadioResultParser(AppConfig result) {
            this.result = result;
        }

        public static RadioResultParser parse(JSONObject json) throws JSONException {
            AppConfig config = new AppConfig();
            config.timestamp = System.currentTimeMillis();
            config.source = json.toString();
            config.name = json.getString("name");
            config.description = json.optString("description");
            config.bannersUrl = json.optString("bannersUrl");
            config.bannerDelay = json.optInt("bannerDelay", 5);
            config.accountEnabled = json.optBoolean("account", false);

            JSONObject contact = json.optJSONObject("contact");
            if (contact == null)
                contact = new JSONObject();
            config.email = contact.optString("email");
            config.phone = contact.optString("phone");
            config.address = contact.optString("address");
            config.facebookUrl = contact.optString("facebookUrl");

            JSONObject share = json.optJSONObject("share");
            config.shareInfo = new ShareInfo();
            config.shareInfo.siteUrl = share != null ? share.optString("siteUrl") : "";
            config.shareInfo.storeUrl = share != null ? share.optString("storeUrl") : "";
            config.shareInfo.hashtag = share != null ? share.optString("hashtag") : "";

            config.themeColors = ThemeColors.fromJson(json.getJSONObject("theme"));

            JSONObject playerJson = json.getJSONObject("player");
            Player player = config.new Player();
            player.type = playerJson.getInt("type");
            player.enabled = playerJson.optBoolean("enabled", player.type >= 1);
            player.channelsTitle = playerJson.optString("channelsTitle");
            player.defaultStation = playerJson.optInt("defaultStation", 0);
            player.playerTheme = playerJson.optString("playerTheme", "dark");
            player.logoRotation = playerJson.optInt("logoRotation", 0);
            player.themeMode = playerJson.optInt("themeMode", 1);
            JSONArray own = playerJson.optJSONArray("stations");
            if (own != null)
                player.ownStations = parseItems(own);
            config.player = player;

            JSONArray stations = json.optJSONArray("stations");
            if (stations != null)
                config.stations = parseItems(stations);

            JSONArray sections = json.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++)
                config.sections.add(Section.fromJson(sections.getJSONObject(i)));

            JSONObject tabs = json.optJSONObject("tabs");
            if (tabs != null) {
                config.newsTab = parseItem(tabs, "news");
                config.lastSongsTab = parseItem(tabs, "lastSongs");
                config.podcastTab = parseItem(tabs, "podcast");
                config.videoPodcastTab = parseItem(tabs, "videoPodcast");
                config.planningTab = parseItem(tabs, "planning");
                config.chartTab = parseItem(tabs, "chart");
                config.mediaTab = parseItem(tabs, "media");
            }
            config.frequency = parseItem(json, "frequency");
            config.mediaConfig = parseItem(json, "ads");

            for (String key : IMAGE_KEYS)
                config.imageUrls.put(key, json.optString(key));
            return new RadioResultParser(config);
        }

        private static AppConfig2 parseItem(JSONObject parent, String key) throws JSONException {
            JSONObject item = parent.optJSONObject(key);
            return item != null ? AppConfig2.fromJson(item) : null;
        }

        private static ArrayList<AppConfig2> parseItems(JSONArray array) throws JSONException {
            ArrayList<AppConfig2> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                items.add(AppConfig2.fromJson(array.getJSONObject(i)));
            return items;
        }

        public AppConfig getResult() {
            return result;
        }
    }

    /**
     * Fetches the images the config names (its own and the theme's), keeping their bytes.
     */
    public void prepare() {
        for (String key : IMAGE_KEYS) {
            byte[] data = download(imageUrls.get(key));
            if (data != null)
                images.put(key, data);
        }
        themeColors.load();
        if (frequency != null)
            frequency.load();
        bitmaps = null;
    }

    /**
     * Works out what the getters derive from the parsed config: the audio channels and a default
     * station index inside the station list.
     */
    public void initialize() {
        audioChannels = new ArrayList<>();
        for (AppConfig2 station : stations) {
            if ("AudioLive".equals(station.type))
                audioChannels.add(station);
        }
        if (player.defaultStation < 0 || player.defaultStation >= stations.size())
            player.defaultStation = 0;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Loads every station's logo, which the player, the channel list and Android Auto show.
     */
    public void setupPlayer() {
        for (AppConfig2 station : stations)
            station.load();
    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    /** The entry at index in the first section, as the dashboard numbers its buttons. */
    public AppConfig2 getItem(Integer index) {
        return sections.get(0).getItems().get(index);
    }

    public String getChannelName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    /** URL of the banners JSON; empty when the radio has none. */
    public String getBannersUrl() {
        return bannersUrl;
    }

    /** Seconds a banner stays when it names no duration of its own. */
    public Integer getDefaultBannerDelay() {
        return bannerDelay;
    }

    public ThemeColors getThemeColors() {
        return themeColors;
    }

    public String getShareHashtag() {
        return shareInfo.hashtag;
    }

    public ArrayList<AppConfig2> getStations() {
        return stations;
    }

    public ArrayList<AppConfig2> getAudioChannels() {
        return audioChannels;
    }

    public AppConfig2 getDefaultStation() {
        return stations.get(player.defaultStation);
    }

    public String getChannelsTitle() {
        return player.channelsTitle;
    }

    public boolean hasAudio() {
        return !audioChannels.isEmpty();
    }

    public boolean isPlayerEnabled() {
        return player.type >= 1 && player.enabled;
    }

    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public AppConfig2 getNewsTab() {
        return newsTab;
    }

    public AppConfig2 getLastSongsTab() {
        return lastSongsTab;
    }

    public AppConfig2 getPodcastTab() {
        return podcastTab;
    }

    public AppConfig2 getVideoPodcastTab() {
        return videoPodcastTab;
    }

    public AppConfig2 getPlanningTab() {
        return planningTab;
    }

    public AppConfig2 getChartTab() {
        return chartTab;
    }

    public AppConfig2 getMediaTab() {
        return mediaTab;
    }

    public AppConfig2 getFrequency() {
        return frequency;
    }

    /** The ad settings; present means AdMob may fill the banner place. */
    public AppConfig2 getMediaConfig() {
        return mediaConfig;
    }

    public Bitmap getLogo() {
        return getBitmap("logo");
    }

    public Bitmap getBackgroundBitmap() {
        return getBitmap("background");
    }

    public Bitmap getDefaultBitmap() {
        return getBitmap("defaultImage");
    }

    public Bitmap getDefaultCoverBitmap() {
        return getBitmap("defaultCover");
    }

    public Bitmap getDefaultPhotoBitmap() {
        return getBitmap("photoWatermark");
    }

    public Bitmap getVideoPlaceholder() {
        return getBitmap("videoPlaceholder");
    }

    private synchronized Bitmap getBitmap(String key) {
        if (bitmaps == null)
            bitmaps = new HashMap<>();
        Bitmap bitmap = bitmaps.get(key);
        byte[] data = images.get(key);
        if (bitmap == null && data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * The bytes at url: a "data:...;base64," text is decoded, anything else is fetched over HTTP
     * (off the main thread). Null for an empty url or a failed fetch.
     */
    static byte[] download(final String url) {
        if (url == null || url.equals("") || url.equals("null"))
            return null;
        if (url.startsWith("data:")) {
            int comma = url.indexOf(',');
            return comma < 0 ? null : Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
        }
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            final byte[][] result = new byte[1][];
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    result[0] = fetch(url);
                }
            });
            thread.start();
            try {
                thread.join(15000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
            return result[0];
        }
        return fetch(url);
    }

    private static byte[] fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "download " + url + ": " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Two configs are equal when the server sent the same JSON; the fetch time is not compared. */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        return source != null && source.equals(((AppConfig) o).source);
    }

    @Override
    public int hashCode() {
        return source != null ? source.hashCode() : 0;
    }
}
