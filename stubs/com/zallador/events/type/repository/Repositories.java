// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.repository;

/**
 * The repositories service of the Digital Event Services bundle, found in the OSGi service
 * registry.
 */
public interface Repositories {

    TypeRepository getTypeRepository() throws RepositoryException;

    AnnotationTypeRepository getAnnotationTypeRepository() throws RepositoryException;
}
