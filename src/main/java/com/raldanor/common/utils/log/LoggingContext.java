package com.raldanor.common.utils.log;

import com.raldanor.common.context.ContextUtils;

/**
 * Helper class that keeps all the info needed to correctly log a given event.
 * The context logging data is created and registered into the current context.
 */
public abstract class LoggingContext {
    /** The current thread id */
    public final static String TID = "TID";
    
    /**
     * The formatter reads these keys when the call stack gives no usable caller.
     */
    public final static String LOG_CALLER_CLASS = "log.caller.class";
    
    public final static String LOG_CALLER_METHOD = "log.caller.method";
    
    final static int LOGKIT_CONTEXT = 0;
    final static int LOG4J_CONTEXT = 1;
    
    /**
     * The class-name prefix keeps this entry apart from other keys in the shared context.
     */
    private final static String CONTEXT_KEY = String.format("%s.context_key", LoggingContext.class.getName());
    /**
     * Read only when a context is created, so changing it leaves existing contexts as they are.
     */
    private static int contextType = LOGKIT_CONTEXT;
    
    /**
     * Returns the current logging context.
     * @return the current logging context.
     */
    public static LoggingContext getCurrentLoggingContext() {
        LoggingContext context = (LoggingContext)ContextUtils.getContext().get(CONTEXT_KEY);
        
        // The context is created lazily and registered, so later calls in the same context get the
        // same instance.
        if(context == null) {
            context = createContext();
            ContextUtils.getContext().put(CONTEXT_KEY, context);
        }
        
        return context;
    }
    
    private static LoggingContext createContext() {
        LoggingContext context = null;
        
        switch(contextType) {
            case LOG4J_CONTEXT: {
                context = new Log4jLoggingContext();
                break;
            }
            
            case LOGKIT_CONTEXT: {
                context = new LogKitLoggingContext();
                break;
            }
            
            // Unknown type values fall back to LogKit.
            default: {
                context = new LogKitLoggingContext();
            }
        }
        
        return context;
    }
    
    /**
     * Clears the current context.
     */
    public static void clearCurrentLoggingContext() {
        LoggingContext context = (LoggingContext)ContextUtils.getContext().get(CONTEXT_KEY);
        
        if(context != null) {
            // Entries are cleared before removal, so anyone still holding the instance sees it
            // empty. The next get creates a fresh context.
            context.clear();
            ContextUtils.getContext().remove(CONTEXT_KEY);
        }
    }
    
    /**
     * Add a new entry in this context.
     * @param key the name of the logging parameter.
     * @param value the value of the logging parameter.
     */
    public abstract void add(String key, Object value);
    
    /**
     * Returns the value of the given logging parameter.
     * @param key the name of the logging parameter
     */
    public abstract Object get(String key);
    
    /**
     * Removes the value of the given logging parameter.
     * @param key the name of the logging parameter
     */
    public abstract void remove(String key);
    
    /**
     * Clears the current logging context.
     */
    public abstract void clear();
    
    /**
     * Sets the context logger API type
     * @param type the context logger API type
     */
    static void setLoggingContext(int type) {
        LoggingContext.contextType = type;
    }
}
