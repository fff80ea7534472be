package com.amazon.firepowerstats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages FirepowerStats Data in the database.
 */
public class SQLiteDataStore extends SQLiteOpenHelper implements FirepowerStatsDataStore{
    /**
     * One instance per process, built by getInstance. Each method opens the database when it needs
     * it and closes it again before returning.
     */
    private static SQLiteDataStore sqliteDBInstance = null;
    private static Context sContext = null;
    private static long sMaxTrackingPeriod = 0;

    private static final String TAG = FirepowerStatsService.TAG + ":" +
                                      SQLiteDataStore.class.getSimpleName();
    private static final boolean DEBUG = FirepowerStatsHelper.DEBUG;

    private SQLiteDataStore(final Context context, final String databaseName,
            final SQLiteDatabase.CursorFactory factory, final int databaseVersion, long maxTrackingPeriod) {
        super(context, databaseName, factory, databaseVersion);
        // Number of interval rows created for each resource; interval ids run from 1 up to this
        // value inclusive.
        sMaxTrackingPeriod = maxTrackingPeriod;
    }

    /**
     * This method gets an instance of SQLiteDB.
     * @param context Application context.
     */
    public static synchronized SQLiteDataStore getInstance(final Context context, long maxTrackingPeriod) {
        // Only the application context is kept, so the static field does not hold on to a
        // shorter-lived context.
        sContext = context.getApplicationContext();

        // The instance is built only once. A positive maxTrackingPeriod from a later call sets the
        // number of interval rows that later records get; the package wrapper passes 0.
        if (sqliteDBInstance == null) {
            sqliteDBInstance =
                    new SQLiteDataStore(sContext, "FirePowerStats", null, 1, maxTrackingPeriod);
        } else if (maxTrackingPeriod > 0) {
            sMaxTrackingPeriod = maxTrackingPeriod;
        }

        return sqliteDBInstance;
    }

    /**
     * Create following tables:
     * 1. Resource table : This table holds the resources for which stats are getting collected.
     * resource_type indicates the type of resource. Please look at ResourceType.java for
     * supported values.
     * 2. IntervalHistory : This table will include interval values. The number of interval records
     * in this table will depend upon the maximum tracking period for which interval records are
     * kept.
     * 3. ConsolidatedHistory : ConsolidatedHistory table will keep track
     * of consolidated values for a particular UID for each type of resource.
     * 4. Package : This table holds package names, their UIDs and launch counts.
     * @param db - Database object on which the DB needs to be created.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        if (DEBUG) {
            Log.d(TAG, "Database getting created.");
        }
        try {
            // Resource alone is created with IF NOT EXISTS, and initResourceRecords inserts the
            // SYSTEM rows only when that table is empty. The history tables are keyed by
            // resource_type and resource_id, plus interval_id for IntervalHistory. So one resource
            // has at most one consolidated row and one row per interval. Package is keyed by name,
            // so one uid can own several package rows.
            if (db != null && db.isOpen()) {
                // Create Resource table
                final String CREATE_RESOURCES_TABLE =
                        "CREATE TABLE IF NOT EXISTS Resource (resource_type INTEGER, " +
                        "resource_id INTEGER, name TEXT,is_notified INTEGER," +
                        "is_notification_pending INTEGER, PRIMARY KEY(resource_type,resource_id))";

                // Create IntervalHistory Table
                final String CREATE_INTERVAL_HISTORY_TABLE =
                        "CREATE TABLE IntervalHistory (resource_type INTEGER, " +
                        "resource_id INTEGER, interval_id INTEGER,start_time INTEGER, " +
                        "value INTEGER, PRIMARY KEY(resource_type,resource_id,interval_id))";

                // Create ConsolidatedHistory Table
                final String CREATE_CONSOLIDATED_HISTORY_TABLE =
                        "CREATE TABLE ConsolidatedHistory (resource_type INTEGER," +
                        "resource_id INTEGER, start_time INTEGER, last_updated_time INTEGER," +
                        "value INTEGER, base_value INTEGER, num_interval_recorded INTEGER, " +
                        "last_interval_recorded INTEGER, PRIMARY KEY (resource_type, resource_id))";

                // Create Package table
                final String CREATE_PACKAGE_TABLE =
                        "CREATE TABLE Package (uid INTEGER , name TEXT PRIMARY KEY, " +
                        "launch_count INTEGER)";

                //Execute queries for creating tables.
                db.execSQL(CREATE_RESOURCES_TABLE);
                db.execSQL(CREATE_INTERVAL_HISTORY_TABLE);
                db.execSQL(CREATE_CONSOLIDATED_HISTORY_TABLE);
                db.execSQL(CREATE_PACKAGE_TABLE);

                //Initialize resource, consolidated history and interval history records.
                initResourceRecords(db);
                // The init steps are given db instead of opening their own database. While
                // SQLiteOpenHelper is creating the database, asking it for the database again
                // throws, and addRecordsIntoDataStore leaves a passed-in database open for the
                // next step.
                initIntervalHistoryRecords(db);
                initConsolidatedHistoryRecords(db);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error creating database.", e);
        }
    }

    /**
     * Runs onCreate directly on a writable database, which is how the tables come back after
     * flushAllStats drops them. getWritableDatabase by itself calls onCreate only when the
     * database file is new.
     */
    @Override
    public synchronized void initializeDataStore() {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            onCreate(db);
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception while initializing DB tables.", sqle);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing the DB object.", sqle);
            }
        }
    }

    /**
     * This method gets called when the schema of the DB gets upgraded.
     * @param db The Database object.
     * @param oldVersion Older version.
     * @param newVersion Upgraded version.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (DEBUG) {
            Log.d(TAG, "Database getting upgraded");
        }
        try {
            // Any version change discards all stored stats: every table is dropped and rebuilt
            // holding only the SYSTEM rows.
            if (db != null && db.isOpen()) {
                // Drop older tables if existed
                db.execSQL("DROP TABLE IF EXISTS ConsolidatedHistory");
                db.execSQL("DROP TABLE IF EXISTS IntervalHistory");
                db.execSQL("DROP TABLE IF EXISTS Resource");
                db.execSQL("DROP TABLE IF EXISTS Package");

                // Create tables again
                onCreate(db);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error upgrading database tables", e);
        }
    }

    @Override
    public void updateConsolidatedHistory(final ConsolidatedHistory consolidatedHistory) {
        if (consolidatedHistory != null) {
            ContentValues values = getContentValues(consolidatedHistory);
            // The where clause covers the whole primary key, so at most one row changes. If no row
            // exists, nothing is written, since update never inserts.
            String whereClause =
                    "resource_type = " + consolidatedHistory.getResourceType().getValue() +
                    " AND resource_id = " + consolidatedHistory.getResourceId();

            updateRecordsInDataStore("ConsolidatedHistory", values, whereClause);
        }
    }

    /**
     * This function resets all the consolidated values for a particular ResourceType.
     * @param resourceType - Resource type for which all value for the resource needs to be reset.
     */
    @Override
    public void resetAllConsolidatedHistory(final ResourceType resourceType) {
        //get all records with a particular resource type
        String whereClause = "resource_type = " + resourceType.getValue();

        //Set values back to initial configurations
        final long currentTime = System.currentTimeMillis();
        // Every row of this type is reset, the SYSTEM row included. start_time and
        // last_updated_time get the same timestamp, so a reset row looks as if it had just been
        // created.
        ContentValues values = new ContentValues();
        values.put("last_updated_time", currentTime);
        values.put("value", 0L);
        values.put("base_value", 0L);
        values.put("start_time", currentTime);
        values.put("last_interval_recorded", 0L);
        values.put("num_interval_recorded", 0L);

        updateRecordsInDataStore("ConsolidatedHistory", values, whereClause);
    }

    /**
     * This method gets consolidated history records.
     * @param resourceType - The ResourceType for which history needs to be fetched.
     * @param resourceId - The resourceId for which history needs to be fetched.
     * @return ConsolidatedHistory object, or null if none was found.
     */
    @Override
    public synchronized ConsolidatedHistory getConsolidatedHistory(final ResourceType resourceType,
                                                            final int resourceId) {
        Cursor cursorRecords = null;
        SQLiteDatabase db = null;
        ConsolidatedHistory consolidatedHistory = null;
        try {
            //Query to get consolidated history records.
            String selectQuery = "Select resource_type,resource_id,start_time,last_updated_time," +
                        "value,base_value,num_interval_recorded,last_interval_recorded" +
                        " from ConsolidatedHistory WHERE resource_type = " +
                        resourceType.getValue() + " AND resource_id = " + resourceId;
            db = this.getReadableDatabase();
            if (db != null && db.isOpen()) {
                cursorRecords = db.rawQuery(selectQuery, null);

                // Only the first row is read; the where clause covers the primary key, so there is
                // at most one.
                if (cursorRecords != null && !cursorRecords.isClosed()
                        && cursorRecords.getCount() > 0) {
                    cursorRecords.moveToFirst();
                    // Columns are read as strings and parsed. A NULL column gives a null string,
                    // which parseLong rejects with NumberFormatException. That is logged and null
                    // is returned, the same as when no row exists.
                    long startTime = Long.parseLong(cursorRecords.getString(
                            cursorRecords.getColumnIndex("start_time")));
                    long lastUpdatedTime = Long.parseLong(cursorRecords.getString(
                            cursorRecords.getColumnIndex("last_updated_time")));
                    long value = Long.parseLong(cursorRecords.getString(
                            cursorRecords.getColumnIndex("value")));
                    long baseValue = Long.parseLong(cursorRecords.getString(
                            cursorRecords.getColumnIndex("base_value")));
                    long totalNumberOfIntervalsRecorded = Long.parseLong(cursorRecords.getString(
                            cursorRecords.getColumnIndex("num_interval_recorded")));
                    long lastIntervalRecorded = Long.parseLong(cursorRecords.getString(
                            cursorRecords.getColumnIndex("last_interval_recorded")));

                    consolidatedHistory =
                            new ConsolidatedHistory(resourceType, resourceId, startTime,
                                    lastUpdatedTime, value, baseValue,
                                    totalNumberOfIntervalsRecorded, lastIntervalRecorded);
                }

            }
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception while getting consolidated history records.", sqle);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Exception while changing the number format.", nfe);
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Illegal state.", ise);
        } finally {
            try {
                if (cursorRecords != null && !cursorRecords.isClosed()) {
                    cursorRecords.close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "Exception while closing the DB objects.", e);
            }
        }
            return consolidatedHistory;
    }


    /**
     * This method will be used to add Package based consolidated history in the database.
     * @param resourceType - resource type for which consolidated history needs to be created.
     * @param uid - UID for which consolidated history needs to be created.
     */
    @Override
    public void addPackageConsolidatedHistory(final ResourceType resourceType, int uid) {
        // The single UID goes through the batch path, so an existing row for it is replaced with
        // zeroed values.
        int[] uidArr = new int[]{uid};
        //NULL as the database lets addRecordsIntoDataStore open its own database.
        addToConsolidatedHistory(resourceType, uidArr, null);
    }

    /**
     * This method will be used to add packages based consolidated history in the
     * database.
     * @param resourceType ResourceType for which consolidated history needs to be created.
     */
    @Override
    public void addPackagesConsolidatedHistory(final ResourceType resourceType, int[] uids) {
        addToConsolidatedHistory(resourceType, uids, null);
    }

    /**
     * This method removes consolidated history records for a particular package and resource
     * type by its UID from the database.
     * @param resourceType ResourceType for which consolidated history needs to be removed.
     */
    @Override
    public synchronized void removePackageConsolidatedHistory(final ResourceType resourceType,
                                                 final int uid) {
        SQLiteDatabase db = null;
        try {
            // Deletes the one row for this uid and type. Nothing here excludes SYSTEM_RESOURCE_ID,
            // so passing it removes the SYSTEM row too.
            String whereClause = "resource_type = " + resourceType.getValue() +
                    " AND resource_id = " + uid;
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.delete("ConsolidatedHistory", whereClause, null);
            }

        } catch (SQLiteException e) {
            Log.e(TAG, "Exception while removing packages from consolidated history records.", e);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing db object.", sqle);
            }
        }
    }

    @Override
    public void updateResource(final ResourceType resourceType, final int resourceId,
                               final boolean isNotified, final boolean isNotificationPending) {
        String whereClause = "resource_type = " + resourceType.getValue() +
                " AND resource_id = " + resourceId;

        ContentValues values = new ContentValues();
        // ContentValues stores booleans as 1 or 0; getResource turns them back into booleans by
        // comparing with 1.
        values.put("is_notified", isNotified);
        values.put("is_notification_pending", isNotificationPending);

        updateRecordsInDataStore("Resource", values, whereClause);
    }

    @Override
    public synchronized Resource getResource(ResourceType resourceType, int resourceId){
        Cursor cursorRecords = null;
        SQLiteDatabase db = null;
        Resource resource = null;
        try { //Query to get resource records.
            String selectQuery =
                    "Select resource_type,resource_id,name,is_notified,is_notification_pending" +
                            " from Resource WHERE resource_type = " + resourceType.getValue() +
                            " AND resource_id = " + resourceId;
            db = this.getReadableDatabase();
            if (db != null && db.isOpen()) {
                cursorRecords = db.rawQuery(selectQuery, null);

                if (cursorRecords != null && !cursorRecords.isClosed()
                        && cursorRecords.getCount() > 0) {
                    cursorRecords.moveToFirst();
                    String name = cursorRecords.getString(cursorRecords
                            .getColumnIndex("name"));
                    // Any stored value other than 1 reads as false.
                    boolean isNotified = Integer.parseInt(
                            cursorRecords.getString(cursorRecords.getColumnIndex(
                                    "is_notified"))) == 1;
                    boolean isNotificationPending = Integer.parseInt(
                            cursorRecords.getString(cursorRecords.getColumnIndex(
                                    "is_notification_pending"))) == 1;
                    resource = new Resource(resourceType, resourceId, name, isNotified,
                            isNotificationPending);
                }
            }
        } catch (SQLiteException sqle) {
            Log.e(TAG,"Exception while getting resource records.",sqle);
        } catch (NumberFormatException nfe) {
            Log.e(TAG,"Exception while changing the number format.",nfe);
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Illegal state.", ise);
        } finally {
            try {
                if (cursorRecords != null && !cursorRecords.isClosed()) {
                    cursorRecords.close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG,"Exception while closing the DB objects.",sqle);
            }
        }
        return resource;
    }

    /**
     * API to update interval history record
     * @param intervalHistory - Non null IntervalHistory object.
     */
    @Override
    public void updateIntervalHistory(final IntervalHistory intervalHistory) {
        if (intervalHistory != null) {
            ResourceType resourceType = intervalHistory.getResourceType();
            // Matches the full primary key, so only one interval of one resource is touched. An
            // interval id outside 1 to sMaxTrackingPeriod matches no row, and nothing is written.
            String whereClause = "resource_type = " + resourceType.getValue() +
                                 " AND resource_id = " + intervalHistory.getResourceId() +
                                 " AND interval_id = " + intervalHistory.getIntervalId();

            ContentValues values = getContentValues(intervalHistory);
            updateRecordsInDataStore("IntervalHistory", values, whereClause);
        }
    }

    /**
     * This method will return IntervalHistory of a particular resource type for a particular
     * uid.
     * @param resourceType - ResourceType for which interval history needs to be fetched.
     * @param resourceId - ResourceId for which interval history needs to be fetched.
     * @param intervalId - ID of the interval for which intervalHistory needs to be fetched
     * @return IntervalHistory object, or null if none was found.
     */
    @Override
    public synchronized IntervalHistory getIntervalHistory(ResourceType resourceType,
                                       int resourceId, long intervalId) {
        Cursor cursorRecords = null;
        SQLiteDatabase db = null;
        IntervalHistory intervalHistory = null;
        try {
            db = this.getReadableDatabase();
            //Query to get interval history records
            String selectQuery = "Select resource_type,resource_id,interval_id,start_time,value" +
                                 " from IntervalHistory WHERE resource_type = " +
                                 resourceType.getValue() + " AND resource_id = " + resourceId +
                                 " AND interval_id = " + intervalId;
            if (db != null && db.isOpen()) {
                cursorRecords = db.rawQuery(selectQuery, null);

                if (cursorRecords != null && !cursorRecords.isClosed()
                        && cursorRecords.getCount() > 0) {
                    cursorRecords.moveToFirst();
                    long startTime = Long.parseLong(cursorRecords.getString(
                            cursorRecords.getColumnIndex("start_time")));
                    long value = Long.parseLong(cursorRecords.getString(
                            cursorRecords.getColumnIndex("value")));
                    intervalHistory =
                            new IntervalHistory(resourceType, resourceId, intervalId,
                                    startTime, value);

                }
            }
        } catch(SQLiteException sqle) {
            Log.e(TAG,"Exception while getting interval history records.", sqle);
        } catch(NumberFormatException nfe) {
            Log.e(TAG,"Exception while changing the number format.", nfe);
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Illegal state.", ise);
        } finally {
            try {
                if (cursorRecords != null && !cursorRecords.isClosed()) {
                    cursorRecords.close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG,"Exception while closing the DB objects.",sqle);
            }
        }

        return intervalHistory;
    }

    /**
     * This method add single package record into the database.
     * @param pack Non null AppPackage object.
     */
    @Override
    public void addPackage(AppPackage pack) {
        // pack must be non-null: the list passed on would hold a null element, and addPackages
        // calls methods on every element.
        addPackages(Arrays.asList(pack));
    }

    /**
     * This method add list of packages record into the database.
     * @param listPackage Non null List of AppPackage
     */
    @Override
    public void addPackages(List<AppPackage> listPackage) {
        if (listPackage != null) {
            List<ContentValues> listContentValues = new ArrayList<ContentValues>();
            for (AppPackage pack : listPackage) {
                ContentValues contentValue = new ContentValues();
                // Package is keyed by name, so a name already stored has its whole row replaced,
                // uid and launch count included.
                contentValue.put("name", pack.getName());
                contentValue.put("uid", pack.getResourceId());
                contentValue.put("launch_count", pack.getLaunchCount());
                listContentValues.add(contentValue);
            }
            //When we are adding records, then db object will be null.
            addRecordsIntoDataStore("Package", listContentValues
                    , null);
        }
    }

    /**
     * This method removes single packages record into the database.
     * @param pack AppPackage object to be removed from the database.
     */
    @Override
    public synchronized void removePackage(AppPackage pack) {
        SQLiteDatabase db = null;
        if (pack != null) {
            try {
                // sqlEscapeString quotes the name so that quote characters inside it stay part of
                // the literal. String.valueOf turns a null name into the text "null".
                String whereClause = "name = " +
                        DatabaseUtils.sqlEscapeString(String.valueOf(pack.getName()));

                db = this.getWritableDatabase();
                if (db != null && db.isOpen()) {
                    db.delete("Package", whereClause, null);
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while removing package records.", sqle);
            } finally {
                try {
                    if (db != null) {
                        db.close();
                    }
                } catch (SQLiteException sqle) {
                    Log.e(TAG, "Exception while closing the DB objects.", sqle);
                }
            }
        }
    }

    @Override
    public synchronized void removeAllPackages() {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.delete("Package", null, null);
            }
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception while removing all package records.", sqle);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing the DB objects.", sqle);
            }
        }
    }

    /**
     * This method updates launch count of a particular app.
     * @param resourceId Resource Id of the app.
     * @param name Package name.
     * @param launchCount Launch count.
     */
    @Override
    public void updatePackageLaunchCount(int resourceId, String name, int launchCount) {
        // Both uid and name must match; the same name stored under another uid is left unchanged.
        String whereClause =  "uid = " + resourceId + " AND name = " +
                DatabaseUtils.sqlEscapeString(String.valueOf(name)) + " ";

        ContentValues values = new ContentValues();
        values.put("launch_count", launchCount);

        updateRecordsInDataStore("Package", values, whereClause);
    }

    /**
     * This method gets all the packages from the database.
     * @return List<AppPackage> List of App packages, or null if the cursor index was out of
     * bounds.
     *
     */
    public synchronized List<AppPackage> getAllPackages() {
        SQLiteDatabase db = null;
        // Starts empty, so a table with no rows gives an empty list. Only a
        // CursorIndexOutOfBoundsException turns the result into null.
        List<AppPackage> listPackage = new ArrayList<AppPackage>();
        Cursor cursorRecords = null;
        try {
            db = this.getReadableDatabase();
            //Query to get package records.
            String selectQuery = "Select uid,name,launch_count from Package";

            cursorRecords = db.rawQuery(selectQuery, null);
            if (db != null && db.isOpen()) {
                if (cursorRecords != null && !cursorRecords.isClosed()) {
                    // moveToFirst returns false on an empty result, which skips the loop.
                    if (cursorRecords.moveToFirst()) {
                        do {
                            int resourceId = Integer.parseInt(cursorRecords.getString(
                                    cursorRecords.getColumnIndex("uid")));
                            String name = cursorRecords.getString(cursorRecords.getColumnIndex(
                                    "name"));
                            int launchCount = Integer.parseInt(cursorRecords.getString(
                                    cursorRecords.getColumnIndex("launch_count")));

                            final AppPackage pack =
                                    new AppPackage(resourceId, name, launchCount);
                            listPackage.add(pack);
                        }
                        while (cursorRecords.moveToNext());
                    }
                }
            }
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception while getting all package records.", sqle);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Exception while changing the number format.", nfe);
        } catch (CursorIndexOutOfBoundsException ce) {
            Log.e(TAG, "Exception occured while retrieving all packages.", ce);
            listPackage = null;
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Illegal state.", ise);
        } finally {
            try {
                if (cursorRecords != null && !cursorRecords.isClosed()) {
                    cursorRecords.close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing the DB objects.", sqle);
            }
        }
        return listPackage;
    }

    /**
     * This method gets packages launch count along with package name in a HashMap.
     * @return Map of package name to launch count.
     */
    @Override
    public Map<String, Integer> getPackagesLaunchCount() {
        final List<AppPackage> listPackages = getAllPackages();
        final Map<String,Integer> mapPackagesLaunchCount =
                new HashMap<String, Integer>();
        for (final AppPackage pack: listPackages) {
            // Names are the Package primary key, so no map entry is overwritten while the map is
            // built.
            mapPackagesLaunchCount.put(pack.getName(), pack.getLaunchCount());
        }
        return mapPackagesLaunchCount;
    }

    /**
     * This method will be used to adding package IntervalHistory for a particular uid in DB.
     * @param resourceType - ResourceType for which the interval history needs to be created.
     * @param uid - This is the UID for which all the interval records needs to be stored.
     */
    @Override
    public void addPackageIntervalHistory(final ResourceType resourceType, int uid) {
        int[] appUIDs =  new int[]{uid};
        addAllPackagesIntervalHistory(resourceType, appUIDs);
    }

    /**
     * This method will add interval history records for all type of packages
     * into the DB.
     * @param resourceType - ResourceType of packages for which history needs to be created.
     * @param pkgArrUIDs - Array of UIDs of different packages for which interval history
     * records needs to be created.
     */
    @Override
    public void addAllPackagesIntervalHistory(final ResourceType resourceType,
                                                        final int[] pkgArrUIDs) {
        long currentTime = System.currentTimeMillis();
        List<ContentValues> listContentValues =
                new ArrayList<ContentValues>();
        // Builds sMaxTrackingPeriod rows per UID, all with value 0 and the same start_time. For
        // example, a period of 24 and 3 UIDs give 72 rows, inserted in one transaction. A period
        // of 0 or less gives no rows.
        for (final int rid : pkgArrUIDs) {// Loop for different pkg uid
            // add a record for each interval of the tracking period.
            for (int intervalID = 1; intervalID <= sMaxTrackingPeriod; intervalID++) {
                ContentValues values = new ContentValues();
                values.put("resource_type", resourceType.getValue());
                values.put("resource_id", rid);
                values.put("interval_id", intervalID);
                // Interval value will be 0 when created.
                values.put("value", 0L);
                values.put("start_time", currentTime);
                if (DEBUG) {
                    Log.d(TAG, "Resource Type = " + resourceType.getValue() + " RID=" + rid +
                               " Interval ID=" + intervalID);
                }
                listContentValues.add(values);
            }
        }
        // NULL as the database lets addRecordsIntoDataStore open its own database.
        addRecordsIntoDataStore("IntervalHistory",
                listContentValues, null);

    }

    /**
     * This method removes interval history records for a particular type of package.
     * @param resourceType - Type of resource for which packages interval records needs to
     *                       be removed.
     * @param uid - UID for which interval history records needs to be removed.
     */
    @Override
    public synchronized void removePackageIntervalHistory(final ResourceType resourceType,
            final int uid) {
        SQLiteDatabase db = null;
        try {
            String whereClause = "resource_type = " + resourceType.getValue() +
                    " AND resource_id = " + uid;
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.delete("IntervalHistory", whereClause,
                          null);
            }
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception while removing interval history for package.", sqle);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing the DB object.", sqle);
            }
        }
    }

    /**
     * This method checks if for a particular resourceType, the interval history records for the
     * packages has been populated. If it is already populated, then it returns true else return
     * false.
     * @param resourceType - Type of resource for which records needs to be checked.
     * @param systemRID - System Resource Id to neglect the SYSTEM records in the check.
     * @return boolean - true if any if populated else false.
     */
    @Override
    public synchronized boolean isAppIntervalHistoryPopulated(final ResourceType resourceType,
                                                 final int systemRID){
        Cursor cursorRecords = null;
        boolean isEntryAlreadyExist = false;
        SQLiteDatabase db = null;
        try {
            // The SYSTEM rows written by onCreate are excluded, so only rows added for apps are
            // counted. One app row of this type is enough to count as populated.
            String selectQuery = "Select count(*) from IntervalHistory Where resource_type = " +
                                    resourceType.getValue() + " AND resource_id != " + systemRID;
            db = this.getReadableDatabase();
            if (db != null && db.isOpen()) {
                cursorRecords = db.rawQuery(selectQuery, null);

                if (cursorRecords != null && !cursorRecords.isClosed()
                        && cursorRecords.getCount() > 0) {
                    cursorRecords.moveToFirst();
                    // count(*) always returns exactly one row, so column 0 holds the count even
                    // when it is 0.
                    int count = Integer.parseInt(cursorRecords.getString(0));
                    isEntryAlreadyExist = (count > 0);
                }
            }
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception while checking if interval history has been populated " +
                       "for package.", sqle);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Exception while changing the number format.", nfe);
        } catch (CursorIndexOutOfBoundsException ce) {
            Log.e(TAG, "Exception while checking for app interval history.", ce);
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Illegal state.", ise);
        } finally {
            try {
                if (cursorRecords != null && !cursorRecords.isClosed()) {
                    cursorRecords.close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing the DB objects.", sqle);
            }
        }
        return isEntryAlreadyExist;
    }


    /**
     * This method resets all interval history records for a particular resource type.
     * @param resourceType - Resource type for which interval history needs to be reset.
     */
    @Override
    public void resetAllIntervalHistory(final ResourceType resourceType) {
        String whereClause = "resource_type = " + resourceType.getValue();
        ContentValues values = new ContentValues();
        // Only value is cleared. start_time and the interval ids keep their stored values, whereas
        // adding interval history also stamps a new start_time.
        values.put("value", 0L);
        updateRecordsInDataStore("IntervalHistory",
                values, whereClause);
    }

    @Override
    public synchronized void flushAllStats() {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                // The four drops run in one transaction, so either all tables go or none do. The
                // tables are not recreated here: initializeDataStore has to run before the store
                // is used again, or every later query fails and is only logged.
                db.beginTransaction();
                // Drop older tables if existed
                db.execSQL("DROP TABLE IF EXISTS ConsolidatedHistory");
                db.execSQL("DROP TABLE IF EXISTS IntervalHistory");
                db.execSQL("DROP TABLE IF EXISTS Resource");
                db.execSQL("DROP TABLE IF EXISTS Package");
                db.setTransactionSuccessful();
            }
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Exception while executing transaction - Illegal state", ise);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLite Exception while dropping tables datastore.", e);
        } finally {
            try {
                if (db != null) {
                    // Rolls back unless setTransactionSuccessful was reached.
                    db.endTransaction();
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing DB object.", sqle);
            } catch (IllegalStateException ise) {
                Log.e(TAG, "Exception while closing DB object - Illegal state", ise);
            }
        }
    }

    /**
     * This method creates IntervalHistory records for the interval
     * tracking period that are required to be tracked.
     * @param db - Database object if the interval history records needs to be inserted
     * in the transaction of some other function, else pass null
     */
    private void initIntervalHistoryRecords(SQLiteDatabase db) {
        List<ContentValues> listContentValues = new ArrayList<ContentValues>();
        long currentTime = System.currentTimeMillis();
        // add records for all type of resources
        for (final ResourceType resourceType : ResourceType.values()) {
            // Interval ids start at 1 and end at sMaxTrackingPeriod inclusive, for example 1 to 24
            // when the period is 24.
            for (int intervalId = 1; intervalId <= sMaxTrackingPeriod; intervalId++) {
                ContentValues values = new ContentValues();
                values.put("resource_type", resourceType.getValue());
                // These rows belong to SYSTEM_RESOURCE_ID, which isAppIntervalHistoryPopulated and
                // the removeAllPackages methods leave out.
                values.put("resource_id", FirepowerStatsHelper.SYSTEM_RESOURCE_ID);
                // Interval ids are 1-based
                values.put("interval_id"
                        , intervalId);
                values.put("start_time", currentTime);
                // Interval value will be 0 when created
                values.put("value", 0L);
                listContentValues.add(values);
            }
        }
        addRecordsIntoDataStore("IntervalHistory",
                                listContentValues, db);
    }

    /**
     * To initiate records of consolidated history.
     * @param db - Database object if the consolidated history records needs to be inserted
     * in the transaction of some other function, else pass null.
     */
    private void initConsolidatedHistoryRecords(SQLiteDatabase db){
        // One SYSTEM row per resource type, written on the caller's database so that it joins the
        // caller's work.
        for (final ResourceType resourceType : ResourceType.values()) {
            addToConsolidatedHistory(resourceType,
                    new int[]{FirepowerStatsHelper.SYSTEM_RESOURCE_ID}, db);
        }
    }

    /**
     * Add a generic entry for SYSTEM statistics. SYSTEM statistics will be used for recording global
     * stats information that is not associated with any UID. Instead we use the SYSTEM_RESOURCE_ID
     * to indicate such statistics.
     * @param db - Database object if the resource records needs to be inserted in the transaction
     * of some other function, else pass null.
     */
    private void initResourceRecords(SQLiteDatabase db) {
        // The insert is skipped when Resource already has any row, so running onCreate again keeps
        // the stored notification flags. With a null db the check reports false and the rows are
        // written.
        if (!isResourceAlreadyPopulated(db)) {
            List<ContentValues> listContentValues = new ArrayList<ContentValues>();
            for (final ResourceType resourceType : ResourceType.values()) {
                ContentValues values = new ContentValues();
                values.put("resource_type", resourceType.getValue());
                values.put("resource_id", FirepowerStatsHelper.SYSTEM_RESOURCE_ID);
                values.put("name", "SYSTEM");
                values.put("is_notified",
                        0L);
                values.put("is_notification_pending",
                        0L);
                listContentValues.add(values);
            }
            addRecordsIntoDataStore("Resource",
                    listContentValues, db);
        }
    }

    /**
     * This method checks if the Resource table already has any records.
     * @param db - Open database object to query; if null, no query is made.
     * @return true if the Resource table has records, else false.
     */
    private synchronized boolean isResourceAlreadyPopulated(SQLiteDatabase db) {
        Cursor cursorRecords = null;
        boolean isEntryAlreadyExist = false;
        // Without a database nothing is queried and the table counts as empty. A passed database
        // is not closed here, because it belongs to the caller.
        if (db != null) {
            try {
                if (db.isOpen()) {
                    //select SQL query
                    String selectQuery = "Select count(*) from Resource";
                    cursorRecords = db.rawQuery(selectQuery, null);

                    if (cursorRecords != null && !cursorRecords.isClosed()
                            && cursorRecords.getCount() > 0) {
                        cursorRecords.moveToFirst();
                        int count = Integer.parseInt(cursorRecords.getString(0));
                        isEntryAlreadyExist = (count > 0);
                    }
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while checking if resources are already populated.", sqle);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Exception while changing the number format.", nfe);
            } catch (IllegalStateException ise) {
                Log.e(TAG, "Illegal state.", ise);
            } finally {
                if (cursorRecords != null && !cursorRecords.isClosed()) {
                    cursorRecords.close();
                }
            }
        }
        return isEntryAlreadyExist;
    }

    /**
     * This method gets number of packages or apps for a UID.
     * @param uid - The ID for which packages needs to be checked.
     * @return The count of packages for a UID.
     */
    @Override
    public synchronized int getNumPackages(final int uid) {
        Cursor cursorRecords = null;
        SQLiteDatabase db = null;
        int count = 0;
        try {
            String selectQuery = "Select count(*) from Package WHERE uid = " + uid;

            db = this.getReadableDatabase();
            if (db != null && db.isOpen()) {
                cursorRecords = db.rawQuery(selectQuery, null);

                if (cursorRecords != null && !cursorRecords.isClosed()
                        && cursorRecords.getCount() > 0) {
                    cursorRecords.moveToFirst();
                    // count(*) returns one row even when nothing matches, so an unknown uid gives
                    // 0.
                    count = Integer.parseInt(cursorRecords.getString(0));
                }
            }
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception while getting number of packages for a UID.", sqle);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Exception while changing the number format.", nfe);
        } catch (CursorIndexOutOfBoundsException ce) {
            Log.e(TAG, "Exception occured while retrieving the number of packages for a UID.", ce);
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Illegal state.", ise);
        } finally {
            try {
                if (cursorRecords != null && !cursorRecords.isClosed()) {
                    cursorRecords.close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing the DB objects.", sqle);
            }
        }
        return count;
    }

    /**
     * Update the consolidated history records that are already present, all in a single
     * transaction.
     * @param listCh Consolidated History records that needs to be updated.
     */
    @Override
    public synchronized void updateConsolidatedHistory(final List<ConsolidatedHistory> listCh) {
        if (listCh != null) {
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                if (db != null && db.isOpen()) {
                    // All updates share one transaction, so an exception on any record leaves
                    // every record in the list unchanged. A record with no matching row changes
                    // nothing and is not reported.
                    db.beginTransaction();
                    for (ConsolidatedHistory ch:listCh) {
                        ContentValues cv = getContentValues(ch);
                        String whereClause =
                                "resource_type = " + ch.getResourceType().getValue() +
                                        " AND resource_id = " + ch.getResourceId();
                        db.update("ConsolidatedHistory",
                                cv, whereClause, null);
                    }
                    db.setTransactionSuccessful();
                }
            } catch (IllegalStateException ise) {
                Log.e(TAG, "Error while executing transaction - Illegal state", ise);
            } catch (SQLiteException sqle) {
                Log.e(TAG, "SQLite Exception while updating records in datastore.", sqle);
            } finally {
                try {
                    if (db != null) {
                        db.endTransaction();
                        db.close();
                    }
                } catch (SQLiteException sqle) {
                    Log.e(TAG, "Exception while closing DB object.", sqle);
                } catch (IllegalStateException ise) {
                    Log.e(TAG, "Exception while closing DB object - Illegal state", ise);
                }
            }
        }
    }

    /**
     * Update the interval history records that are already present, all in a single
     * transaction.
     * @param listIh Interval History records that needs to be updated.
     */
    @Override
    public synchronized void updateIntervalHistory(final List<IntervalHistory> listIh) {
        if (listIh != null) {
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                if (db != null && db.isOpen()) {
                    // As with the ConsolidatedHistory batch, one failure rolls back the whole
                    // list. Each record matches at most one row by its full key.
                    db.beginTransaction();
                    for (IntervalHistory ih:listIh) {
                        ContentValues cv = getContentValues(ih);
                        ResourceType resourceType = ih.getResourceType();
                        String whereClause = "resource_type = " +
                                resourceType.getValue() + " AND resource_id = " +
                                ih.getResourceId() + " AND interval_id = " +
                                ih.getIntervalId();
                        db.update("IntervalHistory", cv, whereClause, null);
                    }
                    db.setTransactionSuccessful();
                }
            } catch (IllegalStateException ise) {
                Log.e(TAG, "Error while executing transaction - Illegal state", ise);
            } catch (SQLiteException sqle) {
                Log.e(TAG, "SQLite Exception while updating records in datastore.", sqle);
            } finally {
                try {
                    if (db != null) {
                        db.endTransaction();
                        db.close();
                    }
                } catch (SQLiteException sqle) {
                    Log.e(TAG, "Exception while closing DB object.", sqle);
                } catch (IllegalStateException ise) {
                    Log.e(TAG, "Exception while closing DB object - Illegal state", ise);
                }
            }
        }
    }

    /**
     * This method removes all consolidated history records of all packages for a particular resource type
     * @param resourceType - ResourceType for which packages consolidated history needs to be removed.
     */
    @Override
    public synchronized void removeAllPackagesConsolidatedHistory(final ResourceType resourceType) {
        SQLiteDatabase db = null;
        try {
            // SYSTEM rows are kept, so global stats survive the removal of all app records.
            String whereClause = "resource_type = " + resourceType.getValue() +
                    " AND resource_id != " + FirepowerStatsHelper.SYSTEM_RESOURCE_ID;
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.delete("ConsolidatedHistory",
                        whereClause, null);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Exception while removing packages from consolidated history records.", e);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing db object.", sqle);
            }
        }
    }

    /**
     * This method removes all interval history records for all packages for a particular resource type.
     * @param resourceType - Resource Type for which all packages if interval records needs to be removed.
     */
    @Override
    public synchronized void removeAllPackagesIntervalHistory(final ResourceType resourceType) {
        SQLiteDatabase db = null;
        try {
            // SYSTEM interval rows are kept, so the global intervals stay in place after all app
            // rows are removed.
            String whereClause = "resource_type = " + resourceType.getValue() +
                    " AND resource_id != " + FirepowerStatsHelper.SYSTEM_RESOURCE_ID;
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.delete("IntervalHistory",
                        whereClause, null);
            }
        } catch (SQLiteException sqle) {
            Log.e(TAG, "Exception while removing interval history for packages.", sqle);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing the DB object.", sqle);
            }
        }
    }

    /**
     * This method adds multiple content values into a table, replacing rows on conflict.
     * @param tableName Table to insert into.
     * @param listContentValues Rows to insert.
     * @param db Database to use; if null, a database is opened here and closed afterwards.
     */
    private synchronized void addRecordsIntoDataStore(final String tableName, final List<ContentValues> listContentValues
            ,SQLiteDatabase db) {
        // Only a database opened here is closed here. A database passed in belongs to the caller,
        // such as onCreate, and has to stay open for the caller's remaining steps.
        boolean initiatedFromThisFunction = false;
        try {
            if (db == null) {
                db = this.getReadableDatabase();
                initiatedFromThisFunction = true;
            }
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                for (ContentValues values : listContentValues) {
                    // CONFLICT_REPLACE removes any row with the same primary key before inserting,
                    // so adding an existing key resets that row instead of failing. For example,
                    // adding interval history again for a UID sets all its interval values back to
                    // 0. Adding a package whose name is already stored overwrites its uid and
                    // launch count.
                    db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            }
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Error while executing insert transaction - Illegal state", ise);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLite Exception while adding records.", e);
        } finally {
            try {
                if (db != null) {
                    // Commits only if setTransactionSuccessful was reached; after an exception
                    // inside the loop, none of the rows in the list are kept. When the database
                    // came from the caller, this ends only the nested transaction begun above.
                    db.endTransaction();
                    if (initiatedFromThisFunction) {
                        db.close();
                    }
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing DB objects.", sqle);
            } catch (IllegalStateException ise) {
                Log.e(TAG, "Exception while closing DB object - Illegal state", ise);
            }
        }
    }

    /**
     * Runs one update in its own transaction, on a database opened here and closed afterwards.
     * Like every method here that opens the database, it is synchronized, so only one thread at a
     * time opens, uses and closes the helper's database.
     */
    private synchronized void updateRecordsInDataStore(final String tableName,
            final ContentValues values, final String whereClause) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                db.update(tableName, values, whereClause, null);
                db.setTransactionSuccessful();
            }
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Error while executing transaction - Illegal state", ise);
        } catch (SQLiteException sqle) {
            Log.e(TAG, "SQLite Exception while updating records in datastore.", sqle);
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            } catch (SQLiteException sqle) {
                Log.e(TAG, "Exception while closing DB object.", sqle);
            } catch (IllegalStateException ise) {
                Log.e(TAG, "Exception while closing DB object - Illegal state", ise);
            }
        }
    }

    /**
     * Writes a zeroed row for each UID, with start_time and last_updated_time set to the same
     * moment. db follows addRecordsIntoDataStore: null means a database is opened and closed
     * there, and non-null joins the caller's database.
     */
    private void addToConsolidatedHistory(final ResourceType resourceType, int[] uids, SQLiteDatabase db) {
        List<ContentValues> listContentValues =
                new ArrayList<ContentValues>();
        final long currentTime = System.currentTimeMillis();
        for (final int uid : uids) {
            ContentValues values = new ContentValues();
            values.put("resource_type", resourceType.getValue());
            values.put("resource_id", uid);
            values.put("start_time", currentTime);
            values.put("last_updated_time",currentTime);
            values.put("value", 0L);
            values.put("base_value", 0L);
            values.put("num_interval_recorded", 0L);
            values.put("last_interval_recorded", 0L);
            listContentValues.add(values);
        }
        addRecordsIntoDataStore("ConsolidatedHistory",
                                listContentValues, db);
    }

    /**
     * Creates and returns an object of contentvalues from ConsolidatedHistory.
     * @param consolidatedHistory Non null ConsolidatedHistory object.
     * @return ContentValues
     */
    private ContentValues getContentValues(final ConsolidatedHistory consolidatedHistory) {
        // Resource type and id are left out because callers use them in the where clause. An
        // update therefore never rewrites the key columns.
        ContentValues values = new ContentValues();
        values.put("start_time",
                   consolidatedHistory.getStartTime());
        values.put("last_updated_time",
                   consolidatedHistory.getLastUpdatedTime());
        values.put("last_interval_recorded",
                   consolidatedHistory.getLastIntervalRecorded());
        values.put("num_interval_recorded",
                   consolidatedHistory.getTotalNumberOfIntervalsRecorded());
        values.put("value",
                consolidatedHistory.getValue());
        values.put("base_value",
                consolidatedHistory.getBaseValue());
        return values;
    }

    /**
     * This method creates and returns an object of contentvalues from IntervalHistory object.
     * @param intervalHistory Non null IntervalHistory object.
     * @return ContentValues
     */
    private ContentValues getContentValues(final IntervalHistory intervalHistory) {
        // Only start_time and value are set; the three key columns keep their stored values.
        ContentValues values = new ContentValues();
        values.put("start_time",
                   intervalHistory.getStartTime());
        values.put("value",
                   intervalHistory.getValue());
        return values;
    }
}
