// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.annotation;

/** An annotation of an event type, with its values. */
public interface Annotation {
}
