package com.raldanor.server.pico;

import com.raldanor.common.utils.ServiceLocator;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;

/**
 * Used to allow utilities to be delegated to components managed by PicoContainer.
 */
public class PicoLocator implements ServiceLocator {
    private final MutablePicoContainer itsContainer;

    /**
     * Creates a new PicoLocator
     *
     * @param container the container to wrap
     */
    public PicoLocator(MutablePicoContainer container) {
        super();
        itsContainer = container;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T locate(Class<T> key) {
        // The lookup is by type rather than by registered key, so the unchecked cast matches the
        // requested class.
        return (T) itsContainer.getComponentInstanceOfType(key);
    }

    @Override
    public void init() {
        initComponents(itsContainer);
    }

    /**
     * Walks from this container up through every parent, creating each container's components, and
     * stops when getParent returns null.
     */
    private void initComponents(final PicoContainer container) {
        if (container != null) {
            System.out.println("Initializing container " + container + "...");
            // The result is discarded; the call is made only to create the instances.
            container.getComponentInstances();
            System.out.println("Initialized container " + container + ".");
            initComponents(container.getParent());
        }
    }
}
