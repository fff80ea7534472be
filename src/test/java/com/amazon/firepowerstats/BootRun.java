package com.amazon.firepowerstats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: boots the app on a Robolectric device on battery and prints the device log. Not a
 * test; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class BootRun {

    @Test
    public void run() {
        Host.battery(0);
        Host.boot();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("VDIWEA".charAt(item.type - 2) + " " + item.tag + ": " + item.msg
                    + (item.throwable == null ? "" : " " + item.throwable));
        }
    }
}
