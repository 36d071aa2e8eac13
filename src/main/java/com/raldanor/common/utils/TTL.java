/*
 * Turns a TTL string into milliseconds, with the unit read from its last character.
 */
package com.raldanor.common.utils;

/**
 * Reads a time to live such as "90", "30s", "15m", "12h" or "7d".
 */
public final class TTL
{
	private TTL()
	{
	}

	/**
	 * @param ttl a number with an optional unit (s, m, h, d; seconds when none), may be null
	 * @return the time in milliseconds, 0 for a null or empty value
	 */
	public static long getTime(final String ttl)
	{
		if ( Utils.isVoid(ttl) )
		{
			return 0;
		}
		final String value = ttl.trim().toLowerCase();
		// The last character picks the unit; 's' and a trailing digit both fall to the default of
		// one second.
		final char unit = value.charAt(value.length() - 1);
		final long seconds;
		switch ( unit )
		{
			case 'd': seconds = 86400; break;
			case 'h': seconds = 3600; break;
			case 'm': seconds = 60; break;
			default: seconds = 1;
		}
		// A trailing digit belongs to the number and is kept; any other last character is
		// stripped, and upper case or a space before the unit is accepted.
		final String number = Character.isDigit(unit) ? value : value.substring(0, value.length() - 1);
		// Example: '15m' gives 15 * 60 * 1000 = 900000 and '90' gives 90000; text that is not a
		// number throws NumberFormatException.
		return Long.parseLong(number.trim()) * seconds * 1000;
	}
}
