/*
 * Stores logging context entries in a HashMap owned by each instance. add replaces any earlier
 * value for the same key, get returns null for an absent key, and HashMap accepts null keys and
 * values.
 */
package com.raldanor.common.utils.log;

import java.util.HashMap;
import java.util.Map;

class LogKitLoggingContext extends LoggingContext {
    private final Map<String, Object> contextMap = new HashMap<String, Object>();
    
    @Override
    public void add(final String key, final Object value) {
        this.contextMap.put(key, value);
    }
    
    @Override
    public void clear() {
        this.contextMap.clear();
    }
    
    @Override
    public Object get(final String key) {
        return this.contextMap.get(key);
    }
    
    @Override
    public void remove(final String key) {
        this.contextMap.remove(key);
    }
}
