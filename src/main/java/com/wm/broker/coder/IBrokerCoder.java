package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

import java.io.IOException;

/**
 * Turns a document into the binary body of a Broker event of its publishable document type, and
 * back.
 */
public interface IBrokerCoder {

    byte[] encodeToBytes(IData document, NSRecord record) throws IOException;

    /** Throws BrokerCoderRuntimeException for bytes that do not hold a document. */
    IData decodeFromBytes(byte[] bytes, NSRecord record) throws IOException;
}
