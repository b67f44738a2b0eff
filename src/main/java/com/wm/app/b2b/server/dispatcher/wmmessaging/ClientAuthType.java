package com.wm.app.b2b.server.dispatcher.wmmessaging;

/**
 * How a messaging connection alias authenticates to the messaging server; the text form is the
 * value of the alias setting clientAuthType.
 */
public enum ClientAuthType {

    BASIC("basic"),
    SSL("ssl"),
    NONE("none");

    private final String type;

    ClientAuthType(String name) {
        type = name;
    }

    @Override
    public String toString() {
        return type;
    }
}
