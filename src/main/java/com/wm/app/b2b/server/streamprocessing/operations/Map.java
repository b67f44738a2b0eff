/*
 * Runs a configured mapping service on each event as an intermediate stream step. performOperation
 * first places the shared InvokeState in the thread-local slot. It then resolves the service in
 * the namespace and hands the event to the default InvokeManager, with audit info built from the
 * processing rules. Success yields true; any failure is logged and yields false.
 */
package com.wm.app.b2b.server.streamprocessing.operations;

import com.zallador.eventstreaming.api.TopicPartition;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.streamprocessing.operations.MapConfig;
import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Runtime implementation of Map stream operation.
 * 
 * @see MapConfig
 */
public class Map extends Intermediate {
	private final MapConfig _map;
	
	public Map(MapConfig map) {
		_map = map;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public IntermediateConfig.OperationType getType() {
		return _map.getType();
	}

	
	/**
	 * {@inheritDoc}
	 */
	public IData getTypeData() {
		return _map.getTypeData();
	}


	@Override
	public boolean performOperation(IData event, TopicPartition topicPartition, ProcessingRules rules, InvokeState sharedState) {
		// Make the shared invoke state available to the mapping service on this thread.
		InvokeState.setStateInThreadLocal(sharedState);
		try {
			// The event itself is passed as the service's input pipeline, with audit info built
			// from the rules' audit node.
			this.invoke(_map.getServiceName(), event, rules);
			return true;
		} catch(Exception e) {
			// Any failure, such as an unknown service or no InvokeManager, is caught here. The
			// message and full stack trace are logged and false is returned, which under the
			// Intermediate contract stops processing of this event stream.
			String exceptionInfo = "Error occurred invoking mapping service " + _map.getServiceName();
			if(e != null) {
				StringWriter sw = new StringWriter() ;
				PrintWriter pw = new PrintWriter(sw) ;
				e.printStackTrace(pw) ;
				exceptionInfo += "; errorInfo: " + e.getMessage() + "; Stacktrace=" + sw.toString();
			}
			JournalLogger.logError(998, 179, exceptionInfo);
			return false;
		}
	}
	
	/**
	 * Uses the same lookup as InvokeService: an unknown service name throws
	 * UnknownServiceException and a missing default InvokeManager throws
	 * StreamingSubsystemException, and performOperation catches both.
	 */
	private void invoke(NSName svc, IData inputs, ProcessingRules rules) throws Exception {
        BaseService baseService = Namespace.getService(svc);
        if (baseService == null)
            throw new UnknownServiceException(UnknownServiceExceptionBundle.class, 
                    UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());

        InvokeManager invokeManager = InvokeManager.getDefault();

        if(invokeManager != null) {
        	AuditRuntimeInfo art = AuditRuntimeInfo.createAuditRuntimeInfo(rules.getAuditNSNode(), baseService);
            invokeManager.invoke(svc, inputs, art);
        } else {
            throw new StreamingSubsystemException(StreamingBundle.TRIGGER_UNEXPECTED_ERROR, new String[]{rules.getName(), "[invokeService] can't get a reference to the InvokeManager."});
        }
    }
}
