package com.wm.app.b2b.server.invoke;

import com.zallador.g11n.util.iContext;
import com.zallador.is.circuitbreaker.CircuitBreakerExecutor;
import com.zallador.is.circuitbreaker.CircuitBreakerManager;
import com.zallador.is.monitor.api.API;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ErrorManager;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeSource;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.cache.ServiceResultsCacheUtil;
import com.wm.app.b2b.server.event.ServiceDispatchEvent;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.util.metering.ServiceMetering;
import com.wm.app.b2b.server.util.metering.ServiceMeteringSimulator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Runs a service through a chain of InvokeChainProcessor objects, and the InvokeManager itself
 * always sits last in the chain and does the actual call.
 */
public class InvokeManager implements InvokeChainProcessor
{
    private static final boolean debug = false;

	static volatile boolean Initialized = false;

    private static final String CONFIG_FILE = "invokemanager.cnf";

	/**
	 * Property to interrupt the retry on trigger service, if shutdown was requested.
	 */
   	private static final String TRIGGER_RETRY_INTERRUPT_PROPERTY =
	  "watt.server.trigger.interruptRetryOnShutdown";

   	/**
   	 * Default constant when property is not set
   	 */
    public static final boolean TRIGGER_RETRY_INTERRUPT_DEFAULT = false;

	/*
	 * This is the Singleton instance for the InvokeManager.
	 */
	static InvokeManager Singleton = null;

	/**
	 * Returns the default InvokeManager, initializing it if needed.
	 * @return the default InvokeManager.
	 */
	public static InvokeManager getDefault()
	{
		// This check is not synchronized, but init() is, and it returns early once Initialized is
		// set, so racing callers build the chain only once and never see a partial chain.
		if( !Initialized )
			init();
		return Singleton;
	}

	public static synchronized void init()
	{
		if( Initialized ) return;
		Singleton = new InvokeManager();
	    DispatchProcessor dp = new DispatchProcessor();
		ACLManager aclP = new ACLManager();
        ValidateProcessor vp = new ValidateProcessor();
	    AuditLogManager auditMgr = AuditLogManager.getInstance();
		StatisticsProcessor statsP = new StatisticsProcessor();
		ServiceCompletionImpl svcComp = ServiceCompletionImpl.getInstance();
		PipelineProcessor pipelineProcessor = new PipelineProcessor();
		ConcurrentRequestLimitProcessor concurrentRequestLimitProcessor = new ConcurrentRequestLimitProcessor();

		// The manager goes in first so that every later registerProcessor slots in ahead of it;
		// the order of the calls below is the order the processors run in.
		Singleton.registerProcessor( Singleton );
	    Singleton.registerProcessor(auditMgr);
		Singleton.registerProcessor(concurrentRequestLimitProcessor);
		Singleton.registerProcessor( dp );
		Singleton.registerProcessor( aclP );
		if(PipelineProcessor.isPipelineProcessorEnabled()){
			Singleton.registerProcessor(pipelineProcessor);
		}
  		Singleton.registerProcessor( vp );
	    Singleton.registerProcessor( svcComp );
		Singleton.registerProcessor( statsP );
		
		// This must run after the built-in processors are registered, because it takes their count
		// as the point where the custom processors begin.
		Singleton.getInvokeManagerConfig();
		// Writes back the custom processor class names, so the file always lists the chain as it
		// was loaded, and classes that failed to load are dropped from it.
		Singleton.initInvokeManagerConfig();
			
	    JournalLogger.logInfo(18, 25);
		Initialized = true;
	}

    protected List _processors = new ArrayList();
	protected int _builtInProcessorCount;
	protected boolean _initialized = false;
	protected boolean isMicroservicesLicensed = KeyInfo.getISComponentInfo().isMicroservicesLicensed();
	
    public void setMicroservicesLicensed(boolean isMicroservicesLicensed){
    	this.isMicroservicesLicensed = isMicroservicesLicensed;
    	CircuitBreakerManager.getInstance().setMicroservicesLicensed(this.isMicroservicesLicensed);
    	
    }

	private boolean getInvokeManagerConfig()
	{
		boolean configured = false;
		// This minus one leaves out the manager in the last slot; for example, nine built-ins
		// registered gives a count of 8, and custom processors start at index 8.
		_builtInProcessorCount = _processors.size() - 1;
		File root = Server.getResources().getConfigDir();
		File config = new File(root, CONFIG_FILE);
		if( config.exists() )
		{
			IDataXMLCoder coder = new IDataXMLCoder();
			String[] processorArray = null;
			try
			{
				IData data = coder.readFromFile(config);
				IDataCursor c = data.getCursor();

				if( c.first("processorArray") )
					processorArray = (String[]) c.getValue();

				c.destroy();

				if( processorArray != null )
				{
					for( int i = 0; i < processorArray.length; i++ )
					{
						if( processorArray[i] != null )
						{
							try
							{
								// Each entry needs a public no-argument constructor. A class that
								// fails to load or construct is logged and skipped, and the other
								// entries still load.
								MethodHandle mh = MethodHandles.lookup().findConstructor(loadClass(processorArray[i]), MethodType.methodType(void.class));
								InvokeChainProcessor processor = (InvokeChainProcessor) mh.invoke();
								this.registerProcessor(processor);
							}
							catch(Throwable t)
							{
								Object[] o = {t.toString(),processorArray[i],config.toString()};
								JournalLogger.logError(2,15,o);
							}
						}
					}
				}
			}
			catch(Throwable t)
			{
				Object[] o = {t.toString(),config.toString()};
				JournalLogger.logError(3,15,o);
				// A file that cannot be read or parsed leaves only the built-in chain, and the
				// method reports false.
				return false;
			}
			configured = true;
		}
		return configured;
	}

	private boolean initInvokeManagerConfig()
	{
		File root = Server.getResources().getConfigDir();
		File config = new File(root, CONFIG_FILE);
		String[] processorNames = getProcessorNames();
        Object[][] o = { {"processorArray",processorNames}};
		IData data = IDataFactory.create( o );

		try
		{
			IDataXMLCoder coder = new IDataXMLCoder();
			coder.writeToFile(config, data);
		}
		catch(Throwable t)
		{
			Object[] msg = {t.toString(),config.toString()};
			JournalLogger.logError(3,15,msg);
			return false;
		}
		return true;
	}

	/**
	 * Returns only the custom processors, from the built-in count up to but not including the
	 * manager at the end. It returns null when the chain is empty.
	 */
	protected String[] getProcessorNames() {
		if( _processors == null || _processors.size() == 0 )
			return null;

		List names = new ArrayList();

		Iterator processors = _processors.subList(
			_builtInProcessorCount,
			_processors.size() - 1
		).iterator();

		while (processors.hasNext()){
			names.add(((InvokeChainProcessor) processors.next()).getClass().getName());
		}

		return (String[])names.toArray(new String[0]);
	}

	public static void terminate() {
		Initialized = false;
		Singleton = null;
	}

	/**
	 * Copy-on-write: running invokes iterate a snapshot of the list, so the list is never changed
	 * in place while a chain is being walked.
	 */
	public synchronized void registerProcessor( InvokeChainProcessor icp )
	{
		// start the processing chain with the InvokeManager
		ArrayList _processors = (ArrayList)((ArrayList) this._processors).clone();
		if (_processors.isEmpty())
		{
			_processors.add( icp );
		}
		else
		{
			// bail if the processor is already registered
			if (_processors.contains(icp))
			{
				return;
			}

			// The new processor takes the last slot, and the manager moves back to the end; for
			// example, [A, IM] becomes [A, B, IM].
			int last = _processors.size() - 1;
			InvokeChainProcessor invoker = (InvokeChainProcessor)_processors.get(last);
			_processors.set(last, icp);
			_processors.add(invoker);
		}

		this._processors = (List)_processors;
	}

	/**
	 * Uses the same copy-on-write swap as registerProcessor, so chains already running keep their
	 * old snapshot.
	 */
	public synchronized void unregisterProcessor( InvokeChainProcessor icp )
	{
		ArrayList _processors = (ArrayList)((ArrayList) this._processors).clone();
		if( _processors.contains(icp) )
		{
			_processors.remove( icp );
			this._processors = (List)_processors;
		}
	}

	// Synchronously invoke a service
	// Return true on success, false if an exception was thrown
	public boolean invoke(NSName svc, IData pipeline)
	{
		// Every failure, including an Error, is turned into false, and the output pipeline is
		// thrown away.
		try {
			invoke(svc, pipeline, false);
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	// Synchronously invoke a service
	// throws Exception
	public void invoke(NSName svc, IData pipeline, AuditRuntimeInfo art) throws Exception
	{
			BaseService se = Namespace.getService(svc);
			if (se == null)
			{
				throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
						UnknownServiceExceptionBundle.UNKNOWN_SERVICE,
						"", svc.toString());
			}
			invoke( se, pipeline, false, art );
	}

	// Synchronously reinvoke a service
	// throws Exception
	public IData invoke(NSName svc, IData pipe, boolean inReinvoke) throws Exception
	{
		BaseService se = Namespace.getService(svc);
		if (se == null)
		{
			throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
					UnknownServiceExceptionBundle.UNKNOWN_SERVICE,
					"", svc.toString());
		}
		return invoke( se, pipe, inReinvoke );
	}
	public IData invoke( BaseService se, IData input, boolean inReinvoke )
										throws Exception
	{
		return invoke( se, input, inReinvoke, new AuditRuntimeInfo());
	}

	public IData invoke( BaseService se, IData input, boolean inReinvoke, boolean fromCircuitBreaker)
			throws Exception
	{
		return invoke( se, input, inReinvoke, new AuditRuntimeInfo(), fromCircuitBreaker);
	}
	// receive exception data from the caller through art
	// throws Exception
	public IData invoke( BaseService se, IData input, boolean inReinvoke,
			AuditRuntimeInfo aRuntimeInfo) throws Exception  {
		return invoke( se, input, inReinvoke, aRuntimeInfo, false);
	}
	/**
	 * Pushes the service on the thread's call stack, applies the retry settings for top-level
	 * calls, and runs the chain once for each attempt. Whatever happens, the stack, IContext and
	 * flow state are restored in the finally block.
	 */
	protected IData invoke( BaseService se, IData input, boolean inReinvoke,
			AuditRuntimeInfo aRuntimeInfo, boolean fromCircuitBreaker)
										throws Exception
	{
		if(se == null)
			return ErrorManager.handleError (
							new ServiceException(
								ServiceExceptionBundle.class,
								ServiceExceptionBundle.SVC_ENTRY_NULL,""
							),
							null, null /* no exception saved */
						);
		if (input == null)	{
			input = IDataFactory.create();
		}

        iContext ic = se.getIContextPolicy();
        iContext last = null;

		boolean isTopService = false;
		boolean isTopSoapService = false;
        // Create a service status object that will be used to pass
        // information through to the end of the chain / post processing
        ServiceStatus status;

	  	InvokeState state = InvokeState.getCurrentState();
		long invokeTime = System.currentTimeMillis();
		if( state == null )
			return ErrorManager.handleError (
				new ServiceException(
					ServiceExceptionBundle.class,
					ServiceExceptionBundle.SVC_ENTRY_NULL,""
				),null,null /* no exception saved */
			);
		
		// resolve the api category for the state
		if (API.getAdmin().isEnabled()) {
			ServiceDispatchEvent.resolveApiCategory(state);
		}

		Stack stk = state.getCallStack();
		if(stk == null)
			return ErrorManager.handleError (
				new ServiceException(
					ServiceExceptionBundle.class,
					ServiceExceptionBundle.SVC_ENTRY_NULL,""
				),null,null /* no exception saved */
			);

		// An empty call stack means this is the outermost service on the thread. Protocol 3 with a
		// stack of one is counted as top level as well.
		isTopService = (stk.size() <= 0);
	        //When processing the call stack the protocolID at the top of the stack
	        //is one level too low for the cloud connector always reporting as local. Since the cloud connector always 
	        //fires a SOAP request to trigger a service, bump up  the call stack size comparison if the protocol is SOAP
	        //instead of just LOCAL.
                isTopSoapService = ((state.getProtocolID() == 3) && (state.getCallStack().size() == 1));
                // The HTTP method is checked only at top level, and before pushService, so a
                // rejected request leaves the call stack as it was.
                if(isTopService || isTopSoapService){
                    String method = HTTPServerUtil.getHTTPMethod();
                    if (!Strings.isEmpty(method) && ! se.isHTTPMethodAllowed(method)) {
                        HTTPServerUtil.setResponseStatus("405","Method Not Allowed");
                        return ErrorManager.handleError (new ServiceException( ServiceExceptionBundle.class,
                                        ServiceExceptionBundle.SVC_HTTP_METHOD_NOT_ALLOWED, "", new Object[] {method, 
                                                        (se.getNSName() == null ? "unknown" : se.getNSName().getFullName())}), null, null);
                    }
                    
                }
		status = new ServiceStatus();
		status.setTopService( isTopService );
		status.setTopSoapService( isTopSoapService );
		status.setInReinvoke( inReinvoke );

		status.setInCircuitBreaker(fromCircuitBreaker);

		// From here on, the finally block below must run popService, so any early return has to
		// come before this line.
		state.pushService(se);

		if (isTopService)
			state.resetRetryCounter();

	    if (state != null) {
	        last = state.getIContextPolicy();
	        state.setIContext(ic);

			if( state.getAuditRuntime() == null || isTopService )
				state.initializeAuditRuntime();

			status.setSavedFlowState(state.getFlowState());
	    }

	    status.setAuditRuntimeInfo(aRuntimeInfo);

		// setup the offered retry data
		int retryCount = 0;
		long retryDelay = 0;
		if( isTopService )
		{
			// Retry values set by a trigger are used once; the flag is cleared so that nested
			// invokes do not pick them up again.
			if( state.isFromTrigger() )
			{
				retryCount = state.getRetryCount();
				retryDelay = state.getRetryDelay();
				state.setFromTrigger(false);
			}
			else if( state.shouldDisableRetry()  )
			{
				// If we are inside an onNotif Immd service called by an Overflow service,
				// retry should be disabled on the trigger, but allowed for the trigger service.
				// Since this is not a trigger service, allow the service to reset its own values.
				state.setRetryCount(retryCount);
				state.setRetryDelay(retryDelay);
			}
			else
			{
				retryCount = se.getRetryMax();
				retryDelay = se.getRetryInterval();
				state.setRetryCount(retryCount);
				state.setRetryDelay(retryDelay);
			}
		}
		else if( isTopSoapService ){

		    retryCount = se.getRetryMax();
		    retryDelay = se.getRetryInterval();
		    state.setRetryCount(retryCount);
		    state.setRetryDelay(retryDelay);
		}
		JournalLogger.logDebugPlus(4, 16, 14, se.toString());

		ServiceMetering metering = new ServiceMetering(state, isTopService, isTopSoapService);
		ServiceMeteringSimulator meteringSimulator = new ServiceMeteringSimulator(state, isTopService, isTopSoapService);

		try{

				// A retryCount of -1 means retry without limit; otherwise there are up to
				// retryCount + 1 attempts.
				for(int i = 0 ; i<=retryCount || retryCount==-1;i++)
				{
					// pause if we are not the first invocation
					if( i > 0 )
					{
						// Thread.interrupted() clears the interrupt flag, and an interrupted sleep
						// is ignored, so the next attempt then starts without waiting out the
						// delay.
						if( retryDelay > 0 && !Thread.interrupted() )
						{
							try
							{								
								Thread.sleep(retryDelay);
							}
							catch (InterruptedException ie) { }
						}
						// notify the retry to the flow stack
						state.setRetryCounter(i);
						JournalLogger.logDebugPlus(4, 22, 14, se.toString(), new Integer(i));
					}
					// reset status for this attempt
					status.cleanExceptionState();
					aRuntimeInfo.setAuditLoggingError(null);

					if (HTTPServerUtil.isRequestHeadersInputPresent(se)){
						HTTPServerUtil.setRequestHeadersAndUrlinPipeline(input, true);
					}

					// The service input is deep cloned before it enters the chain
					// when another attempt may follow, so each retry starts from the original input.
					IData inputClone = input;
					// The input is cloned only when another attempt can follow, so the last (or
					// only) attempt works on the caller's input itself.
					if ( (retryCount > 0 && (i + 1 <= retryCount) ) || (retryCount == -1) ){
						inputClone = IDataUtil.deepClone(input);
					}
					// start chained processing
					List p = _processors;
					Iterator chain = p.iterator();
					
					try {
						if (chain.hasNext()){
							InvokeChainProcessor icp = (InvokeChainProcessor)chain.next();
							icp.process(chain, se, inputClone, status);
						}
					}
					catch(ISRuntimeException isre)
					{
						// retry unless this was the last attempt
						if( ( i + 1 <= retryCount ) ||
						      ( retryCount == -1 )
                        ){
                            // stop retrying if the invoking source is no longer running
                            // or was restarted after this invoke began
                            InvokeSource iss = state.getInvokeSource();
                            if (iss != null) {
                                // When the invoke source was stopped, or restarted after this
                                // invoke began, the exception is passed up instead of retrying.
                                if (!iss.isInvokeSourceRunning() || invokeTime < iss.getInvokeSourceStartTime()) {
                                    throw isre;
                                }
                            }
                            // Retry goes on during shutdown unless the interrupt property is set
                            // to true.
                            if( !Server.isShuttingDown()
                                    || !Config.getBooleanProperty(false,TRIGGER_RETRY_INTERRUPT_PROPERTY)
                            ) {
                                JournalLogger.logDebugPlus(3, 31, 14,
                                        new String[]{
                                                se.toString(),
                                                String.valueOf(i + 1),
                                                String.valueOf(retryCount),
                                                String.valueOf(retryDelay)
                                        });
                            } else {
                                throw new RetryInterruptedException(isre.toString());
                            }
                        }
                        else {
                            // On the last attempt the exception is passed up to the caller.
                            throw isre;
                        }
						continue;
					}
					chain = null;
					p = null;
					// pass the audit logging error from the chain back to the caller
					aRuntimeInfo.setAuditLoggingError(status.getAuditRuntimeInfo().getAuditLoggingError());
	
					// check for an exception
					Throwable serviceException = status.getThrownException();
					if(serviceException != null)
					{
						Throwable realThrow = null;
						if(serviceException instanceof InvokeException)
							realThrow = ((InvokeException)serviceException).getWrappedException();

						if(realThrow == null)
							realThrow = serviceException;
	
						// The wrapped cause is thrown when it is an Exception; otherwise the
						// wrapper itself is thrown.
						if(realThrow instanceof java.lang.Exception)
							throw (java.lang.Exception)realThrow;
	
						throw (java.lang.Exception)serviceException;
					}
	
					// done
					break;
				} // for(int i = ...)

			}
			finally{

				if (last != null) {
					if(state != null){
						state.setIContext(last);
					}
				}
				//ensure cleanup if an exception comes up
				if(state != null){
					state.popService();
					state.setFlowState(status.getSavedFlowState());
				}
				metering.publishMetering();
				meteringSimulator.publishMetering();
			}

    	// dig out the results from the status
		IData output = status.getReturnValue();
		// the return value can be null, catch it here.
		if(output == null)
			output = IDataFactory.create(0);
		return output;
	}

	//////////////////////////////////////////////////////////////////////////
	// the implemented interface
	@Override
	public void process( Iterator chain, BaseService se, IData pipeline, ServiceStatus status )
		throws ServerException
	{
		IData output = null;

		// the InvokeState MUST have been initialized for the chain to work
		InvokeState state = InvokeState.getCurrentState();

		boolean cached = se.isCacheEnabled();
		boolean circuitBreakerEnabled = se.isCircuitBreakerEnabled() && isMicroservicesLicensed;

		// set the thread context classloader to the classloader of the package the
		// service lives in.
		Thread currentThread = Thread.currentThread();
		ClassLoader currentLoader = currentThread.getContextClassLoader();
		// count the running service under it's parent package
		// for unloading checks
		String pkgName = se.getPackageName();
		com.wm.app.b2b.server.Package currentPkg = (pkgName == null) ? null :
						PackageManager.getPackage(pkgName);

		// The count is raised around the service call and the processors that come after this one.
		if (currentPkg != null)
			currentPkg.incrementRunningSvcCount();
		try {
		try {
			currentThread.setContextClassLoader(ServerClassLoader.getPackageLoader(se.getPackageName()));
			// invoke the actual code
			if(circuitBreakerEnabled) {

				// The first pass hands the call to the circuit breaker, which comes back with the
				// flag set. The flag is cleared here so that the service runs once and is not
				// routed through the breaker again.
				boolean inCircuitBreaker = status.isInCircuitBreaker();
				if (!inCircuitBreaker) {
					CircuitBreakerExecutor cbExecutor = CircuitBreakerExecutor.getInstance();
					output = cbExecutor.invoke(se, pipeline);
				} else {
					status.setInCircuitBreaker(false);

					if (cached && CacheManager.isInitialized()) {
						output = CacheManager.invoke(se, pipeline, status.isInReinvoke());
					} else { // cacheing is not enabled
						// A service that asks for caching while the cache manager is not set up is
						// logged and run directly.
						if (!CacheManager.isInitialized() && cached) {
							JournalLogger.logError(6, 16,
									new Object[]{ se.getNSName().toString(),
												  ServiceResultsCacheUtil.getServiceResultsCacheManagerName()});
						}
						output = se.baseInvoke(pipeline);
					}
				}
			} else {

				if(cached && CacheManager.isInitialized())
					output = CacheManager.invoke(se, pipeline, status.isInReinvoke());

				// cacheing is not enabled
				else {
					if(!CacheManager.isInitialized() && cached) {
						JournalLogger.logError(6, 16,
								new Object[]{ se.getNSName().toString(),
											  ServiceResultsCacheUtil.getServiceResultsCacheManagerName()});
					}
					output = se.baseInvoke(pipeline);
				}
			}
			if(state != null)
				state.clearErrorInfo();
		}
		catch (ISRuntimeException isre) {
			status.setThrownException(isre);
			throw isre;
		}
		catch (ServerException se2) {
			status.setThrownException(se2);
			throw se2;
		}
		catch (Throwable t) {
			InvokeException ie = new InvokeException(t);
			// A different wrapper object is stored than the one thrown, though both wrap the same
			// cause.
			status.setThrownException(new InvokeException(t));
			throw ie;

		}
		finally {
			// The return value is stored even when the call fails, so callers may see null.
			currentThread.setContextClassLoader(currentLoader);
			status.setReturnValue(output);
		}

			// if there are more processors in the chain, pass it along
				if(chain.hasNext()){
					((InvokeChainProcessor)chain.next()).process(chain, se, pipeline, status);
				}
		}
		finally {
			// always release the running service count
			if (currentPkg != null)
				currentPkg.decrementRunningSvcCount();
		}
	}

	private static Class loadClass(String cname)
	throws ClassNotFoundException
	{
		Class clazz = null;
		clazz = Class.forName( cname );

		return clazz;
	}
}
