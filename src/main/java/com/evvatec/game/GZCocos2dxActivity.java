package com.evvatec.game;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/** The game's activity: it tells the game its platform, debug mode and event setting. */
public abstract class GZCocos2dxActivity extends Cocos2dxActivity {
    public abstract int getPlatformCode();

    public abstract boolean getDebugMode();

    public abstract boolean enableEvent();

    protected void setupNativeEnvironment() {
        final String value = getPlatformCode() + "," + getDebugMode() + "," + enableEvent();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("setupNativeEnvironment", value);
            }
        });
    }
}
