/*
 * Shows the news items of one category, picked by index from a category map passed in as
 * arguments. onCreate reads the map and the index. onCreateView builds the adapter over the
 * fragment's own item list and fills it through updateCategoryView. A swipe refresh reruns that
 * method on the same map, with no network request. A heading shows the category name unless the
 * key is "News".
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
import com.telvenia.radioxdevel.adapter.NewsListAdapter;
import com.telvenia.radioxdevel.model.NewsItem;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsListFragment extends Fragment {
    public static final String TAG = NewsListFragment.class.getSimpleName();
    private static long UPDATE_THRESHOLD_IN_SECONDS = Long.valueOf("60");
    private PlaybackController activityCallback;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so the adapter built last by any instance is the one that updateCategoryView
     * updates.
     */
    private static RecyclerView.Adapter adapter;
    private int spanCount = 1;
    private TreeMap<String, ArrayList<NewsItem>> categories;
    /**
     * The adapter is built over this same list object, so clearing and refilling it in place feeds
     * the adapter. onCreate may first replace it from an optional "param3" argument.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    /**
     * Position of the category among the map's keys in ascending order; it must be below the map's
     * size.
     */
    private Integer categoryIndex;

    public NewsListFragment() {
    }

    public static NewsListFragment newInstance(TreeMap<String, ArrayList<NewsItem>> categories, int categoryIndex) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", categories);
        args.putInt("param2", categoryIndex);
        fragment.setArguments(args);
        return fragment;
    }

    private void hideRefreshing() {
        if (refreshLayout != null) {
            // Stop refreshing
            try {
                refreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Hides the heading first. If the map is not empty it takes the key at categoryIndex, copies
     * that key's items into newsItems and shows the heading for any key other than "News".
     * Example: keys "Local", "News" and "Sport" with index 1 give "News", so its items load with
     * no heading. A null map leaves the list as it is, an empty map clears it, and the spinner
     * stops in every case.
     */
    private void updateCategoryView() {
        View view = rootView.findViewById(R.id.news_list_category_title_layout);
        view.setVisibility(View.GONE);

        if (categories != null) {
            newsItems.clear();
            if (!categories.isEmpty()) {
                if (newsItems != null) {
                    // toArray follows TreeMap's ascending key order, so the same index picks the
                    // same key while the map is unchanged.
                    String categoryKey = (String) categories.keySet().toArray()[categoryIndex];
                    newsItems.addAll(categories.get(categoryKey));

                    if (!categoryKey.equals("News")) {
                        rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.VISIBLE);
                        AppCompatTextView titleTextView = rootView.findViewById(R.id.news_list_category_title_textview);
                        titleTextView.setText(categoryKey);
                    }

                    // Update the adapter
                    try {
                        ((NewsListAdapter) adapter).setItems(newsItems);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
        hideRefreshing();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activityCallback = null;
    }

    @Override
    public void onPause() {
        // The back button is in the activity's layout; it is hidden here and shown again in
        // onResume.
        super.onPause();

        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_list, container, false);

        Context context = rootView.getContext();
        // Item layout manager
        LinearLayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // Create the adapter for recycler view
        adapter = new NewsListAdapter(newsItems, activityCallback);

        // On a first creation this runs before refreshLayout is looked up, so its hideRefreshing
        // call sees null and does nothing.
        updateCategoryView();

        recyclerView = rootView.findViewById(R.id.news_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.news_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rebuilds the list from the map held since onCreate; no new data is fetched.
                updateCategoryView();
            }
        });

        // Set recycler view layout manager
        recyclerView.setLayoutManager(layoutManager);
        // Set the orientation of the recycler view
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setInitialPrefetchItemCount(0);
        // setRecyclerView later adapter for recycler view
        new Handler().postDelayed(new Runnable() {
            // Attaches the adapter 50 ms later, after onCreateView has returned.
            @Override
            public void run() {
                // setRecyclerView later adapter for recycler view
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            activityCallback = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The keys "param1" and "param2" match newInstance; a missing "param2" reads as 0.
            categories = (TreeMap<String, ArrayList<NewsItem>>) getArguments().getSerializable("param1");;
            categoryIndex = getArguments().getInt("param2");
            // newInstance never sets "param3"; when a bundle has it, it replaces the item list
            // before onCreateView builds the adapter over it.
            if (getArguments().getSerializable("param3") != null) {
                newsItems = (ArrayList<NewsItem>) getArguments().getSerializable("param3");
            }
        }
    }
}
