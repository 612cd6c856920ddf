/*
 * Keeps one process-wide instance that reports changes of the default display's rotation, in
 * degrees, to its registered listeners. Adding a listener that is an attached Fragment starts a
 * DisplayManager watch on that fragment's application context, and removing the last listener
 * stops it. Display callbacks arrive on the main looper, and they notify listeners only when the
 * converted rotation differs from the last one seen. A listener that is not a fragment is kept and
 * notified, but it never starts the watch itself.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Tells its listeners when the display rotation changes (0, 90, 180 or 270 degrees). While anyone
 * listens it watches the default display through DisplayManager, which reports every rotation.
 */
public final class ConnectivityMonitor {

    public interface ConnectivityListener {
        void onOrientationChange(int rotation);
    }

    private static ConnectivityMonitor instance;

    private final ArrayList<ConnectivityListener> listeners = new ArrayList<>();
    private Context watchedContext;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    /**
     * -1 means no rotation has been read yet; start() replaces it with the current rotation before
     * any callback can arrive.
     */
    private int lastRotation = -1;

    private ConnectivityMonitor() {
    }

    public static synchronized ConnectivityMonitor getInstance() {
        if (instance == null)
            instance = new ConnectivityMonitor();
        return instance;
    }

    /**
     * Adds listener; a listener that is an attached fragment starts the watch in its application,
     * unless that application is watched already.
     */
    public synchronized void addListener(ConnectivityListener listener) {
        // Duplicates are ignored, so each listener gets one call per change.
        if (!listeners.contains(listener))
            listeners.add(listener);
        if (listener instanceof Fragment && ((Fragment) listener).getContext() != null) {
            Context context = ((Fragment) listener).getContext().getApplicationContext();
            // The contexts are compared by identity: the watch restarts when none is running or
            // when the fragment belongs to a different application context. stop() runs first so
            // the old DisplayListener is unregistered before it is replaced.
            if (displayListener == null || context != watchedContext) {
                stop();
                start(context);
            }
        }
    }

    public synchronized void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
        // stop() leaves displayManager and watchedContext set, but displayListener becomes null,
        // so the next fragment listener starts a new watch.
        if (listeners.isEmpty())
            stop();
    }

    private void stop() {
        if (displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
            displayListener = null;
        }
    }

    private void start(Context context) {
        watchedContext = context;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Sets the baseline so that a callback reporting the unchanged rotation notifies nobody.
        lastRotation = getRotation();
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Changes to other displays are ignored.
                if (displayId == Display.DEFAULT_DISPLAY)
                    notifyRotation(getRotation());
            }
        };
        displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
    }

    private int getRotation() {
        // Needs displayManager, so this is only called after start() has set it.
        switch (displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // Covers Surface.ROTATION_0.
            default:
                return 0;
        }
    }

    private void notifyRotation(int rotation) {
        ArrayList<ConnectivityListener> copy;
        // The lock is held only to compare, update and copy. The listeners run outside it, so a
        // listener may add or remove listeners while being notified. For example, a change from 0
        // to 90 notifies with 90, and a second callback that still reads 90 returns here.
        synchronized (this) {
            if (rotation == lastRotation)
                return;
            lastRotation = rotation;
            copy = new ArrayList<>(listeners);
        }
        for (ConnectivityListener listener : copy)
            listener.onOrientationChange(rotation);
    }
}
