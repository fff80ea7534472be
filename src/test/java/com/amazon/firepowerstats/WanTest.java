/*
 * Tests mobile-data (WAN) tracking per UID and for the system total. setUp declares telephony,
 * with mobile data on and airplane mode off. bootWithPackages installs three packages over two
 * UIDs, then sets each UID's mobile bytes through SystemHealthManager health stats. It also sets a
 * launch count through UsageStatsManager and a device total through TrafficStats, and then boots.
 * Tests change those counters and run screen-on passes, package broadcasts or setting changes.
 * They then read the stored packages, the launch counts and the WAN histories, where the first
 * record sets a base and later records add deltas.
 */
package com.amazon.firepowerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.health.HealthStats;
import android.os.health.HealthStatsWriter;
import android.os.health.SystemHealthManager;
import android.os.health.UidHealthStats;
import android.provider.Settings;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class WanTest {
    private static final ResourceType WAN = ResourceType.WAN;
    private static final int SYSTEM = FirepowerStatsHelper.SYSTEM_RESOURCE_ID;
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.fresh();
        app = RuntimeEnvironment.getApplication();
        Host.battery(0);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Settings.Global.putInt(app.getContentResolver(), "radio_mobile_on", 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }

    /**
     * Installs a package with the given UID through the shadow PackageManager; several packages
     * may share one UID.
     */
    private void install(String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds UidHealthStats holding only mobile rx and tx bytes by writing them to a Parcel and
     * reading them back, then registers them for the UID. Tests call it again with new values
     * before a later pass.
     */
    private void mobileBytes(int uid, long rx, long tx) {
        HealthStatsWriter writer = new HealthStatsWriter(UidHealthStats.CONSTANTS);
        writer.addMeasurement(UidHealthStats.MEASUREMENT_MOBILE_RX_BYTES, rx);
        writer.addMeasurement(UidHealthStats.MEASUREMENT_MOBILE_TX_BYTES, tx);
        Parcel parcel = Parcel.obtain();
        writer.flattenToParcel(parcel);
        parcel.setDataPosition(0);
        shadowOf(app.getSystemService(SystemHealthManager.class)).addHealthStatsForUid(uid, new HealthStats(parcel));
    }

    /**
     * Adds a usage-stats bucket with the launch count. A second call adds another bucket, and one
     * test expects 3 then 1 to give a stored count of 4.
     */
    private void launches(String name, int count) {
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(name)
                .setFirstTimeStamp(1).setLastTimeStamp(2).build();
        stats.mAppLaunchCount = count;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
    }

    /** Two packages share UID 10001, a third has 10002; the device has used 1500 bytes in all. */
    private FirepowerStatsService bootWithPackages(long maxTrackingPeriod) {
        Host.policy(maxTrackingPeriod);
        install("com.example.a", 10001);
        install("com.example.b", 10001);
        install("com.example.c", 10002);
        mobileBytes(10001, 100, 50);
        mobileBytes(10002, 10, 5);
        launches("com.example.a", 3);
        totalBytes(1500);
        return Host.boot().get();
    }

    /**
     * Splits the total into rx and tx, with 100 of it as tx. The system record uses their sum:
     * 1500 gives 1400 + 100.
     */
    private void totalBytes(int bytes) {
        ShadowTrafficStats.setMobileRxBytes(bytes - 100);
        ShadowTrafficStats.setMobileTxBytes(100);
    }

    private ConsolidatedHistory history(int uid) {
        return Host.store().getConsolidatedHistory(WAN, uid);
    }

    /** Sum of a UID's WAN interval slots, for the ring of 10 that bootWithPackages(10) gives. */
    private long slotSum(int uid) {
        long sum = 0;
        for (int slot = 1; slot <= 10; slot++) {
            // Every slot of the ten-slot ring has a record, so each slot adds its value.
            sum += Host.store().getIntervalHistory(WAN, uid, slot).getValue();
        }
        return sum;
    }

    @Test
    public void passStoresPackagesAndRecordsMobileDataPerUidAndForTheSystem() throws Exception {
        FirepowerStatsService service = bootWithPackages(10);
        Map<String, Integer> launchCounts = Host.store().getPackagesLaunchCount();
        assertEquals(Integer.valueOf(3), launchCounts.get("com.example.a"));
        // A package that is installed but never launched gets a launch count of 0.
        assertEquals(Integer.valueOf(0), launchCounts.get("com.example.b"));
        assertEquals(2, Host.store().getNumPackages(10001));
        // Base values are rx + tx per UID: 100 + 50 = 150 for the shared UID 10001 and 10 + 5 = 15
        // for 10002. The system base is the 1500 total.
        assertEquals(150, history(10001).getBaseValue());
        assertEquals(15, history(10002).getBaseValue());
        assertEquals(1500, history(SYSTEM).getBaseValue());

        mobileBytes(10001, 200, 70);
        mobileBytes(10002, 10, 5);
        totalBytes(1700);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        // 10001 goes from 150 to 270, a delta of 120. 10002 is unchanged, so 0. The system goes
        // from 1500 to 1700, a delta of 200.
        assertEquals(120, history(10001).getValue());
        assertEquals(0, history(10002).getValue());
        assertEquals(200, history(SYSTEM).getValue());
        assertEquals(2, history(SYSTEM).getTotalNumberOfIntervalsRecorded());
    }

    @Test
    public void systemTotalReachingTheThresholdAfterTheWrapRaisesTheWanNotification() throws Exception {
        // The threshold is 200, and bootWithPackages(1) gives a ring of 1.
        Settings.Global.putLong(app.getContentResolver(), "firepower_wan_notification_threshold", 200);
        FirepowerStatsService service = bootWithPackages(1);
        // 1699 is 199 over the base of 1500, one below the threshold, so this pass raises nothing.
        totalBytes(1699);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertTrue(Host.notifications().isEmpty());

        // 1900 - 1699 = 201 in the single slot reaches 200, so the notification is raised.
        totalBytes(1900);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        List<Notification> raised = Host.notifications();
        assertEquals(1, raised.size());
        assertEquals(app.getString(R.string.wan_notification_text), shadowOf(raised.get(0)).getContentText());
        Intent target = shadowOf(raised.get(0).contentIntent).getSavedIntents()[0];
        assertEquals("com.android.phone.MobileNetworkSettings", target.getComponent().getClassName());
        assertTrue(Host.store().getResource(WAN, SYSTEM).isNotified());
        // After the WAN notification the PackageObserver component is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageObserverState());
    }

    @Test
    public void packetDataOffWhenTheWanNotificationIsHandledRestartsCollectionAfresh() throws Exception {
        FirepowerStatsService service = bootWithPackages(10);
        // Mobile data is turned off without idling, so the handler finds it off when the
        // notification message arrives.
        Settings.Global.putInt(app.getContentResolver(), "radio_mobile_on", 0);
        // The handler restarts collection instead of notifying, and logs one flush.
        Host.notification(service, WAN.getValue());
        assertTrue(Host.notifications().isEmpty());
        assertEquals(1, Host.count("Flushing all statistics"));
    }

    @Test
    public void packageLaunchedAgainWithWanUseResetsAllWanHistory() throws Exception {
        FirepowerStatsService service = bootWithPackages(10);
        // The boot pass and one screen-on give 2 system intervals.
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertEquals(2, history(SYSTEM).getTotalNumberOfIntervalsRecorded());

        // One more launch in a later usage-stats bucket.
        launches("com.example.a", 1);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        // The stored launch count becomes 3 + 1 = 4.
        assertEquals(Integer.valueOf(4), Host.store().getPackagesLaunchCount().get("com.example.a"));
        // Reset, then this pass's records start the rings again.
        assertEquals(1, history(SYSTEM).getTotalNumberOfIntervalsRecorded());
        // The ring of 10002 was reset too, although only a package of 10001 was launched.
        assertEquals(1, history(10002).getTotalNumberOfIntervalsRecorded());
    }

    @Test
    public void packageBroadcastsAddAndRemoveThePackageAndItsHistory() throws Exception {
        FirepowerStatsService service = bootWithPackages(10);
        install("com.example.d", 10003);
        // packageBroadcast sends the action straight to PackageObserver, with the package name in
        // the data URI and the UID as EXTRA_UID.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.d", 10003);
        Host.idle(service);
        assertEquals(1, Host.store().getNumPackages(10003));
        assertNotNull(history(10003));
        // The new UID gets a ring of the same size, 10 slots.
        assertNotNull(Host.store().getIntervalHistory(WAN, 10003, 10));

        // 10002 goes from 15 to 55, 40 more, and the total goes from 1500 to 1540, also 40 more.
        // The counts of 10001 stay as they were.
        mobileBytes(10002, 40, 15);
        totalBytes(1540);
        Host.next(service, Intent.ACTION_SCREEN_ON);
        assertEquals(40, history(SYSTEM).getValue());
        assertEquals(40, history(10002).getValue());
        long systemSlots = slotSum(SYSTEM);
        shadowOf(app.getPackageManager()).removePackage("com.example.c");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.c", 10002);
        Host.idle(service);
        // Removing the only package of a UID drops its package entry and its history.
        assertEquals(0, Host.store().getNumPackages(10002));
        assertEquals(null, history(10002));
        // The system total loses the 40 that 10002 added, leaving 0.
        assertEquals(0, history(SYSTEM).getValue());
        // Each of the package's slots leaves the system slot of the same number, whichever slot
        // each ring is at: its 40 leaves the system's slots.
        assertEquals(systemSlots - 40, slotSum(SYSTEM));

        // One of two packages of a UID: the UID's history stays.
        shadowOf(app.getPackageManager()).removePackage("com.example.b");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.b", 10001);
        Host.idle(service);
        // 10001 keeps com.example.a, so its package count drops from 2 to 1 and its history stays.
        assertEquals(1, Host.store().getNumPackages(10001));
        assertNotNull(history(10001));
    }

    @Test
    public void packageBroadcastWithoutNameOrWithUidZeroChangesNothing() throws Exception {
        FirepowerStatsService service = bootWithPackages(10);
        // An empty package name, or UID 0 for either add or remove, is ignored: nothing is added
        // and 10002 keeps its package.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "", 10003);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.d", 0);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.c", 0);
        Host.idle(service);
        assertEquals(null, history(10003));
        assertFalse(Host.store().getPackagesLaunchCount().containsKey("com.example.d"));
        assertEquals(1, Host.store().getNumPackages(10002));
    }

    @Test
    public void packetDataOffPurgesAppStatsAndBackOnInitialisesThemAgain() throws Exception {
        FirepowerStatsService service = bootWithPackages(10);
        // Turning mobile data off purges launch counts and UID histories and leaves the system
        // ring with 0 intervals.
        Settings.Global.putInt(app.getContentResolver(), "radio_mobile_on", 0);
        Host.idle(service);
        assertTrue(Host.store().getPackagesLaunchCount().isEmpty());
        assertEquals(null, history(10001));
        assertEquals(0, history(SYSTEM).getTotalNumberOfIntervalsRecorded());

        // Turning it back on stores the packages and UID histories again and enables the
        // PackageObserver component.
        Settings.Global.putInt(app.getContentResolver(), "radio_mobile_on", 1);
        Host.idle(service);
        assertEquals(2, Host.store().getNumPackages(10001));
        assertNotNull(history(10001));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageObserverState());

        // Airplane mode on purges the app stats as well, even with mobile data still on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Host.idle(service);
        assertTrue(Host.store().getPackagesLaunchCount().isEmpty());
    }

    /**
     * setClass targets the intent explicitly, so it goes to PackageObserver.
     */
    private void packageBroadcast(String action, String name, int uid) {
        Intent intent = new Intent(action, Uri.parse("package:" + name)).putExtra(Intent.EXTRA_UID, uid);
        app.sendBroadcast(intent.setClass(app, PackageObserver.class));
    }

    /**
     * Reads the enabled state of the PackageObserver component from PackageManager.
     */
    private int packageObserverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, PackageObserver.class));
    }
}
