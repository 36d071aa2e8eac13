package com.raldanor.metrics;

/**
 * Collector of the licence usage metrics. Registered in the container; nothing calls it, and it
 * starts no thread.
 */
public class LicenseMetricsCollector {
}
