/*
 * Builds the menu tab's home screen. It has a top block for the broadcast on air now and a grid of
 * up to twelve buttons, each bound by its tag index to an item of the first configuration section.
 * onCreateView inflates a layout chosen by the theme's dashboard value, gives each button a
 * listener picked by its item's type, and schedules a forced planning fetch. The Volley response
 * fills the static PlanningFragment.dayCache and starts a background loop that posts
 * updateDashboard to the main thread every 10 seconds. updateDashboard fills the views and stores
 * the same image and text in fields for the next onCreateView. host is set in onAttach and cleared
 * in onDetach, and that null ends the loop.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.PlanningItem;
import com.telvenia.radioxdevel.model.Section;
import com.telvenia.radioxdevel.model.ThemeColors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    /**
     * The activity, cast in onAttach and set to null in onDetach. Listeners, the refresh loop,
     * onResume and onConfigurationChanged all call it, and the loop ends once it is null.
     */
    private com.telvenia.radioxdevel.PlaybackController host;

    public final static String TAG = DashboardFragment.class.getSimpleName();
    /**
     * Held by the thread that runs the refresh loop for as long as the loop lasts; tryLock on it
     * keeps a second loop from starting for this fragment instance.
     */
    public Lock lock = new ReentrantLock();

    View rootView;
    LinearLayout firstButtonLayout;
    FlexboxLayout.LayoutParams buttonLayoutParams;

    /**
     * Dashboard layout value from the theme colors. 1 and 2 each have their own layout file and
     * text views. 3 uses the first layout file with the on-air text hidden and the theme's
     * dashboard image as fallback. Any other value gets the first layout file, the logo, and none
     * of the per-layout text handling.
     */
    Integer layoutType;
    /**
     * Image shown when no broadcast image is known: the theme's dashboard image for layout 3, the
     * channel logo for every other layout value.
     */
    Bitmap fallbackBitmap;
    /**
     * Last bitmap delivered to bitmapTarget, or the fallback after a failed update; when set,
     * onCreateView shows it together with the stored text instead of the default content.
     */
    Bitmap loadedBitmap;
    /**
     * Layout 1 stores the whole on-air line here and layout 2 only the broadcast title;
     * dateRangeText is written and read for layout 2 alone.
     */
    String onAirText;
    String dateRangeText;

    LinearLayout topLayout;

    androidx.appcompat.widget.AppCompatImageView topImage;
    androidx.appcompat.widget.AppCompatTextView topNameView;
    androidx.appcompat.widget.AppCompatTextView topTimeView;
    androidx.appcompat.widget.AppCompatTextView onAirView;

    androidx.appcompat.widget.AppCompatImageButton buttonA1;
    androidx.appcompat.widget.AppCompatImageButton buttonA2;
    androidx.appcompat.widget.AppCompatImageButton buttonA3;
    androidx.appcompat.widget.AppCompatTextView labelA1;
    androidx.appcompat.widget.AppCompatTextView labelA2;
    androidx.appcompat.widget.AppCompatTextView labelA3;

    androidx.appcompat.widget.AppCompatImageButton buttonB1;
    androidx.appcompat.widget.AppCompatImageButton buttonB2;
    androidx.appcompat.widget.AppCompatImageButton buttonB3;
    androidx.appcompat.widget.AppCompatTextView labelB1;
    androidx.appcompat.widget.AppCompatTextView labelB2;
    androidx.appcompat.widget.AppCompatTextView labelB3;

    androidx.appcompat.widget.AppCompatImageButton buttonC1;
    androidx.appcompat.widget.AppCompatImageButton buttonC2;
    androidx.appcompat.widget.AppCompatImageButton buttonC3;
    androidx.appcompat.widget.AppCompatTextView labelC1;
    androidx.appcompat.widget.AppCompatTextView labelC2;
    androidx.appcompat.widget.AppCompatTextView labelC3;

    androidx.appcompat.widget.AppCompatImageButton buttonD1;
    androidx.appcompat.widget.AppCompatImageButton buttonD2;
    androidx.appcompat.widget.AppCompatImageButton buttonD3;
    androidx.appcompat.widget.AppCompatTextView labelD1;
    androidx.appcompat.widget.AppCompatTextView labelD2;
    androidx.appcompat.widget.AppCompatTextView labelD3;


    /**
     * Every listener that reads the tag expects a decimal string index on the clicked button; a
     * non-numeric tag makes Integer.valueOf throw NumberFormatException. Live audio and live video
     * items both go through playItem.
     */
    View.OnClickListener playListener = new View.OnClickListener() {
        public void onClick(View v) {
            Integer index = Integer.valueOf((String) v.getTag());
            playItem(index);
        }
    };

    /**
     * Shared by News and Feed items; the item is looked up through getRadioResult().getItem with
     * the tag index.
     */
    View.OnClickListener openContentListener = new View.OnClickListener() {
        public void onClick(View v) {
            Integer index = Integer.valueOf((String) v.getTag());
            AppConfig2 config = RadioTelveniaApplication.getRadioResult().getItem(index);
            showFragment(NewsCategoryListFragment.newInstance(config));
        }
    };

    /**
     * Shared by Podcast and JsonFeed items.
     */
    View.OnClickListener openPodcastListener = new View.OnClickListener() {
        public void onClick(View v) {
            Integer index = Integer.valueOf((String) v.getTag());
            AppConfig2 config = RadioTelveniaApplication.getRadioResult().getItem(index);
            Log.d(TAG, "podcastListener " + Integer.valueOf((String) v.getTag()) + " " + config.toString());
            showFragment(PodcastCategoryFragment.newInstance(config));
        }
    };

    /**
     * Used for VideoPodcast items; it opens the category list without reading the button's tag.
     */
    View.OnClickListener openFeedListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFragment(PodcastCategoryListFragment.newInstance());
        }
    };

    View.OnClickListener openContactsListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFragment(MenuFragment.newInstance());
        }
    };

    /**
     * Media and chart items switch the host's tab directly instead of pushing a fragment, so they
     * skip showFragment's delay.
     */
    View.OnClickListener openMainTabListener = new View.OnClickListener() {
        public void onClick(View v) {
            host.selectTab(MainActivity.mediaTabIndex);
        }
    };

    View.OnClickListener openChartListener = new View.OnClickListener() {
        public void onClick(View v) {
            host.selectTab(MainActivity.chartTabIndex);
        }
    };

    View.OnClickListener openPlanningListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFragment(PlanningFragment.newInstance());
        }
    };

    /**
     * Html items open a web view on the item's url, titled with the item's title.
     */
    View.OnClickListener openHtmlListener = new View.OnClickListener() {
        public void onClick(View v) {
            Integer index = Integer.valueOf((String) v.getTag());
            AppConfig2 config = RadioTelveniaApplication.getRadioResult().getItem(index);
            showFragment(WebFragment.newInstance(config.url, config.title));
        }
    };

    View.OnClickListener openFrequenciesListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFragment(FrequencyFragment.newInstance());
        }
    };

    /**
     * Each successful planning response calls startRefreshLoop again; the lock inside it keeps a
     * single loop running, so repeated fetches only add threads that end at once.
     */
    private Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // The cache is cleared before parsing. A parse failure therefore leaves it empty,
                // and the next loadPlanning refetches.
                PlanningFragment.dayCache.clear();
                PlanningFragment.dayCache.putAll(PlanningItem.parse(response));

                startRefreshLoop();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };


    /**
     * Failures are only logged, leaving the cache and any running loop as they were. getString
     * throws IllegalStateException once the fragment is no longer attached, which is caught so a
     * late error is dropped.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Picasso holds targets weakly, so keeping this one in a field keeps it reachable while a load
     * runs. Only a success changes state; a failed load leaves loadedBitmap as it was.
     */
    Target bitmapTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            loadedBitmap = bitmap;
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };

    public DashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Binds one grid button to the item at its tag index in the first section and returns the
     * listener for that item's type, or null after hiding the button's parent cell. It applies
     * buttonLayoutParams to the cell, so those params must exist before the first call. An index
     * past the list, e.g. tag 7 with five items, hides the cell; an item without an icon keeps the
     * layout's image.
     */
    private View.OnClickListener createButtonAction(androidx.appcompat.widget.AppCompatImageButton button) {
        Integer index = Integer.valueOf((String) button.getTag());
        ArrayList<Section> sectionList = RadioTelveniaApplication.getRadioResult().getSections();
        ArrayList<AppConfig2> list = sectionList.get(0).getItems();

        AppConfig2 config;

        try {
            ((View)button.getParent()).setLayoutParams(buttonLayoutParams);
            config = list.get(index);
            Bitmap foreground = config.getIcon();
            if (foreground != null) {
                button.setImageBitmap(foreground);
            }
        } catch(IndexOutOfBoundsException e) {
            ((View)button.getParent()).setVisibility(View.GONE);
            return null;
        }

        Log.d(TAG, "getButtonAction " + index + " " + config.type);

        int typeInt;
        // Two steps: the type string maps to a code, then the code maps to a listener. A code with
        // no listener case, which here means 2 or -1 for an unknown type, falls through to hiding
        // the cell below.
        switch (config.type) {
            case "AudioLive":
                typeInt = 0;
                break;
            case "VideoLive":
                typeInt = 1;
                break;
            case "Contacts":
                typeInt = 2;
                break;
            case "News":
                typeInt = 3;
                break;
            case "Podcast":
                typeInt = 4;
                break;
            case "VideoPodcast":
                typeInt = 5;
                break;
            case "Menu":
                typeInt = 6;
                break;
            case "MediaTab":
                typeInt = 7;
                break;
            case "Chart":
                typeInt = 8;
                break;
            case "Planning":
                typeInt = 9;
                break;
            case "Feed":
                typeInt = 10;
                break;
            case "JsonFeed":
                typeInt = 11;
                break;
            case "Html":
                typeInt = 12;
                break;
            case "Frequencies":
                typeInt = 13;
                break;
            default:
                typeInt = -1;
        }

        switch (typeInt) {
            case 0:
                return playListener;
            case 1:
                return playListener;
            case 3:
                return openContentListener;
            case 4:
                return openPodcastListener;
            case 5:
                return openFeedListener;
            case 6:
                return openContactsListener;
            case 7:
                return openMainTabListener;
            case 8:
                return openChartListener;
            case 9:
                return openPlanningListener;
            case 10:
                return openContentListener;
            case 11:
                return openPodcastListener;
            case 12:
                return openHtmlListener;
            case 13:
                return openFrequenciesListener;
        }

        // Unsupported types hide their button
        ((View)button.getParent()).setVisibility(View.GONE);
        return null;
    }

    /**
     * Returns the title of the item at the label's tag index. When the configuration, its sections
     * or that index are missing, it hides the label's parent and returns an empty string. It uses
     * the same lookup as createButtonAction, so a button and a label with the same tag show the
     * same item.
     */
    private String getLabelText(androidx.appcompat.widget.AppCompatTextView label) {
        Integer index = Integer.valueOf((String) label.getTag());

        AppConfig2 config;

        try {
            ArrayList<Section> sectionList = RadioTelveniaApplication.getRadioResult().getSections();
            ArrayList<AppConfig2> list = sectionList.get(0).getItems();

            config = list.get(index);
            return config.title;
        } catch(NullPointerException | IndexOutOfBoundsException e) {
            ((View)label.getParent()).setVisibility(View.GONE);
            return "";
        }
    }


    /**
     * Fetches the planning JSON through the application's requestJson; the result arrives on
     * jsonResponseListener or errorListener. With force false and a last fetch at 100000 ms, a
     * call at 150000 ms is skipped since 150000 <= 160000, while one at 161000 ms fetches. An
     * empty cache fetches whatever the time.
     */
    private void loadPlanning(Boolean force) {
        long t = SystemClock.uptimeMillis();

        // Cached planning is reused for a minute unless a reload is forced
        if (!PlanningFragment.dayCache.isEmpty()) {
            if (!force && PlanningFragment.lastFetchMillis != null && t <= PlanningFragment.lastFetchMillis + 60_000) { return; }
        }

        // The time is recorded before the URL is checked, so a configuration without a planning
        // URL still counts as a fetch.
        PlanningFragment.lastFetchMillis = t;

        AppConfig2 config;

        config = RadioTelveniaApplication.getRadioResult().getPlanningTab();

        if (config == null || config.url == null) {
            return;
        }

        Log.d(TAG, "GetUrl " + config.url);

        RadioTelveniaApplication.requestJson(
                config.url,
                jsonResponseListener,
                errorListener
        );
    }

    /**
     * Does nothing when the host has no PlayFragment at the play tab index. Otherwise it switches
     * to the play tab at once and selects the station 300 ms later on the main thread. The station
     * is taken from the first section's list at this index; an index past its end is only logged.
     */
    private void playItem(Integer index) {

        PlayFragment fragment = (PlayFragment) host.getFragment(MainActivity.playTabIndex);
        if (fragment != null) {
            host.selectTab(MainActivity.playTabIndex);

            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<AppConfig2> list;
                        list = RadioTelveniaApplication.getRadioResult().getSections().get(0).getItems();
                        fragment.selectStation(list.get(index));
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, 300);
        }
    }

    /**
     * Runs 150 ms later on the main thread and puts the fragment into the parent fragment's
     * menu_wrapper_anchor container, adding a back-stack entry named after its class. Without a
     * parent fragment at that moment nothing happens. A commit refused with IllegalStateException,
     * as after the state has been saved, is only logged.
     */
    private void showFragment(Fragment fragment) {

        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() != null) {
                    try {
                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                        transaction.addToBackStack(fragment.getClass().getSimpleName());
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }, 150);
    }

    /**
     * Finds the planning item for today's key whose range holds the current time. It returns null
     * when the cache is empty or has no list for today. Times compare as HH:mm strings, which
     * order like clock times when both have two-digit hours: at 09:30 an item from 09:00 to 10:00
     * matches. Both ends are inclusive, so at 10:00 the first listed of two touching items wins.
     * An item whose end sorts before its start matches no time.
     */
    private PlanningItem getCurrentBroadcast() {
        if (!PlanningFragment.dayCache.isEmpty()) {
            String dayKey = PlayFragment.getWeekDay();
            List<PlanningItem> list = PlanningFragment.dayCache.get(dayKey);
            if (list == null) {
                return null;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ITALY);
            String currentTime = sdf.format(Calendar.getInstance().getTime());

            for (int i = 0; i < list.size(); i++) {
                PlanningItem item = list.get(i);

                if (currentTime.compareTo(item.startTime) >= 0 && currentTime.compareTo(item.endTime) <= 0) {
                    return item;
                }
            }
        }

        return null;
    }

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }

    private void startRefreshLoop() {
        // A single background loop refreshes the on-air block every 10 seconds
        Runnable r = new Runnable() {
            public void run() {
                // Only the first thread to take the lock runs the loop, until onDetach clears
                // host; later calls meanwhile start a thread that returns at once.
                if (lock.tryLock()) {
                    try {
                        // host is checked only at the top of each pass, so the thread can sleep up
                        // to 10 seconds past onDetach before it ends and frees the lock. An
                        // interrupt cuts that sleep short but does not end the loop.
                        while (host != null) {
                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The refresh runs on the main thread and only while the host
                                    // shows the menu tab. After onDetach, host is null and the
                                    // loop ends without touching views.
                                    if (host != null && host.getCurrentPosition() == MainActivity.menuTabIndex) {
                                        DashboardFragment.this.updateDashboard();
                                    }
                                }
                            });

                            try {
                                Thread.sleep(10_000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        };
        new Thread(r).start();
    }

    @SuppressLint("SetTextI18n")
    private void updateDashboard() {
        PlanningItem item = getCurrentBroadcast();

        try {
            RequestCreator c = Picasso.with(getContext()).load(item.imageUrl);
            c.transform(com.telvenia.radioxdevel.utils.AppUtils.getImageTransformation());
            c.into(topImage);

            if (layoutType == 1) {
                String s = getString(R.string.dashboard_on_air_now) + ": " + item.title.toUpperCase();
                if (!onAirView.getText().toString().equals(s)) {
                    onAirView.setText(getString(R.string.dashboard_on_air_now) + ": " + item.title.toUpperCase());
                }
            }
            else
            if (layoutType == 2) {
                // Layout 2 rewrites both lines on every pass; the date range string takes the
                // start and end times as its two arguments.
                topNameView.setText(item.title);
                topTimeView.setText(getString(R.string.dashboard_date_range, item.startTime, item.endTime));
            }
        }
        catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG,  e.toString());
            topImage.setImageBitmap(fallbackBitmap);


            if (layoutType == 1) {
                    onAirView.setText(getString(R.string.dashboard_on_air_now));
            }
            else
            if (layoutType == 2) {
                topNameView.setText(RadioTelveniaApplication.getRadioResult().getChannelName());
                topTimeView.setText(RadioTelveniaApplication.getRadioResult().getDescription());
            }
        }

        // Keep the current values so a recreated view can show them at once
        try {
            // Repeats the request into bitmapTarget so loadedBitmap follows the current broadcast.
            // The bitmap arrives later, so loadedBitmap can still hold an earlier image when the
            // view is next created.
            RequestCreator c = Picasso.with(getContext()).load(item.imageUrl);
            c.transform(com.telvenia.radioxdevel.utils.AppUtils.getImageTransformation());
            c.into(bitmapTarget);

            if (layoutType == 1) {
                onAirText = getString(R.string.dashboard_on_air_now) + ": " + item.title.toUpperCase();
            }
            else
            if (layoutType == 2) {
                onAirText = item.title;
                dateRangeText = getString(R.string.dashboard_date_range, item.startTime, item.endTime);
            }
        }
        catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG,  e.toString());
            // Storing the fallback here makes the next onCreateView take its restore branch,
            // showing the fallback image with the text stored below.
            loadedBitmap = fallbackBitmap;

            if (layoutType == 1) {
                onAirText = getString(R.string.dashboard_on_air_now);
            }
            else
            if (layoutType == 2) {
                onAirText = RadioTelveniaApplication.getRadioResult().getChannelName();
                dateRangeText = RadioTelveniaApplication.getRadioResult().getDescription();
            }
        }
    }

    /**
     * The posted refresh and the loop both read host, so they stop after this. onResume and
     * onConfigurationChanged still dereference it and rely on the fragment being attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets the activity title to the channel name, but only while the host shows the menu tab.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppCompatTextView t = getActivity().findViewById(R.id.main_textview_title);
        if (host.getCurrentPosition() == MainActivity.menuTabIndex) {
            t.setText(RadioTelveniaApplication.getRadioResult().getChannelName());
        }
    }

    /**
     * Builds the view in order. It inflates the layout, finds the views, styles the top block, and
     * restores or resets its content. Then it builds the shared button params, binds buttons and
     * labels, and schedules the forced planning fetch. Buttons are bound after buttonLayoutParams
     * exists because createButtonAction applies it to each cell.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layoutType = RadioTelveniaApplication.getRadioResult().getThemeColors().dashboardLayout;

        Integer layout;
        // Layout 3 and any unknown value inflate the first layout file.
        switch (layoutType) {
            case 1:
                layout = R.layout.fragment_dashboard;
                break;
            case 2:
                layout = R.layout.fragment_dashboard_2;
                break;
            default:
                layout = R.layout.fragment_dashboard;
                break;
        }

        rootView = inflater.inflate(layout, container, false);

        final ThemeColors colors = RadioTelveniaApplication.getRadioResult().getThemeColors();

        topLayout = rootView.findViewById(R.id.dashboard_top_layout);
        LinearLayout bottomLayout = rootView.findViewById(R.id.dashboard_bottom_layout);
        topImage = rootView.findViewById(R.id.dashboard_top_imageview);
        topNameView = rootView.findViewById(R.id.dashboard_top_name_textview);
        topTimeView = rootView.findViewById(R.id.dashboard_top_time_textview);
        onAirView = rootView.findViewById(R.id.dashboard_onair_textview);
        FlexboxLayout buttonsLayout = rootView.findViewById(R.id.dashboard_buttons_layout);

        firstButtonLayout = rootView.findViewById(R.id.dashboard_layout_button_a1);
        LinearLayout secondButtonLayout = rootView.findViewById(R.id.dashboard_layout_button_a2);
        LinearLayout thirdButtonLayout = rootView.findViewById(R.id.dashboard_layout_button_a3);

        LinearLayout bButton1Layout = rootView.findViewById(R.id.dashboard_layout_button_b1);
        LinearLayout bButton2Layout = rootView.findViewById(R.id.dashboard_layout_button_b2);
        LinearLayout bButton3Layout = rootView.findViewById(R.id.dashboard_layout_button_b3);

        LinearLayout cButton1Layout = rootView.findViewById(R.id.dashboard_layout_button_c1);
        LinearLayout cButton2Layout = rootView.findViewById(R.id.dashboard_layout_button_c2);
        LinearLayout cButton3Layout = rootView.findViewById(R.id.dashboard_layout_button_c3);

        LinearLayout dButton1Layout = rootView.findViewById(R.id.dashboard_layout_button_d1);
        LinearLayout dButton2Layout = rootView.findViewById(R.id.dashboard_layout_button_d2);
        LinearLayout dButton3Layout = rootView.findViewById(R.id.dashboard_layout_button_d3);


        buttonA1 = rootView.findViewById(R.id.dashboard_button_a1);
        buttonA2 = rootView.findViewById(R.id.dashboard_button_a2);
        buttonA3 = rootView.findViewById(R.id.dashboard_button_a3);
        labelA1 = rootView.findViewById(R.id.dashboard_textview_a1);
        labelA2 = rootView.findViewById(R.id.dashboard_textview_a2);
        labelA3 = rootView.findViewById(R.id.dashboard_textview_a3);

        buttonB1 = rootView.findViewById(R.id.dashboard_button_b1);
        buttonB2 = rootView.findViewById(R.id.dashboard_button_b2);
        buttonB3 = rootView.findViewById(R.id.dashboard_button_b3);
        labelB1 = rootView.findViewById(R.id.dashboard_textview_b1);
        labelB2 = rootView.findViewById(R.id.dashboard_textview_b2);
        labelB3 = rootView.findViewById(R.id.dashboard_textview_b3);

        buttonC1 = rootView.findViewById(R.id.dashboard_button_c1);
        buttonC2 = rootView.findViewById(R.id.dashboard_button_c2);
        buttonC3 = rootView.findViewById(R.id.dashboard_button_c3);
        labelC1 = rootView.findViewById(R.id.dashboard_textview_c1);
        labelC2 = rootView.findViewById(R.id.dashboard_textview_c2);
        labelC3 = rootView.findViewById(R.id.dashboard_textview_c3);

        buttonD1 = rootView.findViewById(R.id.dashboard_button_d1);
        buttonD2 = rootView.findViewById(R.id.dashboard_button_d2);
        buttonD3 = rootView.findViewById(R.id.dashboard_button_d3);
        labelD1 = rootView.findViewById(R.id.dashboard_textview_d1);
        labelD2 = rootView.findViewById(R.id.dashboard_textview_d2);
        labelD3 = rootView.findViewById(R.id.dashboard_textview_d3);

        // Tapping the top block opens the detail of the broadcast on air now, keyed by today's
        // week day; with nothing on air the tap does nothing.
        topLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlanningItem item = getCurrentBroadcast();
                if (item != null) {
                    showFragment(PlanningItemFragment.newInstance(item, PlayFragment.getWeekDay()));
                }
            }
        });

        fallbackBitmap = (layoutType == 3) ? colors.getDashboardImage() : RadioTelveniaApplication.getRadioResult().getLogo();

        // Layout 1 gives the on-air bar the play bar color at 70% alpha and marks it selected;
        // layout 3 hides it with INVISIBLE, which keeps its space in the layout.
        if (layoutType == 1) {
            onAirView.setBackgroundColor(com.telvenia.radioxdevel.utils.AppUtils.withAlpha(MainActivity.playBarColor, 0.70f));
            onAirView.setTextColor(MainActivity.accentColor);
            onAirView.setSelected(true);
        }
        else
        if (layoutType == 2) {
            topNameView.setTextColor(MainActivity.dividerColor);
            topTimeView.setTextColor(MainActivity.dividerColor);
        }
        else
        if (layoutType == 3) {
            onAirView.setVisibility(View.INVISIBLE);
        }

        // The stored bitmap and text belong to the fragment object, not the view, so they can be
        // left over from an updateDashboard pass that ran for an earlier view.
        if (loadedBitmap != null) {
            topImage.setImageBitmap(loadedBitmap);

            // The text is restored when it was stored; layout 2 stores both strings together.
            if (onAirText != null) {
                if (layoutType == 1) {
                    onAirView.setText(onAirText);
                }
                else
                if (layoutType == 2) {
                    topNameView.setText(onAirText);
                    topTimeView.setText(dateRangeText);
                }
            }
        }
        else {
            // Nothing stored yet: show the same fallback content that updateDashboard uses when no
            // broadcast is found.
            topImage.setImageBitmap(fallbackBitmap);

            if (layoutType == 1) {
                onAirView.setText(getString(R.string.dashboard_on_air_now));
            }
            else
            if (layoutType == 2) {
                topNameView.setText(RadioTelveniaApplication.getRadioResult().getChannelName());
                topTimeView.setText(RadioTelveniaApplication.getRadioResult().getDescription());
            }
        }


        // Each button takes an equal share of the row, as a fraction of the width
        buttonLayoutParams = new FlexboxLayout.LayoutParams(firstButtonLayout.getLayoutParams());
        // With 3 columns, 100 / 3 = 33.33 is cut to 33, and the division below turns it into 0.33;
        // with 4 columns the basis is 0.25. Cutting to a whole percent leaves a little of each row
        // unused.
        float height = (int)(100.0f / colors.dashboardColumns);

        height /= 100;

        buttonLayoutParams.setFlexBasisPercent(height);

        buttonA1.setOnClickListener(createButtonAction(buttonA1));
        buttonA2.setOnClickListener(createButtonAction(buttonA2));
        buttonA3.setOnClickListener(createButtonAction(buttonA3));

        buttonB1.setOnClickListener(createButtonAction(buttonB1));
        buttonB2.setOnClickListener(createButtonAction(buttonB2));
        buttonB3.setOnClickListener(createButtonAction(buttonB3));

        buttonC1.setOnClickListener(createButtonAction(buttonC1));
        buttonC2.setOnClickListener(createButtonAction(buttonC2));
        buttonC3.setOnClickListener(createButtonAction(buttonC3));

        buttonD1.setOnClickListener(createButtonAction(buttonD1));
        buttonD2.setOnClickListener(createButtonAction(buttonD2));
        buttonD3.setOnClickListener(createButtonAction(buttonD3));


        // A label whose item is missing hides its own parent view, the way createButtonAction
        // hides a button's cell.
        labelA1.setText(getLabelText(labelA1));
        labelA2.setText(getLabelText(labelA2));
        labelA3.setText(getLabelText(labelA3));

        labelB1.setText(getLabelText(labelB1));
        labelB2.setText(getLabelText(labelB2));
        labelB3.setText(getLabelText(labelB3));

        labelC1.setText(getLabelText(labelC1));
        labelC2.setText(getLabelText(labelC2));
        labelC3.setText(getLabelText(labelC3));

        labelD1.setText(getLabelText(labelD1));
        labelD2.setText(getLabelText(labelD2));
        labelD3.setText(getLabelText(labelD3));

        labelA1.setTextColor(MainActivity.dividerColor);
        labelA2.setTextColor(MainActivity.dividerColor);
        labelA3.setTextColor(MainActivity.dividerColor);

        labelB1.setTextColor(MainActivity.dividerColor);
        labelB2.setTextColor(MainActivity.dividerColor);
        labelB3.setTextColor(MainActivity.dividerColor);

        labelC1.setTextColor(MainActivity.dividerColor);
        labelC2.setTextColor(MainActivity.dividerColor);
        labelC3.setTextColor(MainActivity.dividerColor);

        labelD1.setTextColor(MainActivity.dividerColor);
        labelD2.setTextColor(MainActivity.dividerColor);
        labelD3.setTextColor(MainActivity.dividerColor);


        // The forced fetch runs 200 ms later on the main thread, so every new view refetches the
        // planning whatever the one-minute rule in loadPlanning would allow.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPlanning(true);
            }
        }, 200);

        return rootView;
    }

    /**
     * host comes only from the attaching context; a context that does not implement
     * PlaybackController stops attachment with a RuntimeException.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }


    }

    /**
     * Applies only on tablets and only after onCreateView has set topLayout: landscape hides the
     * top block, and any other orientation shows it again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!host.isTablet() || topLayout == null) { return; }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
        }
    }
}
