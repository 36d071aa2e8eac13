/*
 * Sends CSRFGuard's log calls to the application's logging under the fixed logger name
 * "CsrfTokenFilter". Each CSRFGuard level maps to the matching level, with Trace folded into
 * Debug. Carriage returns and line feeds are removed from message strings, so one message cannot
 * break across log lines; exception messages and stack traces are passed on unchanged.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import org.owasp.csrfguard.log.ILogger;
import org.owasp.csrfguard.log.LogLevel;

public class CsrfTokenLogger implements ILogger {

	private static final long serialVersionUID = -8555458608128567687L;
	
	private Log getLog() {
		return LogFactory.getLog("CsrfTokenFilter");
	}

	private String sanitizeMsg(String msg) {
		// For example, "a\r\nb" becomes "ab".
		return msg.replaceAll("(\\r|\\n)", "");
	}

	@Override
	public void log(String msg) {
		getLog().info(sanitizeMsg(msg));
	}

	@Override
	public void log(LogLevel level, String msg) {
		String sanitizedMsg = sanitizeMsg(msg);
		switch (level) {
		case Trace:
		case Debug:
			getLog().debug(sanitizedMsg);
			break;

		case Info:
			getLog().info(sanitizedMsg);
			break;
			
		case Warning:
			getLog().warn(sanitizedMsg);
			break;
			
		case Error:
			getLog().error(sanitizedMsg);
			break;
			
		case Fatal:
			getLog().fatalError(sanitizedMsg);
			break;
			
		default:
			// Reached only for a LogLevel constant not handled above.
			throw new RuntimeException("Unsupported log level " + level);
		}
	}

	@Override
	public void log(Exception exception) {
		// Exceptions logged without a level go to error.
		getLog().error(exception.getLocalizedMessage(), exception);
	}

	@Override
	public void log(LogLevel level, Exception exception) {
		switch (level) {
		case Trace:
		case Debug:
			getLog().debug(exception.getLocalizedMessage(), exception);
			break;

		case Info:
			getLog().info(exception.getLocalizedMessage(), exception);
			break;
			
		case Warning:
			getLog().warn(exception.getLocalizedMessage(), exception);
			break;
			
		case Error:
			getLog().error(exception.getLocalizedMessage(), exception);
			break;
			
		case Fatal:
			getLog().fatalError(exception.getLocalizedMessage(), exception);
			break;
			
		default:
			throw new RuntimeException("Unsupported log level " + level);
		}
		
	}

}
