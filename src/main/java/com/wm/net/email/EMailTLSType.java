package com.wm.net.email;

/**
 * How a mail connection uses TLS: not at all, STARTTLS on the plain port (Explicit), or TLS from
 * the start (Implicit).
 */
public enum EMailTLSType {
    None, Explicit, Implicit
}
