package com.wm.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input side of an HTTP connection. HttpHeader reads the head of each message through
 * readLine; read then returns the body of that message only, decoding chunked transfer coding
 * and stopping at Content-Length, so the next message on a kept-alive connection stays unread.
 */
public class HttpInputStream extends InputStream {

    private static final int NONE = 0, LENGTH = 1, CHUNKED = 2, TO_EOF = 3;

    private InputStream raw;
    private InputStream override = null;
    private HttpHeader header;
    private int mode = NONE;
    private long remaining = 0;
    private boolean chunkEof = false;
    private boolean responseValid = false;
    private boolean rgConnection = false;
    private boolean ignoreHeaderReadCheck = false;

    // minimum transmission rate (watt.security.min.transmissionRate, bytes a second; 0 = none)
    private long enforceStart = -1;
    private long enforceBytes = 0;
    private long minRate = 0;

    // mark/reset and cloning work on the decoded body
    private ByteArrayOutputStream recording = null;
    private int markLimit = 0;
    private byte[] replay = null;
    private int replayPos = 0;

    public HttpInputStream(InputStream in, HttpHeader header) {
        this.raw = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
        this.header = header;
    }

    /** Takes the header of the next message; its body starts once the header has been read. */
    public void setHeader(HttpHeader header) {
        this.header = header;
        this.chunkEof = false;
        this.remaining = 0;
        this.mode = NONE;
        this.override = null;
    }

    /** Called by HttpHeader.read: works out where the body that follows the header ends. */
    void startBody(HttpHeader header) throws HttpFormatException {
        setHeader(header);
        if (header.isChunked()) {
            mode = CHUNKED;
            remaining = 0;
            return;
        }
        String cl = header.getFieldValue("Content-Length");
        if (cl != null) {
            try {
                remaining = Long.parseLong(cl.trim());
                mode = LENGTH;
                return;
            } catch (NumberFormatException e) {
                throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "15", "", 400);
            }
        }
        if (header.getRequestType() >= 0) {
            // a request without length or chunking has no body
            mode = LENGTH;
            remaining = 0;
        } else {
            int code = header.getResponseCode();
            mode = (code < 200 || code == 204 || code == 304) ? LENGTH : TO_EOF;
            remaining = 0;
        }
    }

    /** A line of the message head without its CR LF, or null at the end of the stream. */
    String readLine(int max) throws IOException {
        StringBuilder sb = new StringBuilder(80);
        int c;
        while ((c = raw.read()) >= 0) {
            if (c == '\n') {
                int n = sb.length();
                if (n > 0 && sb.charAt(n - 1) == '\r') {
                    sb.setLength(n - 1);
                }
                return sb.toString();
            }
            if (sb.length() >= max) {
                throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "24", "", 431);
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    void setResponseValid(boolean valid) {
        responseValid = valid;
    }

    /** Whether the last response head was read completely. */
    public boolean isResponseValid() {
        return responseValid;
    }

    /** Whether the body may be read though no header was read before it. */
    public void setIgnoreHeaderReadCheck(boolean ignore) {
        ignoreHeaderReadCheck = ignore;
    }

    public void setRGConnection(boolean rg) {
        rgConnection = rg;
    }

    /**
     * From now on a body that arrives slower than watt.security.min.transmissionRate bytes a
     * second (measured after the first ten seconds) is refused.
     */
    public void startTransmissionRateEnforcement() {
        minRate = Long.getLong("watt.security.min.transmissionRate", 0L);
        enforceStart = System.currentTimeMillis();
        enforceBytes = 0;
    }

    public void stopTransmissionRateEnforcement() {
        enforceStart = -1;
    }

    private void checkRate(int n) throws IOException {
        if (enforceStart < 0 || minRate <= 0) {
            return;
        }
        enforceBytes += Math.max(n, 0);
        long ms = System.currentTimeMillis() - enforceStart;
        if (ms > 10000 && enforceBytes * 1000 / ms < minRate) {
            throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "24", "", 408);
        }
    }

    // ------------------------------------------------------------------ body

    private int readBody(byte[] b, int off, int len) throws IOException {
        switch (mode) {
        case LENGTH:
            if (remaining <= 0) {
                return -1;
            }
            int n = raw.read(b, off, (int) Math.min(len, remaining));
            if (n > 0) {
                remaining -= n;
            }
            return n;
        case CHUNKED:
            if (chunkEof) {
                return -1;
            }
            if (remaining == 0) {
                String line = readLine(1024);
                if (line != null && line.length() == 0) {
                    line = readLine(1024); // the CR LF after the previous chunk
                }
                if (line == null) {
                    chunkEof = true;
                    return -1;
                }
                int semi = line.indexOf(';');
                try {
                    remaining = Long.parseLong((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
                } catch (NumberFormatException e) {
                    throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "24", "", 400);
                }
                if (remaining == 0) {
                    // the last chunk: skip the trailer up to the empty line
                    String t;
                    while ((t = readLine(65536)) != null && t.length() > 0) {
                        // trailer fields are not used
                    }
                    chunkEof = true;
                    return -1;
                }
            }
            int m = raw.read(b, off, (int) Math.min(len, remaining));
            if (m > 0) {
                remaining -= m;
            } else if (m < 0) {
                chunkEof = true;
            }
            return m;
        case TO_EOF:
            return raw.read(b, off, len);
        default:
            // no header read yet: the body is read to the end only when asked to
            return ignoreHeaderReadCheck ? raw.read(b, off, len) : -1;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n;
        while ((n = read(one, 0, 1)) == 0) {
            // a zero-length read only happens between chunks
        }
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n;
        if (replay != null && replayPos < replay.length) {
            n = Math.min(len, replay.length - replayPos);
            System.arraycopy(replay, replayPos, b, off, n);
            replayPos += n;
        } else if (override != null) {
            n = override.read(b, off, len);
        } else {
            n = readBody(b, off, len);
        }
        checkRate(n);
        if (n > 0 && recording != null) {
            if (recording.size() + n > markLimit) {
                recording = null;
            } else {
                recording.write(b, off, n);
            }
        }
        return n;
    }

    /** Whether the body has unread bytes. */
    public boolean hasMoreData() throws IOException {
        if (replay != null && replayPos < replay.length) {
            return true;
        }
        switch (mode) {
        case LENGTH:
            return remaining > 0;
        case CHUNKED:
            return !chunkEof;
        case TO_EOF:
            return raw.available() > 0;
        default:
            return false;
        }
    }

    @Override
    public int available() throws IOException {
        if (replay != null && replayPos < replay.length) {
            return replay.length - replayPos;
        }
        if (mode == LENGTH) {
            return (int) Math.min(raw.available(), remaining);
        }
        return mode == NONE ? 0 : Math.min(raw.available(), mode == CHUNKED ? (int) remaining : Integer.MAX_VALUE);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        markLimit = readlimit;
        recording = new ByteArrayOutputStream();
        if (replay != null && replayPos < replay.length) {
            // bytes already replayed are behind the mark; the rest are recorded as read again
            byte[] rest = new byte[replay.length - replayPos];
            System.arraycopy(replay, replayPos, rest, 0, rest.length);
            replay = rest;
            replayPos = 0;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        if (recording == null) {
            throw new IOException("Resetting to an invalid mark");
        }
        byte[] seen = recording.toByteArray();
        byte[] rest = replay == null ? new byte[0] : java.util.Arrays.copyOfRange(replay, replayPos, replay.length);
        replay = new byte[seen.length + rest.length];
        System.arraycopy(seen, 0, replay, 0, seen.length);
        System.arraycopy(rest, 0, replay, seen.length, rest.length);
        replayPos = 0;
        recording = new ByteArrayOutputStream();
    }

    /**
     * A copy of the rest of the body (at most limit bytes; all with a negative limit). The body
     * stays readable from this stream.
     */
    public InputStream getClonedStream(long limit) throws IOException {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        ByteArrayOutputStream savedRecording = recording;
        recording = null;
        long left = limit < 0 ? Long.MAX_VALUE : limit;
        int n;
        while (left > 0 && (n = read(buf, 0, (int) Math.min(buf.length, left))) >= 0) {
            copy.write(buf, 0, n);
            left -= n;
        }
        recording = savedRecording;
        byte[] bytes = copy.toByteArray();
        byte[] rest = replay == null ? new byte[0] : java.util.Arrays.copyOfRange(replay, replayPos, replay.length);
        replay = new byte[bytes.length + rest.length];
        System.arraycopy(bytes, 0, replay, 0, bytes.length);
        System.arraycopy(rest, 0, replay, bytes.length, rest.length);
        replayPos = 0;
        return new ByteArrayInputStream(bytes);
    }

    public InputStream getClonedStream(int limit) throws IOException {
        return getClonedStream((long) limit);
    }

    /** The body as a plain stream (for a decoder to wrap). */
    public InputStream getInStream() {
        final HttpInputStream self = this;
        return override != null ? override : new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = self.readBody(one, 0, 1);
                return n <= 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return self.readBody(b, off, len);
            }
        };
    }

    /** Reads the body through the given stream from now on (a decompressing wrapper of getInStream). */
    public void setInStream(InputStream in) {
        override = in;
    }

    @Override
    public void close() throws IOException {
        if (override != null) {
            override.close();
        }
        raw.close();
    }
}
