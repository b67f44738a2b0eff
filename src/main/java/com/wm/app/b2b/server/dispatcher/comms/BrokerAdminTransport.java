package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;

/**
 * The transport whose Broker client is an admin client (client group "admin"), used to manage
 * client groups and document types on the Broker.
 */
public class BrokerAdminTransport extends BrokerTransport {

    private final String _id;

    public BrokerAdminTransport(BrokerTransportFactory btf, IData props, String id) throws TransportException {
        super();
        this.btf = btf;
        _id = id;
        createBrokerClient(btf, props, BrokerTransportFactory.TRANSPORT_BROKER_ADMIN);
    }

    public String getId() {
        return _id;
    }

    /** 1 when connected to the Broker, 0 when not. */
    public int getState() {
        return isConnected() ? 1 : 0;
    }
}
