// Stand-in for the OneSignal push SDK (com.onesignal:OneSignal): the served 3.x needs com.android.support and
// Firebase classes that no registry here serves, 4.x+ needs Firebase from Google's repository. Push itself is an
// outside service: this logs the app id the app starts it with and delivers nothing.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {

    /** Starts push for the app: the stand-in only logs the app id it was started with. */
    public static void init(Context context, String googleProjectNumber, String oneSignalAppId) {
        Log.i("OneSignal", "push started for app " + oneSignalAppId + " (project " + googleProjectNumber + ")");
    }
}
