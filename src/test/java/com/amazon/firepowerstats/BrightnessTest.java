/*
 * Drives screen-brightness tracking through Host. Each test sets the policy and the
 * Settings.System brightness and boots the service. It then sends screen, power or
 * forwarded-brightness broadcasts and reads the interval count of the SYSTEM ring, the log and the
 * posted notifications. Host.next sleeps INTERVAL plus 20 ms before each broadcast, so every pass
 * lands in a new interval. Host.policy must run before Host.boot because the service is created
 * with those Settings.Global keys. setUp leaves the device on battery with manual brightness at
 * 255, which is above the tracking level, so passes record by default.
 */
package com.amazon.firepowerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrightnessTest {
    private static final ResourceType BRIGHTNESS = ResourceType.SCREEN_BRIGHTNESS;
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.fresh();
        app = RuntimeEnvironment.getApplication();
        Host.battery(0);
        Host.brightness(255, 0);
    }

    @Test
    public void startScreenAndPowerEventsEachRunOnePassButNothingIsCollectedWhilePlugged() throws Exception {
        Host.policy(10);
        FirepowerStatsService service = Host.boot().get();
        // The start command that Host.boot gives runs the first pass, which records one interval.
        assertEquals(1, Host.intervals(BRIGHTNESS));
        Host.next(service, Intent.ACTION_SCREEN_ON);
        Host.next(service, Intent.ACTION_SCREEN_OFF);
        Host.next(service, Intent.ACTION_POWER_DISCONNECTED);
        // Screen on, screen off and power disconnected each run one more pass: 1 + 3 = 4.
        assertEquals(4, Host.intervals(BRIGHTNESS));

        // Once the sticky battery intent says AC power, later passes collect nothing, so the count
        // stays at 4 after two more events.
        Host.battery(BatteryManager.BATTERY_PLUGGED_AC);
        Host.next(service, Intent.ACTION_POWER_CONNECTED);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertEquals(4, Host.intervals(BRIGHTNESS));
    }

    @Test
    public void manualHighBrightnessAddsRecordsAndAutoOrLowResetsOnce() throws Exception {
        Host.policy(10);
        FirepowerStatsService service = Host.boot().get();
        Host.next(service, Intent.ACTION_SCREEN_ON);
        // The boot pass plus one screen-on pass gives 2 intervals.
        assertEquals(2, Host.intervals(BRIGHTNESS));

        // Mode 1 is auto brightness. The pass under it leaves the ring with 0 intervals, so the
        // history was reset.
        Host.brightness(255, 1);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertEquals(0, Host.intervals(BRIGHTNESS));
        // 204 of 255 is 80%, the tracking level: not above it.
        Host.brightness(204, 0);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        // The two untracked passes, auto and then level 204, log the reset line only once between
        // them.
        assertEquals(1, Host.count("Resetting consolidated history for Screen Brightness."));

        // 205 is just above 80% of 255, so this pass records again and the ring starts over at 1
        // interval.
        Host.brightness(205, 0);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertEquals(1, Host.intervals(BRIGHTNESS));
        Host.brightness(0, 0);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        // Level 0 comes after new records exist, so it resets again and logs a second reset line.
        assertEquals(2, Host.count("Resetting consolidated history for Screen Brightness."));
    }

    @Test
    public void ringWrapRaisesTheBrightnessNotificationOnceAndStopsTracking() throws Exception {
        // With a ring of 2, the boot pass fills slot 1 and the first screen-on fills slot 2 with
        // no notification. The second screen-on wraps the ring and raises the notification.
        Host.policy(2);
        FirepowerStatsService service = Host.boot().get();
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertTrue(Host.notifications().isEmpty());
        Host.next(service, Intent.ACTION_SCREEN_ON);

        List<Notification> raised = Host.notifications();
        assertEquals(1, raised.size());
        ShadowNotification notification = shadowOf(raised.get(0));
        assertEquals(app.getString(R.string.notification_header), notification.getContentTitle());
        // No light-sensor feature is declared, so the text without the auto-brightness suggestion
        // is expected.
        assertEquals(app.getString(R.string.screen_brightness_notification_text_no_auto),
                notification.getContentText());
        assertEquals(R.drawable.ic_notification, raised.get(0).getSmallIcon().getResId());
        // The notification's PendingIntent is read through its shadow. The intent it saved names
        // the display settings screen.
        Intent target = shadowOf(raised.get(0).contentIntent).getSavedIntents()[0];
        assertEquals("com.android.settings.DisplaySettings", target.getComponent().getClassName());
        assertTrue(Host.store().getResource(BRIGHTNESS, FirepowerStatsHelper.SYSTEM_RESOURCE_ID).isNotified());

        // One-time mode: brightness is no longer tracked.
        Host.next(service, Intent.ACTION_SCREEN_ON);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertEquals(0, Host.intervals(BRIGHTNESS));
        // Two further passes raise no second notification.
        assertEquals(1, Host.notifications().size());
    }

    @Test
    public void withALightSensorTheTextSuggestsAutoBrightness() throws Exception {
        // Declaring FEATURE_SENSOR_LIGHT selects the text that suggests auto brightness.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT, true);
        // With a ring of 1, the boot pass fills it and the first screen-on pass wraps it, so one
        // screen-on is enough to raise the notification.
        Host.policy(1);
        FirepowerStatsService service = Host.boot().get();
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertEquals(app.getString(R.string.screen_brightness_notification_text),
                shadowOf(Host.notifications().get(0)).getContentText());
    }

    @Test
    public void notificationFindingBrightnessNoLongerManualAndHighRestartsCollectionAfresh() throws Exception {
        Host.policy(10);
        FirepowerStatsService service = Host.boot().get();
        // Auto mode is set after boot, so when the notification message is handled, brightness is
        // no longer manual.
        Host.brightness(255, 1);
        // Host.notification posts message 100 with the brightness type value directly to the
        // service's handler.
        Host.notification(service, BRIGHTNESS.getValue());
        assertTrue(Host.notifications().isEmpty());
        // Instead of notifying, the handler restarts collection, and the restart logs the flush
        // line once.
        assertEquals(1, Host.count("Flushing all statistics"));
    }

    @Test
    public void wrapWhileAnotherProfileIsInFrontIsRaisedLaterInProfileZero() throws Exception {
        // With a ring of 1, the first interval after boot wraps it.
        Host.policy(1);
        FirepowerStatsService service = Host.boot().get();
        switchUser(10);
        // The child profile forwards its brightness; the ring wraps while it is in front.
        Thread.sleep(Host.INTERVAL + 20);
        // forwarded builds the broadcast a child profile sends, addressed to
        // BrightnessChangeReceiver, carrying level 255 in manual mode.
        app.sendBroadcast(forwarded(255, 0));
        Host.idle(service);
        assertTrue(Host.notifications().isEmpty());
        // While profile 10 is in front, the notification is stored as pending instead of being
        // shown.
        assertTrue(Host.store().getResource(BRIGHTNESS, FirepowerStatsHelper.SYSTEM_RESOURCE_ID)
                .isNotificationPending());

        switchUser(0);
        // Back in profile 0, a screen-on pass shows the pending notification and clears the flag.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle(service);
        assertEquals(1, Host.notifications().size());
        assertFalse(Host.store().getResource(BRIGHTNESS, FirepowerStatsHelper.SYSTEM_RESOURCE_ID)
                .isNotificationPending());
    }

    @Test
    public void childProfileForwardsBrightnessThatProfileZeroTracks() throws Exception {
        // The child side: a service created in profile 10, which is in front.
        switchUser(10);
        // Only create is run here; nothing is started. The test expects creation alone to make the
        // child forward brightness changes.
        Robolectric.buildService(FirepowerStatsService.class).create();
        // Profile 0's receiver lives in another process on a device, not in the child's.
        ReflectionHelpers.setStaticField(BrightnessChangeReceiver.class, "sHandler", null);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 230);
        // Idling the main looper lets the brightness change be handled and the forwarded broadcast
        // be sent.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the one to profile 0, and it carries the new level 230.
        Intent toProfileZero = sent.get(sent.size() - 1);
        assertEquals("BRIGHTNESS_CHANGED_OTHER_PROFILE", toProfileZero.getAction());
        assertEquals(230, toProfileZero.getIntExtra("EXTRA_BRIGHTNESS_LEVEL", -1));

        // Profile 0 receives that intent while the child is still in front.
        Host.fresh();
        switchUser(0);
        Host.policy(10);
        FirepowerStatsService service = Host.boot().get();
        switchUser(10);
        Thread.sleep(Host.INTERVAL + 20);
        app.sendBroadcast(toProfileZero);
        Host.idle(service);
        // The boot pass plus the forwarded level give 2 intervals even though profile 10 is in
        // front, because 230 of 255 is about 90%, above the 80% tracking level.
        assertEquals(2, Host.intervals(BRIGHTNESS));
    }

    /**
     * Builds the broadcast a child profile sends to profile 0, targeted explicitly at
     * BrightnessChangeReceiver.
     */
    private Intent forwarded(int level, int mode) {
        return new Intent(app, BrightnessChangeReceiver.class).setAction("BRIGHTNESS_CHANGED_OTHER_PROFILE")
                .putExtra("EXTRA_BRIGHTNESS_LEVEL", level).putExtra("EXTRA_BRGHTNESS_MODE", mode);
    }

    /**
     * Adds the user to the shadow UserManager unless the id is 0, then makes that user current
     * through ActivityManager.switchUser.
     */
    private void switchUser(int userId) {
        if (userId != 0) {
            shadowOf((UserManager) app.getSystemService(UserManager.class)).addUser(userId, "secondary", 0);
        }
        app.getSystemService(ActivityManager.class).switchUser(userId);
    }
}
