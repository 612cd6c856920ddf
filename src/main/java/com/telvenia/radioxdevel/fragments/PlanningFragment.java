/*
 * Shows the station's weekly programme as seven day tabs over a list. A JSON request fills the
 * static dayCache, keyed by short day names, which every instance shares. Picking a tab copies
 * that day's cached items into the list given to PlanningAdapter. onCreateView builds the list,
 * starts a fetch and looks up the tab layout and names; onResume then builds the tabs once and
 * selects the remembered tab or today's after a short delay. A fetch is skipped when data under a
 * minute old exists, unless a swipe forces it, and both response paths hide the refresh spinner.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapter.DividerDecoration;
import com.telvenia.radioxdevel.adapter.PlanningAdapter;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.PlanningItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link com.telvenia.radioxdevel.PlaybackController} interface.
 */
public class PlanningFragment extends Fragment {

    public static final String LOG_TAG = PlanningFragment.class.getSimpleName();

    /**
     * Uptime at the last request, shared by all instances; it is set when a request is sent, not
     * when it succeeds.
     */
    public static Long lastFetchMillis;
    /**
     * Programme items per day key ("mon" to "sun"), replaced whole by each successful response and
     * read by itemsForTab.
     */
    public static HashMap<String, ArrayList<PlanningItem>> dayCache = new HashMap<>();
    View rootView;

    private com.telvenia.radioxdevel.PlaybackController host;

    /**
     * Selected tab index, kept across view rebuilds while the fragment instance lives; when it is
     * null the delayed tab selection falls back to today.
     */
    private Integer selectedTabId;
    private String[] tabNames;
    private TabLayout tabLayout;
    /**
     * The same list object is handed to the adapter, and updateList refills it in place.
     */
    private ArrayList<PlanningItem> items = new ArrayList<>();
    private String dayKey;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;

    /**
     * Fixed at 1, so onCreateView always builds a LinearLayoutManager.
     */
    private int columnCount = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlanningFragment() {
    }

    public static PlanningFragment newInstance() {
        return new PlanningFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * Each tab's custom view is coloured by hand: selected tabs get a highlight background with
     * accent text, and other tabs get the reverse. TabLayout selects the first tab as it is added,
     * and the listener is attached after the loop, so that automatic selection only styles tab 0
     * and loads nothing.
     */
    private void setupTabs(){
        for (int i = 0; i < tabNames.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setTag(Integer.valueOf(i));
            tab.setCustomView(R.layout.user_fragment_tab_view);
            View tabView = tab.getCustomView();
            AppCompatTextView textView = tabView.findViewById(R.id.tab_view_textview);
            textView.setText(tabNames[i]);
            tabLayout.addTab(tab);
            Log.d(LOG_TAG, "selected tab " + tabLayout.getSelectedTabPosition());
            if (tab.isSelected()) {
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.highlightColor);
                ((AppCompatTextView) tabView.findViewById(R.id.tab_view_textview))
                        .setTextColor(MainActivity.accentColor);
            } else {
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.accentColor);
                ((AppCompatTextView) tabView.findViewById(R.id.tab_view_textview))
                        .setTextColor(MainActivity.highlightColor);
            }
        }

        tabLayout.setSelectedTabIndicatorColor(MainActivity.highlightColor);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(LOG_TAG, "Tab onTabUnselected");
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.accentColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                        .setTextColor(MainActivity.highlightColor);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(LOG_TAG, "Tab onTabSelected");
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.highlightColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                        .setTextColor(MainActivity.accentColor);
                selectedTabId = tab.getPosition();
                updateList();
            }
        });

        // Selection is posted 50 ms later rather than made in the loop, so the listener, which is
        // now attached, handles it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedTabId == null) {
                    selectedTabId = todayTabIndex();
                }
                Log.d(LOG_TAG, "mSelectedTabId " + String.valueOf(selectedTabId));
                // Selecting the tab fires the listener's onTabSelected callback, which restyles the
                // tab and loads that day's items.
                tabLayout.getTabAt(selectedTabId).select();
            }
        }, 50);
    }

    /**
     * The layout exists only after onCreateView, so a response arriving earlier skips it.
     */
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
     * Reads the position straight from the tab layout rather than selectedTabId. A
     * NullPointerException, for example before the adapter exists, is logged and the list stays as
     * it was.
     */
    private void updateList() {
        try {
            Log.d(LOG_TAG, "updatePlannigListView1");
            items.clear();
            items.addAll(itemsForTab(tabLayout.getSelectedTabPosition()));
            dayKey = dayKeyForTab(tabLayout.getSelectedTabPosition());
            Log.d(LOG_TAG, "updatePlannigListView4 list size " +
                    items.size());
            Log.d(LOG_TAG, "updatePlannigListView5 mDayKey " +
                    dayKey);
            ((PlanningAdapter) adapter).setItems(items, dayKey);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    private void loadPlanning() {
        fetchPlanning(false);
    }

    /**
     * Example: last fetch at uptime 100000 ms and now 150000 ms; 150000 is not above 160000, so
     * nothing is sent unless the list is empty or force is true. The timestamp is stored before
     * the request, so a failed request also blocks retries for a minute.
     */
    private void fetchPlanning(Boolean force) {
        long now = SystemClock.uptimeMillis();
        // Data fetched less than a minute ago is reused unless a refresh is forced
        if (items.isEmpty() || force || lastFetchMillis == null || now > lastFetchMillis + 60 * 1000) {
            lastFetchMillis = now;
            // Nothing is requested when the config has no planning tab or no URL.
            AppConfig2 planningInfo = RadioTelveniaApplication.getRadioResult().getPlanningTab();
            if (planningInfo != null && planningInfo.url != null) {
                Log.d(LOG_TAG, "GetUrl " + planningInfo.url);
                RadioTelveniaApplication.requestJson(planningInfo.url, planningResponseListener, planningErrorListener);
            }
        }
    }

    /**
     * Returns a new list, so the caller can clear and refill its own list without touching the
     * cached one.
     */
    private ArrayList<PlanningItem> itemsForTab(int tab) {
        ArrayList<PlanningItem> items = new ArrayList<>();
        String day = dayKeyForTab(tab);
        Log.d(LOG_TAG, "updatePlannigListView2");
        // A day the cache does not hold gives an empty list.
        if (dayCache.containsKey(day)) {
            Log.d(LOG_TAG, "updatePlannigListView3" + " map size " + dayCache.size());
            items.addAll(dayCache.get(day));
        }
        return items;
    }

    /**
     * Tabs 0–6 map to "mon"–"sun"; any other index falls back to "mon".
     */
    private String dayKeyForTab(int tab) {
        String result = "mon";
        switch (tab) {
            case 0:
                result = "mon";
                break;
            case 1:
                result = "tue";
                break;
            case 2:
                result = "wed";
                break;
            case 3:
                result = "thu";
                break;
            case 4:
                result = "fri";
                break;
            case 5:
                result = "sat";
                break;
            case 6:
                result = "sun";
                break;
        }

        return result;
    }

    /**
     * Calendar counts weeks from Sunday, while the tabs start on Monday, so Sunday maps to index 6
     * and the other days move down by one.
     */
    private int todayTabIndex() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int result = 0;
        switch (day) {
            case Calendar.SUNDAY:
                result = 6;
                break;
            case Calendar.MONDAY:
                result = 0;
                break;
            case Calendar.TUESDAY:
                result = 1;
                break;
            case Calendar.WEDNESDAY:
                result = 2;
                break;
            case Calendar.THURSDAY:
                result = 3;
                break;
            case Calendar.FRIDAY:
                result = 4;
                break;
            case Calendar.SATURDAY:
                result = 5;
                break;
        }

        return result;
    }

    /**
     * Receives the planning JSON, caches it by day and refreshes the list.
     */
    private Response.Listener<JSONObject> planningResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(LOG_TAG, "Get Response " + response.toString());
            try {
                // The cache is cleared before parsing, so a parse error leaves every day empty;
                // the catch only logs it, and finally still hides the spinner.
                dayCache.clear();
                dayCache.putAll(PlanningItem.parse(response));
                updateList();
            } catch (JSONException | IllegalStateException e) {
                Log.e(LOG_TAG, e.toString());
            }
            finally {
                hideRefreshing();
            }
        }
    };

    /**
     * Logs a connection error when the planning JSON can't be fetched.
     */
    private Response.ErrorListener planningErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString(...) reads a string resource and throws IllegalStateException when the
                // fragment is detached. That is caught so the spinner is still hidden.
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
        host = null;
    }

    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    /**
     * The toolbar back button and title are set on every resume, and onPause hides the button
     * again.
     */
    public void onResume() {
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.planning);
        // Tabs are built once per view; a resume that finds them in place keeps them.
        if (tabLayout.getTabCount() == 0) setupTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_planning_list, container, false);

        Context context = rootView.getContext();
        RecyclerView.LayoutManager layoutManager;
        // GridLayoutManager extends LinearLayoutManager, so the casts below hold for either
        // branch.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // The request starts before the adapter is built; its response reaches the list through
        // updateList.
        loadPlanning();
        adapter = new PlanningAdapter(items, host, dayKey);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.planning_list_recycler_view);
        swipeRefreshLayout =
                (SwipeRefreshLayout) rootView.findViewById(R.id.planning_list_swipe_refresh_layout);
        // A swipe always forces a new request and ignores the one-minute reuse window.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPlanning(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager)
                .setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) layoutManager)
                .setInitialPrefetchItemCount(LinearLayoutManager.HORIZONTAL);
        // The adapter is attached 150 ms later instead of straight away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);
        recyclerView.addItemDecoration(new DividerDecoration());

        // Tab names and the tab layout are only looked up here; onResume, which runs later, uses
        // them to build the tabs.
        tabNames = getResources().getStringArray(R.array.planning_fragment_tab_names);
        tabLayout = rootView.findViewById(R.id.planning_tab_layout);
        return rootView;
    }

    /**
     * The host is handed to PlanningAdapter when the view is created, so it must already be set
     * here; a context that is not a PlaybackController fails at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof com.telvenia.radioxdevel.PlaybackController) {
            host = (com.telvenia.radioxdevel.PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

}
