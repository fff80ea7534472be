/*
 * Hides the storage backend: callers get the FirepowerStatsDataStore interface from
 * SQLiteDataStore.getInstance, with both arguments passed through unchanged.
 */
package com.amazon.firepowerstats;

import android.content.Context;

/**
 * Factory for instantiating {@link com.amazon.firepowerstats.FirepowerStatsDataStore}
 *
 */
public class FirepowerStatsDataStoreFactory {
    public static FirepowerStatsDataStore getInstance(Context context,
                                                      long maxTrackingPeriod) {
        return SQLiteDataStore.getInstance(context, maxTrackingPeriod);
    }
}
