package com.amazon.firepowerstats;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * Provides methods for maintaining resource consumption based on number
 * of sessions and interval as well as for retrieving the recorded values.
 */
public class HistoryTracker {

    private static final String TAG = FirepowerStatsService.TAG + ":" + HistoryTracker.class.getSimpleName();
    private static final boolean DEBUG = FirepowerStatsHelper.DEBUG;
    /**
     * These statics are overwritten by every constructor, so all trackers and the static methods
     * share the handler, store and helper of the most recently built tracker. Calling a static
     * method before any tracker exists throws NullPointerException.
     */
    private static Handler sHandler;

    private static FirepowerStatsDataStore sFirepowerStatsDataStore = null;
    private static FirepowerStatsHelper sFirepowerStatsHelper = null;
    private Context mContext;

    private ResourceType mResourceType;
    private int mResourceId;

    private boolean mIsOnlyIntervalBasedTracking = false;

    private long mMaxIntervalPeriod; //In number of recording period
    private long mRecordingInterval;
    private long mThreshold = 0;
    private boolean mOneTimeNotification;
    private boolean mNotified = false;


    public HistoryTracker(final Context context, final Handler handler,
                          final ResourceType resource, final int resourceId,
                          final boolean isOnlyIntervalBasedTracking,
                          final long resourceMaxIntervalPeriod,
                          final long resourceRecordingInterval,
                          final boolean isOneTimeNotification,
                          final long threshold) {

        sHandler = handler;
        mContext = context.getApplicationContext();
        // The store is obtained with this tracker's max interval period, which is the number of
        // interval slots kept per resource.
        sFirepowerStatsDataStore = FirepowerStatsDataStoreFactory.getInstance(mContext, resourceMaxIntervalPeriod);
        sFirepowerStatsHelper = new FirepowerStatsHelper(mContext);

        mResourceType = resource;
        mResourceId = resourceId;
        mIsOnlyIntervalBasedTracking = isOnlyIntervalBasedTracking;
        mMaxIntervalPeriod = resourceMaxIntervalPeriod;
        mRecordingInterval = resourceRecordingInterval;
        mOneTimeNotification = isOneTimeNotification;
        mThreshold = threshold;
    }


    /**
     *  Gets consolidated history
     *  @param resourceId of the resource to which this item corresponds
     *  @return history item for this resourceId on success else null
     */
    public ConsolidatedHistory getConsolidatedHistory(int resourceId) {

        // The system resource id stands for this tracker's own mResourceId; any other id is looked
        // up as given.
        if (resourceId == FirepowerStatsHelper.SYSTEM_RESOURCE_ID) {
            return sFirepowerStatsDataStore.getConsolidatedHistory(mResourceType, mResourceId);
        }
        return sFirepowerStatsDataStore.getConsolidatedHistory(mResourceType, resourceId);
    }

    /**
     *  Gets Resource corresponding to a resource type and resource id.
     *  @return Resource on success else null
     */
    public Resource getResource() {

        return sFirepowerStatsDataStore.getResource(mResourceType, mResourceId);
    }

    /**
     *  Gets InterveHistory corresponding to a resource type, resource id and IntervalId.
     *  @param resourceId of the resource (i.e. Uid or systemId) to which this item corresponds
     *  @param intervalId of the IntervalHistory
     *  @return IntervalHistory correspodning to a resource type, resource id and IntervalId on success else null
     */
    private IntervalHistory getIntervalHistory(int resourceId, long intervalId) {

        if (resourceId == FirepowerStatsHelper.SYSTEM_RESOURCE_ID) {
            return sFirepowerStatsDataStore.getIntervalHistory(mResourceType, mResourceId, intervalId);
        }
        return sFirepowerStatsDataStore.getIntervalHistory(mResourceType, resourceId, intervalId);
    }

    /**
     * Adds History Record
     *  @param resourceId of the resource for which stat is being recorded
     *  @param value to be stored for the resource id
     */
    public void addHistoryRecord(final int resourceId, final long value, final List<ConsolidatedHistory> mutableCh, final List<IntervalHistory> mutableIh, final boolean initDb) {

        // If it is a repeat notification for resource types that raised
        // one time notifications earlier, then do not overwrite them in DB
        if(mNotified && mOneTimeNotification) {
            return;
        }

        long newValue;
        long interval = 0;
        long currentTime = System.currentTimeMillis();
        // Records for the system id are stored under mResourceId, and all others under the id
        // passed in.
        int localResourceId = mResourceId;
        boolean isNotificationRequired = false;

        if(resourceId != FirepowerStatsHelper.SYSTEM_RESOURCE_ID) {
        	localResourceId = resourceId;
        }

        ConsolidatedHistory consolidatedHistory = getConsolidatedHistory(resourceId);

        // No consolidated history for this resource, so the record is ignored.
        if (consolidatedHistory == null) {
            return;
        }

        long lastUpdateTime = consolidatedHistory.getLastUpdatedTime();
        long currentStartTime;
        long currentValue = consolidatedHistory.getValue();
        long lastSessionValue = consolidatedHistory.getBaseValue();
        long currentInterval = consolidatedHistory.getLastIntervalRecorded();
        long recordedIntervalCount = consolidatedHistory.getTotalNumberOfIntervalsRecorded();
        long totIntervalCount = recordedIntervalCount;
        long sessionValue;

        // A zero interval count means nothing has been recorded yet. No delta is counted, and the
        // start and last-update times become now.
        if (totIntervalCount == 0) {
            sessionValue = 0;
            currentStartTime = currentTime;
            lastUpdateTime = currentTime;
        } else {
            currentStartTime = consolidatedHistory.getStartTime();
            // A value below the stored base means the source counter restarted, so the whole value
            // counts as the delta. For example, base 500 and value 120 gives a delta of 120.
            if (value < lastSessionValue) {
                lastSessionValue = 0;
            }
            sessionValue = value - lastSessionValue;
        }

        boolean isNewInterval = isNewIntervalNeeded(currentStartTime, lastUpdateTime, currentTime);
        ConsolidatedHistory ch = null;
        IntervalHistory ih = null;

        if ((totIntervalCount == 0) || isNewInterval) {
            // Interval slots form a ring numbered 1..mMaxIntervalPeriod. With max 7, current 7
            // wraps to slot 1, and a fresh record (current 0) starts at slot 1.
            interval = (currentInterval % mMaxIntervalPeriod) + 1;
            totIntervalCount++;
            // This slot is about to be overwritten, so its old value leaves the rolling total.
            IntervalHistory prevIntervalHistoryItem = getIntervalHistory(resourceId, interval);

            if (prevIntervalHistoryItem == null) {
                return;
            }

            if (recordedIntervalCount != 0) {
                // Rolling total = old total - evicted slot + new delta. For example, 900 - 100 +
                // 40 = 840.
                newValue = currentValue - prevIntervalHistoryItem.getValue();
                newValue += sessionValue;
            } else {
                newValue = 0;
            }

            if (DEBUG && localResourceId == FirepowerStatsHelper.SYSTEM_RESOURCE_ID) {
                Log.d(TAG, "Value " + value +  " Current Value: " + newValue + " Last Consolidated Value: " + currentValue +
                        " PrevIntervalhistory: " + prevIntervalHistoryItem.getValue()+
                        " Session Delta:"+sessionValue);
            }

            ch = new ConsolidatedHistory(mResourceType, localResourceId, currentStartTime, currentTime, newValue, value, totIntervalCount , interval);
            // The reused slot restarts at now and holds only this delta; its previous content is
            // discarded.
            ih = new IntervalHistory(mResourceType, localResourceId, interval, currentTime, sessionValue);

        } else {
            // Within the same interval, the delta is added to both totals and the interval keeps
            // its original start time.
            interval = currentInterval;
            IntervalHistory currentIntervalHistory = getIntervalHistory(resourceId, interval);

            if (currentIntervalHistory == null) {
                return;
            }

            newValue = currentValue + sessionValue;

            ch = new ConsolidatedHistory(mResourceType, localResourceId, currentStartTime, currentTime, newValue, value, totIntervalCount, interval);
            ih = new IntervalHistory(mResourceType, localResourceId, interval, currentIntervalHistory.getStartTime(),
                    (currentIntervalHistory.getValue() + sessionValue));

        }

        // With initDb the records are written immediately. Otherwise they are collected for the
        // bulk update methods, and a null list drops that record.
        if(initDb){
            sFirepowerStatsDataStore.updateConsolidatedHistory(ch);
            sFirepowerStatsDataStore.updateIntervalHistory(ih);
        } else {
            if(mutableCh != null){
                mutableCh.add(ch);
            }

            if(mutableIh != null){
                mutableIh.add(ih);
            }
        }
        if (DEBUG && localResourceId == FirepowerStatsHelper.SYSTEM_RESOURCE_ID){
            Log.d(TAG, " Resource Type: " + mResourceType +" currentTotalInterval: " + totIntervalCount + " mMaxIntervalPeriod: " + mMaxIntervalPeriod);
        }

        // Checking threshold for System Snap ID only to avoid checking at a granular level per resource
        if (resourceId == FirepowerStatsHelper.SYSTEM_RESOURCE_ID) {
            // The check runs only once the ring has filled and wrapped, that is, after more than
            // mMaxIntervalPeriod intervals.
            if (totIntervalCount > mMaxIntervalPeriod) {
                Resource resource = getResource();
                if (resource == null) {
                    return;
                }

                if (DEBUG) {
                    Log.d(TAG, "Current Value: " + newValue + " Threshold: " + mThreshold);
                }

                if (mIsOnlyIntervalBasedTracking) {
                    // Interval-only tracking fires exactly once per count cycle, when the count
                    // first reaches max + 1.
                    isNotificationRequired = totIntervalCount == (mMaxIntervalPeriod + 1);
                } else {
                    isNotificationRequired = newValue >= mThreshold;
                }

                // A pending delayed notification is raised at the next check even if the threshold
                // is not met.
                isNotificationRequired = isNotificationRequired || resource.isNotificationPending();
                if (DEBUG) {
                    Log.d(TAG, "Notification to be raised for Resource " + resourceId + "?: " + isNotificationRequired);
                }
            }

            if (isNotificationRequired) {
                // Raise notification only if the primary profile (id 0) is in the
                // foreground. Otherwise mark for delayed notification.
                if (sFirepowerStatsHelper.getForegroundProfileId() != 0) {
                    Log.i(TAG, "Current foreground profile is not a primary adult. Tag for delayed notification.");
                    setDelayNotification();
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "Threshold reached for " + mResourceType.getValue() + ".Raise notification.");
                    }
                    // Once set, this flag together with mOneTimeNotification makes
                    // addHistoryRecord return at its start. Nothing in this class clears it.
                    mNotified = true;
                    // Message code 100 carries the resource type's int value under "RES_TYPE".
                    Message msgObj = sHandler.obtainMessage(100);
                    Bundle b = new Bundle();
                    b.putInt("RES_TYPE", mResourceType.getValue());
                    msgObj.setData(b);
                    sHandler.sendMessage(msgObj);
                }
            }
        }
    }

    /**
     *  Decides whether a new interval has to be started.
     *  @param startTime start time of the consolidated history
     *  @param lastUpdateTime last updated time of the item
     *  @param currentTime current system time
     *  @return boolean which indicates the requirement to add new History Item
     */

    private boolean isNewIntervalNeeded(long startTime, long lastUpdateTime, long currentTime) {
        long calTime;
        //Check if current interval drift > interval
        //If yes, then add a new history interval and make that as current
        //If no, then calculate the next interval change time based on the drift.
        //If this time is after lastUpdateTime and currentTime is greater
        //then change interval

        if (currentTime - lastUpdateTime >= mRecordingInterval) {
            return true;
        }
        // Boundaries lie on a grid anchored at startTime. For example, start 0, interval 60, last
        // update 110 and now 125 give calTime 120, which is crossed, so a new interval starts.
        long intervalCount = (currentTime - startTime)/mRecordingInterval;
        calTime = startTime + (intervalCount * mRecordingInterval);
        if ((calTime > lastUpdateTime) && (currentTime >= calTime)) {
            return true;
        }
        return false;

    }

    /**
     *  This Method resets consolidated history
     *
     */
    public void resetConsolidatedHistory() {
        long currentTime = System.currentTimeMillis();
        // A zero interval count sends the next addHistoryRecord down the first-record path.
        ConsolidatedHistory consolidatedHistory = new ConsolidatedHistory(mResourceType, mResourceId, currentTime, currentTime, 0, 0, 0, 0);
        sFirepowerStatsDataStore.updateConsolidatedHistory(consolidatedHistory);
    }


    public void resetAllConsolidatedHistory() {
        sFirepowerStatsDataStore.resetAllConsolidatedHistory(mResourceType);
    }

    /**
     *  Tag the notification for delayed notification
     *  when the currently active adult user is not in the foreground.
     */
    private void setDelayNotification() {
        // The pending flag stored here is what isNotificationPending() later reports at the
        // threshold check.
        sFirepowerStatsDataStore.updateResource(mResourceType, mResourceId, false, true);
    }

    /**
     *  Tag the notification once it is raised
     */
    public void setNotified() {

        // After a notification, both histories are reset so counting starts over. The interval
        // reset covers every resource of this type.
        sFirepowerStatsDataStore.updateResource(mResourceType, mResourceId, mOneTimeNotification, false);
        resetConsolidatedHistory();
        resetAllIntervalHistory();

    }

    /**
     *  Resets the notification to "raise later" state so
     *  that a notification will be raised now or later if the
     *  usage exceeds the threshold.
     */
    public void resetNotification() {
        sFirepowerStatsDataStore.updateResource(mResourceType, mResourceId, false, false);
    }

    public void resetAllIntervalHistory() {
        sFirepowerStatsDataStore.resetAllIntervalHistory(mResourceType);
    }

    /**
     *  @param resourceId of the resource to which this item corresponds
     */
    public void initIntervalHistory(int resourceId) {
        sFirepowerStatsDataStore.addPackageIntervalHistory(mResourceType, resourceId);
    }

    public void initAllIntervalHistory(int[] snapIds) {
        sFirepowerStatsDataStore.addAllPackagesIntervalHistory(mResourceType, snapIds);
    }

    public void initAllConsolidatedHistory(int[] snapIds) {
        sFirepowerStatsDataStore.addPackagesConsolidatedHistory(mResourceType, snapIds);
    }

    /**
     *  @param resourceId of the resource to which this item corresponds
     */
    public void initConsolidatedHistory(int resourceId) {
        sFirepowerStatsDataStore.addPackageConsolidatedHistory(mResourceType, resourceId);
    }

    /**
     *  @param resourceId of the resource to which this item corresponds
     */
    public void removeConsolidatedHistory(int resourceId) {

        // Reducing the snap value from system snap id
        ConsolidatedHistory consolidatedHistory = getConsolidatedHistory(resourceId);
        // The package total is subtracted from the system total before the package row is removed,
        // so the system total keeps matching the remaining packages.
        ConsolidatedHistory systemSnapHistory = getConsolidatedHistory(FirepowerStatsHelper.SYSTEM_RESOURCE_ID);
        if ((consolidatedHistory == null) || (systemSnapHistory == null)) {
            return;
        }
        long newSystemSnapValue = systemSnapHistory.getValue() - consolidatedHistory.getValue();
        systemSnapHistory.setValue(newSystemSnapValue);
        systemSnapHistory.setLastUpdatedTime(System.currentTimeMillis());
        sFirepowerStatsDataStore.updateConsolidatedHistory(systemSnapHistory);

        sFirepowerStatsDataStore.removePackageConsolidatedHistory(mResourceType, resourceId);
    }

    /**
     *  @param resourceId of the resource to which this item corresponds
     */
    public void removeIntervalHistory(int resourceId) {

        IntervalHistory systemIntervalHistoryItem;
        IntervalHistory deletedResourceHistoryItem;
        long newSystemValue;


        // Each slot's package value is taken out of the same system slot. The loop stops at the
        // first slot missing for either resource.
        for (long i=1; i<=mMaxIntervalPeriod; i++) {

            systemIntervalHistoryItem = getIntervalHistory(FirepowerStatsHelper.SYSTEM_RESOURCE_ID, i);
            deletedResourceHistoryItem = getIntervalHistory(resourceId, i);
            if ((systemIntervalHistoryItem == null) || (deletedResourceHistoryItem == null)) {
                break;
            }

            long systemValue = systemIntervalHistoryItem.getValue();
            long deletedResourceValue = deletedResourceHistoryItem.getValue();
            if (DEBUG)
                Log.d(TAG, "Parent Value:" + systemValue + " PackageValue:" + deletedResourceValue);

            newSystemValue = systemValue - deletedResourceValue;
            systemIntervalHistoryItem.setValue(newSystemValue);

            sFirepowerStatsDataStore.updateIntervalHistory(systemIntervalHistoryItem);
        }
        sFirepowerStatsDataStore.removePackageIntervalHistory(mResourceType, resourceId);
    }

    public boolean isAppIntervalHistoryPopulated () {
        return sFirepowerStatsDataStore.isAppIntervalHistoryPopulated(mResourceType,mResourceId);
    }

    public static void flushAllStats() {
        sFirepowerStatsDataStore.flushAllStats();
    }

    public static void initHistory() {
        sFirepowerStatsDataStore.initializeDataStore();
    }

    public static void updateBulkConsolidatedHistoryRecords( List<ConsolidatedHistory> list){
        sFirepowerStatsDataStore.updateConsolidatedHistory(list);
    }

    public static void updateBulkIntervalHistoryRecords(List<IntervalHistory> list) {
        sFirepowerStatsDataStore.updateIntervalHistory(list);
    }

    public static void removeAllPackagesConsolidatedHistory(ResourceType resType) {
        sFirepowerStatsDataStore.removeAllPackagesConsolidatedHistory(resType);
    }

    public static void removeAllPackagesIntervalHistory(ResourceType resType) {
        sFirepowerStatsDataStore.removeAllPackagesIntervalHistory(resType);
    }
}
