package com.raldanor.common.utils.log;

import org.apache.avalon.excalibur.logger.Log4JLoggerManager;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.ConfigurationUtil;
import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;

/**
 * <def>RaldaNorLog4jConfLoggerManager</def> the purpose of this subclass is
 * to initialize the system for the RaldaNor logging. This class is based on
 * the Excalibur Log4JLoggerManager.
 */
class RaldaNorLog4jConfLoggerManager extends Log4JLoggerManager
		implements Configurable, Disposable
{
	/**
	 * Constructor for Log manager, it uses the Log4j logger repository.
	 */
	protected RaldaNorLog4jConfLoggerManager()
	{
		super(LogManager.getLoggerRepository());
	}

	public void configure(Configuration conf) throws ConfigurationException
	{
		// The root element must be log4j:configuration. Otherwise a ConfigurationException is
		// thrown, which createLog4jLoggerManager catches and logs.
		Element root = ConfigurationUtil.toElement(conf);
		// toElement leaves the element outside its document, where DOMConfigurator finds nothing.
		root.getOwnerDocument().appendChild(root);

		// check that the conf file is Log4j compliant
		if (!root.getTagName().equals("log4j:configuration"))
		{
			getLogger().error(
					String.format("Wrong tag name '%s'", root.getTagName()));
			throw new ConfigurationException(
					"The RaldaNor log xconf is not Log4j compliant", conf);
		}

		// now configure
		DOMConfigurator.configure(root);
	}

	/**
	 * This shuts down the JVM-wide log4j repository, which affects every log4j logger and not only
	 * those obtained here.
	 */
	public void dispose()
	{
		// Dispose the repository...
		LogManager.getLoggerRepository().shutdown();
	}
}
