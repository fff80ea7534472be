package com.amazon.firepowerstats;

/**
 * A Bean object to store all types of IntervalHistory values.
 */
public class IntervalHistory {

    private ResourceType mResourceType;
    private int mResourceId;
    private long mStartTime;
    /**
     * The slot number in the ring 1..max interval period; slots are reused as intervals wrap.
     */
    private long mIntervalId;
    private long mValue;

    /**
     * @param resource Resource Type
     * @param resourceId of the resource to which this item corresponds
     * @param intervalId of this history item
     * @param startTime UNIX timestamp for the time at which this individual item was recorded
     * @param value value of the individual history item for the interval
     */
    public IntervalHistory (ResourceType resource, int resourceId, long intervalId, long startTime, long value) {
        // The argument order (interval id, then start time) differs from the field order, and
        // callers must follow the constructor.
        mResourceType = resource;
        mResourceId = resourceId;
        mStartTime = startTime;
        mIntervalId = intervalId;
        mValue = value;
    }

    /**
     *  @return the resourceType
     */
    public ResourceType getResourceType() {
        return mResourceType;
    }

    /**
     *  @return the resourceId of the resource (e.g. package ID or SERVICE-ID) to which this item corresponds
     */
    public int getResourceId() {
        return mResourceId;
    }

    /**
     *  @return UNIX timestamp for the time at which this individual item was recorded
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     *  @return interval id of the individual history item
     */
    public long getIntervalId() {
        return mIntervalId;
    }

    /**
     *  @return value of the individual history item for the interval
     */
    public long getValue()  {
        return mValue;
    }

    /**
     *  @param value new value of the history item for the interval
     */
    public void setValue(long value)  {
        // Used to lower a system slot when a package's share is removed.
        mValue = value;
    }
}
