/*
 * Shows the chart categories of the chart tab as a list, loading them from the chart tab config's
 * URL through RadioTelveniaApplication.requestJson. The charts live in a static TreeMap shared by
 * every instance, so a recreated fragment reuses them, and fetchCharts skips the network while the
 * data is fresh unless a swipe forces a reload. The response listener replaces the map's contents.
 * It then either refreshes the category adapter or, when exactly one category came back, replaces
 * this screen inside the ChartWrapperFragment's child manager with that category's song list. host
 * is set in onAttach and cleared in onDetach, so late network callbacks must cope with it being
 * null.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapter.ChartCategoryAdapter;
import com.telvenia.radioxdevel.adapter.DividerDecoration;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListFragment extends Fragment {
    public final static String TAG = CategoryListFragment.class.getSimpleName();
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static so the last parsed charts outlive this fragment's instances. TreeMap keeps the
     * category names sorted, which fixes the index order that PodcastListFragment selects by.
     */
    private static TreeMap<String, ArrayList<Song>> chartsByCategory = new TreeMap<>();
    private int columnCount = 1;
    private PlaybackController host;
    /**
     * Uptime in ms when the last request was started; null until the first fetch in this process.
     */
    private static Long lastFetchTime;
    private RecyclerView.Adapter adapter;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The map is cleared before parsing, so if parseChartMap throws, the map stays
                // empty and the next fetchCharts call requests again whatever the cache age.
                chartsByCategory.clear();
                chartsByCategory.putAll(Song.parseChartMap(response));
            }
            catch (JSONException e)
            {
                Log.e(TAG, e.toString());
            }
            finally {
                hideRefreshing();
            }
            // With a single category there is nothing to choose, so its song list opens directly.
            // An empty map, including one left by a parse failure, goes to the adapter update
            // instead.
            if(chartsByCategory.size() == 1)
            {
                showChartWrapper();
            }
            else
            {
                try {
                    ((ChartCategoryAdapter) adapter).updateCharts(chartsByCategory);
                }
                catch (NullPointerException e)
                {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString needs the fragment to be attached and throws IllegalStateException
                // otherwise, which happens when the error arrives after onDetach. The catch keeps
                // that from crashing, and finally still stops the spinner.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            }
            catch (NullPointerException | IllegalStateException e)
            {
                Log.e(TAG, e.toString());
            }
            finally {
                hideRefreshing();
            }
        }
    };

    private void fetchCharts(Boolean force)
    {
        // uptimeMillis stops while the device is in deep sleep, so sleep time does not count
        // toward the cache age.
        long now = SystemClock.uptimeMillis();
        // cached charts are reused for five minutes unless a refresh is forced
        if(chartsByCategory.isEmpty() || (force || lastFetchTime == null || now > lastFetchTime + 300000L))
        {
            // Stamped before the response arrives, so another unforced call within the window
            // starts no second request unless the map is still empty. Example: after a fetch at
            // 1,000,000 ms, a call at 1,200,000 ms reuses the cache, since 1,200,000 is not
            // greater than 1,300,000.
            lastFetchTime = now;
            AppConfig2 radioResult = RadioTelveniaApplication.getRadioResult().getChartTab();
            // Without a chart tab config or URL, nothing is requested and no spinner is shown.
            if(radioResult != null && radioResult.url != null) {
                String url = radioResult.url;
                Log.d(TAG, "GetUrl " + url);
                // The spinner is set only for the first load; a swipe refresh already shows the
                // layout's own indicator.
                if(chartsByCategory.isEmpty()) {
                    refreshLayout.setRefreshing(true);
                }

                RadioTelveniaApplication.requestJson(url, responseListener, errorListener);
            }
        }
        else if(chartsByCategory.size() == 1)
        {
            showChartWrapper();
        }
    }

    private void showChartWrapper() {
        try {
            // The chart tab's ChartWrapperFragment is found through host. If host is null after
            // onDetach, the NullPointerException is logged and nothing is shown.
            FragmentManager fragmentManager = ((ChartWrapperFragment) host.getFragment(MainActivity.chartTabIndex)).getChildFragmentManager();
            try
            {
                // Flushes the wrapper's pending commit that added this fragment, so the replace
                // below acts on it. It throws IllegalStateException if the manager is already
                // executing transactions, which is only logged.
                fragmentManager.executePendingTransactions();
            }
            catch (IllegalStateException e)
            {
                Log.e(TAG, e.toString());
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Index 0 is the first sorted key, and the only one, since this method runs only when
            // the map holds a single category.
            transaction.replace(R.id.chart_wrapper_anchor, PodcastListFragment.newInstance(chartsByCategory, 0), PodcastListFragment.TAG);
            transaction.addToBackStack(PodcastListFragment.TAG);
            // Allows the commit even after the activity has saved its state, which a network
            // callback can run into. The back-stack entry lets Back return to this list.
            transaction.commitAllowingStateLoss();
        }
        catch (NullPointerException e)
        {
            Log.e(TAG, e.toString());
        }
    }

    public static CategoryListFragment newInstance() {
        CategoryListFragment fragment = new CategoryListFragment();
        return fragment;
    }

    private void hideRefreshing()
    {
        if(refreshLayout != null) {
            try
            {
                refreshLayout.setRefreshing(false);
            }
            catch (NullPointerException e)
            {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void loadCharts()
    {
        fetchCharts(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        final Context context = rootView.getContext();
        LinearLayoutManager layoutManager;

        // columnCount is never changed from 1 in this class, so the linear manager is always used.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        adapter = new ChartCategoryAdapter(chartsByCategory, host);
        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchCharts(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setInitialPrefetchItemCount(RecyclerView.SCROLL_AXIS_NONE);
        // The Handler uses the looper of the thread running onCreateView, the main thread. The
        // adapter is attached 50 ms later, so the list shows nothing until then.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new DividerDecoration());
        // Runs after refreshLayout is assigned, because fetchCharts may call setRefreshing on it.
        loadCharts();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            // host is kept for the adapter and for showChartWrapper, and cleared again in onDetach().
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
            final String param1 = getArguments().getString(ARG_PARAM1);
            final String param2 = getArguments().getString(ARG_PARAM2);
        }
    }
}
