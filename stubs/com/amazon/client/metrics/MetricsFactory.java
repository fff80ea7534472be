/*
 * Stand-in for the device maker's metrics client, which can't be had here: the factory that
 * creates and records metric events.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {

    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
