package com.raldanor.metrics;

/**
 * Collector of the JVM's metrics. Registered in the container; nothing calls it, and it starts no
 * thread.
 */
public class JvmMetricsCollector {
}
