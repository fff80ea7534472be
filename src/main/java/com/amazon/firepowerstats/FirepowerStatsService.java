/*
 * Tracks screen brightness and mobile data use in a sticky started service, keeping history
 * through HistoryTracker and AppPackageDataStoreWrapper and raising a settings notification when a
 * tracked resource meets its policy. Broadcast receivers and content observers turn device events
 * into integer messages on a private HandlerThread. ServiceHandler does any case-specific work for
 * a message, then runs executeStatsCollection. Profile 0 loads the Settings.Global policies, owns
 * the trackers and handles notifications, while any other profile only forwards its brightness to
 * profile 0. Most state is static, and onCreate must set mHandler, sCr and sFpHelper before init
 * or any observer runs.
 */
package com.amazon.firepowerstats;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link Service} for retrieving system statistics.
 * 
 */
public class FirepowerStatsService extends Service {
    /**
     * Log and metrics tag, also used as the prefix of the handler thread's name.
     */
    public static final String TAG = FirepowerStatsService.class.getSimpleName();
    private static final boolean DEBUG = FirepowerStatsHelper.DEBUG;
    /**
     * Read only in initResource, to restore the notified flags from stored history.
     */
    private static Resource sScreenBrightnessResource;
    private static Resource sWanUsageResource;
    private static AppPackageDataStoreWrapper sPackageTracker;
    /**
     * Rebuilt by every init call, so both trackers always carry the policy values that loadPolicy
     * read just before.
     */
    private static HistoryTracker sWanTracker, sScreenBrightnessTracker;
    /**
     * Policy flags; loadPolicy overwrites them from settings, where a missing setting reads as 1
     * and so as enabled or one-time.
     */
    private static boolean sScreenBrightnessNotificationEnabled = true;
    private static boolean sWanUsageNotificationEnabled = true;
    private static boolean sOneTimeNotification = true;
    /**
     * Used only when the interval setting is absent.
     */
    private static long sTrackingIntervalInMillis = DateUtils.DAY_IN_MILLIS;
    /**
     * Default kept when the firepower_max_tracking_period setting is missing; it is passed to both
     * trackers and to FirepowerStatsDataStoreFactory.
     */
    private static long sMaxTrackingPeriod = 7;
    /**
     * Percentage compared with getScreenBrightnessPercentage: manual brightness strictly above it
     * adds history, while the notification needs it at or above.
     */
    private static int sScreenBrightnessTrackingLevel = 80;
    /**
     * Default kept when the WAN threshold setting is missing; only the WAN tracker receives it,
     * and the brightness tracker gets 0 in that position.
     */
    private static long sWanThreshold = 1;
    /**
     * Cached packet data state, refreshed in collectStats, handleNotification, initResource and
     * PacketDataSettingChangeObserver before it is read.
     */
    private static boolean sPacketDataEnabled = false;
    /**
     * With sOneTimeNotification set, a raised flag makes the matching is...StatsToBeTracked return
     * false, which stops all tracking of that resource.
     */
    private static boolean sScreenBrightnessNotificationRaised = false;
    private static boolean sWanNotificationRaised = false;
    /**
     * Null while unregistered; the register methods check for null so an observer is never
     * registered twice, and the unregister methods null the field again.
     */
    private static ScreenBrightnessChangeObserver sScreenBrightnessChangeObserver = null;
    private static PacketDataSettingChangeObserver sPacketDataSettingChangeObserver = null;
    private static PolicyChangeObserver sPolicyChangeObserver = null;
    /**
     * Cached ResourceType.values(), indexed by the RES_TYPE int in handleNotification, so that int
     * must be an enum ordinal.
     */
    private static ResourceType sResourceTypeValues[];
    private static FirepowerStatsHelper sFpHelper;
    private static FirepowerStatsHelper.BatteryDetails sBatteryDetails;
    private static BrightnessChangeReceiver sBrightnessChangeReceiver;
    private static PackageObserver sPackageObserver;
    /**
     * 0 selects full tracking; any other value only forwards brightness changes to profile 0.
     */
    private static int sMyProfileId;
    private static NotificationManager sNotificationManager;
    /**
     * Set after a brightness reset and cleared after a brightness record, so repeated acceptable
     * readings clear the history only once.
     */
    private static boolean sBrightnessHistoryAlreadyReset = false;
    /**
     * Set in onCreate; loadPolicy and every observer register and unregister call go through it,
     * and onDestroy skips observer removal while it is null.
     */
    private static ContentResolver sCr;
    /**
     * Handler on handlerThread; the receiver, observers, policy loaders and handleScreenBrightness
     * all post to it, and onDestroy sets it to null.
     */
    private ServiceHandler mHandler;
    private HandlerThread handlerThread;
    private MetricsManager mMetricsManagerInstance;
    /**
     * onReceive runs on the main thread, so each broadcast only posts a code to mHandler. Codes 1,
     * 2, 6 and 7 have no case in ServiceHandler and only trigger executeStatsCollection, while 10
     * and 11 restart collection in profile 0.
     */
    private BroadcastReceiver dynamicIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DEBUG) {
                Log.d(TAG, "Received intent:" + action);
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(1));
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(2));
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(6));
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(7));
            } else if ("com.amazon.dcp.sso.action.account.added".equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(10));
            } else if ("com.amazon.dcp.sso.action.account.removed".equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(11));
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service started-only; clients cannot bind to it.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (DEBUG) {
            Log.d(TAG, "Creating service - onCreate");
        }

        handlerThread = new HandlerThread(TAG + sMyProfileId);

        // To get the thread running - Exception has to be handled
        if (handlerThread != null) {
            try {
                // HandlerThread.getLooper waits for a started thread to prepare its looper and
                // returns null when the thread is not alive, so start must come before the handler
                // is built.
                handlerThread.start();
                mHandler = new ServiceHandler(handlerThread.getLooper());
            } catch (IllegalThreadStateException e) {
                Log.e(TAG, "Exception while creating thread.", e);
                // Returning here leaves mHandler, sCr, sFpHelper and the profile id unset for this
                // instance.
                return;
            }
        }
        mMetricsManagerInstance = new MetricsManager(getApplicationContext());
        sCr = getContentResolver();
        sPackageObserver = new PackageObserver(mHandler);
        sFpHelper = new FirepowerStatsHelper(this);
        // Must be read before the branch below and before any message is handled, since every
        // later path tests it.
        sMyProfileId = sFpHelper.getMyProfileId();
        sResourceTypeValues = ResourceType.values();
        sBrightnessChangeReceiver = new BrightnessChangeReceiver(mHandler);

        Log.i(TAG, "Service Created - Profile Id: " + sMyProfileId);
        if (sMyProfileId == 0) {
            init();
        } else {
            // Profiles other than 0 never call loadPolicy, so the tracking checks here use the
            // static field values.
            registerDynamicIntentReceivers();
            registerScreenBrightnessObs();
        }

        if (DEBUG) {
            Log.d(TAG, "Service created.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) {
            Log.d(TAG, "Starting command");
        }
        // Only profile 0 posts code 21; neither switch has a case for it, so it just runs
        // executeStatsCollection, which collects all stats while unplugged.
        if (sMyProfileId == 0) {
            mHandler.sendMessage(mHandler.obtainMessage(21));
        }
        // START_STICKY makes the system recreate the service after it is killed, which runs
        // onCreate and onStartCommand again.
        return START_STICKY;
    }

    /**
     * Refreshes battery details, then, only while unplugged, collects all stats in profile 0 or
     * forwards brightness from any other profile; ServiceHandler calls it after every message.
     */
    private void executeStatsCollection() {
        sBatteryDetails = sFpHelper.getCurrentBatteryDetails();
        // Reads the static BatteryDetails.isPlugged flag, so charging skips collection for every
        // message type.
        if (!FirepowerStatsHelper.BatteryDetails.isPlugged) {
            if (sMyProfileId == 0) {
                if (DEBUG) {
                    Log.d(TAG, "Current profile ID is that of primary adult's. Collecting Stats.");
                }
                collectStats("ALL");
            } else {
                if (DEBUG) {
                    Log.d(TAG, "Current profile ID is that of child's. Handling Screen brightness.");
                }
                handleScreenBrightness();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) {
            Log.d(TAG, "Destroying service");
        }
        if (sCr != null) {
            // force is true because no handler is left to handle observer changes after
            // destruction.
            unregisterScreenBrightnessObs(true);
            unregisterWanObs(true);
            unregisterPolicyChangeObs();
        }
        unregisterDynamicIntentReceivers();
        if (handlerThread != null) {
            // quit stops the looper and drops messages still queued, so posted work is lost.
            handlerThread.quit();
        }
        mHandler = null;
    }

    /**
     * Policies load first so initResource builds trackers with them; observers and receivers
     * register next, because their conditions read the notified flags that initResource restores.
     */
    private void init() {
        if (DEBUG) {
            Log.d(TAG, "Initializing Service");
        }
        loadPolicy(false);
        initResource();
        registerContentObservers();
        registerDynamicIntentReceivers();

        // A null manager is only logged and is still passed to raiseNotification later.
        sNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (sNotificationManager == null) {
            Log.e(TAG, "Error retrieving notification service handle.");
        }
        if (isStatsToBeCollected(ResourceType.WAN)) {
            registerPackageObserver();
        }
        // Forced removal turns the package observer off on devices without telephony, and after a
        // one-time WAN notification, even if the check above just enabled it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || (sWanNotificationRaised && sOneTimeNotification)) {
            deregisterPackageObserver(true);
        }
    }

    /**
     * Maps a resource type to its tracking predicate; any other type returns false.
     */
    private boolean isStatsToBeCollected(ResourceType resourceType) {
        boolean value = false;
        if (resourceType == ResourceType.SCREEN_BRIGHTNESS) {
            value = isBrightnessStatsToBeTracked();
        } else if (resourceType == ResourceType.WAN) {
            value = isWanStatsToBeTracked();
        }
        return value;
    }

    /**
     * ALL needs both resources tracked, ANY needs either; for example, brightness tracked and WAN
     * not gives ALL false and ANY true.
     */
    private boolean isStatsToBeCollected(Stats statsVal) {
        boolean value = false;

        if (statsVal == Stats.ALL) {
            value = isWanStatsToBeTracked() && isBrightnessStatsToBeTracked();
        } else if (statsVal == Stats.ANY) {
            value = isWanStatsToBeTracked() || isBrightnessStatsToBeTracked();
        }
        return value;
    }

    private void initResource() {
        sScreenBrightnessTracker = new HistoryTracker(this, mHandler, ResourceType.SCREEN_BRIGHTNESS,
                FirepowerStatsHelper.SYSTEM_RESOURCE_ID, true, sMaxTrackingPeriod, sTrackingIntervalInMillis,
                sOneTimeNotification, 0);
        // Differs from the brightness tracker only in the fifth argument (false) and in passing
        // sWanThreshold instead of 0.
        sWanTracker = new HistoryTracker(this, mHandler, ResourceType.WAN,
                FirepowerStatsHelper.SYSTEM_RESOURCE_ID, false, sMaxTrackingPeriod,
                sTrackingIntervalInMillis, sOneTimeNotification, sWanThreshold);
        sPackageTracker = new AppPackageDataStoreWrapper(this);

        sScreenBrightnessResource = sScreenBrightnessTracker.getResource();
        sWanUsageResource = sWanTracker.getResource();

        // A null resource leaves the notified flag at its current value.
        if (sScreenBrightnessResource != null) {
            sScreenBrightnessNotificationRaised = sScreenBrightnessResource.isNotified();
        }
        if (sWanUsageResource != null) {
            sWanNotificationRaised = sWanUsageResource.isNotified();
        }
        if (DEBUG) {
            Log.d(TAG, "Screen Brightness Notification raised: " + sScreenBrightnessNotificationRaised);
            Log.d(TAG, "WAN Notification raised: " + sWanNotificationRaised);
        }
        sPacketDataEnabled = sFpHelper.isPacketDataEnabled();
    }

    /**
     * Wipes all stored statistics and rebuilds history, trackers, policies, observers and
     * receivers; ServiceHandler runs it on account changes and policy changes, and
     * handleNotification runs it when a condition no longer holds.
     */
    private void startStatsCollectionAfresh() {
        Log.i(TAG, "Flushing all statistics");
        // Elapsed nanoseconds of the flush are recorded as the StatsResetTime metric.
        long resetStartTime = System.nanoTime();
        HistoryTracker.flushAllStats();
        long resetTimeTaken = System.nanoTime() - resetStartTime;
        mMetricsManagerInstance.recordDiscreteValueMetric(TAG, "StatsResetTime", resetTimeTaken);
        // Reset history, with rings of the current max tracking period
        FirepowerStatsDataStoreFactory.getInstance(this, sMaxTrackingPeriod);
        // Runs after the data store factory call so the rebuilt history uses rings of the current
        // sMaxTrackingPeriod.
        HistoryTracker.initHistory();
        // Reset trackers and notification info. init() registers the dynamic receiver again, and a
        // receiver registered twice gets each broadcast twice.
        unregisterDynamicIntentReceivers();
        // init calls loadPolicy(false), so it posts none of codes 12 to 18, and a restart does not
        // queue another restart.
        init();
    }

    /**
     * Entry for code 3, where obj holds the package name and arg1 the uid; it starts the package
     * with zero usage and zero launches.
     */
    private void handlePackageAddition(Object packageName, int uid) {
        if (packageName != null && !packageName.toString().isEmpty() && uid != 0) {
            handlePackageAddition(uid, packageName.toString(), 0, 0);
        }
    }

    /**
     * Adds a package not yet in the store, and creates uid history only for the first package seen
     * with that uid.
     */
    private void handlePackageAddition(int uid, String packageName, long wanUsageInBytes, int launchCount) {
        if (DEBUG) {
            Log.d(TAG, "Handling package addition.");
            Log.d(TAG, "Package Name:" + packageName + " UID:" + uid + " wanUsageInBytes:"
                    + wanUsageInBytes + " LaunchCount:" + launchCount);
        }
        if (packageName != "" && uid != 0 && isStatsToBeCollected(ResourceType.WAN)) {
            AppPackage packageObj = new AppPackage(uid, packageName, wanUsageInBytes, launchCount);
            // Counted before addPackage, so for two packages sharing uid 10050 the first sees 0
            // and creates history and the second sees 1 and only adds the package.
            int count = sPackageTracker.getNumPackages(uid);
            Map<String, Integer> packageDetails = sPackageTracker.getPackagesLaunchCount();
            // A null launch-count map is treated as an empty store, so the package is added.
            if (packageDetails == null || !packageDetails.containsKey(packageName)) {
                sPackageTracker.addPackage(packageObj);
                if (count == 0) {
                    if (DEBUG) {
                        Log.d(TAG, "Package with the same UID does not exist. Adding records.");
                    }
                    sWanTracker.initIntervalHistory(uid);
                    sWanTracker.initConsolidatedHistory(uid);
                    // The initial record is added only while unplugged, matching
                    // executeStatsCollection.
                    if (!FirepowerStatsHelper.BatteryDetails.isPlugged) {
                        sWanTracker.addHistoryRecord(uid, wanUsageInBytes, null, null, true);
                    }
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, "Packages already exists.");
                }
            }
        }
    }

    /**
     * Entry for code 4; it removes the package and also drops the uid history when no other
     * package shares that uid.
     */
    private void handlePackageRemoval(Object packageName, int uid) {
        if (DEBUG) {
            Log.d(TAG, "Handling package removal.");
        }
        if (packageName != null && !packageName.toString().isEmpty() && uid != 0
                && isStatsToBeCollected(ResourceType.WAN)) {
            AppPackage packageObj = new AppPackage(uid, packageName.toString(), 0);
            // Counted before removePackage, so a value of 1 means this is the last package for the
            // uid and its history goes with it.
            if (sPackageTracker.getNumPackages(uid) <= 1) {
                sWanTracker.removeIntervalHistory(uid);
                sWanTracker.removeConsolidatedHistory(uid);
            }
            sPackageTracker.removePackage(packageObj);
        }
    }

    /**
     * Refreshes the packet data flag first, because trackWanUsage reads it; executeStatsCollection
     * always passes "ALL", which tracks both resources.
     */
    private void collectStats(String strResourceType) {
        long startStatsCollectionTime = System.nanoTime();
        if (DEBUG) {
            Log.d(TAG, "Collect Stats");
        }

        // Check if packet data setting is enabled or not and update.
        sPacketDataEnabled = sFpHelper.isPacketDataEnabled();
        if (DEBUG) {
            Log.d(TAG, "Packet data enabled?:" + sPacketDataEnabled);
        }

        if (strResourceType == "screen_brightness") {
            trackBrightnessChanges();
        } else if (strResourceType == "mobile_data") {
            trackWanUsage();
        } else if (strResourceType == "ALL") {
            trackBrightnessChanges();
            trackWanUsage();
        }
        long statsCollectionTimeTaken = System.nanoTime() - startStatsCollectionTime;
        // Records the elapsed nanoseconds of the whole collection as StatsCollectionTime.
        mMetricsManagerInstance.recordDiscreteValueMetric(TAG, "StatsCollectionTime", statsCollectionTimeTaken);
        if (DEBUG) {
            Log.d(TAG, "Collected statistics for " + strResourceType);
        }
    }

    /**
     * Compares each installed package's launch count with the stored one. It adds unknown
     * packages, updates changed counts and may reset all WAN history once.
     */
    private void collectAppLaunchStats(List<AppPackage> devicePackages) {
        boolean resetDone = false; // Flag to ensure reset is done at the most
        // once per collect stats
        if (isStatsToBeCollected(ResourceType.WAN)) {
            if (devicePackages != null) {
                // Check for launched packages and update unsynced records
                if (DEBUG) {
                    Log.d(TAG, "Collecting App Launch Stats");
                }
                // Maps package name to stored launch count; when it is null the whole pass is
                // skipped.
                Map<String, Integer> dbPackagesLaunchCount = sPackageTracker.getPackagesLaunchCount();
                if (dbPackagesLaunchCount != null) { // Just in case of failure in executing query
                    int size = devicePackages.size();
                    for (int i = 0; i < size; i++) {
                        AppPackage devicePackage = devicePackages.get(i);
                        String packageNameInDevice = devicePackage.getName();
                        int launchCountInDevice = devicePackage.getLaunchCount();
                        int uidInDevice = devicePackage.getResourceId();
                        long wanUsageInDevice = devicePackage.getWanUsageInBytes();
                        if (dbPackagesLaunchCount.containsKey(packageNameInDevice)) {
                            int launchCountInDb = dbPackagesLaunchCount.get(packageNameInDevice);
                            if (!resetDone) {
                                // For example, a stored count of 3 and a device count of 5 means
                                // the package was launched since the last pass, which leads to the
                                // usage check below.
                                if (launchCountInDevice > launchCountInDb) {
                                    ConsolidatedHistory consolidatedHistory = sWanTracker
                                            .getConsolidatedHistory(uidInDevice);
                                    // Returning here ends the whole pass, so later packages get no
                                    // launch-count update or addition this time.
                                    if (consolidatedHistory == null) {
                                        // Bail out
                                        return;
                                    }
                                    long wanUsageInDb = consolidatedHistory.getBaseValue();
                                    // For example, base value 0 with device usage 1000 resets, as
                                    // 1000 > 0; base 0 with usage 0 does not; any positive base
                                    // always resets.
                                    if (wanUsageInDb > 0 || wanUsageInDevice > wanUsageInDb) {
                                        if (DEBUG) {
                                            Log.d(TAG, "Resetting all WAN stats. Accessed Package: "
                                                    + packageNameInDevice);
                                        }
                                        // Both consolidated and interval history are cleared for
                                        // every uid, and resetDone keeps later packages in this
                                        // pass from resetting again.
                                        sWanTracker.resetAllConsolidatedHistory();
                                        sWanTracker.resetAllIntervalHistory();
                                        resetDone = true;
                                    }
                                }
                            }
                            // Package exists in DB but launch count is different
                            // => Update records
                            if (launchCountInDevice != launchCountInDb) {
                                // Runs whether or not a reset happened, so the stored count always
                                // catches up with the device count.
                                sPackageTracker.updatePackageLaunchCount(uidInDevice,
                                        packageNameInDevice, launchCountInDevice);
                                if (DEBUG) {
                                    Log.d(TAG, "Updating Package Launch Count of " + packageNameInDevice
                                            + " with UID: " + uidInDevice + " and Launch count:"
                                            + launchCountInDevice);
                                }
                            }
                        } else {
                            // Package detected in device is not in the DB yet.
                            // Add the package, and start tracking its history.
                            if (DEBUG) {
                                Log.d(TAG, "Adding Package name " + packageNameInDevice + " with UID: "
                                        + uidInDevice + " to DB");
                            }
                            // Takes the device's current usage and launch count as the new
                            // package's starting values.
                            handlePackageAddition(uidInDevice, packageNameInDevice, wanUsageInDevice,
                                    launchCountInDevice);
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects how isStatsToBeCollected(Stats) combines the two resource predicates.
     */
    private enum Stats {
        ANY, ALL
    }

    /**
     * Runs every message on handlerThread. Profile 0 first does the message's specific work, and
     * then every profile runs executeStatsCollection.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (DEBUG) {
                Log.d(TAG, "Handling message: " + msg.what);
            }
            try {
                if (sMyProfileId == 0) {
                    // Handle messages which would apply only to the Primary Adult.
                    if (isStatsToBeCollected(Stats.ANY)) {
                        // This switch runs only while at least one resource is tracked, so account
                        // and package events are ignored once both have stopped.
                        switch (msg.what) {
                        // Codes 10 and 11 come from the account broadcasts in
                        // dynamicIntentReceiver.
                        case 10:
                        case 11:
                            // Start stats collection afresh only if in PA profile.
                            startStatsCollectionAfresh();
                            break;

                        case 3:
                            handlePackageAddition(msg.obj, msg.arg1);
                            break;

                        case 4:
                            handlePackageRemoval(msg.obj, msg.arg1);
                            break;

                        case 9:
                            // Brightness from another profile: arg1 is the level, arg2 the mode
                            // and obj a TimeUtils holding the start time of the change.
                            int brightnessLevel = msg.arg1;
                            int brightnessMode = msg.arg2;
                            TimeUtils timeUtilsObj = (TimeUtils) msg.obj;
                            // isPrimaryAdult is false, so the foreground-profile check is skipped
                            // for values forwarded by another profile.
                            trackBrightnessChanges(brightnessMode, brightnessLevel, false);
                            long brightnessChangedTimeTaken = System.nanoTime() - timeUtilsObj.getStartTime();
                            mMetricsManagerInstance.recordDiscreteValueMetric(TAG,
                                    "BrightnessChangeTime",
                                    brightnessChangedTimeTaken);
                            break;

                        // Code 19 comes from PacketDataSettingChangeObserver after it refreshes
                        // sPacketDataEnabled; turning data off purges all WAN package data, and
                        // turning it on rebuilds it.
                        case 19:
                            if (!sPacketDataEnabled) {
                                // Purge all database records.
                                sPackageTracker.removeAllPackages();
                                HistoryTracker.removeAllPackagesConsolidatedHistory(ResourceType.WAN);
                                HistoryTracker.removeAllPackagesIntervalHistory(ResourceType.WAN);
                                sWanTracker.resetConsolidatedHistory();
                                sWanTracker.resetAllIntervalHistory();
                                // Not forced, so the package observer is turned off only if WAN is
                                // no longer tracked.
                                deregisterPackageObserver(false);
                            } else {
                                initAppStats();
                                registerPackageObserver();
                            }
                            break;
                        }
                    }
                    // Runs even when no resource is tracked, so notifications and policy restarts
                    // still work after tracking has stopped.
                    switch (msg.what) {
                    case 100:
                        handleNotification(msg);
                        break;

                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        // Codes 12 to 18 are posted by the policy loaders when a policy setting
                        // changes.
                        startStatsCollectionAfresh();
                        break;
                    }
                }
                // Reached for every message code and every profile, including codes that match no
                // case.
                executeStatsCollection();
            } catch (IllegalStateException e) {
                // Exceptions are logged and counted instead of leaving handleMessage, so the
                // handler thread keeps handling later messages.
                Log.e(TAG, "Illegal state - Exception while handling tasks", e);
                mMetricsManagerInstance.recordCounterMetric(TAG,
                        "IllegalStateExceptionCount");
            } catch (Exception e) {
                Log.e(TAG, "Exception while executing task", e);
                mMetricsManagerInstance.recordCounterMetric(TAG, "ExceptionCount");
            }
        }
    }

    /**
     * Re-checks the condition before notifying: if it still holds it raises the notification and
     * marks it, otherwise it restarts all collection.
     */
    public void handleNotification(Message msg) {
        int resourceType = msg.getData().getInt("RES_TYPE");
        // RES_TYPE selects the ResourceType by ordinal through the cached values array.
        switch (sResourceTypeValues[resourceType]) {
        case SCREEN_BRIGHTNESS:
            Log.i(TAG, "Handling notification for Screen Brightness.");
            int currentBrightnessLevel = sFpHelper.getScreenBrightnessLevel();
            int currentBrightnessMode = sFpHelper.getScreenBrightnessMode();
            // The notification is raised only if the brightness is still manual and at or above
            // the tracking level.
            if ((currentBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    && (sFpHelper.getScreenBrightnessPercentage(currentBrightnessLevel) >= sScreenBrightnessTrackingLevel)) {
                // Without auto brightness the notification uses the text that does not suggest it.
                int notificationTextId = R.string.screen_brightness_notification_text;
                if (!sFpHelper.isAutoBrightnessAvailable()) {
                    // Change notification string
                    notificationTextId = R.string.screen_brightness_notification_text_no_auto;
                }
                // The notification is built to open the display settings screen of
                // com.android.settings.
                sFpHelper
                        .raiseNotification(sNotificationManager, resourceType,
                                R.drawable.ic_notification, R.string.notification_header,
                                notificationTextId, "com.android.settings",
                                "com.android.settings.DisplaySettings");
                // Marking the tracker lets initResource restore the raised flag after a restart.
                sScreenBrightnessTracker.setNotified();

                if (sOneTimeNotification) {
                    // The flag must be set before unregistering, because
                    // unregisterScreenBrightnessObs(false) removes the observer only once
                    // isStatsToBeCollected(SCREEN_BRIGHTNESS) is false.
                    sScreenBrightnessNotificationRaised = true;
                    unregisterScreenBrightnessObs(false);
                }
            } else {
                // The brightness is no longer manual and high enough, so all statistics start
                // over.
                startStatsCollectionAfresh();
            }
            break;

        case WAN:
            Log.i(TAG, "Handling notification for WAN.");
            // Double-checking if Packet Data setting is enabled or not
            sPacketDataEnabled = sFpHelper.isPacketDataEnabled();
            // Only with packet data still on is the WAN notification raised; otherwise collection
            // restarts.
            if (sPacketDataEnabled) {
                sFpHelper.raiseNotification(sNotificationManager, resourceType,
                        R.drawable.ic_notification, R.string.notification_header,
                        R.string.wan_notification_text, "com.android.phone",
                        "com.android.phone.MobileNetworkSettings");
                sWanTracker.setNotified();
                // Set before the two calls below, which remove the package observer and WAN
                // observer only once WAN is no longer tracked.
                sWanNotificationRaised = true;
                deregisterPackageObserver(false);

                // Decide on unregistering WAN observer
                unregisterWanObs(false);
            } else {
                startStatsCollectionAfresh();
            }
            break;
        }
        // Once both notifications are raised, no broadcast needs to reach the service any longer.
        if (sWanNotificationRaised && sScreenBrightnessNotificationRaised) {
            // Unregister all dynamic receivers
            unregisterDynamicIntentReceivers();
        }
    }

    /**
     * Disables the PackageObserver manifest component when WAN is untracked or force is set;
     * DONT_KILL_APP keeps the running process alive.
     */
    private void deregisterPackageObserver(boolean force) {
        if (!isStatsToBeCollected(ResourceType.WAN) || force) {
            if (DEBUG) {
                Log.d(TAG, "Deregistering dynamic package observers.");
            }
            ComponentName name = new ComponentName(getApplicationContext(), PackageObserver.class);
            PackageManager packageManager = getPackageManager();
            if (packageManager == null) {
                Log.e(TAG, "Reference to package manager could not be obtained");
            } else {
                packageManager.setComponentEnabledSetting(name,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Enables the PackageObserver component only while WAN is tracked, so it receives broadcasts
     * again.
     */
    private void registerPackageObserver() {
        if (isStatsToBeCollected(ResourceType.WAN)) {
            if (DEBUG) {
                Log.d(TAG, "Registering dynamic package observers.");
            }
            PackageManager packageManager = getPackageManager();
            if (packageManager == null) {
                Log.e(TAG, "Reference to package manager could not be obtained");
            } else {
                packageManager.setComponentEnabledSetting(new ComponentName(getApplicationContext(),
                        PackageObserver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Fills the package store and per-uid WAN history once, from the installed package list, while
     * WAN is tracked and packet data is on.
     */
    private void initAppStats() {
        if (DEBUG) {
            Log.d(TAG, "Initializing App Stats.");
        }
        if (isStatsToBeCollected(ResourceType.WAN) && sPacketDataEnabled) {
            // Check if the history data structure has been populated or not.
            if (!sWanTracker.isAppIntervalHistoryPopulated()) {
                // A null list only logs, leaving the history unpopulated so the next call tries
                // again.
                List<AppPackage> packages = sFpHelper.getInstalledPackages();
                if (packages == null) {
                    if (DEBUG) {
                        Log.d(TAG, "No packages retrieved.");
                    }
                } else {
                    sPackageTracker.addPackages(packages);
                    int size = packages.size();
                    // Several packages can share a uid, so uids are deduplicated: packages with
                    // uids 1000, 1000 and 10050 give two history entries.
                    Set<Integer> distinctElements = new HashSet<Integer>();
                    for (int i = 0; i < size; i++) {
                        int uid = packages.get(i).getResourceId();
                        distinctElements.add(uid); // Storing unique UIDs
                        if (DEBUG) {
                            Log.d(TAG, "Name: " + packages.get(i).getName() + " UID: " + uid);
                        }
                    }
                    int[] uids = sFpHelper.toInt(distinctElements);
                    sWanTracker.initAllIntervalHistory(uids);
                    sWanTracker.initAllConsolidatedHistory(uids);
                }
            }
        }
    }

    private void trackBrightnessChanges() {
        // NOTE: At this point in time, it may not yet be known if the current
        // brightness level is auto or manual.
        // It could have changed several times before this method is called. So,
        // always get the latest values
        trackBrightnessChanges(sFpHelper.getScreenBrightnessMode(),
                sFpHelper.getScreenBrightnessLevel(), true);
    }

    /**
     * Decides from mode and level whether to add a brightness record or clear the history;
     * isPrimaryAdult enables the foreground-profile check.
     */
    private void trackBrightnessChanges(int brightnessMode, int brightnessLevel,
            boolean isPrimaryAdult) {
        // Stays false for manual brightness strictly above the tracking level, which is the only
        // case that adds a record.
        boolean resetStats = false;
        if (!isStatsToBeCollected(ResourceType.SCREEN_BRIGHTNESS)) {
            if (DEBUG) {
                Log.d(TAG, "Brightness statistics are not to be collected.");
            }
        } else if (sMyProfileId != sFpHelper.getForegroundProfileId() && isPrimaryAdult) {
            if (DEBUG) {
                Log.d(TAG, "Current profile is not in foreground. Do not collect stats.");
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "Tracking Brightness changes");
            }
            // Automatic brightness, and manual brightness at or below the tracking level, are
            // acceptable. Either case clears the history rather than adding to it. For example, at
            // level 80, a manual 80% resets and 81% adds a record.
            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                resetStats = true;
            } else {
                float brightnessPercentage = sFpHelper.getScreenBrightnessPercentage(brightnessLevel);
                if (brightnessPercentage <= sScreenBrightnessTrackingLevel) {
                    resetStats = true;
                }
            }
            if (resetStats) {
                // Reset only once until a new record is added.
                if (!sBrightnessHistoryAlreadyReset) {
                    Log.i(TAG, "Resetting consolidated history for Screen Brightness.");
                    // Clearing also resets the notification, so a later high-brightness streak can
                    // notify again.
                    sScreenBrightnessTracker.resetConsolidatedHistory();
                    sScreenBrightnessTracker.resetAllIntervalHistory();
                    sScreenBrightnessTracker.resetNotification();
                    sBrightnessHistoryAlreadyReset = true;
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, "Adding history record for Screen Brightness.");
                }
                // The record carries 0 as its value; the tracker counts recorded intervals for the
                // system resource.
                sScreenBrightnessTracker.addHistoryRecord(FirepowerStatsHelper.SYSTEM_RESOURCE_ID, 0, null,
                        null, true);
                // For example, manual 90% adds and clears the flag, auto then resets and sets it,
                // and a later manual 50% does nothing.
                sBrightnessHistoryAlreadyReset = false;
            }
        }
    }

    /**
     * Adds a total mobile-data record and one record per installed package, batching the package
     * records into a single bulk update each for consolidated and interval history.
     */
    private void trackWanUsage() {
        // Handle WAN usage statistics
        if (isStatsToBeCollected(ResourceType.WAN) && sPacketDataEnabled) {
            if (DEBUG) {
                Log.d(TAG, "Tracking WAN usage.");
            }
            // Called first so per-uid history exists before any package record is added.
            initAppStats();
            List<AppPackage> packages = sFpHelper.getInstalledPackages();
            long totalMobileData = sFpHelper.getTotalMobileData();
            if (DEBUG) {
                Log.d(TAG, "Total Mobile data consumption:" + totalMobileData);
            }
            // Runs before the records below, so a reset it triggers clears history before this
            // pass's values are stored.
            collectAppLaunchStats(packages);
            // Add total WAN usage in database
            sWanTracker.addHistoryRecord(FirepowerStatsHelper.SYSTEM_RESOURCE_ID, totalMobileData, null, null,
                    true);

            // Filled by addHistoryRecord when its last argument is false, then written in bulk
            // below instead of one write per package.
            List<ConsolidatedHistory> listCh = new ArrayList<ConsolidatedHistory>();
            List<IntervalHistory> listIh = new ArrayList<IntervalHistory>();
            int size = packages.size();
            for (int i = 0; i < size; i++) {
                AppPackage packageObj = packages.get(i);
                sWanTracker.addHistoryRecord(packageObj.getResourceId(),
                        packageObj.getWanUsageInBytes(), listCh, listIh, false);
            }
            if (listCh.size() > 0) {
                HistoryTracker.updateBulkConsolidatedHistoryRecords(listCh);
            }
            if (listIh.size() > 0) {
                HistoryTracker.updateBulkIntervalHistoryRecords(listIh);
            }
            if (DEBUG) {
                Log.d(TAG, "Collected WAN usage statistics.");
            }
        }
    }

    /**
     * For example, with one-time notification off, brightness is still tracked after a
     * notification has been raised.
     */
    private boolean isBrightnessStatsToBeTracked() {
        return sScreenBrightnessNotificationEnabled
                && !(sScreenBrightnessNotificationRaised && sOneTimeNotification);
    }

    private boolean isWanStatsToBeTracked() {
        // Check SIM card and airplane mode.
        boolean simPresent = sFpHelper.isSimPresent();
        // SIM and airplane state are queried on every call, so the result follows device state
        // between calls.
        boolean airplaneModeOff = sFpHelper.isAirplaneModeOff();
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && sWanUsageNotificationEnabled
                && !(sWanNotificationRaised && sOneTimeNotification)
                && simPresent
                && airplaneModeOff;
    }

    /**
     * Registers the screen, power and account receiver only while some resource is tracked.
     */
    private void registerDynamicIntentReceivers() {
        // Register only if there are stats to collect
        if (isStatsToBeCollected(Stats.ANY)) {
            // Register screen, power and account broadcasts
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction("com.amazon.dcp.sso.action.account.added");
            filter.addAction("com.amazon.dcp.sso.action.account.removed");
            // Registering while already registered would deliver each broadcast twice; see
            // startStatsCollectionAfresh.
            registerReceiver(dynamicIntentReceiver, filter);
        }
    }

    private void unregisterDynamicIntentReceivers() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when registration was skipped; that case is only logged.
            unregisterReceiver(dynamicIntentReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception while unregistering dynamic receivers.", e);
        }
    }

    /**
     * Brightness and WAN observers register only while their resource is tracked; the policy
     * observer always registers.
     */
    private void registerContentObservers() {
        registerScreenBrightnessObs();
        registerWanObs();
        registerPolicyChangeObs();
    }

    /**
     * Another profile sends its brightness to profile 0 only while it is in the foreground;
     * profile 0 posts code 20, which has no case and so runs executeStatsCollection.
     */
    private void handleScreenBrightness() {
        if (DEBUG) {
            Log.d(TAG, "Brightness usage tracking to be handled in user:" + sMyProfileId);
        }
        if (sMyProfileId != 0) {
            if (sMyProfileId == sFpHelper.getForegroundProfileId()) {
                // Send broadcast to profile 0
                Intent intent = new Intent(this, BrightnessChangeReceiver.class);
                intent.setAction("BRIGHTNESS_CHANGED_OTHER_PROFILE");
                // The receiving side must read these exact extra key strings.
                intent.putExtra("EXTRA_BRIGHTNESS_LEVEL",
                        sFpHelper.getScreenBrightnessLevel());
                intent.putExtra("EXTRA_BRGHTNESS_MODE",
                        sFpHelper.getScreenBrightnessMode());
                // Ordered broadcast to profile 0's BrightnessChangeReceiver.
                sFpHelper.sendOrderedBroadcastToProfile(this, intent, 0);
                mMetricsManagerInstance.recordCounterMetric(TAG,
                        "BrightnesssChangedChildCount");
                if (DEBUG) {
                    Log.d(TAG, "Sending Brightness details to Profile 0");
                }
            }
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(20));
        }
    }

    /**
     * Reads all seven policies; init passes false so no restart messages are posted while
     * initializing.
     */
    private void loadPolicy(boolean notify) {
        loadOneTimeNotificationPolicy(notify);
        loadScrBrightnessNotificationEnabledPolicy(notify);
        loadWanNotificationEnabledPolicy(notify);
        loadIntervalTimePolicy(notify);
        loadMaxTrackingPeriodPolicy(notify);
        loadScrBrightnessTrackingLevelPolicy(notify);
        loadWanNotificationThresholdPolicy(notify);
    }

    private void loadOneTimeNotificationPolicy(boolean notify) {
        // getInt defaults to 1, so a missing setting reads as true; only the value 1 enables the
        // policy.
        sOneTimeNotification = Settings.Global.getInt(sCr,
                "firepower_one_time_notification", 1) == 1;
        Log.i(TAG, "Change in policy OneTimeNotification:" + sOneTimeNotification);
        if (notify) {
            mHandler.sendMessage(mHandler
                    .obtainMessage(18));
        }
    }

    private void loadScrBrightnessNotificationEnabledPolicy(boolean notify) {
        sScreenBrightnessNotificationEnabled = Settings.Global.getInt(sCr,
                "firepower_screen_brightness_tracking_enabled", 1) == 1;
        Log.i(TAG, "Change in policy ScreenBrightnessNotification Enabled:"
                + sScreenBrightnessNotificationEnabled);
        // A restart is posted only when the policy is turned on; turning it off just changes the
        // flag, which later checks read.
        if (sScreenBrightnessNotificationEnabled && notify) {
            mHandler.sendMessage(mHandler
                    .obtainMessage(12));
        }
    }

    private void loadWanNotificationEnabledPolicy(boolean notify) {
        sWanUsageNotificationEnabled = Settings.Global.getInt(sCr,
                "firepower_wan_tracking_enabled", 1) == 1;
        Log.i(TAG, "Change in policy WanNotification Enabled:" + sWanUsageNotificationEnabled);
        if (sWanUsageNotificationEnabled && notify) {
            mHandler.sendMessage(mHandler.obtainMessage(13));
        }
    }

    private void loadMaxTrackingPeriodPolicy(boolean notify) {
        // The current value is the default, so a missing setting keeps the last value loaded.
        sMaxTrackingPeriod = Settings.Global.getLong(sCr,
                "firepower_max_tracking_period", sMaxTrackingPeriod);
        Log.i(TAG, "Change in policy Max Tracking Period:" + sMaxTrackingPeriod);
        if (notify) {
            mHandler.sendMessage(mHandler.obtainMessage(14));
        }
    }

    private void loadScrBrightnessTrackingLevelPolicy(boolean notify) {
        sScreenBrightnessTrackingLevel = Settings.Global.getInt(sCr,
                "firepower_screen_brightness_tracking_level", sScreenBrightnessTrackingLevel);
        Log.i(TAG, "Change in policy Screen Brightness Tracking level:" + sScreenBrightnessTrackingLevel);
        if (notify) {
            mHandler.sendMessage(mHandler
                    .obtainMessage(15));
        }
    }

    private void loadWanNotificationThresholdPolicy(boolean notify) {
        sWanThreshold = Settings.Global.getLong(sCr,
                "firepower_wan_notification_threshold", sWanThreshold);
        Log.i(TAG, "Change in policy WAN notification threshold:" + sWanThreshold);
        if (notify) {
            mHandler.sendMessage(mHandler
                    .obtainMessage(16));
        }
    }

    private void loadIntervalTimePolicy(boolean notify) {
        sTrackingIntervalInMillis = Settings.Global.getLong(sCr,
                "firepower_interval_time", sTrackingIntervalInMillis);
        Log.i(TAG, "Change in Tracking interval policy:" + sTrackingIntervalInMillis);
        if (notify) {
            mHandler.sendMessage(mHandler.obtainMessage(17));
        }
    }

    /**
     * One observer instance covers both the brightness level and the brightness mode URIs.
     */
    private void registerScreenBrightnessObs() {
        if (isStatsToBeCollected(ResourceType.SCREEN_BRIGHTNESS) && sScreenBrightnessChangeObserver == null) {
            sScreenBrightnessChangeObserver = new ScreenBrightnessChangeObserver();
            sCr.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false,
                    sScreenBrightnessChangeObserver);
            sCr.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false,
                    sScreenBrightnessChangeObserver);
        } else {
            if (DEBUG) {
                Log.d(TAG, "Brightness observer is not registered.");
            }
        }
    }

    private void registerWanObs() {
        if (isStatsToBeCollected(ResourceType.WAN) && sPacketDataSettingChangeObserver == null) {
            // Watches the mobile data setting and airplane mode, which both change whether WAN is
            // tracked.
            sPacketDataSettingChangeObserver = new PacketDataSettingChangeObserver(this);
            sCr.registerContentObserver(Settings.Global.getUriFor("radio_mobile_on"), false,
                    sPacketDataSettingChangeObserver);
            sCr.registerContentObserver(Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON), false,
                    sPacketDataSettingChangeObserver);
        } else {
            if (DEBUG) {
                Log.d(TAG, "WAN observer is not registered.");
            }
        }
    }

    /**
     * Registers one observer for all seven policy keys, whatever is tracked, so policy changes are
     * always seen in profile 0.
     */
    private void registerPolicyChangeObs() {
        if (sPolicyChangeObserver == null) {
            sPolicyChangeObserver = new PolicyChangeObserver(mHandler);
            sCr.registerContentObserver(
                    Settings.Global.getUriFor("firepower_one_time_notification"), false,
                    sPolicyChangeObserver);
            sCr.registerContentObserver(
                    Settings.Global.getUriFor("firepower_screen_brightness_tracking_enabled"),
                    false,
                    sPolicyChangeObserver);
            sCr.registerContentObserver(Settings.Global.getUriFor("firepower_wan_tracking_enabled"),
                    false,
                    sPolicyChangeObserver);
            sCr.registerContentObserver(Settings.Global.getUriFor("firepower_interval_time"), false,
                    sPolicyChangeObserver);
            sCr.registerContentObserver(Settings.Global.getUriFor("firepower_max_tracking_period"),
                    false,
                    sPolicyChangeObserver);
            sCr.registerContentObserver(
                    Settings.Global.getUriFor("firepower_screen_brightness_tracking_level"), false,
                    sPolicyChangeObserver);
            sCr.registerContentObserver(
                    Settings.Global.getUriFor("firepower_wan_notification_threshold"), false,
                    sPolicyChangeObserver);
        }
    }

    private void unregisterScreenBrightnessObs(boolean force) {
        // The observer stays registered while brightness is still tracked, unless force is set:
        // onDestroy uses it, as no handler is left to take its changes.
        if (!isStatsToBeCollected(ResourceType.SCREEN_BRIGHTNESS) || force) {
            if (sScreenBrightnessChangeObserver != null) {
                sCr.unregisterContentObserver(sScreenBrightnessChangeObserver);
                sScreenBrightnessChangeObserver = null;
            }
        }
    }

    /**
     * Same rule as the brightness observer: it is kept while WAN is tracked unless force is set.
     */
    private void unregisterWanObs(boolean force) {
        if (!isStatsToBeCollected(ResourceType.WAN) || force) {
            if (sPacketDataSettingChangeObserver != null) {
                sCr.unregisterContentObserver(sPacketDataSettingChangeObserver);
                sPacketDataSettingChangeObserver = null;
            }
        }
    }

    private void unregisterPolicyChangeObs() {
        if (sPolicyChangeObserver != null) {
            sCr.unregisterContentObserver(sPolicyChangeObserver);
            sPolicyChangeObserver = null;
        }
    }

    /**
     * Runs on the looper of the thread that constructs it, as new Handler() binds there.
     */
    private class ScreenBrightnessChangeObserver extends ContentObserver {
        public ScreenBrightnessChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null
                    && (uri.equals(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS)) ||
                        uri.equals(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE)))) {
                handleScreenBrightness();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            // A null URI is ignored by the two-argument version, so only callbacks that carry a
            // URI take effect.
            this.onChange(selfChange, null);
        }
    }

    /**
     * Maps a changed policy URI to its loader, called with notify true so the change restarts
     * collection.
     */
    private class PolicyChangeObserver extends ContentObserver {
        public PolicyChangeObserver(Handler handler) {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null) {
                if (uri.equals(Settings.Global
                        .getUriFor("firepower_one_time_notification"))) {
                    loadOneTimeNotificationPolicy(true);
                } else if (uri.equals(Settings.Global
                        .getUriFor("firepower_screen_brightness_tracking_enabled"))) {
                    loadScrBrightnessNotificationEnabledPolicy(true);
                } else if (uri.equals(Settings.Global
                        .getUriFor("firepower_wan_tracking_enabled"))) {
                    loadWanNotificationEnabledPolicy(true);
                } else if (uri
                        .equals(Settings.Global.getUriFor("firepower_interval_time"))) {
                    loadIntervalTimePolicy(true);
                } else if (uri
                        .equals(Settings.Global.getUriFor("firepower_max_tracking_period"))) {
                    loadMaxTrackingPeriodPolicy(true);
                } else if (uri.equals(Settings.Global
                        .getUriFor("firepower_screen_brightness_tracking_level"))) {
                    loadScrBrightnessTrackingLevelPolicy(true);
                } else if (uri.equals(Settings.Global
                        .getUriFor("firepower_wan_notification_threshold"))) {
                    loadWanNotificationThresholdPolicy(true);
                }
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }
    }

    /**
     * Tracks the mobile data and airplane settings for WAN and posts code 19 when either changes.
     */
    private class PacketDataSettingChangeObserver extends ContentObserver {
        private Context mContext;

        public PacketDataSettingChangeObserver(Context context) {
            super(new Handler());
            mContext = context.getApplicationContext();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null
                    && (uri.equals(Settings.Global.getUriFor("radio_mobile_on")) ||
                    uri.equals(Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON)))) {
                // Refreshed before posting, because code 19 decides on this flag whether to purge
                // or rebuild the WAN data.
                sPacketDataEnabled = sFpHelper.isPacketDataEnabled();
                mHandler.sendMessage(mHandler.obtainMessage(19));
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }
    }
}
