package com.evvatec.game;

/** The deep link waiting to be sent to the game; empty when there is none. */
public class AppIndexingData {
    private static String _data = "";

    public static String getData() {
        return _data;
    }

    public static void setData(String data) {
        _data = data;
    }
}
