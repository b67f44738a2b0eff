package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message bundle of the server's core facilities (certificates 9, core services 62, transaction
 * jobs 63, web service security 88), keyed "facility.number" like B2BServMsgBundle. The ".9998"
 * entry of a facility holds an exception text, its ".9999" entry generic text.
 */
public class B2BCoreMsgBundle extends ListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {"9.14", "The certificate is already mapped to user {0} for this usage."},
        {"9.15", "The certificate is already mapped to another user: {0}."},
        {"9.16", "No connection to the ISInternal database is available for certificate mappings."},
        {"9.9998", "Exception --> {0}"},
        {"9.9999", "{0}"},

        {"62.43", "The JSON schema cannot be created for the document type {0}."},
        {"62.9998", "Exception --> {0}"},
        {"62.9999", "{0}"},

        {"63.73", "The transaction job store has no JDBC connection pool."},
        {"63.9998", "Exception --> {0}"},
        {"63.9999", "{0}"},

        {"88.114", "The certificate chain could not be verified or is not trusted."},
        {"88.119", "The trusted certificates could not be loaded: {0}"},
        {"88.212", "Keystores held in a hardware security module cannot be used for this HTTPS endpoint."},
        {"88.9998", "Exception --> {0}"},
        {"88.9999", "{0}"},
    };
}
