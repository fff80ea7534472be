/*
 * Tests how the service reacts to policy keys in Settings.Global, to account broadcasts, to log
 * metrics and to being destroyed. setUp resets statics and sets battery power with manual
 * brightness 255, so each pass records brightness. Each test then boots through Host, changes a
 * setting or sends a broadcast, and runs Host.idle or Host.next so the service thread handles it.
 * It then reads the SYSTEM brightness ring in the store and prefix counts of log lines. The flush
 * line in those counts marks a restart of collection.
 */
package com.amazon.firepowerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private static final ResourceType BRIGHTNESS = ResourceType.SCREEN_BRIGHTNESS;
    private static final int SYSTEM = FirepowerStatsHelper.SYSTEM_RESOURCE_ID;
    /**
     * Prefix of the log line written for each recorded counter metric; a source and the counters
     * follow it.
     */
    private static final String METRIC = "Recorded program=FirePowerNotification source=";
    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        Host.fresh();
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        Host.battery(0);
        Host.brightness(255, 0);
    }

    @Test
    public void newMaxTrackingPeriodRestartsCollectionWithRingsOfTheNewSize() throws Exception {
        // With a ring of 2, the boot pass and one screen-on reach 2 intervals without a wrap.
        Host.policy(2);
        FirepowerStatsService service = Host.boot().get();
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertEquals(2, Host.intervals(BRIGHTNESS));

        // After idling, the service has taken the new value and restarted. The rings are rebuilt
        // with 4 slots, so slot 4 exists and slot 5 does not.
        Settings.Global.putLong(cr, "firepower_max_tracking_period", 4);
        Host.idle(service);
        assertEquals(1, Host.count("Flushing all statistics"));
        assertNotNull(Host.store().getIntervalHistory(BRIGHTNESS, SYSTEM, 4));
        assertNull(Host.store().getIntervalHistory(BRIGHTNESS, SYSTEM, 5));
        // The restart's own pass starts the ring again; it wraps after 4 more intervals.
        assertEquals(1, Host.intervals(BRIGHTNESS));
        // Intervals 2, 3 and 4 fill the new ring without wrapping.
        for (int i = 2; i <= 4; i++) {
            Host.next(service, Intent.ACTION_SCREEN_ON);
            assertEquals(i, Host.intervals(BRIGHTNESS));
        }
    }

    @Test
    public void changeOfEachPolicyKeyReloadsItAndRestartsCollection() throws Exception {
        Host.policy(2);
        FirepowerStatsService service = Host.boot().get();
        // Each row holds a key, a new value and the log line that shows it was reloaded. Every
        // change adds one flush, so after row i the flush count is i + 1.
        String[][] changes = {
                {"firepower_one_time_notification", "0", "Change in policy OneTimeNotification:false"},
                {"firepower_screen_brightness_tracking_enabled", "1", "Change in policy ScreenBrightnessNotification Enabled:true"},
                {"firepower_wan_tracking_enabled", "1", "Change in policy WanNotification Enabled:true"},
                {"firepower_interval_time", "500", "Change in Tracking interval policy:500"},
                {"firepower_max_tracking_period", "3", "Change in policy Max Tracking Period:3"},
                {"firepower_screen_brightness_tracking_level", "50", "Change in policy Screen Brightness Tracking level:50"},
                {"firepower_wan_notification_threshold", "9", "Change in policy WAN notification threshold:9"}};
        for (int i = 0; i < changes.length; i++) {
            Settings.Global.putString(cr, changes[i][0], changes[i][1]);
            Host.idle(service);
            assertEquals(changes[i][0], i + 1, Host.count("Flushing all statistics"));
            // Log lines are matched by prefix and may repeat, so this only requires at least one
            // match.
            assertEquals(changes[i][0], 1, Host.count(changes[i][2]) > 0 ? 1 : 0);
        }
    }

    @Test
    public void absentPolicyKeysLeaveTheDefaultsOfSevenDailyIntervals() throws Exception {
        // Host.policy is not called, so the keys are absent and the defaults apply: a ring of 7
        // slots.
        FirepowerStatsService service = Host.boot().get();
        assertNotNull(Host.store().getIntervalHistory(BRIGHTNESS, SYSTEM, 7));
        assertNull(Host.store().getIntervalHistory(BRIGHTNESS, SYSTEM, 8));
        Host.next(service, Intent.ACTION_SCREEN_ON);
        // With the default interval, the screen-on pass after Host.next's short sleep stays in the
        // boot interval, so the count remains 1.
        assertEquals(1, Host.intervals(BRIGHTNESS));
    }

    @Test
    public void accountAddedOrRemovedRestartsCollectionAfresh() throws Exception {
        Host.policy(10);
        FirepowerStatsService service = Host.boot().get();
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertEquals(2, Host.intervals(BRIGHTNESS));
        // Host.next sends the account action as a plain broadcast. Collection restarts, and the
        // restart's own pass starts the ring at 1.
        Host.next(service, "com.amazon.dcp.sso.action.account.added");
        assertEquals(1, Host.count("Flushing all statistics"));
        assertEquals(1, Host.intervals(BRIGHTNESS));
        Host.next(service, "com.amazon.dcp.sso.action.account.removed");
        // The removal restarts collection once more.
        assertEquals(2, Host.count("Flushing all statistics"));
    }

    @Test
    public void withNothingTrackedAtBootNoScreenOrAccountEventIsReceived() throws Exception {
        // Brightness tracking is turned off before boot.
        Settings.Global.putInt(cr, "firepower_screen_brightness_tracking_enabled", 0);
        FirepowerStatsService service = Host.boot().get();
        Host.next(service, Intent.ACTION_SCREEN_ON);
        Host.next(service, "com.amazon.dcp.sso.action.account.added");
        // Only the boot pass logs a collection metric: the screen-on broadcast runs no pass and
        // the account broadcast causes no restart.
        assertEquals(1, Host.count(METRIC + "FirepowerStatsService counters={StatsCollectionTime="));
        assertEquals(0, Host.count("Flushing all statistics"));
    }

    @Test
    public void onceTrackingHasStoppedAnAccountChangeNoLongerRestartsCollection() throws Exception {
        Host.policy(1);
        FirepowerStatsService service = Host.boot().get();
        // The one-time brightness notification stops the only tracked resource.
        Host.next(service, Intent.ACTION_SCREEN_ON);
        // With nothing left tracked, the account broadcast does not restart collection, so no
        // flush is logged.
        Host.next(service, "com.amazon.dcp.sso.action.account.added");
        assertEquals(0, Host.count("Flushing all statistics"));
    }

    @Test
    public void passResetNotificationAndExceptionAreRecordedToTheDeviceLog() throws Exception {
        Host.policy(1);
        FirepowerStatsService service = Host.boot().get();
        // The boot pass records one collection-time metric.
        assertEquals(1, Host.count(METRIC + "FirepowerStatsService counters={StatsCollectionTime="));
        Host.next(service, "com.amazon.dcp.sso.action.account.added");
        // The restart caused by the account broadcast records a reset-time metric.
        assertEquals(1, Host.count(METRIC + "FirepowerStatsService counters={StatsResetTime="));
        Host.next(service, Intent.ACTION_SCREEN_ON);
        // With a ring of 1, the restart's pass fills the ring and this screen-on wraps it, so the
        // brightness notification counter records 1.
        assertEquals(1, Host.count(METRIC + "FirepowerStatsHelper counters={BrightnessNotificationCount=1.0}"));

        // A notification message for no known resource type fails in the handler.
        Host.notification(service, ResourceType.values().length);
        // The failure is recorded as one exception counter metric.
        assertEquals(1, Host.count(METRIC + "FirepowerStatsService counters={ExceptionCount=1.0}"));

        int recorded = Host.count(METRIC);
        // A counter with an empty name is expected to record nothing, so the metric count stays
        // the same.
        new MetricsManager(app).recordCounterMetric("FirepowerStatsHelper", "");
        assertEquals(recorded, Host.count(METRIC));
    }

    @Test
    public void destroyedServiceNoLongerGetsBroadcastsOrPolicyChanges() throws Exception {
        Host.policy(10);
        // Telephony and mobile data are on, so the service also follows radio_mobile_on, which the
        // second half of the test changes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Settings.Global.putInt(cr, "radio_mobile_on", 1);
        ServiceController<FirepowerStatsService> controller = Host.boot();
        HandlerThread thread = ReflectionHelpers.getField(controller.get(), "handlerThread");
        // Destroying the service ends its handler thread; join waits up to a second for it to
        // finish.
        controller.destroy();
        thread.join(1000);
        assertFalse(thread.isAlive());

        Thread.sleep(Host.INTERVAL + 20);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Settings.Global.putLong(cr, "firepower_max_tracking_period", 4);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the screen-on broadcast nor the policy change reached the destroyed service: the
        // count stays at the boot pass's 1 and no reload line is logged.
        assertEquals(1, Host.intervals(BRIGHTNESS));
        assertEquals(0, Host.count("Change in policy Max Tracking Period:4"));

        // Brightness is still tracked, yet the destroyed service's observers take no more changes.
        Host.brightness(120, 0);
        Settings.Global.putInt(cr, "radio_mobile_on", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The new service is created without a start command.
        FirepowerStatsService again = Robolectric.buildService(FirepowerStatsService.class).create().get();
        Host.idle(again);
        long intervals = Host.intervals(BRIGHTNESS);
        Thread.sleep(Host.INTERVAL + 20);
        Host.brightness(250, 0);
        Host.idle(again);
        // The change to 250, made one interval after the last record, adds exactly one interval
        // through the new service.
        assertEquals(intervals + 1, Host.intervals(BRIGHTNESS));
    }
}
