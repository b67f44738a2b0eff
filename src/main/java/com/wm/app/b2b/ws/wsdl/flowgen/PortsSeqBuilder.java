package com.wm.app.b2b.ws.wsdl.flowgen;

import com.wm.app.b2b.ws.codegen.FlowGenUtil;
import com.wm.app.b2b.ws.wsdl.Builder;
import com.wm.app.b2b.ws.wsdl.FlowModel;
import com.wm.app.b2b.ws.wsdl.resources.FlowBuilderMessageBundle;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.util.QName;

/**
 * Builds the branch on the "_port" input: each port of the operation sets "address" to the
 * port's location and "binding" to the name of its binding (HTTP_GET or HTTP_POST for an HTTP
 * binding), which the binding branch then switches on. Without "_port" (or with an unknown name) the first port is used.
 */
public class PortsSeqBuilder
{
    static final QName[] ADDRESSES = {
        QName.create(WSDLKeys.SOAP11_NS, "address"),
        QName.create(WSDLKeys.SOAP12_NS, "address"),
        QName.create(WSDLKeys.HTTP_NS, "address"),
    };
    static final QName LOCATION = QName.create((String) null, "location");

    FlowModel _fm;
    Builder _build;

    public PortsSeqBuilder(FlowModel fm, Builder build)
    {
        _fm = fm;
        _build = build;
    }

    public FlowBranch bldPortBranch() throws Exception
    {
        FlowBranch fb = FlowGenUtil.getFlowBranch(Builder.SWITCH_PREFIX + "_port");
        Port[] ports = _fm.getPorts();
        if (ports == null) {
            return fb;
        }
        Port first = null;
        String firstLocation = null;
        for (Port port : ports) {
            String location = getLocation(port);
            if (location == null || port.getBinding() == null) {
                _build.registerWarning(FlowBuilderMessageBundle.WARNING_PORT_BAD_BINDING, port.getName());
                continue;
            }
            if (first == null) {
                first = port;
                firstLocation = location;
            }
            fb.addNode(bldPortMap(port.getName(), port, location));
        }
        // without "_port", or with a name no port has, the first port is used
        if (first != null) {
            fb.addNode(bldPortMap("$default", first, firstLocation));
        }
        return fb;
    }

    private FlowMap bldPortMap(String label, Port port, String location) throws Exception
    {
        FlowMap fm = FlowGenUtil.getFlowMap();
        fm.setName(label);
        fm.setComment("Port " + port.getName());
        fm.addNode(FlowGenUtil.getFlowMapSet("address", 1, 0, location));
        // an HTTP binding's sequence (HTTPBindingBuilder) is labelled by its verb, HTTP_GET or HTTP_POST
        fm.addNode(FlowGenUtil.getFlowMapSet("binding", 1, 0, port.getBinding().getProtocol() == 1
                ? com.wm.app.b2b.ws.wsdl.BuilderUtil.getProtocolLabel(port.getBinding(), _build) : port.getBinding().getQName().getNCName()));
        return fm;
    }

    /** The location of the port's SOAP 1.1, SOAP 1.2 or HTTP address, or null. */
    static String getLocation(Port port)
    {
        for (QName q : ADDRESSES) {
            ExtendedElement ee = port.getExtendedElement(q);
            if (ee != null) {
                ExtendedAttribute ea = ee.getExtAttr(LOCATION);
                if (ea != null) {
                    return ea.getValue();
                }
            }
        }
        return null;
    }
}
