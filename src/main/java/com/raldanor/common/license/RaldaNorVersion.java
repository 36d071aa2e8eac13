package com.raldanor.common.license;

/**
 * The product version, as a container component.
 */
public interface RaldaNorVersion {
}
