package com.common.android.jni;

import android.util.Log;

/** Stand-in for the game's side of a deep link: it logs the link. */
public class JniAppIndexing {
    public static void sendInfo(String info) {
        Log.i("JniAppIndexing", info);
    }
}
