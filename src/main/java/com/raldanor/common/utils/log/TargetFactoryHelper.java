package com.raldanor.common.utils.log;

import java.io.File;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.log.format.Formatter;
import org.apache.log.output.io.rotate.FileStrategy;

/**
 * Factory class that creates the right target and formatters
 */
abstract class TargetFactoryHelper {
    /** The RaldaNor pattern format */
    final static String EFORMAT = "%{time:yyyy/MM/dd HH:mm.ss:SSS} [%{user} -- %{context:uri}] [%{thread}]%{class:short}.%{method:short}: %{message}\n%{throwable}";
    
    /** The engin frame log formatter key */
    final static String RALDANOR = "raldanor";
    
    private final static String MAX = "max";
    
    private final static String UNKNOWN = "unknown";
    private final static String REVOLVING = "revolving";
    
    private final static String TYPE = "type";
    
    static Formatter getFormatter(final Configuration conf) {
        RaldaNorLogFormatter formatter = null;
        
        if(null != conf) {
            // Any type other than "raldanor", including a missing one, returns null so the
            // caller uses the base formatter.
            final String type = conf.getAttribute(TYPE, UNKNOWN);
            
            if(RALDANOR.equals(type)) {
                // The element text is the pattern. An element without text uses EFORMAT.
                formatter = new RaldaNorLogFormatter(conf.getValue(EFORMAT));
            }
        }
        
        return formatter;
    }
    
    static FileStrategy getFileStrategy(final Configuration conf, final File file) {
        FileStrategy strategy = null;
        
        if (conf != null) {
            // A missing type means revolving. Other types return null and are left to the base
            // factory.
            final String type = conf.getAttribute(TYPE, REVOLVING);
            
            if (REVOLVING.equals(type)) {
                // max defaults to 10. A value below 1 is replaced by 10 in the strategy.
                final int maxRotation = conf.getAttributeAsInteger(MAX, 10);                
                strategy = new RaldaNorRotatingStrategy(file, maxRotation);
            }
        }
        
        return strategy;
    }
}
