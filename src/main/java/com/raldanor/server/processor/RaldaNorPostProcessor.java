/*
 * Applies a configurable chain of commands to a service's output document. process passes the
 * document through each command in turn, and each receives what the previous one returned. The
 * command list is built lazily from processor.conf by reflection. It is rebuilt whenever the
 * source reports a change, under a lock shared by concurrent callers.
 */
package com.raldanor.server.processor;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Runs the commands of processor.conf over a service's output, in the order the conf lists them.
 * The conf is a properties file: <code>commands</code> lists the command names, and
 * <code>NAME.class</code> names each command's class; any other <code>NAME.KEY</code> is a
 * property of that command. It is read again when it changes.
 */
public class RaldaNorPostProcessor
{
	private final Source source;
	private List<AbstractCommand> commands;

	/**
	 * @param source processor.conf
	 */
	public RaldaNorPostProcessor(final Source source)
	{
		this.source = source;
	}

	/**
	 * Runs every command over the document; commands that need a client's request are skipped for
	 * a scheduled run.
	 *
	 * @param document the output of a service
	 * @param environment "repository", "log" and "user"
	 * @return the processed document
	 */
	public Document process(Document document, final Map<String, Object> environment) throws IOException
	{
		final boolean scheduled = ContextUtils.getContext().isScheduledContext();
		for ( AbstractCommand command : getCommands() )
		{
			// Outside a scheduled run every command runs; in a scheduled run only the commands
			// whose requireClientSession returns false run.
			if ( !scheduled || !command.requireClientSession() )
			{
				document = command.execute(document, environment);
			}
		}
		return document;
	}

	private synchronized List<AbstractCommand> getCommands() throws IOException
	{
		// Synchronized so that two requests noticing a change do not both rebuild the list; if
		// load throws, the assignment never happens and the previous list stays.
		if ( commands == null || source.wasModified() )
		{
			commands = load();
		}
		return commands;
	}

	private List<AbstractCommand> load() throws IOException
	{
		final Properties conf = new Properties();
		try (InputStream in = source.getInputStream())
		{
			conf.load(in);
		}
		final List<AbstractCommand> loaded = new ArrayList<AbstractCommand>();
		// Names are separated by commas or whitespace, so "a, b" gives a and b. A leading
		// separator yields an empty first name, which is skipped below. A missing commands key
		// gives no commands.
		for ( String name : conf.getProperty("commands", "").split("[,\\s]+") )
		{
			if ( name.isEmpty() )
			{
				continue;
			}
			final String className = conf.getProperty(name + ".class");
			try
			{
				final AbstractCommand command = (AbstractCommand) Class.forName(className).getDeclaredConstructor()
						.newInstance();
				final Properties properties = new Properties();
				for ( String key : conf.stringPropertyNames() )
				{
					// Strips the name prefix: for the name browse, browse.max=3 becomes property
					// max, and browse.class becomes class as well.
					if ( key.startsWith(name + ".") )
					{
						properties.setProperty(key.substring(name.length() + 1), conf.getProperty(key));
					}
				}
				command.setProperties(properties);
				loaded.add(command);
			}
			catch (final ReflectiveOperationException | ClassCastException e)
			{
				// A command whose class cannot be loaded or instantiated, or is no
				// AbstractCommand, is only logged; the other commands still load.
				getLog().error("unable to load command (" + name + ") class (" + className + ")", e);
			}
		}
		getLog().info("loaded " + loaded.size() + " processor commands from (" + source + ")");
		return loaded;
	}

	private Log getLog()
	{
		return LogFactory.getLog(getClass());
	}
}
