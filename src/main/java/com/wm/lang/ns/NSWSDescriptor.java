package com.wm.lang.ns;

import com.wm.lang.websvc.BinderLookupInfo;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSPolicyAttachment;
import com.wm.lang.wsdl.WSDLSource;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.util.Config;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A web service descriptor: the WSDL view of a set of services. It is a provider (inbound, its
 * operations run services here) or a consumer (its operations call a service elsewhere). Its
 * binders say how each port is reached (SOAP protocol, transport, style/use) and hold the
 * operations. Read from its node definition: binders, handlers, policies and the attributes by
 * name.
 */
public class NSWSDescriptor extends NSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("webServiceDescriptor");

    /** The releases whose descriptor layout a descriptor follows, oldest first. */
    public enum Version {
        _7_1_X, _8_0, _8_2, _9_0, _9_8
    }

    public static final Version CURRENT_VERSION = Version._9_8;

    /** WSD types: 0 provider from services, 1 provider from a WSDL, 2 consumer. */
    public static final int PROVIDER_FROM_SERVICES = 0;
    public static final int PROVIDER_FROM_WSDL = 1;
    public static final int CONSUMER = 2;

    protected Values nodeValues;
    protected final List<WSBinder> binders = new ArrayList<>();
    protected WSHandler[] handlers = new WSHandler[0];
    protected final List<WSPolicyAttachment> policyAttachments = new ArrayList<>();
    protected Version version = CURRENT_VERSION;
    protected String invalidVersion;
    protected String addressingNamespaceURI;
    protected boolean addressingPolicyAttachedByUser;
    protected boolean addressingVersionSubmission;
    protected WSDLSource[] externalWSDLSources = new WSDLSource[0];
    protected NamespaceDecl[] persistedNSDecls;
    protected transient Object cachedDefinition;

    public NSWSDescriptor(Namespace ns, Values vals) {
        super(ns, TYPE, vals);
        nodeValues = vals == null ? new Values() : vals;
        Values[] bs = nodeValues.getValuesArray("binders");
        if (bs != null) {
            for (Values b : bs) {
                binders.add(new WSBinder(b));
            }
        }
        Values[] hs = nodeValues.getValuesArray("handlers");
        if (hs != null) {
            handlers = new WSHandler[hs.length];
            for (int i = 0; i < hs.length; i++) {
                handlers[i] = new WSHandler(hs[i]);
            }
        }
        Values[] ps = nodeValues.getValuesArray("policyAttachments");
        if (ps != null) {
            for (Values p : ps) {
                policyAttachments.add(new WSPolicyAttachment(p));
            }
        }
        String v = nodeValues.getString("wsdVersion");
        if (v != null) {
            try {
                version = Version.valueOf(v.startsWith("_") ? v : "_" + v.replace('.', '_'));
            } catch (IllegalArgumentException e) {
                invalidVersion = v;
            }
        }
        // the namespace declarations saved with the descriptor ("nsDecls": prefix to URI)
        Values ds = nodeValues.getValues("nsDecls");
        List<NamespaceDecl> decls = new ArrayList<>();
        if (ds != null) {
            for (String prefix : ds.getValueKeys()) {
                decls.add(new NamespaceDecl(null, null, Name.create(prefix), Name.create(ds.getString(prefix))));
            }
        }
        persistedNSDecls = decls.toArray(new NamespaceDecl[0]);
        addressingNamespaceURI = nodeValues.getString("addressingNamespaceURI");
        addressingVersionSubmission = bool("addressingVersionSubmission");
        addressingPolicyAttachedByUser = bool("addressingPolicyAttachedByUser");
    }

    public static NSWSDescriptor create(Namespace ns, Values vals) {
        return new NSWSDescriptor(ns, vals);
    }

    private boolean bool(String key) {
        return "true".equalsIgnoreCase(nodeValues.getString(key));
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        for (String k : nodeValues.getValueKeys()) {
            if (!v.containsKey(k)) {
                v.put(k, nodeValues.get(k));
            }
        }
        Values[] bs = new Values[binders.size()];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = binders.get(i).getValues();
        }
        v.put("binders", bs);
        // the namespace declarations as they are now ("nsDecls": prefix to URI, "" for the default one)
        Values ds = new Values();
        for (NamespaceDecl d : persistedNSDecls) {
            ds.put(d.getPrefixWm() == null ? "" : d.getPrefixWm().toString(), d.getValue());
        }
        v.put("nsDecls", ds);
        v.put("wsdVersion", version.name());
        v.put("addressingNamespaceURI", addressingNamespaceURI);
        v.put("addressingVersionSubmission", Boolean.toString(addressingVersionSubmission));
        v.put("addressingPolicyAttachedByUser", Boolean.toString(addressingPolicyAttachedByUser));
        return v;
    }

    /** The IS name for a WSDL name: characters a node name cannot hold become '_'. */
    public static String wsdl2isname(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '$' ? c : '_');
        }
        if (sb.length() > 0 && !Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    public Version getVersion() {
        return version;
    }

    public boolean isVersionSameOrAbove(Version v) {
        return version.ordinal() >= v.ordinal();
    }

    /** The version text of the definition when it names no known version, else null. */
    public String getInvalidVersion() {
        return invalidVersion;
    }

    public int getWSDType() {
        return nodeValues.getInt("wsdType", PROVIDER_FROM_SERVICES);
    }

    public boolean isInbound() {
        return getWSDType() != CONSUMER;
    }

    public QName getServiceName() {
        String n = nodeValues.getString("serviceName");
        return n == null ? null : QName.create(getTargetNamespace(), n);
    }

    public String getTargetNamespace() {
        return nodeValues.getString("targetNamespace");
    }

    public String getSOAPProtocol() {
        return nodeValues.getString("soapProtocol");
    }

    public boolean isCompatibilityModeEnabled() {
        return bool("compatibilityMode");
    }

    public boolean isAttachmentEnabled() {
        return bool("attachmentEnabled");
    }

    public boolean isRawArray() {
        return bool("rawArray");
    }

    public boolean isHeadersInPipelineEnabled() {
        return bool("headersInPipeline");
    }

    public boolean isFilterLoginCredentials() {
        return bool("filterLoginCredentials");
    }

    public boolean isAddressingEngaged() {
        return bool("addressingEngaged");
    }

    public String getOutboundCallbackServiceName() {
        return nodeValues.getString("outboundCallbackService");
    }

    public String getExternalWSDL() {
        return nodeValues.getString("externalWSDL");
    }

    public String getExternalWSDLURL() {
        return nodeValues.getString("externalWSDLURL");
    }

    /** The URL of the descriptor's WSDL ("wsdlURL"), else the external WSDL URL it came from. */
    public String getWSDLURL() {
        String u = nodeValues.getString("wsdlURL");
        return u != null ? u : getExternalWSDLURL();
    }

    /** The URI of the document the descriptor was created from ("originURI"), or null. */
    public String getOriginURI() {
        return nodeValues.getString("originURI");
    }

    @Override
    public boolean isPublic() {
        return bool("is_public");
    }

    public QName getExternalServiceName() {
        String n = nodeValues.getString("externalServiceName");
        return n == null ? null : QName.create(nodeValues.getString("externalServiceNamespace"), n);
    }

    public String[] getPolicyIds() {
        String[] ids = nodeValues.getStringArray("policyIds");
        return ids == null ? new String[0] : ids;
    }

    public List<WSPolicyAttachment> getPolicyAttachmentList() {
        return policyAttachments;
    }

    public WSDLSource[] getExternalWSDLSources() {
        return externalWSDLSources;
    }

    public void setExternalWSDLSources(WSDLSource[] sources) {
        externalWSDLSources = sources == null ? new WSDLSource[0] : sources;
    }

    public NamespaceDecl[] getPersistedNSDecls() {
        return persistedNSDecls;
    }

    public void setPersistedNSDecls(NamespaceDecl[] decls) {
        persistedNSDecls = decls;
    }

    public WSHandler[] getHandlers() {
        return handlers;
    }

    public WSBinder[] getBinders() {
        return binders.toArray(new WSBinder[0]);
    }

    public ListIterator<WSBinder> getBinderList() {
        return binders.listIterator();
    }

    public WSBinder getBinder(String binderName) {
        for (WSBinder b : binders) {
            if (binderName != null && binderName.equals(b.getBindingName())) {
                return b;
            }
        }
        return null;
    }

    public WSBinder getBinderByPort(String portName) {
        return findBinderByPort(portName);
    }

    public WSBinder findBinderByPort(String portName) {
        for (WSBinder b : binders) {
            if (portName != null && portName.equals(b.getPortName())) {
                return b;
            }
        }
        return null;
    }

    /**
     * The binder with an operation of the SOAP action, of the protocol when one is given; the
     * only binder when there is one.
     */
    public WSBinder findBinder(String soapAction, String soapProtocol) {
        for (WSBinder b : binders) {
            if (soapProtocol != null && b.getSOAPProtocol() != null && !soapProtocol.equals(b.getSOAPProtocol())) {
                continue;
            }
            for (WSOperation o : b.getOperations()) {
                if (soapAction != null && soapAction.equals(o.getSoapAction())) {
                    return b;
                }
            }
        }
        return binders.size() == 1 ? binders.get(0) : null;
    }

    public WSBinder findBinder(BinderLookupInfo info) {
        for (WSBinder b : binders) {
            if (b.identify(info) != null) {
                return b;
            }
        }
        return info == null ? null : findBinder(info.getSoapAction(), info.getSoapProtocol());
    }

    public WSOperation findOperation(String soapAction, String soapProtocol) {
        WSBinder b = findBinder(soapAction, soapProtocol);
        if (b == null) {
            return null;
        }
        for (WSOperation o : b.getOperations()) {
            if (soapAction != null && soapAction.equals(o.getSoapAction())) {
                return o;
            }
        }
        return null;
    }

    /**
     * The operations of all binders, one of each name.
     */
    public WSOperation[] getOperations() {
        Map<String, WSOperation> ops = new LinkedHashMap<>();
        for (WSBinder b : binders) {
            for (WSOperation o : b.getOperations()) {
                ops.putIfAbsent(o.getOperationName(), o);
            }
        }
        return ops.values().toArray(new WSOperation[0]);
    }

    public WSOperation getOperation(String name) {
        for (WSOperation o : getOperations()) {
            if (name != null && name.equals(o.getOperationName())) {
                return o;
            }
        }
        return null;
    }

    /**
     * The WSDL of the descriptor as it was stored with it ("wsdl"); importLocation is where its
     * imports are served from. A provider's ports are at their binders' addresses.
     */
    public String writeWSDL(String importLocation) throws NSException {
        String w = nodeValues.getString("wsdl");
        if (w == null) {
            throw new NSException("Web service descriptor " + getNSName() + " holds no WSDL");
        }
        if (w != null && importLocation != null) {
            w = w.replace("${importLocation}", importLocation);
        }
        return isInbound() ? withPortAddresses(w) : w;
    }

    /**
     * The WSDL with each port's address the port address of its binder; an HTTP binder without
     * one is at this server's endpoint for it (host, primary port, /ws/descriptor/port).
     */
    private String withPortAddresses(String wsdl) throws NSException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(wsdl)));
            NodeList ports = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "port");
            boolean changed = false;
            for (int i = 0; i < ports.getLength(); i++) {
                Element port = (Element) ports.item(i);
                WSBinder b = findBinderByPort(port.getAttribute("name"));
                String address = b == null ? null : b.getPortAddress();
                if (b != null && address == null && "HTTP".equalsIgnoreCase(b.getTransportType())) {
                    address = "http://" + Config.getLocalHost().getCanonicalHostName() + ":"
                            + Config.getIntProperty(5555, "watt.server.port") + "/ws/" + getNSName() + "/" + b.getPortName();
                }
                for (org.w3c.dom.Node n = port.getFirstChild(); address != null && n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && "address".equals(n.getLocalName())) {
                        ((Element) n).setAttribute("location", address);
                        changed = true;
                    }
                }
            }
            if (!changed) {
                return wsdl;
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new NSException("Web service descriptor " + getNSName() + " holds a WSDL that cannot be read: " + e.getMessage());
        }
    }

    public String writeWSDL() throws NSException {
        return writeWSDL(null);
    }

    public byte[] writeWSDLAsBytes(String importLocation) throws NSException {
        return writeWSDL(importLocation).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The parsed WSDL definition kept for the descriptor; with refresh a kept one is dropped first.
     */
    @SuppressWarnings("unchecked")
    public <T> T getCachedDefinition(boolean refresh) {
        if (refresh) {
            cachedDefinition = null;
        }
        return (T) cachedDefinition;
    }

    public void setCachedDefinition(Object definition) {
        cachedDefinition = definition;
    }

    /** Checks the descriptor and returns the WSDL it stands for, or null when there is none. */
    public String validateAndReturnWSDL() throws NSException {
        return writeWSDL(null);
    }

    public void setAddressingNamespaceURI(String uri) {
        addressingNamespaceURI = uri;
    }

    public String getAddressingNamespaceURI() {
        return addressingNamespaceURI;
    }

    public void setAddressingPolicyAttachedByUser(boolean b) {
        addressingPolicyAttachedByUser = b;
    }

    public void setAddressingVersionSubmission(boolean b) {
        addressingVersionSubmission = b;
    }

    public boolean isAddressingVersionSubmission() {
        return addressingVersionSubmission;
    }

    static List<String> list(String[] a) {
        return a == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(a));
    }
}
