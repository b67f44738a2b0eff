package com.wm.lang.wsdl;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

/** Lookups in WSDL definitions (wsdl4j), following their imports. */
public class JavaxWSDLUtils
{
    /** The service named serviceName in definition or a definition it imports; null when none. */
    public static Service getServiceFromContainingDefinition(QName serviceName, Definition definition)
    {
        return find(serviceName, definition, 0);
    }

    private static Service find(QName serviceName, Definition def, int depth)
    {
        if (def == null || serviceName == null || depth > 32) return null;
        Service s = def.getService(serviceName);
        if (s != null) return s;
        for (Object imports : def.getImports().values()) {
            for (Object o : (List<?>) imports) {
                Service found = find(serviceName, ((Import) o).getDefinition(), depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The name of the service that has a port named portName bound by the binding with the local
     * name bindingName; null when there is none.
     */
    public static QName getServiceWithPortAndBinding(Definition definition, String portName, String bindingName)
    {
        return findByPort(definition, portName, bindingName, 0);
    }

    private static QName findByPort(Definition def, String portName, String bindingName, int depth)
    {
        if (def == null || depth > 32) return null;
        for (Object so : ((Map<?, ?>) def.getAllServices()).values()) {
            Service s = (Service) so;
            Port p = s.getPort(portName);
            if (p == null) continue;
            if (bindingName == null || (p.getBinding() != null && p.getBinding().getQName() != null
                    && bindingName.equals(p.getBinding().getQName().getLocalPart()))) {
                return s.getQName();
            }
        }
        for (Object imports : def.getImports().values()) {
            for (Object o : (Collection<?>) imports) {
                QName q = findByPort(((Import) o).getDefinition(), portName, bindingName, depth + 1);
                if (q != null) return q;
            }
        }
        return null;
    }
}
