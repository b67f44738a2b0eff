// Stand-in for the Digital Event Services library (com.zallador.events), which no package registry serves.
package com.zallador.events.type.repository;

/** Raised when a file of the type repository cannot be read as one. */
public class RepositoryFileCorruptedException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    public RepositoryFileCorruptedException(String msg) {
        super(msg);
    }
}
