package com.raldanor.server;

/**
 * Manages the users' sessions, as a container component.
 */
public interface RaldaNorSessionManager {
}
