/*
 * EFSystemProperties that reads only JVM system properties, without the environment fallback
 * Utils.getProperty has.
 */
package com.raldanor.common.utils;

/**
 * The JVM's system properties.
 */
public class DefaultSystemProperties implements EFSystemProperties
{
	/**
	 * @return the system property, or null
	 */
	public String getProperty(final String key)
	{
		return System.getProperty(key);
	}
}
