package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

import java.io.IOException;

/**
 * The handler of /invoke/folder.subfolder/service (folders may also be separated by '/'):
 * resolves the service's name and the content handler of the request's Content-Type, then
 * runs the service through _process, which answers an unknown service with its error.
 */
public abstract class InvokeHandler implements HTTPHandler {

    public boolean process(ProtocolState state) throws IOException, AccessException {
        NSName svcName = getServiceName(state.getHttpRequestUrl());
        if (svcName == null) {
            // no folder and service: the name does not resolve and _process answers "unknown service"
            // (for the rest of the url, or the url itself when nothing follows the directive)
            String url = String.valueOf(state.getHttpRequestUrl());
            String rest = url.indexOf('/') < 0 ? "" : url.substring(url.indexOf('/') + 1);
            svcName = NSName.create(rest.trim().length() == 0 ? url : rest);
        }
        ContentHandler cHandler = ServerAPI.getContentHandler(state.getContentType());
        return _process(state, cHandler, svcName);
    }

    /** "invoke/a.b/svc" or "invoke/a/b/svc" gives a.b:svc; null without a folder and a service. */
    static NSName getServiceName(String url) {
        if (url == null) {
            return null;
        }
        int first = url.indexOf('/');
        String rest = first < 0 ? "" : url.substring(first + 1);
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        int last = rest.lastIndexOf('/');
        if (last <= 0 || last == rest.length() - 1) {
            return null;
        }
        String ifc = rest.substring(0, last).replace('/', '.');
        return NSName.create(ifc, rest.substring(last + 1));
    }

    public abstract boolean _process(ProtocolState state, ContentHandler cHandler, NSName svcName)
            throws IOException, AccessException;
}
