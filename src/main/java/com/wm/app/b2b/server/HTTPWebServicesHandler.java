/*
 * Serves web-service HTTP requests: it fails with NotFoundException when the WebServices feature
 * is unavailable, and otherwise returns what a new WebServicesProcessImpl's process gives for the
 * state.
 */
package com.wm.app.b2b.server;

import com.zallador.msc.Features;

import java.io.IOException;

public class HTTPWebServicesHandler implements HTTPHandler {

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
 		if (! Features.isAvailable("WebServices")) 
        {
            throw new NotFoundException(Features.getExceptionMessage("WebServices"));
        }
		WebServicesProcessImpl handler = new WebServicesProcessImpl();
		return handler.process(state);
	}
	

}
