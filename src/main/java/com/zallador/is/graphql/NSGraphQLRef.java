package com.zallador.is.graphql;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;

/**
 * The references of a GraphQL endpoint: the resolver services, each under the path
 * "type::field" of the field it answers.
 */
public final class NSGraphQLRef {

    public static final String PATH_SEPARATOR = "::";

    private NSGraphQLRef() {
    }

    public static NSReference[] getDependencies(NSGraphQLDescriptor descriptor) {
        if (descriptor.getResolvers().isEmpty()) {
            return NSReference.REFERENCE_NONE;
        }
        NSReference[] refs = new NSReference[descriptor.getResolvers().size()];
        int i = 0;
        for (NSGraphQLDescriptor.Resolver r : descriptor.getResolvers()) {
            refs[i++] = new NSReference(r.getService(), r.getTypeName() + PATH_SEPARATOR + r.getFieldName());
        }
        return refs;
    }

    /** The resolver services of the endpoint, one reference a resolver. */
    public static NSReference[] getServices(NSGraphQLDescriptor descriptor) {
        return getDependencies(descriptor);
    }

    /**
     * The document types the endpoint refers to; its references are resolver services only, so
     * there are none.
     */
    public static NSReference[] getDocumentTypes(NSGraphQLDescriptor descriptor) {
        return NSReference.REFERENCE_NONE;
    }

    /** Points the resolvers that use oldName at newName; true when one changed. */
    public static boolean changeReferences(NSGraphQLDescriptor descriptor, NSName oldName, NSName newName) {
        boolean changed = false;
        for (NSGraphQLDescriptor.Resolver r : descriptor.getResolvers()) {
            if (r.getService().equals(oldName)) {
                r.setService(newName);
                changed = true;
            }
        }
        return changed;
    }
}
