package com.wm.lang.ns.rsd;

import com.wm.lang.ns.NSRESTDescriptor;

/**
 * Writes the description document (Swagger, ...) of a REST descriptor.
 */
public interface RESTDescriptorGenerator {

    RESTDescriptorGenerator createInstance(NSRESTDescriptor nsNode);

    String getRESTDescriptor() throws Exception;
}
