/*
 * Represents a GraphQL endpoint as a namespace node whose stored values carry a schema string and
 * a list of resolvers. Each resolver binds a type and field to a service. The constructor reads
 * these values into fields and getValues writes them back, so both must use the same key
 * constants. getResolvers hands out the mutable list itself, so a service changed on a resolver
 * appears in the next getValues.
 */
package com.zallador.is.graphql;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A GraphQL endpoint of a package: its schema (graphQLSchema, kept in its own file) and its
 * resolvers, each the service that answers one field of one type (resolvers: typeName,
 * fieldName, serviceName).
 */
public class NSGraphQLDescriptor extends NSNode {

    /**
     * The node type passed to NSNode for every descriptor.
     */
    public static final NSType TYPE = NSType.create("graphQLDescriptor");

    public static final String KEY_SCHEMA = "graphQLSchema";
    public static final String KEY_RESOLVERS = "resolvers";
    public static final String KEY_TYPE_NAME = "typeName";
    public static final String KEY_FIELD_NAME = "fieldName";
    public static final String KEY_SERVICE_NAME = "serviceName";

    /** The service that answers one field of one type. */
    public static class Resolver {

        private final String typeName;
        private final String fieldName;
        /**
         * The only non-final field, so a resolver can be pointed at another service in place.
         */
        private NSName service;

        public Resolver(String typeName, String fieldName, NSName service) {
            this.typeName = typeName;
            this.fieldName = fieldName;
            this.service = service;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public NSName getService() {
            return service;
        }

        public void setService(NSName service) {
            this.service = service;
        }
    }

    private String schema;
    private final List<Resolver> resolvers = new ArrayList<Resolver>();

    public NSGraphQLDescriptor(Namespace ns, Values vals) {
        super(ns, TYPE, vals);
        // Null values leave the schema null and the resolver list empty.
        if (vals != null) {
            schema = vals.getString(KEY_SCHEMA);
            Object r = vals.get(KEY_RESOLVERS);
            // Any other type under the resolvers key, including a missing entry, is ignored.
            if (r instanceof IData[]) {
                for (IData d : (IData[]) r) {
                    Values v = Values.use(d);
                    String svc = v.getString(KEY_SERVICE_NAME);
                    // Entries without a service name are dropped and so are absent from the next
                    // getValues; type and field names may still be null.
                    if (svc != null) {
                        resolvers.add(new Resolver(v.getString(KEY_TYPE_NAME), v.getString(KEY_FIELD_NAME), NSName.create(svc)));
                    }
                }
            }
        }
    }

    public String getSchema() {
        return schema;
    }

    public List<Resolver> getResolvers() {
        return resolvers;
    }

    public Values getValues() {
        // Starts from the base node's values and puts this node's keys over them.
        Values v = super.getValues();
        v.put(KEY_SCHEMA, schema);
        IData[] r = new IData[resolvers.size()];
        for (int i = 0; i < r.length; i++) {
            Resolver res = resolvers.get(i);
            Values rv = new Values();
            rv.put(KEY_TYPE_NAME, res.getTypeName());
            rv.put(KEY_FIELD_NAME, res.getFieldName());
            // The service is written as its full name, the string form that the constructor turns
            // back into an NSName.
            rv.put(KEY_SERVICE_NAME, res.getService().getFullName());
            r[i] = rv;
        }
        // An empty resolver list is written as an empty array rather than omitted.
        v.put(KEY_RESOLVERS, r);
        return v;
    }
}
