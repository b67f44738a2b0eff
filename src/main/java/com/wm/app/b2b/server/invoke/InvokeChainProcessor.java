package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * One step of the invoke chain: does its work around the service and hands on to the next
 * processor of the chain; the last one runs the service.
 */
public interface InvokeChainProcessor {

    void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException;
}
