package com.raldanor.server.authorization;

/**
 * Locks accounts after failed logins. Registered in the container; no member is called yet.
 */
public interface AccountLocker {
}
