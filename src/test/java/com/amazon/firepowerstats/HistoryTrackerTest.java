/*
 * Tests HistoryTracker on the WAN type directly, without the service. wanTracker builds a tracker
 * with a given recording interval, and its ring has two slots, as the slot checks show.
 * isNewIntervalNeeded calls the private method of that name by reflection. The tests check the
 * interval grid, how deltas fill ring slots and the rolling total, and that each record reaches
 * the store that Host.store reads.
 */
package com.amazon.firepowerstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HistoryTrackerTest {
    private static final int SYSTEM = FirepowerStatsHelper.SYSTEM_RESOURCE_ID;

    @Before
    public void setUp() throws Exception {
        Host.fresh();
    }

    private HistoryTracker wanTracker(long recordingInterval) {
        return new HistoryTracker(RuntimeEnvironment.getApplication(), null, ResourceType.WAN, SYSTEM,
                false, 2, recordingInterval, true, Long.MAX_VALUE);
    }

    private boolean isNewIntervalNeeded(long start, long lastUpdate, long now) {
        return ReflectionHelpers.callInstanceMethod(wanTracker(60), "isNewIntervalNeeded",
                ClassParameter.from(long.class, start), ClassParameter.from(long.class, lastUpdate),
                ClassParameter.from(long.class, now));
    }

    @Test
    public void aNewIntervalStartsOnCrossingABoundaryOfTheGridFromTheStart() {
        // With an interval of 60 from start 0, the boundaries fall at 60, 120 and 180. 110 to 125
        // crosses 120 and 100 to 120 reaches it. 100 to 119 stays short of it, and 121 to 179
        // stays within one interval.
        assertTrue(isNewIntervalNeeded(0, 110, 125));
        assertTrue(isNewIntervalNeeded(0, 100, 120));
        assertFalse(isNewIntervalNeeded(0, 100, 119));
        assertFalse(isNewIntervalNeeded(0, 121, 179));
    }

    @Test
    public void ringSlotsAreReusedAndTheirOldValuesLeaveTheRollingTotal() throws Exception {
        // Each 5 ms sleep is longer than the interval of 1, so every record starts a new interval.
        HistoryTracker tracker = wanTracker(1);
        long[] values = {100, 150, 170, 200, 10};
        // The first record only sets the base; a value below the base means the counter
        // restarted, so all of it counts.
        long[] totals = {0, 50, 70, 50, 40};
        // Slots alternate in the ring of 2, so slot 1 is reused by the third and fifth records.
        long[] slots = {1, 2, 1, 2, 1};
        for (int i = 0; i < values.length; i++) {
            Thread.sleep(5);
            tracker.addHistoryRecord(SYSTEM, values[i], null, null, true);
            ConsolidatedHistory history = tracker.getConsolidatedHistory(SYSTEM);
            // The deltas are 0, 50, 20, 30 and 10, and the total keeps the last two slots: 50,
            // then 50 + 20 = 70, then 20 + 30 = 50, then 30 + 10 = 40.
            assertEquals(totals[i], history.getValue());
            assertEquals(slots[i], history.getLastIntervalRecorded());
            // The interval count keeps rising past the ring size; it is not capped at 2.
            assertEquals(i + 1, history.getTotalNumberOfIntervalsRecorded());
        }
        assertEquals(10, Host.store().getIntervalHistory(ResourceType.WAN, SYSTEM, 1).getValue());
        assertEquals(30, Host.store().getIntervalHistory(ResourceType.WAN, SYSTEM, 2).getValue());
    }

    @Test
    public void withinOneIntervalTheDeltaAddsToTheSameSlot() {
        // With a very long interval, all three records fall in slot 1, so 30 and 15 add up to 45
        // there.
        HistoryTracker tracker = wanTracker(Host.INTERVAL * 1000);
        tracker.addHistoryRecord(SYSTEM, 100, null, null, true);
        tracker.addHistoryRecord(SYSTEM, 130, null, null, true);
        tracker.addHistoryRecord(SYSTEM, 145, null, null, true);
        ConsolidatedHistory history = tracker.getConsolidatedHistory(SYSTEM);
        assertEquals(45, history.getValue());
        assertEquals(1, history.getTotalNumberOfIntervalsRecorded());
        assertEquals(45, Host.store().getIntervalHistory(ResourceType.WAN, SYSTEM, 1).getValue());
    }
}
