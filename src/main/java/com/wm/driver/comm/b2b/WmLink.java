package com.wm.driver.comm.b2b;

import com.wm.io.comm.ILink;

import java.io.IOException;

/** A connection over which protocol messages are exchanged, e.g. an HTTP request and its reply. */
public interface WmLink extends ILink {

    void send(WmMessage message) throws IOException;
}
