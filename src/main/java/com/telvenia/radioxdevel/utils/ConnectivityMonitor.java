package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Tells its listeners when the display rotation changes (0, 90, 180 or 270 degrees), watched by
 * an OrientationEventListener while anyone listens.
 */
public final class ConnectivityMonitor {

    public interface ConnectivityListener {
        void onOrientationChange(int rotation);
    }

    private static ConnectivityMonitor instance;

    private final ArrayList<ConnectivityListener> listeners = new ArrayList<>();
    private OrientationEventListener orientationListener;
    private int lastRotation = -1;

    private ConnectivityMonitor() {
    }

    public static synchronized ConnectivityMonitor getInstance() {
        if (instance == null)
            instance = new ConnectivityMonitor();
        return instance;
    }

    public synchronized void addListener(ConnectivityListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
        if (orientationListener == null && listener instanceof Fragment && ((Fragment) listener).getContext() != null)
            start(((Fragment) listener).getContext().getApplicationContext());
    }

    public synchronized void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    private void start(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        lastRotation = degrees(windowManager.getDefaultDisplay().getRotation());
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN)
                    notifyRotation(degrees(windowManager.getDefaultDisplay().getRotation()));
            }
        };
        if (orientationListener.canDetectOrientation())
            orientationListener.enable();
    }

    private void notifyRotation(int rotation) {
        ArrayList<ConnectivityListener> copy;
        synchronized (this) {
            if (rotation == lastRotation)
                return;
            lastRotation = rotation;
            copy = new ArrayList<>(listeners);
        }
        for (ConnectivityListener listener : copy)
            listener.onOrientationChange(rotation);
    }

    private static int degrees(int surfaceRotation) {
        switch (surfaceRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
