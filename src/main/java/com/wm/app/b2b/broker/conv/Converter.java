package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminClient;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncException;

/**
 * Gives the document type converters the administrative client of the messaging provider.
 */
public class Converter {

    private static final String BUNDLE_NAME = "com.wm.app.b2b.broker.sync.resources.SyncBundle";

    private Converter() {
    }

    /** The synchronizer's admin client; SyncException when none is available. */
    public static BrokerAdminClient getClient() throws SyncException {
        BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
        if (admin == null) {
            throw new SyncException("4", BUNDLE_NAME);
        }
        return admin;
    }
}
