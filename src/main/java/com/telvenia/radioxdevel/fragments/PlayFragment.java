/*
 * Runs the play screen of a radio app: live audio streams played through the BASS library, podcast
 * episodes with a seek bar, and live video in a VideoView, plus the playbar controls that sit
 * outside this fragment's own view. A play tap goes from togglePlayback to startPlayService. That
 * either calls openStream directly or starts PlayService, whose onStartCommand marks the service
 * started and calls openStream. StreamOpener then opens or resumes the BASS channel and registers
 * sync callbacks. Those callbacks and stallTimerTask feed doMeta or refreshPodcastView, which look
 * up song info over HTTP and hand cover art to postRotateLogo and the logo flip animation. Static
 * fields (stream handle, current song, default texts, logos, service flags) are shared by the
 * fragment, its service and several background loops, each loop kept single by its own lock;
 * initBass must succeed before any stream is opened.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Target;

import com.google.android.material.snackbar.Snackbar;
import com.un4seen.bass.BASS;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.model.PlanningItem;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.ConnectivityMonitor;
import com.telvenia.radioxdevel.utils.FlipAnimation;
import com.telvenia.radioxdevel.utils.PinnedSslClient;
import com.telvenia.radioxdevel.utils.RadioApi;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;


import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayFragment extends Fragment implements ConnectivityMonitor.ConnectivityListener {

    public static final String TAG = PlayFragment.class.getSimpleName();
    /**
     * Song whose artist and title are on screen; static, so every instance shares it. When it is
     * null, refreshNowPlaying shows defaultArtist and defaultTitle instead and the favorite button
     * shows the empty heart.
     */
    public static Song currentSong;
    /**
     * Uptime in milliseconds of the last schedule request. volleyGetSchedule keeps using the
     * loaded schedule for 900000 ms after this stamp.
     */
    private static Long lastMetaUpdateTime;
    /**
     * Handle of the BASS channel for the current live stream or podcast; 0 after a failed open.
     * Only StreamOpener.open writes it, under sessionLock, and every BASS call in this class reads
     * it.
     */
    private static int streamHandle;
    /**
     * True while a video station is on screen. startScheduleLoop keeps refreshing the programme
     * title only while it stays true, and onResume takes its video branch instead of the audio one.
     */
    public static Boolean scheduleUpdating = false;
    /**
     * Set true by playVideo before the player is prepared, and set false once it starts or fails.
     * toggleVideo reads a true value as a start still pending and cancels it.
     */
    public static Boolean videoPaused = false;
    public static final Integer logoBorder = 2;
    public static final Integer placeholderSize = 25;
    /**
     * Set by postRotateLogo on every non-animated update whose bitmap is not defaultLogo, so a
     * null update clears it. The rotation loop alternates between it and defaultLogo, and onResume blurs
     * it into the background when present.
     */
    public static Bitmap customCover = null; // dynamic cover
    public static Bitmap defaultLogo = null; // default cover
    /**
     * Fallback texts used by refreshNowPlaying and doMeta. The sharing code compares the song
     * against them and treats an empty string or the literal "null" as no station name.
     */
    public static String defaultTitle = "";
    public static String defaultArtist = "";
    /**
     * True once PlayService.onStartCommand has run. While it is true, startPlayService calls
     * openStream directly; stopPlayback clears it, so the next play starts the service again.
     */
    public static Boolean serviceStarted = false;
    /**
     * Whether PlayService last went into the foreground; the stop-foreground broadcast reads it to
     * decide whether the service calls stopSelf.
     */
    public static Boolean foregroundActive = false;
    /**
     * True from a play tap until the controls show playing or stopped. togglePlayback counts it as
     * playing, so a second tap while connecting stops instead of opening another stream.
     */
    public static Boolean isBuffering = false;

    /**
     * Activity callbacks, assigned in onAttach and set to null in onDetach; most methods dereference
     * it without a null check.
     */
    public PlaybackController host;
    private View rootView;
    LinearLayout audioLayout;
    LinearLayout videoLayout;
    private FrameLayout audioSupLayout;
    private FrameLayout podcastSupLayout;
    private AppCompatTextView mainTitle;
    private AppCompatTextView overlayText;
    private FrameLayout videoFrameLayout;
    private CardView videoProgressCard;
    private CardView videoCard;
    private AppConfig2 videoStation;
    private AppCompatImageButton videoShareButton;
    private CardView videoChannelsCard;
    MediaPlayer mediaPlayer;
    private ProgressBar videoProgressBar;
    private LinearLayout videoTitleLayout;
    private AppCompatTextView videoTitleText;
    private AppCompatTextView videoDateRange;
    private AppCompatImageButton videoPlayPauseButton;
    private AppCompatImageButton videoPrevButton;
    private AppCompatImageButton videoNextButton;
    private ProgressBar videoCircleProgress;
    private AppCompatImageButton fullscreenButton;
    private AppCompatImageButton videoVolumeButton;
    public AppCompatImageView logoView;
    AppCompatImageView logoBackground;
    private CardView logoCard;
    private AppCompatImageButton shareButton;
    private CardView channelsCard;
    private AppCompatTextView artistText;
    private AppCompatTextView titleText;
    private LinearLayout newsLayout;
    private AppCompatTextView newsTextView;
    public AppCompatImageButton favoriteButton;
    public AppCompatImageButton prevButton;
    public AppCompatImageButton nextButton;
    private AppCompatImageButton playPauseButton;
    private AppCompatImageButton volumeButton;
    private AppCompatSeekBar volumeSeekBar;
    private ProgressBar loadingProgress;
    private AppCompatImageButton podcastListButton;
    private CardView backToLiveCard;
    private AppCompatTextView backToLiveText;
    private AppCompatSeekBar podcastSeekBar;
    LinearLayout podcastBottomLayout;
    LinearLayout audioBottomLayout;
    /**
     * BASS state captured when audio focus is lost, so regaining focus restarts playback only if
     * it was playing at that moment.
     */
    private int focusPlayingState;
    /**
     * Music-stream volume saved before ducking to 1. It is non-null only while ducked and is
     * restored and cleared on AUDIOFOCUS_GAIN.
     */
    private Integer duckedVolume;
    private AppCompatImageButton podcastPrevButton;
    private AppCompatImageButton podcastNextButton;
    private AppCompatImageButton podcastPlayPauseButton;
    private ProgressBar podcastProgress;
    private AppCompatTextView podcastTimerPos;
    private AppCompatTextView podcastTimerLength;
    private AppCompatImageButton playbarPlayPauseButton;
    private ProgressBar playbarProgress;
    private AppCompatImageButton playbarVolumeButton;
    private TextView playbarArtist;
    private TextView playbarTitle;
    AppCompatImageView playbarLogo;
    /**
     * Uptime of the last volume change; the hide thread in toggleVolumeSeekBar keeps the seek bar
     * visible until 3000 ms after it.
     */
    private long lastVolumeChangeTime;
    /**
     * Audio station on screen. playStation sets it to null when a video station is shown, and sets
     * videoStation to null for audio, so at most one of the two is set.
     */
    private AppConfig2 currentStation;
    private Drawable logoDrawable;
    Drawable savedLogoDrawable;
    /**
     * URL that openStream opens. initStationView sets it to the station stream URL for live audio
     * or to the current podcast's stream URL.
     */
    private String metadataUrl;

    /**
     * Set when currentStation changes, so that initStationView reloads titles, stream URL and logo
     * from the new station; initStationView clears it again.
     */
    private Boolean needsRefresh = false;
    /**
     * Remembers whether audio should start again after a reload, station switch or podcast change.
     * onResume and autoPlayCheck(2) act on it, and onResume clears it once used.
     */
    public Boolean resumeAfterPause = false;
    /**
     * Station logo used as the source of the blurred background when no song cover is set.
     */
    Bitmap stationLogoBitmap = null;
    /**
     * Programme schedule keyed by the weekday codes from getWeekDay, "mon" to "sun".
     * scheduleListener fills it and getCurrentPlanning reads it.
     */
    private Map<String, ArrayList<PlanningItem>> scheduleByDay = new HashMap<>();
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    /**
     * True while a hide thread from toggleVolumeSeekBar runs, so repeated shows start only one
     * thread.
     */
    private Boolean volumeHideScheduled = false;
    /**
     * True while the marquee thread from startMarquee runs; setting it false, as onDetach does, ends
     * that thread at its next check.
     */
    private Boolean marqueeRunning = false;
    /**
     * Set only while rotateLogo runs inside postRotateLogo, so an update arriving during that call
     * becomes a plain text refresh. onPause and StreamOpener reset it.
     */
    private Boolean logoRotating = false;
    /**
     * Throttle for doMeta: it is set on entry and cleared 500 ms later, so metadata syncs arriving
     * within that window are ignored.
     */
    private Boolean metaBusy = false;
    private Boolean creatingView = true;
    /**
     * Keeps scheduleBufferingCheck from stacking more than one pending 3-second check.
     */
    private Boolean bufferingCheckPending = false;
    /**
     * Guards the delayed cancel in toggleVideo, so repeated taps post it only once.
     */
    private Boolean videoToggleBusy = false;
    /**
     * Stop flag for the podcast position loop, checked after each one-second sleep.
     */
    private Boolean positionLoopStop = false;
    /**
     * True while the user drags the podcast seek bar, so refreshPodcastPosition leaves the thumb
     * where the finger put it.
     */
    private Boolean userSeeking = false;
    /**
     * podcastSwitching and stationSwitching debounce the prev/next buttons for 1500 ms after each
     * switch, plus any wait before the switch.
     */
    public Boolean podcastSwitching = false;
    public Boolean stationSwitching = false;
    /**
     * Set when a live stream's download ends; the end-of-playback sync then retries the connection
     * instead of stopping.
     */
    private Boolean connectionLost = false;

    /**
     * Counter of stream-open requests, read and bumped only under sessionLock; each
     * StreamOpener.open takes the next value as its id.
     */
    int openRequestCount;
    /**
     * Polling task built in initBass that tracks buffering and stall state; it reposts itself
     * every 50 ms while the channel is neither playing nor stopped.
     */
    Runnable stallTimerTask;
    /**
     * Handler bound to the looper of the thread that builds the fragment; stallTimerTask is always
     * posted through it.
     */
    Handler handler = new Handler();
    Object sessionLock = new Object();
    /**
     * Each lock keeps one background loop single: a loop takes its lock with tryLock and simply
     * exits if another thread already holds it.
     */
    public Lock rotationLock = new ReentrantLock();
    public Lock metadataLock = new ReentrantLock();
    public Lock positionLock = new ReentrantLock();
    public Lock scheduleLock = new ReentrantLock();
    /**
     * Number of consecutive 50 ms buffering polls; past 200 the stream is restarted.
     */
    double stallCount = 0.0;

    /**
     * Receives the cover image load started by applySongInfo and refreshPodcastView. A loaded
     * bitmap goes to updateLogo, while a null bitmap or the single-drawable a callback restore the
     * default logo; b only logs.
     */
    private Target coverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
            Log.d(TAG, "coverUrl 3a");
            if (bitmap != null) {
                Log.d(TAG, "coverUrl 3b");
                updateLogo(bitmap);
            } else {
                updateLogo(null); // use default logo
            }
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            updateLogo(null); // use default logo
            Log.d(TAG, "coverUrl 3c failded " + drawable);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
            Log.d(TAG, "coverUrl 3d");
        }
    };

    /**
     * Turns the news feed response into one ticker line: six leading spaces, then each title
     * followed by "  ||  ". Items "A" and "B" give "      A  ||  B  ||  ".
     */
    private com.android.volley.Response.Listener<String> metadataListener = new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "Get Response " + response);
            JSONObject json = AppUtils.parseJsonObject(response);
            try {
                newsItems.clear();
                newsItems.addAll(NewsItem.fromPlaylistJson(json));
                StringBuilder buffer = new StringBuilder();
                buffer.append("      ");
                for (NewsItem newsItem : newsItems) {
                    buffer.append(newsItem.title);
                    buffer.append("  ||  ");
                }
                newsTextView.setText(buffer.toString());
                // A TextView marquee only scrolls while the view is selected, so selecting it
                // starts the ticker.
                newsTextView.setSelected(true);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    // In order to access our TextView from a different thread we will have to use the UI's thread to process this task
    BASS.SYNCPROC metaSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            // Podcasts only rebuild title and cover from the current podcast, while live streams
            // go through doMeta to read the new tags.
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "MetaSync dometa 3");
                    if (isPodcast()) {
                        refreshPodcastView();
                    } else {
                        doMeta();
                    }
                }
            });
        }
    };

    // StallSync: stream stalled/resumed
    BASS.SYNCPROC stallSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "StallSync mtimer step5a");
            if (data == 0) { // stalled
                Log.d(TAG, "StallSync mtimer step5b");
                // Starts the polling in stallTimerTask, which shows the buffering state and
                // restarts the stream if buffering lasts too long.
                handler.postDelayed(stallTimerTask, 100L);
            }
        }
    };

    // DownloadSync: the download of the stream has ended
    BASS.SYNCPROC downloadSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            // A zero data value marks the end of the download. Live streams are reopened via
            // startPlayService, and connectionLost is set so endSyncProc retries rather than
            // stopping; podcasts are left to end normally.
            if (data == 0) {
                Log.d(TAG, "DownloadSync mtimer step7b");
                if (!isPodcast()) {
                    startPlayService();
                    connectionLost = true;
                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost " + String.valueOf(connectionLost));
                }
            }
        }
    };

    /**
     * Retry loop for a lost live connection. While the buffering spinner is still visible, it
     * rechecks connectivity every 1500 ms and reopens via startPlayService once online; if the
     * spinner is gone, nothing is retried and the flag is cleared.
     */
    private Runnable endSyncRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "EndSync mtimer step6d");
            if (loadingProgress.getVisibility() == View.VISIBLE) {
                connectionLost = !AppUtils.isOnline(getContext());
                Log.d(TAG, "EndSync mtimer step6d connectionLost " + String.valueOf(connectionLost));
                if (connectionLost) {
                    Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + String.valueOf(connectionLost));
                    new Handler().postDelayed(endSyncRunnable, 1500L);
                } else {
                    Log.d(TAG, "EndSync mtimer step6d2 connectionLost " + String.valueOf(connectionLost));
                    startPlayService();
                }
            } else {
                connectionLost = false;
            }
        }
    };

    // EndSync: playback ended
    BASS.SYNCPROC endSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "EndSync mtimer step6");
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A finished podcast advances to the next episode with forced play, wrapping
                    // to the first after the last.
                    if (isPodcast()) {
                        Log.d(TAG, "EndSync mtimer step6a");
                        // move to the next podcast
                        changePodcast(1, true);
                    } else {
                        Log.d(TAG, "EndSync mtimer step6b");
                        // connectionLost comes from downloadSyncProc. It is cleared here and the
                        // spinner is shown, because endSyncRunnable only retries while the spinner
                        // is visible.
                        if (connectionLost) {
                            Log.d(TAG, "EndSync mtimer step6c");
                            connectionLost = false;
                            showBuffering(false);
                            // retry the connection
                            new Handler().postDelayed(endSyncRunnable, 500L);
                        } else {
                            Log.d(TAG, "EndSync mtimer step6e");
                            // A live stream that ended without a lost download is stopped
                            // outright.
                            stopPlayback();
                        }
                    }
                }
            });
        }
    };

    // download buffer handling
    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        }
    };

    // Setup AudioFocus Listener
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            // Both loss kinds go through onPlayPauseClick, which pauses a podcast or stops a live
            // stream, only when BASS reports playing. The state is remembered so AUDIOFOCUS_GAIN
            // can resume it.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    focusPlayingState = BASS.BASS_ChannelIsActive(getStreamHandle());
                    if (focusPlayingState == BASS.BASS_ACTIVE_PLAYING) {
                        onPlayPauseClick();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    focusPlayingState = BASS.BASS_ChannelIsActive(getStreamHandle());
                    if (focusPlayingState == BASS.BASS_ACTIVE_PLAYING) {
                        onPlayPauseClick();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    focusPlayingState = BASS.BASS_ChannelIsActive(getStreamHandle());
                    if (focusPlayingState == BASS.BASS_ACTIVE_PLAYING) {
                        // Ducking drops the music stream to volume 1 and saves the old value, so
                        // volume 8 becomes 1 and is restored to 8 on gain. At 1 or 0 there is
                        // nothing to lower, duckedVolume stays null and nothing is restored.
                        int curVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (curVolume > 1) {
                            duckedVolume = curVolume;
                            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    final int playerState = BASS.BASS_ChannelIsActive(getStreamHandle());
                    // Resumes only if playback was running when focus was lost and is now stopped
                    // or paused, so a stream the user had stopped is not restarted.
                    if (focusPlayingState == BASS.BASS_ACTIVE_PLAYING &&
                            (playerState == BASS.BASS_ACTIVE_STOPPED || playerState == BASS.BASS_ACTIVE_PAUSED)) {
                        onPlayPauseClick();
                    }
                    // unduck volume if ducked
                    if (duckedVolume != null) {
                        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, duckedVolume, 0);
                        duckedVolume = null;
                    }
                    break;
                default:
                    Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
                    break;
            }
        }
    };

    /**
     * Receives the song lookup requested by volleyGetSongInfo; parsing and cover loading happen in
     * applySongInfo.
     */
    private com.android.volley.Response.Listener<JSONObject> songInfoListener = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            applySongInfo(response);
        }
    };

    /**
     * On a failed lookup the song is cleared, so the station defaults and the default logo are
     * shown.
     */
    private com.android.volley.Response.ErrorListener songInfoError = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                Log.d(TAG, PlayFragment.this.getString(R.string.connection_error_msg) + " " + error.toString());
                currentSong = null;
                refreshNowPlaying();
                updateLogo(null);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Receives the metadata provider response polled by startMetadataProviderMonitoring. It arms
     * the 3-second buffering check for stations that show metadata, then applies the song like a
     * normal lookup.
     */
    private com.android.volley.Response.Listener<JSONObject> providerListener = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                if (currentStation != null && currentStation.showMetadata) {
                    scheduleBufferingCheck();
                }
                applySongInfo(response);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Cuts the text after shortUrl":" (11 characters) up to the next "}, then strips backslashes,
     * so {"shortUrl":"ab\/cd"} shares ab/cd. Any exception from unexpected text is logged and
     * nothing is shared.
     */
    private com.android.volley.Response.Listener<String> shareUrlListener = new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Log.d(TAG, "Get Response " + response.toString());
                int start = response.indexOf("shortUrl\":\"") + 11;
                String shareBody = response.substring(start, response.indexOf("\"}", start)).replaceAll("\\\\", "");
                Log.d(TAG, "shareBody " + shareBody);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                PlayFragment.this.startActivity(Intent.createChooser(intent, PlayFragment.this.getString(R.string.share_msg)));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Shared error handler for the news, shortener, schedule and provider requests; it only logs.
     */
    private com.android.volley.Response.ErrorListener genericErrorListener = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                Log.d(TAG, PlayFragment.this.getString(R.string.connection_error_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Replaces the whole schedule with the parsed map, then starts the refresh loop, which returns
     * at once unless a video station is showing.
     */
    private com.android.volley.Response.Listener<JSONObject> scheduleListener = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                scheduleByDay.clear();
                scheduleByDay.putAll(PlanningItem.parse(response));
                startScheduleLoop();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    public PlayFragment() {
        new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d(TAG, "Get Response " + response.toString());
                    int start = response.indexOf("shortUrl\":\"") + 11;
                    String shareBody = response.substring(start, response.indexOf("\"}", start)).replaceAll("\\\\", "");
                    Log.d(TAG, "shareBody " + shareBody);
                    String shareText = null;
                    if (currentSong != null && currentSong.hasShareLink && !currentSong.title.equals("")
                            && !currentSong.title.equals(defaultTitle) && !currentSong.artist.equals("")
                            && !currentSong.artist.equals(defaultArtist)) {
                        shareText = PlayFragment.this.getString(R.string.share_body, currentSong.title, currentSong.artist,
                                defaultArtist);
                    } else if (!defaultArtist.equals("") && !defaultArtist.equals("null")) {
                        shareText = PlayFragment.this.getString(R.string.share_msg_1) + " " + defaultArtist;
                    }
                    Bitmap bitmap;
                    if (customCover != null) {
                        bitmap = customCover;
                    } else {
                        bitmap = defaultLogo;
                    }
                    com.facebook.share.model.SharePhotoContent.Builder builder = new com.facebook.share.model.SharePhotoContent.Builder();
                    if (shareText != null) {
                        com.facebook.share.model.ShareHashtag.Builder shareContentBuilder = new com.facebook.share.model.ShareHashtag.Builder();
                        shareContentBuilder.setHashtag(shareText + "\n" + shareBody);
                        builder.setShareHashtag(shareContentBuilder.build());
                    }
                    if (bitmap != null) {
                        com.facebook.share.model.SharePhoto.Builder photoBuilder = new com.facebook.share.model.SharePhoto.Builder();
                        photoBuilder.setBitmap(bitmap);
                        builder.addPhoto(photoBuilder.build());
                    }
                    if (shareText != null || bitmap != null) {
                        new com.facebook.share.widget.ShareDialog(PlayFragment.this.getActivity())
                                .show(builder.build(), com.facebook.share.widget.ShareDialog.Mode.AUTOMATIC);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
    }

    /**
     * Puts the app's video placeholder image into the video card; showVideoStopped calls it
     * whenever video stops.
     */
    private void showVideoPlaceholder() {
        Bitmap bitmap = RadioTelveniaApplication.getRadioResult().getVideoPlaceholder();
        AppCompatImageView videoView = (AppCompatImageView) rootView.findViewById(R.id.play_video_card_imageview);
        videoView.setImageBitmap(bitmap);
    }

    /**
     * Three seconds after the first call, refreshes the now-playing texts if the artist line still
     * holds the buffering_check text, so a stale buffering message gives way to song or station
     * names. Later calls while a check is pending do nothing.
     */
    private void scheduleBufferingCheck() {
        if (!bufferingCheckPending) {
            bufferingCheckPending = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (artistText.getText().toString().contains(getString(R.string.buffering_check))) {
                            refreshNowPlaying();
                        }
                    } finally {
                        bufferingCheckPending = false;
                    }
                }
            }, 3000L);
        }
    }

    /**
     * Resizes for tablets only, and is skipped when the checkTabletVideoPlayerGraphic feature is
     * on; it runs on resume and on configuration change.
     */
    private void adjustTabletVideoPlayer() {
        if (host.isTablet()) {
            if (host.isFeatureEnabled("checkTabletVideoPlayerGraphic")) {
                return;
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int logoSize = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                logoView.getLayoutParams().height = logoSize;
                logoView.getLayoutParams().width = logoSize;
                // In landscape the video width is 75% of the pixel value of the smallest screen
                // width; if that value is 1200, the card becomes 900 wide.
                videoCard.getLayoutParams().width = (int) (AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                videoProgressCard.getLayoutParams().width = (int) (AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                // The height keeps a 16:9 frame (0.5625 is 9/16) of the card's current laid-out
                // width, so 900 px wide gives 506 px. getWidth reads the last layout, not the
                // width just assigned.
                videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
            } else {
                int logoSize = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
                logoView.getLayoutParams().height = logoSize;
                logoView.getLayoutParams().width = logoSize;
                // In portrait the width is the smallest screen width minus 32 dp, leaving a
                // margin.
                videoCard.getLayoutParams().width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
                videoProgressCard.getLayoutParams().width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
                videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
            }
        }
    }

    /**
     * Removes the playback notification using id 527, the same id PlayService passes to
     * startForeground.
     */
    public static void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) MainActivity.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Integer.valueOf("527"));
    }

    /**
     * With no real song (a title or artist that is empty or equal to the station defaults), shares
     * the station name and site URL. A song with a share link is shortened first and shared from
     * shareUrlListener; any other song shares the station text. Nothing is shared when
     * defaultArtist is empty or "null".
     */
    private void shareSong() {
        if (currentSong == null || currentSong.title.equals("")
                || (currentSong.title.equals(defaultTitle))
                || currentSong.artist.equals("")
                || (currentSong.artist.equals(defaultArtist))) {
            if (!defaultArtist.equals("") && !defaultArtist.equals("null")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String shareBody = this.getString(R.string.share_msg_1) + " " + defaultArtist;
                intent.putExtra(Intent.EXTRA_TEXT, shareBody + "\n" + RadioTelveniaApplication.getRadioResult().shareInfo.siteUrl);
                startActivity(Intent.createChooser(intent, getString(R.string.share_msg)));
            }
        } else if (currentSong.hasShareLink) {
            String longUrl = RadioApi.getShareLongUrl("527", currentSong.artist, currentSong.title, currentSong.coverUrl);
            // The long URL is Base64-encoded before it goes into the shortener request URL.
            longUrl = Base64.encodeToString(longUrl.getBytes(), Base64.DEFAULT);
            volleyGetShortenerLink(longUrl, shareUrlListener);
        } else if (!defaultArtist.equals("") && !defaultArtist.equals("null")) {
            String message = getString(R.string.share_msg_1) + " " + defaultArtist;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message + "\n" + RadioTelveniaApplication.getRadioResult().shareInfo.siteUrl);
            startActivity(Intent.createChooser(intent, getString(R.string.share_msg)));
        }
    }

    /**
     * Builds share_msg_4 plus the station name, followed by the store URL if set, else the site
     * URL, else nothing.
     */
    private void shareVideo() {
        if (!defaultArtist.equals("") && !defaultArtist.equals("null")) {
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.share_msg_4));
            message.append(" ");
            message.append(defaultArtist);
            if (!RadioTelveniaApplication.getRadioResult().shareInfo.storeUrl.equals("")) {
                message.append("\n");
                message.append(RadioTelveniaApplication.getRadioResult().shareInfo.storeUrl);
            } else if (!RadioTelveniaApplication.getRadioResult().shareInfo.siteUrl.equals("")) {
                message.append("\n");
                message.append(RadioTelveniaApplication.getRadioResult().shareInfo.siteUrl);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message.toString());
            startActivity(Intent.createChooser(intent, getString(R.string.share_msg)));
        }
    }

    public static int getStreamHandle() {
        return streamHandle;
    }

    /**
     * Finds the programme running now by comparing zero-padded "HH:mm" strings, which sort like
     * times: at "14:05", an item from "14:00" to "15:00" matches. Both ends are inclusive, so at a
     * shared boundary the earlier item in the list wins. Returns null when the schedule is empty
     * or nothing matches.
     */
    private PlanningItem getCurrentPlanning() {
        if (!scheduleByDay.isEmpty()) {
            List<PlanningItem> today = scheduleByDay.get(getWeekDay());
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ITALY);
            String currentTime = sdf.format(Calendar.getInstance().getTime());
            for (PlanningItem item : today) {
                String startTime = item.startTime;
                String endTime = item.endTime;
                if (currentTime.compareTo(startTime) >= 0 && currentTime.compareTo(endTime) <= 0) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Maps Calendar's day to the schedule keys; Monday is the initial value, so it needs no case.
     */
    public static String getWeekDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String weekDay = "mon";
        switch (day) {
            case Calendar.SUNDAY:
                weekDay = "sun";
                break;
            case Calendar.TUESDAY:
                weekDay = "tue";
                break;
            case Calendar.WEDNESDAY:
                weekDay = "wed";
                break;
            case Calendar.THURSDAY:
                weekDay = "thu";
                break;
            case Calendar.FRIDAY:
                weekDay = "fri";
                break;
            case Calendar.SATURDAY:
                weekDay = "sat";
                break;
        }
        return weekDay;
    }

    /**
     * Podcasts take the app name, app logo and podcast URL. The second branch applies when a
     * refresh is pending and the app has audio, or whenever the default station is live audio. It
     * seeds currentStation with the default station on first use and reloads texts and logo while
     * needsRefresh is set. Anything else, such as a video default, goes through selectStation.
     */
    private void initStationView() {
        AppConfig radio = RadioTelveniaApplication.getRadioResult();
        if (isPodcast()) {
            currentStation = null;
            videoStation = null;
            setScheduleUpdating(false);
            defaultTitle = radio.getChannelName();
            defaultArtist = getString(R.string.podcast);
            metadataUrl = RadioTelveniaApplication.currentStation.audioUrl;
            defaultLogo = radio.getLogo();
            stationLogoBitmap = radio.getLogo();
            logoDrawable = new BitmapDrawable(getResources(), defaultLogo);
            if (host.appIsInPause()) {
                Log.d(TAG, "onCreateView3");
                onResume();
            }
        } else if (needsRefresh && radio.hasAudio() || radio.getDefaultStation().type.equals("AudioLive")) {
            if (currentStation == null) {
                currentStation = radio.getDefaultStation();
                needsRefresh = true;
            }
            if (needsRefresh) {
                needsRefresh = false;
                defaultTitle = currentStation.title;
                if (!currentStation.name.equals("null")) {
                    defaultArtist = currentStation.name;
                }
                metadataUrl = currentStation.streamUrl;
                defaultLogo = currentStation.getLogo();
                stationLogoBitmap = currentStation.getLogo();
                logoDrawable = new BitmapDrawable(getResources(), defaultLogo);
                logoView.setImageDrawable(logoDrawable);
                refreshNowPlaying();
            }
            if (!currentStation.showMetadata) {
                favoriteButton.setVisibility(View.INVISIBLE);
            }
            // A news URL shows the ticker and, on phones, shrinks the logo by 28 dp to make room,
            // then fetches the feed.
            if (!currentStation.newsUrl.equals("")) {
                newsLayout.setVisibility(View.VISIBLE);
                if (!host.isTablet()) {
                    resizeLogoForNews(AppUtils.dpToPx(getContext(), 28));
                }
                volleyGetNews(currentStation);
            } else {
                newsLayout.setVisibility(View.GONE);
            }
        } else {
            selectStation(radio.getDefaultStation());
        }
    }

    /**
     * Stops the current episode, then after delay moves podcastIndex by direction with wrap-around
     * and asks host to reload the player. With 5 episodes, 4 + 1 gives 0 and 0 - 1 gives 4.
     * resumeAfterPause is read before stopping, because stopping changes the BASS state it depends
     * on.
     */
    private void changePodcastDelayed(final int direction, boolean forcePlay, long delay) {
        if (PodcastDetailsFragment.podcastList != null) {
            resumeAfterPause = forcePlay || BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING;
            stopPlayback();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PodcastDetailsFragment.podcastIndex = PodcastDetailsFragment.podcastIndex + direction;
                    if (PodcastDetailsFragment.podcastIndex > PodcastDetailsFragment.podcastList.size() - 1) {
                        PodcastDetailsFragment.podcastIndex = 0;
                    } else if (PodcastDetailsFragment.podcastIndex < 0) {
                        PodcastDetailsFragment.podcastIndex = PodcastDetailsFragment.podcastList.size() - 1;
                    }
                    Log.d(TAG, "sPodcastIndex " + PodcastDetailsFragment.podcastIndex);
                    RadioTelveniaApplication.currentStation = PodcastDetailsFragment.podcastList.get(PodcastDetailsFragment.podcastIndex);
                    host.reloadPlayer();
                }
            }, delay);
        }
    }

    /**
     * A video station stops audio (removing its notification) and any earlier video, switches the
     * layout and schedule to video, and blurs the logo into the background. When play is true it
     * also builds a VideoView whose listeners drive the buffering and playing states. A different
     * audio station is stored with needsRefresh set, everything is stopped and host reloads the
     * player; the same audio station does nothing.
     */
    private void playStation(AppConfig2 station, final Boolean play) {
        if (station.type.equals("VideoLive")) {
            stopPlayback(true);
            stopVideo();
            setScheduleUpdating(true);
            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoProgressBar.setVisibility(View.VISIBLE);
            // The progress card keeps a 16:9 shape: its height is 9/16 of its current width.
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
            videoCard.setVisibility(View.INVISIBLE);
            refreshVideoVolumeGraphic();
            currentStation = null;
            videoStation = station;
            loadSchedule();
            if (stationLogoBitmap == null) {
                stationLogoBitmap = RadioTelveniaApplication.getRadioResult().getLogo();
            }
            try {
                jp.wasabeef.blurry.Blurry.Composer blurBuilder = jp.wasabeef.blurry.Blurry.with(getActivity());
                blurBuilder.radius(placeholderSize.intValue());
                blurBuilder.sampling(logoBorder);
                blurBuilder.async();
                blurBuilder.from(stationLogoBitmap).into(logoBackground);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            defaultArtist = videoStation.name;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainTitle.setText(defaultArtist);
                }
            }, 50L);
            // Without play, only the stopped state and placeholder are shown, and no VideoView is
            // created.
            if (!play) {
                showVideoStopped();
                return;
            }
            String url = station.streamUrl;
            LinearLayout videoViewLayout = (LinearLayout) rootView.findViewById(R.id.play_video_view);
            Log.d(TAG, "mVideoView step4a " + PlayVideoActivity.getSavedPlaying());
            // A non-null playing state from PlayVideoActivity drops its VideoView, so a new one is
            // built and attached here.
            if (PlayVideoActivity.getSavedPlaying() != null) {
                Log.d(TAG, "mVideoView step4b " + PlayVideoActivity.getSavedPlaying());
                PlayVideoActivity.videoView = null;
            }
            if (PlayVideoActivity.videoView == null) {
                PlayVideoActivity.videoView = new VideoView(getContext()) {
                    @Override
                    public boolean canPause() {
                        return true;
                    }

                    @Override
                    public void setVideoURI(Uri uri) {
                        super.setVideoURI(uri);
                        try {
                            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            trustStore.load(null, null);
                            PinnedSslClient sslClient = new PinnedSslClient(trustStore);
                            sslClient.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                            sslClient.init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            // The layout holds only the current VideoView.
            videoViewLayout.removeAllViews();
            videoViewLayout.addView(PlayVideoActivity.videoView);
            // An error shows a dialog, adding the connection hint when offline, stops the video
            // and clears videoPaused; returning true marks the error as handled.
            PlayVideoActivity.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    Log.d(TAG, "mVideoView onError ");
                    String error = getString(R.string.cant_play_error_msg) + "\n\n";
                    error += !AppUtils.isOnline(getContext()) ? getString(R.string.splash_dialog_check_connection_msg) : "";
                    showError(error);
                    stopVideo();
                    videoPaused = false;
                    return true;
                }
            });
            PlayVideoActivity.videoView.setVideoURI(Uri.parse(url));
            // The prepared player is kept in mediaPlayer, so that stopVideo and toggleVideo can
            // stop and release it.
            PlayVideoActivity.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mediaPlayer = player;
                    if (play) {
                        videoPaused = false;
                        showVideoBuffering();
                        player.start();
                    } else {
                        showVideoStopped();
                    }
                }
            });
            PlayVideoActivity.videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer player, int what, int extra) {
                    // Rendering start and the buffering codes switch between the playing and buffering
                    // states. Video not playing reconnects when online or shows the offline error, and the
                    // remaining codes are only logged. Returning false leaves default handling in
                    // place.
                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                        showVideoPlaying();
                    }
                    if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                        showVideoBuffering();
                    }
                    if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                        showVideoPlaying();
                    }
                    if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                        if (!AppUtils.isOnline(getContext())) {
                            String error = getString(R.string.cant_play_error_msg) + "\n\n"
                                    + getString(R.string.splash_dialog_check_connection_msg);
                            showError(error);
                            stopVideo();
                        } else {
                            stopVideo();
                            playVideo();
                        }
                    }
                    if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                    }
                    if (MediaPlayer.MEDIA_ERROR_IO == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_IO");
                    }
                    if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                    }
                    if (MediaPlayer.MEDIA_ERROR_MALFORMED == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                    }
                    return false;
                }
            });
        } else if (!station.equals(currentStation)) {
            setScheduleUpdating(false);
            videoLayout.setVisibility(View.INVISIBLE);
            audioLayout.setVisibility(View.VISIBLE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoProgressBar.setVisibility(View.VISIBLE);
            videoCard.setVisibility(View.INVISIBLE);
            currentStation = station;
            currentSong = null;
            customCover = null;
            videoStation = null;
            needsRefresh = true;
            // Read before the stops below, since they change the states it checks; after the
            // reload, onResume or autoPlayCheck use it to start playback (also when play asks).
            resumeAfterPause = play || BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING || isVideoPlaying();
            stopVideo();
            stopPlayback();
            host.reloadPlayer();
        }
    }

    /**
     * Requests a short link built by RadioApi and hands the response body to responseListener;
     * errors are only logged.
     */
    private void volleyGetShortenerLink(String longUrl, com.android.volley.Response.Listener<String> responseListener) {
        String url = RadioApi.getShortenerUrl(longUrl);
        Log.d(TAG, "volleyGetShortenerLink GetUrl " + url);
        RadioTelveniaApplication.requestString(url, responseListener, genericErrorListener);
    }

    /**
     * Skips the lookup when artist and title match currentSong, so repeated syncs for the same
     * track make no request. Otherwise it shows the looking-for text until the answer arrives.
     */
    private void volleyGetSongInfo(String artist, String title) {
        if (currentSong != null
                && artist.equals(currentSong.artist) && title.equals(currentSong.title)) {
            Log.d(TAG, "volleyGetSongInfo song doesn't change");
            return;
        }
        titleText.setText(R.string.buffering_msg_looking_for);
        playbarTitle.setText(R.string.buffering_msg_looking_for);
        String url = RadioApi.getSongInfoUrl(artist, title);
        Log.d(TAG, "volleyGetSongInfo GetUrl " + url);
        RadioTelveniaApplication.requestJson(url, songInfoListener, songInfoError);
    }

    /**
     * Parses the song, telling Song.parseSong whether the station uses a metadata provider. A
     * usable cover URL on a station that shows covers starts an image load into coverTarget and
     * returns, so the logo changes later. Every other case, including parse errors, falls back to
     * the default logo at once.
     */
    private void applySongInfo(JSONObject response) {
        try {
            currentSong = Song.parseSong(response, !currentStation.metadataProviderUrl.equals(""));
            if (currentSong != null) {
                final String url = currentSong.coverUrl;
                Log.d(TAG, "coverUrl song " + currentSong);
                Log.d(TAG, "coverUrl 1 " + url);
                if (!url.equals("null") && !url.equals("") && currentStation.showCover) {
                    Log.d(TAG, "coverUrl 2");
                    com.squareup.picasso.RequestCreator requestCreator = com.squareup.picasso.Picasso.with(getContext()).load(url);
                    requestCreator.transform(AppUtils.createResizeTransformation());
                    requestCreator.into(coverTarget);
                    return;
                } else {
                    Log.d(TAG, "no coverUrl 1");
                }
            } else {
                Log.d(TAG, "no coverUrl 2");
            }
            updateLogo(null); // use default logo
        } catch (NullPointerException | JSONException e) {
            Log.e(TAG, e.toString());
            Log.d(TAG, "no coverUrl 4");
            currentSong = null;
            updateLogo(null);
        }
    }

    /**
     * Podcast mode means the shared current podcast is non-null; clearPodcast ends it.
     */
    public static Boolean isPodcast() {
        return RadioTelveniaApplication.currentStation != null;
    }

    public static Boolean isScheduleUpdating() {
        return scheduleUpdating;
    }

    private void volleyGetNews(AppConfig2 station) {
        if (station != null && station.newsUrl != null) {
            Log.d(TAG, "GetUrl " + station.newsUrl);
            RadioTelveniaApplication.requestString(station.newsUrl, metadataListener, genericErrorListener);
        }
    }

    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    private void showPodcastList() {
        // without a song attached the podcast list is opened in the menu tab
        if (RadioTelveniaApplication.currentStation.song == null) {
            host.selectTab(MainActivity.menuTabIndex);
            MenuWrapperFragment menuWrapper = (MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex);
            androidx.fragment.app.FragmentTransaction ft = menuWrapper.getChildFragmentManager().beginTransaction();
            ft.replace(R.id.menu_wrapper_anchor, PodcastListFragment2.newInstanceFromList(PodcastDetailsFragment.podcastList), PodcastListFragment2.TAG);
            ft.addToBackStack(PodcastListFragment2.TAG);
            ft.commit();
        } else {
            host.selectTab(MainActivity.podcastTabIndex);
        }
    }

    public static void setScheduleUpdating(Boolean updating) {
        scheduleUpdating = updating;
    }

    private void onVolumeButtonClick() {
        toggleVolumeSeekBar(true);
    }

    /**
     * Shows the snackbar with the app icon beside the text. Its action opens the settings tab and
     * selects page 0, logging instead if that fragment is missing.
     */
    private void showFavoritesSnackbar(Boolean favoritesAdded) {
        Snackbar snackbar = Snackbar
                .make(rootView, favoritesAdded ? R.string.added_favorites_snack_msg : R.string.removed_favorites_snack_msg, Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        snackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.selectTab(MainActivity.accountTabIndex);
                try {
                    SettingsFragment settingsFragment = (SettingsFragment) host.getFragment(MainActivity.accountTabIndex);
                    settingsFragment.selectPage(0);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
        snackbar.show();
    }

    /**
     * Writes artist and title to both the play screen and the playbar on the main looper, so it
     * may be called from any thread; missing song fields fall back to the defaults. Marquee
     * selection is cleared here and set again by the marquee thread, and the heart icon follows
     * the song's favorite state.
     */
    final void refreshNowPlaying() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String stationTitle = null;
                String stationArtist = null;
                if (currentSong != null) {
                    try {
                        stationArtist = currentSong.artist;
                        stationTitle = currentSong.title;
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                if (stationArtist == null) {
                    stationArtist = defaultArtist;
                }
                if (stationTitle == null) {
                    stationTitle = defaultTitle;
                }
                artistText.setText(stationArtist);
                playbarArtist.setText(stationArtist);
                titleText.setText(stationTitle);
                playbarTitle.setText(stationTitle);
                artistText.setSelected(false);
                titleText.setSelected(false);
                playbarArtist.setSelected(false);
                playbarTitle.setSelected(false);
                if (currentSong != null && currentSong.isFavorite()) {
                    favoriteButton.setImageResource(R.drawable.ic_ms_heart_filled);
                } else {
                    favoriteButton.setImageResource(R.drawable.ic_ms_heart);
                }
                host.refreshPlaybackState();
            }
        });
    }

    /**
     * Reuses a loaded schedule for 900000 ms of uptime unless forceReset is set. If it was fetched
     * at 1000000 ms, calls up to 1900000 ms only restart the loop. Otherwise it stamps the time
     * and requests the video station's schedule when that has a real URL.
     */
    private void volleyGetSchedule(Boolean forceReset) {
        long currentTime = SystemClock.uptimeMillis();
        if (!scheduleByDay.isEmpty() && !forceReset) {
            if (lastMetaUpdateTime != null && currentTime <= lastMetaUpdateTime + 900000L) {
                startScheduleLoop();
                return;
            }
        }
        lastMetaUpdateTime = currentTime;
        if (videoStation != null) {
            String url = videoStation.scheduleUrl;
            if (url != null && !url.equals("") && !url.equals("null")) {
                Log.d(TAG, "GetUrl " + url);
                RadioTelveniaApplication.requestJson(url, scheduleListener, genericErrorListener);
            }
        }
    }

    /**
     * Podcasts carry no stream metadata, so the song is rebuilt from the current podcast, with the
     * podcast label as artist and the episode title. Its cover, when present, loads into
     * coverTarget like a song cover.
     */
    private void refreshPodcastView() {
        Log.d(TAG, "refreshPodcastView1");
        if (isPodcast()) {
            currentSong = Song.SongBuilder.of(getString(R.string.podcast), RadioTelveniaApplication.currentStation.title)
                    .setCoverUrl(RadioTelveniaApplication.currentStation.imageUrl).build();
            if (currentSong == null || currentSong.coverUrl.equals("") || currentSong.coverUrl.equals("null")) {
                updateLogo(null);
            } else {
                Log.d(TAG, "refreshPodcastView2");
                com.squareup.picasso.RequestCreator requestCreator = com.squareup.picasso.Picasso.with(getContext()).load(currentSong.coverUrl);
                requestCreator.transform(AppUtils.createResizeTransformation());
                requestCreator.into(coverTarget);
            }
        }
    }

    /**
     * Requests lasting music-stream focus for audioFocusListener. The result is only logged;
     * playback goes ahead either way.
     */
    private int requestAudioFocus() {
        int audioFocusRequestStatus = MainActivity.audioManager.requestAudioFocus(audioFocusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        if (audioFocusRequestStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST GRANTED");
        } else {
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED " + audioFocusRequestStatus);
        }
        return audioFocusRequestStatus;
    }

    /**
     * Mode 1 comes from initBass and starts the default live station when host allows autoplay
     * outside car mode. Mode 2 comes from view creation and restarts playback kept in
     * resumeAfterPause while the app is paused. Both wait 250 ms and start only if BASS reports
     * stopped or paused, so a stream already running is not toggled off.
     */
    private void autoPlayCheck(int mode) {
        if (mode == 1 && host.shouldAutoPlay() && !MyAndroidAutoMusicService.isCarMode(getContext()) && RadioTelveniaApplication.getRadioResult().getDefaultStation().type.equals("AudioLive")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int playerState = BASS.BASS_ChannelIsActive(streamHandle);
                    if (playerState == BASS.BASS_ACTIVE_STOPPED || playerState == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "autoPlayCheck");
                        onPlayPauseClick();
                    }
                }
            }, 250);
        } else if (mode == 2 && resumeAfterPause && host.appIsInPause()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int playerState = BASS.BASS_ChannelIsActive(streamHandle);
                    if (playerState == BASS.BASS_ACTIVE_STOPPED || playerState == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "autoPlayCheck");
                        onPlayPauseClick();
                    }
                }
            }, 250);
        }
    }

    /**
     * Leaves podcast mode by clearing the shared podcast, list, index and song.
     */
    private void clearPodcast() {
        RadioTelveniaApplication.currentStation = null;
        PodcastDetailsFragment.podcastList = null;
        PodcastDetailsFragment.podcastIndex = null;
        currentSong = null;
    }

    /**
     * Moves through the audio-only channel list with wrap-around: with 3 channels at index 2, +1
     * gives 0. Nothing happens in podcast mode, for a non-live station, or with a single channel.
     */
    private void changeAudioStation(int direction) {
        if (!isPodcast() && currentStation.type.equals("AudioLive")) {
            ArrayList<AppConfig2> availableStations = RadioTelveniaApplication.getRadioResult().getAudioChannels();
            int avalaibleStationsNumber = availableStations.size();
            if (avalaibleStationsNumber > 1) {
                for (int i = 0; i < availableStations.size(); i++) {
                    if (currentStation.equals(availableStations.get(i))) {
                        int nextIndex;
                        if (direction > 0) {
                            nextIndex = i + direction;
                            if (nextIndex > availableStations.size() - 1) {
                                nextIndex = 0;
                            }
                        } else {
                            nextIndex = i + direction;
                            if (nextIndex < 0) {
                                nextIndex = availableStations.size() - 1;
                            }
                        }
                        AppConfig2 newStation = availableStations.get(nextIndex);
                        selectStation(newStation);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only the white theme recolours controls, using the activity's surface colour; other themes
     * keep the layout colours.
     */
    private void applyPlayerStyle() {
        if (RadioTelveniaApplication.getRadioResult().getPlayer().playerTheme.equals("white")) {
            overlayText.setBackgroundResource(R.color.transparent_white);
            // set audio layout elements style
            shareButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            artistText.setTextColor(MainActivity.surfaceColor);
            titleText.setTextColor(MainActivity.surfaceColor);
            volumeSeekBar.getProgressDrawable().setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            favoriteButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            prevButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            nextButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            playPauseButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            volumeButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            // set podcast layout elements style
            podcastListButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            podcastSeekBar.getProgressDrawable().setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            podcastPrevButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            podcastNextButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            podcastPlayPauseButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            podcastTimerPos.setTextColor(MainActivity.surfaceColor);
            podcastTimerLength.setTextColor(MainActivity.surfaceColor);
            // set video layout elements style
            videoShareButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            videoPlayPauseButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            videoPrevButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            videoNextButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            fullscreenButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            videoVolumeButton.setColorFilter(MainActivity.surfaceColor, PorterDuff.Mode.SRC_IN);
            videoTitleText.setTextColor(MainActivity.surfaceColor);
            videoDateRange.setTextColor(MainActivity.surfaceColor);
        }
    }

    /**
     * Uses the same wrap-around as changeAudioStation but over all channels, matching either the
     * audio or the video station, so prev/next can move between audio and video channels.
     */
    private void changeStation(int direction) {
        if (!isPodcast()) {
            ArrayList<AppConfig2> availableStations = RadioTelveniaApplication.getRadioResult().getStations();
            int avalaibleStationsNumber = availableStations.size();
            if (avalaibleStationsNumber > 1) {
                for (int i = 0; i < availableStations.size(); i++) {
                    if (currentStation != null && currentStation.equals(availableStations.get(i))
                            || videoStation != null && videoStation.equals(availableStations.get(i))) {
                        int nextIndex;
                        if (direction > 0) {
                            nextIndex = i + direction;
                            if (nextIndex > availableStations.size() - 1) {
                                nextIndex = 0;
                            }
                        } else {
                            nextIndex = i + direction;
                            if (nextIndex < 0) {
                                nextIndex = availableStations.size() - 1;
                            }
                        }
                        AppConfig2 newStation = availableStations.get(nextIndex);
                        selectStation(newStation);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts at most one marquee thread. After 10 s it selects the four text views so long texts
     * scroll, and every 30 s it clears the selection and sets it again on the next pass. It ends
     * when marqueeRunning goes false or a sleep is interrupted.
     */
    private void startMarquee() {
        artistText.setSelected(false);
        titleText.setSelected(false);

        playbarArtist.setSelected(false);
        playbarTitle.setSelected(false);

        if (!marqueeRunning) {
            marqueeRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                        marqueeRunning = false;
                        return;
                    }
                    while (true) {
                        if (!marqueeRunning) {
                            return;
                        }
                        Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                artistText.setSelected(true);
                                titleText.setSelected(true);
                                playbarArtist.setSelected(true);
                                playbarTitle.setSelected(true);
                            }
                        });
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                            marqueeRunning = false;
                            return;
                        }
                        try {
                            Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistText.setSelected(false);
                                    titleText.setSelected(false);

                                    playbarArtist.setSelected(false);
                                    playbarTitle.setSelected(false);
                                }
                            });
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                            marqueeRunning = false;
                            return;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Refreshes the programme title now and every 10 s on a background thread while a video
     * station is showing; tryLock keeps a single loop alive however often this is called.
     */
    private void startScheduleLoop() {
        if (!isScheduleUpdating()) {
            return;
        }
        Runnable schedule = new Runnable() {
            @Override
            public void run() {
                if (scheduleLock.tryLock()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshSchedule();
                            }
                        });
                        do {
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshSchedule();
                                }
                            });
                        } while (isScheduleUpdating());
                    } finally {
                        scheduleLock.unlock();
                    }
                }
            }
        };
        Thread thread = new Thread(schedule);
        thread.start();
    }

    /**
     * Leaves the previous title in place when no programme matches the current time.
     */
    private void refreshSchedule() {
        PlanningItem planning = getCurrentPlanning();
        if (planning != null) {
            videoTitleText.setText(planning.title);
            videoDateRange.setText(getString(R.string.video_planning_date_range, planning.startTime, planning.endTime));
        }
    }

    /**
     * The seek bar range is in whole seconds: a 3725-second episode shows "1:02:05" with max 3725,
     * while an unknown or zero length shows "--:--".
     */
    private void refreshPodcastLength() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long lengthBytes = BASS.BASS_ChannelGetLength(streamHandle, BASS.BASS_POS_BYTE);
                long lengthSeconds = (long) BASS.BASS_ChannelBytes2Seconds(streamHandle, lengthBytes);
                final String length = (lengthSeconds > 0) ? DateUtils.formatElapsedTime(lengthSeconds) : "--:--";
                podcastTimerLength.setText(length);
                podcastSeekBar.setMax((int) lengthSeconds);
            }
        });
    }

    /**
     * Moves the thumb to the play position in seconds unless the user is dragging. The thumb
     * change also updates the position label through the seek bar listener.
     */
    private void refreshPodcastPosition() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long posBytes = BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE);
                long posSeconds = (long) BASS.BASS_ChannelBytes2Seconds(streamHandle, posBytes);
                if (!userSeeking) {
                    podcastSeekBar.setProgress((int) posSeconds);
                }
            }
        });
    }

    /**
     * Runs on the monitoring thread; a missing station ends in the logged NullPointerException.
     */
    private void volleyGetMetadataProvider() {
        try {
            String url = currentStation.metadataProviderUrl;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, providerListener, genericErrorListener);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void loadSchedule() {
        volleyGetSchedule(false);
    }

    /**
     * Raises a muted music stream to volume 2 and refreshes the volume icon; any other volume is
     * left alone.
     */
    public void unmuteIfMuted() {
        if (MainActivity.currentVolume.intValue() == 0) {
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).updateVolumeIcons();
        }
    }

    public void resizeLogoForBanner() {
        resizeLogoForBanner(null);
    }

    /**
     * Shows the playing state, with pause icons and hidden spinners on the audio, podcast and
     * playbar controls. It touches views directly, so it must run on the UI thread, unlike
     * showStopped, which posts itself.
     */
    public void showPlaying() {
        isBuffering = false;
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        loadingProgress.setVisibility(View.GONE);
        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        podcastProgress.setVisibility(View.GONE);
        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        playbarProgress.setVisibility(View.GONE);
        host.refreshPlaybackState();
    }

    /**
     * Posts itself to the UI thread, so BASS callbacks and worker threads may call it; it also
     * refreshes the texts, which removes any buffering message.
     */
    public void showStopped() {
        isBuffering = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    loadingProgress.setVisibility(View.GONE);
                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    podcastProgress.setVisibility(View.GONE);
                    playbarPlayPauseButton.setVisibility(View.VISIBLE);
                    playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    playbarProgress.setVisibility(View.GONE);
                    refreshNowPlaying();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                host.refreshPlaybackState();
            }
        });
    }

    /**
     * Shows video buffering: the progress card covers the video card and the round spinner is
     * visible.
     */
    public void showVideoBuffering() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.VISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);
    }

    public void showVideoPlaying() {
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);
    }

    public void showVideoStopped() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.INVISIBLE);
        showVideoPlaceholder();
    }

    /**
     * Polls the station's metadata provider every 5 s on a background thread while BASS reports
     * playing; the do-while makes at least one request even before playback is up. Stations
     * without a provider URL return at once and rely on doMeta.
     */
    public void startMetadataProviderMonitoring() {
        String url = "";
        if (currentStation != null) {
            url = currentStation.metadataProviderUrl;
        }
        Log.d(TAG, "startMetadataProviderMonitoring 1 " + url);
        if (url.equals("")) {
            return;
        }
        Log.d(TAG, "startMetadataProviderMonitoring 2");
        Runnable metadataTask = new Runnable() {
            @Override
            public void run() {
                if (metadataLock.tryLock()) {
                    try {
                        do {
                            volleyGetMetadataProvider();
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING);
                    } finally {
                        metadataLock.unlock();
                    }
                }
            }
        };
        Thread thread = new Thread(metadataTask);
        thread.start();
    }

    // render seekbar position
    public void startPositionLoop() {
        // Runs for podcasts only. It reads the length once, then the position every second while
        // playing and until stopPositionLoop is called. If another loop holds the lock, only the
        // length is refreshed.
        if (!isPodcast()) {
            return;
        }
        positionLoopStop = false;
        Runnable positionTask = new Runnable() {
            @Override
            public void run() {
                if (positionLock.tryLock()) {
                    try {
                        refreshPodcastLength();
                        do {
                            refreshPodcastPosition();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING && !positionLoopStop);
                    } finally {
                        positionLock.unlock();
                    }
                } else {
                    refreshPodcastLength();
                }
            }
        };
        Thread thread = new Thread(positionTask);
        thread.start();
    }

    /**
     * When logoRotation is 1 in the config, alternates the logo while playing: wait 20 s, flip to
     * defaultLogo, wait 3 s, flip to customCover (the default when null), wait 20 s, and repeat.
     */
    public void startRotationLoop() {
        if (RadioTelveniaApplication.getRadioResult().getPlayer().logoRotation.intValue() == 1) {
            Log.d(TAG, "startRotationLoop");
            Runnable rotationTask = new Runnable() {
                @Override
                public void run() {
                    if (rotationLock.tryLock()) {
                        try {
                            try {
                                Thread.sleep(20000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            do {
                                postRotateLogo(defaultLogo, true);
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                                postRotateLogo(customCover, true);
                                try {
                                    Thread.sleep(20000);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                            } while (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING);
                        } finally {
                            rotationLock.unlock();
                        }
                    }
                }
            };
            new Thread(rotationTask).start();
        }
    }

    /**
     * videoPaused is set before playStation, so a tap during preparation is read by toggleVideo as
     * a pending start.
     */
    public void playVideo() {
        if (videoStation != null) {
            videoPaused = true;
            playStation(videoStation, true);
            showVideoBuffering();
        }
    }

    public void stopPlayback() {
        stopPlayback(false);
    }

    public void stopPositionLoop() {
        positionLoopStop = true;
    }

    /**
     * Releases the prepared player and removes the VideoView from the layout; with no prepared
     * player it only shows the stopped state. The stop call is guarded because stopping a player
     * in the wrong state throws IllegalStateException.
     */
    public void stopVideo() {
        if (PlayVideoActivity.videoView != null) {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
                ((LinearLayout) rootView.findViewById(R.id.play_video_view)).removeAllViews();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            showVideoStopped();
        }
    }

    public Boolean isVideoPlaying() {
        VideoView videoView = PlayVideoActivity.videoView;
        return videoView != null && videoView.isPlaying();
    }

    /**
     * Frees BASS, ending any open channel, and abandons audio focus before the superclass call.
     */
    @Override
    public void onDestroy() {
        BASS.BASS_Free();
        MainActivity.audioManager.abandonAudioFocus(audioFocusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");
        super.onDestroy();
    }

    /**
     * Ends the marquee thread at its next check and drops host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        marqueeRunning = false;
        host = null;
    }

    /**
     * Stops video and the position loop and keeps the blurred background drawable so onResume can put it
     * back; logoRotating is reset so the next logo update is not turned away.
     */
    @Override
    public void onPause() {
        stopVideo();
        stopPositionLoop();
        savedLogoDrawable = logoBackground.getDrawable();
        logoRotating = false;
        super.onPause();
        ConnectivityMonitor.getInstance().removeListener(this);
    }

    /**
     * Scrolls to the bottom. For video it restores the state left by the fullscreen player, or
     * follows autoplay when there is none, and returns. For audio it restarts playback kept in
     * resumeAfterPause, mirrors the BASS state in the controls, rereads the system volume,
     * restarts the marquee and redraws the logo and blurred background.
     */
    @Override
    public void onResume() {
        super.onResume();
        ConnectivityMonitor.getInstance().addListener(this);
        Log.d(TAG, "onResume");
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.play_scroll_view);
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        if (isScheduleUpdating()) {
            Boolean playingState = PlayVideoActivity.getSavedPlaying();
            if (playingState == null) {
                if (host.shouldAutoPlay()) {
                    playVideo();
                } else {
                    stopVideo();
                }
            } else {
                if (playingState) {
                    playVideo();
                } else {
                    stopVideo();
                }
                // The fullscreen playing state is used once and then cleared.
                PlayVideoActivity.setSavedPlaying(null);
            }
            adjustTabletVideoPlayer();
            return;
        }
        adjustTabletVideoPlayer();
        if (!RadioTelveniaApplication.getRadioResult().hasAudio() && !isPodcast()) {
            return;
        }
        int playerState = BASS.BASS_ChannelIsActive(streamHandle);
        if (resumeAfterPause && (playerState == BASS.BASS_ACTIVE_STOPPED || playerState == BASS.BASS_ACTIVE_PAUSED)) {
            onPlayPauseClick();
        }
        if (playerState == BASS.BASS_ACTIVE_PLAYING) {
            showPlaying();
        } else if (playerState == BASS.BASS_ACTIVE_STALLED) {
            showBuffering(false);
        } else {
            showStopped();
        }
        MainActivity.currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        ((MainActivity) getActivity()).updateVolumeIcons();
        refreshNowPlaying();
        startMarquee();
        if (savedLogoDrawable != null) {
            logoBackground.setImageDrawable(savedLogoDrawable);
        }
        AppCompatImageView logo;
        Bitmap bitmap;
        // The blurred background and both logos follow customCover when it is set, otherwise the
        // station logo. The "radioLogoTag" tag marks the default, so rotateLogo can skip a flip
        // that would change nothing.
        if (customCover != null) {
            try {
                jp.wasabeef.blurry.Blurry.Composer blurBuilder = jp.wasabeef.blurry.Blurry.with(getActivity());
                blurBuilder.radius(placeholderSize.intValue());
                blurBuilder.sampling(logoBorder);
                blurBuilder.async();
                blurBuilder.from(customCover).into(logoBackground);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            logoView.setImageBitmap(customCover);
            logoView.setTag(customCover);
            logo = playbarLogo;
            bitmap = customCover;
        } else {
            try {
                jp.wasabeef.blurry.Blurry.Composer blurBuilder = jp.wasabeef.blurry.Blurry.with(getActivity());
                blurBuilder.radius(placeholderSize.intValue());
                blurBuilder.sampling(logoBorder);
                blurBuilder.async();
                blurBuilder.from(stationLogoBitmap).into(logoBackground);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            logoView.setImageBitmap(defaultLogo);
            logoView.setTag("radioLogoTag");
            logo = playbarLogo;
            bitmap = defaultLogo;
        }
        logo.setImageBitmap(bitmap);
        // After a restart only the flag is cleared; otherwise the podcast position loop and
        // podcast view are refreshed.
        if (!resumeAfterPause) {
            startPositionLoop();
            refreshPodcastView();
        } else {
            resumeAfterPause = false;
        }
    }

    /**
     * Inflates the play layout and binds every control of the audio, video and podcast panels and
     * the playbar. isPodcast chooses between the podcast and live audio panels. initStationView
     * runs now when the app has audio, otherwise after a post on the root view. initBass and
     * autoPlayCheck(2) come last, after every view they touch exists.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.fragment_play, container, false);
        // Prev/next buttons and channel cards appear only when there is more than one channel.
        Boolean isMultiChannels = RadioTelveniaApplication.getRadioResult().getStations().size() > 1;
        logoBackground = (AppCompatImageView) rootView.findViewById(R.id.logo_bg);
        logoCard = (CardView) rootView.findViewById(R.id.logo_radio_card_view);
        logoCard.setCardElevation(0);
        overlayText = (AppCompatTextView) rootView.findViewById(R.id.play_overlay);
        audioLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = (FrameLayout) rootView.findViewById(R.id.play_audio_sup_layout);
        audioBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_bottom_layout);
        podcastSupLayout = (FrameLayout) rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_podcast_bottom_layout);
        this.podcastBottomLayout = (LinearLayout) rootView.findViewById(R.id.play_podcast_bottom_layout);
        videoLayout = (LinearLayout) rootView.findViewById(R.id.play_video_layout);
        if (RadioTelveniaApplication.getRadioResult().hasAudio()) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }
        /* start video initialization */
        creatingView = true;
        mainTitle = Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);
        videoFrameLayout = rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = rootView.findViewById(R.id.play_video_progress_card_view);
        videoCard = rootView.findViewById(R.id.play_video_card_view);
        videoProgressBar = rootView.findViewById(R.id.play_video_card_progress_bar);
        videoTitleLayout = rootView.findViewById(R.id.play_video_title_layout);
        videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanningItem planning = getCurrentPlanning();
                if ((host != null) && (planning != null)) {
                    host.showFragment(PlanningItemFragment.newInstance(planning, getWeekDay()));
                }
            }
        });
        videoTitleText = rootView.findViewById(R.id.play_video_title);
        videoDateRange = rootView.findViewById(R.id.play_video_date_range);
        videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                toggleVideo();
                return false;
            }
        });

        videoShareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_share_button);
        videoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo();
            }
        });
        videoChannelsCard = (CardView) rootView.findViewById(R.id.play_video_channels_cardview);
        videoChannelsCard.setVisibility(isMultiChannels ? View.VISIBLE : View.INVISIBLE);
        videoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelsDialog(v);
            }
        });
        videoPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_play_pause_button);
        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideo();
            }
        });
        videoPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_prev_button);
        videoPrevButton.setVisibility(isMultiChannels ? View.VISIBLE : View.GONE);
        videoPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStation(-1);
            }
        });
        videoNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_video_next_button);
        videoNextButton.setVisibility(isMultiChannels ? View.VISIBLE : View.GONE);
        videoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStation(+1);
            }
        });
        videoCircleProgress = rootView.findViewById(R.id.play_video_circle_progress_bar);
        fullscreenButton = rootView.findViewById(R.id.play_video_fullscreen_button);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreenVideo();
            }
        });
        videoVolumeButton = rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoMute();
            }
        });
        /* end video initialization */
        shareButton = (AppCompatImageButton) rootView.findViewById(R.id.play_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSong();
            }
        });

        // check if channels card must be displayed
        channelsCard = (CardView) rootView.findViewById(R.id.play_channels_cardview);
        channelsCard.setVisibility(isMultiChannels ? View.VISIBLE : View.INVISIBLE);
        channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelsDialog(v);
            }
        });

        logoView = (AppCompatImageView) rootView.findViewById(R.id.logo_radio);
        // Opens song details. For a podcast it uses the song attached to the episode, flagged
        // true, and skips if there is none; for live audio it uses the current song, flagged
        // false. Nothing happens when live with no song.
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song;
                if (isPodcast() || currentSong == null) {
                    if (!isPodcast()) {
                        return;
                    }
                    song = RadioTelveniaApplication.currentStation.song;
                    if (song == null) {
                        return;
                    }
                    host.showSongDetail(song, true);
                } else {
                    song = currentSong;
                    host.showSongDetail(song, false);
                }
            }
        });
        if (!host.isTablet()) {
            resizeLogoForBanner();
        }

        artistText = (AppCompatTextView) rootView.findViewById(R.id.play_artist_text_view);
        titleText = (AppCompatTextView) rootView.findViewById(R.id.play_title_text_view);
        newsLayout = (LinearLayout) rootView.findViewById(R.id.play_audio_news_scroll_layout);
        // Shows NewsCategoryListFragment in the menu tab; nothing is pushed if that tab's fragment
        // is missing.
        newsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.selectTab(MainActivity.menuTabIndex);
                MenuWrapperFragment menuWrapper = (MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex);
                if (menuWrapper != null) {
                    androidx.fragment.app.FragmentTransaction ft = menuWrapper.getChildFragmentManager().beginTransaction();
                    ft.replace(R.id.menu_wrapper_anchor, NewsCategoryListFragment.newInstance(), NewsListFragment.TAG);
                    ft.addToBackStack(NewsListFragment.TAG);
                    ft.commit();
                }
            }
        });
        newsTextView = (AppCompatTextView) rootView.findViewById(R.id.play_audio_news_scroll_textview);
        favoriteButton = (AppCompatImageButton) rootView.findViewById(R.id.play_heart_button);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onFavoriteClick();}
        });
        // add prev button

        prevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_prev_button);
        prevButton.setVisibility(isMultiChannels ? View.VISIBLE : View.GONE);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {switchStation(-1);}
        });
        // add next button
        nextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_next_button);
        nextButton.setVisibility(isMultiChannels ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {switchStation(+1);}
        });
        playPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPauseClick();
            }
        });
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.play_circle_progress_bar);
        MainActivity.tintProgressBar(loadingProgress, MainActivity.tabBarColor);
        loadingProgress.setVisibility(View.GONE);

        volumeButton = (AppCompatImageButton) rootView.findViewById(R.id.play_volume_button);
        ((MainActivity) getActivity()).updateVolumeIcons();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeButtonClick();
            }
        });

        Log.d(TAG, "sCurVolume " + MainActivity.currentVolume);
        volumeSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);

        // Every change, from the user or from setProgress, writes the music-stream volume, stamps
        // lastVolumeChangeTime so the hide thread waits longer, and updates the shared current
        // volume.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar volBar, int progress, boolean fromUser) {
                if (creatingView && !MainActivity.isBasicVersion()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = false;
                }
                MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                lastVolumeChangeTime = SystemClock.uptimeMillis();
                MainActivity.currentVolume = progress;
                ((MainActivity) getActivity()).updateVolumeIcons();
            }

            @Override
            public void onStartTrackingTouch(SeekBar volBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar volBar) {
            }
        });

        // Initialize and bind all the elements of the playbar controls
        playbarPlayPauseButton = (AppCompatImageButton) Objects.requireNonNull(getActivity()).findViewById(R.id.playbar_play_pause_button);
        playbarPlayPauseButton.setColorFilter(MainActivity.accentTextColor, PorterDuff.Mode.SRC_IN);

        playbarProgress = (ProgressBar) getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.tintProgressBar(playbarProgress, MainActivity.tabBarColor);

        playbarVolumeButton = (AppCompatImageButton) getActivity().findViewById(R.id.playbar_volume_button);
        playbarVolumeButton.setColorFilter(MainActivity.accentTextColor, PorterDuff.Mode.SRC_IN);

        playbarArtist = (TextView) getActivity().findViewById(R.id.playbar_artist_text_view);
        playbarArtist.setTextColor(MainActivity.accentTextColor);

        playbarTitle = (TextView) getActivity().findViewById(R.id.playbar_title_text_view);
        playbarTitle.setTextColor(MainActivity.accentTextColor);

        playbarLogo = (AppCompatImageView) getActivity().findViewById(R.id.playbar_logo);
        playbarPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPauseClick();
            }
        });

        // podcast initialization
        Log.d(TAG, "onCreateView1");
        audioLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.INVISIBLE);

        podcastListButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_list_button);
        backToLiveCard = (CardView) rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        backToLiveText = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        podcastPrevButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_prev_button);
        podcastPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastProgress = (ProgressBar) rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        podcastNextButton = (AppCompatImageButton) rootView.findViewById(R.id.play_podcast_next_button);
        podcastSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        podcastTimerPos = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_pos);
        podcastTimerLength = (AppCompatTextView) rootView.findViewById(R.id.play_podcast_timer_length);

        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {showPodcastList();}
        });

        backToLiveText.setText(R.string.podcast_back_to_live);
        backToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to live leaves podcast mode through selectStation with the default station.
                selectStation(RadioTelveniaApplication.getRadioResult().getDefaultStation());
            }
        });

        podcastProgress.setVisibility(View.GONE);

        podcastPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onPlayPauseClick();}
        });

        Podcast podcast = RadioTelveniaApplication.currentStation;
        // The prev and next episode buttons are hidden when the current podcast carries a song;
        // their visibility is fixed when the view is built.
        podcastPrevButton.setVisibility(podcast != null && podcast.song != null ? View.GONE : View.VISIBLE);
        podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onPodcastPrevClick();}
        });

        Podcast nextPodcast = RadioTelveniaApplication.currentStation;
        podcastNextButton.setVisibility(nextPodcast != null && nextPodcast.song != null ? View.GONE : View.VISIBLE);
        podcastNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  switchPodcast(+1); }
        });
        // Podcast mode swaps the audio panels for the podcast panels and hides the artist line.
        if (isPodcast()) {
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);
            podcastSupLayout.setVisibility(View.VISIBLE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.GONE);
        } else {
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);
            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistText.setVisibility(View.VISIBLE);
        }
        /* * Bind podcast progress bar */
        podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                podcastTimerPos.setText(DateUtils.formatElapsedTime(pos));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar counts seconds, so the dropped position is converted to bytes for
                // BASS. Only a BASS_ERROR_POSITION failure shows a snackbar, and userSeeking is
                // cleared last so the position loop takes over again.
                long newPos = BASS.BASS_ChannelSeconds2Bytes(streamHandle, seekBar.getProgress());
                if (!BASS.BASS_ChannelSetPosition(streamHandle, newPos, BASS.BASS_POS_BYTE)
                        && BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_POSITION) {
                    Snackbar snackbar = Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg, Snackbar.LENGTH_SHORT);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                userSeeking = false;
            }
        });

        // set player style
        applyPlayerStyle();

        // end podcast view initialization
        if (RadioTelveniaApplication.getRadioResult().hasAudio()) {
            initStationView();
        } else {
            // Without audio, initStationView is queued on the root view, so it runs after this
            // method has returned the view.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    PlayFragment.this.initStationView();
                }
            });
        }
        initBass();
        autoPlayCheck(2);
        return rootView;
    }

    /**
     * A rotation of 90 or 270 counts as landscape and opens fullscreen video only when video is
     * playing on the play tab and the player view is visible; portrait is only logged.
     */
    @Override
    public void onOrientationChange(int rotation) {
        if (rotation != 90 && rotation != 270) {
            Log.d(TAG, "onOrientationChange portrait " + rotation);
        } else {
            Log.d(TAG, "onOrientationChange landscape " + rotation);
            if (isVideoPlaying() && host.getCurrentPosition() == MainActivity.playTabIndex && host.getViewPager().getVisibility() == View.VISIBLE) {
                openFullscreenVideo();
            }
        }
    }

    /**
     * Debounces podcast switches. If the position loop holds positionLock, the switch waits 1100
     * ms, because that loop checks its stop flag after each 1000 ms sleep; otherwise it runs at
     * once. The flag clears 1500 ms after the delay, so 2600 ms in total when delayed.
     */
    public void changePodcast(int direction, boolean forcePlay) {
        if (!podcastSwitching) {
            long delay;
            if (positionLock.tryLock()) {
                delay = 0L;
                positionLock.unlock();
            } else {
                delay = 1100L;
            }
            try {
                podcastSwitching = true;
                changePodcastDelayed(direction, forcePlay, delay);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        podcastSwitching = false;
                    }
                }, delay + 1500L);
            }
        }
    }

    /**
     * Requires the attaching context to implement PlaybackController and keeps it as host; any
     * other context throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PlaybackController)) {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
        host = (PlaybackController) context;
    }

    /**
     * Requests a non-animated logo change; a null bitmap means the default logo.
     */
    void updateLogo(Bitmap bitmap) {
        postRotateLogo(bitmap, false);
    }

    /**
     * Runs on the main thread from postRotateLogo; the loop only serves as a block to break out
     * of. No flip happens when the default is asked for while the logo is already tagged
     * "radioLogoTag", or when a non-animated bitmap is already shown. Otherwise the playbar logo
     * is updated if the playbar is visible. The logo is then set directly while the app is paused,
     * or flipped with FlipAnimation, the new logo swapped in partway through the flip.
     */
    void rotateLogo(final Bitmap bitmap, final Boolean animate) {
        do {
            if (bitmap == null) {
                if (logoView.getTag() != null && logoView.getTag().equals("radioLogoTag")) {
                    Log.d(TAG, "rotateLogo 3 don't turn");
                    refreshNowPlaying();
                    break;
                }
            } else if (!animate) {
                try {
                    if (((BitmapDrawable) logoView.getDrawable()).getBitmap().equals(bitmap)) {
                        Log.d(TAG, "rotateLogo 4 don't turn");
                        refreshNowPlaying();
                        break;
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
            Log.d(TAG, "rotateLogo 5");
            // refresh the playbar elements if the playbar is visible
            if (((LinearLayout) getActivity().findViewById(R.id.play_bar_view)).getVisibility() == View.VISIBLE) {
                Log.d(TAG, "rotateLogo 5b");
                refreshNowPlaying();
                if (playbarLogo != null) {
                    if (bitmap != null) {
                        playbarLogo.setImageBitmap(bitmap);
                    } else {
                        playbarLogo.setImageBitmap(defaultLogo);
                    }
                }
            }
            if (host.appIsInPause()) {
                Log.d(TAG, "rotateLogo appIsInPause 1");
                if (bitmap != null) {
                    Log.d(TAG, "rotateLogo appIsInPause 2");
                    logoView.setImageBitmap(bitmap);
                } else {
                    Log.d(TAG, "rotateLogo appIsInPause 3");
                    logoView.setImageBitmap(defaultLogo);
                }
                refreshNowPlaying();
                break;
            } else {
                Animation anim = new FlipAnimation();
                anim.setAnimationListener(new LogoAnimationListener(this, bitmap, animate, anim));
                logoCard.startAnimation(anim);
                break;
            }
        } while (true);
    }

    /**
     * Podcast mode is left first. A new live audio station plays if autoplay is on. A new video
     * station plays at once with autoplay and is shown stopped without it. Selecting the current
     * station, or any other type, does nothing.
     */
    public void selectStation(AppConfig2 station) {
        if (station != null) {
            if (isPodcast()) {
                clearPodcast();
                updateLogo(null);
            }
            Boolean play;
            if (station.type.equals("AudioLive") && !station.equals(currentStation)) {
                play = host.shouldAutoPlay();
            } else {
                if (!station.type.equals("VideoLive") || station.equals(videoStation)) {
                    return;
                }
                if (host.shouldAutoPlay()) {
                    selectVideoStation(station);
                    return;
                }
                play = false;
            }
            playStation(station, play);
        }
    }

    /**
     * Adds the song to favorites, or removes it when adding returns false, updating the heart and
     * optionally showing a snackbar. host then refreshes its playback state and favorites; with no
     * song nothing happens.
     */
    public void toggleFavorite(Boolean showSnackbar) {
        if (currentSong != null) {
            if (currentSong.addToFavorites(getContext())) {
                favoriteButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (showSnackbar) {
                    showFavoritesSnackbar(true);
                }
            } else if (currentSong.removeFromFavoriteList(getContext())) {
                favoriteButton.setImageResource(R.drawable.ic_ms_heart);
                if (showSnackbar) {
                    showFavoritesSnackbar(false);
                }
            }
            host.refreshPlaybackState();
            host.refreshFavorites();
        }
    }

    /**
     * Shrinks the cover by offset pixels, defaulting to the banner height, when the feature is on
     * or a banner shows: a 300 px cover with a 50 px banner becomes 250 px square.
     */
    public void resizeLogoForBanner(Integer offset) {
        if (offset == null) {
            offset = MainActivity.bannerHeight;
        }
        if (host.isFeatureEnabled("resizeLogoForBanner") || host.isBannerVisible()) {
            logoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
            logoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
        }
    }

    /**
     * Entry point for logo changes from any thread. It posts to the main looper, arms the
     * buffering check, records customCover for non-animated changes, and runs rotateLogo unless a
     * rotation is already under way, in which case only the texts refresh.
     */
    void postRotateLogo(final Bitmap bitmap, final Boolean animate) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scheduleBufferingCheck();
                Log.d(TAG, "rotateLogo 1a");
                if (!animate) {
                    // Only non-animated changes record the cover, so the rotation loop's animated
                    // flips between defaultLogo and customCover leave customCover as it is.
                    if (bitmap != defaultLogo) {
                        customCover = bitmap;
                    }
                }
                if (!logoRotating) {
                    Log.d(TAG, "rotateLogo b");
                    logoRotating = true;
                    try {
                        rotateLogo(bitmap, animate);
                    } finally {
                        Log.d(TAG, "rotateLogo 8b finally");
                        logoRotating = false;
                    }
                } else {
                    Log.d(TAG, "rotateLogo 2 don't turn");
                    refreshNowPlaying();
                }
            }
        });
    }

    /**
     * Lists channel names in getChannels order, so the tapped index maps straight to
     * channels.get(which); dividers take the app divider colour at 2 px.
     */
    public void showChannelsDialog(View view) {
        final ArrayList<AppConfig2> channels = RadioTelveniaApplication.getRadioResult().getStations();
        List<String> names = new ArrayList<>();
        for (AppConfig2 channel : channels) {
            names.add(channel.name);
        }
        String[] items = names.toArray(new String[names.size()]);
        String title = RadioTelveniaApplication.getRadioResult().getChannelsTitle();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                selectStation(channels.get(which));
            }
        });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(MainActivity.dividerColor));
        listView.setDividerHeight(2);
        dialog.show();
    }

    /**
     * Anything that is not a video station is ignored.
     */
    public void selectVideoStation(AppConfig2 station) {
        if (station.type.equals("VideoLive")) {
            videoStation = station;
            playVideo();
        }
    }

    /**
     * Any active state, or a connect still in progress, counts as playing: podcasts pause so they
     * resume at the same spot, and live streams stop. Otherwise buffering is flagged before the
     * service or stream starts, and unmute lifts a muted volume.
     */
    public void togglePlayback(Boolean unmute) {
        int playerState = BASS.BASS_ChannelIsActive(streamHandle);
        if (playerState != BASS.BASS_ACTIVE_STOPPED && playerState != BASS.BASS_ACTIVE_PAUSED || isBuffering) {
            if (isPodcast()) {
                pausePlayback();
            } else {
                stopPlayback();
            }
        } else {
            isBuffering = true;
            startPlayService();
            if (unmute) {
                unmuteIfMuted();
            }
        }
    }

    /**
     * Works like resizeLogoForBanner but only when the station has a news URL; initStationView
     * passes 28 dp.
     */
    public void resizeLogoForNews(Integer offset) {
        if (!currentStation.newsUrl.equals("")) {
            Log.d(TAG, "resizeLogoForNews offeset " + offset);
            logoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
            logoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
        }
    }

    /**
     * Runnable that carries the message for the dialog in showError.
     */
    private abstract class ErrorDialogTask implements Runnable {
        Object message;

        ErrorDialogTask(Object message) {
            this.message = message;
        }
    }

    // display error messages
    void showError(String error) {
        // Logs the message with BASS's last error code, then shows an OK-only dialog on the UI
        // thread, so worker threads such as StreamOpener may call it.
        String errorCode = String.format(getString(R.string.error_code_log_msg), error, BASS.BASS_ErrorGetCode());
        Log.e(TAG, errorCode);
        Runnable runnable = new ErrorDialogTask(error) {
            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage((String) this.message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        };
        Objects.requireNonNull(getActivity()).runOnUiThread(runnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps the volume seek bar in step with the shared volume. Showing the bar starts at most one
     * thread, which polls every 250 ms and hides the bar 3 s after the last change, so moving it
     * keeps it open. With hide set, a visible bar is hidden at once.
     */
    public void toggleVolumeSeekBar(Boolean hide) {
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume.intValue());
        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            lastVolumeChangeTime = SystemClock.uptimeMillis();
            if (volumeHideScheduled) {
                return;
            }
            volumeHideScheduled = true;
            // hide the seekbar 3 seconds after the last volume change
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < lastVolumeChangeTime + 3000L) {
                            Thread.sleep(250L);
                        }
                        Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeSeekBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        volumeHideScheduled = false;
                    }
                }
            }.start();
        } else if (hide) {
            volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows buffering on all three control sets. With showPercent, the artist line shows 100 minus
     * BASS's buffering figure (30 gives 70); it switches to buffering_completed once the title
     * shows the looking-for text.
     */
    public void showBuffering(Boolean showPercent) {
        isBuffering = true;
        loadingProgress.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        podcastProgress.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        playbarProgress.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        if (showPercent) {
            int progress = 100 - (int) BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_BUFFERING);
            artistText.setText(String.format(getString(R.string.buffering_msg), Integer.valueOf(progress)));
            playbarArtist.setText(String.format(getString(R.string.buffering_msg), Integer.valueOf(progress)));
            if (titleText.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                artistText.setText(R.string.buffering_completed);
                playbarArtist.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * Debounces audio-only switches; the flag clears 1500 ms later even if no switch happened.
     */
    public void switchAudioStation(int direction) {
        if (!stationSwitching) {
            try {
                stationSwitching = true;
                changeAudioStation(direction);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stationSwitching = false;
                    }
                }, 1500L);
            }
        }
    }

    public void switchStation(int direction) {
        if (!stationSwitching) {
            try {
                stationSwitching = true;
                changeStation(direction);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stationSwitching = false;
                    }
                }, 1500L);
            }
        }
    }

    public void switchPodcast(int direction) {
        changePodcast(direction, false);
    }

    /**
     * Stops the channel, so the next play opens it afresh, unlike pausePlayback. It clears
     * serviceStarted so the next play starts PlayService again, and broadcasts the stop-foreground
     * action that PlayService listens for. With removeNotification, the notification is cancelled
     * 200 ms later.
     */
    public void stopPlayback(boolean removeNotification) {
        host.onPlaybackStop();
        stopPositionLoop();
        BASS.BASS_ChannelStop(streamHandle);
        showStopped();
        serviceStarted = false;
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(new Intent("com.telvenia.radiomusicacademy.playservice")
                        .setAction("com.telvenia.radiomusicacademy.stopforeground"));
        if (removeNotification) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayFragment.cancelNotification();
                }
            }, 200L);
        }
    }

    // update stream title from metadata
    void doMeta() {
        // Stations with a metadata provider return at once, because the provider loop supplies
        // songs; stations without showMetadata return after arming the buffering check. Calls
        // within 500 ms of the last are dropped. Shoutcast tags are tried first, then Ogg
        // comments, then the HLS tag, and the result goes to volleyGetSongInfo.
        if (currentStation != null && !currentStation.metadataProviderUrl.equals("")) {
            return;
        }
        Log.d(TAG, "dometa 2");
        if (currentStation != null) {
            scheduleBufferingCheck();
        }
        if (currentStation != null && !currentStation.showMetadata) {
            return;
        }
        // prevent too many calls
        if (metaBusy) {
            return;
        }
        metaBusy = true;
        String meta = (String) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_META);
        if (meta != null) { // got Shoutcast metadata
            Log.d(TAG, "dometa 2a meta " + meta);
            // 13 is the length of StreamTitle=' . With three or more "~" fields, the first two are
            // artist and title. Otherwise the text is split at " - ", so "StreamTitle='Artist -
            // Song';" gives Artist and Song. Text without " - " throws and falls back to the
            // defaults.
            int pos = meta.indexOf("StreamTitle='");
            String artist;
            String title;
            if (pos >= 0) {
                String rawArtist;
                String rawTitle;
                try {
                    pos += 13;
                    String[] stream = meta.substring(pos).split("~");
                    if (stream.length > 2) {
                        rawArtist = stream[0];
                        rawTitle = stream[1];
                        Log.d(TAG, "dometa 2b meta " + rawArtist + " " + rawTitle);
                    } else {
                        rawArtist = meta.substring(pos, meta.indexOf(" - ", pos));
                        rawTitle = meta.substring(meta.indexOf(" - ") + 3, meta.indexOf("';", pos));
                        Log.d(TAG, "dometa 2c meta " + rawArtist + " " + rawTitle);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    rawArtist = defaultArtist;
                    rawTitle = defaultTitle;
                    Log.e(TAG, e.toString());
                }
                artist = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(rawArtist);
                title = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(rawTitle);
            } else {
                artist = defaultArtist;
                title = defaultTitle;
            }
            volleyGetSongInfo(artist, title);
        } else {
            String[] oggTags = (String[]) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_OGG);
            if (oggTags != null) { // got Ogg metadata
                String title = null;
                String artist = null;
                // Ogg comments are "key=value" strings matched case-insensitively, so "ARTIST=Foo"
                // gives Foo; a missing key uses the default.
                for (String s : oggTags) {
                    if (s.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = s.substring(7);
                    } else if (s.regionMatches(true, 0, "title=", 0, 6)) {
                        title = s.substring(6);
                    }
                }
                String cleanTitle = title != null ? org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title) : defaultTitle;
                volleyGetSongInfo(artist != null ? org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(artist) : defaultArtist, cleanTitle);
            } else {
                // HLS EXTINF tag
                String extinf = (String) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_HLS_EXTINF);
                if (extinf != null) {
                    // The title is everything after the first comma, so "10,Song" gives "Song"; a
                    // tag with no comma, or starting with one, is ignored.
                    int pos = extinf.indexOf(',');
                    if (pos > 0) {
                        volleyGetSongInfo(defaultArtist, org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(extinf.substring(pos + 1)));
                    }
                }
            }
        }
        // metaBusy is cleared 500 ms later, whichever branch ran.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                metaBusy = false;
            }
        }, 500L);
    }

    /**
     * Initialises BASS only when there is audio or a podcast. BASS_ERROR_ALREADY means an earlier
     * call succeeded, so it returns quietly; other failures show an error and the stopped state.
     * After success it loads the HLS and SSL plugins, runs autoPlayCheck(1) and builds
     * stallTimerTask.
     */
    public void initBass() {
        Log.d(TAG, "step50");
        if (!RadioTelveniaApplication.getRadioResult().hasAudio() && !isPodcast()) {
            return;
        }
        Log.d(TAG, "step51");
        Log.d(TAG, "step1 Init1");
        if (!BASS.BASS_Init(-1, 44100, 131072)) {
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                Log.d(TAG, "step1 error 14: already");
                return;
            }
            showError(getString(R.string.cant_initialize_error_msg) + "\n\n"
                    + getString(R.string.splash_dialog_check_connection_msg));
            showStopped();
            return;
        }
        Log.d(TAG, "step1 Init2");
        BASS.BASS_SetConfig(21, 1);
        BASS.BASS_SetConfig(60, 0);
        BASS.BASS_PluginLoad("libbasshls.so", 0);
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);
        Log.d(TAG, "step60");
        autoPlayCheck(1);
        stallTimerTask = new Runnable() {
            @Override
            public void run() {
                // Stopped or playing ends the polling; playing also refreshes the metadata or the
                // podcast view. Any other state shows buffering and polls again in 50 ms.
                int playerState = BASS.BASS_ChannelIsActive(streamHandle);
                if (playerState == BASS.BASS_ACTIVE_STOPPED) {
                    Log.d(TAG, "mtimer step2 " + playerState);
                    showStopped();
                    stallCount = 0.0;
                } else if (playerState == BASS.BASS_ACTIVE_PLAYING) {
                    Log.d(TAG, "mtimer step3 " + playerState);
                    showPlaying();
                    stallCount = 0.0;
                    Log.d(TAG, "dometa 1");
                    if (isPodcast()) {
                        refreshPodcastView();
                    } else {
                        doMeta();
                    }
                } else {
                    // buffering
                    Log.d(TAG, "mtimer step4a buffering active " + playerState);
                    if (BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        Log.d(TAG, "mtimer step4b buffering active " + playerState);
                        showBuffering(true);
                    }
                    stallCount += 1.0;
                    Log.d(TAG, "mtimer step4c mStallCount " + stallCount);
                    // After 200 buffering polls, about 10 s at 50 ms each, the count resets and
                    // the stream is stopped and restarted through startPlayService, which starts
                    // the service again since stopPlayback cleared serviceStarted.
                    if (stallCount <= 200.0) {
                        handler.postDelayed(stallTimerTask, 50L);
                    } else {
                        stallCount = 0.0;
                        stopPlayback();
                        startPlayService();
                    }
                }
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        adjustTabletVideoPlayer();
    }

    public void onFavoriteClick() {
        toggleFavorite(true);
    }

    /**
     * A non-zero volume is saved and set to 0, and zero restores the saved value. The playbar
     * switches from its volume controls back to the song info, and the seek bar hides.
     */
    public void onClickMuteButton() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.currentVolume);
        Integer volume;
        if (MainActivity.currentVolume.intValue() > 0) {
            MainActivity.savedVolume = MainActivity.currentVolume;
            volume = 0;
        } else {
            volume = MainActivity.savedVolume;
        }
        MainActivity.currentVolume = volume;
        ((LinearLayout) getActivity().findViewById(R.id.playbar_volume_layout)).setVisibility(View.GONE);
        ((LinearLayout) getActivity().findViewById(R.id.playbar_info_layout)).setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        ((MainActivity) getActivity()).updateVolumeIcons();
    }

    public void onPlayPauseClick() {
        togglePlayback(false);
    }

    /**
     * Rewinds to the start when the episode is past 2 s, so 45 s rewinds. Under 2 s, for example
     * at 1.5 s, or when stopped, it goes to the previous episode.
     */
    public void onPodcastPrevClick() {
        if (BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_STOPPED) {
            int handle = streamHandle;
            // past the first 2 seconds go back to the start of the podcast
            if (!(BASS.BASS_ChannelBytes2Seconds(handle, BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE)) < 2.0)) {
                podcastSeekBar.setProgress(0);
                BASS.BASS_ChannelSetPosition(streamHandle, 0L, BASS.BASS_POS_BYTE);
                return;
            }
        }
        switchPodcast(-1);
    }

    /**
     * Stops inline video first, then 250 ms later starts PlayVideoActivity with the stream URL
     * under the "VideoLive" extra.
     */
    public void openFullscreenVideo() {
        if (videoStation != null) {
            stopVideo();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(PlayFragment.this.getActivity(), PlayVideoActivity.class);
                    intent.putExtra("VideoLive", videoStation.streamUrl);
                    PlayFragment.this.startActivity(intent);
                }
            }, 250L);
        }
    }

    /**
     * Same mute toggle as onClickMuteButton, but for the video panel, updating the video volume
     * icon.
     */
    public void toggleVideoMute() {
        Integer volume;
        if (MainActivity.currentVolume.intValue() != 0) {
            MainActivity.savedVolume = MainActivity.currentVolume;
            volume = 0;
        } else {
            volume = MainActivity.savedVolume;
        }
        MainActivity.currentVolume = volume;
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        refreshVideoVolumeGraphic();
    }

    /**
     * A playing video stops. A start still pending (videoPaused true) shows stopped and is
     * cancelled 1500 ms later by stopVideo, posted once however often the user taps. Otherwise
     * video starts.
     */
    public void toggleVideo() {
        if (mediaPlayer != null) {
            VideoView videoView = PlayVideoActivity.videoView;
            if (videoView != null && videoView.isPlaying()) {
                stopVideo();
                return;
            }
        }
        if (videoPaused) {
            showVideoStopped();
            if (!videoToggleBusy) {
                videoToggleBusy = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoPaused = false;
                            stopVideo();
                        } finally {
                            videoToggleBusy = false;
                        }
                    }
                }, 1500L);
            }
        } else {
            playVideo();
        }
    }

    /**
     * Pauses rather than stops, so openStream later finds the channel paused and resumes it at the
     * same position; serviceStarted stays set.
     */
    public void pausePlayback() {
        host.onPlaybackStop();
        stopPositionLoop();
        BASS.BASS_ChannelPause(streamHandle);
        showStopped();
    }

    /**
     * Works on a new thread because BASS_StreamCreateURL blocks until connected. A stopped channel
     * is opened fresh, a paused one is resumed, and a playing or stalled one is left alone.
     */
    public void openStream() {
        final String url = String.valueOf(metadataUrl);
        if (url != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int playerState = BASS.BASS_ChannelIsActive(streamHandle);
                    StreamOpener opener = new StreamOpener(url);
                    if (playerState == BASS.BASS_ACTIVE_STOPPED) {
                        opener.open();
                    } else if (playerState == BASS.BASS_ACTIVE_PAUSED) {
                        opener.resume();
                    }
                }
            }).start();
        }
    }

    /**
     * The first play starts PlayService, whose onStartCommand opens the stream; later plays open
     * it directly. From Android O it is started as a foreground service; a refused start throws
     * IllegalStateException, which is only logged.
     */
    public void startPlayService() {
        if (serviceStarted) {
            openStream();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (PlayFragment.this.getContext() != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                PlayFragment.this.getContext()
                                        .startForegroundService(new Intent(PlayFragment.this.getContext(), PlayService.class));
                            } else {
                                PlayFragment.this.getContext().startService(new Intent(PlayFragment.this.getContext(), PlayService.class));
                            }
                        } catch (IllegalStateException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Shows the muted icon at volume 0 or below and the full icon otherwise.
     */
    public void refreshVideoVolumeGraphic() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);
        ((AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button))
                .setImageResource(MainActivity.currentVolume.intValue() <= 0
                        ? R.drawable.ic_volume_0_24dp
                        : R.drawable.ic_volume_3_24dp);
    }

    // start playing URL/file
    public class StreamOpener {
        /**
         * Each opener keeps its own URL and escapes spaces as %20 before opening, so "my stream"
         * becomes "my%20stream".
         */
        String url;

        StreamOpener(String url) {
            this.url = url;
        }

        // the request id is passed as user data; a stream opened by an outdated request is freed
        public void open() {
            // Example: two quick taps make requests 1 and 2. If request 1 finishes connecting
            // after request 2 began, its id no longer matches openRequestCount and its stream is
            // freed, leaving request 2's handle in streamHandle.
            int myOpenId;
            synchronized (sessionLock) {        // Lock to read and update openRequestCount
                myOpenId = ++openRequestCount;  // Increment the counter, allows cancelling
            }                                   // because any stale task will have a lower id
            // this will also close any open streams but not unload plugins
            BASS.BASS_StreamFree(streamHandle);
            // display the buffering message before opening the stream
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });
            url = url.replaceAll(" ", "%20");
            Log.d(TAG, "OpenUrl step12 " + url);

            // BASS_STREAM_BLOCK is added only for live streams; podcasts are opened without it
            // because they need seeking, which block mode does not allow.
            int flags = isPodcast().booleanValue()
                    ? BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE
                    : BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_AUTOFREE;
            int opened = BASS.BASS_StreamCreateURL(url, 0, flags, downloadProc, myOpenId);

            synchronized (sessionLock) {                    // hold lock whilst checking and updating
                if (myOpenId != openRequestCount) {         // if this was not the latest request
                    if (opened != 0)                        // close the opened stream
                        BASS.BASS_StreamFree(opened);
                    return;                                 // return early without setting global stream.
                }
                streamHandle = opened;                      // if it was the latest request, set the stream
            }                                               // release the lock

            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);
            // A zero handle means the connect failed: the error names the connection when offline
            // or the station otherwise, and playback is stopped.
            if (streamHandle == 0) {
                String error = getString(R.string.cant_play_error_msg) + "\n\n";
                error += (!AppUtils.isOnline(getContext())) ?
                        getString(R.string.splash_dialog_check_connection_msg) : getString(R.string.radio_offline_msg);
                showError(error);
                stopPlayback();
            } else { // playing
                // Starts the stall polling and registers the metadata, stall, end and download
                // syncs before playing. After play it takes audio focus, tells host, starts the
                // position, provider and rotation loops, and broadcasts start-foreground to
                // PlayService.
                handler.postDelayed(stallTimerTask, 100L);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0L, metaSyncProc, 0); // Shoutcast
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0L, metaSyncProc, 0); // Icecast/OGG
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_HLS_SEGMENT, 0L, metaSyncProc, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0L, stallSyncProc, 0); // network stalled/resumed
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0L, endSyncProc, 0); // playback ended
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0L, downloadSyncProc, 0); // download ended

                BASS.BASS_ChannelPlay(streamHandle, false); // start playing
                logoRotating = false;
                requestAudioFocus();
                host.onPlaybackStarted();
                startPositionLoop(); // start position loop
                startMetadataProviderMonitoring(); // start metadata provider monitoring
                startRotationLoop(); // start image rotation loop
                androidx.localbroadcastmanager.content.LocalBroadcastManager
                        .getInstance(PlayFragment.this.getContext())
                        .sendBroadcast(new Intent("com.telvenia.radiomusicacademy.playservice")
                                .setAction("com.telvenia.radiomusicacademy.startforeground"));
            }
        }

        /**
         * Resumes the paused channel with the same steps as open, but without freeing or
         * recreating the stream, so the position is kept; the syncs are registered again.
         */
        public void resume() {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });
            url = url.replaceAll(" ", "%20");
            Log.d(TAG, "OpenUrl step12 " + url);
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);
            if (streamHandle == 0) {
                String error = getString(R.string.cant_play_error_msg) + "\n\n";
                error += (!AppUtils.isOnline(getContext())) ?
                        getString(R.string.splash_dialog_check_connection_msg) : getString(R.string.radio_offline_msg);
                showError(error);
                stopPlayback();
            } else { // playing
                handler.postDelayed(stallTimerTask, 100L);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0L, metaSyncProc, 0); // Shoutcast
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0L, metaSyncProc, 0); // Icecast/OGG
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_HLS_SEGMENT, 0L, metaSyncProc, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0L, stallSyncProc, 0); // network stalled/resumed
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0L, endSyncProc, 0); // playback ended
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0L, downloadSyncProc, 0); // download ended

                BASS.BASS_ChannelPlay(streamHandle, false); // start playing

                logoRotating = false;
                requestAudioFocus();
                host.onPlaybackStarted();

                startPositionLoop(); // start position loop
                startMetadataProviderMonitoring(); // start metadata provider monitoring
                startRotationLoop(); // start image rotation loop
                androidx.localbroadcastmanager.content.LocalBroadcastManager
                        .getInstance(PlayFragment.this.getContext())
                        .sendBroadcast(new Intent("com.telvenia.radiomusicacademy.playservice")
                                .setAction("com.telvenia.radiomusicacademy.startforeground"));
            }
        }
    }

    /**
     * Service that holds the playback notification. onStartCommand finds the play fragment through
     * MainActivity, marks serviceStarted, opens the stream and, from Android O, goes into the
     * foreground at once. Its receiver then follows the start- and stop-foreground broadcasts sent
     * by StreamOpener and stopPlayback.
     */
    public static class PlayService extends Service {
        /**
         * Play fragment found at start; its host builds the notification.
         */
        PlayFragment owner;

        final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Boolean active;
                // Stop leaves the foreground, detaching the notification from Android N on and
                // removing it before that; the service then stops itself unless it is on Android O
                // or later with foreground already inactive. Start goes into the foreground again
                // with id 527, the id cancelNotification removes.
                if (intent.getAction().equals("com.telvenia.radiomusicacademy.stopforeground")) {
                    Log.d(TAG, "stopMusicService 1");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        PlayService.this.stopForeground(STOP_FOREGROUND_DETACH);
                    } else {
                        PlayService.this.stopForeground(true);
                    }
                    if (!foregroundActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.d(TAG, "stopMusicService 2b");
                    } else {
                        Log.d(TAG, "stopMusicService 2a");
                        PlayService.this.stopSelf();
                    }
                    active = false;
                } else {
                    if (!intent.getAction().equals("com.telvenia.radiomusicacademy.startforeground")) {
                        return;
                    }
                    PlayService.this.startForeground(Integer.valueOf("527"), owner.host.buildNotification());
                    active = true;
                }
                foregroundActive = active;
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The fragment must already exist on the play tab; the stream opens before going into
            // the foreground.
            try {
                owner = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);
                serviceStarted = true;
                owner.openStream();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    foregroundActive = true;
                    startForeground(Integer.valueOf("527"), owner.host.buildNotification());
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.telvenia.radiomusicacademy.startforeground");
                filter.addAction("com.telvenia.radiomusicacademy.stopforeground");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, filter);
            } catch (NullPointerException e) {
                Log.e(TAG, "PlayService onStartCommand " + e.toString());
                serviceStarted = false;
            }

            // START_STICKY asks the system to recreate the service if it is killed.
            return START_STICKY;
        }
    }
}
