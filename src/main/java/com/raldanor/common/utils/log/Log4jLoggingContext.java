/*
 * Stores logging parameters in log4j's MDC and remembers the keys it put, so clear removes only
 * those and leaves keys set elsewhere in the MDC.
 */
package com.raldanor.common.utils.log;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.MDC;

/**
 * Keeps the logging parameters in log4j's MDC, so that log4j layouts can print them.
 */
class Log4jLoggingContext extends LoggingContext {
    private final Set<String> keys = new HashSet<String>();

    @Override
    public void add(final String key, final Object value) {
        // The MDC does not take null values.
        if (value != null) {
            // A null value is skipped, so an earlier value under the same key stays in the MDC.
            MDC.put(key, value);
            keys.add(key);
        }
    }

    @Override
    public void clear() {
        for (String key : keys) {
            MDC.remove(key);
        }
        keys.clear();
    }

    @Override
    public Object get(final String key) {
        // Reads the MDC directly, so it also returns values this context did not put.
        return MDC.get(key);
    }

    @Override
    public void remove(final String key) {
        MDC.remove(key);
        keys.remove(key);
    }
}
