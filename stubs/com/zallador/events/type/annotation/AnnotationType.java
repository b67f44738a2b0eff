// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.annotation;

/** A kind of annotation, e.g. the one naming the field that holds an event's id. */
public interface AnnotationType {

    AnnotationBuilder createAnnotationBuilder();
}
