/*
 * Declares a generator: createInstance binds one to a descriptor node, getRESTDescriptor returns
 * its document as text, plain or in a chosen format, and writeRESTDescriptor writes a node's
 * document to a writer.
 */
package com.wm.lang.ns.rsd;

import com.wm.lang.ns.NSRESTDescriptor;
import com.zallador.is.rest.swagger.SwaggerFormat;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the description document (Swagger, ...) of a REST descriptor.
 */
public interface RESTDescriptorGenerator {

    RESTDescriptorGenerator createInstance(NSRESTDescriptor nsNode);

    String getRESTDescriptor() throws Exception;

    String getRESTDescriptor(SwaggerFormat format) throws Exception;

    void writeRESTDescriptor(NSRESTDescriptor nsNode, Writer writer) throws IOException;
}
