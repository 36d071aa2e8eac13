package com.raldanor.server.authorization;

/**
 * The {@link AccountLocker} registered in the container. It locks nothing: no component calls it.
 */
public class DefaultAccountLocker implements AccountLocker {
}
