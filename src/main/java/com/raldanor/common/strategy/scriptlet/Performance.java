package com.raldanor.common.strategy.scriptlet;

/**
 * Performance figures offered to scriptlets. Registered in the container; nothing calls it.
 */
public class Performance {
}
