package com.wm.app.b2b.server.dispatcher;

import com.wm.util.Config;

/**
 * Finds the Broker that the first dispatcher configuration connects to. The Broker is named by
 * the optimize settings (watt.server.optimize.broker.URL, host[:port], and
 * watt.server.optimize.broker.name); without them no Broker is configured.
 */
public class BrokerDetector {

    private static BrokerDetector _singleton;

    private final String _brokerHost;
    private final String _brokerName;

    public static synchronized BrokerDetector getInstance() {
        if (_singleton == null) {
            _singleton = new BrokerDetector();
        }
        return _singleton;
    }

    private BrokerDetector() {
        String host = Config.getProperty("watt.server.optimize.broker.URL");
        _brokerHost = host == null || host.trim().length() == 0 ? null : host.trim();
        String name = Config.getProperty("watt.server.optimize.broker.name");
        _brokerName = name == null || name.trim().length() == 0 ? null : name.trim();
    }

    public boolean isBrokerConfigured() {
        return _brokerHost != null;
    }

    public String getBrokerHost() {
        return _brokerHost;
    }

    public String getBrokerName() {
        return _brokerName;
    }
}
