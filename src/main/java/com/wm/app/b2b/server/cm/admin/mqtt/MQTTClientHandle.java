/*
 * Wraps a Paho MqttClient for one MQTT connection alias, opening and closing its connection with
 * options taken from the alias. createConnection builds the client when none is set, using
 * in-memory persistence and a client id that subclasses supply. It then installs the callback and
 * acknowledgement mode and connects. A failed connect clears the client so the next call builds a
 * fresh one. closeConnection tries a graceful disconnect, falls back to a forced one, then closes
 * and clears the client so createConnection can run again.
 */
package com.wm.app.b2b.server.cm.admin.mqtt;

import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.SecureConnectionAlias;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.ValidationsUtil;

import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Holds an MQTT client and its connection for an MQTT connection alias.
 *
 */
public abstract class MQTTClientHandle {

    protected MqttClient _client;
    protected MQTTConnectionAlias _alias;
    /**
     * Handed to the client on every connect; the single-argument constructor uses the alias
     * itself, which compiles only because the alias type is an MqttCallback.
     */
    private MqttCallback _callback;

    protected MQTTClientHandle(MQTTConnectionAlias alias) {
        _alias = alias;
        _callback = alias;
    }

    protected MQTTClientHandle(MQTTConnectionAlias alias, MqttCallback callback) {
        JournalLogger.logDebugPlus(4, 998, 173,
                "Creating MQTTClientHandle for alias " + alias.getName() + ", callback = " + callback);
        _alias = alias;
        _callback = callback;
    }

    /**
     * Gets the client.
     * 
     * @return the _client
     */
    public MqttClient getClient() {
        return _client;
    }

    /**
     * Sets the client.
     * 
     * @param client the client
     */
    public void setClient(MqttClient client) {
        _client = client;
    }

    /**
     * Creates connection.
     * @throws CommonMessagingException on errors.
     */
    public void createConnection() throws CommonMessagingException {
        // Options are rebuilt on every call, so changed alias settings apply to each reconnect
        // even when an existing client is reused.
        MqttConnectOptions conOpt = createConOpt();
        try {
            // An existing client, set through setClient or kept from an earlier successful
            // connect, is reused; only host and client id are fixed when it is created.
            if (_client == null) {
                _client = new MqttClient(_alias.getHost(), getClientId(), new MemoryPersistence());
            }
        } catch (MqttException | IllegalArgumentException e) {
            Server.logError(e);
            throw new CommonMessagingException(e);
        }
        try {
            // Callback and ack mode are set before connect so they are in place once the session
            // starts delivering messages.
            _client.setCallback(_callback);
            _client.setManualAcks(useManualAcks());
            _client.connect(conOpt);
        } catch (MqttException me) {
            // Dropping the client whose connect failed makes the next createConnection build a new
            // one instead of retrying it.
            _client = null;
            throw new CommonMessagingException(me);
        }
    }

    /**
     * 
     * @return client should use manual or automatic (default) acknowledgement
     */
    protected boolean useManualAcks() {
        // Subclasses return true when they acknowledge received messages themselves through the
        // client.
        return false;
    }

    /**
     * Gets client Id.
     * 
     * @return client id.
     */
    protected abstract String getClientId();

    /**
     * Constructs a MqttConnectOptions object based on the alias Auth settings.
     * 
     * @return the MqttConnectOptions object to be used for connecting
     */
    protected MqttConnectOptions createConOpt() {
        MqttConnectOptions conOpt = new MqttConnectOptions();

        conOpt.setCleanSession(_alias.isCleanSessionEnabled());
        conOpt.setConnectionTimeout(_alias.getTimeout());
        conOpt.setKeepAliveInterval(_alias.getKeepAlive());

        // A password is sent only together with a non-empty user name; a password without a user
        // is ignored.
        if (_alias.getUser() != null && _alias.getUser().length() > 0) {
            conOpt.setUserName(_alias.getUser());
            if (_alias.retrievePassword() != null) {
                conOpt.setPassword(_alias.retrievePassword().toCharArray());
            }
        }

        // SSL settings are added only when a truststore alias is set; a keystore alias alone does
        // not enable them.
        if (!ValidationsUtil.isNullOREmpty(_alias.getTrustStoreAlias())) {
          conOpt.setSSLProperties(getSSLProperties());
        }

        return conOpt;
    }

    private Properties getSSLProperties() {
        String trustStoreLocation = null;
        String keyStorelocation = null;
        WmSecureString trustStorePassword = null;
        WmSecureString keyStorePassword = null;
        // If looking up any store fails, the locations and passwords not yet fetched stay null and
        // the properties are still built without them.
        try {
            trustStoreLocation = SecureConnectionAlias.getTrustStoreLocation(_alias.getTrustStoreAlias());
            trustStorePassword = ISKeyStoresHelper.getTrustStorePassword(_alias.getTrustStoreAlias());
            if (!ValidationsUtil.isNullOREmpty(_alias.getKeyStoreAlias())) {
                keyStorelocation = SecureConnectionAlias.getKeyStoreLocation(_alias.getKeyStoreAlias());
                keyStorePassword = ISKeyStoresHelper.getKeystorePassword(_alias.getKeyStoreAlias());
            }
        } catch (ServerException e) {
            e.printStackTrace();
        }
        // Keys are the com.ibm.ssl property names Paho reads when building its SSL socket factory;
        // any entry whose lookup failed is left out.
        Properties sslProperties = new Properties();
        if (trustStoreLocation != null) {
            sslProperties.put("com.ibm.ssl.trustStore", trustStoreLocation);
        }
        if (trustStorePassword != null) {
            sslProperties.put("com.ibm.ssl.trustStorePassword", trustStorePassword.toString());
        }
        // Keystore entries are added only when a keystore alias is configured, even if the
        // truststore lookups succeeded.
        if (!ValidationsUtil.isNullOREmpty(_alias.getKeyStoreAlias())) {
            if (keyStorelocation != null) {
                sslProperties.put("com.ibm.ssl.keyStore", keyStorelocation);
            }
            if (keyStorePassword != null) {
                sslProperties.put("com.ibm.ssl.keyStorePassword", keyStorePassword.toString());
            }
        }
        // The secure password objects are erased once their text has been placed in the
        // properties.
        if (trustStorePassword != null) {
            trustStorePassword.erase();
        }
        if (keyStorePassword != null) {
            keyStorePassword.erase();
        }

        return sslProperties;
    }

    /**
     * Gets alias.
     *
     * @return alias
     */
    public MQTTConnectionAlias getAlias() {
        return _alias;
    }

    /**
     * Closes the connection.
     */
    public void closeConnection() {
        JournalLogger.logDebugPlus(4, 998, 173,
                "START: Close client handle: " + getClientId());

        if (_client != null) {
            try {
                // Graceful disconnect lets in-flight work finish for up to 3000 ms before
                // disconnecting.
                _client.disconnect(3000L);
            } catch (Exception m) {
                Server.logError(m, "closeConnection - disconnect");
                // graceful disconnect failed, try forcibly
                try {
                    // Forced disconnect waits up to 5000 ms; its failure is logged to both logs
                    // and shutdown continues.
                    _client.disconnectForcibly(5000L);
                } catch (Throwable t) {
                    Server.logError(t, "closeConnection - disconnectForcibly");
                    JournalLogger.logError(998, 173,
                            "MQTTListener cannot disconnect MQTT client: " + t);
                }
            }

            try {
                // Close runs whether or not either disconnect succeeded, releasing the client's
                // resources.
                _client.close();
            } catch (Throwable t) {
                Server.logError(t, "closeConnection - close");
                JournalLogger.logError(998, 173,
                        "MQTTListener cannot close MQTT client: " + t);
            }
            // Cleared even when close failed, so the next createConnection builds a new client
            // rather than reusing this one.
            _client = null;
        }
        JournalLogger.logDebugPlus(4, 998, 173,
                "END: Close client handle: " + getClientId());
    }
}
