// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.impl;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a bytes message as a stream.
 */
public class WmJMSInputStream extends InputStream {

    private final BytesMessage _message;
    private boolean _closed;

    public WmJMSInputStream(BytesMessage message) throws JMSException {
        _message = message;
        _message.reset();
    }

    public BytesMessage getMessage() {
        return _message;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n <= 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (_closed) {
            throw new IOException("stream closed");
        }
        if (len == 0) {
            return 0;
        }
        try {
            if (off == 0) {
                return _message.readBytes(buf, len);
            }
            byte[] tmp = new byte[len];
            int n = _message.readBytes(tmp, len);
            if (n > 0) {
                System.arraycopy(tmp, 0, buf, off, n);
            }
            return n;
        } catch (JMSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void close() throws IOException {
        _closed = true;
    }
}
