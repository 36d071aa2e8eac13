package com.raldanor.server;

/**
 * The {@link UserPreferencesManager} registered in the container. It keeps nothing: no component
 * calls it.
 */
public class DefaultUserPreferencesManager implements UserPreferencesManager {
}
