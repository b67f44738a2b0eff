/*
 * Maps the network message keys to their texts; {0} stands for the proxy alias.
 */
package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of network clients and proxies.
 */
public class NetExceptionBundle extends B2BListResourceBundle {

    public static final String CONNECTION_CLOSED = "1";
    public static final String PROXY_DISABLED = "2";
    public static final String PROXY_INVALID = "3";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * getContents returns this same array, so the key constants above must match its first column.
     */
    static final Object[][] contents = {
        {CONNECTION_CLOSED, "The connection was closed."},
        {PROXY_DISABLED, "Proxy alias {0} is disabled."},
        {PROXY_INVALID, "Proxy alias {0} is not valid."},
    };
}
