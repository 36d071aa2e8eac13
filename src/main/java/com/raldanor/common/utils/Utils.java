/*
 * Static helpers for properties, install paths and service URIs. Most of them route through a
 * replaceable Utils instance or a ServiceLocator, each held in a static volatile field. loadUtils
 * swaps the instance, so a subclass can change lookupProperty, rootContext and onAgentSide for
 * every static caller. setServiceLocator must run before locate returns anything but null.
 * getProperty feeds expand and the EF_* path getters, so a changed property shows in all of them
 * on the next call.
 */
package com.raldanor.common.utils;

import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common helpers of the server and the agent. The static calls delegate to the instance installed
 * by {@link #loadUtils(Utils)}; a plain default instance is used when none is loaded.
 */
public class Utils
{
	/**
	 * Matches ${NAME}; group 1 is NAME, which may hold any character but '}'.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
	/**
	 * Starts as a plain instance so static calls work before loadUtils; volatile so a swap is seen
	 * by every thread.
	 */
	private static volatile Utils instance = new Utils();
	private static volatile ServiceLocator serviceLocator;
	/**
	 * Fixed once when the class loads, so it stays the same for the life of that class.
	 */
	private static final long CACHE_TIMESTAMP = System.currentTimeMillis();

	/**
	 * Installs the instance the static calls delegate to.
	 * @param utils the instance to use
	 */
	public static void loadUtils(final Utils utils)
	{
		instance = utils;
	}

	/**
	 * @return the instance installed by {@link #loadUtils(Utils)}, or the default one.
	 */
	public static Utils makeUtils()
	{
		return instance;
	}

	/**
	 * @return true when this instance runs inside the remote agent.
	 */
	public boolean onAgentSide()
	{
		return false;
	}

	/**
	 * Sets the locator behind {@link #locate(Class)}.
	 * @param locator the locator of the running container
	 */
	public static void setServiceLocator(final ServiceLocator locator)
	{
		serviceLocator = locator;
	}

	/**
	 * @param type the component key
	 * @return the component registered for the type, or null when no locator is set
	 */
	public static <T> T locate(final Class<T> type)
	{
		// Read once into a local so a concurrent setServiceLocator(null) cannot slip between the
		// null check and the call.
		final ServiceLocator locator = serviceLocator;
		return locator == null ? null : locator.locate(type);
	}

	/**
	 * @return true when the string is null or blank
	 */
	public static boolean isVoid(final String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/**
	 * @return true when the string is "true", in any case
	 */
	public static boolean isTrue(final String s)
	{
		return s != null && "true".equalsIgnoreCase(s.trim());
	}

	/**
	 * Looks a property up in the system properties, then in the environment.
	 * @param key the property name
	 * @return its value, or null
	 */
	public static String getProperty(final String key)
	{
		// Goes through the installed instance so an overriding lookupProperty applies to every
		// caller, expand and the EF_* getters included.
		return instance.lookupProperty(key);
	}

	/**
	 * @return the property, or the default value when it is not set
	 */
	public static String getProperty(final String key, final String defaultValue)
	{
		final String value = getProperty(key);
		// A property that is set but blank is returned as it is, not replaced by the default.
		return value == null ? defaultValue : value;
	}

	/**
	 * The product's properties, looked up by {@link #getProperty(String)}.
	 * @param key the property name
	 * @return its value, or null
	 */
	protected String lookupProperty(final String key)
	{
		if ( key == null )
		{
			return null;
		}
		// System properties win over environment variables of the same name, so -DEF_ROOT
		// overrides an EF_ROOT environment variable.
		final String value = System.getProperty(key);
		return value != null ? value : System.getenv(key);
	}

	/**
	 * @return the names of the system properties
	 */
	public static Iterable<String> enumerateProperties()
	{
		// The names are copied into a list the caller can keep while properties change.
		return new ArrayList<String>(System.getProperties().stringPropertyNames());
	}

	/**
	 * Replaces every ${NAME} by the property NAME; unknown names are left as they are.
	 * @param s the text to expand, may be null
	 * @return the expanded text
	 */
	public static String expand(final String s)
	{
		if ( s == null )
		{
			return null;
		}
		final Matcher matcher = VARIABLE.matcher(s);
		final StringBuffer sb = new StringBuffer();
		while ( matcher.find() )
		{
			final String value = getProperty(matcher.group(1));
			// An unknown name puts the whole ${NAME} back; quoteReplacement keeps '$' or '\' in a
			// value from being read as group references. A value is not expanded again, so ${A}
			// set to '${B}' stays '${B}'. Example: with EF_ROOT=/opt/ef, '${EF_ROOT}/conf' becomes
			// '/opt/ef/conf'.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * @return the EF_ROOT installation directory
	 */
	public static String getEfRoot()
	{
		return getProperty("EF_ROOT");
	}

	/**
	 * @return EF_CONF_ROOT, by default ${EF_ROOT}/conf
	 */
	public static String getEfConfRoot()
	{
		return getProperty("EF_CONF_ROOT", getEfRoot() + File.separator + "conf");
	}

	/**
	 * @return EF_DATA_ROOT, the writable data directory, by default EF_ROOT
	 */
	public static String getEfDataRoot()
	{
		return getProperty("EF_DATA_ROOT", getEfRoot());
	}

	/**
	 * @return the web application's context name, without "/" (empty on the agent)
	 */
	public static String getRootContext()
	{
		return instance.rootContext();
	}

	/**
	 * @return the context name of this instance
	 */
	protected String rootContext()
	{
		return "";
	}

	/**
	 * @return the spooler repository directory: ef.repository.dir, by default
	 *         ${EF_DATA_ROOT}/repository
	 */
	public static File getRepositoryDir()
	{
		return new File(getProperty("ef.repository.dir", getEfDataRoot() + File.separator + "repository"));
	}

	/**
	 * @return the charset of the platform's processes
	 */
	public static String getPlatformCharset()
	{
		return Charset.defaultCharset().name();
	}

	/**
	 * @return "true" when the CSRFGuard token check is on (ef.filter.csrf.tokenCheck)
	 */
	public static String getEfFilterCsrfTokenCheck()
	{
		// Any value other than 'true' in any case, an unset one included, yields the string
		// 'false'.
		return String.valueOf(isTrue(getProperty("ef.filter.csrf.tokenCheck", "false")));
	}

	/**
	 * @return the time this program started, used to tell caches apart
	 */
	public static long getCacheTimestamp()
	{
		return CACHE_TIMESTAMP;
	}

	/**
	 * @param sdfPath the path of a service definition file
	 * @return the root of the plugin holding it (${EF_ROOT}/plugins/NAME), or null outside a plugin
	 */
	public static String findPluginRoot(final String sdfPath)
	{
		if ( sdfPath == null )
		{
			return null;
		}
		// The trailing separator keeps a sibling such as plugins2 from matching as the plugins
		// directory.
		final String plugins = new File(getEfRoot(), "plugins").getAbsolutePath() + File.separator;
		// A relative path is made absolute against the working directory before the prefix test.
		final String path = new File(sdfPath).getAbsolutePath();
		if ( !path.startsWith(plugins) )
		{
			return null;
		}
		// Cuts at the first separator after the prefix: with EF_ROOT /ef,
		// '/ef/plugins/foo/sdf/a.sdf' gives '/ef/plugins/foo'. A path that is the plugin directory
		// itself has no further separator and is returned whole.
		final int end = path.indexOf(File.separatorChar, plugins.length());
		return end < 0 ? path : path.substring(0, end);
	}

	/**
	 * @param uri a service URI, //SDF/ID
	 * @return the agent part of the URI (SDF), or null
	 */
	public static String uriToAgent(final String uri)
	{
		if ( uri == null || !uri.startsWith("//") )
		{
			return null;
		}
		final int end = uri.indexOf('/', 2);
		// '//agent1/svc' gives 'agent1', and so does '//agent1' with no further slash.
		return end < 0 ? uri.substring(2) : uri.substring(2, end);
	}

	/**
	 * Logs the version of the running JVM.
	 */
	public static void checkJavaVersion(final Log log)
	{
		// The guard skips building the message when INFO is off.
		if ( log.isInfoEnabled() )
		{
			log.info("Java version: " + System.getProperty("java.version") + " ("
					+ System.getProperty("java.vendor") + ", " + System.getProperty("java.home") + ")");
		}
	}
}
