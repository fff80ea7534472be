/*
 * Stand-in for the device maker's multi-profile helper, which can't be had here. It answers
 * through Android's own multi-user calls.
 */
package com.amazon.android.os;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

public class MultipleProfileHelper {

    public static int myProfileId() {
        return UserHandle.myUserId();
    }

    public static int getForegroundProfileId() {
        return ActivityManager.getCurrentUser();
    }

    public static void sendOrderedBroadcastToProfile(Context context, Intent intent, int profileId,
            String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler,
            int initialCode, String initialData, Bundle initialExtras) {
        context.sendOrderedBroadcastAsUser(intent, UserHandle.of(profileId), receiverPermission,
                resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }
}
