/*
 * Stand-in written for this project for the outside library com.quaronia.neutro.master, which no
 * registry serves. Only what SpoolerMatcher uses is here.
 */
package com.quaronia.neutro.master.requirements;

/**
 * An entity as a matcher sees it: an id and the resources a query may name.
 */
public interface MatchedEntity {

    /**
     * @return the entity's id; a matcher keeps one result per id
     */
    String getId();

    /**
     * @param resourceName a resource name of the query
     * @return true when the entity has a value for it
     */
    boolean hasResource(String resourceName);

    /**
     * Called only for names {@link #hasResource(String)} accepts.
     *
     * @param resourceName a resource name of the query
     * @return the resource, with its values
     */
    ComparableResource buildResource(String resourceName);
}
