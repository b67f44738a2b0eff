package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.ValidationsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * Content compression and decompression service.
 * Applies the configured compression scheme to data streams
 * and byte arrays, and detects the HTTP Content-Encoding header.
 * 
 * <b>Usage Example:</b>
 * <pre>
 * ContentCompressor compressor = new ContentCompressor("gzip");
 * Optional&lt;byte[]&gt; compressed = compressor.applyOnRequest(data);
 * </pre>
 */
public class ContentCompressor {

    /** Mime stream parameter name. */
    private static final String MIME_STREAM = "mimeStream";

    /** The compression action to be applied, if any. */
    Optional<ICompressionAction> compressionAction = Optional.ofNullable(null);

    /** Raw byte content of the message body. */
    byte[] bytesBody;

    /** The MIME stream of the message body. */
    InputStream mimeStream;

    /** String representation of the body content. */
    String stringBody;

    /** Parsed IData representation of the full body. */
    IData actualBody;

    /** Flag indicating whether this handler is processing a response. */
    boolean isResponse;

    /**
     * Constructor for a given compression scheme, used when there are no HTTP headers.
     */
    public ContentCompressor(String compressionScheme) {

        Optional.ofNullable(CompressionScheme.getValidScheme(compressionScheme))
                    .ifPresent(ce -> compressionAction = Optional.of(CompressionScheme
                            .get(CompressionScheme.valueOf(ce.toUpperCase()))));
    }
    /**
     * Constructor that initializes compression based on HTTP headers.
     * 
     * Analyzes the HTTP headers to detect compression schemes from
     * various header formats including response headers and request headers.
     * 
     * @param data IData containing headers and body content
     */
    public ContentCompressor(IData data) {

        Optional<IData> responseHeader = Optional.ofNullable(IDataUtil.getIData(data.getCursor(), "header"));
        responseHeader.ifPresentOrElse(h -> Optional
                .ofNullable(CompressionScheme.getValidScheme(getContentEncoding(h))).ifPresent(ce -> {

                    compressionAction = Optional.of(
                            CompressionScheme.get(CompressionScheme.valueOf(ce.toUpperCase())));

                    actualBody = IDataUtil.getIData(data.getCursor(), "body");
                    if (actualBody != null) {
                        bytesBody = (byte[]) IDataUtil.get(actualBody.getCursor(), "bytes");
                        isResponse = true;
                    }
                }),

        () -> {

            Optional<IData> headers = Optional.ofNullable(IDataUtil.getIData(data.getCursor(), "headers"));
            headers.ifPresent(h -> Optional.ofNullable(CompressionScheme.getValidScheme(getCaseInsensitiveHeader(h, "Content-Encoding")))
                        .ifPresent(ce -> {

                            compressionAction = Optional.of(CompressionScheme
                                    .get(CompressionScheme.valueOf(ce.toUpperCase())));

                            actualBody = IDataUtil.getIData(data.getCursor(), "data");

                            if (actualBody != null) {
                                stringBody = IDataUtil.getNonEmptyString(actualBody.getCursor(), "string");
                                bytesBody = (byte[]) IDataUtil.get(actualBody.getCursor(), "bytes");
                                mimeStream = (InputStream) IDataUtil.get(actualBody.getCursor(), MIME_STREAM);
                            }
                        }));
            });
    }

     /**
     * Decompresses byte array data if compression is enabled.
     * 
     * <b>Decompression Logic:</b>
     * <ul>
     * <li>Wraps input bytes in ByteArrayInputStream</li>
     * <li>Applies decompression action</li>
     * <li>Returns decompressed bytes wrapped in Optional</li>
     * </ul>
     * 
     * @param body byte array to decompress
     * @return Optional containing decompressed bytes, empty if compression not configured
     * @throws IOException if decompression fails
     */
    public Optional<byte[]> applyOnResponse(byte[] body) throws IOException{

        Optional<byte[]> dcBytes = Optional.empty();

        if(compressionAction.isPresent()) {

            InputStream stream = compressionAction.get().decompress(new ByteArrayInputStream(body));
            dcBytes = Optional.of(Streams.readFully(stream));
        }

        return dcBytes;
    }

    /**
     * Decompresses input stream data if compression is enabled.
     * 
     * <b>Decompression Logic:</b>
     * <ul>
     * <li>Applies decompression directly to input stream</li>
     * <li>Returns decompressed stream wrapped in Optional</li>
     * </ul>
     * 
     * @param body input stream to decompress
     * @return Optional containing decompressed stream, empty if compression not configured
     * @throws IOException if decompression fails
     */
    public Optional<InputStream> applyOnResponse(InputStream body) throws IOException{

        Optional<InputStream> dcStream = Optional.empty();

        if(compressionAction.isPresent()) {

            dcStream = Optional.of(compressionAction.get().decompress(body));
        }

        return dcStream;
    }

    /**
     * Compresses byte array data if compression is enabled.
     * 
     * <b>Compression Logic:</b>
     * <ul>
     * <li>Wraps input bytes in ByteArrayInputStream</li>
     * <li>Applies compression action</li>
     * <li>Returns compressed bytes wrapped in Optional</li>
     * </ul>
     * 
     * @param body byte array to compress
     * @return Optional containing compressed bytes, empty if compression not configured
     * @throws IOException if compression fails
     */
    public Optional<byte[]> applyOnRequest(byte[] body) throws IOException {

        Optional<byte[]> compressedBytes = Optional.empty();

        if(compressionAction.isPresent()) {

            InputStream stream = compressionAction.get().compress(new ByteArrayInputStream(body));
            compressedBytes = Optional.of(Streams.readFully(stream));
        }

        return compressedBytes;
    }

    /**
     * Compresses input stream data if compression is enabled.
     * 
     * <b>Compression Logic:</b>
     * <ul>
     * <li>Applies compression directly to input stream</li>
     * <li>Returns compressed stream wrapped in Optional</li>
     * </ul>
     * 
     * @param body input stream to compress
     * @return Optional containing compressed stream, empty if compression not configured
     * @throws IOException if compression fails
     */
    public Optional<InputStream> applyOnRequest(InputStream body) throws IOException {

        Optional<InputStream> compressedStream = Optional.empty();

        if(compressionAction.isPresent()) {

            compressedStream = Optional.of(compressionAction.get().compress(body));
        }

        return compressedStream;
    }

    /**
     * Compresses the request payload in various formats.
     * 
     * <b>Compression Processing:</b>
     * <ul>
     * <li>Processes string body by converting to bytes and compressing</li>
     * <li>Processes byte body by compressing directly</li>
     * <li>Processes MIME stream by compressing stream content</li>
     * </ul>
     * 
     * @throws IOException if compression fails
     */
    public void compressRequestPayload() throws IOException {
        try {
            if (!ValidationsUtil.isNullOREmpty(stringBody)) {

                applyOnRequest(EncUtil.getNetBytes(stringBody)).ifPresent(encodedBytes -> {
                    IDataUtil.remove(actualBody.getCursor(), "string");
                    IDataUtil.put(actualBody.getCursor(), "bytes", encodedBytes);
                });
            } else if (bytesBody != null) {
                applyOnRequest(bytesBody).ifPresent(encodedBytes -> IDataUtil.put(actualBody.getCursor(), "bytes", encodedBytes));
            } else if (mimeStream != null) {
                applyOnRequest(mimeStream).ifPresent(encodedStream ->  IDataUtil.put(actualBody.getCursor(), MIME_STREAM, encodedStream));
            }
        } catch (IOException ioException) {
            JournalLogger.logError(9998, 1, ioException);
            throw ioException;
        }
    }

    /**
     * Decompresses the response payload.
     * 
     * <b>Decompression Processing:</b>
     * <ul>
     * <li>Processes only if this is a response and bytes body exists</li>
     * <li>Decompresses byte content and updates the body</li>
     * </ul>
     * 
     * @throws IOException if decompression fails
     */
    public void deCompressResponsePayload() throws IOException {
        try {
            if (isResponse && bytesBody != null) {
                applyOnResponse(bytesBody).ifPresent(encodedBytes -> IDataUtil.put(actualBody.getCursor(), "bytes", encodedBytes));
            }
        } catch (IOException ioException) {
            JournalLogger.logError(9998, 1, ioException);
            throw ioException;
        }
    }

    /**
     * Performs case-insensitive header field lookup.
     * 
     * <b>Lookup Logic:</b>
     * <ul>
     * <li>Iterates through header data using cursor</li>
     * <li>Compares field names ignoring case</li>
     * <li>Returns field value if match found</li>
     * <li>Destroys the cursor when done</li>
     * </ul>
     * 
     * @param headerData IData containing header fields
     * @param fieldName name of the header field to look up
     * @return field value, or null if not found
     */
    public String getCaseInsensitiveHeader(IData headerData, String fieldName) {

        String contentEncodingStr = null;
        if (headerData != null && !ValidationsUtil.isNullOREmpty(fieldName)) {

            IDataCursor headerCursor = headerData.getCursor();
            while (headerCursor.next()) {

                String key = headerCursor.getKey();
                if (key.equalsIgnoreCase(fieldName)) {

                    contentEncodingStr = IDataUtil.getString(headerCursor);
                    headerCursor.destroy();
                    break;
                }
            }

            headerCursor.destroy();
        }

        return contentEncodingStr;
    }

    /**
     * Extracts Content-Encoding header from response header structure.
     * 
     * <b>Response Header Processing:</b>
     * <ul>
     * <li>Searches for 'lines' section in response header</li>
     * <li>Performs case-insensitive search within lines</li>
     * <li>Returns Content-Encoding value if found</li>
     * <li>Destroys the cursors when done</li>
     * </ul>
     * 
     * @param headerData IData containing response header structure
     * @return Content-Encoding value, or null if not found
     */
    private static String getContentEncoding(IData headerData) {
        String contentEncodingStr = null;

        if (headerData != null) {
            IDataCursor headerCursor = headerData.getCursor();
            IData lines = null;

            while (headerCursor.next()) {
                String key = headerCursor.getKey();

                if (key.equalsIgnoreCase("lines")) {

                    lines = IDataUtil.getIData(headerCursor);
                    IDataCursor linesCursor = lines.getCursor();
                    while (linesCursor.next()) {
                        String line = linesCursor.getKey();

                        if (line.equalsIgnoreCase("Content-Encoding")) {

                            contentEncodingStr = IDataUtil.getString(linesCursor);
                            break;
                        }
                    }

                    linesCursor.destroy();
                    break;
                }
            }

            headerCursor.destroy();
        }

        return contentEncodingStr;
    }

}
