package com.common.android.analyticscenter.utils;

import android.util.Log;

/** Stand-in for the analytics service's platform setting: it logs it. */
public class AppPlateform {
    public static void setPlateform(int platform) {
        Log.i("AppPlateform", "platform " + platform);
    }
}
