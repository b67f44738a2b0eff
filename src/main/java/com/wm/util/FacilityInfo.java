package com.wm.util;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * What the server knows of a log facility: the bundle that holds the texts of its messages and
 * the product id that names it in message ids such as [ISS.0012.0071E]. Facilities whose texts
 * live in a bundle of their own are found through that bundle's getFacility(); all others keep
 * their texts, keyed "facility.number", in the server's message bundle.
 */
public class FacilityInfo {

    /** The server's message bundle, keyed "facility.number". */
    public static final String DEFAULT_BUNDLE = "com.wm.resources.B2BServMsgBundle";

    /** The bundle of the core facilities, keyed the same way. */
    public static final String CORE_BUNDLE = "com.wm.resources.B2BCoreMsgBundle";

    /** The bundles that number their messages within a facility of their own. */
    static final String[] FACILITY_BUNDLES = {
        "com.wm.app.b2b.server.ldap.resources.LDAPBundle",
        "com.zallador.is.resources.OIDCResourceBundle",
        "com.wm.app.b2b.server.resources.EmailMessageBundle",
        "com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle",
        "com.wm.app.b2b.services.resources.ServiceAllExceptionBundle",
        "com.wm.app.b2b.server.resources.AccessExceptionBundle",
        "com.wm.app.b2b.server.resources.DispatchExceptionBundle",
        "com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle",
        "com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle",
        "com.wm.app.b2b.server.digital.event.services.resources.DigitalEventMessageBundle",
        "com.wm.app.b2b.server.util.data.ehcache.resources.EhcacheDataMessageBundle",
        "com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle",
        "com.zallador.is.resources.HTTPInterceptBundle",
        "com.wm.app.b2b.server.accountlocking.resources.AccountLockingMsgBundle",
        "com.wm.app.b2b.server.grpc.resources.GRPCExceptionMsgBundle",
        "com.wm.app.b2b.server.jms.resources.JMSBundle",
        "com.wm.app.b2b.server.jndi.resources.JNDIBundle",
        "com.wm.app.b2b.server.resources.CommonMessagingBundle",
        "com.wm.app.b2b.server.resources.EnhancedMessagingBundle",
        "com.wm.app.b2b.server.resources.MessagingBundle",
        "com.wm.app.b2b.server.resources.StreamProcessingBundle",
        "com.wm.app.b2b.server.resources.StreamingBundle",
        "com.wm.resources.AutoDeployMsgBundle",
        "com.wm.resources.JsonApiMsgBundle",
        "com.wm.resources.RESTMsgBundle",
        "com.wm.resources.WebSocketListenerMsgBundle",
        "com.zallador.is.json.resources.JSONValidatorBundle",
        "com.wm.app.b2b.server.scheduler.resources.SchedBundle",
        "com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle",
    };

    /** Bundles that, like the server's, key their texts "facility.number": facility, bundle. */
    static final Object[][] KEYED_BUNDLES = {
        {16, "com.wm.resources.CacheMsgBundle"},
        {17, "com.wm.resources.CacheMsgBundle"},
    };

    private static Map<Integer, FacilityInfo> table;

    private final int facility;
    private final String bundleName;
    private final String productId;

    /**
     * An instance that stands for the table of all facilities; see {@link #get(int)}.
     */
    public FacilityInfo() {
        this(-1, DEFAULT_BUNDLE, "ISS");
    }

    FacilityInfo(int facility, String bundleName, String productId) {
        this.facility = facility;
        this.bundleName = bundleName;
        this.productId = productId;
    }

    /**
     * The facility of this number; a facility without a bundle of its own uses the server's
     * message bundle. Null for a negative number.
     */
    public static FacilityInfo lookup(int facility) {
        if (facility < 0) {
            return null;
        }
        FacilityInfo fi = getTable().get(facility);
        return fi != null ? fi : new FacilityInfo(facility, DEFAULT_BUNDLE, "ISS");
    }

    public FacilityInfo get(int facility) {
        return lookup(facility);
    }

    private static synchronized Map<Integer, FacilityInfo> getTable() {
        if (table == null) {
            Map<Integer, FacilityInfo> t = new HashMap<>();
            // a bundle that asks for its own facility while the table is built gets the default
            table = t;
            for (Object[] k : KEYED_BUNDLES) {
                t.put((Integer) k[0], new FacilityInfo((Integer) k[0], (String) k[1], "ISS"));
            }
            for (String name : FACILITY_BUNDLES) {
                try {
                    ResourceBundle b = ResourceBundle.getBundle(name);
                    if (b instanceof B2BListResourceBundle) {
                        B2BListResourceBundle lb = (B2BListResourceBundle) b;
                        if (lb.getFacility() > 0) {
                            String component = lb.getProdComponent();
                            String id = component.startsWith("IS") ? component : "IS" + component;
                            t.putIfAbsent(lb.getFacility(), new FacilityInfo(lb.getFacility(), name, id));
                        }
                    }
                } catch (MissingResourceException | LinkageError e) {
                    // a bundle that is not in this build leaves its facility to the default bundle
                }
            }
        }
        return table;
    }

    public int getFacility() {
        return facility;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The bundle that holds the text of message number msg of this facility: the facility's own
     * bundle when it has the message, else the core bundle when that has it, else the server's
     * message bundle.
     */
    public String getBundleName(int msg) {
        if (!DEFAULT_BUNDLE.equals(bundleName)) {
            try {
                ResourceBundle b = ResourceBundle.getBundle(bundleName);
                if (b instanceof B2BListResourceBundle && ((B2BListResourceBundle) b).findText(Integer.toString(msg)) != null) {
                    return bundleName;
                }
                if (!(b instanceof B2BListResourceBundle) && b.containsKey(facility + "." + msg)) {
                    return bundleName;
                }
            } catch (MissingResourceException e) {
                // fall back to the default bundles
            }
        }
        try {
            if (!ResourceBundle.getBundle(DEFAULT_BUNDLE).containsKey(facility + "." + msg)
                    && ResourceBundle.getBundle(CORE_BUNDLE).containsKey(facility + "." + msg)) {
                return CORE_BUNDLE;
            }
        } catch (MissingResourceException e) {
            // keep the server's message bundle
        }
        return DEFAULT_BUNDLE;
    }
}
