/*
 * Serves the Swagger document of a REST descriptor over HTTP. The URL query picks JSON or YAML,
 * the request URL names the descriptor node, and the generated text is written as the response.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.DocumentHandler;
import com.zallador.is.rest.RequestUtil;
import com.zallador.is.rest.SwaggerRESTDescriptorGenerator;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.util.JournalLogger;

import java.io.IOException;

/**
 * Document handler for swagger2.0
 *
 */


public class SwaggerDocHandler extends DocumentHandler {

    public SwaggerDocHandler(String format, String contentType) {
        super(format, contentType);
    }

    /**
     * Writes the swagger document of the requested descriptor, in the format
     * given by the URL query, to the response.
     */
    @Override
    public boolean process(ProtocolState ps) throws IOException, AccessException {
        // getSwaggerFormat returns null when the query is neither swagger.json nor swagger.yaml.
        SwaggerFormat swaggerFormat = SwaggerFormat.getSwaggerFormat(ps.getUrlQuery());
        String radName = RequestUtil.getRADName(ps.getReqUrl());
        // Any failure, including a named node that is not a REST descriptor, is logged and
        // answered with HTTP 500.
        try {
            String swaggerDoc = new SwaggerRESTDescriptorGenerator((NSRESTDescriptor) Namespace.current().getNode(radName))
                    .getRESTDescriptor(swaggerFormat);
            createResponse(ps, swaggerDoc);
        } catch (Exception e) {
            JournalLogger.logError(27, 166, e.getMessage());
            ps.setResponse(500, HTTPMessages.getClientMessage("6"));
        }
        // Returns true on both success and failure.
        return true;
    }

}
