/*
 * Collects parts in a byte buffer as they are added; each is opened by a delimiter line and its
 * headers and closed by CRLF. build then puts the message headers in front and the closing
 * delimiter at the end. build consumes nothing, so it can be called again, and parts added later
 * go into the same body with the same boundary.
 */
package com.zallador.is.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Builds a multipart MIME message (for example multipart/form-data) from string and binary parts.
 * The message starts with its own headers (MIME-Version and the Content-Type carrying the
 * boundary), followed by the parts.
 */
public class MultipartSourceBuilder {

    private static final String CRLF = "\r\n";

    /**
     * Each builder gets one random boundary: the prefix plus the 32 hex digits of a UUID with its
     * hyphens removed.
     */
    private final String boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private String contentType = "multipart/form-data";

    public static MultipartSourceBuilder create() {
        return new MultipartSourceBuilder();
    }

    /** The multipart media type of the message; parameters after ';' are dropped. */
    public MultipartSourceBuilder setContentType(String contentType) {
        if (contentType != null && !contentType.trim().isEmpty()) {
            // Example: "multipart/mixed; charset=x" keeps "multipart/mixed". Null or blank input
            // leaves the current type, so the boundary parameter added by build is the only
            // parameter.
            this.contentType = contentType.split(";")[0].trim();
        }
        return this;
    }

    public MultipartSourceBuilder addStringPart(String name, String content, String partContentType,
            Map<String, String> headers) {
        writePartHeaders(name, null, partContentType, headers);
        // A null content gives an empty part, and the CRLF after it puts the next delimiter on its
        // own line.
        write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
        write(CRLF.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    public MultipartSourceBuilder addBinaryPart(String name, byte[] content, String partContentType, String fileName,
            Map<String, String> headers) {
        writePartHeaders(name, fileName, partContentType, headers);
        write(content == null ? new byte[0] : content);
        write(CRLF.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    /** The whole message: its headers, a blank line and the parts, ended by the closing boundary. */
    public InputStream build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The boundary is quoted in the Content-Type parameter and a blank line ends the message
        // headers; with no parts, the closing delimiter follows at once.
        byte[] head = ("MIME-Version: 1.0" + CRLF + "Content-Type: " + contentType + "; boundary=\"" + boundary + "\""
                + CRLF + CRLF).getBytes(StandardCharsets.US_ASCII);
        out.write(head, 0, head.length);
        byte[] parts = body.toByteArray();
        out.write(parts, 0, parts.length);
        byte[] end = ("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.US_ASCII);
        out.write(end, 0, end.length);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private void writePartHeaders(String name, String fileName, String partContentType, Map<String, String> headers) {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append(CRLF);
        sb.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            sb.append("; filename=\"").append(fileName).append('"');
        }
        sb.append(CRLF);
        if (partContentType != null) {
            sb.append("Content-Type: ").append(partContentType).append(CRLF);
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // Content-Type and Content-Disposition are already written above, so entries with
                // those names, in any case, are skipped and not written twice.
                if (!"Content-Type".equalsIgnoreCase(h.getKey()) && !"Content-Disposition".equalsIgnoreCase(h.getKey())) {
                    sb.append(h.getKey()).append(": ").append(h.getValue()).append(CRLF);
                }
            }
        }
        // This blank line separates the part's headers from its content.
        sb.append(CRLF);
        // Part headers are encoded as UTF-8, while the message head and the delimiters use
        // US-ASCII.
        write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void write(byte[] bytes) {
        body.write(bytes, 0, bytes.length);
    }
}
