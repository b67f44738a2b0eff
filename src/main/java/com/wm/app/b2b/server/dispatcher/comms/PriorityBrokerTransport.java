/*
 * A Broker transport whose client is created as the priority-message client type, tagged with an
 * id from its creator.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;

/**
 * The transport of the Broker client that receives priority messages.
 */
public class PriorityBrokerTransport extends BrokerTransport {

    private final String _id;

    public PriorityBrokerTransport(BrokerTransportFactory btf, IData props, String id) throws TransportException {
        super();
        // Assigned before createBrokerClient runs, so the factory field is already set while the
        // client is made.
        this.btf = btf;
        _id = id;
        createBrokerClient(btf, props, BrokerTransportFactory.TRANSPORT_BROKER_CLIENT_PRIORITY_MESG);
    }

    public String getId() {
        return _id;
    }
}
