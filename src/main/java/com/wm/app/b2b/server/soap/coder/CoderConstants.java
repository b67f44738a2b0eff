package com.wm.app.b2b.server.soap.coder;

/** The binding styles and uses that a SOAP coder handles. */
public interface CoderConstants
{
    /** Style and use of a binding; the names are "style_use" as deriveStyleAndUse builds them. */
    enum STYLE_USE
    {
        rpc_encoded, rpc_literal, document_literal, document_encoded
    }

    /** Display names of the coders, by STYLE_USE ordinal. */
    String[] SOAP_CODER_NAMES = { "RPC/Encoded", "RPC/Literal", "Document/Literal", "Document/Encoded" };
}
