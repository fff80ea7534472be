package com.amazon.firepowerstats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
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

    static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper and waits until the service's thread has handled all its messages. */
    static void idle(FirepowerStatsService service) {
        shadowOf(Looper.getMainLooper()).idle();
        HandlerThread thread = ReflectionHelpers.getField(service, "handlerThread");
        shadowOf(thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
