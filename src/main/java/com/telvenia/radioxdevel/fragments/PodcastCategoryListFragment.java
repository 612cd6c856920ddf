/*
 * Shows the podcast categories that are downloaded as JSON from the url configured for the video
 * podcast tab, with one row per category. When the server returns exactly one category, this
 * screen is skipped. The category map and the time of the last request are static, so every
 * instance shares them and a recreated fragment reuses what was fetched before. onCreateView
 * builds the list around that shared map and calls fetchCategories, which either requests fresh
 * data or reuses the cache. The Volley callbacks refill the map and then either update the adapter
 * or call showVideoList, which swaps this screen for a PodcastListFragment2 inside the menu tab's
 * child fragment manager.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapter.CategoryAdapter;
import com.telvenia.radioxdevel.adapter.DividerDecoration;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Lists podcast categories fetched from the video podcast tab's url. When only one category exists, it goes
 * straight to that category's podcast list.
 */
public class PodcastCategoryListFragment extends Fragment {

    public static final String TAG = PodcastCategoryListFragment.class.getSimpleName();
    /**
     * Five minutes. FETCH_PERIOD_MILLIS turns it into 5 * 60 * 1000 = 300000 ms, the age after
     * which a non-forced fetch asks the server again.
     */
    private static final Long FETCH_PERIOD_MINUTES = Long.valueOf(5);
    private static final Long FETCH_PERIOD_MILLIS = FETCH_PERIOD_MINUTES * 60 * 1000;

    private int columnCount = 1;
    /**
     * Uptime in ms of the last request attempt, or null before the first one in this process. It
     * is compared with SystemClock.uptimeMillis, which does not count time spent in deep sleep.
     */
    private static Long lastFetchTime;
    /**
     * Maps each category name to its podcasts, with keys kept in sorted order by the TreeMap. It
     * is shared by all instances and handed to the adapter and to PodcastListFragment2.
     */
    private static TreeMap<String, ArrayList<Podcast>> categoriesCache = new TreeMap<String, ArrayList<Podcast>>();

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private PlaybackController listener;
    private View view;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;


    public static PodcastCategoryListFragment newInstance() {
        PodcastCategoryListFragment fragment = new PodcastCategoryListFragment();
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
        // Shows the activity's shared back button and sets the activity title while this list is
        // in front; onPause hides the button again.
        AppCompatImageButton backButton = (AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView mainTextViewTitle = (AppCompatTextView)getActivity().findViewById(R.id.main_textview_title);
        mainTextViewTitle.setText(R.string.video_podcast);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView.LayoutManager layoutManager;
        // Both branches produce a LinearLayoutManager, since GridLayoutManager extends it, so the
        // casts below hold either way.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }
        // The adapter reads the shared static map, so categories cached by an earlier instance
        // appear before any new request finishes.
        adapter = new CategoryAdapter(categoriesCache, listener);
        recyclerView = (RecyclerView) view.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchCategories(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager)layoutManager).setInitialPrefetchItemCount(0);
        // The adapter is attached 50 ms after onCreateView returns, posted to the looper of the
        // thread creating the view. Until then the list shows no rows.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);


        DividerDecoration dividerDecoration = new DividerDecoration();
        recyclerView.addItemDecoration(dividerDecoration);
        // Runs a non-forced fetch. If the cache already holds a single category, this may replace
        // the screen at once.
        loadInitialCategories();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PlaybackController; any other host makes attachment
        // fail with a RuntimeException.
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
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    /**
     * Called by Volley with the parsed JSON reply. The map is cleared before parsing, so a reply
     * that fails to parse leaves the cache empty rather than stale. The spinner is stopped in the
     * finally block whatever the outcome.
     */
    private Response.Listener<JSONObject> responseListener =
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, "Get Response " + response.toString());
                    try {
                        categoriesCache.clear();
                        categoriesCache.putAll(Podcast.parseCategories(response));
                    } catch (JSONException | IllegalStateException ex) {
                        Log.e(TAG, ex.toString());
                    } finally {
                        hideRefreshing();
                    }
                    // Exactly one category means there is nothing to choose, so its podcast list
                    // opens directly. Zero or several categories go to the adapter, and a
                    // NullPointerException there is only logged.
                    if(categoriesCache.size() == 1) {
                        showVideoList();
                    } else {
                        try {
                            ((CategoryAdapter)adapter).setCategoryMap(categoriesCache);
                        } catch(NullPointerException ex) {
                            Log.e(TAG, ex.toString());
                        }
                    }
                }
            };

    /**
     * Called by Volley when the request fails. It only logs the error and stops the spinner,
     * leaving the cache as it was. getString throws IllegalStateException once the fragment is no
     * longer attached, so that exception is caught.
     */
    private Response.ErrorListener errorListener =
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                    } catch (NullPointerException | IllegalStateException ex) {
                        Log.e(TAG, ex.toString());
                    } finally {
                        hideRefreshing();
                    }
                }
            };

    /*
     * Call for podcast categories to get from server
     */
    private void fetchCategories(Boolean force) {

        // A request goes out when the cache is empty, when force is true (pull to refresh), before
        // the first request, or once the last attempt is more than 300000 ms old. For example,
        // with lastFetchTime 1000000, a call at 1250000 reuses the cache and a call at 1300001
        // fetches again. Otherwise only the single-category redirect is repeated.
        long currentTime = SystemClock.uptimeMillis();
        if(categoriesCache.isEmpty() ||
                force ||
                lastFetchTime == null ||
                (currentTime > (lastFetchTime + FETCH_PERIOD_MILLIS))) {
            // The timestamp is set before the config check, so a missing url still
            // postpones the next automatic attempt.
            lastFetchTime = currentTime;
            AppConfig2 configData = RadioTelveniaApplication.getRadioResult().getVideoPodcastTab();
            if (configData == null || configData.url == null) {
                hideRefreshing();
                return;
            }
            Log.d(TAG, "GetUrl " + configData.url);

            // The spinner is started here only for an empty cache. With cached rows the old list
            // stays visible, and a pull to refresh already shows its own spinner.
            if (categoriesCache.isEmpty())
                swipeRefreshLayout.setRefreshing(true);
            // Asynchronous: the result arrives later through responseListener or errorListener,
            // and each of them stops the spinner.
            RadioTelveniaApplication.requestJson(configData.url,
                    responseListener, errorListener);
        } else if(categoriesCache.size() == 1) {
            showVideoList();
        }
    }

    /**
     * Replaces this category list with the podcast list of the first category (index 0 in the
     * map's sorted keys) inside the menu tab's child fragment manager. The top entry of that back
     * stack is popped immediately before the replacement is added as a new entry. A detached
     * fragment has a null listener, and the resulting NullPointerException is only logged.
     */
    private void showVideoList() {
        try {
            MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment)listener.getFragment(MainActivity.menuTabIndex);
            androidx.fragment.app.FragmentManager customFragmentManager = menuWrapperFragment.getChildFragmentManager();
            try {
                // popBackStackImmediate throws IllegalStateException once the manager's state has
                // been saved; that case is only logged.
                customFragmentManager.popBackStackImmediate();
            } catch(IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
            androidx.fragment.app.FragmentTransaction transaction = customFragmentManager.beginTransaction();
            transaction.replace(R.id.menu_wrapper_anchor, PodcastListFragment2.newInstanceFromMap(categoriesCache, 0), PodcastListFragment2.TAG);
            transaction.addToBackStack(PodcastListFragment2.TAG);
            transaction.commit();

        }
        catch(NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    private void loadInitialCategories() {
        fetchCategories(false);
    }

    /**
     * The field is set only in onCreateView, hence the null check before stopping the spinner.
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
