package com.talrero.sc.mws;

import com.talrero.sc.directory.DirectoryException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Access to the central user database of the directory system. init reads the database settings
 * from the system properties com.talrero.sc.mws.db.driver, .url, .user and .password, loads the
 * driver and checks that the database can be reached; the directory system then opens its
 * connections through getConnection.
 */
public final class MWSLibrary {

    private static final String PREFIX = "com.talrero.sc.mws.db.";

    private static String url;
    private static String user;
    private static String password;

    private MWSLibrary() {
    }

    public static synchronized void init() throws DirectoryException {
        String driver = System.getProperty(PREFIX + "driver");
        url = System.getProperty(PREFIX + "url");
        user = System.getProperty(PREFIX + "user");
        password = System.getProperty(PREFIX + "password");
        if (url == null)
            throw new DirectoryException("No central user database is configured (" + PREFIX + "url)");
        try {
            if (driver != null)
                Class.forName(driver, true, Thread.currentThread().getContextClassLoader());
            getConnection().close();
        } catch (ClassNotFoundException | SQLException e) {
            url = null;
            throw new DirectoryException("The central user database cannot be reached: " + e, e);
        }
    }

    public static synchronized boolean isInitialized() {
        return url != null;
    }

    public static synchronized Connection getConnection() throws SQLException {
        if (url == null)
            throw new SQLException("The central user database is not initialized");
        return DriverManager.getConnection(url, user, password);
    }

    public static synchronized void shutdown() {
        url = null;
        user = null;
        password = null;
    }
}
