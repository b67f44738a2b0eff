package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.lang.ns.ConcurrentRequestLimitConfig;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * This processor places a limit on the number of in flight requests that can be
 * served concurrently. If limit has been reached, the processor stops the chain
 * and responds with 503 Service Unavailable
 */
public class ConcurrentRequestLimitProcessor	implements InvokeChainProcessor {
	/**
	 * Runs before the rest of the chain, so a rejected request never reaches later processors or
	 * the service itself; returning early is what stops the chain.
	 */
	@Override
	public void process(Iterator chain, BaseService service,
			IData pipeline, ServiceStatus status) throws ServerException {
		// System services are never limited and always fall through to the rest of the chain.
		if ( !service.isSystemService() )   {
			//	Get the concurrent request limit configuration for this service
			ConcurrentRequestLimitConfig  concurrentRequestLimitConfig = service.getConcurrentRequestLimitSettings();
			
			if ( concurrentRequestLimitConfig != null && concurrentRequestLimitConfig.isConcurrentRequestLimitEnabled() )	{
			
				String serviceName = service.getNSName().getFullName();
				
				ResourceBundle bundl = BundleUtil.getBundle("com.wm.app.b2b.server.resources.ServiceExceptionBundle");		
				String errorMessage = BundleUtil.getString(bundl, ServiceExceptionBundle.SVC_MAX_CONCURRENT_REQUESTS_REACHED, serviceName);
				long maxRequests = concurrentRequestLimitConfig.getMaxConcurrentRequests();
				long currentCount = Statistics.getInFlightServiceCount(service.getNSName());
				
				//	Check if current in flight request will exceed the limit
				if ( (currentCount + 1 ) > maxRequests )	{
					InvokeState invokeState = InvokeState.getCurrentState();
					
					// Without an invoke state or an HTTP-style protocol state no response is
					// sent, and the request is rejected by the exception below.
					if ( invokeState != null )	{					
						ProtocolInfoIf protocolStateIf = invokeState.getProtocolInfoIf();
						 
						if (protocolStateIf instanceof ProtocolState) {
							ProtocolState protocolState = (ProtocolState) protocolStateIf;
					    	
					    	//	Log the error to the journal
					    	JournalLogger.logError(18, 26, serviceName);
					    	
					    	//	Log the message to server.log file
					    	Server.logError("", errorMessage);
					    	  
					    	//	Send the 503 response to the client
					    	protocolState.getRespHdr().setResponse(Integer.parseInt("503"), errorMessage);
					    	return;
				        }
					}

					// No response was written, so the caller is told through an exception; later
					// processors are not called.
					throw new ServerException(errorMessage);
			    }
			}
		}
		
		//	Continue with the chain	 
		if (chain.hasNext()) {
            InvokeChainProcessor p = (InvokeChainProcessor) chain.next();
            p.process(chain, service, pipeline, status);
        }
	}

}
