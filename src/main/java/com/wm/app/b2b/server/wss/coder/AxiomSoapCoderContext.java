/*
 * Holds the settings that AxiomSoapCoder applies to each SOAP coder it creates: protocol,
 * encoding, the provider-side and WSDL-first flags, and QName encoding. It also holds per-call
 * extras: a root element name, an input record and document types for fault details. The copy
 * constructor keeps the fixed settings but starts with none of the extras. configure pushes
 * everything onto a coder and skips the setters for optional values that are unset.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.LiteralCoder;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.List;

/** The settings with which an AxiomSoapCoder sets up the SOAP coder that does its work. */
public class AxiomSoapCoderContext
{
    private NSWSDescriptor wsd;
    private String soapProtocol;
    private boolean providerSide;
    private boolean wsdlFirstProvider;
    private boolean createdFromISGeneratedWSDL;
    private String encoding;
    private boolean encodeQName;
    private QName rootElementName;
    private NSRecord inputRecord;
    /**
     * Kept in insertion order; duplicates are not filtered, and each entry is passed to a literal
     * coder.
     */
    private final List<NSName> userAddedRecords = new ArrayList<NSName>();

    public AxiomSoapCoderContext(NSWSDescriptor wsd, String soapProtocol, boolean providerSide, boolean wsdlFirstProvider,
            boolean createdFromISGeneratedWSDL, String encoding, boolean encodeQName)
    {
        this.wsd = wsd;
        this.soapProtocol = soapProtocol;
        this.providerSide = providerSide;
        this.wsdlFirstProvider = wsdlFirstProvider;
        this.createdFromISGeneratedWSDL = createdFromISGeneratedWSDL;
        this.encoding = encoding;
        this.encodeQName = encodeQName;
    }

    public AxiomSoapCoderContext(NSWSDescriptor wsd, String soapProtocol, String encoding, boolean encodeQName)
    {
        // Shorter form with the provider-side, WSDL-first and IS-generated-WSDL flags all false.
        this(wsd, soapProtocol, false, false, false, encoding, encodeQName);
    }

    /** A copy of other without its root element name, input record and added records. */
    public AxiomSoapCoderContext(AxiomSoapCoderContext other)
    {
        this(other.wsd, other.soapProtocol, other.providerSide, other.wsdlFirstProvider, other.createdFromISGeneratedWSDL,
                other.encoding, other.encodeQName);
    }

    public NSWSDescriptor getWSD()
    {
        return wsd;
    }

    public String getSoapProtocol()
    {
        // A null protocol reads as SOAP 1.1, which AxiomSoapCoder maps to factory version 0.
        return soapProtocol == null ? "SOAP 1.1 Protocol" : soapProtocol;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncodeQName(boolean encodeQName)
    {
        this.encodeQName = encodeQName;
    }

    public void setRootElementName(QName rootElementName)
    {
        this.rootElementName = rootElementName;
    }

    public QName getRootElementName()
    {
        return rootElementName;
    }

    public void setInputRecord(NSRecord inputRecord)
    {
        this.inputRecord = inputRecord;
    }

    public NSRecord getInputRecord()
    {
        return inputRecord;
    }

    /** A document type that a client added to the fault details of a literal coder. */
    public void addUserAddedRecord(NSName record)
    {
        userAddedRecords.add(record);
    }

    /** Sets these settings on coder. */
    void configure(ISoapCoder coder)
    {
        // The encoding is set only when one is known; with null, setEncoding is not called.
        if (encoding != null) coder.setEncoding(encoding);
        // The protocol is always set, using the SOAP 1.1 fallback when none was given.
        coder.setProtocol(getSoapProtocol());
        coder.setProviderSideCoder(providerSide);
        coder.setWsdlFirstProvider(wsdlFirstProvider);
        coder.setWsdlFirstProviderCreatedFromISGeneratedWSDL(createdFromISGeneratedWSDL);
        coder.setEncodeQName(encodeQName);
        if (rootElementName != null) coder.setRootElementName(rootElementName);
        // Added records reach only literal coders; for any other coder type the list is ignored.
        if (coder instanceof LiteralCoder) {
            for (NSName n : userAddedRecords) ((LiteralCoder) coder).addUserAddedRecord(n);
        }
    }
}
