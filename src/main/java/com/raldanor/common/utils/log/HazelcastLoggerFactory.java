/*
 * Hazelcast logger factory that wraps the Log obtained for each requested category in a new
 * HazelcastLogger.
 */
package com.raldanor.common.utils.log;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LoggerFactory;

public class HazelcastLoggerFactory implements LoggerFactory {
    public ILogger getLogger(final String category) {
        return new HazelcastLogger(LogFactory.getLog(category));
    }
}
