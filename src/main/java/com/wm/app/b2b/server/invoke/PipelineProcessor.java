package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * The step of the invoke chain for a service's pipeline option, on when
 * watt.server.pipeline.processor is true. The files know only the default option (run with the
 * pipeline as given), so the pipeline is handed on unchanged.
 */
public class PipelineProcessor implements InvokeChainProcessor {

    public static boolean isPipelineProcessorEnabled() {
        return Config.getBooleanProperty(true, "watt.server.pipeline.processor");
    }

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        if (chain.hasNext()) {
            ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
        }
    }
}
