/*
 * Stand-in for the device maker's metrics client, which can't be had here: recording an event
 * writes it to the device log instead of sending it to the metrics service.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "Metrics";

    public static MetricsFactory getInstance(Context context) {
        return new AndroidMetricsFactoryImpl();
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i(TAG, "Recorded " + event);
    }
}
