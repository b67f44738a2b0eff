/*
 * Models an endpoint alias as a name, an alias type, one transport settings object, and optional
 * message, addressing and reliable-messaging sections. The TransportInfo subclasses and
 * MessageInfo read their settings by key from the Values map each holds, with defaults for a few
 * JMS keys. getValues flattens an endpoint into one map, writing enums by name and each section's
 * map under a fixed key. create rebuilds an endpoint from such a map, picking the transport
 * subclass through TransportInfo.create. Null sections are left out when writing and come back
 * null when reading.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.Map;

/**
 * An endpoint alias: a named set of transport, message and addressing settings that the ports
 * of web service descriptors refer to.
 */
public class WSEndpoint
{
    /** Who uses an alias. */
    public enum WSEndpointAliasType
    {
        PROVIDER, CONSUMER, MESSAGE_ADDRESSING
    }

    /**
     * Shorthands for the enum constants, so callers can write WSEndpoint.PROVIDER instead of going
     * through WSEndpointAliasType.
     */
    public static final WSEndpointAliasType PROVIDER = WSEndpointAliasType.PROVIDER;
    public static final WSEndpointAliasType CONSUMER = WSEndpointAliasType.CONSUMER;
    public static final WSEndpointAliasType MESSAGE_ADDRESSING = WSEndpointAliasType.MESSAGE_ADDRESSING;

    /** The transport settings of an alias. */
    public static class TransportInfo
    {
        public enum TransportType
        {
            HTTP, HTTPS, JMS
        }

        /**
         * Shared with the subclasses, whose getters read their keys from it. A null map passed in
         * is replaced by an empty one.
         */
        protected final Values values;
        private final TransportType transportType;

        public TransportInfo(TransportType transportType, Values values)
        {
            this.transportType = transportType;
            this.values = values == null ? new Values() : values;
        }

        public TransportType getTransportType()
        {
            return transportType;
        }

        public boolean isTransportTypeHTTP()
        {
            return transportType == TransportType.HTTP;
        }

        public boolean isTransportTypeHTTPS()
        {
            return transportType == TransportType.HTTPS;
        }

        public boolean isTransportTypeJMS()
        {
            return transportType == TransportType.JMS;
        }

        public Values getValues()
        {
            return values;
        }

        /** The settings of a transport type read from values. */
        public static TransportInfo create(TransportType type, Values values)
        {
            // type must not be null, because a switch on a null enum throws NullPointerException.
            // HTTPS and JMS get their own subclasses. The one remaining value, HTTP, gets an
            // HTTPTransportInfo with its type set to HTTP.
            switch (type) {
                case HTTPS: return new HTTPSTransportInfo(values);
                case JMS: return new JMSEndpointInfo(values);
                default: return new HTTPTransportInfo(TransportType.HTTP, values);
            }
        }
    }

    /** HTTP settings: host and port the service is published at, or a proxy. */
    public static class HTTPTransportInfo extends TransportInfo
    {
        public HTTPTransportInfo(TransportType type, Values values)
        {
            super(type, values);
        }

        public String getHost()
        {
            return values.getString("host");
        }

        public String getPort()
        {
            return values.getString("port");
        }

        public String getProxyAlias()
        {
            return values.getString("proxyAlias");
        }

        public String getUser()
        {
            return values.getString("user");
        }
    }

    /** HTTPS settings: the keys of the server or client side besides the HTTP settings. */
    public static class HTTPSTransportInfo extends HTTPTransportInfo
    {
        /**
         * Fixes the type to HTTPS. Because this class extends HTTPTransportInfo, host, port, proxy
         * alias and user are read from the same map as the key aliases.
         */
        public HTTPSTransportInfo(Values values)
        {
            super(TransportType.HTTPS, values);
        }

        public String getKeyStoreAlias()
        {
            return values.getString("keyStoreAlias");
        }

        public String getPrivateKeyAlias()
        {
            return values.getString("privateKeyAlias");
        }

        public String getTrustStoreAlias()
        {
            return values.getString("trustStoreAlias");
        }
    }

    /** JMS settings: connection, destination, JNDI lookup and the trigger that listens. */
    public static class JMSEndpointInfo extends TransportInfo
    {
        public JMSEndpointInfo(Values values)
        {
            super(TransportType.JMS, values);
        }

        public String getConnectionAliasName()
        {
            return values.getString("connectionAliasName");
        }

        public String getDestinationName()
        {
            return values.getString("destinationName");
        }

        /** "QUEUE" or "TOPIC". */
        public String getDestinationType()
        {
            // A missing destinationType is reported as QUEUE. Any stored string is returned as it
            // is, without a check that it is QUEUE or TOPIC.
            String s = values.getString("destinationType");
            return s == null ? "QUEUE" : s;
        }

        public String getJndiConnectionFactoryName()
        {
            return values.getString("jndiConnectionFactoryName");
        }

        public String getJndiInitialContextFactory()
        {
            return values.getString("jndiInitialContextFactory");
        }

        public String getJndiProviderURL()
        {
            return values.getString("jndiProviderURL");
        }

        public String getJmsTriggerName()
        {
            return values.getString("jmsTriggerName");
        }

        public void setJmsTriggerName(String name)
        {
            values.put("jmsTriggerName", name);
        }

        /** The settings of the JMS trigger that listens for this endpoint, kept with the alias. */
        public void setEndpointTriggerData(IData triggerData)
        {
            // Kept under jmsTriggerData in the same map as the other JMS settings. It is therefore
            // part of the transportInfo map that getValues of the endpoint writes out.
            values.put("jmsTriggerData", triggerData);
        }

        public String getDeliveryMode()
        {
            return values.getString("deliveryMode");
        }

        public String getPriority()
        {
            return values.getString("priority");
        }

        public String getReplyToName()
        {
            return values.getString("replyToName");
        }

        public String getReplyToType()
        {
            return values.getString("replyToType");
        }

        public String getTimeToLive()
        {
            return values.getString("timeToLive");
        }

        /**
         * The defaults differ when these keys are absent: the connection factory name is included,
         * but the JNDI parameters are not.
         */
        public boolean isIncludeConnFactoryName()
        {
            return values.getBoolean("includeConnFactoryName", true);
        }

        public boolean isIncludeJNDIParams()
        {
            return values.getBoolean("includeJNDIParams", false);
        }
    }

    /** Message settings (for example WS-Security) of an alias. */
    public static class MessageInfo
    {
        private final Values values;

        public MessageInfo(Values values)
        {
            this.values = values == null ? new Values() : values;
        }

        public Values getValues()
        {
            return values;
        }

        public boolean isEmpty()
        {
            return values.isEmpty();
        }

        /** The truststore that signed messages of the alias are checked against. */
        public String getTrustStoreAlias()
        {
            return values.getString("trustStoreAlias");
        }
    }

    /** WS-Addressing settings: the addresses responses and faults go to. */
    public static class MessageAddressingProperties
    {
        private final Values values;
        private final WSEndpointAliasType aliasType;
        /**
         * Starts empty and is kept only in this object, not in values. getValues of the endpoint
         * therefore does not write it, and create gives a new, empty map.
         */
        private final Map<String, Object> responseToMap = new HashMap<String, Object>();

        public MessageAddressingProperties(IData data, WSEndpointAliasType aliasType)
        {
            // The IData is turned into Values through Values.use, and a null data gives an empty
            // map.
            this.values = data == null ? new Values() : Values.use(data);
            this.aliasType = aliasType;
        }

        public Values getValues()
        {
            return values;
        }

        public WSEndpointAliasType getAliasType()
        {
            return aliasType;
        }

        /** Response endpoints by address. */
        public Map<String, Object> getResponseToMap()
        {
            return responseToMap;
        }
    }

    private final String alias;
    private String description;
    private final WSEndpointAliasType type;
    private final TransportInfo transportInfo;
    private final MessageInfo messageInfo;
    private final MessageAddressingProperties messageAddressingProperties;
    private final ReliableMessagingConfiguration reliableMessagingConfiguration;
    private String executeACL;

    public WSEndpoint(String alias, String description, WSEndpointAliasType type, TransportInfo transportInfo, MessageInfo messageInfo,
            MessageAddressingProperties messageAddressingProperties, ReliableMessagingConfiguration rmConfig, String executeACL)
    {
        this.alias = alias;
        this.description = description;
        this.type = type;
        this.transportInfo = transportInfo;
        this.messageInfo = messageInfo;
        this.messageAddressingProperties = messageAddressingProperties;
        this.reliableMessagingConfiguration = rmConfig;
        this.executeACL = executeACL;
    }

    /** An endpoint as getValues wrote it. */
    public static WSEndpoint create(Values v)
    {
        // Both enum names must be present and spelled exactly as name() writes them. A missing key
        // makes valueOf throw NullPointerException and an unknown name throws
        // IllegalArgumentException, so a malformed map fails here instead of yielding defaults.
        WSEndpointAliasType type = WSEndpointAliasType.valueOf(v.getString("type"));
        TransportInfo.TransportType tt = TransportInfo.TransportType.valueOf(v.getString("transportType"));
        Values mi = v.getValues("messageInfo");
        Values ma = v.getValues("messageAddressing");
        Values rm = v.getValues("reliableMessaging");
        // The optional sections are rebuilt only when their keys exist. The addressing section
        // takes the endpoint's own type as its alias type rather than reading one. A missing
        // transportInfo map still yields a TransportInfo, backed by an empty map.
        return new WSEndpoint(v.getString("alias"), v.getString("description"), type, TransportInfo.create(tt, v.getValues("transportInfo")),
                mi == null ? null : new MessageInfo(mi), ma == null ? null : new MessageAddressingProperties(ma, type),
                rm == null ? null : new ReliableMessagingConfiguration(rm), v.getString("executeACL"));
    }

    public Values getValues()
    {
        // Builds a new map on each call. alias is written even when null, while description and
        // executeACL are left out when null. type and transportInfo are dereferenced, so an
        // endpoint built with either one null cannot be written.
        Values v = new Values();
        v.put("alias", alias);
        if (description != null) v.put("description", description);
        v.put("type", type.name());
        // The transport type is written apart from its settings because create needs it to choose
        // the TransportInfo subclass before it reads them.
        v.put("transportType", transportInfo.getTransportType().name());
        v.put("transportInfo", transportInfo.getValues());
        if (messageInfo != null) v.put("messageInfo", messageInfo.getValues());
        if (messageAddressingProperties != null) v.put("messageAddressing", messageAddressingProperties.getValues());
        if (reliableMessagingConfiguration != null) v.put("reliableMessaging", reliableMessagingConfiguration.getValues());
        if (executeACL != null) v.put("executeACL", executeACL);
        return v;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getDescription()
    {
        return description;
    }

    public WSEndpointAliasType getEndpointType()
    {
        return type;
    }

    public TransportInfo getTransportInfo()
    {
        return transportInfo;
    }

    public JMSEndpointInfo getJMSEndpointInfo()
    {
        // Null for HTTP and HTTPS endpoints; a transport is returned only when it is a
        // JMSEndpointInfo.
        return transportInfo instanceof JMSEndpointInfo ? (JMSEndpointInfo) transportInfo : null;
    }

    public MessageInfo getMessageInfo()
    {
        return messageInfo;
    }

    public MessageAddressingProperties getMessageAddressingProperties()
    {
        return messageAddressingProperties;
    }

    public ReliableMessagingConfiguration getReliableMessagingConfiguration()
    {
        return reliableMessagingConfiguration;
    }

    public String getExecuteACL()
    {
        return executeACL;
    }
}
