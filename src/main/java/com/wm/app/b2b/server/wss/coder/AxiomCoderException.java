/*
 * Checked exception for failures of the Axiom SOAP coder, which wraps runtime errors from decoding
 * and encoding in it. Each constructor passes its message, cause or resource bundle key and
 * substitutions straight to LocalizedException.
 */
package com.wm.app.b2b.server.wss.coder;

import com.wm.util.LocalizedException;

public class AxiomCoderException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public AxiomCoderException() { super(); }

    public AxiomCoderException(String message) { super(message); }

    public AxiomCoderException(Throwable cause) { super(cause); }

    public AxiomCoderException(String message, Throwable cause) { super(message, cause); }

    public AxiomCoderException(Class bundleClass, String key, String sourceId) { super(bundleClass, key, sourceId); }

    public AxiomCoderException(Class bundleClass, String key, String sourceId, Object[] subs) { super(bundleClass, key, sourceId, subs); }
}
