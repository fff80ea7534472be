/*
 * Thin facade over the data store. The constructor gets a store from
 * FirepowerStatsDataStoreFactory, and each method forwards its arguments unchanged to the matching
 * store method. The launch-count query is the one exception, because it wraps its result before
 * returning it.
 */
package com.amazon.firepowerstats;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Data store wrapper. This provides an interface for the application to talk to
 * the data store without having to know about the underlying data store implementation.
 * @hide
 */
public class AppPackageDataStoreWrapper {

    private FirepowerStatsDataStore mFirepowerStatsDatastore;

    public AppPackageDataStoreWrapper(Context context) {
        // Passes the application context rather than the caller's context, and a maximum tracking
        // period of 0.
        mFirepowerStatsDatastore =
                FirepowerStatsDataStoreFactory.getInstance(context.getApplicationContext(), 0);
    }

    public void addPackage(AppPackage pkg) {
        mFirepowerStatsDatastore.addPackage(pkg);
    }

    public void addPackages(List<AppPackage> pkgs) {
        mFirepowerStatsDatastore.addPackages(pkgs);
    }

    public void removePackage(AppPackage pkg) {
        mFirepowerStatsDatastore.removePackage(pkg);
    }

    public void removeAllPackages() {
        mFirepowerStatsDatastore.removeAllPackages();
    }

    final public Map<String, Integer> getPackagesLaunchCount() {
        Map<String, Integer> launchCount = mFirepowerStatsDatastore.getPackagesLaunchCount();
        // Returns a read-only view: callers cannot change the store's map through it. If the store
        // returns a null map, this line throws NullPointerException.
        return Collections.unmodifiableMap(launchCount);
    }

    public void updatePackageLaunchCount(int id, String name, int launchCount) {
        mFirepowerStatsDatastore.updatePackageLaunchCount(id, name, launchCount);
    }

    final public int getNumPackages(int uid) {
        return mFirepowerStatsDatastore.getNumPackages(uid);
    }
}
