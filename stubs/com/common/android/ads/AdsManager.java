package com.common.android.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for the ad service: it shows no ads and logs its setup. */
public class AdsManager {
    private static final AdsManager INSTANCE = new AdsManager();

    public static AdsManager getInstance(Context context) {
        return INSTANCE;
    }

    public void setup(int ads, boolean debug) {
        Log.i("AdsManager", "setup " + ads + " debug " + debug);
    }
}
