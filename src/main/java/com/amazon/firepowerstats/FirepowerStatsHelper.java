package com.amazon.firepowerstats;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.os.health.UidHealthStats;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amazon.android.os.MultipleProfileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stats helper for various types of metrics used by the Firepower Stats
 * service.
 */
public class FirepowerStatsHelper {

    // reference to local context to retrieve any dependencies
    private static Context sContext                     =   null;

    // reference to the battery stats obtained from the system which includes
    // information about various battery metrics.
    private static SystemHealthManager sStats           =   null;

    // stores information about modem.
    private static TelephonyManager sTelephonyManager   =   null;

    public static final String TAG = FirepowerStatsService.TAG + ":" + FirepowerStatsHelper.class.getSimpleName();
    public static boolean DEBUG = Build.IS_DEBUGGABLE;

    public static int SYSTEM_RESOURCE_ID                =   -1;

    private MetricsManager mMetricsManagerInstance;

    /**
     * Default constructor that initializes local dependencies.
     * @param context
     */
    public FirepowerStatsHelper(Context context) {
        // Every field set here is static, so each new helper replaces the context, battery service
        // and telephony reference for all instances. The application context is kept so the static
        // field does not hold a shorter-lived context.
        sContext = context.getApplicationContext();
        sTelephonyManager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        mMetricsManagerInstance = new MetricsManager(context.getApplicationContext());
    }

    /**
     * Retrieves Battery statistics information from the system.
     */
    private void loadBatteryStats() {
        // The battery-stats service takes a snapshot per UID when asked.
        sStats = (SystemHealthManager) sContext.getSystemService(Context.SYSTEM_HEALTH_SERVICE);
        if (sStats == null) {
            Log.e(TAG, "Reference to Battery stats could not be obtained.");
        }
    }

    public int getForegroundProfileId() {
        return MultipleProfileHelper.getForegroundProfileId();
    }

    public int getMyProfileId() {
        return MultipleProfileHelper.myProfileId();
    }

    public void sendOrderedBroadcastToProfile(Context context, Intent intent, int profileId) {
        MultipleProfileHelper.sendOrderedBroadcastToProfile(context, intent, profileId, null, null, null, 0, null, null);
    }

    /**
     * Method that uses raw battery statistics to get installed packages, to
     * create an instance of AppPackage and get usage stats for these
     * packages number of times they were launched and mobile data they used
     * since last reset to return them.
     *
     * @return the list of installed packages.
     */
    public List<AppPackage> getInstalledPackages() {
        // Every failure path returns this list, empty, never null.
        List<AppPackage> packages = new ArrayList<AppPackage>();
        try {
            loadBatteryStats();
        } catch (RuntimeException e) {
            Log.e(TAG, "Runtime Exception while loading Battery stats.", e);
            mMetricsManagerInstance.recordCounterMetric("FirepowerStatsHelper",
                    "RuntimeExceptionCount");
            return packages;
        }
        if (sStats == null) return packages;

        // get a reference to the package manager
        PackageManager packageManager = sContext.getPackageManager();
        if (packageManager == null) { Log.e(TAG, "Error retrieving package manager instance."); return packages; }

        // get a list of currently installed packages
        List<PackageInfo> packagesInfo = packageManager.getInstalledPackages(0);
        if(packagesInfo == null) return packages;

        // for each installed package get the uid and package name to create an
        // instance of AppPackage.
        Map<String, Integer> packagesLaunchCount = getAllPackageLaunchCounts();
        // Without launch counts no packages are reported, even when battery stats loaded.
        if(packagesLaunchCount == null) return packages;

        for (PackageInfo pkgInfo : packagesInfo) {
            // Get stats about the uid and populate the mobile data metric using
            // that
            HealthStats batteryStatsUid = sStats.takeUidSnapshot(pkgInfo.applicationInfo.uid);
            long mobileData = getMobileData(batteryStatsUid);
            int launchCount = 0;
            // Packages missing from the launch-count map report 0 launches.
            if (packagesLaunchCount.containsKey(pkgInfo.packageName)) {
                launchCount = packagesLaunchCount.get(pkgInfo.packageName);
            }
            if(DEBUG && (mobileData > 0 || launchCount > 0)) {
                Log.d(TAG, "Package Name: " + pkgInfo.packageName + " UID: " + pkgInfo.applicationInfo.uid + " Mobile Data:" + mobileData + " LaunchCount:" + launchCount);
            }
            AppPackage packageObj = new AppPackage(pkgInfo.applicationInfo.uid, pkgInfo.packageName, mobileData, launchCount);
            packages.add(packageObj);
        }
        return packages;
    }

    /**
     * Returns mobile data used by a particular package or profile (represented
     * by Uid). The data returned is ever since the last reset.
     *
     * @param u
     * @return mobile data.
     */
    private long getMobileData(HealthStats u) {
        // A uid with no recorded stats reports 0 bytes.
        if (u == null) return 0;
        // compute mobile data as sum of downloaded and uploaded data
        long mobileRxBytes = getMeasurement(u, UidHealthStats.MEASUREMENT_MOBILE_RX_BYTES);
        long mobileTxBytes = getMeasurement(u, UidHealthStats.MEASUREMENT_MOBILE_TX_BYTES);
        return (mobileRxBytes + mobileTxBytes);
    }

    // A measurement missing from the snapshot counts as 0 bytes.
    private long getMeasurement(HealthStats u, int key) {
        return u.hasMeasurement(key) ? u.getMeasurement(key) : 0;
    }

    /**
     * Returns total mobile data utilized (as seen in the Data usage screen).
     * @return mobile data.
     */
    public long getTotalMobileData() {
        // Reads the stats loaded by the last getInstalledPackages call; before a successful load
        // this is 0.
        if (sStats == null) return 0;
        // compute mobile data as sum of downloaded and uploaded data
        long mobileRxBytes = TrafficStats.getMobileRxBytes();
        long mobileTxBytes = TrafficStats.getMobileTxBytes();
        return (mobileRxBytes + mobileTxBytes);
    }

    /**
     * Data structure to store battery details- level and its status (whether
     * plugged in).
     */
    public static class BatteryDetails {
        /**
         * Both fields are static, so every BatteryDetails shares them and each call overwrites the
         * values seen through earlier returned instances.
         */
        public static float level            =   0f;
        public static boolean isPlugged      =   false;
    }

    /**
     * Provides the {@link BatteryDetails} instance with the current battery
     * level and connection information.
     *
     * @return
     */
    public BatteryDetails getCurrentBatteryDetails() {
        BatteryDetails batteryDetails = new BatteryDetails();
        // Registering a null receiver only returns the current sticky battery intent; no receiver
        // stays registered.
        Intent batteryIntent = sContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Extract the level that is available
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Reset on every call so an unplug clears an earlier true; any other plug value, including
        // the -1 default, counts as unplugged.
        BatteryDetails.isPlugged = false;
        if(plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            BatteryDetails.isPlugged = true;
        }
        if(level != -1 && scale != -1) {
            // Percentage of scale, e.g. level 45 of scale 100 gives 45.0, level 180 of scale 200
            // gives 90.0.
            BatteryDetails.level = (((float)level / (float)scale) * 100);
        } else {
            // if we didn't get a proper reading from the system, set the level to
            // an arbitrary figure that doesn't adversely affect the profiling process.
            BatteryDetails.level = 50f;
        }
        if(DEBUG) Log.d(TAG, "Battery Level: " + BatteryDetails.level + " Plugged: " + BatteryDetails.isPlugged);
        return batteryDetails;
    }

    /**
     * Get launch counts for all installed packages from UsageStatsManager.
     *
     * @return
     */
    private Map<String, Integer> getAllPackageLaunchCounts() {
        Map<String, Integer> packageLaunchCounts = null;
        UsageStatsManager usageStatsManager = (UsageStatsManager) sContext.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            Log.e(TAG, "Cannot get a reference to Usage stats manager.");
            return null;
        }

        packageLaunchCounts = new HashMap<String, Integer>();
        for (UsageStats usageStats : usageStatsManager.queryAndAggregateUsageStats(0, System.currentTimeMillis()).values()) {
            packageLaunchCounts.put(usageStats.getPackageName(), usageStats.getAppLaunchCount());
        }
        return packageLaunchCounts;
    }

    /**
     * Converts a collection of integers to an array (required by the
     * HistoryTracker init methods).
     *
     * @param integers
     * @return
     */
    public int[] toInt(Set<Integer> integers) {
        // Array order follows the set's iteration order. A null set or a null element throws.
        int[] asInt = new int[integers.size()];
        int i = 0;
        for (Integer val : integers) {
            asInt[i++] = val;
        }
        return asInt;
    }

    /**
     * Returns true if packet data is enabled.
     *
     * @return
     */
    public boolean isPacketDataEnabled() {
        // A missing setting counts as 1 (enabled). Packet data is reported only when all hold:
        // telephony, setting 1, SIM not absent, airplane mode off.
        int packetDataStatus = Settings.Global.getInt(sContext.getContentResolver(), "radio_mobile_on", 1);
        if(DEBUG) Log.d(TAG, "Packet data enabled?:" + packetDataStatus);
        return sContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && packetDataStatus == 1 && isSimPresent() && isAirplaneModeOff();
    }

    /**
     * AirPlane mode status.
     *
     * @return
     */
    public boolean isAirplaneModeOff() {
        // A missing setting counts as airplane mode off.
        return Settings.Global.getInt(sContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }

    /**
     * Raises a notification to the user, currently triggered for enabling
     * WAN / Packet data and for supporting Auto Brightness on tablets /
     * phones.
     *
     * @param notificationManager
     * @param notificationId
     * @param iconDrawableId
     * @param titleResourceId
     * @param textResourceId
     * @param activityPackage
     * @param activityName
     */
    public void raiseNotification(NotificationManager notificationManager, int notificationId, int iconDrawableId,
                                  int titleResourceId, int textResourceId, String activityPackage, String activityName) {
        if (notificationManager == null) {
            Log.e(TAG, "Cannot notify as the notification manager reference is null.");
            return;
        }

        String notificationTitle = "";
        String notificationMessage = "";

        try {
            notificationTitle = sContext.getResources().getString(titleResourceId);
            notificationMessage = sContext.getResources().getString(textResourceId);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Notification resources not found", e);
            // If either string is missing, no metric is recorded and nothing is shown.
            return;
        }

        // Counted before the notification is built; only these two target activities are counted.
        if("com.android.settings.DisplaySettings".equals(activityName)) {
            mMetricsManagerInstance.recordCounterMetric("FirepowerStatsHelper",
                    "BrightnessNotificationCount");
        } else if("com.android.phone.MobileNetworkSettings".equals(activityName)) {
            mMetricsManagerInstance.recordCounterMetric("FirepowerStatsHelper",
                    "WanNotificationCount");
        }

        Notification.Builder builder = new Notification.Builder(sContext).setSmallIcon(iconDrawableId).setContentTitle(notificationTitle).setContentText(notificationMessage).setAutoCancel(true);

        if (builder != null) {
            Intent resultIntent = new Intent(Intent.ACTION_MAIN);
            resultIntent.setClassName(activityPackage, activityName);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(sContext);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Reads Brightness settings on a tablet device.
     *
     * @return
     */
    public int getScreenBrightnessLevel() {
        // Returns the raw setting, 50 when unset; getScreenBrightnessPercentage expects it on a
        // 0–255 scale.
        int curBrightnessValue = Settings.System.getInt(sContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 50);
        if(DEBUG) Log.d(TAG, "Brightness Level: " + curBrightnessValue);
        return curBrightnessValue;
    }

    /**
     * Reads Brightness mode on a tablet device.
     *
     * @return
     */
    public int getScreenBrightnessMode() {
        int curBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        // Manual mode is the default when the setting is unset.
        curBrightnessMode = Settings.System.getInt(sContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, curBrightnessMode);
        if(DEBUG) Log.d(TAG, "Brightness Mode: " + curBrightnessMode);
        return curBrightnessMode;
    }

    /**
     * Converts brightness levels incoming as integers to a percentage for
     * convenience.
     *
     * @param brightnessLevel
     * @return
     */
    public float getScreenBrightnessPercentage(int brightnessLevel) {
        // E.g. 255 gives 100.0 and 128 gives about 50.2; values above 255 give more than 100.
        return (brightnessLevel * 100f) / 255f;
    }

    /**
     * Checks for presence of Sim card to perform the check- whether
     * packet data is enabled.
     * @return
     */
    public boolean isSimPresent() {

        boolean isSimPresent = false;
        // With no telephony manager the SIM counts as absent; any state other than
        // SIM_STATE_ABSENT, including unknown, counts as present.
        if(sTelephonyManager != null) {
            isSimPresent = sTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
        }
        return isSimPresent;
    }

    /**
     * Scans the system to check whether the device has brightness sensor
     * available.
     *
     * @return
     */
    public boolean isAutoBrightnessAvailable() {
        PackageManager packageManager = sContext.getPackageManager();
        if ( packageManager == null ) { return false; }
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
    }

}
