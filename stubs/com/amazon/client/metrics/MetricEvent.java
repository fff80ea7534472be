/*
 * Stand-in for the device maker's metrics client, which can't be had here: one metric event,
 * its program, source and counters.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public void addCounter(String name, double value) {
        Double current = mCounters.get(name);
        mCounters.put(name, current == null ? value : current + value);
    }

    @Override
    public String toString() {
        return "program=" + mProgram + " source=" + mSource + " counters=" + mCounters;
    }
}
