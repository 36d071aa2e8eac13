/*
 * ErrorListener for XSLT work that logs warnings and errors with their location. Only fatal errors
 * are rethrown, so the processor goes on after a recoverable error.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Sends the warnings and errors of stylesheet compiles and transformations to the log; only
 * fatal errors stop the work.
 */
public class DefaultErrorLogger implements ErrorListener {

    private Log getLog() {
        // The log is fetched on each call, so a logger manager installed after construction is
        // used.
        return LogFactory.getLog(getClass());
    }

    @Override
    public void warning(final TransformerException exception) {
        getLog().warn(exception.getMessageAndLocation());
    }

    @Override
    public void error(final TransformerException exception) {
        getLog().error(exception.getMessageAndLocation(), exception);
    }

    @Override
    public void fatalError(final TransformerException exception) throws TransformerException {
        getLog().error(exception.getMessageAndLocation(), exception);
        // Rethrowing ends the compile or the transformation.
        throw exception;
    }
}
