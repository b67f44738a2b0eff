/*
 * Stand-in for the Broker client library's BrokerConnectionDescriptor (COM.activesw.api.client),
 * which no public registry serves: the settings a client connects with.
 */
package COM.activesw.api.client;

import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

public class BrokerConnectionDescriptor {

    private boolean automaticReconnect;
    private boolean forcedReconnect;
    private boolean stateShare;
    private boolean connectionShare = true;
    private int connectionShareLimit = -1;
    private boolean priorityOrdering;
    private String sharedEventOrdering = "Publisher";
    private String user;
    private String password;
    private String certFile;
    private String trustStore;
    private KeystoreType keystoreType;
    private TruststoreType truststoreType;
    private String certPassword;
    private boolean sslEncrypted;
    private boolean redeliveryCountEnabled;
    private boolean automaticRedeliveryCount;
    private int keepAliveDuration;
    private int keepAliveMax;
    private int keepAliveRetries;

    /** This stand-in has no encryption of its own: level 0. */
    public static int getSSLEncryptionLevel() {
        return 0;
    }

    public void setAutomaticReconnect(boolean b) { automaticReconnect = b; }
    public boolean getAutomaticReconnect() { return automaticReconnect; }

    public void setForcedReconnect(boolean b) { forcedReconnect = b; }

    public void setStateShare(boolean b) { stateShare = b; }
    public boolean getStateShare() { return stateShare; }

    public void setConnectionShare(boolean b) { connectionShare = b; }
    public boolean getConnectionShare() { return connectionShare; }

    public void setConnectionShareLimit(int limit) { connectionShareLimit = limit; }

    public void setPriorityOrdering(boolean b) { priorityOrdering = b; }

    /** "Publisher" or "None". */
    public void setSharedEventOrdering(String ordering) throws BrokerException {
        if (!"Publisher".equals(ordering) && !"None".equals(ordering)) {
            throw new BrokerException(BrokerException.BAD_ARGUMENT, 0, "Unknown shared event ordering " + ordering);
        }
        sharedEventOrdering = ordering;
    }
    public String getSharedEventOrdering() { return sharedEventOrdering; }

    public void setAuthInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }


    /**
     * Only stores the certificate settings; unlike the real descriptor, nothing here opens the
     * keystore or uses them for a connection.
     */
    public void setSSLCertificate(String certFile, String trustStore, KeystoreType keystoreType,
            TruststoreType truststoreType, String password) {
        this.certFile = certFile;
        this.trustStore = trustStore;
        this.keystoreType = keystoreType;
        this.truststoreType = truststoreType;
        this.certPassword = password;
    }


    public void setSSLEncrypted(boolean b) { sslEncrypted = b; }
    public boolean getSSLEncrypted() { return sslEncrypted; }

    public void setRedeliveryCountEnabled(boolean b) { redeliveryCountEnabled = b; }

    public void setAutomaticRedeliveryCount(boolean b) { automaticRedeliveryCount = b; }

    /**
     * Keep-alive, redelivery and reconnect settings are only stored, with no getter for several of
     * them, whereas the real library applies them when a client connects.
     */
    public void setKeepAlive(int duration, int max, int retries) {
        keepAliveDuration = duration;
        keepAliveMax = max;
        keepAliveRetries = retries;
    }
}
