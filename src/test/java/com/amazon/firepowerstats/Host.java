package com.amazon.firepowerstats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: what the device and the system do around the service.
 */
class Host {
    /** firepower_interval_time that tests set, in ms: passes further apart start new intervals. */
    static final long INTERVAL = 100;
    private static final Map<Field, Object> INITIAL = new HashMap<Field, Object>();

    static {
        Class<?>[] classes = {FirepowerStatsService.class, SQLiteDataStore.class, HistoryTracker.class,
                FirepowerStatsHelper.class, FirepowerStatsHelper.BatteryDetails.class,
                PackageObserver.class, BrightnessChangeReceiver.class};
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    INITIAL.put(f, ReflectionHelpers.getStaticField(f));
                }
            }
        }
    }

    /** The app's static fields outlive a test in Robolectric's sandbox: gives them back their first values. */
    static void fresh() throws IllegalAccessException {
        for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
    }

    /** Sends the device's sticky battery intent; plugged is a BatteryManager.BATTERY_PLUGGED_* value, 0 on battery. */
    static void battery(int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    /** Sends BOOT_COMPLETED, creates the service BootReceiver asked for and gives it the start command. */
    static ServiceController<FirepowerStatsService> boot() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null || !FirepowerStatsService.class.getName().equals(started.getComponent().getClassName())) {
            throw new IllegalStateException("BOOT_COMPLETED started no FirepowerStatsService");
        }
        ServiceController<FirepowerStatsService> service =
                Robolectric.buildService(FirepowerStatsService.class, started).create().startCommand(0, 1);
        idle(service.get());
        return service;
    }

    /** Sets a short tracking interval and the given ring size before the service is created. */
    static void policy(long maxTrackingPeriod) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putLong(cr, "firepower_interval_time", INTERVAL);
        Settings.Global.putLong(cr, "firepower_max_tracking_period", maxTrackingPeriod);
    }

    /** Sets Settings.System screen brightness (0-255) and mode (0 manual, 1 auto). */
    static void brightness(int level, int mode) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, level);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    static FirepowerStatsDataStore store() {
        return SQLiteDataStore.getInstance(RuntimeEnvironment.getApplication(), 0);
    }

    /** Intervals recorded in the SYSTEM ring of a resource type. */
    static long intervals(ResourceType type) {
        return store().getConsolidatedHistory(type, FirepowerStatsHelper.SYSTEM_RESOURCE_ID)
                .getTotalNumberOfIntervalsRecorded();
    }

    /** Waits out one tracking interval, then sends the broadcast and waits for the service. */
    static void next(FirepowerStatsService service, String action) throws InterruptedException {
        Thread.sleep(INTERVAL + 20);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idle(service);
    }

    /** Posts message 100 for a resource type value to the service's handler, as HistoryTracker does. */
    static void notification(FirepowerStatsService service, int resourceType) {
        Handler handler = ReflectionHelpers.getField(service, "mHandler");
        Message message = handler.obtainMessage(100);
        message.getData().putInt("RES_TYPE", resourceType);
        handler.sendMessage(message);
        idle(service);
    }

    static List<Notification> notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications();
    }

    /** Device log messages that start with the given text. */
    static int count(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(message)) {
                count++;
            }
        }
        return count;
    }

    /** Runs the main looper and waits until the service's thread has handled all its messages. */
    static void idle(FirepowerStatsService service) {
        shadowOf(Looper.getMainLooper()).idle();
        HandlerThread thread = ReflectionHelpers.getField(service, "handlerThread");
        shadowOf(thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
