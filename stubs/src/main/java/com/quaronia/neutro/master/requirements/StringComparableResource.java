/*
 * Stand-in written for this project for the outside library com.quaronia.neutro.master, which no
 * registry serves. Only what SpoolerMatcher uses is here.
 */
package com.quaronia.neutro.master.requirements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A resource whose values are strings. Compared with a number, a value that reads as a number is
 * compared as a number.
 */
public class StringComparableResource implements ComparableResource {

    private final String name;
    private final List<String> values;

    /**
     * @param name the resource name
     * @param values its values (copied)
     */
    public StringComparableResource(final String name, final List<String> values) {
        this.name = name;
        this.values = Collections.unmodifiableList(new ArrayList<String>(values));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + "=" + values;
    }
}
