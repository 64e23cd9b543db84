/*
 * A single shared instance logs the debug flag, platform and session type.
 */
package com.common.android.analyticscenter;

import android.content.Context;
import android.util.Log;

/** Stand-in for the analytics service: it logs what it is handed. */
public class AnalyticsCenterJni {
    private static final String TAG = "AnalyticsCenterJni";
    private static final AnalyticsCenterJni INSTANCE = new AnalyticsCenterJni();

    public static AnalyticsCenterJni getInstace() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debug) {
        Log.i(TAG, "debug " + debug);
    }

    public void setPlateform(int platform) {
        Log.i(TAG, "platform " + platform);
    }

    public void startSession(Context context, int type) {
        Log.i(TAG, "session " + type);
    }
}
