package org.cocos2dx.lib;

import android.util.Log;

/** Stand-in for the engine's bridge to the game's Lua side: it logs each call. */
public class Cocos2dxLuaJavaBridge {
    public static void callLuaGlobalFunctionWithString(String function, String value) {
        Log.i("Cocos2dxLuaJavaBridge", function + "(" + value + ")");
    }
}
