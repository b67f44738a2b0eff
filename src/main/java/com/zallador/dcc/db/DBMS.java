package com.zallador.dcc.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A database that the configurator works on: its kind (which selects the scripts), its JDBC URL
 * and the login.
 */
public abstract class DBMS {

    private final String url;
    private final Credentials credentials;
    private final Properties properties;

    protected DBMS(String url, Credentials credentials, Properties properties) {
        this.url = url;
        this.credentials = credentials;
        this.properties = properties;
    }

    /** The kind of database, as the name of its script folders. */
    public abstract String getName();

    public String getUrl() {
        return url;
    }

    public Connection getConnection() throws SQLException {
        Properties p = new Properties();
        if (properties != null)
            p.putAll(properties);
        if (credentials != null) {
            if (credentials.getUser() != null)
                p.setProperty("user", credentials.getUser());
            if (credentials.getPassword() != null)
                p.setProperty("password", credentials.getPassword());
        }
        return DriverManager.getConnection(url, p);
    }
}
