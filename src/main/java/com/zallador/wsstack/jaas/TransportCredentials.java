/*
 * Carries the headers of a request's transport in insertion order, and its client certificate
 * chain; getHeaders returns the live map, so edits through it change this object.
 */
package com.zallador.wsstack.jaas;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

/** The credentials that came with a request on its transport: headers and the client certificate chain. */
public class TransportCredentials
{
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private X509Certificate[] certificateChain;

    public void addHeader(String name, String value)
    {
        // Adding a name that is already present replaces its value but keeps its first position.
        headers.put(name, value);
    }

    public String getHeader(String name)
    {
        return headers.get(name);
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public void setCertificateChain(X509Certificate[] certificateChain)
    {
        this.certificateChain = certificateChain;
    }

    public X509Certificate[] getCertificateChain()
    {
        return certificateChain;
    }
}
