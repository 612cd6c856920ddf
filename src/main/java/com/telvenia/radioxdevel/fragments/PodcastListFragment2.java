/*
 * Shows the podcasts of one category, taken either from a category map by position or passed in
 * directly as a list. newInstanceFromMap and newInstanceFromList store their data under different
 * argument keys, and onCreate reads all of them. In map mode, updatePodcastList rebuilds the shown
 * list from the chosen category each time the view is created or refreshed. In list mode the map
 * stays null, so the list given at creation is shown as is and a refresh only stops the spinner.
 * When the chosen key is not "Podcast", a header shows the category name above the rows.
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
import com.telvenia.radioxdevel.adapter.DividerDecoration;
import com.telvenia.radioxdevel.adapter.PodcastAdapter;
import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;
import java.util.TreeMap;

public class PodcastListFragment2 extends Fragment {
    public final static String TAG = PodcastListFragment2.class.getSimpleName();

    /**
     * The same list object is given to the adapter and later cleared and refilled in place by
     * updatePodcastList.
     */
    private ArrayList<Podcast> podcasts = new ArrayList<Podcast>();
    private TreeMap<String, ArrayList<Podcast>> podcastsByCategory;

    private int columnCount = 1;
    /**
     * Position of the chosen category within the map's sorted keys, not a key itself.
     */
    private Integer categoryIndex;

    private PlaybackController listener;
    private View view;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppCompatTextView categoryTitleTextView;

    private static final long FETCH_PERIOD_MINUTES = Long.valueOf("60");

    /**
     * Map mode: stores the whole category map plus the position of the category to show.
     */
    public static PodcastListFragment2 newInstanceFromMap(TreeMap<String, ArrayList<Podcast>> categoriesCache, int adapterPosition) {
        PodcastListFragment2 fragment = new PodcastListFragment2();
        Bundle args = new Bundle();
        args.putSerializable("param1", categoriesCache);
        args.putInt("param2", adapterPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * List mode: no map is stored, so updatePodcastList leaves this list untouched.
     */
    public static PodcastListFragment2 newInstanceFromList(ArrayList<Podcast> sublist) {
        PodcastListFragment2 fragment = new PodcastListFragment2();
        Bundle args = new Bundle();
        args.putSerializable("param3", sublist);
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
        view = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        categoryTitleTextView = (AppCompatTextView) view.findViewById(R.id.podcast_list_category_title_textview);
        // Set the adapter
        Context context = view.getContext();
        RecyclerView.LayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // Runs before the adapter exists, so on this first pass its setItems call hits the caught
        // NullPointerException. The adapter is then built over the already filled podcasts list.
        updatePodcastList();
        adapter = new PodcastAdapter(podcasts, listener);
        recyclerView = (RecyclerView) view.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh re-reads the same category from the map held since onCreate;
                // nothing is fetched from the network.
                updatePodcastList();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) layoutManager).setInitialPrefetchItemCount(0);
        final Handler handler = new Handler();
        // The adapter is attached 50 ms later through the looper of the thread creating the view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        DividerDecoration dividerDecoration = new DividerDecoration();
        recyclerView.addItemDecoration(dividerDecoration);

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
            podcastsByCategory = (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable("param1");
            // In list mode param2 is absent and getInt returns 0. That value is unused because the
            // map is null.
            categoryIndex = getArguments().getInt("param2");
            // The list argument replaces the empty default only when present, so map mode keeps
            // its own list instance.
            if(getArguments().getSerializable("param3") != null)
                podcasts = (ArrayList<Podcast>) getArguments().getSerializable("param3");
        }
    }

    private void updatePodcastList() {
        Log.d(TAG, "updatePodcastListFromMap 1");
        // The header is hidden first and shown again only for a category other than "Podcast", so
        // each call starts from a hidden header.
        view.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        if(podcastsByCategory != null) {
            Log.d(TAG, "updatePodcastListFromMap 2");
            podcasts.clear();
            if (!podcastsByCategory.isEmpty() && categoryIndex != null) {
                Log.d(TAG, "updatePodcastListFromMap 3");
                // Keys are indexed in TreeMap sort order: with keys Music, News and Podcast,
                // categoryIndex 1 selects News. categoryIndex must be below the key count, or the
                // array access throws.
                String key = (String) podcastsByCategory.keySet().toArray()[categoryIndex];
                podcasts.addAll(podcastsByCategory.get(key));
                // The category named "Podcast" is shown without a header; any other name is
                // written into the title text view.
                if(!key.equals("Podcast")) {
                    view.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                    categoryTitleTextView.setText(key);
                }
                try {
                    ((PodcastAdapter) adapter).setItems(podcasts);
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
                Log.d(TAG, "updatePodcastListFromMap " + podcastsByCategory.keySet().toArray()[categoryIndex] + " " + categoryIndex);
            }
        }
        hideRefreshing();
    }

    /**
     * swipeRefreshLayout is still null during the first updatePodcastList call from onCreateView,
     * and the null check skips that case.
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
