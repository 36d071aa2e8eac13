package com.raldanor.metrics;

/**
 * Collector of the host's metrics. Registered in the container; nothing calls it, and it starts no
 * thread.
 */
public class SystemMetricsCollector {
}
