package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * Dispatches a service only when its package is enabled; a service of a disabled package is
 * refused before it runs.
 */
public class DispatchProcessor implements InvokeChainProcessor {

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        if (se.getPackage() instanceof Package) {
            Package pkg = (Package) se.getPackage();
            if (pkg.getState() != null && !pkg.isEnabled()) {
                throw new ServerException(new ServiceException("Package " + pkg.getName()
                        + " is disabled; service " + se.getNSName() + " cannot run"));
            }
        }
        if (chain.hasNext()) {
            ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
        }
    }
}
