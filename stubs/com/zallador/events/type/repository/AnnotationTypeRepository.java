// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.repository;

import com.zallador.events.type.annotation.AnnotationType;

/** The repository of annotation types. */
public interface AnnotationTypeRepository {

    AnnotationType getAnnotationType(String name) throws RepositoryException;
}
