/*
 * Implements java.net.CookieStore over an in-memory store taken from a new CookieManager, and
 * mirrors every add and remove into a private SharedPreferences file. Each cookie is saved there
 * as one JSON string under the key uri|domain|path|name. The constructor rebuilds the in-memory
 * store from those entries, turns each saved absolute expiry time back into a remaining max-age,
 * and skips expired or unreadable entries. Reads go straight to the in-memory store, and every
 * public method synchronizes on the instance.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A java.net.CookieStore kept across starts: the cookies live in memory and every change is
 * written to SharedPreferences, from which a new store reads them back (expired ones are dropped).
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "cookie_store";

    private final CookieStore store;
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        store = new CookieManager().getCookieStore();
        // Every instance opens the same named file through the application context, so all of them
        // see the same saved cookies.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                // A value that is not a String throws ClassCastException and is skipped by the
                // catch below.
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setVersion(json.optInt("version", 0));
                cookie.setSecure(json.optBoolean("secure"));
                // -1 marks a cookie that was saved with a negative max-age; it is restored with no
                // max-age set. For example, an expiry 120000 ms from now gives maxAge 120. With
                // only 500 ms left, 500 / 1000 = 0, so the cookie is dropped.
                long expires = json.optLong("expires", -1);
                if (expires >= 0) {
                    long maxAge = (expires - System.currentTimeMillis()) / 1000;
                    if (maxAge <= 0)
                        continue;
                    cookie.setMaxAge(maxAge);
                }
                store.add(new URI(json.getString("uri")), cookie);
            } catch (JSONException | ClassCastException | java.net.URISyntaxException e) {
                // an unreadable entry is left out
            }
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        // A cookie re-added under the same URI, domain, path and name overwrites its earlier
        // entry; a null domain or path is written as "null".
        return uri + "|" + cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        String key = key(uri, cookie);
        // An expired cookie, or one with max-age 0, deletes its saved entry instead of being
        // written.
        if (cookie.hasExpired() || cookie.getMaxAge() == 0) {
            preferences.edit().remove(key).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uri", uri.toString());
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("version", cookie.getVersion());
            json.put("secure", cookie.getSecure());
            // Stores an absolute time: max-age 3600 at time T gives T + 3600000. A negative
            // max-age is stored as -1, which the constructor reads back as no expiry.
            json.put("expires", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            preferences.edit().putString(key, json.toString()).apply();
        } catch (JSONException e) {
            // not kept across starts
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The entry is found only if uri and cookie give the same key they gave when added.
        preferences.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        // clear() empties the whole cookie_store file, not just the entries written by this
        // instance.
        preferences.edit().clear().apply();
        return store.removeAll();
    }
}
