/*
 * Holds the sorted set of allowed integer values for one schedule field and answers membership
 * queries, with an empty set matching every value. The day, hour, minute and month subclasses add
 * matching against a DateTime and an advance step, and Schedule combines one of each.
 */
package com.zallador.is.scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class FieldSchedule {

    private TreeSet<Integer> values;

    public FieldSchedule() {
        this(new TreeSet<Integer>());
    }

    public FieldSchedule(Collection<Integer> values) {
        this(new TreeSet<Integer>(values));
    }

    public FieldSchedule(Integer... values) {
        this(new TreeSet<Integer>(Arrays.asList(values)));
    }

    /**
     * Stores the given set without copying, so later changes by the caller change this schedule.
     */
    public FieldSchedule(TreeSet<Integer> values) {
        this.values = values;
    }

    /**
     * Returns a copy, so callers cannot alter the stored values.
     */
    public TreeSet<Integer> values() {
        return new TreeSet<Integer>(this.values);
    }

    public List<Integer> asList() {
        return new ArrayList<Integer>(this.values);
    }

    public Integer first() {
        return first(null);
    }

    public Integer first(Integer defaultValue) {
        return isEmpty() ? defaultValue : this.values.first();
    }

    /**
     * Returns the next configured value strictly above value, or null if there is none; e.g. {0,
     * 15, 30} and 15 give 30.
     */
    public Integer higher(Integer value) {
        if (value != null) {
            return this.values.higher(value);
        } else {
            return null;
        }
    }

    public boolean contains(Integer value) {
        if (value != null) {
            return this.values.contains(value);
        } else {
            return false;
        }
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * An empty set acts as a wildcard: {} matches 7, {5} does not, and null never matches.
     */
    public boolean matches(Integer value) {
        if (value != null) {
            return isEmpty() || contains(value);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return this.values.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof FieldSchedule) && this.values.equals(((FieldSchedule)obj).values);
    }

    @Override
    public int hashCode() {
        // Equal sets print identically in sorted order, so this hash agrees with equals.
        return toString().hashCode();
    }

    /**
     * Only logs warnings through Validator; out-of-range values stay in the set.
     */
    protected void validate(Integer lowValue, Integer highValue) {
        Validator vdt = new Validator(lowValue, highValue);
        vdt.validate(this.values);
    }
}
