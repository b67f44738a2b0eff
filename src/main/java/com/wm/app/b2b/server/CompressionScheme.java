/*
 * Maps HTTP-style compression names to their enum constants and to the compression actions that
 * carry them out. getValidScheme picks a supported scheme name out of a raw, possibly multi-valued
 * header string, and get turns a constant into a new action object.
 */
package com.wm.app.b2b.server;

import com.wm.util.ValidationsUtil;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public enum CompressionScheme {
	GZIP("gzip"), DEFLATE("deflate"); 

    /**
     * Lower-case wire name ("gzip" or "deflate"), compared against header tokens in
     * getValidScheme.
     */
    private final String name;       

    private CompressionScheme(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
    
    /**
     * Builds a new action on each call. A null argument makes the switch throw
     * NullPointerException.
     */
    public static ICompressionAction get(final CompressionScheme encodingType) {
        ICompressionAction action = null;
    	switch (encodingType) {
    	case GZIP:
    		action = new GzipCompressionAction();
    	    break;
    	case DEFLATE:
    		action = new DeflateCompressionAction();
    	    break;
    	// Falls back to gzip for any constant not listed above.
    	default:
    		action = new GzipCompressionAction();
    	    break;
    	}
    	return action;
    }
    
    /**
     * Returns null for a null or empty string, or when no token names a supported scheme.
     */
    public static String getValidScheme(String encodingType) {
        if(!ValidationsUtil.isNullOREmpty(encodingType)) {
            encodingType = encodingType.toLowerCase();
            if(EnumUtils.isValidEnum(CompressionScheme.class, encodingType)) {
                return encodingType;
            } else {
                List<String> enumNames = Stream.of(CompressionScheme.values())
                        .map(CompressionScheme::getName)
                        .collect(Collectors.toList());
                // Splits the list on commas, then each entry on semicolons, and trims every piece.
                // Weights are never compared, so the first matching piece in text order wins. For
                // example, "deflate;q=0.5, gzip" gives "deflate", then "q=0.5" and "gzip", and
                // "deflate" is returned.
                String[] encodings = StringUtils.split(encodingType,',');
                if (null != encodings && encodings.length > 0) {
                    for (final String encoding : encodings) {
                        final String[] encodingsWithWeight = StringUtils.split(encoding,';');
                        for (String encodingString : encodingsWithWeight) {
                            encodingString = encodingString.trim();
                            if (enumNames.contains(encodingString)) {
                               return encodingString ;
                            }
                        }
                    }
                }
            }

        }
        return null;
    }
}
