package com.wm.app.b2b.broker.sync.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the synchronization of document types with the messaging provider.
 */
public class SyncBundle extends B2BListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {"1", "The Broker's administrative transport is not available."},
        {"2", "The messaging provider connection is not available."},
        {"4", "No administrative client of the messaging provider is available."},
        {"5", "Broker synchronization is not available: no administrative client of the Broker."},
        {"6", "Broker synchronization stopped."},
        {"7", "Document type {0} was updated on the messaging provider."},
        {"13", "The synchronization state could not be removed for document type"},
        {"16", "Not connected to the messaging provider; the document type was not synchronized."},
        {"20", "Document type {0} was created on the messaging provider."},
        {"21", "Document type {0} does not exist."},
        {"22", "{0} is not a document type."},
        {"23", "Document type {0} is not publishable."},
    };
}
