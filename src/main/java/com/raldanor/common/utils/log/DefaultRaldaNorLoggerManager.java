/*
 * Builds and owns the logging back end, either log4j or LogKit, from an XML configuration Source,
 * and serves each category as a Log wrapper around the back end's logger. Construction gives the
 * manager a WARN console logger for its own messages and then configures once. configure fills a
 * read-only context from all Utils properties plus EF_ROOT_CONTEXT and EF_ROOT, picks the back end
 * from ef.log.type and records that choice in LoggingContext. Every getLog call first checks the
 * Source; a modified Source makes the manager release its loggers, dispose the back end and
 * configure again. The context field doubles as the "configured" flag.
 */
package com.raldanor.common.utils.log;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.FileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.avalon.excalibur.logger.AbstractLoggerManager;
import org.apache.avalon.excalibur.logger.LogKitLoggerManager;
import org.apache.avalon.excalibur.logger.LoggerManager;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Log4JLogger;
import org.apache.avalon.framework.logger.LogKitLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.log.ErrorHandler;
import org.apache.log.Hierarchy;
import org.apache.log.Priority;
import org.apache.log.util.DefaultErrorHandler;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.xml.sax.SAXException;

@SuppressWarnings("serial")
public class DefaultRaldaNorLoggerManager extends AbstractLoggerManager
												   implements RaldaNorLoggerManager
{

	public static final String EF_LOG_TYPE = "ef.log.type";
	public static final String EF_LOG_INIT_LEVEL = "ef.log.init.level";

	private DefaultContext context;
	private Source source;
	private LoggerManager loggerManager;
	private final String rootContext;
	private final String efRoot;

	public DefaultRaldaNorLoggerManager(Source source) throws LogConfigureException
	{
		this(source, Utils.getRootContext(), Utils.getEfRoot());
	}

	public DefaultRaldaNorLoggerManager(Source source, String rootContext, String efRoot) throws LogConfigureException 
	{
		super(null, null, null);
		
		this.rootContext = rootContext;
		this.efRoot = efRoot;
		
		// At WARN this console logger drops the debug and info messages this class emits, such as
		// "created Logkit manager" and "reconfigured modified Source"; only warn, error and fatal
		// messages reach the console.
		enableLogging(new ConsoleLogger(ConsoleLogger.LEVEL_WARN));
		configure(source);
	}
	
	public DefaultRaldaNorLoggerManager(File confFile) throws LogConfigureException 
	{
		this(confFile, Utils.getRootContext(), Utils.getEfRoot());
	}

	public DefaultRaldaNorLoggerManager(File confFile, String rootContext, String efRoot) throws LogConfigureException
	{
		this(createSourceFrom(confFile), rootContext, efRoot);
	}

	private static Source createSourceFrom(File confFile) throws LogConfigureException 
	{
		// A null file fails at once with IllegalArgumentException, while a FileSource that cannot
		// be created is wrapped in LogConfigureException naming the file.
		if ( confFile==null )
		{
			throw new IllegalArgumentException("Null configuration file");
		}

		try
		{
			return new FileSource(confFile);
		}
		catch (SourceCreateException sce)
		{
			throw new LogConfigureException(
					String.format("Unable to load configuration '%s' file", confFile), sce);
		}
	}

	@SuppressWarnings("deprecation")
	private void configure(final Source source) throws LogConfigureException
	{
		if ( source==null )
		{
			throw new LogConfigureException("Can not configure Logs using a NULL Source");
		}

		// While configured, a second call does nothing; release sets context to null, and that is
		// what lets checkReconfiguration run configure again with the same Source.
		if ( !isConfigured() )
		{
			this.source = source;

			context = new DefaultContext(createMapFromRaldaNorProperties());
			context.put("EF_ROOT_CONTEXT", rootContext);
			context.put("EF_ROOT", efRoot);
			// The two root entries must be put before makeReadOnly, which freezes the context
			// handed to the back end.
			context.makeReadOnly();

			// Only "log4j" in any case selects log4j; an unset property or any other value, e.g.
			// "log4jx", selects LogKit.
			if ( "log4j".equalsIgnoreCase(Utils.getProperty(EF_LOG_TYPE, "logkit")) )
			{
				loggerManager = createLog4jLoggerManager(context, source);
				LoggingContext.setLoggingContext(LoggingContext.LOG4J_CONTEXT);
				getLogger().debug("created Log4j manager");
			}
			else
			{
				loggerManager = createLogkitLoggerManager(context, source);
				LoggingContext.setLoggingContext(LoggingContext.LOGKIT_CONTEXT);
				getLogger().debug("created Logkit manager");
			}

		}
	}

	@SuppressWarnings("rawtypes")
	public void release() 
	{
		// The lock on m_loggers is held while the wrappers are released, the map is emptied and
		// the back end is disposed, so code that takes the same lock sees all three steps
		// together.
		synchronized ( m_loggers )
		{
			releaseLoggers();
			context = null;
			disposeLoggerManager();
		}
	}

	private void releaseLoggers()
	{
		for ( Iterator<Logger> iterator = m_loggers.values().iterator(); iterator.hasNext(); )
		{
			Logger logger = iterator.next();
			// doGetLoggerForCategory returns a Log on every path, so the entries it creates get
			// their release call here before the map is cleared.
			if ( logger instanceof Log )
			{
				((Log)logger).release();
			}
		}
		m_loggers.clear();
	}

	private void disposeLoggerManager() 
	{
		// RaldaNorLog4jConfLoggerManager is Disposable, and its dispose shuts down the log4j
		// repository.
		if ( loggerManager instanceof Disposable )
		{
			((Disposable)loggerManager).dispose();
		}
	}

	
	@SuppressWarnings({"rawtypes","unchecked"})
	public synchronized Log getLog(String category) 
	{
		// The check runs before the lookup, so a changed Source takes effect on this very call;
		// because the method is synchronized, two callers cannot reconfigure at the same time.
		checkReconfiguration();
		return (Log) getLoggerForCategory(category);
	}
	

	@SuppressWarnings("rawtypes")
	protected Logger doGetLoggerForCategory(String category) 
	{
		Logger logger = null;
		// With no back end, or when the back end returns no logger for the category, the caller
		// gets a bare Log; otherwise the back end's logger is wrapped.
		if ( loggerManager==null )
		{
			logger = new Log();
		}
		else
		{
			logger = loggerManager.getLoggerForCategory(category);
			if ( logger==null )
			{
				logger = new Log();
			}
			else
			{
				logger = new Log(logger);
			}

		}
		
		return logger;
	}


	private boolean isConfigured()
	{
		return context!=null;
	}


	private LoggerManager createLog4jLoggerManager(final DefaultContext context, final Source source) 
	{
		// The root level comes from ef.log.init.level and defaults to INFO; log4j's Level.toLevel
		// turns an unrecognised name into DEBUG.
		LogManager.getRootLogger().setLevel(
				Level.toLevel(Utils.getProperty(EF_LOG_INIT_LEVEL, 
								                Level.INFO.toString())));
		
		final Logger logger = new Log4JLogger(LogManager.getRootLogger());
		final RaldaNorLog4jConfLoggerManager log4JConfLoggerManager = 
				               new RaldaNorLog4jConfLoggerManager();
		log4JConfLoggerManager.enableLogging(logger);
		try
		{
			log4JConfLoggerManager.configure(createConfiguration(source));
		}
		catch (Exception e)
		{
			logger.error("Could not set up RaldaNor Logger, will use screen instead", e);
		}
		return log4JConfLoggerManager;
	}

	private LoggerManager createLogkitLoggerManager(final DefaultContext context, final Source source)
	{
		ErrorHandler errorHandler = new DefaultErrorHandler();
		Hierarchy hierarchy = new Hierarchy();
		hierarchy.setErrorHandler(errorHandler);

		// The default priority also comes from ef.log.init.level and defaults to INFO.
		hierarchy.setDefaultPriority(
				Priority.getPriorityForName(Utils.getProperty(EF_LOG_INIT_LEVEL, Priority.INFO.getName())));

		Logger logger = new LogKitLogger(hierarchy.getLoggerFor(""));
		LogKitLoggerManager logKitLoggerManager = new LogKitLoggerManager(hierarchy);
		logKitLoggerManager.enableLogging(logger);
		
		try
		{
			// The context is supplied before configure, which is the order the Avalon lifecycle
			// expects.
			logKitLoggerManager.contextualize(context);
			logKitLoggerManager.configure(createConfiguration(source));
		} 
		catch (Exception e)
		{
			errorHandler.error("Could not set up RaldaNor Logger, will use screen instead", e, null);
		}
		
		return logKitLoggerManager;
	}

	
	private Map<String, String> createMapFromRaldaNorProperties()
	{
		// The map is a snapshot of the properties at configure time, so later property changes
		// appear only after a reconfiguration.
		final Map<String,String> map = new HashMap<>();
		for ( String key : Utils.enumerateProperties() )
		{
			map.put(key, Utils.getProperty(key));
		}
		return map;
	}

	
	private Configuration createConfiguration(Source source) throws IOException 
	{
		// The stream is closed in the finally block on every path. An IOException from
		// getInputStream propagates, and both create methods catch it as a general Exception.
		final InputStream inputStream = source.getInputStream();
		try
		{
			final DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
			return builder.build(inputStream);
		}
		catch (ConfigurationException ce)
		{
			getLogger().error("Could not configure loggers", ce);
		}
		catch (SAXException sax) 
		{
			getLogger().error("Error parsing logger configuration source", sax);
		}
		finally
		{
			inputStream.close();
		}
		
		// Reached after a parse or configuration error has been logged; the back end then receives
		// an empty configuration instead of an exception.
		return new DefaultConfiguration("PIPPO");
	}

	
	private void checkReconfiguration()
	{
		if ( isConfigured() )
		{
			// After release has cleared context, configure accepts the same Source again; a
			// failure there is only logged at warn.
			if ( source.wasModified() )
			{
				release();
				try
				{
					configure(source);
					getLogger().info("reconfigured modified Source");
				}
				catch (LogConfigureException lce)
				{
					getLogger().warn("Unable to create default Log config Source", lce);
				}
			}
		}
		else
		{
			// Reached when release was called from outside and no getLog has configured the
			// manager since. The default file is then used, not the Source given at construction.
			try
			{
				configure(createSourceFrom(createDefaultConfFile()));
			}
			catch (LogConfigureException lce)
			{
				getLogger().fatalError("Unable to create default Log config Source", lce);
			}
		}
	}


	private File createDefaultConfFile() 
	{
		// The path is built from Utils.getEfRoot(), not the efRoot field; for example, a root of
		// /opt/ef gives /opt/ef/conf/log.server.xconf.
		return new File(new File(Utils.getEfRoot(), "conf"), "log.server.xconf");
	}

}
