package com.raldanor.common.messagebus;

/**
 * Delivers published messages to the receivers registered for their class.
 */
public interface MessageBus {

    /**
     * Registers a receiver for the messages of a class (and of its subclasses).
     * 
     * @param messageClass
     *            the class of the messages to receive
     * @param receiver
     *            the receiver
     */
    void registerReceiver(Class<? extends Message> messageClass, MessageReceiver receiver);

    /**
     * Delivers a message to every receiver registered for its class.
     * 
     * @param message
     *            the message to deliver
     */
    void publish(Message message);
}
