package com.amazon.firepowerstats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * Extends the BroadcastReceiver and receives package manager intents. On receiving these
 * intents it sends message.
 */
public class PackageObserver extends BroadcastReceiver {

    /**
     * This is static so that an instance created through the no-argument constructor uses the
     * handler set by an earlier one. Without it, broadcasts are logged and dropped.
     */
    static Handler sHandler = null;
    private static String TAG = FirepowerStatsService.TAG + ":" + PackageObserver.class.getSimpleName();

    /**
     * Gets the handler and stores it. This is used for posting message.
     */
    public PackageObserver(Handler handler) {
        sHandler = handler;
    }

    public PackageObserver() {
    }

    /**
     * Extracts package Information from the intent and sends it to the Message that is posted
     * on receiving new intents.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // An action not matched below is still sent, with code -1.
        int what = -1;
        String action = intent.getAction();
        String packageName = "";
        // Stays -1 when the UID extra is absent.
        int uid = -1;

        if (sHandler == null) {
            Log.e(TAG, "Error - Handler is null");
            return;
        }

        Bundle pkgIntentBundle = intent.getExtras();
        if (pkgIntentBundle == null) {
            return;
        }
        if (pkgIntentBundle.containsKey(Intent.EXTRA_UID)) {
            uid = pkgIntentBundle.getInt(Intent.EXTRA_UID);
        }
        Uri data = intent.getData();
        if (data != null) {
            packageName = data.getSchemeSpecificPart();
        }

        // Message codes: 3 = package added, 4 = package removed, 5 = package replaced
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            what = 3;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            what = 4;
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            what = 5;
        }
        // arg1 is the uid, arg2 is unused, and obj is the package name or "".
        sHandler.sendMessage(sHandler.obtainMessage(what, uid,-1, packageName));
    }
}
