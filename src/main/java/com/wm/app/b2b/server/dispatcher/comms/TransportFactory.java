package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * TransportFactory is the abstract class that provides
 *  methods for creating, registering, and removing transport
 *  objects. This factory class only needs to provide one
 *  ungoing and incoming transport. If the subclass utilizes
 *  many different endpoints and clients then those features
 *  can be added to the subclass as needed.
 * 
 * @see CommsFactory
 * @see BaseTransport
 * @see Transport
 */
public abstract class TransportFactory {

    /**
     * Constructor for the TransportFactory.
     */
    public TransportFactory() {
        // nothing to do
    }

    /**
     * transportRegistry where all of the connections are registered
     */
    protected Hashtable _transportRegistry = new Hashtable(5);

    /**
     * Returns the transport that has been registered and
     * is stored with the given id. The id of the transport should
     * be used when communicating back to the client who sent
     * this message.
     * 
     * @param id the id of the transport
     * 
     * @return null if no Transport is found using the given id
     * 
     * @see Transport
     */
    public BaseTransport getTransport(String id) {
        // A Hashtable rejects a null key, so getTransport(null) throws rather than returning null.
        BaseTransport bt = (BaseTransport) _transportRegistry.get(id);
        return bt;
    }

    /**
     * gets an array of all transports that have been registered and
     * are stored in the factory's registry.
     * 
     * @return empty array if no Transports have been registered
     * 
     * @see Transport
     */
    public BaseTransport[] getAllTransports() {
        Collection c = _transportRegistry.values();
        BaseTransport[] bt = new BaseTransport[c.size()];
        // Values come back in Hashtable order; callers should not rely on registration order.
        return (BaseTransport[]) c.toArray(bt);
    }

    /**
     * used to remove a transport from the registry. This method
     * does not control any of the actions the transport takes on it,
     * but it deletes the transport object from any further uses.
     * 
     * @param id id of the transport that should be removed
     */
    public void removeTransport(String id) {
        // Removing an unknown id does nothing. The transport is not disconnected here.
        _transportRegistry.remove(id);
    }

    /**
     * start the factory. If the start is called the factory
     * and all of its endpoints and clients should be connected again.
     * 
     * @exception TransportException thrown if factory could not reconnect
     */
    public void start() throws TransportException {
    }

    /**
     * shutdown the factory. If shutdown is called the factory
     * disconnects all of its registered transports.
     * 
     * @exception TransportException thrown if factory could not disconnect correctly
     */
    public void shutdown() throws TransportException {
        BaseTransport bt;
        // The Hashtable enumeration is read directly, so transports added or removed during
        // shutdown may or may not be seen.
        Enumeration e = _transportRegistry.elements();

        while (e.hasMoreElements()) {
            // A failed disconnect is logged and the loop goes on, so one transport cannot block
            // the others; this method never throws from disconnect.
            try {
                bt = (BaseTransport) e.nextElement();
                bt.disconnect();
            } catch (TransportException tpe) {
                // log the message
                JournalLogger.logError(6, 99, tpe.getLocalizedMessage());
            }
        }
    }

    /**
     * Creation methods to create the transport object.
     * This essentially creates the one outgoing and one incoming
     * transport objects. The maps contain the properties for configuring
     * the Transport objects.
     * 
     * @param id - id of the transport that is eventually registered in the factory's registry
     * @param cfgMap - the configuration properties used for this client instance
     * 
     * @return Transport the newly created transport that is registered in factory's registry
     * 
     * @exception TransportException constructing the transport based on its provided properties
     */
    public abstract BaseTransport createTransport(String id, IData cfgMap) throws TransportException;
}
