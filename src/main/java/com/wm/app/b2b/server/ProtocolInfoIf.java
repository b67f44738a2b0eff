package com.wm.app.b2b.server;

import com.wm.data.IData;

/**
 * Interface to protocol parameters
 */
public interface ProtocolInfoIf {
    /**
     * Transport type.
     */
    String TRANSPORT_KEY = "transport";
    /**
     * Protocol.
     */
    String PROTOCOL_KEY = "protocol";
    /**
     * Subprotocol.
     */
    String SUBPROTOCOL_KEY = "subprotocol";
    /**
     * API categories.
     */
    String API_CATEGORY_KEY = "apicat";
    /**
     * Service namespace origin.
     */
    String ORIGIN_KEY = "origin";
    
    /**
     * Get integration server-managed protocol parameter.
     * 
     * @param key parameter name
     * @return parameter value
     */
    Object getProtocolProperty(String key);
    /**
     * Set integration server-managed protocol parameter.
     * 
     * @param key parameter name
     * @param value parameter value
     * @return true if parameter was modified.
     */
    boolean setProtocolProperty(String key, String value);
    /**
     * Get list of integration server-managed protocol parameters
     * 
     * @return list of parameter names
     */
    String[] getProtocolPropertyList();
    /**
     * Get response protocol parameters.
     * 
     * @return response protocol parameters
     */
    IData getResponseProtocolProperties();
}
