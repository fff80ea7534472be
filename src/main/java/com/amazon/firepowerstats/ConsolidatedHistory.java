/*
 * Mutable record of one resource's consolidated statistics: its type and id, start and
 * last-updated times, value, base value and two interval counters. All eight fields are set in the
 * constructor. After that, only the value and the last-updated time can change, through their
 * setters.
 */
package com.amazon.firepowerstats;

/**
 * <p>
 * This is a simple model representing a consolidated statistics for a resource.
 * </p>
 * @hide
 */
public class ConsolidatedHistory {

    private ResourceType mResourceType;

    private int mResourceId;

    private long mStartTime;

    private long mLastUpdatedTime;

    private long mValue;

    private long mBaseValue;

    private long mNumIntervalRecorded;

    private long mLastIntervalRecorded;

    /**
     * Six of the arguments are long, so the compiler cannot catch a mix-up in their order; callers
     * must pass them exactly in the declared sequence.
     */
    public ConsolidatedHistory(ResourceType resourceType, int resourceId, long startTime,
                               long lastUpdatedTime, long value,
                               long baseValue, long numIntervalRecorded,
                               long lastIntervalRecorded) {
        this.mResourceType = resourceType;
        this.mResourceId = resourceId;
        this.mStartTime = startTime;
        this.mLastUpdatedTime = lastUpdatedTime;
        this.mValue = value;
        this.mBaseValue = baseValue;
        this.mNumIntervalRecorded = numIntervalRecorded;
        this.mLastIntervalRecorded = lastIntervalRecorded;
    }

    public ResourceType getResourceType() { return mResourceType; }

    public int getResourceId() {
        return mResourceId;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getLastUpdatedTime() {
        return mLastUpdatedTime;
    }

    public long getValue() {
        return mValue;
    }

    public long getTotalNumberOfIntervalsRecorded() {
        return mNumIntervalRecorded;
    }

    public long getLastIntervalRecorded() {
        return mLastIntervalRecorded;
    }

    public long getBaseValue() {
        return mBaseValue;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) { this.mLastUpdatedTime =
            lastUpdatedTime; }

    /**
     * Setting the value does not touch the last-updated time; a caller changing both must call
     * both setters.
     */
    public void setValue(long value) { this.mValue = value; }
}
