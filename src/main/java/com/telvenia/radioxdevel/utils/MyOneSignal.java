package com.telvenia.radioxdevel.utils;

import android.content.Context;

import com.onesignal.OneSignal;
import com.telvenia.radiomusicacademy.R;

/**
 * Starts OneSignal push for the app, with the app id and project number kept as settings.
 */
public class MyOneSignal {

    private final Context context;

    public MyOneSignal(Context context) {
        this.context = context;
    }

    public void initOneSignal() {
        OneSignal.init(context,
                context.getString(R.string.onesignal_google_project_number),
                context.getString(R.string.onesignal_app_id));
    }
}
