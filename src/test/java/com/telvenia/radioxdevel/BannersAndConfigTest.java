/*
 * Robolectric tests that launch the app against a test server. One test checks how long each
 * banner stays on screen and which link a tap opens. The other checks that the splash screen shows
 * a retry dialog when the config lacks what the app needs. That test points the server-URL
 * preference at a local HttpServer whose response body can be swapped between requests, then
 * restores the preference and stops the server in finally.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.utils.RadioApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The banners, and an unreadable or incomplete config at the launch, through the model as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class BannersAndConfigTest {

    /** The link a tap on the banner opens now (null: none). */
    private static String tapBanner(MainActivity main) {
        main.findViewById(R.id.banner_imageview).performClick();
        // getNextStartedActivity consumes the intent it returns, so each tap reports only the
        // launch it caused.
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getDataString();
    }

    @Test
    public void bannersRotateWithTheirOwnDurationOrTheDefaultDelayAndATapOpensTheLink() throws Exception {
        MainActivity main = TestServer.launch();
        final String store = RadioApi.getServerUrl() + "/pages/store.html";
        final String about = RadioApi.getServerUrl() + "/pages/about.html";
        final String[] link = new String[1];
        // The one-element array lets the lambda record the last link while waiting up to 5 s for
        // the first banner's link.
        assertTrue(idleUntil(5000, () -> store.equals(link[0] = tapBanner(main))));
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner_imageview).getVisibility());
        long first = System.currentTimeMillis();
        // banner 1 stays its own 3 s, banner 2 (duration 0) the config's default 5 s
        assertTrue(idleUntil(6000, () -> about.equals(link[0] = tapBanner(main))));
        long second = System.currentTimeMillis();
        assertTrue(idleUntil(8000, () -> store.equals(link[0] = tapBanner(main))));
        long third = System.currentTimeMillis();
        // Banner 1 stays its own 3 s, so the gap between links must be under 4.5 s. Banner 2 falls
        // back to the 5 s default, so its gap must exceed 4 s.
        assertTrue("own duration " + (second - first), second - first < 4500);
        assertTrue("default delay " + (third - second), third - second > 4000);
    }

    @Test
    public void aConfigMissingWhatTheAppNeedsShowsTheRetryDialog() throws Exception {
        TestServer.prepareStart();
        JSONObject noSection;
        // Fetches the real config from the default server before the preference is redirected,
        // then empties its sections.
        try (InputStream in = new URL(RadioApi.getUrl("527")).openStream()) {
            noSection = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("sections", new JSONArray());
        }
        // The first body served has a name but no sections.
        String[] config = {"{\"name\":\"No theme, no player\",\"sections\":[]}"};
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Reads config[0] on each request, so changing it affects the next fetch.
            byte[] body = config[0].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the activity built next reads the new address.
        prefs.edit().putString(RadioApi.PREF_KEY_SERVER_URL, "http://localhost:" + server.getAddress().getPort()).commit();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // While the dialog is shown, no radio result may exist and no activity may have
            // started.
            assertTrue(idleUntil(15000, () -> ShadowDialog.getLatestDialog() != null));
            assertNull(RadioTelveniaApplication.getRadioResult());
            assertNull(shadowOf(splash).getNextStartedActivity());

            // the whole config but with no section: Retry fetches it, and the dialog comes again
            config[0] = noSection.toString();
            AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Retry refetches the config, and a different dialog instance proves the dialog was
            // shown again.
            assertTrue(idleUntil(15000, () -> ShadowDialog.getLatestDialog() != first));
            assertNull(RadioTelveniaApplication.getRadioResult());
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // Removing the key lets later tests use the default server address.
            prefs.edit().remove(RadioApi.PREF_KEY_SERVER_URL).commit();
            server.stop(0);
        }
    }
}
