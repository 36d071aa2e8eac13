package com.raldanor.server.audit;

/**
 * The {@link AuditSystem} registered in the container. It records nothing: no component calls it.
 */
public class EFPortalAuditSystem implements AuditSystem {
}
