package wm.server;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.TypeName;

/**
 * Services of the server's system package WmRoot (interface wm.server.soap): the SOAP processors
 * that the start registers for /soap/default and /soap/rpc. The first body entry names the target
 * service: for the default processor by the service's universal name, for the RPC processor by its
 * local name (the service) and its namespace (the URI that TypeName makes for it).
 */
public final class soap {

    /**
     * The default processor: the message (soapRequestData, soapResponseData) goes as it is to the
     * service whose universal name is the first body entry's name, which fills the response.
     */
    public static void envelope(IData pipeline) throws Exception {
        IDataCursor c = pipeline.getCursor();
        SOAPMessage request = (SOAPMessage) IDataUtil.get(c, "soapRequestData");
        Node[] body = request.getBodyNodes();
        ElementNode entry = body.length == 0 ? null : (ElementNode) body[0];
        QName qname = entry == null ? null : QName.create(entry.getNamespaceURI(), entry.getLocalName());
        NSName name = UIDRegistry.find(qname);
        if (name == null || !(Namespace.current().getNode(name) instanceof NSService)) {
            c.destroy();
            throw new SOAPException("Client", SOAPExceptionBundle.ILLEGAL_SOAP_HANDLER, SOAP.getSOAPActor(), null,
                    new Object[] {qname == null ? null : qname.getNamespaceURI() + ":" + qname.getLocalPart()}, null, null);
        }
        IDataCursor out = Service.doInvoke(name, pipeline).getCursor();
        Object response = IDataUtil.get(out, "soapResponseData");
        out.destroy();
        if (response != null) {
            IDataUtil.put(c, "soapResponseData", response);
        }
        c.destroy();
    }

    /** The RPC processor: the body entry's parts are the target's inputs, its outputs the response's parts. */
    public static void rpc(IData pipeline) throws Exception {
        IDataCursor c = pipeline.getCursor();
        SOAPMessage request = (SOAPMessage) IDataUtil.get(c, "soapRequestData");
        SOAPMessage response = (SOAPMessage) IDataUtil.get(c, "soapResponseData");
        c.destroy();
        NSName name = target(request);
        NSSignature sig = ((NSService) Namespace.current().getNode(name)).getSignature();
        ISoapCoder coder = SoapCoderFactory.create(0);
        coder.setProviderSideCoder(true);
        IData out = Service.doInvoke(name, coder.decode(request, sig.getInput()));
        String uri = TypeName.createURI(name.getInterfaceName().toString(), name.getNodeName().toString());
        response.saveRPCInfo(out, name, sig.getInput(), sig.getOutput(),
                QName.create(uri, name.getNodeName().toString() + "Response"), Name.create(uri));
    }

    /** The service that the request's first body entry names. */
    private static NSName target(SOAPMessage request) throws SOAPException {
        Node[] body = request.getBodyNodes();
        ElementNode entry = body.length == 0 ? null : (ElementNode) body[0];
        String uri = entry == null ? null : entry.getNamespaceURI();
        String svc = entry == null ? null : entry.getLocalName();
        NSName name = null;
        if (uri != null && uri.startsWith(TypeName.URI_PREFIX) && uri.endsWith("/" + svc)) {
            String folder = uri.substring(TypeName.URI_PREFIX.length(), uri.length() - svc.length() - 1);
            name = NSName.create(folder.replace('/', '.'), svc);
        }
        if (name == null || !(Namespace.current().getNode(name) instanceof NSService)) {
            throw new SOAPException("Client", SOAPExceptionBundle.ILLEGAL_SOAP_HANDLER, SOAP.getSOAPActor(), null,
                    new Object[] {uri + ":" + svc}, null, null);
        }
        return name;
    }
}
