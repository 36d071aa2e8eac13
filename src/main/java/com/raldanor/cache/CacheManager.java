package com.raldanor.cache;

/**
 * Manages the caches kept for the services' execution contexts. Registered in the container; no
 * member is called yet.
 */
public interface CacheManager {
}
