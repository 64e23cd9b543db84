package com.evvatec.game;

import com.evvatec.common.Helper;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's activity: it tells the game its platform, debug mode and event setting. */
public abstract class GZCocos2dxActivity extends Cocos2dxActivity {
    public abstract int getPlatformCode();

    public abstract boolean getDebugMode();

    public abstract boolean enableEvent();

    protected void setupNativeEnvironment() {
        Helper.callGame("setupNativeEnvironment", getPlatformCode() + "," + getDebugMode() + "," + enableEvent());
    }
}
