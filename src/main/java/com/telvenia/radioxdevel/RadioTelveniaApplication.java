/*
 * Holds process-wide state for the radio app in static fields: the Volley request queue with its
 * disk cache, the favourite songs kept as JSON in shared preferences, and the radio configuration
 * kept as a serialized file in internal storage. On process start, onCreate takes a Wi-Fi lock,
 * builds the queue and loads the favourites. Half a second later it reads the saved configuration
 * and requests a fresh one from the server. A new or changed configuration is prepared, its first
 * section's items are loaded, and it replaces both the saved file and the cached copy before
 * SplashActivity is asked to open the main screen. On failure the splash shows a retry dialog.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.PersistentCookieStore;
import com.telvenia.radioxdevel.utils.RadioApi;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioTelveniaApplication extends Application {
    public static Podcast currentStation;
    private static final String TAG = RadioTelveniaApplication.class.getSimpleName();
    private static RequestQueue requestQueue;
    /**
     * Acquired in onCreate and released only when MainActivity is destroyed, just before the
     * process exits.
     */
    private WifiManager.WifiLock wifiLock;
    private static Cache httpCache;
    /**
     * Null until loadRadioResult returns a saved copy or a fetched result is applied;
     * applyRadioResult compares each new result against it.
     */
    private static AppConfig cachedRadioResult;
    /**
     * Holds the very list object passed to setFavoriteSongs, not a copy.
     */
    private static ArrayList<Song> favoriteSongs;
    private static Context appContext;

    public static ArrayList<Song> getFavoriteSongs() {
        return favoriteSongs;
    }

    public static AppConfig getRadioResult() {
        return cachedRadioResult;
    }

    private static final int RADIORESULT_MAX_CACHE_TIME_MILLISEC = 86400000; //24 horas

    /**
     * Requests the config for the fixed radioId through requestJson. The two listeners drive the
     * splash screen either forward to MainActivity or to the retry dialog.
     */
    public static void fetchRadioResult(final Context context){
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get Response " + response.toString());
                Log.d(TAG, "sRadioResult 3");
                try {
                    Log.d(TAG, "sRadioResult 4");
                    // Parse errors, null fields or no section fall through to the catch, which clears
                    // the saved and cached config and shows the retry dialog.
                    applyRadioResult(AppConfig.RadioResultParser.parse(response).getResult(), context);
                    SplashActivity.openMainActivity();
                }catch (NullPointerException | JSONException | IndexOutOfBoundsException e){
                    Log.d(TAG, "sRadioResult 5");
                    Log.e(TAG, e.toString());
                    updateRadioResult(null,context);
                    SplashActivity.showLoadFailure(context);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // A NullPointerException here, from appContext or the splash screen, is only
                    // logged.
                    Log.d(TAG, appContext.getString(R.string.connection_error_msg) + error.toString());
                    SplashActivity.showLoadFailure(context);
                }catch (NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }
        };

        String getUrl = RadioApi.getUrl(radioId);
        Log.d(TAG,"GetUrl "+getUrl);
        requestJson(getUrl, listener, errorListener);
    }

    /**
     * Skips all work when the cached result equals the new one and its timestamp plus 86,400,000
     * is still greater than the new timestamp. For example, with a cached timestamp of 1,000,000
     * and a new one of 50,000,000, 87,400,000 > 50,000,000, so an equal result is dropped. Once
     * the new timestamp passes cached plus 86,400,000, an equal result is processed again.
     */
    private static void applyRadioResult(AppConfig radioResult, Context context) {
        Log.d(TAG, "sRadioResult 6");
        if (getRadioResult()!=null && getRadioResult().timestamp + RADIORESULT_MAX_CACHE_TIME_MILLISEC > radioResult.timestamp && getRadioResult().equals(radioResult)){
            Log.d(TAG, "sRadioResult 7");
            return;
        }
        Log.d(TAG, "sRadioResult 8");

        radioResult.prepare();
        radioResult.initialize();

        // Player setup and item loading happen only for a player type of 1 or more. Type 3
        // configures the player object itself; every other positive type goes through setupPlayer.
        int playerType = radioResult.getPlayer().type;
        if (playerType >=1) {

            if (playerType==3){
                radioResult.getPlayer().setup();
            }else{
                radioResult.setupPlayer();
            }
            // Only the items of the first section are loaded; an empty section list throws here,
            // and the response listener shows the retry dialog.
            for (final AppConfig2 item:radioResult.getSections().get(0).getItems()){
                try {
                    // A failing item is logged and skipped so the remaining items still load.
                    item.load();
                }catch (NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }

        }

        // Reached for every player type, so the result is saved and cached even when no player was
        // set up.
        updateRadioResult(radioResult, context);
    }

    public static void requestJson(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<JSONObject> jsonReq = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);

        // Each attempt gets a 5000 ms timeout and one retry with a multiplier of 1.0, so the
        // second attempt also waits 5000 ms before the error listener runs.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f)); //timeout
        RadioTelveniaApplication.getRequestQueue().add(jsonReq);
    }

    public static void requestString(String url, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {

        // Same timeout and retry as requestJson, but it delivers the raw response body.
        StringRequest strReq = new StringRequest(Request.Method.GET, url, responseListener, errorListener);
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f)); //timeout
        RadioTelveniaApplication.getRequestQueue().add(strReq);
    }

    /**
     * Writes to shared preferences first, then keeps the caller's list as the in-memory copy.
     * Later changes to that list show in getFavoriteSongs but are not saved until this is called
     * again.
     */
    public static void setFavoriteSongs(ArrayList<Song> favoriteSongs, Context context) {
        saveFavoriteSongs(favoriteSongs, context);
        RadioTelveniaApplication.favoriteSongs = favoriteSongs;
    }

    /**
     * Serializes the config to radioresult_527.rxdv in private internal storage, replacing any
     * earlier file. A null radioResult writes a null object, which loadRadioResult then returns as
     * null. IO errors are only logged.
     */
    public static void saveRadioResult(AppConfig radioResult, Context context)  {
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(RADIORESULT_FILENAME_PREF + radioId + RADIORESULT_ENCRIPTED_FILE_EXTENSION, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        try (FileOutputStream out = fos) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(radioResult);
            os.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    private static final String RADIORESULT_ENCRIPTED_FILE_EXTENSION = ".rxdv";
    private static final String RADIORESULT_FILENAME_PREF = "radioresult_";
    private static final String radioId = "527";

    /**
     * Returns null when the file is missing, because the null stream makes the ObjectInputStream
     * constructor throw a caught NullPointerException. It also returns null when the file is
     * unreadable or holds an unknown class.
     */
    public static AppConfig loadRadioResult(Context context) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(RADIORESULT_FILENAME_PREF+ radioId +RADIORESULT_ENCRIPTED_FILE_EXTENSION);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        AppConfig radioResult = null;
        try (FileInputStream in = fis) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            radioResult = (AppConfig) ois.readObject();
            ois.close();
        } catch (IOException | ClassNotFoundException | NullPointerException e) {
            Log.e(TAG, e.toString());
        }

        return radioResult;
    }

    /**
     * Disk first, then memory; passing null clears both.
     */
    public static void updateRadioResult(AppConfig radioResult, Context context){
        saveRadioResult(radioResult, context);
        cachedRadioResult = radioResult;
    }

    public static int getScreenHeight(){
        // Values are in dp from the current configuration and need appContext, which onCreate
        // sets.
        return appContext.getResources().getConfiguration().screenHeightDp;
    }

    public static int getScreenWidth(){
        return appContext.getResources().getConfiguration().screenWidthDp;
    }

    private RequestQueue createRequestQueue() {
        Network network;

        // Responses are cached on disk up to 1 MB in the app's cache directory.
        httpCache = new DiskBasedCache(getCacheDir(), 1024*1024);// 1MB

        network = new BasicNetwork(new HurlStack());

        // One more network thread than the CPU count; for example, 5 threads on a 4-core device.
        int threadNum = Runtime.getRuntime().availableProcessors() + 1;
        return new RequestQueue(httpCache, network, threadNum);
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void acquireWifiLock(){
        wifiLock.acquire();
    }

    public void releaseWifiLock(){
        wifiLock.release();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A full Wi-Fi lock keeps Wi-Fi active from process start until onActivityDestroyed for
        // MainActivity releases it.
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLockTag");

        acquireWifiLock();

        appContext = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed1 " + activity.getClass().getSimpleName());
                // Destroying MainActivity ends the whole app. The notification is cancelled, the
                // Wi-Fi lock released and the playback service stopped, then the process exits, so
                // none of the static state here survives.
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityDestroyed2 " + String.valueOf(activity.getClass()));
                    PlayFragment.cancelNotification();
                    releaseWifiLock();
                    stopService(new Intent(getApplicationContext(), PlayFragment.PlayService.class));
                    System.exit(0);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused1 " + activity.getClass().getSimpleName());
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityPaused2 " + String.valueOf(activity.getClass()));
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(TAG, "onActivitySaveInstanceState1 " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped " + activity.getClass().getSimpleName());
            }
        });

        // The static queue and cookie handler are built only once per process.
        if (requestQueue == null) {

            // Installed as the process-wide default, so the HttpURLConnection requests made
            // through HurlStack store and send cookies via PersistentCookieStore. Cookies are
            // accepted only from the server that set them.
            CookieManager cookieManager = new CookieManager(new PersistentCookieStore(this),
                    CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);

            requestQueue = createRequestQueue();
            requestQueue.start();
        }

        if (RadioTelveniaApplication.favoriteSongs == null)
            RadioTelveniaApplication.favoriteSongs = loadFavoriteSongs();

        // The saved config is loaded before the fetch starts, so applyRadioResult can compare the
        // fresh result against it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /**
                 * Leer sRadioResult desde el InternalStorage
                 */
                Log.d(TAG, "sRadioResult 1");
                cachedRadioResult = loadRadioResult(getApplicationContext());

                /**
                 * Obtener sRadioResult actualizado desde el servidor
                 */
                Log.d(TAG, "sRadioResult 2");
                fetchRadioResult(getApplicationContext());

            }
        }, 500);
    }



    private ArrayList<Song> loadFavoriteSongs(){
        // A missing key yields an empty string and so an empty list rather than null.
        String json = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.sp_key_favorite_songs), "");
        Log.d(TAG, "loadFavoriteSongsFromSP 1");
        ArrayList<Song> songs = new ArrayList<>();
        if (!json.equals("")) {
            Log.d(TAG, "loadFavoriteSongsFromSP 2");
            songs = new Gson().fromJson(json, new TypeToken<ArrayList<Song>>() {}.getType());
        }
        return songs;
    }

    private static void saveFavoriteSongs(ArrayList<Song> songs, Context context){
        String json = new Gson().toJson(songs);
        Log.d(TAG, "saveFavoriteSongsToSP");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.sp_key_favorite_songs), json);
        // apply() writes to disk in the background and does not report failure.
        editor.apply();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        //borra todo el cache
        httpCache.clear();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        //borra todo el cache
        try {
            // Any trim level clears the whole HTTP cache; a NullPointerException from an unset
            // cache is only logged.
            httpCache.clear();
        }catch (NullPointerException e){
            Log.e(TAG, e.toString());
        }
    }
}
