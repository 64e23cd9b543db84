package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Flurry analytics session: it logs its start and end. */
public class FlurryAgent {
    public static void onStartSession(Context context) {
        Log.i("FlurryAgent", "start");
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "end");
    }
}
