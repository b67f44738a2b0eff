/*
 * Extends the default alias so that the connection config also carries the alias host under the
 * "bootstrap.servers" key.
 */
package com.wm.app.b2b.server.streaming.admin;

import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;

import java.util.Map;

public class KafkaConnectionAlias extends DefaultConnectionAlias {
    public static final String BOOTSTRAP_SERVERS = "bootstrap.servers";

    public KafkaConnectionAlias(IData document) throws StreamingSubsystemException {
        super(document);
    }

    public Map<String, Object> getConnectionConfig() {
        Map<String, Object> connectionConfig = super.getConnectionConfig();
        // The put runs after the inherited copy, so the host replaces any bootstrap.servers value
        // taken from the other properties.
        connectionConfig.put(BOOTSTRAP_SERVERS, getHost());
        return connectionConfig;
    }
}
