package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telvenia.stubs.server.RadioServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;

/** Starts the radio server stand-in once per JVM (at the address the app's setting defaults to) and launches the app. */
public final class TestServer {

    private TestServer() {
    }

    public static void ensureStarted() throws IOException {
        // Robolectric's Application.onTerminate() after the previous test stopped the app's static request queue
        if (RadioTelveniaApplication.getRequestQueue() != null) RadioTelveniaApplication.getRequestQueue().start();
        try {
            RadioServer.start(RadioServer.DEFAULT_PORT);
        } catch (BindException alreadyServing) {
            // started by an earlier test of this JVM
        }
    }

    /** Android starts the manifest's content providers with the app; Robolectric does not. */
    public static void startProviders() throws ReflectiveOperationException {
        // the SDK of an earlier test of this JVM would still hold that test's Application
        for (String name : new String[] {"sdkInitialized", "sdkFullyInitialized"}) {
            java.lang.reflect.Field initialized = com.facebook.FacebookSdk.class.getDeclaredField(name);
            initialized.setAccessible(true);
            initialized.set(null, false);
        }
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
    }

    /** Idles the main looper for up to timeoutMs (real time passes too, for network threads) until done says yes. */
    public static boolean idleUntil(long timeoutMs, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The server, the providers, and the app statics that an earlier test of this JVM left behind. */
    public static void prepareStart() throws Exception {
        ensureStarted();
        startProviders();
        // a MainActivity of an earlier test (the process ends when one is destroyed) would keep the splash from opening one
        java.lang.reflect.Field instance = MainActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps the path roots of the first test's data folder
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The launcher intent, as Android starts the app: SplashActivity fetches the config and starts MainActivity. */
    public static MainActivity launch() throws Exception {
        prepareStart();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        final Intent[] next = new Intent[1];
        idleUntil(20000, () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        if (next[0] == null) throw new AssertionError("SplashActivity did not start MainActivity");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        idleUntil(1000, () -> false);
        return main;
    }
}
