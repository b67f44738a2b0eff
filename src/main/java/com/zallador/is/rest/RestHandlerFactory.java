/*
 * Serves REST requests by finding the descriptor node named in the URL. The request goes to a
 * document handler if the query asks for one. Otherwise it goes to the OpenAPI request handler for
 * the openAPIProvider subtype, and to the RAD handler for every other subtype, restv2Descriptor
 * included.
 */
package com.zallador.is.rest;

import com.zallador.is.rest.openapi.RequestHandler;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.NotFoundException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.RADHandler;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

import java.io.IOException;

public class RestHandlerFactory implements HTTPHandler {
	
	
	RADHandler radHandler = new RADHandler();
    RequestHandler requestHandler = new RequestHandler();

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		NSNode rad = getRADNode(state);
		if(rad== null){
			throw new NotFoundException();
		}
		
		//Serve a document request if the query asks for one
		DocumentHandler restDocHandler = DocumentHandlerFactory.getHandler(state.getUrlQuery());
		if(restDocHandler!=null){
			return restDocHandler.process(state);
		}
				
		if(rad.getNodeTypeObj().getSubType().equals("openAPIProvider")) {			
			return requestHandler.process(state);
		} else if(rad.getNodeTypeObj().getSubType().equals("restv2Descriptor")) {
			return radHandler.process(state);
		} else {
			return radHandler.process(state);
		}
	}

	private NSNode getRADNode(ProtocolState state) {
		NSNode rad = null;
		String url = state.getReqUrl();

		// For a request URL such as "rad/a.b:api/items", splitting on slashes gives the node name
		// "a.b:api" at index 1. With fewer than two parts, no lookup is made and null is returned,
		// which process turns into NotFoundException.
		String[] pathParams = url.split("/");
		if (pathParams != null && pathParams.length >= 2) {
			rad = Namespace.current().getNode(pathParams[1]);
		}

		return rad;
	}
}
