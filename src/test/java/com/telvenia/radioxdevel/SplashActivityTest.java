/*
 * Covers two start paths. In the first, the server URL preference points at a port nothing listens
 * on, so the fetch fails and the splash shows a retry dialog; the preference is removed before
 * retry, so the next fetch goes to the default server and the splash starts MainActivity. In the
 * second, a full launch saves the config, a repeated Application onCreate reads it back and
 * fetches again, and an unchanged reply must give an equal config that keeps the first timestamp.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.utils.RadioApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The config fetch's error path (retry dialog) and the cached config on a second start. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void aFailedFetchShowsTheRetryDialogAndRetryFetchesAgain() throws Exception {
        TestServer.prepareStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Port 1 has no listener, so the connection is refused and the error path runs.
        prefs.edit().putString(RadioApi.PREF_KEY_SERVER_URL, "http://localhost:1").commit(); // nothing answers there
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Real time must pass here, because the failure is reported from a network thread and not
        // from the main looper.
        assertTrue(idleUntil(15000, () -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // On failure the progress bar turns INVISIBLE and the loading text is replaced by the
        // dialog title string.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_progress_bar).getVisibility());
        assertEquals(splash.getString(R.string.splash_dialog_title),
                ((TextView) splash.findViewById(R.id.splash_loading_textview)).getText().toString());

        // Removing the preference before clicking retry makes the retried fetch use the default
        // server address.
        prefs.edit().remove(RadioApi.PREF_KEY_SERVER_URL).commit();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_progress_bar).getVisibility());
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(15000, () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Radio Stub", RadioTelveniaApplication.getRadioResult().getChannelName());
    }

    @Test
    public void aSecondStartKeepsTheCachedConfigWhenTheServerSendsTheSame() throws Exception {
        TestServer.launch();
        AppConfig first = RadioTelveniaApplication.getRadioResult();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getFilesDir(), "radioresult_527.rxdv").exists());

        final String configUrl = RadioApi.getUrl("527");
        final boolean[] fetched = {false};
        // The flag is set only when a request to the config URL finishes, so other requests in the
        // shared queue do not end the wait early.
        RadioTelveniaApplication.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && configUrl.equals(request.getUrl())) fetched[0] = true;
        });
        app.onCreate(); // the process starts again: the saved config is read back, then fetched again
        assertTrue(idleUntil(15000, () -> fetched[0]));

        AppConfig second = RadioTelveniaApplication.getRadioResult();
        // The second config is a new object, yet equal to the first and with its timestamp, so an
        // unchanged reply keeps the saved stamp; the logo must also survive the reload.
        assertNotSame(first, second);
        assertEquals(first, second);
        assertEquals(first.timestamp, second.timestamp);
        assertNotNull(second.getLogo());
    }
}
