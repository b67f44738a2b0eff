package com.wm.app.b2b.server.wss;

import com.wm.lang.websvc.WSEndpoint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Where a provider descriptor listens for SOAP over JMS, and the "jms:" URI (RFC 6167) that a
 * WSDL publishes for it.
 */
public class JMSTransportListenerInfo
{
    private final WSEndpoint.JMSEndpointInfo info;
    private String target;

    public JMSTransportListenerInfo(WSEndpoint.JMSEndpointInfo info)
    {
        this.info = info;
    }

    /** The target service, "soapjms/folder.wsd/Port". */
    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getTarget()
    {
        return target;
    }

    private static void param(StringBuilder sb, String name, String value)
    {
        if (value == null || value.length() == 0) return;
        sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(name).append('=');
        try {
            sb.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb.append(value);
        }
    }

    /**
     * The URI: the JNDI destination, the target service for a SOAP binder, and, as asked for, the
     * connection factory and the JNDI parameters. With localhost, a JNDI URL is given for this
     * machine.
     */
    public String getURI(boolean includeConnFactoryName, boolean includeJNDIParams, boolean soapBinder, boolean localhost)
    {
        StringBuilder sb = new StringBuilder("jms:jndi:");
        sb.append(info.getDestinationName() == null ? "" : info.getDestinationName());
        if (soapBinder) param(sb, "targetService", target);
        if (includeConnFactoryName) param(sb, "jndiConnectionFactoryName", info.getJndiConnectionFactoryName());
        if (includeJNDIParams) {
            param(sb, "jndiInitialContextFactory", info.getJndiInitialContextFactory());
            String url = info.getJndiProviderURL();
            if (localhost && url != null) url = url.replaceFirst("//[^/:]+", "//localhost");
            param(sb, "jndiURL", url);
        }
        return sb.toString();
    }
}
