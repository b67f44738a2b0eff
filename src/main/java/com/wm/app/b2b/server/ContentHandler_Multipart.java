/*
 * Decodes request bodies for a service and encodes its response. getInputValues records the
 * request Content-Type and gets a coder for the service name from HandlerFactory_Multipart. A
 * MultipartCoder splits the body into parts, and each part goes to the content handler registered
 * for its own type; results are gathered under "$part_1", "$part_2" and so on. Any other coder
 * decodes the whole stream directly. The coder is kept in a field, so putOutputValues must be
 * called after getInputValues on the same instance.
 */
package com.wm.app.b2b.server;

import com.zallador.is.multipart.MultiPartProcessorUtils;
import com.zallador.is.multipart.MultipartParsedContent;
import com.zallador.util.IDataMap;
import com.wm.net.HttpHeader;
import com.wm.util.Streams;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.MultipartCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic handler to process multipart content.
 * The MultipartCoder interface exposes methods to decode and encode Multipart data.
 * HandlerFactory_Multipart supplies the coder used to process the input stream.
 */

public class ContentHandler_Multipart extends BaseContentHandler {

    /**
     * Default value; setContentType replaces it with the request's Content-Type header whenever a
     * request header is present.
     */
    private String _httpContentType = "multipart/related";
    /**
     * Set by getInputValues, reused by putOutputValues, then cleared there.
     */
    private Coder coder = null;

    /**
     * Creates a coder instance for the service and decodes the input.
     * For a MultipartCoder, each part is passed to the content handler for its content type.
     */
    @Override
    public Values getInputValues(InputStream is, InvokeState state) throws IOException {

        setContentType(state);
        // The service's string form is the lookup key, or null when the invocation has no service.
        coder = HandlerFactory_Multipart.createCoder(state.getService() != null ? state.getService().toString() : null);
        if(coder instanceof MultipartCoder) {
            //decode the stream and retrieve the contents in Multipart interface.
            Values parts = ((MultipartCoder) coder).decode(is,getContentType(), getContentLength(state));

            //now, for each part, call the appropriate handler
            if(parts != null){
                // The decoded Values is cast and read as a MultipartParsedContent stored under
                // "parts".
                MultipartParsedContent content = (MultipartParsedContent)parts.get("parts");
                List<MultipartParsedContent.PartContent> partsInfo = content.getParts();
                Values val = new Values();

                // Numbering starts at 1. The lambda can only use effectively final locals, so a
                // mutable holder carries the count.
                AtomicInteger counter = new AtomicInteger(1);
                partsInfo.forEach((part) -> {
                    String partName = part.getPartNameKey();
                    String contentType = part.getContentType();
                    String charSet = null;

                    // Splits parameters off the type. For example, text/plain; charset="UTF-8"
                    // gives contentType text/plain and charSet UTF-8. A parameter that does not
                    // split into exactly two pieces on '=' is ignored.
                    if(!ValidationsUtil.isNullOREmpty(contentType)) {
                        String[] contentMappingParts = contentType.split(";");
                        contentType = contentMappingParts[0];
                        for (int i = 1; i < contentMappingParts.length; i++) {
                            String[] extraParams = contentMappingParts[i].split("=");
                            if (extraParams.length == 2 && extraParams[0].trim().equalsIgnoreCase("charset")) {
                                charSet = extraParams[1].trim().replace("\"", "");

                            }
                        }
                    }

                    // File uploads and parts with no type go to ContentHandler_Default. Other
                    // parts go to the handler registered for their stripped type.
                    ContentHandler handler = !ValidationsUtil.isNullOREmpty(contentType) && !part.isFileUpload() ?  ServerAPI.getContentHandler(contentType) : new ContentHandler_Default();
                    Values retVal = new Values();
                    try {
                        retVal = handler.getInputValues(part.getPartContent(),state);
                        Object returnedStream = retVal.get("contentStream");

                        // For a file upload that returned a stream, the stream is read fully into
                        // bytes, stored under the part name, or under "contentStream" if the part
                        // has no name. A handler result with no stream is nested under the part
                        // name instead.
                        if(returnedStream != null && returnedStream instanceof java.io.InputStream){
                            if(part.isFileUpload()){
                                String key = ValidationsUtil.isNullOREmpty(partName) ? "contentStream" : partName;
                                retVal.remove("contentStream");
                                retVal.put(key, Streams.readFullyAndClose((InputStream) returnedStream));
                            }
                        }
                        else{
                            Values tempValue = new Values();
                            tempValue.put(partName, retVal);
                            retVal = tempValue;
                        }
                    } catch (IOException e) {
                       // Lambdas cannot throw checked exceptions, so the IOException is rethrown
                       // without being declared.
                       MultiPartProcessorUtils.sneakyThrow(e);
                    }

                    if(contentType != null){
                    // Stores the full header value, parameters included, not the stripped type.
                    retVal.put("contentType", part.getContentType());
                    }

                    IDataMap headers = new IDataMap(part.getHeaders());
                    retVal.put("headers", headers.getIData());

                    if(part.isFileUpload()){
                        retVal.put("name", part.getFileName());
                    }else {
                        if(ValidationsUtil.isNullOREmpty(contentType) || contentType.toLowerCase().startsWith("text/")) {
                            try {
                                byte[] contentBytes = Streams.readFullyAndClose(part.getPartContent());
                                String contentString = charSet != null ? new String(contentBytes, charSet) : new String(contentBytes);
                                retVal.remove("contentStream");
                                retVal.put(ValidationsUtil.isNullOREmpty(partName) ? "contentString" : partName, contentString);
                            } catch (IOException e) {
                                // do nothing
                            }
                        }
                    }
                    // For example, the third part is stored as "$part_3".
                    val.put("$part_"+counter.getAndIncrement(), retVal);
                });
               return val;
            }
        }

        // Non-multipart path: decoding runs inside transmission-rate enforcement on the same
        // stream.
        startTransmissionRateEnforcement(is);
        Values values = coder.decode(is);
        stopTransmissionRateEnforcement(is);
        return values;
    }

    @Override
    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {

        // for multipart requests, defaultcoder will be deployed
        if(coder instanceof MultipartCoder){
               // The response is never multipart-encoded; DefaultCoder encodes it instead.
               coder = new DefaultCoder();
        }
        coder.encode(os,out);
        // Cleared so that the next request gets a new coder.
        coder = null;

    }

    @Override
    public String getContentType() {
        return _httpContentType;
    }

    protected void setContentType(InvokeState state) {
        HttpHeader hh = null;
        ProtocolInfoIf httpstate = state.getProtocolInfoIf();
        if (httpstate != null) {
            hh = (HttpHeader) httpstate.getProtocolProperty("Req_Header");
        }
        if (hh != null) {
            _httpContentType = hh.getFieldValue("Content-Type");
        }
    }

    /**
     * Returns the Content-Length header as an int. Returns 0 when there is no header, or when the
     * field is empty or "0".
     */
    public int getContentLength(InvokeState state) {

        HttpHeader hdr = (HttpHeader)state.getProtocolInfoIf().getProtocolProperty("Req_Header");
        if (hdr != null) {
            String contentLength = hdr.getFieldValue("Content-Length");
            if (!ValidationsUtil.isNullOREmpty(contentLength) && !"0".equals(contentLength)) {

                return Integer.parseInt(contentLength);
            }
        }

        return 0;
    }
}
