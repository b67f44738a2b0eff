package com.wm.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output side of an HTTP connection. The header goes out once, before the first byte of
 * the body (HttpHeader.write, writeHeader, or the first write); when it announces chunked
 * transfer coding, the body is sent in chunks and flush(true) ends it with the last chunk.
 */
public class HttpOutputStream extends FilterOutputStream {

    private HttpHeader header;
    private boolean headerWritten = false;
    private boolean finished = false;

    public HttpOutputStream(OutputStream out, HttpHeader header) {
        super(out);
        this.header = header;
    }

    /** Starts a new message with the given header. */
    public void setHeader(HttpHeader header) {
        this.header = header;
        this.headerWritten = false;
        this.finished = false;
    }

    /** Writes the header now; flush sends it to the peer at once. */
    public void writeHeader(boolean flush) throws IOException {
        if (!headerWritten && header != null) {
            header.write(this);
        }
        if (flush) {
            out.flush();
        }
    }

    /** Called by HttpHeader.write with the encoded head of the message; a second head is not sent. */
    void writeHeaderBytes(byte[] b) throws IOException {
        if (headerWritten) {
            return;
        }
        out.write(b, 0, b.length);
        headerWritten = true;
    }

    private boolean chunking() {
        return headerWritten && header != null && header.isChunked();
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        if (!headerWritten && header != null) {
            header.write(this);
        }
        if (chunking()) {
            out.write((Integer.toHexString(len) + "\r\n").getBytes("ISO-8859-1"));
            out.write(b, off, len);
            out.write(CRLF);
        } else {
            out.write(b, off, len);
        }
    }

    private static final byte[] CRLF = { '\r', '\n' };

    /**
     * Flushes; with end true the message is complete, so a chunked body gets its last chunk.
     */
    public void flush(boolean end) throws IOException {
        if (end && chunking() && !finished) {
            out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
            finished = true;
        }
        out.flush();
    }

    @Override
    public void flush() throws IOException {
        flush(false);
    }
}
