package com.raldanor.server.enterprise;

/**
 * The {@link FullDataStructureProvider} registered in the container. It starts no Hazelcast
 * instance (that would open sockets): no component calls it.
 */
public class HazelcastDataStructuresProvider implements FullDataStructureProvider {
}
