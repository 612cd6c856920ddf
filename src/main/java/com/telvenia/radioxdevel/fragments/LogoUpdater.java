/*
 * Applies a new logo to PlayFragment, reading everything from its LogoAnimationListener. The
 * bitmap goes to logoView and playbarLogo, or PlayFragment.defaultLogo does when the bitmap is
 * null. logoView's tag records which one was set: the bitmap itself, or the string "radioLogoTag".
 * Unless skipLoad is set, a blurred copy is drawn asynchronously into logoBackground with Blurry.
 */
package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

class LogoUpdater implements Runnable
{
    final LogoAnimationListener listener;

    LogoUpdater(LogoAnimationListener l)
    {
        listener = l;
    }

    @Override
    public void run() {
        Bitmap bitmap = listener.bitmap;
        AppCompatImageView logoView = listener.fragment.logoView;
        
        //CHANGE LOGO
        if(bitmap != null)
        {
            logoView.setImageBitmap(bitmap);
            listener.fragment.logoView.setTag(listener.bitmap);
            listener.fragment.playbarLogo.setImageBitmap(listener.bitmap);
            if(!listener.skipLoad)
            {
                try {
                    jp.wasabeef.blurry.Blurry.Composer request = jp.wasabeef.blurry.Blurry.with(listener.fragment.getActivity());
                    // The blur radius and downsampling factor are taken from PlayFragment's
                    // placeholderSize and logoBorder.
                    request.radius(PlayFragment.placeholderSize);
                    request.sampling(PlayFragment.logoBorder);
                    request.async();
                    request.from((listener.bitmap)).into((listener.fragment.logoBackground));

                }
                catch (Exception | OutOfMemoryError e)
                {
                    // A failed blur, including running out of memory, is only logged; the logos
                    // set above stay in place.
                    Log.e(PlayFragment.TAG, e.toString());
                }
            }
            Log.d(PlayFragment.TAG, "rotateLogo 6 bitmap not null");
        }
        else
        {
            logoView.setImageBitmap(PlayFragment.defaultLogo);
            listener.fragment.logoView.setTag("radioLogoTag");
            listener.fragment.playbarLogo.setImageBitmap(PlayFragment.defaultLogo);
            if(!listener.skipLoad) {
                try {
                    jp.wasabeef.blurry.Blurry.Composer request = jp.wasabeef.blurry.Blurry.with(listener.fragment.getActivity());
                    request.radius(PlayFragment.placeholderSize);
                    request.sampling(PlayFragment.logoBorder);
                    request.async();
                    // With no new bitmap, the background is blurred from the station logo bitmap
                    // rather than from defaultLogo.
                    request.from((listener.fragment.stationLogoBitmap)).into((listener.fragment.logoBackground));
                }
                catch (Exception | OutOfMemoryError e)
                {
                    Log.e(PlayFragment.TAG, e.toString());
                }
            }
            Log.d(PlayFragment.TAG, "rotateLogo 7 bitmap null");
        }
    }
};
