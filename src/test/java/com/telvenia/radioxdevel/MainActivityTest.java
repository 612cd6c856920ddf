/*
 * Checks how MainActivity builds itself from a config: tab count and app type, toolbar color and
 * background, start tab and titles, the three outcomes of the back key, which toolbar buttons
 * show, and the ad fallback. Each case goes through startWith, which reads the config JSON
 * straight from the server, applies a per-test edit, runs prepare, initialize and setupPlayer,
 * stores the result as the app's current config and opens MainActivity with autoplay off. The
 * app's own fetch must land first, or it could replace the edited config.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.fragments.FrequencyFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.SettingsFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.utils.RadioApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The main screen built from the config (tabs, theme, titles, back) and the toolbar buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Changes the config JSON in place before it is parsed; it may throw JSONException, for
     * instance from getJSONObject on a missing key.
     */
    interface Edit {
        void apply(JSONObject config) throws JSONException;
    }

    /**
     * The Application whose launch fetch has already been waited for; Robolectric gives each test
     * a new Application, so a mismatch means the splash and its fetch must run again.
     */
    private static Application fetchedBy;

    /** MainActivity on the served config changed by edit, prepared as the app prepares a fetched config; autoplay off. */
    private static MainActivity startWith(Edit edit) throws Exception {
        TestServer.prepareStart();
        if (fetchedBy != RuntimeEnvironment.getApplication()) {
            // the app starts from its splash, which the config fetch (500 ms after the Application's start)
            // reports to: let that fetch land before the edited config
            fetchedBy = RuntimeEnvironment.getApplication();
            // Only a config stamped at or after this moment counts as this test's fetch; one left
            // by an earlier test carries an older timestamp.
            long start = System.currentTimeMillis();
            Robolectric.buildActivity(SplashActivity.class).setup();
            idleUntil(15000, () -> RadioTelveniaApplication.getRadioResult() != null
                    && RadioTelveniaApplication.getRadioResult().timestamp >= start);
        }
        JSONObject json;
        // Each edit starts from the server's unedited JSON rather than from the app's stored
        // object, so edits of earlier calls do not carry over.
        try (InputStream in = new URL(RadioApi.getUrl("527")).openStream()) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        edit.apply(json);
        AppConfig config = AppConfig.RadioResultParser.parse(json).getResult();
        config.prepare();
        config.initialize();
        config.setupPlayer();
        // This runs after the fetch has landed, which is what keeps the edited config as the
        // current one when MainActivity reads it.
        RadioTelveniaApplication.updateRadioResult(config, RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the autoplay flag is stored before the activity is built
        // below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.sp_key_settings_autoplay), false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The supplier never returns true, so this just idles the main looper for about a second
        // to let posted work and fragment transactions finish.
        idleUntil(1000, () -> false);
        return main;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString();
    }

    /**
     * The fragment in the overlay container, where info, frequency and detail pages open over the
     * pager.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }

    @Test
    public void theTabsThemeAndTitlesFollowTheConfig() throws Exception {
        // An empty edit keeps the served config, which gives the pro type with five tabs.
        MainActivity all = startWith(c -> { });
        assertEquals("pro", MainActivity.getAppVersionType());
        TabLayout tabs = all.findViewById(R.id.tbl);
        assertEquals(5, tabs.getTabCount());
        assertEquals(Color.parseColor("#c81e3c"), ((ColorDrawable) all.findViewById(R.id.toolbar).getBackground()).getColor());
        assertTrue(all.findViewById(R.id.container).getBackground() instanceof BitmapDrawable);
        // menuMode 1: the app starts on the menu tab, titled with the radio's name
        assertEquals(MainActivity.menuTabIndex, ((ViewPager) all.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Radio Stub", title(all));
        // Selecting the chart tab replaces the radio name in the title with the chart tab's string
        // resource.
        tabs.getTabAt(MainActivity.chartTabIndex).select();
        assertEquals(all.getString(R.string.tab_chart_name), title(all));
        assertTrue(all.getFragment(MainActivity.playTabIndex) instanceof PlayFragment);

        // Without a tabs entry the app falls back to the basic type, with only the play and
        // settings tabs, in that order.
        MainActivity basic = startWith(c -> c.remove("tabs"));
        assertEquals("basic", MainActivity.getAppVersionType());
        assertEquals(2, ((TabLayout) basic.findViewById(R.id.tbl)).getTabCount());
        assertTrue(basic.getFragment(0) instanceof PlayFragment);
        assertTrue(basic.getFragment(1) instanceof SettingsFragment);
    }

    @Test
    public void backReturnsToTheStartTabThenGoesHomeOrAsksWhilePlaying() throws Exception {
        MainActivity main = startWith(c -> { });
        ViewPager pager = main.findViewById(R.id.pager);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back from any tab other than the start tab first returns to startTabIndex without
        // leaving the app.
        pager.setCurrentItem(MainActivity.accountTabIndex);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(MainActivity.startTabIndex, pager.getCurrentItem());

        // nothing plays: back on the start tab sends the app home
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // isBuffering is a static flag read by the back handling; finally resets it so later tests
        // in the same JVM do not see a playing state.
        PlayFragment.isBuffering = true;
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(exit.isShowing());
            exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // keep playing in the background
            shadowOf(Looper.getMainLooper()).idle();
            // Choosing to keep playing sends the app home just as the idle case does, but the
            // activity is not finished.
            assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            assertFalse(main.isFinishing());
        } finally {
            PlayFragment.isBuffering = false;
        }
    }

    @Test
    public void theToolbarShowsTheButtonsTheConfigAsksFor() throws Exception {
        // logoType 1 and a frequency entry: the logo opens the info, the frequency button shows
        MainActivity withLogo = startWith(c -> { });
        assertEquals(View.VISIBLE, withLogo.findViewById(R.id.toolbar_logo).getVisibility());
        assertEquals(View.GONE, withLogo.findViewById(R.id.info_imagebutton).getVisibility());
        // The info page opens in the anchor container and hides the pager; the back button
        // restores the pager and hides that container again.
        withLogo.findViewById(R.id.toolbar_logo).performClick();
        assertTrue(idleUntil(2000, () -> shown(withLogo) instanceof InfoFragment));
        assertEquals(View.GONE, withLogo.findViewById(R.id.pager).getVisibility());
        withLogo.findViewById(R.id.back_imagebutton).performClick();
        assertEquals(View.VISIBLE, withLogo.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, withLogo.findViewById(R.id.main_anchor_point).getVisibility());
        withLogo.findViewById(R.id.freq_imagebutton).performClick();
        assertTrue(idleUntil(2000, () -> shown(withLogo) instanceof FrequencyFragment));

        // logoType 0 with no frequency entry hides both the logo and the frequency button, so info
        // moves to its own button.
        MainActivity plain = startWith(c -> {
            c.getJSONObject("theme").put("logoType", 0);
            c.remove("frequency");
        });
        assertEquals(View.GONE, plain.findViewById(R.id.toolbar_logo).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.freq_imagebutton).getVisibility());
        plain.findViewById(R.id.info_imagebutton).performClick();
        assertTrue(idleUntil(2000, () -> shown(plain) instanceof InfoFragment));
    }

    @Test
    public void withoutBannersAMediaConfigFallsBackToAdMob() throws Exception {
        // An empty bannersUrl means no banners, so the AdView shows; a no-fill error reported to
        // its listener hides it and leaves adLoaded false.
        MainActivity main = startWith(c -> c.put("bannersUrl", ""));
        AdView ad = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertEquals(View.GONE, ad.getVisibility());
        assertFalse(main.adLoaded);
    }
}
