/*
 * Fills a title and a text from the config's frequency entry when the view is created, and leaves
 * both empty when the config has no such entry. On resume it sets the toolbar title; unlike the
 * sibling pages, it does not change the back button.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig2;

/**
 * Shows the config's frequency entry: its title and, as the text, the frequencies it names.
 */
public class FrequencyFragment extends Fragment {

    View rootView;

    public FrequencyFragment() {
    }

    public static FrequencyFragment newInstance() {
        return new FrequencyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frequency, container, false);

        AppCompatTextView titleView = rootView.findViewById(R.id.frequency_title_textview);
        AppCompatTextView textView = rootView.findViewById(R.id.frequency_text_textview);
        // Both colours are read from MainActivity's static value, once per view creation.
        titleView.setTextColor(MainActivity.dividerColor);
        textView.setTextColor(MainActivity.dividerColor);

        AppConfig2 frequency = RadioTelveniaApplication.getRadioResult().getFrequency();
        // A null entry leaves both views with their layout's own text.
        if (frequency != null) {
            titleView.setText(frequency.title);
            textView.setText(frequency.name);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.menu_frequencies);
    }
}
