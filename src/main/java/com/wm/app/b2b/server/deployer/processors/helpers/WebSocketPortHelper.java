/*
 * Handles WebSocket listener ports by putting the port and bind address in front of the common
 * package, enable and host access properties, writing them back on substitution, and building the
 * key with the HTTP port key generator.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

public class WebSocketPortHelper extends PortHelper{

    public WebSocketPortHelper(Values data, ComponentConfig componentConfig) {
        super(data, componentConfig);
    }
    
    @Override
    public void extractParameters(){
        extractPortParameter();
        extractBindAddressParameter();
        super.extractParameters();
    }
    
    @Override
    public void substituteParameters(){
        super.substituteParameters();
        substitutePortParameter();
        substituteBindAddressParameter();
    }

    @Override
    public String getKey() {
        // getPort parses with Integer.parseInt, so a missing or non-numeric port throws
        // NumberFormatException here.
        return ListenerKeyGenerator.getHttpPortKey(getProtocol(),getBindAddress(),getPort());
    }
    
    

}
