/*
 * A file target factory whose formatter and file strategy come first from TargetFactoryHelper and
 * fall back to FileTargetFactory's own. Its targets are Utf8FileTarget or Utf8RotatingFileTarget.
 * createTarget reads append, format and an optional rotation element. With rotation, the element's
 * first child selects the rotate strategy, and the rotation element itself is passed on for the
 * file strategy.
 */
package com.raldanor.common.utils.log;

import java.io.File;
import java.io.IOException;

import org.apache.avalon.excalibur.logger.factory.FileTargetFactory;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log.LogTarget;
import org.apache.log.format.Formatter;
import org.apache.log.output.io.rotate.FileStrategy;
import org.apache.log.output.io.rotate.RotateStrategy;

public class RaldaNorTargetFactory extends FileTargetFactory 
{

	@Override
	protected Formatter getFormatter(Configuration configuration) 
	{
		Formatter formatter = null;
		// A null configuration yields null without consulting the helper or the superclass; the
		// same rule applies in getFileStrategy.
		if ( configuration!=null )
		{
			formatter = TargetFactoryHelper.getFormatter(configuration);
			if ( formatter==null )
			{
				formatter = super.getFormatter(configuration);
			}
		}
		
		return formatter;
	}

	@Override
	protected org.apache.log.output.io.rotate.FileStrategy getFileStrategy(Configuration configuration, File file) 
	{
		FileStrategy strategy = null;
		if ( configuration!=null )
		{
			strategy = TargetFactoryHelper.getFileStrategy(configuration,file);
			if ( strategy==null )
			{
				strategy = super.getFileStrategy(configuration,file);
			}
		}
		
		return strategy;
	}

	
	@SuppressWarnings("deprecation")
	protected LogTarget createTarget(File file, Configuration configuration) throws ConfigurationException
	{
		boolean append = false;
		// Avalon's getChild(name) returns an empty child when the element is absent, so append
		// defaults to false.
		Configuration confAppend = configuration.getChild("append");

		append = confAppend.getValueAsBoolean(false);
		Configuration confFormat = configuration.getChild("format");
		Formatter formatter = getFormatter(confFormat);
		
		try
		{
			// Passing false makes a missing rotation element come back as null, which selects the
			// plain UTF-8 target.
			Configuration confRotation = configuration.getChild("rotation", false);
			Utf8FileTarget target;
			
			if (null == confRotation)
			{
				target = new Utf8FileTarget(file, append, formatter);
			}
			else 
			{
				// A rotation element with no children is rejected, because the first child is what
				// names the rotate strategy.
				if (confRotation.getChildren().length == 0)
				{
					throw new ConfigurationException("Missing file rotation strategy element [or|size|date|interval|time]");
				}
	
				// Only the first child is read; any further strategy elements are ignored.
				final Configuration confStrategy = confRotation.getChildren()[0];
				final RotateStrategy rotateStrategy = getRotateStrategy(confStrategy);
				final FileStrategy fileStrategy = getFileStrategy(confRotation,file);				
				
				target = new Utf8RotatingFileTarget(append, formatter, rotateStrategy, fileStrategy);
			}
			
			return target;
		}
		catch (IOException ioe)
		{
			// An IOException raised while opening the file surfaces as a ConfigurationException.
			throw new ConfigurationException("cannot create FileTarget", ioe);
		}
	}


}
