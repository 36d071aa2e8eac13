/*
 * Keeps the current thread's TimingStatistics in the shared context under the STATS key. It also
 * decides whether profiling is active, which is when testing mode is on or the "profiling" logger
 * has debug enabled.
 */
package com.raldanor.timing;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

/**
 * Utility class to handle timing information.
 */
public final class TimingUtils {

    static final String STATS = "TimingUtils.STATS";

    /**
     * Set through setTesting to force profiling whatever the logger level is.
     */
    private static boolean isTesting = false;

    private TimingUtils() {
        // empty private constructor
    }

    static void setTesting(boolean on) {
        isTesting = on;
    }

    /**
     * @return current thread {@link TimingStatistics}.
     */
    public static TimingStatistics getTimingStatistics() {
        TimingStatistics statistics = //
                (TimingStatistics) ContextUtils.getContext().get(STATS);
        // A missing entry is replaced by new statistics named after the thread, which are stored
        // as well, so the result is never null.
        if (statistics == null) {
            setTimingStatistics(statistics = //
                    new TimingStatistics(Thread.currentThread().getName()) //
            );
        }
        return statistics;
    }

    static void setTimingStatistics(TimingStatistics statistics) {
        ContextUtils.getContext().put(STATS, statistics);
    }

    static void removeStatistics() {
        ContextUtils.getContext().remove(STATS);
    }

    private static Log getLog() {
        return LogFactory.getLog("profiling");
    }

    static boolean isProfiling() {
        return isTesting || getLog().isDebugEnabled();
    }
    
    static void writeProfilingLog(String line) {
        getLog().debug(line);
    }
}
