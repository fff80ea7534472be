package com.amazon.firepowerstats;

/**
 * Holds a start time.
 */
public class TimeUtils {

    private long mStartTime;

    /**
     * The value is kept exactly as passed, with no unit conversion.
     */
    TimeUtils(long startTime) {
        mStartTime = startTime;
    }

    /**
     * Returns the initialized start time.
     */
    public long getStartTime(){
        return mStartTime;
    }
}
