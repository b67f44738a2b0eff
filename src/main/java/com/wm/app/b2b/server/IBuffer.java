package com.wm.app.b2b.server;

import java.io.IOException;
import com.wm.net.HttpOutputStream;

/**
 * A response body buffered by its producer (a streamed service output): HTTPResponse writes
 * through its output stream and sends it with flush.
 */
public interface IBuffer {

    HttpOutputStream getOutputStream() throws IOException;

    /** The number of bytes buffered. */
    int getContentLength();

    /** Sends what is buffered; end true completes the body. */
    void flush(boolean end) throws IOException;
}
