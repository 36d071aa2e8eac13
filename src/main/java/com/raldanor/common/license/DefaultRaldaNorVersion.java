package com.raldanor.common.license;

/**
 * The RaldaNorVersion the container registers.
 */
public class DefaultRaldaNorVersion implements RaldaNorVersion {
}
