/*
 * Parses an HTTP request body into a SOAP message for a service pipeline and writes the pipeline's
 * response message back out. getInputValues picks a parser from the request's Content-Type, which
 * it reads from the Req_Header protocol property. A failure while building the messages is not
 * thrown; it is reported as $error in the returned values. putOutputValues writes whatever the
 * service left under soapResponseData.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.soap.attachments.AttachmentsUtil;
import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.internet.ContentType;
import javax.xml.soap.MimeHeaders;

/**
 * Handles SOAP content: the request body becomes the SOAP message "soapRequestData", with an
 * empty response message of the same protocol as "soapResponseData"; on output the response
 * message is written.
 */
public class ContentHandler_SOAP extends BaseContentHandler
{
    String contentType = "text/xml";

    public String getContentType()
    {
        return contentType;
    }

    private static String requestContentType(InvokeState state)
    {
        // Any link may be missing. A request without state, protocol info or an HTTP header gives
        // null here and is then parsed as a plain SOAP message.
        ProtocolInfoIf info = state == null ? null : state.getProtocolInfoIf();
        HttpHeader hh = info == null ? null : (HttpHeader) info.getProtocolProperty("Req_Header");
        return hh == null ? null : hh.getFieldValue("Content-Type");
    }

    public Values getInputValues(InputStream is, InvokeState state) throws IOException
    {
        Values in = new Values();
        try {
            String ctype = requestContentType(state);
            com.wm.app.b2b.server.saaj.SOAPMessage request;
            // Only a multipart/related type, matched in any case, is read as a XOP package; every
            // other type goes to the message factory.
            if (ctype != null && ctype.toLowerCase().startsWith("multipart/related")) {
                request = (com.wm.app.b2b.server.saaj.SOAPMessage) AttachmentsUtil.deserializeXopPackage(is, new ContentType(ctype));
            } else {
                MimeHeaders headers = new MimeHeaders();
                if (ctype != null) headers.addHeader("Content-Type", ctype);
                // charset is inherited from BaseContentHandler and is added as Content-Encoding
                // only when it is set.
                if (charset != null) headers.addHeader("Content-Encoding", charset);
                request = (com.wm.app.b2b.server.saaj.SOAPMessage) MessageFactory.newInstance().createMessage(headers, is);
            }
            in.put("soapRequestData", request);
            in.put("soapResponseData", MessageFactory.newInstance(request.getProtocol()).createMessage());
        } catch (Exception e) {
            // Stores the exception's message, or its toString when the message is null.
            // soapRequestData is absent when parsing itself failed.
            in.put("$error", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return in;
    }

    /** Writes soapResponseData, a SOAP message or its text; a pipeline without one writes nothing. */
    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException
    {
        Object response = out == null ? null : out.get("soapResponseData");
        if (response instanceof javax.xml.soap.SOAPMessage) {
            try {
                ((javax.xml.soap.SOAPMessage) response).writeTo(os);
            } catch (javax.xml.soap.SOAPException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else if (response != null) {
            // Any other object is written as text in the handler's charset, or in UTF-8 when none
            // is set.
            os.write(response.toString().getBytes(charset == null ? "UTF-8" : charset));
        }
        // Flushed in every case, even when nothing was written.
        os.flush();
    }
}
