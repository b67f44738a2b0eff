package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerClient;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;

import java.util.Locale;

/**
 * A transport through a Broker client: besides publishing it manages the client's
 * subscriptions.
 */
public abstract class BrokerBaseTransport extends BaseTransport {

    public abstract BrokerClient getBrokerClient();

    public abstract void createSubscription(NSName pubRecordName, Filter filter) throws TransportException, InvalidDocumentException;

    public abstract void cancelSubscription(NSName eventName, Filter filter) throws TransportException, InvalidDocumentException;

    public abstract void cancelAllSubscriptions() throws TransportException;

    /** The names of the document types that the client subscribes to. */
    public abstract String[] getSubscriptionsEventType() throws TransportException;

    /** The locale in which the Broker compares strings in filters. */
    public abstract Locale getBrokerCollationLocale();
}
