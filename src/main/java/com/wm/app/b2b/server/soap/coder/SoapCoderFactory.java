package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;

/** Makes the SOAP coder for a SOAP version (0: 1.1, 1: 1.2) and a binding style and use. */
public class SoapCoderFactory
{
    static String protocol(int soapVersion)
    {
        return soapVersion == 1 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol";
    }

    /** The rpc/encoded coder. */
    public static ISoapCoder create(int soapVersion)
    {
        SoapCoder coder = new SoapCoder();
        coder.setProtocol(protocol(soapVersion));
        return coder;
    }

    public static ISoapCoder create(int soapVersion, CoderConstants.STYLE_USE styleAndUse)
    {
        switch (styleAndUse) {
            case document_literal:
                return new DocumentLiteralCoder(protocol(soapVersion));
            case rpc_literal:
                return new RPCLiteralCoder(protocol(soapVersion));
            default:
                return create(soapVersion);
        }
    }

    /** The coder that works on the Axiom objects of the web service stack. */
    public static AxiomSoapCoder createAxiomSoapCoder(CoderConstants.STYLE_USE styleAndUse)
    {
        return new AxiomSoapCoder(styleAndUse);
    }
}
