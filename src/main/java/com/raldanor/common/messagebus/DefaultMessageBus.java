/*
 * Publish-subscribe dispatch keyed by message class. registerReceiver adds a receiver to the list
 * for a class. publish walks every registered class, and for each one the message is an instance
 * of, calls its receivers synchronously. Delivery failures are contained per receiver.
 */
package com.raldanor.common.messagebus;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each message in the publishing thread, to the receivers in their registration order. A
 * receiver that throws is logged and does not stop the delivery to the others.
 */
public class DefaultMessageBus implements MessageBus {

    /**
     * Iteration over classes follows the ConcurrentHashMap, not registration. Only within one
     * class is order kept. Copy-on-write lists let registration run during a delivery without
     * disturbing it.
     */
    private final Map<Class<? extends Message>, CopyOnWriteArrayList<MessageReceiver>> receivers = new ConcurrentHashMap<Class<? extends Message>, CopyOnWriteArrayList<MessageReceiver>>();

    /*
     * (non-Javadoc)
     * @see com.raldanor.common.messagebus.MessageBus#registerReceiver(java.lang.Class,
     * com.raldanor.common.messagebus.MessageReceiver)
     */
    public void registerReceiver(final Class<? extends Message> messageClass, final MessageReceiver receiver) {
        // computeIfAbsent creates each class's list once, even under concurrent registration.
        // Registering the same receiver twice adds it twice, and it then gets each message twice.
        receivers.computeIfAbsent(messageClass, c -> new CopyOnWriteArrayList<MessageReceiver>()).add(receiver);
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.common.messagebus.MessageBus#publish(com.raldanor.common.messagebus.Message)
     */
    public void publish(final Message message) {
        // A receiver registered for both a class and its superclass is called once per matching
        // entry. For example, it is called twice for a message of the subclass.
        for (final Map.Entry<Class<? extends Message>, CopyOnWriteArrayList<MessageReceiver>> entry : receivers.entrySet()) {
            // isInstance is false for null, so a null message reaches no receiver.
            if (entry.getKey().isInstance(message)) {
                // The list snapshot is taken here, so a receiver added during this loop first gets
                // the next message.
                for (final MessageReceiver receiver : entry.getValue()) {
                    deliver(receiver, message);
                }
            }
        }
    }

    private void deliver(final MessageReceiver receiver, final Message message) {
        try {
            receiver.receive(message);
        } catch (final RuntimeException e) {
            getLog().error("Receiver " + receiver + " failed on message " + message, e);
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
