/*
 * Base for handlers that return an API descriptor document over HTTP. A subclass is built with the
 * file name and content type. createResponse then places the text and type into a response
 * pipeline, sets a download header and writes the bytes to the protocol state. The base process
 * does nothing but report success.
 */
package com.zallador.is.rest;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.wm.util.Strings;

import java.io.IOException;

/**
 * Common objects and methods used to handle requests to get RAD API Descriptors
 * for a service. Each document has its own format and a contentType
 * 
 * 
 * DocumentHandler.java
 * 
 */
public abstract class DocumentHandler implements HTTPHandler {

    private static final String RESPONSE_STRING = "responseString";
    private static final String CONTENT_TYPE = "contentType";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_YAML = "application/x-yaml";

    String format;
    String contentType;

    @Override
    public boolean process(ProtocolState ps) throws IOException, AccessException {
        // Reports the request as handled without producing any output.
        return true;
    }

    /**
     * Write the servers response
     * 
     * @param ps
     *            The current protocol state
     * @param doc
     *            The document content
     * @throws IOException
     */
    protected void createResponse(final ProtocolState ps, String doc)
    throws IOException {
        IData pipeline = IDataFactory.create();
        IDataUtil.put(pipeline.getCursor(), RESPONSE_STRING, doc);
        IDataUtil.put(pipeline.getCursor(), CONTENT_TYPE, this.contentType);
        HTTPServerUtil.setResponse2(pipeline, false);
        // A filename field in the request header takes precedence over the handler's own format
        // name. For example, filename=api.json yields attachment; filename="api.json", while
        // without that field an openapi.yaml handler yields attachment; filename=openapi.yaml.
        String requestedName = (String)ps.getRequestHeader().getFieldsMap().get("filename");
        if(!Strings.isEmpty(requestedName)) {
            HttpHeader respHdr = ps.getRespHdr();
            respHdr.clearField("Content-Disposition");
            respHdr.setField("Content-Disposition", "attachment; filename="+quoteFilename(requestedName));
        }
        else if(!Strings.isEmpty(format)) {
            HttpHeader respHdr = ps.getRespHdr();
            respHdr.clearField("Content-Disposition");
            respHdr.setField("Content-Disposition", "attachment; filename=" +  format);
        }
        ps.write(doc.getBytes());

    }

    /**
     * Wraps the name in double quotes, drops control characters below 0x20 and DEL, and puts a
     * backslash before quotes and backslashes. For example, a"b\c followed by a newline becomes
     * "a\"b\\c".
     */
    private static String quoteFilename(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 2).append('"');
        for (char c : name.toCharArray()) {
            if (c < 0x20 || c == 0x7f) {
                continue;
            }
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    protected DocumentHandler(String name, String type) {
        this.format = name;
        this.contentType = type;
    }

}
