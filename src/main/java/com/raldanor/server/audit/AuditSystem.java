package com.raldanor.server.audit;

/**
 * Records audit events. Registered in the container; no member is called yet.
 */
public interface AuditSystem {
}
