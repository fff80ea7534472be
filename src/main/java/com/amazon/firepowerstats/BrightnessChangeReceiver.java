/*
 * Forwards brightness changes reported from another profile to a Handler as message 9, with the
 * level as arg1, the mode as arg2 and a receive-time TimeUtils as obj. The Handler is kept in a
 * static field, so an instance built with the no-argument constructor still posts to the last
 * Handler given; until one is given, broadcasts are dropped.
 */
package com.amazon.firepowerstats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Receives details of Brightness change in a profile from another.
 */
public class BrightnessChangeReceiver extends BroadcastReceiver {
    /**
     * Static so every instance shares one Handler; each new Handler-taking instance replaces it.
     */
    private static Handler sHandler = null;
    private static String TAG = FirepowerStatsService.TAG + ":" + BrightnessChangeReceiver.class.getSimpleName();
    private static boolean DEBUG = FirepowerStatsHelper.DEBUG;

    public BrightnessChangeReceiver(Handler handler) {
        sHandler = handler;
    }

    public BrightnessChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Timestamp is taken first so it reflects when the broadcast arrived, before any checks or
        // parsing.
        TimeUtils timeUtilsObj = new TimeUtils(System.nanoTime());
        int brightnessLevel = 0;
        int brightnessMode = 0;
        Message msg;

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if(DEBUG) Log.d(TAG, "Brightness Change details received from Child profile");
        if(extras == null) { Log.e(TAG, "Extra details not found."); return;}

        if(sHandler == null) {Log.e(TAG, "Error- Handler is null."); return;}

        // Missing extras leave level and mode at 0.
        if(extras.containsKey("EXTRA_BRIGHTNESS_LEVEL")) {
            brightnessLevel = extras.getInt("EXTRA_BRIGHTNESS_LEVEL");
        }
        if(extras.containsKey("EXTRA_BRGHTNESS_MODE")) {
            brightnessMode = extras.getInt("EXTRA_BRGHTNESS_MODE");
        }

        // Other actions are parsed but never forwarded.
        if ("BRIGHTNESS_CHANGED_OTHER_PROFILE".equals(action)) {
            // message 9: brightness changed in another profile
            msg = sHandler.obtainMessage(9, brightnessLevel, brightnessMode, timeUtilsObj);
            sHandler.sendMessage(msg);
        }

    }
}
