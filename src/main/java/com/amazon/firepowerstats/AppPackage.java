/*
 * Immutable value holding a tracked package's resource id, name, WAN usage in bytes and launch
 * count; fields are set only by the constructors and are read through getters.
 */
package com.amazon.firepowerstats;

/**
 * This class represents application package details like resource id, name and wan usage.
 */
public class AppPackage {

    private int mResourceId;
    private String mName;
    private long mWanUsageInBytes;
    private int mLaunchCount;

    /**
     * Use this constructor when WAN usage is not known; the usage starts at zero bytes.
     */
    public AppPackage(int resourceId, String name, int launchCount) {
        this.mResourceId = resourceId;
        this.mName = name;
        this.mWanUsageInBytes = 0;
        this.mLaunchCount = launchCount;
    }

    /**
     * Argument order matters: resourceId and launchCount are both int, so swapping them still
     * compiles.
     */
    public AppPackage(int resourceId, String name, long wanUsageInBytes, int launchCount) {
        this.mResourceId = resourceId;
        this.mName = name;
        this.mWanUsageInBytes = wanUsageInBytes;
        this.mLaunchCount = launchCount;
    }

    public long getWanUsageInBytes() {
        return mWanUsageInBytes;
    }

    public int getLaunchCount() {
        return mLaunchCount;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public String getName() {
        return mName;
    }
}
