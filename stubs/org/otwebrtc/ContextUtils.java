/*
 * Plain stand-in for the video service's renderer library (own code written from its callers in this
 * tree): holds the application context. Session.Builder and Publisher.Builder initialise it, so
 * DeviceInformation can read the preferences through it once a call has been set up.
 */
package org.otwebrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
