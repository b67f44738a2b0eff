package com.wm.streamprocessing.serialization;

/** The coder between four big-endian bytes and an Integer; it has no settings. */
public class IntegerCoderConfig extends DefaultCoderConfig {

    public CoderType getCoderType() {
        return CoderType.INTEGER;
    }
}
