/*
 * Turns an asset's source, location, category and name into a java.net.URI with the scheme "uri".
 * Every public overload ends in build. The enum overloads take each enum's value and use
 * AssetSourceType.IS when the source is null. The string overloads always use IS. The UriType
 * overloads turn Physical into the configured server identifier and Logical into no fragment.
 */
package com.zallador.is.metadata.util;

import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetSourceType;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds asset URIs of the form uri://source/location/category/name. A logical URI names the
 * asset wherever it is deployed; a physical URI adds this server's identifier as its fragment.
 */
public class URIFactory {

    public static final String SCHEME = "uri";

    public enum UriType {
        Logical, Physical
    }

    public static URI createURI(AssetSourceType source, AssetLocationType location, AssetCategoryType category,
            String name, UriType uriType) {
        return createURI(source, location, category, name, identifierFor(uriType));
    }

    public static URI createURI(AssetSourceType source, AssetLocationType location, AssetCategoryType category,
            String name, String identifier) {
        return build((source == null ? AssetSourceType.IS : source).getValue(), location == null ? null : location.getValue(),
                category == null ? null : category.getValue(), name, identifier);
    }

    public static URI createURI(String location, String category, String name, UriType uriType) {
        return createURI(location, category, name, identifierFor(uriType));
    }

    public static URI createURI(String location, String category, String name, String identifier) {
        return build(AssetSourceType.IS.getValue(), location, category, name, identifier);
    }

    /**
     * Any value other than Physical, null included, gives null, so the URI gets no fragment.
     */
    private static String identifierFor(UriType uriType) {
        return uriType == UriType.Physical ? APConfiguration.getInstance().getIdentifier() : null;
    }

    private static URI build(String source, String location, String category, String name, String identifier) {
        StringBuilder sb = new StringBuilder("//");
        sb.append(source);
        // Null parts are skipped without leaving a gap: with source value S, a null location,
        // category c and name n, the part after the scheme is //S/c/n.
        for (String part : new String[] {location, category, name}) {
            if (part != null) {
                sb.append('/').append(part);
            }
        }
        try {
            // The three-argument constructor quotes characters that are not legal in a URI, and a
            // null identifier leaves out the '#' fragment.
            return new URI(SCHEME, sb.toString(), identifier);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
