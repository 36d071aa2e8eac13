/*
 * Base for the server's servlet filters. It logs at debug level when the container starts and
 * destroys each filter. getLog looks the logger up from the runtime class, so the messages appear
 * under the concrete subclass rather than under this base.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * Base of the server's filters: logs their start and end under the filter's class name.
 * Subclasses write doFilter.
 */
public abstract class AbstractRaldaNorFilter implements Filter
{

	/**
	 * @param filterConfig the configuration the container passes
	 * @throws ServletException when a subclass cannot start
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		getLog().debug("filter (" + filterConfig.getFilterName() + ") started");
	}

	/**
	 * Called once when the container takes the filter out of service.
	 */
	@Override
	public void destroy()
	{
		getLog().debug("filter destroyed");
	}

	/**
	 * @return the log of the concrete filter's class
	 */
	protected Log getLog()
	{
		return LogFactory.getLog(getClass());
	}
}
