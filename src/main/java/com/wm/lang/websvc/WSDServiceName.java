package com.wm.lang.websvc;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The name of a web service descriptor as it appears in a request URL such as
 * "/ws/folder.sub:wsdName/portName?wsdl". The service name in a URL is either the full name
 * ("folder.sub:wsdName") or its NCName form, in which the colon is a dot ("folder.sub.wsdName").
 */
public class WSDServiceName
{
    private String interfaceName;
    private String wsdName;
    private String portName;
    private boolean wsdlOnDemand;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    /** Parses a request URL, a path or a bare service name. */
    public WSDServiceName(String url)
    {
        if (url == null) return;
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            parseQuery(path.substring(q + 1));
            path = path.substring(0, q);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        path = decode(path);
        while (path.startsWith("/")) path = path.substring(1);
        String[] parts = path.split("/");
        int i = 0;
        // skip the directive ("ws" and the like) in front of the service name
        if (parts.length > 1 && parts[0].indexOf('.') < 0 && parts[0].indexOf(':') < 0) i = 1;
        String svc = i < parts.length ? parts[i] : "";
        if (i + 1 < parts.length && parts[i + 1].length() > 0) portName = parts[i + 1];
        if (svc.toLowerCase().endsWith(".wsdl")) {
            svc = svc.substring(0, svc.length() - 5);
            wsdlOnDemand = true;
        }
        setFullName(svc);
    }

    /** The name of wsd; with wsdl true it is asked for its WSDL. */
    public WSDServiceName(NSWSDescriptor wsd, boolean wsdl)
    {
        NSName n = wsd.getNSName();
        this.interfaceName = n.getInterfaceName() == null ? "" : n.getInterfaceName().toString();
        this.wsdName = n.getNodeName() == null ? null : n.getNodeName().toString();
        this.wsdlOnDemand = wsdl;
    }

    private void setFullName(String svc)
    {
        if (svc.length() == 0) return;
        int colon = svc.lastIndexOf(':');
        int sep = colon >= 0 ? colon : svc.lastIndexOf('.');
        if (sep < 0) {
            interfaceName = "";
            wsdName = svc;
        } else {
            interfaceName = svc.substring(0, sep);
            wsdName = svc.substring(sep + 1);
        }
    }

    private void parseQuery(String query)
    {
        for (String p : query.split("&")) {
            if (p.length() == 0) continue;
            int eq = p.indexOf('=');
            String k = decode(eq < 0 ? p : p.substring(0, eq));
            String v = eq < 0 ? null : decode(p.substring(eq + 1));
            parameters.put(k.toLowerCase(), v);
            if ("wsdl".equalsIgnoreCase(k)) wsdlOnDemand = true;
        }
    }

    private static String decode(String s)
    {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public String getInterfaceName()
    {
        return interfaceName;
    }

    public String getWSDName()
    {
        return wsdName;
    }

    public String getPortName()
    {
        return portName;
    }

    /** The full name, "folder.sub:wsdName". */
    public String getName()
    {
        if (wsdName == null) return null;
        return interfaceName == null || interfaceName.length() == 0 ? wsdName : interfaceName + ":" + wsdName;
    }

    public NSName getWsdNSName()
    {
        return wsdName == null ? null : NSName.create(interfaceName == null ? "" : interfaceName, wsdName);
    }

    /** The NCName form, "folder.sub.wsdName", under which the service is deployed. */
    public String getNCName()
    {
        if (wsdName == null) return null;
        return interfaceName == null || interfaceName.length() == 0 ? wsdName : interfaceName + "." + wsdName;
    }

    public String getServiceName()
    {
        return getNCName();
    }

    /** The value of a query parameter (case of the name ignored), or null. */
    public String getParameter(String name)
    {
        return name == null ? null : parameters.get(name.toLowerCase());
    }

    public boolean isWsdlOnDemand()
    {
        return wsdlOnDemand;
    }

    /** The imported document asked for with "?wsdl=location", or null for the main WSDL. */
    public String getWSDLImportLocation()
    {
        String v = getParameter("wsdl");
        return v == null || v.length() == 0 ? null : v;
    }

    public String toString()
    {
        return getName();
    }
}
