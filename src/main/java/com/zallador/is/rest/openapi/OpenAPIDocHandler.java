/*
 * Answers an HTTP request for a provider descriptor's OpenAPI document. The format comes from the
 * URL query, the descriptor node from the request URL, and the text is built by
 * OpenAPIDescriptorGenerator and written with createResponse. Any exception during generation or
 * writing is logged and answered with status 500.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.DocumentHandler;
import com.zallador.is.rest.RequestUtil;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.util.JournalLogger;

import java.io.IOException;

public class OpenAPIDocHandler extends DocumentHandler {

  public OpenAPIDocHandler(String format, String contentType) {
    super(format, contentType);
  }

  @Override
  public boolean process(ProtocolState state) throws IOException, AccessException {

    // The whole query string must equal a format value such as "openapi.json"; anything else
    // yields null.
    OpenAPIFormat format = OpenAPIFormat.getOpenAPIFormat(state.getUrlQuery());

    String radName = RequestUtil.getRADName(state.getReqUrl());
    NSProviderDescriptor rad = (NSProviderDescriptor) Namespace.current().getNode(radName);

    String openapidoc = null;
    try {
        openapidoc = new OpenAPIDescriptorGenerator(rad).getRESTDescriptor(format);
        createResponse(state, openapidoc);
    } catch (Exception e) {
        JournalLogger.logError(27, 166, e.getMessage());
        state.setResponse(500, HTTPMessages.getClientMessage("6"));
    }

    return true;
  }
}
