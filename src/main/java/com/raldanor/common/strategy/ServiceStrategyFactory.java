/*
 * Stateless factory giving each agent its own ServiceStrategy; the strategy's constructor is
 * package-private, so outside code obtains strategies through this factory.
 */
package com.raldanor.common.strategy;

/**
 * Creates the strategies with which agents execute services.
 */
public class ServiceStrategyFactory {

    /**
     * Creates the factory.
     */
    public ServiceStrategyFactory() {
    }

    /**
     * @param name the name of the agent using the strategy
     * @return a new strategy
     */
    public ServiceStrategy create(final String name) {
        return new ServiceStrategy(name);
    }
}
