package com.zallador.events.type.annotation;

/** Builds an annotation of one annotation type. */
public interface AnnotationBuilder {

    AnnotationBuilder setValue(String name, Object value);

    Annotation build();
}
