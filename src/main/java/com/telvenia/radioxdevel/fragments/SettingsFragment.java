package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.PlaybackController;

/**
 * The account tab: the page of favorite songs, and the autoplay and level-meter settings that
 * MainActivity reads from the default SharedPreferences. The host activity must implement
 * PlaybackController.
 */
public class SettingsFragment extends Fragment {

    public static final int FAVORITES_PAGE = 0;

    private PlaybackController host;
    View rootView;

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Opens a page of the account tab; page 0 is the favorites page, shown over the tabs by the
     * host so that MainActivity finds it by FavoritesFragment.TAG.
     */
    public void selectPage(int page) {
        if (page == FAVORITES_PAGE) {
            host.showFragment(FavoritesFragment.newInstance());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        AppCompatTextView favoritesView = rootView.findViewById(R.id.settings_favorites_textview);
        favoritesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(FAVORITES_PAGE);
            }
        });

        // Both settings default to true, as MainActivity reads them.
        bindSwitch((SwitchCompat) rootView.findViewById(R.id.settings_autoplay_switch), preferences,
                getString(R.string.sp_key_settings_autoplay));
        bindSwitch((SwitchCompat) rootView.findViewById(R.id.settings_meter_switch), preferences,
                getString(R.string.sp_key_settings_meter));
        return rootView;
    }

    private void bindSwitch(SwitchCompat switchView, final SharedPreferences preferences, final String key) {
        switchView.setChecked(preferences.getBoolean(key, true));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            host = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
