package com.talrero.ws.security.helpers;

import com.talrero.fabric.agent.FabricMessageContext;
import java.security.cert.X509Certificate;

/** Checks the certificate chain of a signed message against the truststore that fits the message. */
public interface CertPathValidationHelper {

    /** Returns when the chain is valid and trusted; throws a SecurityException otherwise. */
    void validate(X509Certificate[] chain, FabricMessageContext context);
}
