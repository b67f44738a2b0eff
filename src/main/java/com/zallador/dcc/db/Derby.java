/*
 * Selects the script folders named derby for a database reached by the given URL, login and driver
 * properties.
 */
package com.zallador.dcc.db;

import java.util.Properties;

/**
 * An Apache Derby database.
 */
public class Derby extends DBMS {

    public Derby(String url, Credentials credentials, Properties properties) {
        super(url, credentials, properties);
    }

    public String getName() {
        return "derby";
    }
}
