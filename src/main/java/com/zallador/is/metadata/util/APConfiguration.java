package com.zallador.is.metadata.util;

import com.wm.util.Config;
import com.zallador.net.IPAddressUtil;
import com.zallador.net.NetUtil;

/**
 * Settings of the asset publisher, read from the server's watt settings: the host name that the
 * published server asset takes (empty means the machine's own), whether registry (CSAF)
 * extraction is on, and the identifier of this server that physical asset URIs carry.
 */
public class APConfiguration {

    public static final String HOST_NAME_PROPERTY = "watt.server.metadata.hostName";
    public static final String CSAF_ENABLED_PROPERTY = "watt.server.metadata.csafEnabled";

    private static final APConfiguration INSTANCE = new APConfiguration();

    public static APConfiguration getInstance() {
        return INSTANCE;
    }

    public static boolean isCSAFEnabled() {
        return Config.getBooleanProperty(false, CSAF_ENABLED_PROPERTY);
    }

    /**
     * @return the configured host name, or null when none is set
     */
    public String getHostName() {
        return Config.getProperty(null, HOST_NAME_PROPERTY);
    }

    /**
     * @return "host:port" of this server: the configured host name (else the machine's unique
     *         address name) and the primary port
     */
    public String getIdentifier() {
        String host = getHostName();
        if (host == null || host.length() == 0) {
            host = NetUtil.getUniqueIPAddressName();
        }
        return IPAddressUtil.concatHostAndPortString(host, Config.getIntProperty(5555, "watt.server.port"));
    }
}
