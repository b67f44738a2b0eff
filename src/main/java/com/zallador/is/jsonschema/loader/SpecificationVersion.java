package com.zallador.is.jsonschema.loader;

/** The JSON schema drafts the loader understands, named by their meta-schema URLs. */
public enum SpecificationVersion {

    DRAFT_4("http://json-schema.org/draft-04/schema#"),
    DRAFT_6("http://json-schema.org/draft-06/schema#"),
    DRAFT_7("http://json-schema.org/draft-07/schema#");

    private final String metaSchemaUrl;

    SpecificationVersion(String metaSchemaUrl) {
        this.metaSchemaUrl = metaSchemaUrl;
    }

    public String metaSchemaUrl() {
        return metaSchemaUrl;
    }

    /**
     * The draft whose meta-schema URL matches (with or without the trailing "#", http or https);
     * draft 4, the default of schemas without "$schema", for anything else.
     */
    public static SpecificationVersion getByMetaSchemaUrl(String url) {
        if (url != null) {
            String u = url.trim().replaceFirst("^https:", "http:");
            if (!u.endsWith("#")) {
                u = u + "#";
            }
            for (SpecificationVersion v : values()) {
                if (v.metaSchemaUrl.equals(u)) {
                    return v;
                }
            }
        }
        return DRAFT_4;
    }
}
