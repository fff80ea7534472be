/*
 * Starts FirepowerStatsService whenever a broadcast reaches this receiver; the intent's action is
 * not checked.
 */
package com.amazon.firepowerstats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This class receives the boot notification, then starts
 * the Firepower Stats Service
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = FirepowerStatsService.TAG + ":" + BootReceiver.class.getSimpleName();
    /**
     * Copied from FirepowerStatsHelper.DEBUG when the class loads.
     */
    private static boolean DEBUG = FirepowerStatsHelper.DEBUG;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (DEBUG) {
                Log.d(TAG, "BOOT_COMPLETED: Starting Service");
            }

            Intent serviceIntent = new Intent(context, FirepowerStatsService.class);
            context.startService(serviceIntent);
        } catch (SecurityException e) {
            // A SecurityException from starting the service is only logged, so onReceive returns
            // normally and the service is left unstarted.
            Log.e(TAG, "Security Exception: ", e);
        }
    }
}
