package com.raldanor.common.utils;

/**
 * Reads the properties of the running system.
 */
public interface EFSystemProperties
{
	/**
	 * @return the property, or null
	 */
	String getProperty(String key);
}
