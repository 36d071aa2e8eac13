/*
 * Prepares a request before a service runs. setPluginPath finds the plugin the requested SDF lives
 * in and records it on both the request and the thread's ExecutionContext, keeping the previous
 * plugin path as the caller's. addCache hands the request a map kept per session. Both methods are
 * static and only write attributes, so either may run first.
 */
package com.raldanor.server.filter;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.ExecutionContext;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.ServerUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request set-up shared by the servlets and the web services: the plugin a request runs in and
 * the cache of its session.
 */
public final class FilterUtils {

	/**
	 * Request attribute naming the root of the plugin the requested SDF belongs to
	 * (${EF_ROOT}/plugins/NAME), or EF_ROOT for an SDF outside any plugin.
	 */
	static final String EF_PLUGIN_PATH = "EF_PLUGIN_PATH";

	/**
	 * Session attribute holding the session's cache, and request attribute it is handed on by.
	 */
	static final String EF_CACHE = "EF_CACHE";

	/**
	 * Only static helpers; no instance is ever made.
	 */
	private FilterUtils() {
	}

	/**
	 * Finds the plugin of the SDF the request names (its path translated) and makes it the
	 * current one: it is set as request attribute EF_PLUGIN_PATH and as the context's plugin path,
	 * and the plugin path the context held so far becomes the calling plugin path.
	 *
	 * @param request the request of a service
	 */
	public static void setPluginPath(HttpServletRequest request) {
		String pluginPath = Utils.findPluginRoot(ServerUtils.getFileFromRequest(request));
		// A void root, as for an SDF outside any plugin, falls back to EF_ROOT.
		if (Utils.isVoid(pluginPath)) {
			pluginPath = Utils.getEfRoot();
		}
		request.setAttribute(EF_PLUGIN_PATH, pluginPath);

		final ExecutionContext context = ContextUtils.getContext();
		// Read before the overwrite below: if the context holds plugin path P1 and the SDF lies
		// under plugin P2, the calling path becomes P1 and the plugin path becomes P2.
		context.setCallingPluginPath(context.getPluginPath());
		context.setPluginPath(pluginPath);
	}

	/**
	 * Hands the cache of the request's session to the request as attribute EF_CACHE; the cache
	 * is created in the session on first use. Nothing is done for a request without a session.
	 *
	 * @param request the request, holding the session it runs in
	 */
	public static void addCache(HttpServletRequest request) {
		// Passing false means no session is created just to hold a cache.
		final HttpSession session = request.getSession(false);
		if (session == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> cache = (Map<String, Object>) session.getAttribute(EF_CACHE);
		if (cache == null) {
			// Concurrent because every request of the session sees the same map; like any
			// ConcurrentHashMap, it takes no null keys or values.
			cache = new ConcurrentHashMap<String, Object>();
			session.setAttribute(EF_CACHE, cache);
		}
		request.setAttribute(EF_CACHE, cache);
	}
}
