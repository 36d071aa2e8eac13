package com.raldanor.common.license;

import com.raldanor.server.RaldaNorSessionManager;

/**
 * The RaldaNorSessionManager the container registers.
 */
public class DefaultRaldaNorSessionManager implements RaldaNorSessionManager {
}
