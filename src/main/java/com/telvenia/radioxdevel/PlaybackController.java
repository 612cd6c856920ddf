package com.telvenia.radioxdevel;

import android.app.Notification;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.radioxdevel.model.Song;

/**
 * Contract between the playback UI and the player, covering notification, tabs and fragments.
 */
public interface PlaybackController {

    public Fragment getFragment(int fragmentPos);
    public ViewPager getViewPager();
    public void setTitle (String title);
    public void startPlayback();
    public void stopPlayback();
    public void selectTab(int position);
    public Boolean isPlaying();
    /**
     * The force flag is passed with the song to setSong.
     */
    public void setSong(final Song song, Boolean force);
    public void skipNext();
    public Notification buildNotification();
    public void updateNotification();
    public Boolean isMuted();
    public int getCurrentPosition();
    public Boolean isFavorite(String songName);
    public Boolean isPrepared();
    public void showFragment(Fragment fragment);
    /**
     * The Boolean flag decides whether the back stack is cleared before the fragment is shown.
     */
    public void showFragmentWithState(Fragment f , Boolean removeFragmentsInBackStack);
    public Boolean isBuffering();
    public void pausePlayback();
    public Boolean isRepeating();
}
