/*
 * Builds coders that turn Broker event bodies into documents and back; only version 1, the binary
 * IData form, is supported.
 */
package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;

/**
 * Makes the coders of Broker event bodies. Version 1 encodes the document in the server's binary
 * IData form.
 */
public final class BrokerCoderFactory {

    private BrokerCoderFactory() {
    }

    public static IBrokerCoder create(int version) {
        // Any other version fails at once with an IllegalArgumentException.
        if (version != 1) {
            throw new IllegalArgumentException("Unknown Broker coder version " + version);
        }
        return new BinCoder();
    }

    private static final class BinCoder implements IBrokerCoder {

        /**
         * The record is not used when encoding; only the document's contents are written.
         */
        public byte[] encodeToBytes(IData document, NSRecord record) throws IOException {
            return new IDataBinCoder().encodeToBytes(document);
        }

        public IData decodeFromBytes(byte[] bytes, NSRecord record) throws IOException {
            try {
                return new IDataBinCoder().decodeFromBytes(bytes);
            } catch (InvalidDatatypeException e) {
                // A body that is not a document becomes an unchecked error naming the record, or
                // "?" when the record is null.
                throw new BrokerCoderRuntimeException("Event body of " + (record == null ? "?" : record.getNSName())
                        + " is not a document", e);
            }
        }
    }
}
