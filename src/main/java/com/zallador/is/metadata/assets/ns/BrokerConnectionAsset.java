package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A representation of the broker connection settings used by IS.
 */
public class BrokerConnectionAsset extends ConnectionAsset {
    /**
    * A broker hostname or IP address.
    */
    public static final String BROKERHOST = "brokerHost";

    /**
    * A broker hub that the server connects to in order to exchange data
    * with webMethods defined triggers.
    */
    public static final String BROKERNAME = "brokerName";

    /**
    * A client group name to this server.
    */
    public static final String CLIENTGROUPNAME = "clientGroupName";

    /**
    * The client authentication.
    */
    public static final String CLIENTAUTH = "clientAuth";

    /**
    * The client prefix that this server uses when publishing documents
    * and RPC requests.
    */
    public static final String CLIENTPREFIX = "CLIENTPREFIX";

    /**
    * The broker user name that this server uses when connecting.
    */
    public static final String BROKERUSER = "brokerUser";

    /**
    * The broker password that this server uses when connecting.
    */
    public static final String BROKERPASSWORD = "brokerPassword";

    /**
    * The name of the keyfile to be used for secure communication with the broker.
    */
    public static final String CERTFILE = "certfile";

    /**
    * The type of the key store at the location specified by CERTFILE.
    */
    public static final String CERTFILETYPE = "certfileType";

    /**
    * The name of the keystore file to be used for secure broker communication.
    */
    public static final String TRUSTSTORE = "truststore";

    /**
    * The type of the key store at the location specified by TRUSTSTORE.
    */
    public static final String TRUSTSTORETYPE = "truststoreType";

    /**
    * The distinguished name (DN) of the subject contained in the server certificate of the broker.
    */
    public static final String DNAME = "dname";

    /**
    * Indicates whether encryption is enabled for the current broker connection.
    */
    public static final String ISENCRYPTED = "isEncrypted";

    /**
    * The password setting of the broker connection.
    */
    public static final String PASSWORD = "password";

    /**
    * Indicates whether IS is connected to the broker.
    */
    public static final String ISCONNECTED = "isConnected";

    /**
     * Order matches the parameter order of getAsMap. The constructors copy exactly these keys into
     * their properties, so a setting left out here never reaches the registry bean.
     */
    private static final String[] FIELD_NAMES = new String[] {
            BROKERHOST, BROKERNAME, BROKERPASSWORD, BROKERUSER, CERTFILE, CERTFILETYPE, CLIENTAUTH, CLIENTGROUPNAME,
            CLIENTPREFIX, DNAME, ISCONNECTED, ISENCRYPTED, TRUSTSTORE, TRUSTSTORETYPE};

    /**
     * A list of names of all the supported broker setting values. This list
     * contains at least {@link #BROKERHOST}.
     * @return see above.
     */
    public static List<String> getFieldNames() {
        // Arrays.asList gives a fixed-size view backed by FIELD_NAMES, so callers cannot add or
        // remove entries.
        return Arrays.asList(FIELD_NAMES);
    }

    /**
     * TreeMap keeps the settings sorted by key, so setSlots sees them in the same order on every
     * run. Values are strings, or null when a setting is absent.
     */
    private final Map<String, String> properties = new TreeMap<String, String>();

    /**
     * Gets an IData with broker settings.
     * @return see above.
     */
    public static IDataMap getBrokerSettings() {
        // The cast assumes the factory registered under this key is a BrokerTransportFactory; any
        // other type throws ClassCastException.
        BrokerTransportFactory transFac = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        boolean isConnected = transFac.isConnected();
        // The connection state and client prefix always come from the live runtime, even when the
        // other values are read from the updated transport properties.
        String clientPrefix = Configurator.getClientPrefix();

        // Pending transport property updates take precedence over the factory's current values, so
        // the result reflects the newest configuration.
        if (Configurator.isTransportPropsUpdated()) {
            IDataMap props = new IDataMap(Configurator.getTransportProps());
            // Walks BROKERTRANSPORTFACTORY, then ENDPOINTS, then DEFAULT_ENDPOINT. Any missing
            // level yields a non-IData value, and the method falls through to return null.
            Object defEndPtObj =
                    props.getNested(new Object[] {"BROKERTRANSPORTFACTORY", "ENDPOINTS", "DEFAULT_ENDPOINT"});

            // A default endpoint that is missing or not an IData leads to the null return below.
            // Callers such as createAll and create(String) then dereference that null.
            if (defEndPtObj instanceof IData) {
                IDataMap defEndPtMap = new IDataMap((IData) defEndPtObj);
                // ISENCRYPTED is unboxed with booleanValue(), so a missing flag in the endpoint
                // data throws NullPointerException here.
                return new IDataMap(getAsMap(
                        defEndPtMap.getAsString(BROKERHOST), // Can be null
                        defEndPtMap.getAsString(BROKERNAME), // Can be null, IData can contain null!
                        defEndPtMap.getAsString(BROKERPASSWORD), // Can be null
                        defEndPtMap.getAsString(BROKERUSER), // Can be null
                        defEndPtMap.getAsString(CERTFILE), // Can be null
                        defEndPtMap.getAsString(CERTFILETYPE), // Can be null, IData can contain null!
                        defEndPtMap.getAsString(CLIENTAUTH), // Can be null
                        defEndPtMap.getAsString(CLIENTGROUPNAME), // Can be null, IData can contain null!
                        clientPrefix, // Can be null
                        defEndPtMap.getAsString(DNAME), // Can be null
                        isConnected,
                        defEndPtMap.getAsBoolean(ISENCRYPTED).booleanValue(),
                        defEndPtMap.getAsString(PASSWORD), // Can be null
                        defEndPtMap.getAsString(TRUSTSTORE), // Can be null
                        defEndPtMap.getAsString(TRUSTSTORETYPE))); // Can be null
            }
        } else {
            return new IDataMap(getAsMap(
                    transFac.getBrokerHost(),
                    transFac.getBrokerName(),
                    transFac.getBrokerPassword(),
                    transFac.getBrokerUser(),
                    transFac.getCertfile(),
                    transFac.getCertfileType(),
                    transFac.getClientAuth(),
                    transFac.getClientGroup(),
                    clientPrefix,
                    transFac.getDname(),
                    isConnected,
                    transFac.isEncrypted(),
                    transFac.getPassword(),
                    transFac.getTruststore(),
                    transFac.getTruststoreType()));
        }

        // Reached only when the transport properties were updated but hold no usable default
        // endpoint.
        return null;
    }

    /**
     * Gets a map with broker settings.
     * @see #getFieldNames()
     * @return see above.
     */
    public static Map<String, String> getAsMap(String brokerHost,
            String brokerName,
            String brokerPassword,
            String brokerUser,
            String certfile,
            String certfileType,
            String clientAuth,
            String clientGroupName,
            String clientPrefix,
            String dname,
            boolean isConnected,
            boolean isEncrypted,
            String password,
            String truststore,
            String truststoreType) {
        // Raw map: the boolean settings are stored as Boolean values.
        Map map = new TreeMap();
        // Null values are stored as well, so the map always holds all fifteen keys, including
        // PASSWORD, which is not in FIELD_NAMES.
        map.put(BROKERHOST, brokerHost);
        map.put(BROKERNAME, brokerName);
        map.put(BROKERPASSWORD, brokerPassword);
        map.put(BROKERUSER, brokerUser);
        map.put(CERTFILE, certfile);
        map.put(CERTFILETYPE, certfileType);
        map.put(CLIENTAUTH, clientAuth);
        map.put(CLIENTGROUPNAME, clientGroupName);
        map.put(CLIENTPREFIX, clientPrefix);
        map.put(DNAME, dname);
        // The two flags are autoboxed to Boolean, which is why the map is raw even though the
        // return type declares String values.
        map.put(ISCONNECTED, isConnected);
        map.put(ISENCRYPTED, isEncrypted);
        map.put(PASSWORD, password);
        map.put(TRUSTSTORE, truststore);
        map.put(TRUSTSTORETYPE, truststoreType);

        return map;
    }

    /**
    * Creates and returns the BrokerConnectionAsset for the current broker settings.
    */
    public static Collection<BrokerConnectionAsset> createAll() {
        // There is only one broker connection, so the collection holds at most this single asset.
        Collection<BrokerConnectionAsset> assets
                = new ArrayList<BrokerConnectionAsset>();
        IDataMap bs = getBrokerSettings();
        assets.add(BrokerConnectionAsset.create(bs));
        return assets;
    }

    /**
    * Creates a BrokerConnectionAsset for the given settings.
    * @param dm An IDataMap with all associated fields returned by a call to
    * {@link #getBrokerSettings()}.
    */
    public static BrokerConnectionAsset create(IDataMap dm) {
        // The broker name serves as both name and display name; it may be null if the settings
        // lack it.
        String name = dm.getAsString(BROKERNAME);
        return new BrokerConnectionAsset(name, dm);
    }

    /**
     * Creates and returns a BrokerConnectionAsset if the given name matches
     * the name of the currently configured broker connection.
     */
    public static BrokerConnectionAsset create(String brokerName) {
        IDataMap bs = getBrokerSettings();
        // A null result from getBrokerSettings makes this line throw. A null name never matches,
        // since equals(null) is false.
        String name = bs.getAsString(BROKERNAME);

        // A null brokerName throws NullPointerException. A name that does not match gives null
        // rather than an asset.
        return brokerName.equals(name) ? new BrokerConnectionAsset(name, bs) : null;
    }

    /**
    * Constructs a BrokerConnectionAsset with the given name and settings.
    */
    public BrokerConnectionAsset(String name, IDataMap dm) {
        // Only the name is passed to the superclass; the broker-specific values go into properties
        // below.
        super(null, null, null, name, name);

        for (String fieldName : FIELD_NAMES) {
            final Object val = dm.get(fieldName);
            // Values are stringified, so the Boolean flags become "true" or "false". Absent keys
            // are kept as null.
            properties.put(fieldName, val == null ? null : val.toString());
        }
    }

    @Override
    public AssetType getType() {
        return AssetType.BROKER_CONNECTION;
    }

    @Override
    public AssetLocationType getLocation() {
        // The broker connection has no asset location.
        return null; // Not needed.
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.BROKER;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        // Narrows to the connection overload; a bean of any other type throws ClassCastException.
        setBean(beanExtr, (IS_Connection) bean);
    }

    /** Sets the properties of the registry bean instance corresponding to
    * this connection.
    */
    @Override
    public void setBean(BeanExtraction beanExtr, IS_Connection connBean) throws BeanExtractionException {
        // Do this in 2 steps: First from prepared asset properties
        super.setBean(beanExtr, connBean);
        // ...and then the collected broker settings.
        setSlots(beanExtr, connBean, properties);
    }
}
