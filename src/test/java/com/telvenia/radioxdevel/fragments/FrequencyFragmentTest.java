/*
 * Launches the stub server's config and taps the toolbar's frequency button. It then checks that
 * FrequencyFragment fills the activity's own anchor, not the menu tab's, and shows the config's
 * frequency title and name.
 */
package com.telvenia.radioxdevel.fragments;

import static com.telvenia.radioxdevel.fragments.MenuTabSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrequencyFragmentTest {

    @Test
    public void theToolbarButtonShowsTheConfigsFrequencies() throws Exception {
        MainActivity a = launch(serverConfig());
        a.findViewById(R.id.freq_imagebutton).performClick();
        idle(300);
        // This anchor belongs to the activity's support fragment manager, unlike the menu-tab
        // screens that other tests read through anchor().
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof FrequencyFragment);
        AppConfig2 frequency = RadioTelveniaApplication.getRadioResult().getFrequency();
        // The title view shows the title field, and the text view shows the name field.
        assertEquals(frequency.title, ((TextView) a.findViewById(R.id.frequency_title_textview)).getText().toString());
        assertEquals(frequency.name, ((TextView) a.findViewById(R.id.frequency_text_textview)).getText().toString());
    }
}
