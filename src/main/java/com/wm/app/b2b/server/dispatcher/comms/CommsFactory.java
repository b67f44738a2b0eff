package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.JournalLogger;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/** 
 * The CommsFactory is the entry point for the dispatcher's communication package
 */
public class CommsFactory {

    /**
     * Constructor for the CommsFactory class.
     */
    public CommsFactory() {
        // nothing to do
    }

    /**
     * the factory registry.
     */
    private static HashMap _factoryRegistry = new HashMap(5);

    /**
     * Property for specifing the factory type.
     */
    public static final String KEY_FACTORY_TYPE = "FactoryType";

    /**
     * Property for specifing the transport type.
     */
    public static final String KEY_TRANSPORT_TYPE = "TransportType";

    /**
     * Captured once when the class loads, so a later change to the JVM default locale is not seen
     * by getLocale().
     */
    private static Locale _locale = Locale.getDefault();


    /**
     * Get the current Locale
     *
     * @return the Locale used in diagnostics produced by th is package.
     */
    public static Locale getLocale() {
        return _locale;
    }

    /**
     * This method is use to register the instance of a transport factory
     * by factory type. For example, if a transport factory is needed to
     * be registered for us8 protocol, then the factory type can be "us8".
     * The receiving/sending implmentation/instance then registers the
     * factory that is used for that protocol.
     * 
     * @param factoryType - name of the factory (example: "us8"); if null, nothing is registered
     * @param transFactory  - instance of a TransportFactory to be registered; if null, nothing is registered
     */
    public static void registerTransportFactory(String factoryType, TransportFactory transFactory) {
        if (factoryType != null && transFactory != null) {
            // A second registration under the same type replaces the earlier factory without
            // shutting it down.
            _factoryRegistry.put(factoryType, transFactory);
        }
    }

    /**
     * Given a factory ID, the registered TransportFactory instance is 
     * retrieved from the registry.
     * 
     * @param factoryType - TransportFactory type id
     * 
     * @return the TransportFactory registered under this type, if no factory found, null is returned
     */
    public static TransportFactory getFactory(String factoryType) {
        return ((TransportFactory) _factoryRegistry.get(factoryType));
    }

    /**
     * Get all factories that are registered
     * 
     * @return array of all TransportFactories that are registered in the system
     */
    public static TransportFactory[] getAllFactories() {
        Collection c = _factoryRegistry.values();
        TransportFactory[] bt = new TransportFactory[c.size()];
        // The array is sized to the registry, so an empty registry gives an empty array, never
        // null.
        return (TransportFactory[]) c.toArray(bt);
    }

    /**
     * This method retrieves multiple Transport object created by a certain factory.
     * 
     * @param factoryType - Transport factory id, used to obtain a certain factory
     * 
     * @return an array of the Transport objects created by this factory
     * 
     * @see Transport
     */
    public static BaseTransport[] getTransports(String factoryType) {
        if (factoryType == null) {
            return null;
        }

        // An unregistered factoryType yields null here, and null is then returned.
        TransportFactory tf = (TransportFactory) _factoryRegistry.get(factoryType);
        if (tf == null) {
            return null;
        }

        BaseTransport[] bt = tf.getAllTransports();
        return bt;
    }

    /**
     * Retrieves a Transport object that has been created by a certain Factory
     * 
     * @param factoryType - name of the TransportFactory (see registerTransportFactory method)
     * @param id - id of the Transport object that is being retrieved
     * 
     * @return null if no Transport can be found by the ID supplied, else a Transport is returned
     */
    public static BaseTransport getTransport(String factoryType, String id) {
        if (factoryType == null) {
            return null;
        }

        // As in getTransports, an unknown factoryType gives a null return.
        TransportFactory tf = (TransportFactory) _factoryRegistry.get(factoryType);
        if (tf == null) {
            return null;
        }

        BaseTransport bt = tf.getTransport(id);
        return bt;
    }

    /**
     * shutdown all transports and transports factories that have
     * been registered
     * 
     * @exception TransportException thrown if any of the transports fail during shutdown
     */
    public static void shutdown() throws TransportException {
        TransportFactory tf;

        Set keys = _factoryRegistry.keySet();
        Iterator it = keys.iterator();
        // The first factory whose shutdown throws ends the loop, so factories after it in HashMap
        // order are not shut down.
        while (it.hasNext()) {
            tf = (TransportFactory) _factoryRegistry.get(it.next());
            tf.shutdown();
        }
    }

    /**
     * start all factories. This calls the factory start() method, but should
     * not attempt to reconnect it's associated transports. A transport should
     * be started by factories that utilize only one connection.
     * 
     * @exception TransportException thrown if a factory in the registry fail during start
     */
    public static void start() throws TransportException {
        TransportFactory tf;

        Set keys = _factoryRegistry.keySet();
        Iterator it = keys.iterator();
        // A failing start stops the loop; the factories left over in iteration order stay
        // unstarted.
        while (it.hasNext()) {
            tf = (TransportFactory) _factoryRegistry.get(it.next());
            tf.start();
        }
    }

    /**
     * shutdown only a specific transport factory and all associated 
     * transport objects
     * 
     * @exception TransportException thrown if any of the transports fail during shutdown
     */
    public static void shutdown(String factoryType) throws TransportException {
        TransportFactory tf = (TransportFactory) _factoryRegistry.get(factoryType);
        if (tf != null) {
            tf.shutdown();
        }

    }

    /**
     * reconnect a specific transport factory with the supplied properties
     * 
     * @exception TransportException thrown if any of the specified transports cannot be constructed
     */
    public static void reconnect(String factoryType, IData props) throws TransportException {
        TransportFactory tf = null;
        if (factoryType != null) {
            // An unregistered type, like a null one, leaves nothing to reconnect.
            tf = (TransportFactory) _factoryRegistry.get(factoryType);
            if (tf == null) {
                return;
            }

            BaseTransport[] bt = tf.getAllTransports();
            for (int i = 0; i < bt.length; i++) {
                // Each transport receives its own factory and the same props, and the first
                // failure leaves the rest unreconnected.
                bt[i].reconnect(tf, props);
            }
        }
    }

    /**
     * registers a protocol transport factory with the transport registry
     * using the supplied factory name and factory properties
     * 
     * @param factoryName name of the protocol transport factory
     * @param props IData of the factory's properties
     * 
     * @returns TransportFactory the factory constructed based on the props and registered in the registry
     * 
     * @exception TransportException thrown if the factory cannot be constructed
     */
    public static TransportFactory registerFactory(String factoryName, IData props) throws TransportException {
        // get the endpoints
        IDataCursor props_c = props.getCursor();
        IData endPoints = null;
        if (props_c.first("ENDPOINTS")) {
            endPoints = (IData) props_c.getValue();
        }

        // get the factory class
        String facClass = null;
        // If CLASS is absent, facClass stays null and Class.forName throws, which is reported
        // below as a registration failure.
        if (props_c.first("CLASS")) {
            facClass = (String) props_c.getValue();
        }

        // using reflection create the correct factory
        //  pass to the factory the parameters so it can be fully constructed
        TransportFactory tf;
        try {
            // The factory class must have a public constructor that takes a single IData, which
            // receives the ENDPOINTS entry (possibly null).
            MethodHandle mh = MethodHandles.lookup().findConstructor(Class.forName(facClass),
                    MethodType.methodType(void.class, Class.forName("com.wm.data.IData")));

            tf = (TransportFactory) mh.invoke(endPoints);
        } catch (Throwable ce) {
            throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_REGISTER_FACTORY, "", facClass);
        }

        // A null factoryName means the factory is built and returned but never registered.
        registerTransportFactory(factoryName, tf);

        JournalLogger.logDebugPlus(2, 28, 98, factoryName);

        // The cursor is destroyed only on success; the exception path above leaves it open.
        props_c.destroy();

        return tf;
    }

    /**
     * Registers A protocol factory and initializes the clients (listeners) in its transport registry.
     * If the transport factory fails to connect to the server then an exception
     * is thrown.
     * 
     * @param factoryName registry name of the transport factory
     * @param props configuration properties for the entire factory
     * 
     * @exception TransportException thrown if the listeners failed to connect to their backend receivers
     */
    public static void registerFactoryAndInitialize(String factoryName, IData props) throws TransportException {
        // The factory is registered before any transports are created, so a transport failure
        // below leaves the factory in the registry.
        TransportFactory tf = registerFactory(factoryName, props);

        // get the client entries and construct any transports using the supplied values
        IDataCursor propsCr = props.getCursor();
        if (propsCr.first("ENDPOINTS")) {

            IData endPoints = (IData) propsCr.getValue();

            // get the IDataCursor for the endPoints IData.
            // This will have the endPoint entries as key and client IDatas

            IDataCursor endPointsCr = endPoints.getCursor();

            // Every value under ENDPOINTS must be an IData, or the cast below throws
            // ClassCastException.
            while (endPointsCr.next()) {

                // get the endPoint IData
                IData endPoint = (IData) endPointsCr.getValue();

                // for each endPoint, get the client IData's that are registered for it
                //  create and register an transport for each one of the clients.

                IDataCursor endPointCr = endPoint.getCursor();
                if (endPointCr.first("CLIENTS")) {
                    // get the clients IData
                    IData clients = (IData) endPointCr.getValue();
                    IDataCursor clientsCr = clients.getCursor();

                    while (clientsCr.next()) {
                        // Each key under CLIENTS becomes a transport id, and its value becomes
                        // that transport's configuration.
                        tf.createTransport(clientsCr.getKey(), (IData) clientsCr.getValue());
                    }
                }
            }
        }

        // Only the outer cursor is destroyed, and only if every createTransport call succeeded.
        propsCr.destroy();
    }
}
