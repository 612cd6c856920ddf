/*
 * Bridges Android Auto media browser clients to the app's BASS audio stream, which is controlled
 * through the PlayFragment of the running MainActivity. The media session is created lazily by
 * onAutoNotify through initMediaSession. Its callbacks turn play, pause, skip and item selection
 * into PlayFragment calls, most of them posted to the main looper, and each call is dropped when
 * no MainActivity exists. Local broadcasts are registered in onCreate only when isAndroidAuto
 * holds, and they refresh the session's metadata and playback state from PlayFragment's static
 * fields. Browsing is flat: every request gets the station list, with list indices as media IDs
 * that onPlayFromMediaId parses back.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.un4seen.bass.BASS;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.AppConfig2;

import java.util.ArrayList;
import java.util.List;

public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat {

    public static final String logTag = MyAndroidAutoMusicService.class.getSimpleName();
    public static String lastTitle = "";
    public static String lastSubtitle = "";
    public static String lastAlbum = "";
    public static int lastState = -1;
    /**
     * Null until initMediaSession runs; it is created at most once per service instance and
     * released in onDestroy.
     */
    private MediaSessionCompat mediaSession;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Static and boxed so that null means not yet computed; once set, it holds for every later
     * call and every service instance.
     */
    private static Boolean isAndroidAutoCached;

    /**
     * Reads the string resource on the first call only and compares it, ignoring case, with the
     * car application name; later calls return the cached answer whatever context they pass.
     */
    private static boolean isAndroidAuto(Context context) {
        if (isAndroidAutoCached == null) {
            String carModeMeta = context.getString(R.string.android_auto_meta);
            isAndroidAutoCached = carModeMeta.equalsIgnoreCase("com.google.android.gms.car.application");
        }
        return isAndroidAutoCached;
    }


    /**
     * Acts only when the channel is in any state other than stopped or paused, such as playing or
     * stalled, or when the fragment reports buffering. In that case it deactivates the session and
     * hands the observed state to postPlayPause. A pause on an already paused stream that is not
     * buffering does nothing.
     */
    private void pauseFromAuto() {
        int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        Log.d(logTag, "aaOnPause 1 " + state);
        if ((state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED) || PlayFragment.isBuffering) {
            Log.d(logTag, "aaOnPause 2 " + state);
            mediaSession.setActive(false);
            postPlayPause(state);
        }
    }


    /**
     * Mirror of pauseFromAuto: only a paused or stopped channel that is not buffering is toggled,
     * and the session is made active again first if pauseFromAuto had deactivated it.
     */
    private void playFromAuto() {
        int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        Log.d(logTag, "aaOnPlay 1 " + state);
        if ((state == BASS.BASS_ACTIVE_PAUSED || state == BASS.BASS_ACTIVE_STOPPED)
                && !PlayFragment.isBuffering) {
            Log.d(logTag, "aaOnPlay 2 ");
            if (!mediaSession.isActive()) {
                Log.d(logTag, "aaOnPlay 3 ");
                mediaSession.setActive(true);
            }
            postPlayPause(state);
        }
    }


    /**
     * The caller's state is checked again inside the posted runnable, and togglePlayback runs only
     * if the channel is still in that state. Example: a pause sees the stream playing, but if it
     * is already paused when the runnable runs, no toggle happens, so it is not restarted.
     */
    private void postPlayPause(int state) {
        // With no activity there is no play fragment, and the request is dropped.
        PlayFragment fragment = isActivityRunning() ? (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex) : null;
        Log.d(logTag, "aaOnClickPlayPause 1 ");
        if (fragment != null) {
            Log.d(logTag, "aaOnClickPlayPause 2 ");
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(logTag, "aaOnClickPlayPause 3 ");
                            if (BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == state) {
                                Log.d(logTag, "aaOnClickPlayPause 4 " + state);
                                fragment.togglePlayback(true);
                            }
                        }
                    });
        }
    }

    /**
     * Publishes one of two states: stopped or paused maps to PAUSED at speed 0, and every other
     * BASS state maps to PLAYING at speed 1. The position is passed through unchanged;
     * onAutoNotify passes -1.
     */
    private void updatePlaybackState(long playBackPosition) {
        Log.d(logTag, "updateAAmediaSessionPlaybackState 1");
        int state;
        int basState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        if (basState != BASS.BASS_ACTIVE_STOPPED && basState != BASS.BASS_ACTIVE_PAUSED) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else {
            state = PlaybackStateCompat.STATE_PAUSED;
        }
        long actions;
        // Skip actions are advertised only for podcasts or when there is more than one station;
        // with one station and no podcast, only play and pause are offered.
        if (PlayFragment.isPodcast() || RadioTelveniaApplication.getRadioResult().getStations().size() > 1) {
            actions = PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        } else {
            actions = PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PAUSE;
        }

        // The framework builder is used and its result is converted to the compat type that the
        // session takes.
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder().setActions(actions);
        if (PlaybackStateCompat.STATE_PAUSED == state) {
            stateBuilder.setState(PlaybackState.STATE_PAUSED, playBackPosition, 0f);
            Log.d(logTag, "updateAAmediaSessionPlaybackState 2a STATE_PAUSED");
        } else {
            stateBuilder.setState(PlaybackState.STATE_PLAYING, playBackPosition, 1f);
            Log.d(logTag, "updateAAmediaSessionPlaybackState 2b STATE_PLAYING");
        }
        mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
    }


    /**
     * Title and subtitle become the two display lines, and album carries the station name that
     * onAutoNotify passes in.
     */
    private void updateMetadata(String title, String subtitle, String album, long duration, long start, long end) {
        Log.d(logTag, "updateAAmediaSessionMetadata");
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
        // The default logo fills both art and display icon; album art prefers the custom cover and
        // falls back to the logo, and with neither bitmap no image is set.
        if (PlayFragment.defaultLogo != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.defaultLogo)
                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.defaultLogo);
        }

        if (PlayFragment.customCover != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.customCover);
        } else if (PlayFragment.defaultLogo != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.defaultLogo);
        }
        mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metadataBuilder.build()));
    }

    /**
     * Shared entry for the local broadcasts and onCreate. It creates the session if needed, makes
     * it active, then refreshes metadata or playback state according to the action; any other
     * action, such as the filter's own name, only activates the session.
     */
    private void onAutoNotify(String action) {
        String artistString = "";
        String titleString = "";
        String stationString = "";
        Log.d(logTag, "androidAutoNotifyChange 1");

        if (mediaSession == null) {
            Log.d(logTag, "androidAutoNotifyChange 2");
            initMediaSession();
        }

        if (mediaSession != null) {
            if (!mediaSession.isActive()) {
                Log.d(logTag, "androidAutoNotifyChange 3");
                mediaSession.setActive(true);
            }

            if (action.equals("AndroidAutoIntentActionUpdateCover")) {
                // Current song fields win; without a current song the PlayFragment defaults are
                // used.
                artistString = PlayFragment.currentSong != null ? PlayFragment.currentSong.artist : PlayFragment.defaultArtist;
                titleString = PlayFragment.currentSong != null ? PlayFragment.currentSong.title : PlayFragment.defaultTitle;
                // The station line is defaultArtist when it is non-empty, otherwise the radio
                // result's channel name. A null defaultArtist or radio result throws here; the
                // error is logged and the metadata is still sent with an empty station line.
                try {
                    stationString = !PlayFragment.defaultArtist.equals("") ? PlayFragment.defaultArtist : RadioTelveniaApplication.getRadioResult().getChannelName();
                } catch (NullPointerException e) {
                    Log.e(logTag, e.toString());
                }
                updateMetadata(titleString, artistString, stationString, 00, -1, 0);
            } else if (action.equals("AndroidAutoIntentActionUpdateState")) {
                updatePlaybackState(-1);
            }
        }
    }

    /**
     * True only when isAndroidAuto holds and UiModeManager reports the car mode type; a
     * NullPointerException on the way is logged and gives false.
     */
    public static boolean isCarMode(Context context) {
        try {
            if (isAndroidAuto(context)) {
                UiModeManager uiModeManager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
                if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
                    Log.d(logTag, "Running in Car mode");
                    return true;
                }
            }
            Log.d(logTag, "NOT Running on a Car mode");
            return false;
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
            return false;
        }
    }

    private Boolean isActivityRunning() {
        return MainActivity.getInstance() != null;
    }


    /**
     * Builds one playable item per station, in list order, with the index as media ID ("0", "1",
     * ...), the station name as title and its logo as icon. If a NullPointerException occurs, for
     * example from a null radio result, the items built so far are returned, possibly none.
     */
    public static List<MediaBrowserCompat.MediaItem> buildMediaItems() {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        try {
            ArrayList<AppConfig2> streamList = RadioTelveniaApplication.getRadioResult().getStations();

            for (int i=0; i < streamList.size(); i++) {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(i));
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "");
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, streamList.get(i).name);
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, streamList.get(i).getLogo());
                MediaMetadataCompat metadata = builder.build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(metadata.getDescription(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }
        }  catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }
        return mediaItems;
    }



    /**
     * The null check means the session token is handed to the browser service only once, which
     * MediaBrowserServiceCompat requires. Both the media-button and transport-control flags are
     * set, and the session starts active.
     */
    private void initMediaSession() {
        Log.d(logTag, "initAndroidAutoMediaSession 1");
        if (mediaSession == null) {
            Log.d(logTag, "initAndroidAutoMediaSession 2");
            mediaSession = new MediaSessionCompat(this, getPackageName() + ".aaservice");
            setSessionToken(mediaSession.getSessionToken());
            mediaSession.setCallback(new MediaCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    private final class MediaCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(logTag, "onPlayFromMediaId " + mediaId);
            PlayFragment fragment = isActivityRunning() ? (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex) : null;
            if (fragment != null) {
                AppConfig2 appConfig = RadioTelveniaApplication.getRadioResult().getStations().get(Integer.valueOf(mediaId));
                fragment.selectStation(appConfig);
            }
        }


        @Override
        public void onPause() {
            pauseFromAuto();
        }

        @Override
        public void onPlay() {
            playFromAuto();
        }


        @Override
        public void onSkipToNext() {
            // Next moves podcasts forward with switchPodcast(1) and stations with
            // switchAudioStation(1). While the matching switching flag is set, the press is
            // ignored rather than starting a second switch.
            final PlayFragment fragment = isActivityRunning() ? (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex) : null;
            if (fragment != null) {
                if (PlayFragment.isPodcast() && !fragment.podcastSwitching) {
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    fragment.switchPodcast(1);
                                }
                            });
                } else if (! PlayFragment.isPodcast() && !fragment.stationSwitching) {
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    fragment.switchAudioStation(1);
                                }
                            });
                }
            }
        }

        @Override
        public void onSkipToPrevious() {
            // Previous uses onPodcastPrevClick for podcasts and switchAudioStation(-1) for
            // stations, with the same switching-flag guard as onSkipToNext.
            final PlayFragment fragment = isActivityRunning() ? (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex) : null;
            if (fragment != null) {
                if (PlayFragment.isPodcast() && ! fragment.podcastSwitching) {
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    fragment.onPodcastPrevClick();
                                }
                            });
                } else if (! PlayFragment.isPodcast() && !fragment.stationSwitching) {
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    fragment.switchAudioStation(-1);
                                }
                            });
                }

            }
        }

        /**
         * Stop, seek, queue and custom actions are accepted and ignored; none of them is among the
         * actions that updatePlaybackState advertises.
         */
        @Override
        public void onStop() {
            Log.d(logTag, "onStop");
        }

        @Override
        public void onSeekTo(long pos) {
            // do nothing
        }

        @Override
        public void onSkipToQueueItem(long pos) {
            // do nothing
        }

        @Override
        public void onCustomAction(String command, Bundle extras) {
            // do nothing
        }
    }

    /**
     * Initialize the car mode notification listener
     */
    private void registerAutoReceiver() {
        Log.d(logTag, "registerAAReceiver");
        // The receiver is local-only and is unregistered in onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A null action is skipped because onAutoNotify compares it with equals.
                if (action != null){
                    onAutoNotify(action);
                }
            }
        };
        // Three actions are matched: the cover and state updates, plus the filter's own name,
        // which onAutoNotify treats as activate-only.
        IntentFilter filter = new IntentFilter("AndroidAutoNotifyIntentFilter");
        filter.addAction("AndroidAutoIntentActionUpdateCover");
        filter.addAction("AndroidAutoIntentActionUpdateState");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }


    /**
     * Every client gets the same root with no extras; onLoadChildren does not look at which parent
     * is asked for.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName,
                                         int clientUid, Bundle rootHints) {
        Log.d(logTag, "onGetRoot: clientPackageName " + clientPackageName +
                "; clientUid " + clientUid);
        return new BrowserRoot("radioxdevel_root", null);
    }

    /**
     * Always sends the full station list, so the root and any other ID show the same flat list.
     */
    @Override
    public void onLoadChildren(final String parentMediaId,
                               final Result<List<MediaBrowserCompat.MediaItem>> result) {
        try {
            Log.d(logTag, "onLoadChildren " + parentMediaId);
            result.sendResult(MyAndroidAutoMusicService.buildMediaItems());
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Work happens only when isAndroidAuto holds. The receiver is registered first, so broadcasts
     * from the player arrive from here on. With no MainActivity and the car mode type active, the
     * app is launched through NotificationPlayerActivity. Otherwise the current cover and then the
     * state are pushed at once, and the cover update also creates the session.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "car step 0 ");
        try {
            Log.d(logTag, "car step 1 " + isCarMode(getApplicationContext()));
            if (isAndroidAuto(getApplicationContext())) {
                // Register AndroidAuto Notifier for main activity
                registerAutoReceiver();
                Log.d(logTag, "car step 2 " + isCarMode(getApplicationContext()));
                if (!isActivityRunning() && isCarMode(getApplicationContext())) {
                    Log.d(logTag, "car step 3a");
                    // Launch the app through the notification player activity
                    Intent intent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
                    // Needed because the activity is started from a service context rather than
                    // from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Log.d(logTag, "car step 3b");
                    // update player
                    onAutoNotify("AndroidAutoIntentActionUpdateCover");
                    onAutoNotify("AndroidAutoIntentActionUpdateState");
                }
            }
        } catch (NullPointerException e) {
            Log.d(logTag, "car step 1b");
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Each resource is released only if it was created, and neither is created when isAndroidAuto
     * is false.
     */
    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
    }
}
