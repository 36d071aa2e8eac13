/*
 * Template for commands that act on scheduler triggers. execute finds each tag a subclass names,
 * looks up the trigger by the tag's id and group, and hands it to performAction. The tag is then
 * removed whether the action succeeded or not.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.utils.OutputUtils;

import java.util.Map;

import org.quartz.SchedulerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A command acting on a trigger of the ServiceScheduler, named by its tag's id and group
 * attributes. A failure puts an ef:error before the tag.
 */
public abstract class AbstractTriggerCommand extends AbstractCommand
{
	/**
	 * @return the tag the command handles
	 */
	protected abstract String getPostProcessingTag();

	/**
	 * @param trigger the trigger, null when the scheduler has none of that id and group
	 * @param id the trigger id
	 * @param group the trigger group
	 * @param user the user of the run
	 * @param triggerActionElement the tag
	 * @throws CommandExecutionException when the action fails
	 */
	protected abstract void performAction(TriggerDetails trigger, String id, String group, User user,
			Element triggerActionElement) throws CommandExecutionException;

	@Override
	public Document execute(final Document document, final Map<String, Object> environment)
	{
		// Located once per execute and shared by all tags.
		final ServiceScheduler scheduler = Utils.locate(ServiceScheduler.class);
		for ( Element tag : getTags(document, getPostProcessingTag()) )
		{
			final String id = tag.getAttribute("id");
			// An absent attribute reads as an empty string, not null, as DOM getAttribute defines.
			final String group = tag.getAttribute("group");
			try
			{
				// A SchedulerException from getTrigger is caught together with the action's own
				// failure, so both become an ef:error.
				performAction(scheduler.getTrigger(id, group), id, group, getUser(environment), tag);
			}
			catch (final CommandExecutionException | SchedulerException e)
			{
				getLog().warn(getPostProcessingTag() + " (" + group + "." + id + "): " + e.getMessage());
				// Inserted before the tag, so the error stands where the tag was once the tag is
				// removed.
				tag.getParentNode().insertBefore(OutputUtils.createError(document, "Trigger error", e.getMessage()), tag);
			}
			tag.getParentNode().removeChild(tag);
		}
		return document;
	}
}
