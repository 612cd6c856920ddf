/*
 * Shows one podcast's title, description and cover image. Depending on which urls the podcast
 * carries, a tap on the cover either starts its audio in the play tab or opens its link. The
 * podcast list and index arrive as arguments from newInstance and are copied in onCreate into
 * static fields shared by every instance; the selected podcast is picked from them before
 * onCreateView fills the views. Playback goes through playPodcast, which stops the play tab's
 * stream and checks its position lock once to choose a delay of 0 or 1100 ms. It then makes the
 * podcast the application's current station and reloads the player.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

public class PodcastDetailsFragment extends Fragment {
    public final static String TAG = PodcastDetailsFragment.class.getSimpleName();

    /**
     * Static, so the most recently created details fragment overwrites the list and index seen by
     * all instances. Only podcast is per instance.
     */
    public static ArrayList<Podcast> podcastList;
    private Podcast podcast;
    public static Integer podcastIndex;

    private PlaybackController listener;
    private View view;


    private LinearLayout detailsLayout;
    private AppCompatImageView coverImageView;
    private AppCompatImageView playImageView;
    private AppCompatTextView titleTextView;
    private AppCompatTextView descriptionTextView;

    public static PodcastDetailsFragment newInstance(ArrayList<Podcast> sublist, Integer adapterPosition) {
        PodcastDetailsFragment fragment = new PodcastDetailsFragment();
        Bundle args = new Bundle();
        // The keys param2 and param3 must match the ones read in onCreate.
        args.putSerializable("param2", sublist);
        args.putInt("param3", adapterPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backButton = (AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backButton = (AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_podcast_details, container, false);
        detailsLayout = (LinearLayout) view.findViewById(R.id.podcast_details_main_layout);
        FrameLayout overlay = (FrameLayout) view.findViewById(R.id.podcast_details_overlay);
        coverImageView = (AppCompatImageView) view.findViewById(R.id.podcast_details_cover_imageview);
        playImageView = (AppCompatImageView) view.findViewById(R.id.podcast_details_play_imageview);
        titleTextView = (AppCompatTextView) view.findViewById(R.id.podcast_details_title_textview);
        descriptionTextView = (AppCompatTextView) view.findViewById(R.id.podcast_details_description_textview);
        descriptionTextView.setTextColor(MainActivity.dividerColor);


        // podcast is null when the fragment was created without a list. In that case the views
        // keep their layout defaults and the cover gets no click action.
        if(podcast != null) {
            titleTextView.setText(podcast.title);
            Log.d(TAG, "mPodcast.description " + podcast.description);
            // An empty description hides the text view and centres the remaining content.
            // podcast.description must not be null here.
            if(!podcast.description.equals(""))
                descriptionTextView.setText(podcast.description);
            else {
                detailsLayout.setGravity(Gravity.CENTER);
                descriptionTextView.setVisibility(View.GONE);
            }

            try {
                // Picasso draws the default cover bitmap when loading fails. load itself throws
                // IllegalArgumentException for an empty url string, and the catch then sets the
                // default bitmap directly.
                RequestCreator request = Picasso.with(getContext()).load(podcast.imageUrl);
                request.transform(AppUtils.createResizeTransformation());
                request.error(new BitmapDrawable(getResources(), RadioTelveniaApplication.getRadioResult().getDefaultCoverBitmap()));
                request.into(coverImageView);
            } catch(IllegalArgumentException ex) {
                Log.e(TAG, ex.toString());
                coverImageView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultCoverBitmap());
            }
            Log.d(TAG, "mPodcast.media " + podcast.audioUrl + " mPodcast.link " + podcast.link + " mPodcast.image " + podcast.imageUrl);
            // Both an empty string and the literal text "null" count as no url. An audio url takes
            // priority over a link; with neither, the cover has no click listener.
            if(!podcast.audioUrl.equals("") &&
                    !podcast.audioUrl.equals("null"))
                coverImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPodcast(podcast);
                    }
                });
            else if(!podcast.link.equals("") &&
                    !podcast.link.equals("null")) {
                // The play icon is swapped for a touch icon, so a link looks different from
                // playable audio.
                playImageView.setImageResource(R.drawable.ic_touch_app_24dp);
                coverImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Handler handler = new Handler();
                        // The link is handed to listener.openUrl after 250 ms. If the fragment
                        // has been detached by then, listener is null.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.openUrl(podcast.link);
                            }
                        }, 250);
                    }
                });
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt falls back to index 0 when param3 is absent. The index must lie inside the
            // list, or get throws IndexOutOfBoundsException.
            podcastList = (ArrayList<Podcast>) getArguments().getSerializable("param2");
            podcastIndex = getArguments().getInt("param3", 0);

            if(podcastList != null)
                podcast = podcastList.get(podcastIndex);
        }
    }

    /**
     * Switches playback to the given podcast. The play tab's current playback is stopped and
     * marked to resume after pause before the new station is set and the player reloaded.
     */
    private void playPodcast(final Podcast finalPodcast) {
        PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);
        playFragment.stopPlayback();
        playFragment.resumeAfterPause = true;

        // Wait longer when the player still holds its lock
        long delay = 1100;
        // tryLock returns at once instead of blocking. When it succeeds, the lock is released
        // immediately, so this only probes whether another holder has it and picks a delay of 0 or
        // 1100 ms.
        if(playFragment.positionLock.tryLock()) {
            delay = 0;
            playFragment.positionLock.unlock();
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The podcast must be set as currentStation before reloadPlayer, because playback
                // starts whatever that field holds.
                RadioTelveniaApplication.currentStation = finalPodcast;
                listener.selectTab(MainActivity.playTabIndex);
                listener.reloadPlayer();
            }
        }, delay);
    }
}
