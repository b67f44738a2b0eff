package com.wm.app.b2b.server;

import com.zallador.is.interceptor.HttpInterceptorManager;
import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.text.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HTTPResponse  {

    /**
     * The HTTP Response class encapsulates a (possibly chunked)
     * HTTP Response.
     */

    private static final int CHUNK_SIZE = 8192;

    // HTTP response header
    private String requestVersion;
    private HttpHeader response;
    private HttpOutputStream output;

    // The body of the response can come from one of several
    // sources. The first type is a buffered response, in which
    // all of the data has been generated and buffered in a
    // ByteOutputBuffer object. The second is a stream type which
    // passes data directly from an input stream. Finally the
    // third is the ibuffer type where data is buffered by an
    // IBuffer. If neither is provided, then no content
    // information is provided.
    private ByteOutputBuffer responseBytes;
    private InputStream responseStream;
    private int responseLength;

    private String httpInterceptorCorrelationID;

    //reference to IBuffer
    private IBuffer ibuffer = null;

    // Internal flag used to indicate whether to serve the header
    // and/or body of this response. Generally this is only disabled
    // for HTTP HEAD requests. Defaults to WITH both header and content
    // (cf. function doc below).
    private boolean useHeader = true;
    private boolean useContent = true;

    public HTTPResponse() {
        this(null);
    }

    /**
     * The output may be null here, as with the no-argument constructor; send and chunked
     * getOutputStream then have no stream to write to until one is supplied.
     */
    public HTTPResponse(HttpOutputStream output) {
        // Start with a default (1.1) version. The dispatcher will change
        // the header if the user wishes to serve an HTTP 1.0 response.
        response = new HttpHeader(2);
        // Version 1 marks HTTP/1.1 and 0 marks HTTP/1.0, matching setHeaderHttpVersion.
        response.setHttpVersion(1);
        this.output = output;
        if (output != null) {
            output.setHeader(response);
        }
        responseBytes = null;
        responseStream = null;
        responseLength = 0;
    }

    public void setRequestVersion(String version) {
        requestVersion = version;
        setHeaderHttpVersion(version);
    }

    /**
     * Any version string other than these two leaves the header version unchanged.
     */
    private void setHeaderHttpVersion(String version) {
        if ("HTTP/1.1".equals(version)) {
            response.setHttpVersion(1);
        } else if ("HTTP/1.0".equals(version)) {
            response.setHttpVersion(0);
        }
    }

    public HttpHeader getHeader() {
        return response;
    }

    /**
     * Indicate whether or not to attempt to send the HTTP response
     * header. Set to false for HEAD requests.
     */
    public void setUseHeader(boolean useHeader) {
        this.useHeader = useHeader;
    }

    /**
     * Indicate whether or not to attempt to send the HTTP response
     * content. Set to false for HEAD requests.
     */
    public void setUseContent(boolean useContent) {
        this.useContent = useContent;
    }

    /**
     * The first write switches the response to buffered mode and discards any stream set up by
     * setOutputByStream.
     */
    public void write(byte[] b) throws IOException {
        if (responseBytes == null) {
            responseBytes = new ByteOutputBuffer();
            responseStream = null;
            responseLength = 0;
        }
        responseBytes.write(b);
    }

    public void write(byte[] b, int pos, int len) throws IOException {
        if (responseBytes == null) {
            responseBytes = new ByteOutputBuffer();
            responseStream = null;
            responseLength = 0;
        }
        responseBytes.write(b, pos, len);
    }

    /**
     * Return an output stream which can be used to write to the
     * response contents. If this is a chunked response, direct
     * to the socket output. Otherwise the data must be buffered
     * so that it can be sent with a content-length header.
     */
    public OutputStream getOutputStream() {
        // When chunked, content already buffered is closed and dropped, and later writes go
        // straight to the connection output.
        if (response.isChunked()) {
            // If chunked, send directly to socket
            if (responseBytes != null) {
                try { responseBytes.close(); } catch (IOException ignore) {}
                responseBytes = null;
            }
            return output;
        }
        if (responseBytes == null) {
            responseBytes = new ByteOutputBuffer();
            responseStream = null;
            responseLength = 0;
        }
        return responseBytes;
    }

    /**
     * This sets up an ibuffer instance to capture and manage response
     * data.
     */
    public void setIBuffer(IBuffer ibuf) throws IOException {
        // Replaces the connection output, so the header and every later write go to the ibuffer's
        // stream.
        ibuffer = ibuf;
        // The ibuffer's output stream is cached here and used for
        // all further output of this response.
        output = ibuf.getOutputStream();
    }

    /**
     *  Set up response using a stream/length combo.
     */
    public void setOutputByStream(InputStream stream, int length) {
        responseStream = stream;
        responseLength = length;
        responseBytes = null;
        // For HTTP/1.1 the stream is sent chunked, so any Content-Length is removed; for other or
        // unset versions the given length is kept for send.
        if (requestVersion != null && requestVersion.equals("HTTP/1.1")) {
            response.setField("Transfer-Encoding", "chunked");
            response.clearField("Content-Length");
        }
    }

    /**
     * Return the length of the response content if known. For
     * bytes or stream-based responses, return the length of the
     * buffer or the length parameter, respectively. For ibuffer
     * based responses, return the ibuffer's content length.
     */
    public int getOutputSize() {
        // Buffered bytes win over an ibuffer, which wins over the stream length, mirroring the
        // order used in writeOutput.
        if (responseBytes != null) {
            return responseBytes.size();
        }
        else if (ibuffer != null) {
            return ibuffer.getContentLength();
        }
        else {
            return responseLength;
        }
    }

    /**
     * Write the response data to the output stream. Note
     * that the data written here is not flushed to the network.
     * The caller must do this.
     */

    public void writeOutput() throws IOException {
        if (responseBytes != null) {
            if(HttpInterceptorManager.isEnabled()){
                HttpInterceptorManager.postProcess(this, responseBytes.toByteArray(), 
                        this.httpInterceptorCorrelationID);
            }
            // This case could arise if the service issued stream
            // output commands which were buffered.
            responseBytes.writeToStream(output);
        }
        else if (responseStream != null) {
            // The user used the setOutputByStream() method to set
            // up a stream to send.
            byte[] data = new byte[CHUNK_SIZE];
            int read;
            // Copies at most the announced length; for example length 10000 takes one 8192-byte
            // read and then up to 1808 more. A shorter stream ends early, and the stream is closed
            // afterwards in either case.
            int toWrite = responseLength;
            while (toWrite > 0) {
                read = responseStream.read(data, 0, Math.min(CHUNK_SIZE, toWrite));
                // A read of zero bytes simply loops and retries.
                if (read > 0) {
                    output.write(data, 0, read);
                    toWrite -= read;
                }
                else if (read < 0) {
                    // stream ended before the announced length
                    break;
                }
            }
            responseStream.close();
        }
        else if (ibuffer != null) {
            ibuffer.flush(true);
        }
        else {
            if(HttpInterceptorManager.isEnabled()){
                // empty content, invoke postProcess with empty array (no content)
                HttpInterceptorManager.postProcess(this, new byte[0], this.httpInterceptorCorrelationID);
            }
            // This implied that there is no content to output.
        }
    }

    /**
     * Send the response header and body to the client.
     */
    public void send() throws IOException {
        // Header defaults are filled in only when the header is actually written.
        if (useHeader) {
            // Set default headers, if needed.
            if (!response.isChunked()) {
                // For HEAD requests the length is sent as 0 rather than the real size of the body.
                if (!useContent) {
                    // Note that we tell the client the content length is
                    // 0. We do not remove the field.
                    response.setField("Content-Length", "0");
                }
                else {
                    // Note that we consider the content-length setting
                    // to take priority over the actual length as determined
                    // from generating the response (important for setOutputByStream).
                    //
                    // We only want to set the default Content-Length if the header
                    // does not already contain a value for this field.
                    if (Strings.isEmpty(response.getFieldValue("Content-Length"))) {
                        response.setField("Content-Length", Integer.toString(getOutputSize()));
                    }
                }
            }
            response.write(output);
        }
        if (useContent) {
            writeOutput();
        }
        // Flushes even when neither header nor content was written.
        output.flush(true);
    }

    /**
     * Set the content type header.
     */
    public void setContentType(String contentType) {
        // Set or update ContentType field.
        response.setField("Content-Type", contentType);
    }

    /**
     * Return correlation id used for http interceptor
     * @return correlation id
     */
    public String getHttpInterceptorCorrelationID() {
        return httpInterceptorCorrelationID;
    }

    /**
     * Set http interceptor correlation ID
     * @param correlationID correlation ID
     */
    public void setHttpInterceptorCorrelationID(String correlationID) {
        this.httpInterceptorCorrelationID = correlationID;
    }

}
