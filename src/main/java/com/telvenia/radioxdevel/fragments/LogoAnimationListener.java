/*
 * Listens to PlayFragment's logo animation. When the animation starts, a LogoUpdater is posted to
 * swap in the new bitmap part way through; when it ends, the fragment's now-playing display is
 * refreshed.
 */
package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;

class LogoAnimationListener implements Animation.AnimationListener
{
    final PlayFragment fragment;
    final Bitmap bitmap;
    final Boolean skipLoad;
    final Animation animation;

    LogoAnimationListener(PlayFragment f, Bitmap b, Boolean s, Animation a)
    {
        fragment = f;
        bitmap = b;
        skipLoad = s;
        animation = a;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Uses the stored animation's duration, not the argument's; a 1000 ms animation swaps the
        // logo at 700 ms.
        new Handler().postDelayed(new LogoUpdater(this), (long)(this.animation.getDuration() * 0.7));
    } //swaps the image at 70% of the animation

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(PlayFragment.TAG, "rotateLogo 8a end");
        fragment.refreshNowPlaying();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
};
