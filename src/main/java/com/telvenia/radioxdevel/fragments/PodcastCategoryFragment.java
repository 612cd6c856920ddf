/*
 * Shows podcast categories in a swipe-to-refresh list, loaded as JSON through
 * RadioTelveniaApplication.requestJson and kept in a static map that every instance and the
 * CategoryAdapter share. onAttach must supply a PlaybackController host and onCreate reads the
 * optional AppConfig2 before onCreateView builds the list and starts fetchPodcasts. The Volley
 * listeners refill the shared map and either update the adapter or, when exactly one category
 * comes back, replace the list with PodcastListFragment2 inside the menu tab's child fragment
 * stack. Without an AppConfig2 the app's podcast tab config is used and results are reused for
 * five minutes; with one, the cache is cleared and fetched again.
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
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link com.telvenia.radioxdevel.PlaybackController} interface.
 */
public class PodcastCategoryFragment extends Fragment {

    public static final String LOG_TAG = PodcastCategoryFragment.class.getSimpleName();

    private View rootView;
    /**
     * Static, so it outlives any single fragment and is the same map object handed to the adapter;
     * TreeMap keeps categories ordered by their string keys.
     */
    private static TreeMap<String, ArrayList<Podcast>> podcastCache = new TreeMap<>();
    /**
     * Null until a default (no AppConfig2) fetch starts, and reset to null by every
     * category-specific fetch.
     */
    private static Long lastFetchMillis;

    private com.telvenia.radioxdevel.PlaybackController host;
    private AppConfig2 podcastInfo;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Held as the generic type but always built as a CategoryAdapter, which the response listener
     * casts back to.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Added to the list in onCreateView and removed again once a response yields fewer categories
     * than CategoryAdapter.gridThreshold.
     */
    private DividerDecoration loadingFooter;

    /**
     * Nothing shown here changes it, so onCreateView always takes the LinearLayoutManager branch.
     */
    private int columnCount = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PodcastCategoryFragment() {
    }

    /**
     * The config travels as a Serializable argument under "param1", so it survives the framework
     * recreating the fragment through the empty constructor.
     */
    public static PodcastCategoryFragment newInstance(AppConfig2 podcastInfo) {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", podcastInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments podcastInfo stays null, so fetches use the podcast tab config and the
     * five-minute cache.
     */
    public static PodcastCategoryFragment newEmptyInstance() {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            podcastInfo = (AppConfig2) getArguments().getSerializable("param1");
        }
    }

    private void fetchPodcasts(Boolean forceRefresh) {
        // uptimeMillis pauses during deep sleep, so the window counts awake time; with
        // lastFetchMillis at 1,000,000 a non-forced call refetches only once now exceeds
        // 1,300,000.
        long now = SystemClock.uptimeMillis();
        // Data fetched less than five minutes ago is reused unless a refresh is forced
        if (podcastCache.isEmpty() || forceRefresh || lastFetchMillis == null || now > lastFetchMillis + 60 * 5 * 1000) {
            // Stamped before the response arrives, so a failed request also blocks reloads until
            // the window ends or a refresh is forced. A category-specific fetch leaves no stamp,
            // so the default list fetches its own categories again.
            lastFetchMillis = podcastInfo == null ? Long.valueOf(now) : null;
            AppConfig2 requestInfo;
            requestInfo = podcastInfo != null ? podcastInfo : RadioTelveniaApplication.getRadioResult().getPodcastTab();
            if (requestInfo != null && requestInfo.url != null) {
                Log.d(LOG_TAG, "GetUrl " + requestInfo.url);
                if (podcastCache.isEmpty()) {
                    // The spinner is started here only when nothing is cached; a swipe-triggered
                    // refresh already shows its own spinner.
                    swipeRefreshLayout.setRefreshing(true);
                }
                RadioTelveniaApplication.requestJson(requestInfo.url, podcastResponseListener, podcastErrorListener);
            }
        } else if (podcastCache.size() == 1) {
            // Fresh cache holding a single category skips the list and opens its episodes
            // directly.
            showEpisodes();
        }
    }

    private void showEpisodes() {
        try {
            // host is null after onDetach, which lands in the NullPointerException catch below and
            // drops the navigation.
            MenuWrapperFragment menuWrapperFragment =
                    (MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex);
            androidx.fragment.app.FragmentManager fragmentManager = menuWrapperFragment.getChildFragmentManager();
            try {
                // Pops the wrapper's top back-stack entry first so the episode list takes its
                // place; if popping fails, the error is only logged and the replacement still
                // runs.
                fragmentManager.popBackStackImmediate();
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, e.toString());
            }
            androidx.fragment.app.FragmentTransaction transaction  = fragmentManager.beginTransaction();
            transaction.replace(R.id.menu_wrapper_anchor,
                    PodcastListFragment2.newInstanceFromMap(podcastCache, 0), PodcastListFragment2.TAG);
            transaction.addToBackStack(PodcastListFragment2.TAG);
            transaction.commit();
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    private void hideRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
    }

    /**
     * Receives the podcast categories JSON, caches it and either opens the only
     * category directly or refreshes the list.
     */
    private Response.Listener<JSONObject> podcastResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // If parsing throws, nothing is put back, so the shared cache ends up empty and an
                // empty map reaches the adapter.
                podcastCache.clear();
                podcastCache.putAll(Podcast.parseCategories(response));
            } catch (JSONException | IllegalStateException e) {
                Log.e(LOG_TAG, e.toString());
            }
            finally {
                // Runs whether or not parsing succeeded, so the spinner is always stopped and a
                // short list loses the loading footer.
                if (loadingFooter != null &&
                        podcastCache.size() < CategoryAdapter.gridThreshold) {
                    recyclerView.removeItemDecoration(loadingFooter);
                }
                hideRefreshing();
            }

            // One category means the list would have a single row, so its episodes are opened
            // instead.
            if (podcastCache.size() == 1) {
                showEpisodes();
            } else {
                try {
                    ((CategoryAdapter) adapter).setCategoryMap(podcastCache);
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        }
    };

    /**
     * Logs a connection error when the podcast JSON can't be fetched.
     */
    private Response.ErrorListener podcastErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString throws IllegalStateException when the fragment is no longer attached
                // to a context, hence that catch.
                Log.d(LOG_TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(LOG_TAG, e.toString());
            }
            finally {
                hideRefreshing();
            }
        }
    };

    public void onDetach() {
        super.onDetach();
        // Cleared so later callbacks cannot navigate through an activity the fragment has left.
        host = null;
    }

    /**
     * Hides the activity's shared back button, which onResume shows again while this fragment is
     * in front.
     */
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    public void onResume() {
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = getActivity().findViewById(R.id.main_textview_title);
        // A missing title may arrive as the literal text "null", which is treated like an empty
        // one.
        if (podcastInfo != null && !podcastInfo.title.equals("") && !podcastInfo.title.equals("null")) {
            titleTextView.setText(podcastInfo.title);
        } else {
            titleTextView.setText(R.string.podcast);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        Context context = rootView.getContext();
        RecyclerView.LayoutManager layoutManager;
        // columnCount 2 or more would give a grid; GridLayoutManager extends LinearLayoutManager,
        // so the casts below hold for either choice.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        loadingFooter = new DividerDecoration();
        if (podcastInfo != null) {
            // A category-specific view wipes the shared cache so earlier categories never appear;
            // this also empties it for the default list, whose next fetch then sees an empty cache
            // and requests again.
            podcastCache.clear();
        }
        adapter = new CategoryAdapter(podcastCache, host);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout =
                (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPodcasts(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager)
                .setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) layoutManager)
                .setInitialPrefetchItemCount(LinearLayoutManager.HORIZONTAL);
        // The Handler posts on the thread creating the view, leaving the list without an adapter
        // for about 50 ms after inflation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        recyclerView.addItemDecoration(loadingFooter);

        // Category-specific views always force a request; the default list lets the cache age
        // decide.
        fetchPodcasts(podcastInfo != null);

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any context that does not implement PlaybackController fails at once rather
        // than later in showEpisodes.
        if (context instanceof com.telvenia.radioxdevel.PlaybackController) {
            host = (com.telvenia.radioxdevel.PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

}
