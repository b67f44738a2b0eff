package com.zallador.events.type.annotation;

/** An annotation of an event type, with its values. */
public interface Annotation {
}
