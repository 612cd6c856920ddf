/*
 * Plays the video URL from the "VideoLive" extra full screen in a VideoView held in a static
 * field, so one view object can outlive an instance until onDestroy clears it. When the video is
 * prepared, the app's audio stream is stopped and playback starts. onPause records in the static
 * savedPlaying whether the video was playing, then stops it and detaches the view; onPostResume
 * reads that flag to resume or close. Buffering-start info events hide the container, and
 * render-start or buffering-end events show it.
 */
package com.telvenia.radioxdevel;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;

public class PlayVideoActivity extends AppCompatActivity {

    public static final String logTag = PlayVideoActivity.class.getSimpleName();
    private LinearLayout videoContainer;
    private String videoUrl;
    public static VideoView videoView;
    /**
     * Three states: null means no pause since onCreate; true or false tells whether the video was
     * playing at the last pause.
     */
    public static Boolean savedPlaying;

    public static Boolean getSavedPlaying() {
        return savedPlaying;
    }

    public static void setSavedPlaying(Boolean savedPlaying) {
        PlayVideoActivity.savedPlaying = savedPlaying;
    }

    /**
     * Does nothing once onDestroy has cleared the view.
     */
    public void startVideo() {
        if (videoView != null) {
            videoView.start();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);
        // A state left by an earlier video screen, or set while none was open, is not this one's.
        savedPlaying = null;

        videoUrl = (String) getIntent().getSerializableExtra("VideoLive");
        videoContainer = (LinearLayout) findViewById(R.id.PlayVideoActivity_video_layout);

        MediaController mediaController = new MediaController(this);
        // A view left by an earlier instance that has not been destroyed yet is reused instead of
        // creating a new one.
        if (videoView == null) {
            videoView = new VideoView(this) {
                // Reporting that pause is always possible keeps the controller's pause button
                // enabled.
                @Override
                public boolean canPause() {
                    return true;
                }
            };
        }
        // addView throws if the view still has a parent, such as another instance's container; the
        // error is logged and setup goes on.
        try {
            videoContainer.addView(videoView);
        } catch(Exception ex) {
            Log.e(logTag, ex.toString());
        }


        // make sure to call setVideoURI
        videoView.setVideoURI(Uri.parse(videoUrl));

        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        mediaController.requestFocus();

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                if (android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                    Log.d(logTag, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                    videoContainer.setVisibility(View.VISIBLE);
                }

                if (android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                    Log.d(logTag, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                    videoContainer.setVisibility(View.INVISIBLE);
                }

                if (android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                    Log.d(logTag, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                    videoContainer.setVisibility(View.VISIBLE);
                }

                if (android.media.MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                    Log.d(logTag, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                }

                if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == what) {
                    Log.d(logTag, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                }

                if (MediaPlayer.MEDIA_ERROR_IO == what) {
                    Log.d(logTag, "setOnInfoListener MEDIA_ERROR_IO");
                }

                if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                    Log.d(logTag, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                }

                if (MediaPlayer.MEDIA_ERROR_MALFORMED == what) {
                    Log.d(logTag, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                }

                // Returning false leaves the event unhandled; the error-code checks above only
                // log.
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer arg0) {
                // The audio stream is stopped before the video starts, so the two never play
                // together. With MainActivity gone there is no audio to stop.
                PlayFragment fragment = MainActivity.getInstance() == null ? null : (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTabIndex);
                if (fragment != null) {
                   fragment.stopPlayback(true);
                }
                startVideo();
            }
        });
    }


    @Override
    protected void onDestroy () {
        Log.d(logTag, "mVideoView step3");
        Log.d(logTag, "PlayVideoActivity onDestroy " + savedPlaying);
        // Clearing the static view makes the next onCreate build a new one; savedPlaying is left
        // for onCreate to reset.
        videoView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Read before stopPlayback, after which the view no longer reports playing.
        savedPlaying = videoView.isPlaying();
        Log.d(logTag, "PlayVideoActivity onPause " + savedPlaying);
        Log.d(logTag, "mVideoView step1");
        videoView.stopPlayback();
        // Detaching lets onPostResume add the same view again without a parent conflict.
        videoContainer.removeAllViews();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Right after onCreate the flag is null and nothing happens here; onPrepared starts the
        // video instead. After a pause, true re-attaches the view and starts it, while false
        // closes the screen, so a video the user had paused ends when the user returns.
        Boolean resume = getSavedPlaying();
        if (resume != null) {
            if (resume) {
                try {
                    videoContainer.removeAllViews();
                    videoContainer.addView(videoView);
                    startVideo();
                } catch (Exception e) {
                    Log.d(logTag, "mVideoView step5");
                }
            } else {
                Log.d(logTag, "mVideoView step6");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Clearing after super leaves nothing, view state included, to restore if the activity is
        // recreated.
        savedInstanceState.clear();
    }

    @Override
    protected void onStop () {
        Log.d(logTag, "PlayVideoActivity onStop " + savedPlaying);
        Log.d(logTag, "mVideoView step2");
        super.onStop();
    }
}
