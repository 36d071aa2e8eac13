/*
 * Adapts Hazelcast's ILogger interface to the project's Log, forwarding every message to the
 * Avalon Logger that the wrapped Log supplies. Incoming java.util.logging levels are mapped by
 * numeric value onto debug, info, warn and error. The reverse mapping turns the Logger's enabled
 * flags into a Level threshold, which isLoggable and getLevel use. The convenience methods such as
 * info, fine and warning all funnel into the two log overloads.
 */
package com.raldanor.common.utils.log;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LogEvent;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.avalon.framework.logger.Logger;

public class HazelcastLogger extends Log implements ILogger {
    /**
     * Wrapped Log whose Logger receives the messages; getLog asks it for that Logger on every call
     * rather than caching it.
     */
    private final Log log;
    
    HazelcastLogger(final Log log) {
        this.log = log;
    }
    
    /**
     * Values below CONFIG (700), such as FINE 500 or FINEST 300, go to debug, and CONFIG and INFO
     * (800) go to info. Only exactly WARNING (900) and SEVERE (1000) reach warn and error, so any
     * other value at or above 900, including OFF, writes nothing.
     */
    public void log(final Level level, final String message) {
        final int levelValue = level.intValue();
        if(levelValue < Level.CONFIG.intValue()) {
            getLog().debug(message);
        } else if(levelValue < Level.WARNING.intValue()) {
            getLog().info(message);
        } else if(levelValue == Level.WARNING.intValue()) {
            getLog().warn(message);
        } else if(levelValue == Level.SEVERE.intValue()) {
            getLog().error(message);
        }
    }

    /**
     * Uses the same level mapping as the two-argument overload and passes the throwable along to
     * the Logger.
     */
    public void log(final Level level, final String message, final Throwable throwable) {
        final int levelValue = level.intValue();
        if (levelValue < Level.CONFIG.intValue()) {
            getLog().debug(message, throwable);
        } else if (levelValue < Level.WARNING.intValue()) {
            getLog().info(message, throwable);
        } else if (levelValue == Level.WARNING.intValue()) {
            getLog().warn(message, throwable);
        } else if (levelValue == Level.SEVERE.intValue()) {
            getLog().error(message, throwable);
        }
    }

    /**
     * Only the throwable's message is appended to the text, and the call goes through the overload
     * without a throwable, so no stack trace is logged; an event with a null record is ignored.
     * Example: source class Foo, message "x" and a thrown exception with message "y" give "Foo: x
     * : y".
     */
    public void log(final LogEvent logevent) {
        final LogRecord logRecord = logevent.getLogRecord();
        if (null != logRecord) {
            final String message = String.format("%s: %s%s", 
                                                 logRecord.getSourceClassName(),
                                                 logRecord.getMessage(),
                                                 (logRecord.getThrown() != null
                                                  ? " : " + logRecord.getThrown().getMessage()
                                                  : ""));
            log(logRecord.getLevel(), message);
        }
    }
    
    /**
     * Turns the Logger's enabled flags into the lowest java.util.logging value that would be
     * written, checking the most verbose flag first. Debug gives ALL (Integer.MIN_VALUE), info
     * gives CONFIG (700), warn gives 900, error or fatal gives 1000, and nothing enabled gives
     * OFF.
     */
    private int logLevelValue() {
        int levelValue;
        if(getLog().isDebugEnabled()) {
            levelValue = Level.ALL.intValue();
        } else if(getLog().isInfoEnabled()) {
            levelValue = Level.CONFIG.intValue();
        } else if(getLog().isWarnEnabled()) {
            levelValue = Level.WARNING.intValue();
        } else if(getLog().isErrorEnabled() || getLog().isFatalErrorEnabled()) {
            levelValue = Level.SEVERE.intValue();
        } else {
            levelValue = Level.OFF.intValue();
        }
        
        return levelValue;
    }
    
    /**
     * Maps the threshold back to a Level. Each value logLevelValue can return lands on its own
     * branch, so the result is one of ALL, CONFIG, WARNING, SEVERE or OFF.
     */
    public Level getLevel() {
        final int levelValue = logLevelValue();
        
        Level level;
        if(levelValue < Level.CONFIG.intValue()) {
            level = Level.ALL;
        } else if(levelValue < Level.WARNING.intValue()) {
            level = Level.CONFIG;
        } else if(levelValue == Level.WARNING.intValue()) {
            level = Level.WARNING;
        } else if(levelValue == Level.SEVERE.intValue()) {
            level = Level.SEVERE;
        } else {
            level = Level.OFF;
        }
        
        return level;
    }

    public boolean isLoggable(final Level level) {
        // With only info enabled the threshold is 700, so INFO (800) is loggable and FINE (500) is
        // not; a null level is never loggable.
        return level != null && level.intValue() >= logLevelValue();
    }
    
    private Logger getLog() {
        return log.getLogger();
    }
    
    public void info(final String message) {
        log(Level.INFO, message);
    }
    
    /**
     * Throwable-only variants log the throwable with an empty message, and the fine, finest,
     * severe and warning variants do the same.
     */
    public void info(final Throwable throwable) {
        info("", throwable);
    }
    
    public void info(final String message, final Throwable throwable) {
        log(Level.INFO, message, throwable);
    }
    
    public boolean isInfoEnabled() {
        return isLoggable(Level.INFO);
    }
    
    public void fine(final String message) {
        log(Level.FINE, message);
    }
    
    public void fine(final Throwable throwable) {
        fine("", throwable);
    }
    
    public void fine(final String message, final Throwable throwable) {
        log(Level.FINE, message, throwable);
    }
    
    public boolean isFineEnabled() {
        return isLoggable(Level.FINE);
    }
    
    public void finest(final String message) {
        log(Level.FINEST, message);
    }
    
    public void finest(final Throwable throwable) {
        finest("", throwable);
    }
    
    public void finest(final String message, final Throwable throwable) {
        log(Level.FINEST, message, throwable);
    }
    
    public boolean isFinestEnabled() {
        return isLoggable(Level.FINEST);
    }
    
    public void severe(final String message) {
        log(Level.SEVERE, message);
    }

    public void severe(final Throwable throwable) {
        severe("", throwable);
    }

    public void severe(final String message, final Throwable throwable) {
        log(Level.SEVERE, message, throwable);
    }

    public boolean isSevereEnabled() {
        return false;
    }
    
    public void warning(final String message) {
        log(Level.WARNING, message);
    }

    public void warning(final Throwable throwable) {
        warning("", throwable);
    }

    public void warning(final String message, final Throwable throwable) {
        log(Level.WARNING, message, throwable);
    }

    public boolean isWarningEnabled() {
        return false;
    }
}
