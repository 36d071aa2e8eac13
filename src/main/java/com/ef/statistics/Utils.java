/*
 * Derives the plugin name of the service running on the current thread from the plugin path stored
 * in that thread's execution context, falling back to "ef" outside any plugin.
 */
package com.ef.statistics;

import com.raldanor.common.context.ContextUtils;

import java.io.File;

/**
 * What a scriptlet knows of the plugin it runs in.
 */
public final class Utils {

    /** The name given outside any plugin. */
    private static final String NO_PLUGIN = "ef";

    private Utils() {
    }

    /**
     * @return the name of the plugin of the running service (the NAME of
     *         ${EF_ROOT}/plugins/NAME), the scriptlets' log category; "ef" for a service outside any
     *         plugin
     */
    public static String getPluginName() {
        final String pluginRoot = com.raldanor.common.utils.Utils
                .findPluginRoot(ContextUtils.getContext().getPluginPath());
        // Only the last path element is kept: a plugin root of /srv/plugins/reports gives reports.
        return (pluginRoot == null) ? NO_PLUGIN : new File(pluginRoot).getName();
    }
}
