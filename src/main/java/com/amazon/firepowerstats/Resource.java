/*
 * Carries one tracked resource's type, id, name and two notification flags, all fixed at
 * construction; only the flags can be read back.
 */
package com.amazon.firepowerstats;

public class Resource {
    private ResourceType mResourceType;
    private int mResourceId;
    private String mName;
    private boolean mIsNotified;
    private boolean mIsNotificationPending;
    
    public Resource (ResourceType resourceType, int resourceId, String name, boolean isNotified, boolean isNotificationPending) {
        mResourceType = resourceType;
        mResourceId = resourceId;
        mName = name;
        mIsNotified = isNotified;
        mIsNotificationPending = isNotificationPending;
    }

    /**
     *  @return isNotified
     */
    public boolean isNotified() {
        return mIsNotified;
    }
    
    /**
     *  @return isNotificationPending
     */
    public boolean isNotificationPending() {
        // HistoryTracker ORs this into its threshold check for the system resource, so true raises
        // a notification even below threshold.
        return mIsNotificationPending;
    }

}
