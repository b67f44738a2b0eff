package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * An XML schema held in the namespace, with the names of the simple types it declares.
 * Stored as Values under "schema".
 */
public class NSSchema extends NSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("schema");

    protected String targetNamespace;
    protected String[] simpleTypes = new String[0];
    protected Values schemaValues;

    public NSSchema(Namespace ns, NSName name) {
        super(ns, name, TYPE);
    }

    public NSSchema(Namespace ns, Values vals) {
        super(ns, TYPE, vals);
        setValues(vals);
    }

    @Override
    public void setValues(Values vals) {
        if (vals == null) {
            return;
        }
        super.setValues(vals);
        schemaValues = vals;
        targetNamespace = vals.getString("targetNamespace");
        String[] st = vals.getStringArray("simpleTypes");
        simpleTypes = st == null ? new String[0] : st;
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        if (schemaValues != null) {
            for (String k : schemaValues.getValueKeys()) {
                if (!v.containsKey(k)) {
                    v.put(k, schemaValues.get(k));
                }
            }
        }
        if (targetNamespace != null) {
            v.put("targetNamespace", targetNamespace);
        }
        v.put("simpleTypes", simpleTypes);
        return v;
    }

    /** The schema domain the schema was registered in; null for the default one. */
    public String getSchemaDomain() {
        return schemaValues == null ? null : schemaValues.getString("schemaDomain");
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public boolean containsSimpleType(String ncName) {
        for (String s : simpleTypes) {
            if (s.equals(ncName)) {
                return true;
            }
        }
        return false;
    }

    /** The namespace prefixes that the schema declares, each namespace URI keyed to its prefix. */
    public com.wm.data.IData getURIReferencePrefixPairs() {
        Values pairs = schemaValues == null ? null : schemaValues.getValues("uriReferencePrefixPairs");
        return pairs == null ? new Values() : pairs;
    }
}
