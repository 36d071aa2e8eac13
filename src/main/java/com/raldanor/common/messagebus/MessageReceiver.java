package com.raldanor.common.messagebus;

/**
 * Receives the messages of the classes it was registered for on a {@link MessageBus}.
 */
public interface MessageReceiver {

    /**
     * Called once for each published message of a registered class.
     * 
     * @param message
     *            the published message
     */
    void receive(Message message);
}
