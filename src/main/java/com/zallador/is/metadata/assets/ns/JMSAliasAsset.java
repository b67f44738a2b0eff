package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * A representation of a JMS Provider Settings.
 */
public class JMSAliasAsset extends ConnectionAsset {
    /**
    * The JMS client id that this server uses when publishing JMS messages.
    */
    public static final String CLIENTID = "clientID";

    /**
    * Hostname, IP address or port number of the Integration Server to which you
    * want to connect when using the HTTP protocol for connecting to the
    * Integration Server provider.
    */
    public static final String NWM_BROKERHOST = "nwm_brokerHost";

    /**
     * A list of Integration Server, webMethods Broker, or webMethods
     * Universal Messaging clusters to which the JMS connection must attempt to
     * connect.
     */
    public static final String NWM_BROKERLIST = "nwm_brokerList";

    /**
     * The name of the webMethods Broker, webMethods Universal Messaging server or webMethods Broker cluster
     * hosting the JMS queues or topics that you want this JMS
     * connection alias to access.
     */
    public static final String NWM_BROKERNAME = "nwm_brokerName";

    /**
     * An optional Integration Server client group to assign to JMS
     * clients using this connection if you are connecting to the webMethods
     * Broker or webMethods Universal Messaging.
     */
    public static final String NWM_CLIENTGROUP = "nwm_clientGroup";

    /**
     * Indicates whether this connection needs an encrypted connection to the
     * Integration Server provider.
     */
    public static final String NWM_ENCRYPTED = "nwm_encrypted";

    /**
     * The name of the Keystore file for secure communications with the Integration Server when using this connection.
     */
    public static final String NWM_KEYSTORE = "nwm_keystore";

    /**
     * The type of the file specified by NWM_KEYSTORE.
     */
    public static final String NWM_KEYSTORETYPE = "nwm_keystoreType";

    /**
     * The name of the Truststore file for secure communications with the Integration Server when using this connection.
     */
    public static final String NWM_TRUSTSTORE = "nwm_truststore";

    /**
     * The type of the file specified by NWM_TRUSTSTORE.
     */
    public static final String NWM_TRUSTSTORETYPE = "nwm_truststoreType";

    /**
     * The name to be given to this JMS connection alias.
     */
    public static final String ALIAS_NAME = "aliasName";

    /**
     * These keys are copied into properties and written to the bean; a key not listed here is
     * ignored.
     */
    protected static final String[] FIELD_NAMES = new String[] {
            ALIAS_NAME, CLIENTID, NWM_BROKERHOST, NWM_BROKERLIST, NWM_BROKERNAME, NWM_CLIENTGROUP, NWM_ENCRYPTED,
            NWM_KEYSTORE, NWM_KEYSTORETYPE, NWM_TRUSTSTORE, NWM_TRUSTSTORETYPE};

    /**
     * Sorted, with stringified values, matching the broker asset's layout.
     */
    private final Map<String, String> properties = new TreeMap<String, String>();

    /**
     * Gets the alias data list from the JMS runtime config.
     * @return see above.
     */
    public static IData[] getJMSAliases() {
        final IDataMap jmsData = new IDataMap(JMSSubsystem.getInstance().getRuntimeConfiguration().getAsData());
        // The result can be null if the configuration has no aliasDataList; both createAll and
        // create(String) then yield no assets.
        return jmsData.getAsIDataArray("aliasDataList");
    }

    /**
    * Creates and returns all the JmsAliasAssets configured in the JMS runtime configuration.
    */
    public static Collection<JMSAliasAsset> createAll() {
        Collection<JMSAliasAsset> assets
                = new ArrayList<JMSAliasAsset>();
        final IData[] aliasDataList = getJMSAliases();
        if (aliasDataList == null) {
            return assets;
        }

        // Creates one asset per configured alias, and duplicates are not merged.
        for (IData aliasDatum : aliasDataList) {
            IDataMap adm = new IDataMap(aliasDatum);
            assets.add(JMSAliasAsset.create(adm));
        }

        return assets;
    }

    /**
    * Creates a JMSAliasAsset for the given IData.
    * @param dm An IDataMap with all associated fields returned by a call to
    * {@link #getJMSAliases()}.
    */
    public static JMSAliasAsset create(IDataMap dm) {
        // The alias name serves as both the asset name and its display name.
        String name = dm.getAsString(ALIAS_NAME);
        return new JMSAliasAsset(name, dm);
    }

    /**
     * Creates and returns a JMSAliasAsset for the given name.
     */
    public static JMSAliasAsset create(String aliasName) {
        final IData[] aliasDataList = getJMSAliases();
        if (aliasDataList == null) {
            return null;
        }

        for (IData aliasDatum : aliasDataList) {
            IDataMap adm = new IDataMap(aliasDatum);
            String name = adm.getAsString(ALIAS_NAME);

            // The first alias whose name matches wins. A null aliasName throws
            // NullPointerException.
            if (aliasName.equals(name)) {
                return create(adm);
            }
        }

        // Null means no configured alias has that name.
        return null;
    }

    /**
    * Constructs a JMSAliasAsset for a JMS connection with the given name.
    */
    public JMSAliasAsset(String name, IDataMap dm) {
        super(null, null, null, name, name);

        for (String fieldName : FIELD_NAMES) {
            final Object val = dm.get(fieldName);
            // toString turns the nwm_encrypted flag into text, and absent keys stay null.
            properties.put(fieldName, val == null ? null : val.toString());
        }
    }

    @Override
    public AssetType getType() {
        return AssetType.JMS_ALIAS;
    }

    @Override
    public AssetLocationType getLocation() {
        // JMS aliases carry no location.
        return null; // Not needed.
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.JMS;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        // A bean that is not an IS_Connection throws ClassCastException.
        setBean(beanExtr, (IS_Connection) bean);
    }

    @Override
    public void setBean(BeanExtraction beanExtr, IS_Connection connBean) throws BeanExtractionException {
        // The superclass fills the common slots first, and the alias settings are added after it.
        super.setBean(beanExtr, connBean);
        setSlots(beanExtr, connBean, properties);
    }
}
