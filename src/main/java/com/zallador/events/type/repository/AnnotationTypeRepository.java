package com.zallador.events.type.repository;

import com.zallador.events.type.annotation.AnnotationType;

/** The repository of annotation types. */
public interface AnnotationTypeRepository {

    AnnotationType getAnnotationType(String name) throws RepositoryException;
}
