/*
 * Hosts the photo screen inside a child fragment container. On the first creation of its view it
 * places a PhotoFragment in the anchor through the child fragment manager and records that step on
 * the child back stack. The host activity must implement PlaybackController, or attaching fails
 * with a RuntimeException.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.PlaybackController;

public class MediaWrapperFragment extends Fragment {

    View mediaView;

    public MediaWrapperFragment() {
    }

    public static MediaWrapperFragment newInstance() {
        return new MediaWrapperFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, because the fragment
        // manager adds the returned view itself.
        mediaView = inflater.inflate(R.layout.fragment_media_wrapper, container, false);

        // A view made again (the pager rebuilds its pages) keeps the screens already shown.
        if (getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor) != null) return mediaView;
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        // The photo fragment is placed under its LOG_TAG, so it can be found again by that tag in the
        // child manager.
        tx.replace(R.id.media_wrapper_anchor, PhotoFragment.newInstance(), PhotoFragment.LOG_TAG);
        // Popping this entry reverses the replace, which removes the photo fragment and leaves the
        // anchor empty.
        tx.addToBackStack(PhotoFragment.LOG_TAG);
        tx.commit();

        return mediaView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            PlaybackController activityCallback = (PlaybackController) context;
        } else {
            // A host without PlaybackController stops here at attach time, so the error never
            // surfaces later during use.
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets no arguments, so this branch runs only if some caller supplies a bundle
        // itself.
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }
}
