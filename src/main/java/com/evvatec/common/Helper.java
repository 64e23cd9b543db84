/*
 * Holds the one activity that init stores and destroy clears, and every other method reads it, so
 * init must come before any of them. Lifecycle events and photo results become a function name
 * plus one string argument, and all of them pass through callGame. callGame posts the Lua call to
 * the activity's GL thread, so the stored activity must be a Cocos2dxActivity. The meta-data and
 * asset readers run on the caller's thread.
 */
package com.evvatec.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/** The Java side's calls into the game: each event goes to the Lua function of its name, on the GL thread. */
public class Helper {
    private static Activity _activity = null;

    public static void init(Activity activity) {
        _activity = activity;
    }

    public static void destroy() {
        _activity = null;
    }

    /** The application's manifest meta-data value under name, or null when there is none. */
    public static String getMetaData(String name) {
        try {
            // GET_META_DATA is needed for metaData to be filled at all; even then it is null when
            // the manifest declares none, hence the check below.
            Bundle metaData = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(name);
            // toString turns a non-string value, such as an int from the manifest, into text.
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The bytes of the file at path in the app's assets, or an empty array when it can't be read. */
    public static byte[] nativeGetImageData(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = _activity.getAssets().open(path)) {
            // Reads in 7168-byte chunks until read returns -1; for example, a 16-byte asset takes
            // one read of 16 and then stops.
            byte[] buffer = new byte[7168];
            int count;
            while ((count = is.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A failure to open the asset, or one part way through reading it, gives an empty
            // array rather than the bytes read so far.
            return new byte[0];
        }
        return out.toByteArray();
    }

    public static void takePhotoResult(byte[] data, boolean isFrontCamera) {
        // Only the facing reaches the game, for example "true" for the front camera; the picture
        // bytes are not passed on.
        callGame("takePhotoResult", String.valueOf(isFrontCamera));
    }

    public static void takePhotoResultByCamera2(boolean saved) {
        callGame("takePhotoResultByCamera2", String.valueOf(saved));
    }

    public static void onStart() {
        FlurryAgent.onStartSession(_activity);
        callGame("onStart", "");
    }

    public static void flurryEndSession() {
        FlurryAgent.onEndSession(_activity);
    }

    public static void onResume() {
        callGame("onResume", "");
    }

    public static void onPause() {
        callGame("onPause", "");
    }

    public static void onStop() {
        callGame("onStop", "");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes are joined by a comma: request 3 with RESULT_OK (-1) becomes "3,-1".
        callGame("onActivityResult", requestCode + "," + resultCode);
    }

    public static void callGame(final String function, final String value) {
        ((Cocos2dxActivity) _activity).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The game receives a single string, so events with several values join them with
                // commas and the Lua side splits them.
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(function, value);
            }
        });
    }
}
