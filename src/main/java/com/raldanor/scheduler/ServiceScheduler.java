/*
 * Creates one Quartz scheduler lazily, on first access, and looks triggers up in it by id and
 * group, wrapping each trigger found in a TriggerDetails.
 */
package com.raldanor.scheduler;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Holds the triggers of the scheduled services in a Quartz scheduler, made on first use.
 */
public class ServiceScheduler
{
	private Scheduler scheduler;

	/**
	 * @return the Quartz scheduler holding the triggers
	 */
	public synchronized Scheduler getScheduler() throws SchedulerException
	{
		// Creation is synchronized so that concurrent first callers do not each build a scheduler;
		// every later call returns the same instance.
		if ( scheduler == null )
		{
			scheduler = new StdSchedulerFactory().getScheduler();
		}
		return scheduler;
	}

	/**
	 * @param id the trigger id
	 * @param group the trigger group
	 * @return the trigger, or null when there is none
	 */
	public TriggerDetails getTrigger(final String id, final String group) throws SchedulerException
	{
		final Trigger trigger = getScheduler().getTrigger(TriggerKey.triggerKey(id, group));
		return trigger == null ? null : new TriggerDetails(trigger);
	}
}
