package com.zallador.events.type.annotation;

/** A kind of annotation, e.g. the one naming the field that holds an event's id. */
public interface AnnotationType {

    AnnotationBuilder createAnnotationBuilder();
}
