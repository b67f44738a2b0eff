/*
 * Handles the parameters of an FTP port listener. Extraction takes the port and bind address
 * before the base parameters. Substitution applies the base parameters first, then the port and
 * bind address. The key combines protocol, bind address and port.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

public class FtpPortHelper extends PortHelper {

    public FtpPortHelper(Values data, ComponentConfig componentConfig) {
        super(data, componentConfig);
    }

    @Override
    public void extractParameters() {
        extractPortParameter();
        extractBindAddressParameter();
        super.extractParameters();
    }

    @Override
    public void substituteParameters() {
        super.substituteParameters();
        substitutePortParameter();
        substituteBindAddressParameter();
    }

    /**
     * The key is built by the HTTP key generator from the same three values.
     */
    @Override
    public String getKey() {
        return ListenerKeyGenerator.getHttpPortKey(getProtocol(), getBindAddress(), getPort());
    }
}
