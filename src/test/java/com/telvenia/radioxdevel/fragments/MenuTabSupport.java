package com.telvenia.radioxdevel.fragments;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.TestServer;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.utils.RadioApi;
import com.telvenia.stubs.server.RadioServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on the stub server's config with a test's changes to it: the config is applied as
 * RadioTelveniaApplication applies a fetched one, then MainActivity starts as SplashActivity starts it,
 * on the menu tab.
 */
final class MenuTabSupport {

    static ActivityController<MainActivity> controller;
    static RadioServer variant;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stub server's config for radio 527. */
    static JSONObject serverConfig() throws Exception {
        TestServer.ensureStarted();
        return new JSONObject(get(RadioApi.getUrl("527")));
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What RadioTelveniaApplication does with a fetched config before MainActivity starts. */
    static AppConfig apply(JSONObject json) throws Exception {
        AppConfig config = AppConfig.RadioResultParser.parse(json).getResult();
        config.prepare();
        config.initialize();
        if (config.getPlayer().type == 3) config.getPlayer().setup(); else config.setupPlayer();
        for (AppConfig2 item : config.getSections().get(0).getItems()) item.load();
        RadioTelveniaApplication.updateRadioResult(config, app());
        return config;
    }

    /**
     * Serves json as radio 527's config from a server of its own (the stub's other data alike) and
     * points the app's server setting at it, so the app's own fetch at start gets the same config.
     */
    static void serve(JSONObject json) throws Exception {
        File data = new File(System.getProperty("stub.data", "stubs/data")).getAbsoluteFile();
        File dir = Files.createTempDirectory("menu-stub").toFile();
        for (File f : data.listFiles())
            if (!f.getName().equals("radio")) Files.createSymbolicLink(new File(dir, f.getName()).toPath(), f.toPath());
        File config = new File(dir, "radio/527/config.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        if (variant != null) variant.stop();
        System.setProperty("stub.data", dir.getPath());
        try {
            variant = RadioServer.start(0);
        } finally {
            System.clearProperty("stub.data");
        }
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(RadioApi.PREF_KEY_SERVER_URL, variant.getBaseUrl()).commit();
    }

    static MainActivity launch(JSONObject json) throws Exception {
        serve(json);
        apply(json);
        TestServer.prepareStart();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle(300);
        activity.selectTab(MainActivity.menuTabIndex);
        idle(300);
        return activity;
    }

    /** Runs the main looper for about ms while network answers arrive on other threads. */
    static void idle(long ms) throws InterruptedException {
        TestServer.idleUntil(ms, () -> false);
    }

    static Fragment anchor(MainActivity activity) {
        return activity.getFragment(MainActivity.menuTabIndex).getChildFragmentManager()
                .findFragmentById(R.id.menu_wrapper_anchor);
    }

    /** Waits until the menu tab's anchor shows a fragment of the class, at most 5 s. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitFor(MainActivity activity, Class<T> type) throws InterruptedException {
        TestServer.idleUntil(5000, () -> type.isInstance(anchor(activity)));
        Fragment f = anchor(activity);
        if (!type.isInstance(f)) throw new AssertionError("expected " + type.getSimpleName() + " but was " + f);
        return (T) f;
    }

    /** The row at position of a list, laid out at a phone's size. */
    static View rowAt(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void back(MainActivity activity) throws InterruptedException {
        activity.getFragment(MainActivity.menuTabIndex).getChildFragmentManager().popBackStackImmediate();
        idle(200);
    }
}
