/*
 * Handles player notification button intents on the IntentService worker thread. Without a
 * MainActivity it opens NotificationPlayerActivity through a PendingIntent and ignores the action.
 * Otherwise it maps the action to a play fragment call, posted to the main looper so the fragment
 * is touched only on the main thread. Prev and next choose podcast or station navigation by
 * whether RadioTelveniaApplication.currentStation is set.
 */
package com.telvenia.radioxdevel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvenia.radioxdevel.fragments.PlayFragment;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("notificationIntentService");
    }


    /**
     * IntentService delivers intents one at a time on a single background thread, so each call
     * here runs off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Intent act = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent; it is
            // sent right away, and a cancelled one is only logged.
            PendingIntent pActivityIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, act, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pActivityIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(MainActivity.TAG, e.toString());
            }

        } else {
            final PlayFragment fragment = (PlayFragment) mainActivity.getFragment(MainActivity.playTabIndex);
            // A missing play fragment drops the intent, and an action not listed below does
            // nothing.
            if (fragment != null) {
                final String action = intent.getAction();
                Handler handler;
                switch (action) {
                    case "com.telvenia.radiomusicacademy.play":
                        handler = new Handler(Looper.getMainLooper());
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // togglePlayback(true) is the same call that the Auto
                                        // service makes for both play and pause.
                                        fragment.togglePlayback(true);
                                    }
                                });
                        break;
                    case "com.telvenia.radiomusicacademy.volume":
                        handler = new Handler(Looper.getMainLooper());
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        fragment.onClickMuteButton();
                                    }
                                });
                        break;
                    case "com.telvenia.radiomusicacademy.prev":
                        // A non-null currentStation selects podcast navigation and null selects
                        // stations. If a podcast switch is already under way, the press is dropped
                        // rather than turned into a station switch, because the second branch
                        // needs currentStation to be null.
                        if (RadioTelveniaApplication.currentStation != null && !fragment.podcastSwitching) {
                            handler = new Handler(Looper.getMainLooper());
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.onPodcastPrevClick();
                                        }
                                    });
                        } else if (RadioTelveniaApplication.currentStation == null && !fragment.stationSwitching) {
                            new Handler(Looper.getMainLooper()).post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.switchAudioStation(-1);
                                        }
                                    });
                        }
                        break;
                    case "com.telvenia.radiomusicacademy.next":
                        // Same split as prev, moving forward: switchPodcast(1) or
                        // switchAudioStation(1).
                        if (RadioTelveniaApplication.currentStation != null && !fragment.podcastSwitching) {
                            handler = new Handler(Looper.getMainLooper());
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.switchPodcast(1);
                                        }
                                    });
                        } else if (RadioTelveniaApplication.currentStation == null && !fragment.stationSwitching) {
                            new Handler(Looper.getMainLooper()).post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            fragment.switchAudioStation(1);
                                        }
                                    });
                        }
                        break;
                    case "com.telvenia.radiomusicacademy.favorite":
                        handler = new Handler(Looper.getMainLooper());
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        fragment.toggleFavorite(false);
                                    }
                                });
                        break;
                    }
            }
        }
    }
}
