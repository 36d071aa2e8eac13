/*
 * Stand-in written for this project for the outside library com.quaronia.neutro.master, which no
 * registry serves. Only what SpoolerMatcher uses is here.
 */
package com.quaronia.neutro.master.requirements;

import java.util.Collection;
import java.util.List;

/**
 * Tells which entities a query selects.
 *
 * @param <T> the entity type
 */
public interface Matcher<T> {

    /**
     * @param entity an entity
     * @return true when the query selects it
     */
    boolean matches(T entity);

    /**
     * @param entities the entities to filter
     * @return those the query selects, in their order
     */
    List<T> select(Collection<? extends T> entities);
}
