/*
 * Plugs the project's logging into commons-logging. On construction it installs a logger manager
 * read from conf/log.agent.xconf under the EF_ROOT property, and falls back to a console manager
 * at WARN if that file cannot be configured. Each commons Log it creates wraps the project's Log
 * of the same name.
 */
package com.raldanor.agent;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

public class RaldaNorCommonsLogFactoryImpl extends LogFactoryImpl {
	/**
	 * Constructor
	 */
	public RaldaNorCommonsLogFactoryImpl() {
		super();
		configureManager();
	}

	@Override
	public final void release() {
		// Releases the project's logging as well as the commons-logging instances cached by the
		// superclass.
		LogFactory.release();
		super.release();
	}

	protected final Log newInstance(String name) {
		com.raldanor.common.utils.log.Log log = LogFactory.getLog(name);
		return new RaldaNorCommonsLogImpl(log);
	}

	// ----------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------

	private void configureManager() {
		final String dir = Utils.getProperty("EF_ROOT");

		File file = new File(dir);
		file = new File(file, "conf/log.agent.xconf");

		try {
			LogFactory.setRaldaNorLoggerManager(new DefaultRaldaNorLoggerManager(file));
		} catch (LogConfigureException lce) {
			lce.printStackTrace(System.err);
			System.err.println("Unable to configure Logging from '" + file.getAbsolutePath() + "', using console");
			LogFactory.setRaldaNorLoggerManager(new ConsoleLoggerManager(ConsoleLoggerManager.WARN));
		}
	}
}
