package com.zallador.events.type.repository;

/** Raised when a file of the type repository cannot be read as one. */
public class RepositoryFileCorruptedException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    public RepositoryFileCorruptedException(String msg) {
        super(msg);
    }
}
