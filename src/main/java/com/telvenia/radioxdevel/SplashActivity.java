/*
 * Splash screen shown while RadioTelveniaApplication loads the radio configuration. It stores
 * itself in a static field in onCreate so the application's static callbacks can reach it.
 * openMainActivity starts MainActivity and closes the splash. showLoadFailure swaps the progress
 * bar for a message and a retry dialog: retry starts another fetch, and close exits the process.
 */
package com.telvenia.radioxdevel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.telvenia.radiomusicacademy.R;

public class SplashActivity extends AppCompatActivity
{
    /**
     * Set in onCreate. If it is still null when openMainActivity runs, the resulting
     * NullPointerException makes the process exit.
     */
    private static SplashActivity instance;
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Does nothing when MainActivity already exists. Otherwise it lifts the portrait lock set in
     * onCreate before starting MainActivity.
     */
    public static void openMainActivity(){
        try {
            Log.d(TAG, "IsCarUiMode 3");
            if (MainActivity.getInstance() == null) {
                Log.d(TAG, "IsCarUiMode 4");
                instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                Intent intent = new Intent(instance, MainActivity.class);
                instance.startActivity(intent);
                instance.finish();
            }
        }catch (NullPointerException e){
            Log.e(TAG, e.toString());
            System.exit(0);
        }
    }


    public static void showLoadFailure(Context context) {
        try{
            ((ProgressBar) instance.findViewById(R.id.splash_progress_bar)).setVisibility(View.INVISIBLE);
            ((AppCompatTextView) instance.findViewById(R.id.splash_loading_textview)).setText(R.string.splash_dialog_title);
            showRetryDialog(context);
        }catch (NullPointerException e){
            Log.e(TAG, e.toString());
        }

    }

    private static void showRetryDialog(final Context context) {
        // Skipped when the splash is gone or finishing, since the dialog needs its window.
        if (instance == null || instance.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.splash_dialog_title);
        builder.setMessage(R.string.splash_dialog_check_connection_msg);
        builder.setPositiveButton(R.string.splash_dialog_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ProgressBar) instance.findViewById(R.id.splash_progress_bar)).setVisibility(View.VISIBLE);
                ((AppCompatTextView) instance.findViewById(R.id.splash_loading_textview)).setText(R.string.loading);
                RadioTelveniaApplication.fetchRadioResult(context);
            }
        });
        builder.setNegativeButton(R.string.splash_dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                instance.finish();
                System.exit(0);
            }
        });
        // Not cancelable, so the user must choose retry or close.
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // In car mode the task is sent to the background before the layout is set up.
        if (MyAndroidAutoMusicService.isCarMode(this)) {
            Log.d(TAG, "car step 6 IsCarUiMode 2");
            this.moveTaskToBack(true);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        instance = this;

        try {
            // Locked to portrait while loading; openMainActivity unlocks it.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }catch (NullPointerException e){
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the splash while MainActivity exists closes the splash at once.
        if (MainActivity.getInstance() != null) instance.finish();
    }
}
