/*
 * Answers a WSDL reader's requests from documents held in memory: a base document and a list of
 * WSDLSource entries. One constructor takes a descriptor's kept sources plus separate base bytes;
 * the other takes an array and treats its first entry as the base. Imports are matched against
 * each source's context URI and the last match is remembered.
 */
package com.wm.lang.wsdl;

import com.wm.lang.ns.NSWSDescriptor;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * Resolves the imports of a WSDL from the documents kept with a descriptor, so that deploying
 * it needs no access to the places the documents came from. An import that none of the kept
 * documents answers resolves to null.
 */
public class ISImportsResolver implements WSDLLocator
{
    /**
     * Searched in order, so the first source with a matching URI wins.
     */
    private final List<WSDLSource> sources = new ArrayList<WSDLSource>();
    private final byte[] baseSourceBytes;
    private final String baseURI;
    private String latestImportURI;

    public ISImportsResolver(NSWSDescriptor wsd, byte[] baseSourceBytes, String baseURI)
    {
        this.baseSourceBytes = baseSourceBytes;
        this.baseURI = baseURI;
        WSDLSource[] kept = wsd == null ? null : wsd.getExternalWSDLSources();
        for (int i = 0; kept != null && i < kept.length; i++) sources.add(kept[i]);
    }

    public ISImportsResolver(WSDLSource[] wsdlSources)
    {
        for (int i = 0; wsdlSources != null && i < wsdlSources.length; i++) sources.add(wsdlSources[i]);
        // With a null or empty array the base bytes and URI are null, and getBaseInputSource
        // returns null.
        this.baseSourceBytes = sources.isEmpty() ? null : sources.get(0).getContent();
        this.baseURI = sources.isEmpty() ? null : sources.get(0).getContextURI();
    }

    public InputSource getBaseInputSource()
    {
        if (baseSourceBytes == null) return null;
        // A fresh stream each call, so the base can be read more than once.
        InputSource in = new InputSource(new ByteArrayInputStream(baseSourceBytes));
        // The system id lets relative imports in the base be resolved against its URI.
        in.setSystemId(baseURI);
        return in;
    }

    /** The kept document at importLocation, taken relative to parentLocation. */
    public InputSource getImportInputSource(String parentLocation, String importLocation)
    {
        String resolved = resolve(parentLocation, importLocation);
        for (WSDLSource s : sources) {
            if (s.getContextURI() != null && (s.getContextURI().equals(resolved) || s.getContextURI().equals(importLocation))) {
                // Updated only on a match, so a failed lookup leaves the earlier value.
                latestImportURI = s.getContextURI();
                InputSource in = new InputSource(s.getInputStream());
                in.setSystemId(s.getContextURI());
                return in;
            }
        }
        return null;
    }

    static String resolve(String parent, String location)
    {
        if (location == null) return null;
        if (parent == null) return location;
        try {
            // A malformed parent or location throws and falls back to the raw location.
            return new URI(parent).resolve(new URI(location)).toString();
        } catch (Exception e) {
            return location;
        }
    }

    public String getBaseURI()
    {
        return baseURI;
    }

    public String getLatestImportURI()
    {
        return latestImportURI;
    }

    /**
     * Holds no resources of its own to release.
     */
    public void close()
    {
    }
}
