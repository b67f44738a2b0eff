// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type;

/** The type of a field of an event type. */
public interface TypeDescriptor {

    enum Kind {
        STRING,
        BOOLEAN,
        INT32,
        INT64,
        FLOAT32,
        FLOAT64,
        TIME,
        BYTES,
        ANY,
        MAP,
        ARRAY,
        EVENTTYPE
    }

    Kind kind();
}
