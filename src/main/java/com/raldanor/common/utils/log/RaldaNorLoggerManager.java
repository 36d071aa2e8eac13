package com.raldanor.common.utils.log;

/**
 * Hands out the logs of each category.
 */
public interface RaldaNorLoggerManager
{
	/**
	 * @param category the log category, such as a class name
	 * @return the log of the category, never null
	 */
	Log getLog(String category);

	/**
	 * Releases the logs and their targets.
	 */
	void release();
}
