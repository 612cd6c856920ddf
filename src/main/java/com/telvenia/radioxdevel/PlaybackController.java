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
    public void openUrl(String url);
    public void reloadPlayer();
    public void onPlaybackStarted();
    public void selectTab(int position);
    public Boolean shouldAutoPlay();
    /**
     * With startPlayback set, the song page plays the song's preview when it opens.
     */
    public void showSongDetail(final Song song, Boolean startPlayback);
    public void refreshFavorites();
    public Notification buildNotification();
    public void onPlaybackStop();
    public Boolean isMeterEnabled();
    public int getCurrentPosition();
    public Boolean isFeatureEnabled(String feature);
    public Boolean isTablet();
    public void showFragment(Fragment fragment);
    /**
     * With addBackState set, the transaction is added to the back stack.
     */
    public void showFragmentWithState(Fragment f , Boolean addBackState);
    public Boolean appIsInPause();
    public void refreshPlaybackState();
    public Boolean isBannerVisible();
}
