package com.raldanor.server.enterprise;

/**
 * Provides the data structures shared between servers. Registered in the container; no member is
 * called yet.
 */
public interface FullDataStructureProvider {
}
