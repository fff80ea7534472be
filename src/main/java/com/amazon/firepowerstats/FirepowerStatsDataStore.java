package com.amazon.firepowerstats;

import java.util.List;
import java.util.Map;

/**
 * Firepower data store interface
 * @hide
 */
public interface FirepowerStatsDataStore {

    /**
     * Add a package for tracking. This should be invoked when a new app (listed by the user as
     * tracking package) is installed on the device.
     * @param application package to be tracked.
     */
    void addPackage(AppPackage application);

    /**
     * The factory always supplies SQLiteDataStore as the implementation. This is the list form of
     * addPackage.
     */
    void addPackages(List<AppPackage> applications);

    /**
     * Remove a package from tracking. It is invoked when a package is uninstalled from the
     * system.
     *
     * @param application package that is no longer required for tracking.
     */
    void removePackage(AppPackage application);

    /**
     * Add per package interval history record for tracking. This should be invoked when a new app
     * is installed on the device.
     *
     * @param resourceType resource type
     * @param uid user identifier of the package.
     */
    void addPackageIntervalHistory(ResourceType resourceType, int uid);

    /**
     * Add per package interval history records for tracking. This should be invoked when new apps
     * are installed on the device.
     *
     * @param resourceType resource type
     * @param uidArray list of user identifiers of the packages.
     */
    void addAllPackagesIntervalHistory(ResourceType resourceType, int[] uidArray);

    /**
     * Add per package consolidated history record for tracking. This should be invoked when a new
     * app is installed on the device.
     * @param resourceType resource type
     * @param uid user identifier of the package.
     */
    void addPackageConsolidatedHistory(ResourceType resourceType, int uid);

    /**
     * Add per package consolidated history records for tracking. This should be invoked when new
     * apps are installed on the device.
     * @param resourceType resource type
     * @param uidArray list of user identifiers of the packages.
     */
    void addPackagesConsolidatedHistory(ResourceType resourceType, int[] uidArray);

    /**
     * Remove per package interval history record from tracking. This should be invoked when an app
     * is uninstalled on the device.
     * @param resourceType resource type
     * @param uid user identifier of the package.
     */
    void removePackageIntervalHistory(ResourceType resourceType, int uid);

    /**
     * Remove interval history records for all the packages for that particular resource.
     * @param resourceType resource type
     */
    void removeAllPackagesIntervalHistory(ResourceType resourceType);

    /**
     * Remove per package consolidated history. This should be invoked when an app is
     * uninstalled on the device.
     * @param resourceType resource type
     * @param uid user identifier of the package.
     */
    void removePackageConsolidatedHistory(ResourceType resourceType, int uid);

    /**
     * Remove consolidated history records for all the packages for that particular resource.
     * @param resourceType resource type
     */
    void removeAllPackagesConsolidatedHistory(ResourceType resourceType);

    /**
     * Fetch interval history for a package.
     *
     * @param resourceType resource type
     * @param resourceId identifier of the package or resource.
     * @param intervalId interval slot
     */
    IntervalHistory getIntervalHistory(ResourceType resourceType,
                                       int resourceId,
                                       long intervalId);

    /**
     * Fetch consolidated history for a package.
     *
     * @param resourceId identifier of the package or resource.
     */
    ConsolidatedHistory getConsolidatedHistory(ResourceType resourceType, int resourceId);

    /**
     * Persists one consolidated record; the list overload takes several at once.
     */
    void updateConsolidatedHistory(ConsolidatedHistory consolidatedHistory);

    void updateConsolidatedHistory(List<ConsolidatedHistory> consolidatedHistoryList);

    /**
     * Persists one interval record; the list overload takes several at once.
     */
    void updateIntervalHistory(IntervalHistory intervalHistory);

    void updateIntervalHistory(List<IntervalHistory> intervalHistoryList);

    /**
     * This method should be invoked before the data store is used.
     */
    void initializeDataStore();

    /**
     * Flush all the in-memory cache stats into data store.
     */
    void flushAllStats();

    /**
     * Remove all records.
     */
    void removeAllPackages();

    /**
     * Acts on every interval record of the given resource type, not on a single uid.
     */
    void resetAllIntervalHistory(ResourceType resourceType);

    /**
     * Acts on every consolidated record of the given resource type, not on a single uid.
     */
    void resetAllConsolidatedHistory(ResourceType resourceType);

    boolean isAppIntervalHistoryPopulated(ResourceType resourceType, int uid);

    Resource getResource(ResourceType resourceType, int resourceId);

    /**
     * Stores the notified and notification-pending flags for one resource of the given type.
     */
    void updateResource(ResourceType resourceType, int resourceId, boolean isNotified,
                        boolean isNotificationPending);

    /**
     * Launch counts keyed by a String; the wrapper hands this map out only as a read-only view.
     */
    Map<String, Integer> getPackagesLaunchCount();

    /**
     * The wrapper passes the AppPackage resource id as uid.
     */
    void updatePackageLaunchCount(int uid, String packagename, int count);

    /**
     * Several packages can share one Android UID, so the count can be above one.
     */
    int getNumPackages(int uid);
}
