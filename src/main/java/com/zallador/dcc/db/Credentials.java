package com.zallador.dcc.db;

/**
 * User and password with which the configurator logs in to a database.
 */
public class Credentials {

    private final String user;
    private final String password;

    public Credentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
