package com.raldanor.metrics;

/**
 * The client the metrics collectors would send their figures through (StatsD). Registered in the
 * container; nothing calls it, and it opens no socket.
 */
public class StatsDClient {
}
