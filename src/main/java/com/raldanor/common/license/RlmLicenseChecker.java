package com.raldanor.common.license;

/**
 * Registered with RLM licensing. The RLM licence server is outside this code and
 * RlmLicenseManager refuses every license, so nothing uses this.
 */
public class RlmLicenseChecker {
}
