package com.raldanor.common.utils;

/**
 * Finds the components of the running container.
 */
public interface ServiceLocator
{
	/**
	 * @return the component registered for the type
	 */
	<T> T locate(Class<T> type);

	/**
	 * Builds every registered component.
	 */
	void init();
}
