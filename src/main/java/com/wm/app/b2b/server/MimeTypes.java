/*
 * Maps a file extension, with one leading dot allowed and case ignored, to a content type from a
 * fixed table built once at class load; null or unlisted extensions give application/octet-stream.
 */
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The content type of a file by its extension (case ignored); unknown extensions are
 * application/octet-stream.
 */
public class MimeTypes {

    private static final Map<String, String> types = new HashMap<String, String>();

    static {
        // Pairs of lowercase extension and content type; lookups lowercase the input to match
        // these keys.
        String[][] t = {
            { "html", "text/html" }, { "htm", "text/html" }, { "dsp", "text/html" }, { "txt", "text/plain" },
            { "text", "text/plain" }, { "xml", "text/xml" }, { "xsl", "text/xml" }, { "xsd", "text/xml" },
            { "wsdl", "text/xml" }, { "css", "text/css" }, { "js", "application/javascript" },
            { "json", "application/json" }, { "csv", "text/csv" }, { "gif", "image/gif" }, { "jpg", "image/jpeg" },
            { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "svg", "image/svg+xml" }, { "ico", "image/x-icon" },
            { "pdf", "application/pdf" }, { "zip", "application/zip" }, { "jar", "application/java-archive" },
            { "gz", "application/gzip" }, { "yaml", "application/yaml" }, { "yml", "application/yaml" },
            { "woff", "font/woff" }, { "woff2", "font/woff2" }, { "ttf", "font/ttf" }
        };
        for (String[] e : t) {
            types.put(e[0], e[1]);
        }
    }

    private MimeTypes() {
    }

    public static String getTypeFromExtension(String ext) {
        if (ext == null) {
            return "application/octet-stream";
        }
        // Only one leading dot is removed and nothing is split, so ".PNG" becomes "png" and gives
        // image/png, while "tar.gz" is looked up whole and gives application/octet-stream.
        String e = ext.startsWith(".") ? ext.substring(1) : ext;
        String type = types.get(e.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }
}
