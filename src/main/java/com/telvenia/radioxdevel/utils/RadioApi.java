package com.telvenia.radioxdevel.utils;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvenia.radiomusicacademy.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The addresses of the radio's server. The base address is a setting (preference key
 * "radio_server_url") whose default is the string resource radio_server_url (this machine).
 */
public final class RadioApi {

    private static final String TAG = RadioApi.class.getSimpleName();
    public static final String PREF_KEY_SERVER_URL = "radio_server_url";
    private static final String FALLBACK_SERVER_URL = "http://localhost:8527";

    private RadioApi() {
    }

    /** The server's base address, without a trailing slash. */
    public static String getServerUrl() {
        String url = FALLBACK_SERVER_URL;
        Context context = getApplicationContext();
        if (context != null) {
            url = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREF_KEY_SERVER_URL, context.getString(R.string.radio_server_url));
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The radio's config. */
    public static String getUrl(String radioId) {
        return getServerUrl() + "/api/radio/" + encode(radioId) + "/config";
    }

    /** Song info lookup by artist and title. */
    public static String getSongInfoUrl(String artist, String title) {
        return getServerUrl() + "/api/songinfo?artist=" + encode(artist) + "&title=" + encode(title);
    }

    /** The page a shared song points to. */
    public static String getShareLongUrl(String radioId, String artist, String title, String coverUrl) {
        return getServerUrl() + "/share/" + encode(radioId) + "?artist=" + encode(artist) + "&title=" + encode(title)
                + "&cover=" + encode(coverUrl);
    }

    /** The shortener for a Base64-encoded long URL; it answers {"shortUrl":"..."}. */
    public static String getShortenerUrl(String base64LongUrl) {
        return getServerUrl() + "/api/shorten?url=" + encode(base64LongUrl);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Context getApplicationContext() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }
}
