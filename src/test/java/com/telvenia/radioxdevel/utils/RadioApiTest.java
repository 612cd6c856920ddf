package com.telvenia.radioxdevel.utils;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioApiTest {

    @Test
    public void serverAddressIsASettingThatDefaultsToThisMachine() {
        assertEquals("http://localhost:8527/api/radio/527/config", RadioApi.getUrl("527"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RadioApi.PREF_KEY_SERVER_URL, "http://radio.example:9000/").commit();
        // The setting ends with '/', yet the expected URL has a single slash before "api", so no
        // double slash may appear.
        assertEquals("http://radio.example:9000/api/radio/527/config", RadioApi.getUrl("527"));
    }

    @Test
    public void shortenerGetsTheBase64LongUrlIntact() {
        // Holds '+', '/', '=' and a newline, all of which a query string would change unless
        // encoded; getQueryParameter decodes, so equality shows each character was encoded.
        String base64 = "aHR0cDovL2xv+Y2Fs/aG9zdA==\n";
        Uri uri = Uri.parse(RadioApi.getShortenerUrl(base64));
        assertEquals(base64, uri.getQueryParameter("url"));
    }
}
