/*
 * Builds the contact page from the app's config each time the view is created. setLine fills or
 * hides each line and, for a shown line, attaches a tap that sends an ACTION_VIEW intent for that
 * line's URI. While the page is resumed, the toolbar shows the back button and the contact title;
 * onPause hides the back button again.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;

/**
 * The radio's contact details from the config (mail, phone, web site, Facebook page, address),
 * opened from the toolbar's mail button. A tap on a line opens it in the app that handles it;
 * lines the config leaves empty are hidden.
 */
public class ContactFragment extends Fragment {

    public static final String TAG = ContactFragment.class.getSimpleName();
    View rootView;

    public ContactFragment() {
    }

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        AppConfig config = RadioTelveniaApplication.getRadioResult();

        ((AppCompatTextView) rootView.findViewById(R.id.contact_name_textview)).setText(config.getChannelName());
        // Mail and phone get the mailto: and tel: schemes in front, while the site and Facebook
        // links are used as they are. The address becomes a geo query, encoded with Uri.encode, so
        // a space in it turns into %20.
        setLine(R.id.contact_email_textview, config.getEmail(), "mailto:" + config.getEmail());
        setLine(R.id.contact_phone_textview, config.getPhone(), "tel:" + config.getPhone());
        setLine(R.id.contact_website_textview, config.shareInfo.siteUrl, config.shareInfo.siteUrl);
        setLine(R.id.contact_facebook_textview, config.getFacebookUrl(), config.getFacebookUrl());
        setLine(R.id.contact_address_textview, config.getAddress(), "geo:0,0?q=" + Uri.encode(config.getAddress()));
        return rootView;
    }

    /**
     * The text alone decides whether the line is shown. The caller builds the URI even when the
     * text is empty, but it is then never used.
     */
    private void setLine(int viewId, String text, final String uri) {
        AppCompatTextView view = rootView.findViewById(viewId);
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no app handles the URI's scheme, ActivityNotFoundException is caught and
                    // logged, and the tap has no other effect.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This activity view is shared with other pages, so onPause hides it again when the page
        // leaves the screen.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.contact_title);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }
}
