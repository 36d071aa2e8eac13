/*
 * Inserts a copy of a trigger's XML form just before the ef:show-trigger element, cloned through
 * XMLUtils into the target document, and throws CommandExecutionException naming group.id when the
 * trigger is null. The tag itself is not removed by this method.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ShowTrigger extends AbstractTriggerCommand {
    @Override
    protected String getPostProcessingTag() {
        return "ef:show-trigger";
    }

    @Override
    protected void performAction(TriggerDetails trigger, String id, String group, User user, Element triggerActionElement) throws CommandExecutionException {
        if (trigger == null) {
            throw new CommandExecutionException("Trigger (" + group + "." + id + ") is not available");
        }

        final Node triggerNode = trigger.toNode();

        final Node parentNode = triggerActionElement.getParentNode();
        final Document document = triggerActionElement.getOwnerDocument();

        // The copy is made for this document so it can be inserted here.
        parentNode.insertBefore(XMLUtils.cloneNode(triggerNode, document), triggerActionElement);
    }
}
