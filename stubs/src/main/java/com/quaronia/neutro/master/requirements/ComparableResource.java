/*
 * Stand-in written for this project for the outside library com.quaronia.neutro.master, which no
 * registry serves. Only what SpoolerMatcher uses is here.
 */
package com.quaronia.neutro.master.requirements;

import java.util.List;

/**
 * A named resource of a matched entity, with one or more values. In a query a comparison with a
 * resource holds when it holds for at least one of its values; != and !~ hold when it holds for
 * none.
 */
public interface ComparableResource {

    /**
     * @return the resource name as the query writes it, e.g. <code>metadata.KEY</code>
     */
    String getName();

    /**
     * @return the values compared
     */
    List<?> getValues();
}
