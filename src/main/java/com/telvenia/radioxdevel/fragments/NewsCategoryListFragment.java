/*
 * Shows news categories fetched from a server, caching the parsed result in a static map that
 * every instance shares. Without a category argument it loads the news tab's url from the shared
 * radio result. With a category it clears the cache and fetches that category's url. Volley
 * listeners refill the cache, then either hand the map to the adapter or, when the result holds
 * exactly one category, pop the menu wrapper's top back stack entry and show a NewsListFragment in
 * its anchor.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapter.DividerDecoration;
import com.telvenia.radioxdevel.adapter.NewsCategoryAdapter;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class NewsCategoryListFragment extends Fragment {
    public static final String TAG = NewsCategoryListFragment.class.getSimpleName();
    /**
     * uptimeMillis of the last top-level fetch; null before any fetch and after a category fetch.
     * Being static, it outlives any single instance.
     */
    private static Long lastFetchTime;
    /**
     * Maps each category title to its items, kept in ascending key order by TreeMap. Because all
     * instances share it, a category fetch replaces the top-level list's data too.
     */
    private static TreeMap<String, ArrayList<NewsItem>> newsCache = new TreeMap<>();
    private AppConfig2 category;
    private PlaybackController activityCallback;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView.Adapter adapter;
    /**
     * Stays 1 here, so onCreateView builds a LinearLayoutManager; a value above 1 would switch to
     * a grid with that many columns.
     */
    private int spanCount = 1;

    public NewsCategoryListFragment() {
    }

    /**
     * The category is stored as a Serializable argument and read back into category by onCreate.
     */
    public static NewsCategoryListFragment newInstance(AppConfig2 category) {
        NewsCategoryListFragment fragment = new NewsCategoryListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With forceRefresh false, a cache that is not empty and under 300000 ms (5 minutes) old is
     * reused with no request. The fetch time is stored before the request, so a failed request
     * still holds off refetching for 5 minutes. A category's fetch stores none, so the top-level
     * list fetches its own categories again.
     */
    private void loadNews(Boolean forceRefresh) {
        // uptimeMillis stops while the device is in deep sleep, so the 5-minute window counts only
        // time the device is awake.
        long currentTime = SystemClock.uptimeMillis();
        if (!newsCache.isEmpty() && (forceRefresh == false)) {
            // Example: after a fetch at 1000000 ms, a load at 1200000 ms is within 1300000 and
            // reuses the cache, while one at 1300001 fetches again.
            if (lastFetchTime != null && (currentTime <= (lastFetchTime + 300000))) {
                // Show only the resulting list
                if (newsCache.size() == 1) {
                    // With several categories the adapter built in onCreateView was already given
                    // the shared map, so returning is enough.
                    showNewsList();
                }
                return;
            }
        }
        lastFetchTime = category == null ? Long.valueOf(currentTime) : null;

        AppConfig2 url = category;
        if (category == null) {
            url = RadioTelveniaApplication.getRadioResult().getNewsTab();
        }
        // Without a tab or a url no request is made and neither listener runs.
        if (url != null && url.url != null) {
            Log.d(TAG, "GetUrl " + url.url);
            // Code starts the spinner only when nothing is cached to show; a swipe refresh shows
            // its own spinner.
            if (newsCache.isEmpty()) {
                refreshLayout.setRefreshing(true);
            }
            // Request string from the server
            RadioTelveniaApplication.requestString(url.url, responseListener, errorListener);
        }
    }

    /**
     * Replaces the whole shared cache, so categories missing from the new reply are dropped. If
     * parseCategories throws, the cache stays empty because clear ran first. Size 0 then takes the
     * adapter branch and the list shows nothing.
     */
    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "Get Response " + response.toString());
            // Parse json and update News items
            JSONObject jsonObj = AppUtils.parseJsonObject(response);
            try {
                newsCache.clear();
                newsCache.putAll(NewsItem.parseCategories(jsonObj));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
            // Exactly one category opens its list directly; zero or several update this list
            // instead.
            if (newsCache.size() == 1) {
                // Show only the resulting list
                showNewsList();
            } else {
                // Update the adapter
                try {
                    ((NewsCategoryAdapter) adapter).setCategories(newsCache);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };
    /**
     * getString throws IllegalStateException once the fragment is no longer attached to a context,
     * and the catch absorbs it. The finally block stops the spinner either way.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException|IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }
    };

    private void showNewsList() {
        try {
            // Reaches the menu wrapper through the host's getFragment at menuTabIndex. A null host
            // or a null wrapper lands in the NullPointerException catch and nothing changes.
            FragmentManager fm = ((MenuWrapperFragment) activityCallback.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager();
            try {
                // Pops the current top entry first, so the news list takes that entry's place
                // rather than stacking above it.
                fm.popBackStackImmediate();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString() );
            }

            FragmentTransaction tx = fm.beginTransaction();
            // Index 0 picks the first key in TreeMap order, which is the only key when the size is
            // 1. The shared map itself is passed as the argument.
            tx.replace(R.id.menu_wrapper_anchor, NewsListFragment.newInstance(newsCache, 0), NewsListFragment.TAG);
            tx.addToBackStack(NewsListFragment.TAG);
            tx.commit();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static NewsCategoryListFragment newInstance() {
        return new NewsCategoryListFragment();
    }

    /**
     * Does nothing while the refresh layout has not been found yet. Both listeners call it.
     */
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

    @Override
    public void onDetach() {
        super.onDetach();

        activityCallback = null;
    }

    @Override
    public void onPause() {
        // The back button is in the activity's layout. It is hidden when this screen pauses and
        // shown again in onResume, so it follows the screen that is in front.
        super.onPause();

        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        AppCompatTextView titleView = getActivity().findViewById(R.id.main_textview_title);
        // A title of "" or of the text "null" counts as missing and falls back to the generic news
        // title; category.title must be non-null.
        if (category != null && !category.title.equals("") && !category.title.equals("null")) {
            titleView.setText(category.title);
        } else {
            titleView.setText(R.string.menu_news);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_category_list, container, false);

        Context context = rootView.getContext();
        // Item layout manager
        LinearLayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // A category view clears the shared cache first, so its new adapter starts empty rather
        // than showing the previous category set.
        if (category != null) {
            newsCache.clear();
        }

        // Create the adapter for recycler view
        adapter = new NewsCategoryAdapter(newsCache, activityCallback);

        recyclerView = rootView.findViewById(R.id.news_category_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.news_category_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh the page content
                loadNews(true);
            }
        });

        // Set recycler view layout manager
        recyclerView.setLayoutManager(layoutManager);
        // Set the orientation of the recycler view
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setInitialPrefetchItemCount(0);
        // setRecyclerView later adapter for recycler view
        new Handler().postDelayed(new Runnable() {
            // Runs 50 ms later on the looper of the thread that built the view, after onCreateView
            // has returned.
            @Override
            public void run() {
                // setRecyclerView later adapter for recycler view
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        // Map items layout decoration
        recyclerView.addItemDecoration(new DividerDecoration());

        // A category always fetches, because forceRefresh is true; the top-level list may reuse a
        // cache that is still fresh.
        loadNews(category != null);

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
            // A missing argument leaves category null, which means the top-level news list.
            category = (AppConfig2) getArguments().getSerializable("param1");
        }
    }
}
