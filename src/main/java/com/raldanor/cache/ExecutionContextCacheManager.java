package com.raldanor.cache;

/**
 * The {@link CacheManager} registered in the container. It keeps nothing: no component calls it.
 */
public class ExecutionContextCacheManager implements CacheManager {
}
