/*
 * Extends LogKit's extended pattern formatter with the placeholders class, method, user, tid and
 * context. getTypeIdFor turns these names into ids 11 to 15, and formatPatternRun sends those ids
 * to private resolvers while every other id goes to the superclass. Class and method are found by
 * walking the stack past Log and past one logging wrapper class. When the stack gives nothing or
 * lands in BeanShell reflection frames, the values stored in the current LoggingContext are used
 * instead.
 */
package com.raldanor.common.utils.log;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;

import org.apache.log.LogEvent;
import org.apache.log.format.ExtendedPatternFormatter;
import org.apache.log.format.PatternFormatter;
import org.apache.log.util.StackIntrospector;

public class RaldaNorLogFormatter extends ExtendedPatternFormatter 
{
	static final String EFORMAT = 
			"%{time:yyyy/MM/dd HH:mm.ss:SSS} [%{user} -- %{context:uri}] [%{thread}]%{class:short}.%{method:short}: %{message}\n%{throwable}";

	/**
	 * These ids must not overlap the superclass ids, because formatPatternRun dispatches on the
	 * numeric id alone.
	 */
	protected static final int TYPE_CLASS = 11;
	protected static final int TYPE_METHOD = 12;
	protected static final int TYPE_USER = 13;
	protected static final int TYPE_TID = 14;
	protected static final int TYPE_CONTEXT = 15;
	
	protected static final String TYPE_CLASS_STR = "class";
	protected static final String TYPE_SHORT_STR = "short";
	protected static final String UNKNOWN_CLASS = "Unkown-Class";

	protected static final String TYPE_METHOD_STR = "method";
	protected static final String UNKOWN_METHOD = "Unkown-Method";

	protected static final String TYPE_USER_STR = "user";
	/**
	 * The fallback user is the JVM's user.name, read once when the class loads.
	 */
	protected static final String UNKOWN_USER = System.getProperty("user.name");
	
	protected static final String TYPE_TID_STR = "tid";
	protected static final String TYPE_CONTEXT_STR = "context";

	
	/**
	 * The prefixes mark BeanShell reflective frames; a caller matching them is replaced by
	 * log.caller.class or log.caller.method from LoggingContext.
	 */
	private static final String BSH_MAGIC_CLASSNAME = "bsh.Reflect";
	private static final String BSH_MAGIC_METHOD_1 = "sun.reflect.NativeMethodAccessorImpl.invoke0"; // if in interpreter
	private static final String BSH_MAGIC_METHOD_2 = "sun.reflect.GeneratedMethodAccessor"; // if run with actual call

	
 
	public RaldaNorLogFormatter()
	{
		this(EFORMAT);
	}

	
	public RaldaNorLogFormatter(final String format)
	{
		super(format);
	}

	@Override
	protected int getTypeIdFor(final String type)
	{ 
		int typeID = -1;
		
		// Names match in any case, so both %{CLASS} and %{class} map to TYPE_CLASS.
		if ( type.equalsIgnoreCase(TYPE_CLASS_STR) )
		{
			typeID = TYPE_CLASS;
		} 
		else if ( type.equalsIgnoreCase(TYPE_METHOD_STR) )
		{
			typeID = TYPE_METHOD;
		}
		else if ( type.equalsIgnoreCase(TYPE_USER_STR) )
		{
			typeID = TYPE_USER;
		}
		else if ( type.equalsIgnoreCase(TYPE_TID_STR) )
		{
			typeID = TYPE_TID;
		}
		else if ( type.equalsIgnoreCase(TYPE_CONTEXT_STR) )
		{
			typeID = TYPE_CONTEXT;
		}
		else 
		{
			typeID = super.getTypeIdFor(type);
		}

		return typeID;
	}

	@Override
	protected String formatPatternRun(LogEvent event, PatternFormatter.PatternRun run) 
	{
		switch ( run.m_type )
		{
			case TYPE_CLASS :
				return getClass(run.m_format);
			case TYPE_METHOD :
				return getMethod(run.m_format);
			case TYPE_USER :
				return getUser(run.m_format);
			case TYPE_TID :
				return getTID(run.m_format);
			case TYPE_CONTEXT:
				return getLoggingContext(run.m_format);
			default:
				return super.formatPatternRun(event,run);
		}		
	}

	
	private String getLoggingContext(String format)
	{
		// The placeholder's format is the lookup key: %{context:uri} reads the "uri" entry, and a
		// missing entry prints as an empty string.
		String value = (String) LoggingContext.getCurrentLoggingContext().get(format);
		
		if ( value==null )
		{
			value = "";
		}
		
		return value;
	}

	
	private String getTID(String format)
	{
		// A TID entry must be an Integer; without one the current thread's name is printed.
		final Integer tidInteger = (Integer) LoggingContext.getCurrentLoggingContext().get("TID");
		if ( tidInteger!=null )
		{
			return tidInteger.toString();
		}
		return Thread.currentThread().getName();
	}

	protected String getUser(final String format) 
	{
		String user = null;
		
		LoggingContext loggingContext = LoggingContext.getCurrentLoggingContext();
		
		// The user is chosen in this order: the EF_USER entry, then the username of the context
		// user, then the JVM user.
		if ( loggingContext.get("EF_USER")!=null )
		{
			user = loggingContext.get("EF_USER").toString();
		}
		
		if ( user==null )
		{
			final User u = ContextUtils.getContext().getUser();
			if ( u!=null )
			{
				user = u.getUsername();
			}
			
		}

		if ( user==null )
		{
			user = UNKOWN_USER;
		}
		
		return user;
	}

	protected String getClass(final String format) 
	{
		final String className = findCallerClassName();
		
		if ( !Utils.isVoid(className) )
		{
			if ( TYPE_SHORT_STR.equalsIgnoreCase(format) )
			{
				// The short form drops the package, so "com.a.B" becomes "B"; a name without a dot
				// is returned whole.
				int pos = className.lastIndexOf('.');
				if ( pos>=0 ) return className.substring(pos + 1);
			}
			return className;
		}
		return UNKNOWN_CLASS;
	}

	
	private String findCallerClassName() 
	{
		String className = "";
		
		final Class<?> clazz = findCallerClass(Log.class);
		if ( clazz!=null )
		{
			className = clazz.getName();
		}
		
		// When the stack yields an empty name or a BeanShell class, log.caller.class is used; if
		// that is void too, getClass prints UNKNOWN_CLASS.
		if ( Utils.isVoid(className) || className.startsWith(BSH_MAGIC_CLASSNAME) )
		{
			className = (String) LoggingContext.getCurrentLoggingContext().get("log.caller.class");
		}
		
		return className;
	}


	protected String getMethod(final String format)
	{
		String method = findCallerMethod(format);
		if ( !Utils.isVoid(method) )
		{
			return method;
		}
		return UNKOWN_METHOD;
	}

	
	private String findCallerMethod(String format) 
	{
		String method = "";
		
		final Class<?> logCallerClazz = StackIntrospector.getCallerClass(Log.class);
		final Class<?> clazz = findCallerClass(Log.class);
		
		if ( clazz!=null )
		{
			final String className = clazz.getName();
			// When no wrapper frame was skipped, both lookups give the same class, so the method
			// is found past Log. Otherwise it is found past the wrapper, so the reported method
			// belongs to the wrapper's caller.
			final Class<?> c = logCallerClazz==clazz ? Log.class : logCallerClazz;
			method = StackIntrospector.getCallerMethod(c);
			// The short form strips the class prefix and its dot; for example, "com.a.B.run" with
			// class com.a.B becomes "run".
			if ( TYPE_SHORT_STR.equalsIgnoreCase(format) && method.startsWith(className)  )
			{
				method = method.substring(className.length() + 1);
			}
		}
		
		if ( Utils.isVoid(method) || 
				method.startsWith(BSH_MAGIC_METHOD_1) || method.startsWith(BSH_MAGIC_METHOD_2) )
		{
			method = (String) LoggingContext.getCurrentLoggingContext().get("log.caller.method");
		}		
		return method;
	}
	
	
	
	private Class<?> findCallerClass(final Class<?> clazz)
	{
		Class<?> c = StackIntrospector.getCallerClass(clazz);
		
		// If the first caller past the given class is itself a Log or commons-logging Log, one
		// more frame is skipped so that the adapter is not reported; only one such level is
		// skipped.
		if ( c!=null && classIsLoggable(c) )
		{
			c = StackIntrospector.getCallerClass(c);
		}

		return c;
	}

	protected boolean classIsLoggable(Class<?> c)
	{
		return Log.class.isAssignableFrom(c) || 
			   org.apache.commons.logging.Log.class.isAssignableFrom(c);
	}
	
}
