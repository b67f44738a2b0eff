package com.wm.msg;

/**
 * A delivery hint that a filter can carry besides its expression, written in the filter source
 * as <code>{hint:NAME=VALUE}</code>.
 */
public final class Hint {

    /** Deliver only messages taken from the dead letter queue. */
    public static final Hint DeadLetterQueue_TRUE = new Hint("DeadLetterOnly", "true");

    /** Deliver a message even when it was delivered to this subscriber before. */
    public static final Hint IncludeDeliver_TRUE = new Hint("IncludeDelivered", "true");

    private final String _name;
    private final String _value;

    public Hint(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    public boolean equals(Object o) {
        return o instanceof Hint && _name.equalsIgnoreCase(((Hint) o)._name) && _value.equalsIgnoreCase(((Hint) o)._value);
    }

    public int hashCode() {
        return _name.toLowerCase().hashCode() ^ _value.toLowerCase().hashCode();
    }

    public String toString() {
        return "{hint:" + _name + "=" + _value + "}";
    }
}
