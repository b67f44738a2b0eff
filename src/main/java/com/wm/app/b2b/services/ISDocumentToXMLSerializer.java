package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.util.LocalizedException;

import java.io.IOException;

/**
 * Receives the parts of an XML document, as RecordToDocumentService walks a document, and builds
 * the document from them; getResult() gives it.
 */
public interface ISDocumentToXMLSerializer {

    void init(IData in);

    void startHeader(boolean fullHeader);

    void endHeader() throws LocalizedException;

    /** Adds a DTD header; returns the number of characters written. */
    int addDTDHeader(String rootLocalName, String rootNSPrefix, String publicID, String systemID);

    void startElement(String key);

    void addAttribute(String attrName, String attrValue);

    void addNamespace(String prefix, String uri);

    void startElementEnd();

    void addBody(Object bodyValue, NSField field) throws IOException;

    void endElement(String key);

    Object getResult() throws Exception;

    void close() throws IOException;
}
