/*
 * Shows the videos attached to one podcast, chosen by position from the podcast list passed to
 * newInstance, in a list backed by a NewsAdapter. onCreate stores the list and position from the
 * arguments. onCreateView fills the videos list through updateVideoList before building the
 * adapter on that same list. A pull to refresh repeats the fill from the stored podcast without
 * any network request.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.adapter.NewsAdapter;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.VideoPodcast;

import java.util.ArrayList;

public class PodcastVideoListFragment extends Fragment {
    public final static String TAG = PodcastVideoListFragment.class.getSimpleName();

    private int columnCount = 1;
    /**
     * Filled in place by updateVideoList; this is the list instance the adapter is built with.
     */
    private ArrayList<VideoPodcast> videos = new ArrayList<VideoPodcast>();
    /**
     * Holds the whole podcast list passed in; podcastIndex picks the entry whose videos are shown.
     */
    private ArrayList<Podcast> podcast;
    private Integer podcastIndex;

    private PlaybackController listener;
    private View view;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppCompatTextView titleTextView;

    private static final long FETCH_PERIOD_MINUTES = Long.valueOf("60");

    /**
     * The position must be a valid index into podcasts when the view is built; onCreate reads it
     * back from param2.
     */
    public static PodcastVideoListFragment newInstance(ArrayList<Podcast> podcasts, int adapterPosition) {
        PodcastVideoListFragment fragment = new PodcastVideoListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", podcasts);
        args.putInt("param2", adapterPosition);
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
        // Shows the activity's back button and titles the activity with the video podcast string;
        // onPause hides the button again.
        AppCompatImageButton backButton = (AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView mainTextViewTitle = (AppCompatTextView)getActivity().findViewById(R.id.main_textview_title);
        mainTextViewTitle.setText(R.string.video_podcast);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        titleTextView = (AppCompatTextView) view.findViewById(R.id.podcast_list_category_title_textview);
        // Set the adapter
        Context context = view.getContext();
        RecyclerView.LayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // Called before the adapter and swipeRefreshLayout exist. The first fill only populates
        // videos, and hideRefreshing skips its null layout.
        updateVideoList();
        adapter = new NewsAdapter(videos, listener);
        recyclerView = (RecyclerView) view.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            updateVideoList();
                        }
                });
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) layoutManager).setInitialPrefetchItemCount(0);
        final Handler handler = new Handler();
        // The adapter is attached to the list 50 ms after the view is returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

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
            podcast = (ArrayList<Podcast>) getArguments().getSerializable("param1");
            // getInt returns 0 when param2 is missing, so the first podcast is used by default.
            podcastIndex = getArguments().getInt("param2");
        }
    }

    private void updateVideoList() {
        Log.d(TAG, "updatePodcastVideoListFromSubList 1");
        // podcast must be non-null here, which holds only when the fragment was made through
        // newInstance. An empty list leaves videos empty and the header hidden.
        view.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        Log.d(TAG, "updatePodcastVideoListFromSubList 2");
        videos.clear();
        if (!podcast.isEmpty() && podcastIndex != null) {
            Log.d(TAG, "updatePodcastVideoListFromSubList 3");
            // podcastIndex must be within the list. For example, with three podcasts, position 2
            // shows the third podcast's videos, while 3 would throw IndexOutOfBoundsException.
            Podcast p = podcast.get(podcastIndex);
            videos.addAll(p.getVideos());
            // A podcast titled "Podcast" gets no header; any other title is shown above the
            // videos.
            if(!p.title.equals("Podcast")) {
                view.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                titleTextView.setText(p.title);
            }
        }
        hideRefreshing();
    }

    /**
     * The null check matters on the first updateVideoList call, which runs before onCreateView
     * assigns swipeRefreshLayout.
     */
    private void hideRefreshing() {
        if(swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch(NullPointerException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

}
