// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.admin;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

/**
 * Opens JMS administration on a Broker: a Broker admin client with the given identity, plain,
 * with a user and password, or over SSL.
 */
public class WmJMSAdminFactory {

    private static final String APP_NAME = "JMS Admin";

    private WmJMSAdminFactory() {
    }

    public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup)
            throws WmJMSAdminException {
        return open(brokerHost, brokerName, clientId, clientGroup, new BrokerConnectionDescriptor());
    }

    public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
            String userName, String password) throws WmJMSAdminException {
        BrokerConnectionDescriptor bcd = new BrokerConnectionDescriptor();
        bcd.setAuthInfo(userName, password);
        return open(brokerHost, brokerName, clientId, clientGroup, bcd);
    }

    public static WmJMSAdmin create(String brokerHost, String brokerName, String clientId, String clientGroup,
            String sslKeystore, String sslTruststore, boolean sslEncrypted, String userName, String password)
            throws WmJMSAdminException {
        BrokerConnectionDescriptor bcd = new BrokerConnectionDescriptor();
        bcd.setSSLCertificate(sslKeystore, sslTruststore, KeystoreType.PKCS12, TruststoreType.JKS, password);
        bcd.setSSLEncrypted(sslEncrypted);
        return open(brokerHost, brokerName, clientId, clientGroup, bcd);
    }

    private static WmJMSAdmin open(String brokerHost, String brokerName, String clientId, String clientGroup,
            BrokerConnectionDescriptor bcd) throws WmJMSAdminException {
        try {
            return new WmJMSAdmin(new BrokerAdminClient(brokerHost, brokerName, clientId, clientGroup, APP_NAME, bcd));
        } catch (BrokerException e) {
            throw new WmJMSAdminException("Cannot connect to Broker " + brokerName + "@" + brokerHost + ": " + e.getMessage(), e);
        }
    }
}
