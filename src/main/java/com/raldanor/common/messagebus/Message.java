package com.raldanor.common.messagebus;

/**
 * A message published on the {@link MessageBus}; receivers are registered by its class.
 */
public interface Message {
}
