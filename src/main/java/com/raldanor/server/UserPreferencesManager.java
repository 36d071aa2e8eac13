package com.raldanor.server;

/**
 * Keeps the users' preferences. Registered in the container; no member is called yet.
 */
public interface UserPreferencesManager {
}
