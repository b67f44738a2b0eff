/*
 * Declares the contract of the SOAP coders that SoapCoderFactory hands out for each SOAP version
 * and binding style/use. Decode methods turn a SOAP message or a header element into an IData
 * pipeline shaped by an NSRecord, and encode methods go the other way. The setters and flags tune
 * how an implementation reads and writes.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.OutputStream;

/** Encodes pipelines into SOAP messages and decodes SOAP messages into pipelines. */
public interface ISoapCoder
{
    IData decode(SOAPMessage message, NSRecord record) throws SoapCoderRuntimeException;

    /**
     * Works on a single header block rather than a whole message.
     */
    IData decodeHeaderElement(ElementNode soapElem, NSRecord record) throws SoapCoderRuntimeException;

    SOAPMessage encode(IData data, NSRecord record) throws SoapCoderRuntimeException;

    SOAPMessage encode(IData data, NSRecord inputRecord, NSRecord record) throws SoapCoderRuntimeException;

    /**
     * Writes the encoded message to os instead of returning it, under the root element name root.
     * IOException comes from writing the stream.
     */
    void encode(OutputStream os, IData data, NSRecord record, QName root, Name aURI) throws IOException, SoapCoderRuntimeException;

    void encode(OutputStream os, IData data, NSRecord inputRecord, NSRecord record, QName root, Name aURI) throws IOException, SoapCoderRuntimeException;

    ElementNode encodeHeaderElement(IData document, NSRecord record) throws SoapCoderRuntimeException;

    ElementNode encodeNode(IData document, NSRecord record) throws SoapCoderRuntimeException;

    String getEncoding();

    void setEncoding(String encoding);

    void setProtocol(String protocol);

    QName getRootElementName();

    void setRootElementName(QName rootElementName);

    boolean isLegacyCall();

    void setLegacyCall(boolean legacyCall);

    boolean isProviderSideCoder();

    void setProviderSideCoder(boolean providerSideCoder);

    boolean isWrappedArray();

    void setWrappedArray(boolean wrappedArray);

    boolean isWsdlFirstProvider();

    void setWsdlFirstProvider(boolean wsdlFirstProvider);

    boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL();

    void setWsdlFirstProviderCreatedFromISGeneratedWSDL(boolean created);

    void setEncodeQName(boolean encodeQName);

    void setUseUTF8(boolean useUTF8);

    /** Encodes values of the document type name, which a client added, without array wrappers. */
    void addUserAddedRecord(NSName name);

    /** Makes the coder decode as runtimes before release 8.0 did. */
    void setIs71xRuntime(boolean is71xRuntime);
}
