/*
 * Keeps one ExecutionContext per thread in a ThreadLocal, creating it lazily on the first
 * getContext() call.
 */
package com.raldanor.common.context;

/**
 * Gives each thread its own {@link ExecutionContext}.
 */
public final class ContextUtils
{
	private static final ThreadLocal<ExecutionContext> CONTEXT = new ThreadLocal<ExecutionContext>();

	private ContextUtils()
	{
	}

	/**
	 * @return the context of the current thread, created on first use
	 */
	public static ExecutionContext getContext()
	{
		ExecutionContext context = CONTEXT.get();
		if ( context == null )
		{
			context = new ExecutionContext();
			CONTEXT.set(context);
		}
		return context;
	}

	/**
	 * Forgets the context of the current thread.
	 */
	public static void clear()
	{
		// A pooled thread keeps its context until this runs, so without it a later task on the
		// same thread would see the earlier user and request.
		CONTEXT.remove();
	}
}
