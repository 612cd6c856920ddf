/*
 * Registers a fragment with the ConnectivityMonitor singleton and turns Robolectric's default
 * display. It expects a listener to hear each change of rotation once, as degrees, and to hear
 * nothing once it has been removed.
 */
package com.telvenia.radioxdevel.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Surface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityMonitorTest {

    /**
     * Records each rotation it is told about, in order, for the assertion at the end.
     */
    public static class Listening extends Fragment implements ConnectivityMonitor.ConnectivityListener {
        final ArrayList<Integer> rotations = new ArrayList<>();

        @Override
        public void onOrientationChange(int rotation) {
            rotations.add(rotation);
        }
    }

    @Test
    public void listenersHearEachNewRotationOnceAndNothingAfterLeaving() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Listening listening = new Listening();
        // commitNow attaches the fragment at once, so it is added to the activity before it is
        // registered as a listener.
        activity.getSupportFragmentManager().beginTransaction().add(listening, "l").commitNow();
        ConnectivityMonitor.getInstance().addListener(listening);

        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        // Idling the main looper runs whatever the rotation change queued, so each change is
        // handled before the next one is set.
        shadowOf(Looper.getMainLooper()).idle();
        display.setRotation(Surface.ROTATION_90);
        shadowOf(Looper.getMainLooper()).idle();
        display.setRotation(Surface.ROTATION_270);
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityMonitor.getInstance().removeListener(listening);
        display.setRotation(Surface.ROTATION_0);
        shadowOf(Looper.getMainLooper()).idle();

        // The repeated ROTATION_90 must not be reported again, and ROTATION_0, set after
        // removeListener, must not arrive. That leaves 90 and 270, as degrees rather than the
        // Surface constants.
        assertEquals(java.util.Arrays.asList(90, 270), listening.rotations);
    }
}
