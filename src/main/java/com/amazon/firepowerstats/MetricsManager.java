/*
 * Records single-value metrics through the Android metrics client: each public call checks its
 * name, builds a fresh metric event, adds one counter and records it. Events are built and
 * recorded through one factory obtained at construction. Callers pass a source string; if it is
 * null or empty, FIREPOWERSTATS_SOURCE is used instead. When the factory is null, nothing is
 * recorded and an error is logged.
 */
package com.amazon.firepowerstats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

/**
 * This class provides API for recording metrics.
 */
public class MetricsManager {
    private static final String TAG = "MetricsManager";
    private static final String FIREPOWERSTATS_SOURCE = "FirePowerStats";
    private static final String FIREPOWERNOTIFICATION_SOURCE = "FirePowerNotification";

    /**
     * May be null if getInstance returns null, so the create and record helpers each check it
     * before use.
     */
    private MetricsFactory mMetricsFactoryInstance;

    public MetricsManager(Context context) {
        mMetricsFactoryInstance = getMetricsFactory(context);
    }

    private MetricsFactory getMetricsFactory(Context context) {
        return AndroidMetricsFactoryImpl.getInstance(context);
    }

    public void recordCounterMetric(String source, String counterName) {
        if (TextUtils.isEmpty(counterName)) {
            Log.e(TAG, "Invalid counterName passed");
            return;
        } else {
            MetricEvent metricEvent;

            // TextUtils.isEmpty treats null and "" alike, so both fall back to the no-argument
            // overload and FIREPOWERSTATS_SOURCE.
            if (!TextUtils.isEmpty(source)) {
                metricEvent = createMetricEvent(source);
            } else {
                metricEvent = createMetricEvent();
            }

            if (metricEvent != null) {
                Log.d(TAG, "Inside recordCounterMetric :- Calling addCounter");
                // Each call builds its own event with a count of 1, so three calls record three
                // separate events rather than one event with 3.
                metricEvent.addCounter(counterName, 1);
                recordMetric(metricEvent);
            }
        }
    }

    public void recordDiscreteValueMetric(String source, String metricName, double value) {
        if (TextUtils.isEmpty(metricName)) {
            Log.e(TAG, "Invalid metricName passed");
            return;
        } else {
            MetricEvent metricEvent;

            if (!TextUtils.isEmpty(source)) {
                metricEvent = createMetricEvent(source);
            } else {
                metricEvent = createMetricEvent();
            }

            if (metricEvent != null) {
                Log.d(TAG, "Inside recordDiscreteValueMetric :- Calling addCounter");
                // The double goes in as the counter amount, so a value of 2.5 is recorded as 2.5
                // under metricName.
                metricEvent.addCounter(metricName, value);
                recordMetric(metricEvent);
            }
        }
    }

    private MetricEvent createMetricEvent() {
        return createMetricEvent(FIREPOWERSTATS_SOURCE);
    }

    private MetricEvent createMetricEvent(String source) {
        if (mMetricsFactoryInstance == null) {
            Log.e(TAG, "Inside createMetricEvent :- mMetricsFactoryInstance is null");
            return null;
        }

        // FIREPOWERNOTIFICATION_SOURCE is always the first argument; the caller's source, or the
        // default, is the second.
        return mMetricsFactoryInstance.createMetricEvent(
                FIREPOWERNOTIFICATION_SOURCE, source);
    }

    private void recordMetric(MetricEvent metricEvent) {
        if (mMetricsFactoryInstance == null) {
            Log.e(TAG, "Inside recordMetric :- mMetricsFactoryInstance is null");
            return;
        }

        mMetricsFactoryInstance.record(metricEvent);
    }
}
