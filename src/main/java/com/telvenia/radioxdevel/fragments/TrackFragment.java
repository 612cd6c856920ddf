/*
 * Shows one song's detail page from the Song in its arguments: cover, title, artist, and optional
 * info lines that hide themselves when empty. newInstance stores the song and a flag in the
 * arguments bundle, and onCreate reads them back before onCreateView uses them. The preview button
 * appears only when the flag is true and the song has a preview URL, and hands that URL to any app
 * that handles audio. onResume shows the host's back button and puts the song title in the host's
 * title bar, and onPause hides the back button again.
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

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.model.Song;

/**
 * One song's detail: cover, title, artist and what the song info holds (album, label, movements,
 * performers, release date). A song opened from a list rather than from the live stream (flag
 * true) also offers its preview, when it has one.
 */
public class TrackFragment extends Fragment {

    public static final String TAG = TrackFragment.class.getSimpleName();
    private static final String ARG_SONG = "song";
    private static final String ARG_START_PLAYBACK = "startPlayback";

    private Song song;
    private Boolean startPlayback;
    View rootView;

    public TrackFragment() {
    }

    public static TrackFragment newInstance(Song song, Boolean startPlayback) {
        TrackFragment fragment = new TrackFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SONG, song);
        // A null flag is stored as false, so onCreate always reads back a plain true or false.
        args.putBoolean(ARG_START_PLAYBACK, startPlayback != null && startPlayback);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            song = (Song) getArguments().getSerializable(ARG_SONG);
            startPlayback = getArguments().getBoolean(ARG_START_PLAYBACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_track, container, false);

        // The cover comes from coverUrl, or from image when coverUrl is null or empty.
        String url = !TextUtils.isEmpty(song.coverUrl) ? song.coverUrl : song.image;
        // Picasso rejects an empty path with an exception, so when both fields are empty a
        // non-empty string is passed instead. A failed load then shows the launcher icon set by
        // error().
        if (TextUtils.isEmpty(url)) url = "asd";
        Picasso.with(getContext()).load(url).placeholder(R.drawable.grey_background)
                .error(R.mipmap.ic_launcher).into((AppCompatImageView) rootView.findViewById(R.id.track_cover_imageview));

        ((AppCompatTextView) rootView.findViewById(R.id.track_title_textview)).setText(song.title);
        ((AppCompatTextView) rootView.findViewById(R.id.track_artist_textview)).setText(song.artist);
        setLine(R.id.track_album_textview, song.album);
        setLine(R.id.track_label_textview, song.label);
        setLine(R.id.track_movements_textview, song.movements);
        setLine(R.id.track_interpreters_textview, song.interpreters);
        setLine(R.id.track_date_textview, song.radiodate);

        AppCompatButton previewButton = rootView.findViewById(R.id.track_preview_button);
        // Both conditions must hold. Otherwise the button is set to GONE, so it takes no space in
        // the layout.
        if (startPlayback && !TextUtils.isEmpty(song.previewUrl)) {
            previewButton.setVisibility(View.VISIBLE);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(song.previewUrl), "audio/*");
                    // With no app able to play the URL, startActivity throws
                    // ActivityNotFoundException. It is logged here, so the tap does nothing rather
                    // than crashing the app.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });
        } else {
            previewButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    // A value the song info left empty ("" or "null") hides its line.
    private void setLine(int viewId, String text) {
        // rootView must already be inflated. setLine is called only from onCreateView, after the
        // inflate.
        AppCompatTextView view = rootView.findViewById(viewId);
        if (TextUtils.isEmpty(text) || text.equals("null")) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(song.title);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This undoes what onResume showed, so the back button does not stay visible on the next
        // screen.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }
}
