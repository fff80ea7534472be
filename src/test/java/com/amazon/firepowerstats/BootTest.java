/*
 * Checks that a boot broadcast on battery starts the service once in profile 0, and that the store
 * it creates holds a system resource for every resource type. Each of those resources must not yet
 * be notified and must have a consolidated history. setUp must call Host.fresh, which restores the
 * app's static fields, and Host.battery, which sends the sticky battery intent, before Host.boot
 * runs.
 */
package com.amazon.firepowerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Before
    public void setUp() throws Exception {
        Host.fresh();
        Host.battery(0);
    }

    @Test
    public void bootStartsServiceThatCreatesTheStoreInProfileZero() {
        Host.boot();
        // Host.count matches log messages by prefix, so a count of exactly one shows that the
        // service was created once and that it was in profile 0.
        assertEquals(1, Host.count("Service Created - Profile Id: 0"));

        FirepowerStatsDataStore store = SQLiteDataStore.getInstance(RuntimeEnvironment.getApplication(), 0);
        // Iterates over ResourceType.values(), so any type added to the enum is checked here
        // without changing the test.
        for (ResourceType type : ResourceType.values()) {
            Resource resource = store.getResource(type, FirepowerStatsHelper.SYSTEM_RESOURCE_ID);
            assertNotNull(resource);
            assertFalse(resource.isNotified());
            assertNotNull(store.getConsolidatedHistory(type, FirepowerStatsHelper.SYSTEM_RESOURCE_ID));
        }
        // No telephony on this device: the package observer is disabled.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(RuntimeEnvironment.getApplication(), PackageObserver.class)));
    }
}
