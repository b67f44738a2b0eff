package com.wm.app.b2b.server;

/** A database connection of the DB connection manager could not be had. */
public class DBConnectionException extends Exception {

    public DBConnectionException(String message) {
        super(message);
    }
}
