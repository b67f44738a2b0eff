/*
 * Supplies the message texts for the jndi package under facility 135. Integer ids are combined
 * with the facility into log keys such as "135.2", while string ids such as "9007" serve directly
 * as exception message keys. The contents table maps each key to a template whose numbered
 * placeholders take the caller's arguments.
 */
package com.wm.app.b2b.server.jndi.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Exposes the resource strings required by the jndi package and simply
 * extends the B2BListResourceBundle class as required. The default facility
 * for these strings is 135.
 */
public class JNDIBundle extends B2BListResourceBundle {

    /**
     * Facility number returned by getFacility and used as the prefix of the log-message keys in
     * contents; JNDISSLSettings passes the same literal 135 when logging a warning.
     */
    private static final int FAC = 135;

    // Informationals
    public static final int LOADED_PROPERTIES_FILE = 1;
    /**
     * Each of these ids is keyed in contents as FAC, a dot, then the id, so
     * UNABLE_TO_LOAD_PROPERTIES_FILE looks up "135.2" and fills {0} with the file name and {1}
     * with the text after the colon.
     */
    public static final int UNABLE_TO_LOAD_PROPERTIES_FILE = 2;
    public static final int ADDED_NEW_PROPERTIES_FILE = 3;
    public static final int DELETED_PROPERTIES_FILE = 4;
    public static final int STORE_ERROR = 5;
    public static final int ERROR_RETRIEVING_PASSWORD = 6;

    // Messages

    public static final String NO_PROPERTIES_FOUND = String.valueOf(9001);
    /**
     * Held as strings because they are used unchanged as keys in contents, with no facility
     * prefix.
     */
    public static final String FILE_ALREADY_EXISTS = String.valueOf(9002);
    public static final String FILE_DOES_NOT_EXIST = String.valueOf(9003);
    public static final String UNABLE_TO_DELETE_FILE = String.valueOf(9004);
    public static final String FILE_NOT_FOUND = String.valueOf(9005);
    public static final String INVALID_PROPERTIES_FILE = String.valueOf(9006);

    // SSL Settings Messages
    public static final String JNDI_SSL_NO_KS_OR_TS_FND = String.valueOf(9007);
    public static final String JNDI_SSL_NO_KS_FOR_KEY = String.valueOf(9008);
    public static final String JNDI_SSL_NO_KEY_ALIAS_FND = String.valueOf(9009);
    /**
     * Takes two arguments, the key alias then the keystore alias, in the order JNDISSLSettings
     * supplies them and the template uses them.
     */
    public static final String JNDI_SSL_INVALID_KEY_ALIAS = String.valueOf(9010);
    public static final String JNDI_SSL_NO_KS_PROP = String.valueOf(9011);
    public static final String JNDI_SSL_NO_KS_PWD_PROP = String.valueOf(9012);
    public static final String JNDI_SSL_NO_TS_PROP = String.valueOf(9013);
    public static final String JNDI_SSL_NO_TS_PWD_PROP = String.valueOf(9014);

    public static final String JNDI_SSL_INVALID_KS_ALIAS = String.valueOf(9015);
    public static final String JNDI_SSL_INVALID_TS_ALIAS = String.valueOf(9016);

    @Override
    public String getProdComponent() {
        return "S";
    }

    @Override
    public int getFacility() {
        return FAC;
    }

    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself rather than a copy.
        return contents;
    }

    /**
     * Rows of key and template; the first column mixes facility-prefixed keys for log messages
     * with bare numeric string keys for exception messages.
     */
    static final Object[][] contents = new Object[][]{
        {FAC + "." + LOADED_PROPERTIES_FILE, "JNDIConfigurationManager added properties file \"{0}\" to cache."},
        {FAC + "." + UNABLE_TO_LOAD_PROPERTIES_FILE, "JNDIConfigurationManager was unable to load properties file \"{0}\": {1}"},
        {FAC + "." + ADDED_NEW_PROPERTIES_FILE, "JNDIConfigurationManager added new JNDI Properties file \"{0}\" [{1}]"},
        {FAC + "." + DELETED_PROPERTIES_FILE, "JNDIConfigurationManager deleted JNDI Properties file \"{0}\""},
        {FAC + "." + ERROR_RETRIEVING_PASSWORD, "No password retrieved for the password handle registered for the JNDI alias {0}."},

        {NO_PROPERTIES_FOUND, "No properties found for JNDI alias {0}"},
        {FILE_ALREADY_EXISTS, "JNDI configuration file already exists: {0}"},
        {FILE_DOES_NOT_EXIST, "JNDI configuration file does not exist: {0}"},
        {UNABLE_TO_DELETE_FILE, "Unable to delete JNDI configuration file: {0}"},
        {FILE_NOT_FOUND, "Unable to load JNDI Properties. File not found: {0}"},
        {INVALID_PROPERTIES_FILE, "Unable to load JNDI Properties. Invalid properties file: {0}"},

        {JNDI_SSL_NO_KS_OR_TS_FND, "When Configure SSL is set to Yes, Truststore Alias and/or Keystore Alias must be provided."},
        {JNDI_SSL_NO_KS_FOR_KEY, "Keystore Alias must be specified if Key Alias is specified."},
        {JNDI_SSL_NO_KEY_ALIAS_FND, "Key Alias cannot be blank when Keystore Alias is provided."},
        {JNDI_SSL_INVALID_KEY_ALIAS, "Key Alias \"{0}\" not found in the specified Keystore Alias \"{1}\"."},
        {JNDI_SSL_NO_KS_PROP, "JNDI property name for keystore location must be specified."},
        {JNDI_SSL_NO_KS_PWD_PROP, "JNDI property name for keystore password must be specified."},
        {JNDI_SSL_NO_TS_PROP, "JNDI property name for truststore location must be specified."},
        {JNDI_SSL_NO_TS_PWD_PROP, "JNDI property name for truststore password must be specified."},

        {JNDI_SSL_INVALID_KS_ALIAS, "Invalid keystore alias {0}."},
        {JNDI_SSL_INVALID_TS_ALIAS, "Invalid truststore alias {0}."},
    };

}
