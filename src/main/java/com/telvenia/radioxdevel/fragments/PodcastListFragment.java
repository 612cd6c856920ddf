/*
 * Lists the songs of one category from a category map handed over in the arguments. onCreate reads
 * the map and the selected index. onCreateView fills items through updateChartList and shows them
 * with a FavoriteAdapter. Swipe-to-refresh only reruns updateChartList on the same map and makes
 * no network request. While resumed, the activity's back button is shown only when the map has
 * more than one category, and it is hidden again on pause.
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
import com.telvenia.radioxdevel.adapter.FavoriteAdapter;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;
import java.util.TreeMap;

public class PodcastListFragment extends Fragment {
    public final static String TAG = PodcastListFragment.class.getSimpleName();
    private static final Long CACHE_TIME = Long.valueOf("60");
    private static final String ARG_CATEGORIES = "param1";
    private static final String ARG_SELECTED = "param2";
    private static final String ARG_ITEMS = "param3";
    /**
     * Refilled in place by updateChartList instead of being replaced, so the list object handed to
     * the adapter stays the same one.
     */
    private ArrayList<Song> items = new ArrayList<>();
    private TreeMap<String, ArrayList<Song>> categories;
    /**
     * Position of the chosen category in the map's sorted key order. It is null only when the
     * fragment has no arguments, since getInt returns 0 for a missing key.
     */
    private Integer selectedIndex;
    private int columnCount = 1;
    private PlaybackController host;
    private RecyclerView.Adapter adapter;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private AppCompatTextView categoryTitleView;

    /**
     * Called from CategoryListFragment with its chart map and 0, which picks the first sorted key.
     */
    public static PodcastListFragment newInstance(TreeMap<String, ArrayList<Song>> categories, int selected) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CATEGORIES, categories);
        args.putInt(ARG_SELECTED, selected);
        fragment.setArguments(args);
        return fragment;
    }

    private void hideRefreshing()
    {
        if(refreshLayout != null) {
            try {
                refreshLayout.setRefreshing(false);
            }
            catch (NullPointerException e)
            {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void updateChartList() {
        Log.d(TAG, "updateChartListFromMap 1");
        (rootView.findViewById(R.id.podcast_list_category_title_layout)).setVisibility(View.GONE);
        if(categories != null) {
            Log.d(TAG, "updateChartListFromMap 2");
            items.clear();
            if(!categories.isEmpty() && selectedIndex != null) {
                Log.d(TAG, "updateChartListFromMap 3");
                // selectedIndex must be below the number of keys. Example: with keys {"Jazz",
                // "Pop", "Rock"}, index 1 selects "Pop", whose songs are copied into items and
                // whose name becomes the title.
                String currentCategoryName = (String)categories.keySet().toArray()[selectedIndex];
                items.addAll(categories.get(currentCategoryName));
                if(!currentCategoryName.equals("charts")) {
                    (rootView.findViewById(R.id.podcast_list_category_title_layout)).setVisibility(View.VISIBLE);
                    categoryTitleView.setText(currentCategoryName);
                }
                Log.d(TAG, "updateChartListFromMap " + categories.keySet().toArray()[selectedIndex] + " " + selectedIndex);
            }
        }
        // On the first call from onCreateView, refreshLayout is still null, so this does nothing;
        // after a swipe it stops the spinner.
        hideRefreshing();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on the activity's layout containing back_imagebutton; the button is hidden
        // whenever this list leaves the foreground.
        AppCompatImageButton back_imagebutton = getActivity().findViewById(R.id.back_imagebutton);
        back_imagebutton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes categories was set from the arguments. A single-category map is the case
        // CategoryListFragment opens directly, so there is no category menu to go back to and the
        // button stays hidden.
        if(categories.size() > 1) {
            AppCompatImageButton back_imagebutton = getActivity().findViewById(R.id.back_imagebutton);
            back_imagebutton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);

        categoryTitleView = rootView.findViewById(R.id.podcast_list_category_title_textview);

        final Context context = rootView.getContext();
        LinearLayoutManager layoutManager;

        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // Must follow the inflate because it looks up views in rootView. It also comes before the
        // adapter is built, so items is already filled.
        updateChartList();
        adapter = new FavoriteAdapter(items, host);
        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateChartList();
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setInitialPrefetchItemCount(RecyclerView.SCROLL_AXIS_NONE);
        // The adapter is attached 50 ms later through a Handler on the main looper, leaving the
        // list without an adapter until then.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        recyclerView.addItemDecoration(new DividerDecoration());

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            host = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categories = (TreeMap<String, ArrayList<Song>>) getArguments().getSerializable(ARG_CATEGORIES);
            selectedIndex = getArguments().getInt(ARG_SELECTED);
            // ARG_ITEMS is never put by newInstance, so items stays the empty list unless another
            // caller sets it.
            if(getArguments().getSerializable(ARG_ITEMS) != null)
            {
                items = (ArrayList<Song>) getArguments().getSerializable(ARG_ITEMS);
            }
        }
    }
}
