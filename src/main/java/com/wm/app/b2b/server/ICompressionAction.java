/*
 * Describes data compression and decompression in two forms: applied to a request or response
 * through its ProtocolState, or as a transform from one InputStream to another. It also holds a
 * shared buffer size and two setting keys.
 */
package com.wm.app.b2b.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

/**
 * Base interface to allow the compression and decompression of data.
 */

public interface ICompressionAction {

    /**
     * 1,048,576 bytes is exactly 1 MiB (1024 × 1024).
     */
    int BUFFER_SIZE = 1_048_576;
    String SUPPORT_RESPONSE_COMPRESSION_WATT = "watt.server.http.response.supportCompression";

    String SUPPORT_REQUEST_COMPRESSION_WATT = "watt.server.http.request.supportCompression";

    void applyOnResponse(ProtocolState protocolState) throws IOException;

    void applyOnRequest(ProtocolState protocolState) throws IOException;

    InputStream compress(InputStream in) throws IOException;

    InputStream decompress(InputStream in) throws IOException;

    ExecutorService getGzipTCreator();
}
