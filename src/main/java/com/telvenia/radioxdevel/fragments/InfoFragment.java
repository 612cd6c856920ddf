/*
 * Builds the info page from the app's config and the installed package's version name each time
 * the view is created. While the page is resumed, the toolbar shows the back button and the info
 * title, and onPause hides the back button again.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;

/**
 * Information about the radio from the config (logo, name, description, web site) and the app's
 * version, opened from the toolbar's info button or logo.
 */
public class InfoFragment extends Fragment {

    public static final String TAG = InfoFragment.class.getSimpleName();
    View rootView;

    public InfoFragment() {
    }

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        AppConfig config = RadioTelveniaApplication.getRadioResult();

        ((AppCompatImageView) rootView.findViewById(R.id.info_logo_imageview)).setImageBitmap(config.getLogo());
        ((AppCompatTextView) rootView.findViewById(R.id.info_name_textview)).setText(config.getChannelName());
        ((AppCompatTextView) rootView.findViewById(R.id.info_description_textview)).setText(config.getDescription());
        ((AppCompatTextView) rootView.findViewById(R.id.info_website_textview)).setText(config.shareInfo.siteUrl);
        // Stays empty if the package lookup fails, so the version line is still formatted, with an
        // empty value.
        String version = "";
        try {
            // Looks up this app's own package with flags 0, which is enough to read versionName.
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        ((AppCompatTextView) rootView.findViewById(R.id.info_version_textview)).setText(getString(R.string.info_version, version));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This activity view is shared with other pages, so onPause hides it again when the page
        // leaves the screen.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.info_title);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }
}
