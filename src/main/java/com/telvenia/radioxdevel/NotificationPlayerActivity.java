/*
 * Trampoline that routes a launch and always finishes itself: as task root it starts
 * SplashActivity; otherwise, outside car mode, it brings the existing MainActivity forward, and in
 * car mode it only closes.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationPlayerActivity extends AppCompatActivity {

    private static final String logTag = NotificationPlayerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "car step 4 " + MyAndroidAutoMusicService.isCarMode(this));
        if (isTaskRoot()) {
            Log.d(logTag, "car step 5a");
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        } else if (! MyAndroidAutoMusicService.isCarMode(this)) {
            Log.d(logTag, "car step 5b");
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

        // Finishing in every branch keeps this screen out of the back stack.
        finish();
    }
}
