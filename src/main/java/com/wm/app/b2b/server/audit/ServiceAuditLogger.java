package com.wm.app.b2b.server.audit;

import com.zallador.is.oauth.OAuthUtil;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.event.AuditEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resubmit.AuditSystemData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapFlatData;
import com.wm.lang.flow.MapPathProcessorFactory;
import com.wm.lang.flow.MapPathProcessorIf;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ServiceAuditLogger extends AbstractAuditLogger 
{
	/**
	 * SimpleDateFormat is not thread safe, so every use goes through a lock on this instance.
	 */
	private SimpleDateFormat auditDateFormat = 
	    new SimpleDateFormat(Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt"), 
	    Locale.getDefault());
	
	// The default log level for the service audit logger is 0
	private final int DFLT_AUDIT_LEVEL = 0;
	
	// This is the value that we will store temporarily between calls to setAuditFlag
	// and isPipeLineMust
	private final String TEMP_AUDIT_FLAG = "_wm_audit_flag";
	
	/**
	 * Per-thread flag handed from setAuditFlag to isPipeLineMust within the same invocation, so
	 * concurrent invocations do not see each other's flags.
	 */
	private ThreadLocal<String> auditFlag = new ThreadLocal<String>();
			
	public ServiceAuditLogger() throws AuditException
	{
		super("Service Logger");
	}
	
    /**
     * Retrieve audit entries providing filters to be applied to the log.
     */
    @Override
    public IData[] getLogEntries(int numLines, boolean reverse, String startDate, String endDate) throws AuditException
    {
    	IData[] entries = auditReader.readAuditEntries(numLines, reverse, startDate, endDate);
    	
    	// The stored column names are renamed to the upper-case keys that callers read, and null
    	// error messages are replaced.
    	for (int i=0; i<entries.length; i++)
    	{
    		IDataCursor cursor = entries[i].getCursor();
    		AuditUtils.replaceValue(cursor, "Status", "STATUS");
    		AuditUtils.replaceValue(cursor, "Resubmittable", "RESUBMITTABLE");
    		AuditUtils.replaceNullValue(cursor, "ErrorMessage");
    		cursor.destroy();
    	}
    	
    	return entries;
    }
	
	// -----------------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------------
	
	/**
	 * Publishes a service audit record.
	 * @param serviceName Server service name.
	 * @param logdata Audit pipeline or not.
	 * @param inputPipeline IData pipeline.
	 * @param outputPipeline IData pipeline.
	 * @param result The audit result code (start, end, error, retry).
	 * @param error String stacktrace.
	 * @param duration After service finishes.
	 * @param externalID service activation id.
	 * @param auditRtInfo AuditRuntimeInfo object.
	 * @param adminUser User object.
	 */
    public void auditLog(String serviceName, boolean logdata, IData inputPipeline, IData outputPipeline, int result, String error, long duration, String externalID, AuditRuntimeInfo auditRtInfo, User adminUser)
    {
		// check if logger is enabled
	    if (!isLoggerEnabled()) return;
       
		// get our invoke state
		InvokeState currentState = InvokeState.getCurrentState();
    	
		if(currentState == null)
			return;
		
		// get our audit runtime
		IAuditRuntime auditRt = currentState.getAuditRuntime();
		
		// If we have a service, but have no pushed context - ignore this call
		if (auditRt == null || auditRt.getContextStack().length < 1) return;
		
    	// create the audit entry IData
		IData audit = IDataFactory.create();
		IDataCursor cursor = audit.getCursor();
		
		// get the type of message and put it into the logEntry
		cursor.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.ServiceRecordType");
		
		if(error!=null) cursor.insertAfter("ErrorMessage", error);
		
		Session context = InvokeState.getCurrentSession();
		String ssnid = (context == null ? "system" : context.getSessionID());
		
		try
		{	
			byte[] pipeline = null;
			if(logdata && inputPipeline != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				IDataBinCoder gEventDataCoder = new IDataBinCoder(new DeepCloneReferenceManager());
				gEventDataCoder.encode(baos, inputPipeline);
				pipeline = baos.toByteArray();
				cursor.insertAfter("Pipeline", pipeline);
			}
			
			if(serviceName != null)
			{
				cursor.insertAfter("ServiceName",serviceName);
			}
			
			String userid = null;
			User user = null;
			InvokeState state = InvokeState.getCurrentState();
			if (state != null) 
			{
				user = state.getUser();
				if (user == null) 
				{
					user = adminUser;
				}
			}
			userid = (user == null ? "SystemUser" : user.getName());

			cursor.insertAfter("UserID", userid);
			
			cursor.insertAfter("Status", result);
			
			IData system_data = null;
			
			// If this service was executed by an external client, insert the system audit data 
			// needed for resubmit purposes.
			if(logdata && 
			   inputPipeline != null && 
			  ((currentState.getCallStack().size() <= 1) || 
			   ((currentState.getProtocolID() == 3) && (currentState.getCallStack().size() == 2))))
			{
				cursor.insertAfter("Resubmittable", 1);
				
				AuditSystemData audit_system_data = new AuditSystemData(currentState);	
				system_data = audit_system_data.createSystemData();
				
				byte[] system_data_array = null;
				if(system_data != null)
				{
					ByteArrayOutputStream system_data_baos = new ByteArrayOutputStream(1024);
					IDataBinCoder system_data_coder = new IDataBinCoder(new DeepCloneReferenceManager());
					system_data_coder.encode(system_data_baos, system_data);
					system_data_array = system_data_baos.toByteArray();
					
					cursor.insertAfter("SystemData", system_data_array);
				}
			}
			else
			{
				cursor.insertAfter("Resubmittable", 0);
			}
			
			cursor.insertAfter("Duration", duration);
        
			if (currentState.getAuditEvents() && EventManager.hasSubscribers(AuditEvent.class.getName()))
			{
				IData auditPipeline = null;
				
				// Result 1 (start) and 32772 (retry) send the input pipeline; 4 (error) and 2
				// (end) send the output pipeline. Any other code sends no pipeline.
				if(result == 1 || result == 32772)
					auditPipeline = inputPipeline;
				else if(result == 4 || result == 2)
					auditPipeline = outputPipeline;
				
				sendAuditEvent(currentState, result, serviceName, ssnid, userid, auditPipeline);
			}
			
			// Here state is non-null because it is the same thread's state that was already
			// checked as currentState; a null state would throw and end in the catch block.
			cursor.insertAfter("CustomContextID", state.getCustomAuditContextID());
			cursor.insertAfter("AuditedParentID", getAuditedParentID(auditRt)); 
			cursor.insertAfter("ClientApplication", OAuthUtil.getCurrentClientId()); 
			
			cursor.destroy();
			
			// With no external id, only the service record is published. Otherwise an association
			// record carrying the id is published in the same batch.
			if(externalID == null)
			{
				auditRt.publishAudit(audit);		
			}	
			else
			{
				IData assoc = IDataFactory.create();  
				IDataCursor assoc_cur = assoc.getCursor();
				assoc_cur.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.ServiceAssocRecordType");
				assoc_cur.insertAfter("ExternalID", externalID); 
				assoc_cur.destroy();

				IData[] auditArray = { audit, assoc};
				auditRt.publishAudit(auditArray);
			}
						
			// Log custom data
			logUserFields(auditRt, serviceName, inputPipeline, outputPipeline, (result == 1));
		}
		catch(Exception e)
		{
			// The audit runtime info is null for start and retry calls, so in those cases the
			// failure is only written to the server log.
			if(auditRtInfo!=null)
			{
				auditRtInfo.setAuditLoggingError(e);
			}
			Server.logError(e);
		}
    }
        
	
	/**
	 * Send the audit events.
	 * @param currentState Current invoke state.
	 * @param result The audit result code (start, end, error, retry).
	 * @param serviceName Server service name.
	 * @param ssnid Session ID for this service execution.
	 * @param userid UserID for this service execution.
	 * @param auditPipeline IData pipeline.
	 * @throws InvalidDatatypeException
	 * @throws IOException
	 */
	private void sendAuditEvent(InvokeState currentState, int result, String serviceName, String ssnid, String userid, IData auditPipeline) throws InvalidDatatypeException, IOException
	{
		ByteArrayOutputStream baos = null;
		if(auditPipeline != null && isPipeLineMust())
		{
			baos = new ByteArrayOutputStream(1024);
			IDataBinCoder gEventDataCoder = new IDataBinCoder(new DeepCloneReferenceManager());
			gEventDataCoder.encode(baos, auditPipeline);
		}
		
		byte[] pipelineData = (baos == null ? null : baos.toByteArray());

		String strDate = null;
		// The lock is required because this formatter is shared by all threads that send audit
		// events.
		synchronized(auditDateFormat)
		{
			strDate = auditDateFormat.format(new Date()); 
		}
		
		// The hash code of the current thread is used as the event's thread id. It is not
		// guaranteed to be unique.
		int tid = Thread.currentThread().hashCode();

		AuditEvent event = new AuditEvent(strDate, tid, serviceName, ssnid, pipelineData, 
				AuditUtils.getStatusAsString(result), userid);
		
		EventManager.sendEvent(event);
	}
	
	/**
	 * Returns the audited context directly above the current one.
	 * @param auditRt Audit runtime holding the audited context stack.
	 * @return the parent audited context id, or null if there is none.
	 */
	private String getAuditedParentID(IAuditRuntime auditRt)
	{
		String auditedParentId = null;
		String[] auditedContexts = auditRt.getAuditedContextStack();
		if(auditedContexts.length > 1)
		{
			auditedParentId = auditedContexts[auditedContexts.length - 2];
		}
		return auditedParentId;
	}
	
	private void setAuditFlag()
	{
		// The flag is stored only when the level is not verbose, because in verbose mode
		// isPipeLineMust returns true without reading it.
		if(!"verbose".equals(auditConfigurator.getLoggingLevel("Service Logger")))
			auditFlag.set(TEMP_AUDIT_FLAG);
	}
	
	/* This method decides whether the pipeline is included in the audit event.
	 *   
	 * The implementation is stated below:
	 * 
	 * 1) If verbose logging was selected, return true.
	 * 2) else if the local auditFlag variable in the ServiceAuditLogger is set,
	 *    clear it and return true.
	 * 3) return false
	 */
	public boolean isPipeLineMust()
	{
		if("verbose".equals(auditConfigurator.getLoggingLevel("Service Logger")))
			return true;
		else
		{
			Object localAuditFlag = auditFlag.get();
			if(localAuditFlag != null)
				auditFlag.set(null);
			// The flag is one-shot: it is cleared on read, so only the next audit event on this
			// thread carries the pipeline, and a flag left set would leak the pipeline into a
			// later event on the same thread.
			return localAuditFlag != null;
		}
	}
	
	/**
	 * Called when a pipeline exception occurs
	 * @param svc Server service name.
	 * @param outputPipeline IData pipeline.
	 * @param auditInfo AuditRuntimeInfo object.
	 * @param error String stacktrace.
	 * @param adminUser User object.
	 */
	public void auditLogError(NSService svc, IData outputPipeline, AuditRuntimeInfo auditInfo, String error, User adminUser) 
	{
		// check integration server enabled or not
	    if (!isLoggerEnabled()) return;
    	
		// get our invoke state
		InvokeState state = InvokeState.getCurrentState();
    	
		if(state == null)
			return;
		
		// set defaults
		int auditOption = 0;
		boolean logdata = false;
		int auditStatus = 0;
			
		try
		{
			// get our audit runtime
			IAuditRuntime auditruntime = state.getAuditRuntime();

			// The error and end paths push a context when none exists, so auditLog does not drop
			// the record.
			if (auditruntime == null || auditruntime.getContextStack().length < 1)
			{
				// There is no audit runtime or no context stack, initialize our audit runtime
				auditruntime = state.initializeAuditRuntime();
				auditruntime.pushContext();
			}

			int logLevel = getServiceAuditLevel();
			auditOption = getAuditOption(logLevel, svc, auditInfo);
			auditStatus = getLogStatus(logLevel, 3, auditOption, svc, auditInfo);
			if(auditStatus == 0)
			{
				// do nothing, auditing not turned on for this condition
			}
			else
			{
				if(auditStatus == 2)
				{
			  		logdata = true;
			  		setAuditFlag();
				}
					
				// Once the pipeline has been written for this invocation it is not written again.
				// Start, end and error share this flag.
				if(auditInfo.isDocumentDataAudited())
					logdata = false;
				
				String externalID = null;	
				EnvelopeData env_data = state.getEnvelopeData();
				// externalID is still null here, so isISGenerated is always asked about null and
				// not about the activation id.
				if(env_data != null && !EnvelopeData.isISGenerated(externalID))
					externalID = env_data.getCurrentActivationID();
					
				long duration = System.currentTimeMillis() - auditInfo.getStartTime();
				// Error records carry result 4 and the input pipeline that auditLogStart saved,
				// together with the output pipeline.
				auditLog(svc.getNSName().toString(), logdata, auditInfo.getInputPipeline(), outputPipeline, 4, error, duration, externalID, auditInfo, adminUser);
				
				if(logdata)
				{
					auditInfo.setDocumentDataAudited(true);
				}
			}
			
		}
		catch(Exception ex)
		{
			JournalLogger.logError(8, 95, svc.getNSName().getFullName(), ex);
			JournalLogger.logDebugPlus(9998, 95, AuditUtils.stackTraceToString(ex));
		}
	}
	
    /**
     * Called when service invocation begins.
     * @param svc Server service name.
     * @param pipeline IData pipeline.
     * @param auditInfo AuditRuntimeInfo object.
     * @param adminUser User object.
     */
    public void auditLogStart(NSService svc, IData pipeline, AuditRuntimeInfo auditInfo, User adminUser) 
    {
		// check integration server enabled or not
	    if (!isLoggerEnabled()) return;
        
		// get our invoke state
		InvokeState state = InvokeState.getCurrentState();
    	
		if(state == null)
			return;

		// set defaults
		int auditOption = 0;
		boolean logInputPipeline = false;
		int auditStatus = 0;
			
		try
		{
			// Set the audit info start time
			auditInfo.setStartTime(System.currentTimeMillis());

			int logLevel = getServiceAuditLevel();
			auditOption = getAuditOption(logLevel, svc, auditInfo);
			auditStatus = getLogStatus(logLevel, 1, auditOption, svc, auditInfo);
			IAuditRuntime auditruntime = state.getAuditRuntime();
			
			if(auditruntime == null)
			{
				auditruntime = state.initializeAuditRuntime();
			}
			
			if(auditStatus == 0)
			{
				// do nothing, auditing not turned on for this condition
			}
			else
			{
				if(auditStatus == 2)
				{
			  		logInputPipeline = true;
			  		setAuditFlag();
				}
	   		
				if(auditInfo.isDocumentDataAudited())
					logInputPipeline = false;
				
				String externalID = null;	
				EnvelopeData env_data = state.getEnvelopeData();
				if(env_data != null && !EnvelopeData.isISGenerated(externalID))
					externalID = env_data.getCurrentActivationID();
				auditLog(svc.getNSName().toString(), logInputPipeline, pipeline, null, 
					1, null, 0L, externalID, null, adminUser);
	
				if(logInputPipeline)
				{
					auditInfo.setDocumentDataAudited(true);
				}
			}
			
			// Save the input pipeline in case there is a pipeline exception.
			// We only need to save the input pipeline if auditing is specified
			//   on a log inputs / log outputs basis.
			if(!logInputPipeline)
			{
				int audit_status_err = getLogStatus(logLevel, 3, auditOption, svc, auditInfo);
				int audit_status_success = getLogStatus(logLevel, 2, auditOption, svc, auditInfo);
				if(audit_status_err == 2 || 
					audit_status_success == 2 ||
					this.loggingInputFields(svc))
				{
		        	auditInfo.setInputPipeline(IDataUtil.deepClone(pipeline));
				}
			}			
			
		}
		catch(Exception ex)
		{
			JournalLogger.logError(6, 95, svc.getNSName().getFullName(), ex);
			JournalLogger.logDebugPlus(9998, 95, AuditUtils.stackTraceToString(ex));
		}
    }
    

    /**
     * Checks whether the service is audited at start or on success.
     * @param svc Server service name.
     * @param auditInfo AuditRuntimeInfo object.
     * @return true if auditing applies at start or on success.
     */
    public boolean auditThisService(NSService svc, AuditRuntimeInfo auditInfo)
    {
    	boolean audit = false;
 
		int logLevel = getServiceAuditLevel();
		int auditOption = getAuditOption(logLevel, svc, auditInfo);
		int audit_status_begin = getLogStatus(logLevel, 1, auditOption, svc, auditInfo);
		if(audit_status_begin != 0)
		{
			audit = true;
		}
		else
		{
			int audit_status_end = getLogStatus(logLevel, 2, auditOption, svc, auditInfo);
			if(audit_status_end != 0)
			{
				audit = true;
			}
		}
    	
    	return audit;
    }
    
    /**
     * Called when service invocation ends.
     * @param svc Server service name.
     * @param outputPipeline IData pipeline.
     * @param auditInfo AuditRuntimeInfo object.
     * @param adminUser User object.
     */
    public void auditLogEnd(NSService svc, IData outputPipeline, AuditRuntimeInfo auditInfo, User adminUser) 
    {    	
		// check integration server enabled or not
	    if (!isLoggerEnabled()) return;
			
		// get our invoke state
		InvokeState state = InvokeState.getCurrentState();
	    	
		if(state == null)
			return;
		
		// set defaults
		int auditOption = 0;
		boolean logdata = false;
		int auditStatus = 0;
			
		try
		{
			int logLevel = getServiceAuditLevel();
			auditOption = getAuditOption(logLevel, svc, auditInfo);
			auditStatus = getLogStatus(logLevel, 2, auditOption, svc, auditInfo);
			IAuditRuntime auditruntime = state.getAuditRuntime();

			if (auditruntime == null || auditruntime.getContextStack().length < 1)
			{
				// There is no audit runtime or no context stack, initialize our audit runtime
				auditruntime = state.initializeAuditRuntime();
				auditruntime.pushContext();
			}
			
			if(auditStatus == 0)
			{
				// do nothing, auditing not turned on for this condition
			}
			else
			{
				if(auditStatus == 2)
				{
			  		logdata = true;
			  		setAuditFlag();
				}
				
				if(auditInfo.isDocumentDataAudited())
					logdata = false;
	    			
				String externalID = null;	
				EnvelopeData env_data = state.getEnvelopeData();
				if(env_data != null && !EnvelopeData.isISGenerated(externalID))
					externalID = env_data.getCurrentActivationID();
						
				long duration = System.currentTimeMillis() - auditInfo.getStartTime();
								
				auditLog(svc.getNSName().toString(), logdata, auditInfo.getInputPipeline(), outputPipeline, 
					2, null, duration, externalID, null, adminUser);
				
				if(logdata)
				{
					auditInfo.setDocumentDataAudited(true);
				}
			}
			
		}
		catch(Exception ex)
		{
			JournalLogger.logError(7, 95, svc.getNSName().getFullName(), ex);
			JournalLogger.logDebugPlus(9998, 95, AuditUtils.stackTraceToString(ex));
		}
	}
    
    /**
     * Called when a retry event occurs for document resubmission
     * @param svc Server service name.
     * @param pipeline IData pipeline.
     * @param auditInfo AuditRuntimeInfo object.
     * @param adminUser User object.
     */
    public void auditLogRetry(NSService svc, IData pipeline, AuditRuntimeInfo auditInfo, User adminUser) 
    {
		// check integration server enabled or not
	    if (!isLoggerEnabled()) return;
    	
		// get our invoke state
		InvokeState state = InvokeState.getCurrentState();
    	
		if(state == null)
			return;
		
		// set defaults
		int auditOption = 0;
		boolean logdata = false;
		int auditStatus = 0;
			
		try
		{
			// Set the audit info start time
			auditInfo.setStartTime(System.currentTimeMillis());
			
			int logLevel = getServiceAuditLevel();
			auditOption = getAuditOption(logLevel, svc, auditInfo);
			auditStatus = getLogStatus(logLevel, 4, auditOption, svc, auditInfo);
			IAuditRuntime auditruntime = state.getAuditRuntime();
			
			if(auditruntime == null)
			{
				auditruntime = state.initializeAuditRuntime();
			}
			
			if(auditStatus == 0)
			{
				// do nothing, auditing not turned on for this condition
			}
			else
			{
				if(auditStatus == 2)
				{
			  		logdata = true;
				}
				
				if(auditInfo.isDocumentDataAudited())
					logdata = false;
				
				String externalID = null;	
				EnvelopeData env_data = state.getEnvelopeData();
				if(env_data != null && !EnvelopeData.isISGenerated(externalID))
					externalID = env_data.getCurrentActivationID();
					
				auditLog(svc.getNSName().toString(), logdata, pipeline, null, 
					32772, null, 0L, externalID, null, adminUser);
	
				if(logdata)
				{
					auditInfo.setDocumentDataAudited(true);
				}
			}
			
			// Save the input pipeline in case there is a pipeline exception.
			// We only need to save the input pipeline if auditing is specified
			//   on a log inputs / log outputs basis.  In the case of retry,
			//   logging on success or failure is enough.
			if(!logdata)
			{
				int audit_status_err = getLogStatus(logLevel, 3, auditOption, svc, auditInfo);
				int audit_status_success = getLogStatus(logLevel, 2, auditOption, svc, auditInfo);
				if(audit_status_err == 2 || 
					audit_status_success == 2)
				{
		        	auditInfo.setInputPipeline(IDataUtil.deepClone(pipeline));
				}
			}
		}
		catch(Exception ex)
		{
			JournalLogger.logError(8, 95, svc.getNSName().getFullName(), ex);
			JournalLogger.logDebugPlus(9998, 95, AuditUtils.stackTraceToString(ex));
		}
	}
    
    /**
     * Returns wether or not to log
     * @param auditLevel depends on 4 types of logging:perSvc,brief,verbose and off.
     * @param state depends on 4 types of audit condition.
     * @param auditoption depends on useNsAuditSettings or use Trigger/Document...
     * @param svc Server service name.
     * @param auditinfo AuditRuntimeInfo object.
     * @return a type of audit condition
     * @see com.wm.lang.ns.AuditSettings
     */
    public int getLogStatus(int auditLevel, int state, int auditoption, NSService svc, AuditRuntimeInfo auditinfo)
    {
    	// Level -1 is off and 2 is verbose, which always gives 2. Level 0 is per service. Level 1
    	// is brief and raises the per-service status to at least 1, keeping 2 where it already
    	// applies.
    	int auditStatus = 0;
    	
    	switch(auditLevel)
    	{
    	    case -1:
    	    	// do nothing, auditing not turned on for this condition
    	    	auditStatus = 0;
    	    	break;
    	    case 0:
    	    case 1:
    	    	if(svc != null && auditinfo != null)
    	    	{
    	    		if(auditinfo.isTriggeredService())
    	    		{
    	    			AuditSettings trigger_auditSet = auditinfo.getRuntimeAuditSettings();
    					AuditSettings service_auditSet = svc.getAuditSettings();
    					// A triggered service combines the trigger's runtime settings with the
    					// service's own settings, and the higher status wins.
    					auditStatus = getLogStatus(state, auditoption, trigger_auditSet, service_auditSet);
    	    		}
    	    		else
    	    		{
    	    			AuditSettings service_auditSet = svc.getAuditSettings();
    	    			auditStatus = getLogStatus(state, auditoption, service_auditSet, null);
    	    		}
    	    	}
    	    	
    	    	if(auditLevel == 1)
    	    	{
    	    		// For example, a per-service status of 0 becomes 1 in brief mode, while a
    	    		// status of 2 stays 2.
    	    		auditStatus = ((auditStatus > 1) ? 
    	    				       auditStatus : 1);
    	    	}
    			break;
    	    case 2:
    	    	auditStatus = 2;
    	    	break;
    	    default:
    	    	auditStatus = 0;
    	}
    	
    	return auditStatus;
    }
    
    /**
     * Returns wether or not to log
     * @param state depends on four types of audit condition.
     * @param auditoption depends on useNsAuditSettings or use Trigger/Document...
     * @param svc_auditset Audit settings for service to be audited.
     * @param trg_auditset Audit settings for trigger executing service.
     * @return an audit status depending on the execution state and when to audit.
     */
    public static int getLogStatus(int state, int auditoption, AuditSettings svc_auditset, AuditSettings trg_auditset)
    {
    	int logStatus = 0;
    	int svc_logStatus  = 0;
    	int trg_logStatus  = 0;
    	
    	// Without service settings the status is always 0, even if trigger settings exist.
    	if(svc_auditset == null)
    	{
    		logStatus = 0;
    	}
    	else
    	{
    	    // Option 0 never logs. Option 1 always uses the higher of the service and trigger
    	    // statuses. Option 2 applies only at top level, or at depth 2 under protocol 3.
    	    switch(auditoption)
    	    {
    		case 0:
    			logStatus = 0;
    			break;
    		case 1:
    			svc_logStatus = svc_auditset.getLogStatus(state);
    	    	if(trg_auditset != null)
    	    	{
    	    		trg_logStatus = trg_auditset.getLogStatus(state);
    	    	}
    	    	// For example, a trigger status of 2 and a service status of 1 give 2.
    	    	logStatus = ((trg_logStatus > svc_logStatus) ? trg_logStatus : svc_logStatus);
    			break;
    		case 2:
    			InvokeState invokestate = InvokeState.getCurrentState();
    			if((invokestate != null) && (invokestate.getCallStack().size() <= 1))
    			{
    				svc_logStatus = svc_auditset.getLogStatus(state);
	    	    	if(trg_auditset != null)
	    	    	{
	    	    		trg_logStatus = trg_auditset.getLogStatus(state);
	    	    	}
	    	    	logStatus = ((trg_logStatus > svc_logStatus) ? trg_logStatus : svc_logStatus);
    			}
    			else if((invokestate != null) && 
    				(invokestate.getProtocolID() == 3)&&
    				(invokestate.getCallStack().size() == 2))
    			{
    				svc_logStatus = svc_auditset.getLogStatus(state);
	    	    	if(trg_auditset != null)
	    	    	{
	    	    		trg_logStatus = trg_auditset.getLogStatus(state);
	    	    	}
	    	    	logStatus = ((trg_logStatus > svc_logStatus) ? trg_logStatus : svc_logStatus);
    			}
    			break;
    		default:
    			logStatus = 0;
    	    }
    	}

    	return logStatus;
    }
    
    /**
     * Returns an int corresponding to useNsAuditSettings of Document or Trigger......
     * @param auditLevel a level of logging per type : perSvc,brief,verbose and off
     * @param svc Server service name.
     * @param auditinfo AuditRuntimeInfo object.
     * @return an integer corresponding to the useNsAuditSettings option, Document or Trigger.
     */
    public int getAuditOption(int auditLevel, NSService svc, AuditRuntimeInfo auditinfo)
    {
    	int retVal = 0;
    	
    	// Brief and verbose force option 1 so that every service is evaluated. Per-service mode
    	// uses the trigger's option for triggered services and the service's own option otherwise.
    	switch(auditLevel)
    	{
    	    case -1:
    	    	retVal = 0;
    	    	break;
    	    case 0:
    	    	if(svc != null && auditinfo != null)
       	    	{
    	    		if(auditinfo.isTriggeredService())
    	    		{
    	    			retVal = auditinfo.getRuntimeAuditOption();
    	    		}
    	    		else
    	    		{
    	    			retVal = svc.getAuditOption();
    	    		}
    	    	}
       	    	else
    	    	{
    	    		retVal = 0;
    	    	}
    			break;
    	    case 1:
    	    case 2:
    	    	retVal = 1;
    			break;
    	    default:
    	    	retVal = 0;
    	}
    	
    	return retVal;
    }
    
    /**
     * Returns the service audit level for the configured logging level
     * @return an integer log level
     */
    private int getServiceAuditLevel()
    {
    	// Any unrecognised logging level falls back to 0 (per service), not -1. So
    	// getServiceAuditLevel never returns -1 or "off".
    	int level = 0;
    	
    	if("verbose".equals(auditConfigurator.getLoggingLevel("Service Logger")))
    		level = 2;
    	else if("brief".equals(auditConfigurator.getLoggingLevel("Service Logger")))
    		level = 1;
    	else if("perSvc".equals(auditConfigurator.getLoggingLevel("Service Logger")))
    		level = 0;
    	
    	return level;
    }
    
    /**
     * Returns an array of the Audited Inputs.
     * @param svc Server service name.
     * @param priorToSvc a boolean value
     * @return a 2 dimension array of String.
     */
    private String[][] getInputFieldsToLog(NSService svc, boolean priorToSvc)
    {
        String[][] flds = null;
        
        if(priorToSvc)
        {
            flds = svc.getInputAuditFields();
        }
        else
        {
            // Input fields are audited here only if auditing at service
            //   start is not enabled on the service.
            AuditSettings settings = svc.getAuditSettings();
            // After the service has run, input fields are logged only if start auditing was off;
            // otherwise they were already logged at start.
            if(!settings.isStartAuditEnabled())
            {
                flds = svc.getInputAuditFields();
            }
        }
        return flds;
    }
    
    private boolean loggingInputFields(NSService svc)
    {
        String[][] flds = svc.getInputAuditFields();
        return flds != null && flds.length > 0;
    }
    
    /**
     * Returns an array of the Audited Outputs
     * @param svc Server service name.
     * @param priorToSvc a boolean value
     * @return a 2 dimension array of String.
     */
    private String[][] getOutputFieldsToLog(NSService svc, boolean priorToSvc)
    {
        String[][] flds = null;
        // Output fields exist only after the service has run, so before it they are always null.
        if(!priorToSvc)
        {
            flds = svc.getOutputAuditFields();
        }
        return flds;
    }
    
    /**
     * Get the custom fields from the pipeline, and publish them to the audit runtime.
     * This method assumes that we have already determined whether the audit options 
     * and audit conditions match what is set on the service.  If a match has occurred, 
     * this method will determine the fields to be audited based on the input and output 
     * pipelines.
     * @param auditRuntime Audit runtime that will publish the data to the appenders.
     * @param svcName Name of the service that is being audited
     * @param inputPipeline Input pipeline of the service or the trigger if there is a trigger set
     * @param outputPipeline Output pipeline of the service
     * @param priorToSvc Indicates whether the log occurred prior to the service or after the service
     * @throws AuditException 
     */
    private void logUserFields(IAuditRuntime auditRuntime, String svcName, IData inputPipeline, IData outputPipeline, boolean priorToSvc) throws AuditException
    {
    	// The service is looked up by name again, so svcName must resolve in the namespace. A name
    	// that does not resolve leaves svc null and makes the field lookup throw into auditLog's
    	// catch.
    	NSService svc = Namespace.getService(NSName.create(svcName));
    	
    	List<IData> recordList = new ArrayList<IData>();
    	
    	String[][] inputFlds = getInputFieldsToLog(svc, priorToSvc);
    	createAuditRecordsForPipeline(recordList, inputPipeline, inputFlds, true);
    	
        // Only add the output field records if we are not at the beginning of 
        //   service execution.
        if (outputPipeline != null) 
        {
            String[][] outputFlds = getOutputFieldsToLog(svc, priorToSvc);
            createAuditRecordsForPipeline(recordList, outputPipeline, outputFlds, false);
        }
    	
		// The records are published even when the list is empty.
		IData[] auditRecords = new IData[recordList.size()];
		recordList.toArray(auditRecords);
		
		auditRuntime.publishAudit(auditRecords);
    }
    
    /**
     * Creates audit records for the chosen fields to be logged and adds them to 
     * the list of audit records.
     * @param recordList List of audit records that will be published to the appenders
     * @param pipeline Pipeline containing the custom fields
     * @param flds Array of custom field names to be audited
     * @param input Indicates whether or not the pipeline is the input pipeline
     */
    private void createAuditRecordsForPipeline(List<IData> recordList, IData pipeline, String[][] flds, boolean input) 
    {
    	if(flds != null && flds.length > 0) 
        {
    		for(int i=0; i<flds.length; i++) 
    		{
				// Each entry is a pair: index 0 is the field path and index 1 is its alias.
				IData[] records = createAuditRecordsForField(pipeline, flds[i][0], flds[i][1], input);
				if(records != null) 
				{
					for(IData record : records) 
					{
						recordList.add(record);
					}
				}
    		}
        }
    }
    
    /**
     * Creates the audit records for a field, which could support multiple rows and if 
     * not found returns null.
     * @param pipeline Pipeline containing the field
     * @param fld Field name path
     * @param alias Field alias
     * @param input Indicates whether or not the pipeline is the input pipeline
     * @return Audit records representing the field with the rows if any
     */
    private IData[] createAuditRecordsForField(IData pipeline, String fld, String alias, boolean input) 
    {
    	IData[] records = null;
    	Object[] values = getFieldValues(pipeline, fld);
    	if(values != null) 
    	{
    		int count = values.length;
    		records = new IData[count];
    		for(int i=0; i<count; i++) 
    		{
    		    records[i] = IDataFactory.create();
    			IDataCursor cur = records[i].getCursor();
    			cur.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.ServiceCustomFldRecordType");
    			cur.insertAfter("FieldName", fld);
    			cur.insertAfter("FieldAlias", alias);
    			// The row index lets readers rebuild multi-row values in their original order.
    			cur.insertAfter("FieldIndex", i);
    			cur.insertAfter("InputField", input ? 1 : 0);
    			insertFieldValue(values[i], cur);
    			cur.destroy();
    		}
    	}
    	return records;
    }
    
    /**
     * Inserts the field type and value based on its particular Java object type.
     * @param value Field value
     * @param cur IDataCursor on an audit record representing the field
     */
    private void insertFieldValue(Object value, IDataCursor cur) 
    {
        // These type codes are written as FieldType and must match what readers of the
        // custom-field records expect.
        int STRING_TYPE = 0;
        int NUMBER_TYPE = 1;
        int DATE_TYPE = 2;

    	// A null value leaves the record without a value field or a FieldType.
    	if (value == null) 
    	{
    	    // a null value adds no value or type
    	} 
    	else if (value instanceof String) 
    	{
    	    cur.insertAfter("StringValue", value);
    	    cur.insertAfter("FieldType", STRING_TYPE);
    	} 
    	else if (value instanceof byte[]) 
    	{
    	    // The bytes are decoded with the platform default charset.
    	    cur.insertAfter("StringValue", new String((byte[])value));
    	    cur.insertAfter("FieldType", STRING_TYPE);
    	}
    	else if (value instanceof Integer) 
    	{
        	// Every numeric type is stored as a float. Long and Double values beyond float
        	// precision are rounded; for example, 16777217 is stored as 16777216.
        	cur.insertAfter("NumberValue", ((Integer) value).floatValue());
        	cur.insertAfter("FieldType", NUMBER_TYPE);
    	} 
    	else if (value instanceof Double) 
    	{
        	cur.insertAfter("NumberValue", ((Double) value).floatValue());
        	cur.insertAfter("FieldType", NUMBER_TYPE);
    	}
    	else if (value instanceof Long) 
    	{
    	    cur.insertAfter("NumberValue", ((Long) value).floatValue());
    	    cur.insertAfter("FieldType", NUMBER_TYPE);
    	}
    	else if (value instanceof Short) 
    	{
    	    cur.insertAfter("NumberValue", ((Short) value).floatValue());
    	    cur.insertAfter("FieldType", NUMBER_TYPE);
    	}
    	else if (value instanceof Float) 
    	{
    	    cur.insertAfter("NumberValue", ((Float) value).floatValue());
    	    cur.insertAfter("FieldType", NUMBER_TYPE);
    	} 
    	else if (value instanceof Date) 
    	{
    		// Dates are converted to Timestamp, keeping their millisecond value.
    		Timestamp date = new Timestamp(((Date) value).getTime());
    	    cur.insertAfter("DateValue", date);
    	    cur.insertAfter("FieldType", DATE_TYPE);
    	} 
    	else if (value instanceof byte[]) 
    	{
    	    cur.insertAfter("StringValue", new String((byte[]) value));
    	    cur.insertAfter("FieldType", STRING_TYPE);
    	} 
    	else 
    	{
    	    // Any other type falls back to its toString text and is typed as a string.
    	    cur.insertAfter("StringValue", value.toString());
    	    cur.insertAfter("FieldType", STRING_TYPE);
    	}
    }
    
    /**
     * Returns array of field values for rows or singular single element array for 
     * field value or null if the field is not found.
     * @param pipeline Pipeline containing the field
     * @param fld Field name path
     * @return Array of field values for rows
     */
    private Object[] getFieldValues(IData pipeline, String fld) 
    {
    	Object object = null;
    	MapWmPathInfo pathInfo = MapWmPathInfo.create(fld);
    	WmPathItem[] pathItems = pathInfo.getPathItems();
    	object = IDataWmPathProcessor.getNode(pipeline, pathItems);
    	// If not found with simplified format check, then try using full path processor.
    	if(object == null && pathInfo.getPathCharacter() == 0) 
    	{
	    	MapPathProcessorIf mapProcessor = MapPathProcessorFactory.create(pathInfo);
	    	MapFlatData sourceObject = mapProcessor.getDataObject(pipeline, pipeline);
	    	if(sourceObject != null) 
	    	{
	    		object = sourceObject.getData();
	    	}
    	}
    	
    	Object[] returnValue = null;
    	
    	// A missing single-level, non-array field yields no values; other 
    	//   missing fields yield { null }.
    	if(object == null && pathItems.length == 1 && pathInfo.getNodePathDimension() == 0) 
    	{
    		returnValue = null;
    	}
    	else if(object instanceof Object[][]) 
    	{
    		// Two-dimensional values are flattened row by row, so FieldIndex counts across all
    		// rows. For example, {{a,b},{c}} becomes records 0, 1 and 2.
    		List list = new ArrayList();
    		for(Object[] arr : (Object[][])object) 
    		{
    			for(Object o : arr) 
    			{
    				list.add(o);
    			}
    		}
    		returnValue = list.toArray();
    	}
    	else if(object instanceof Object[]) 
    	{
    		Object[] arr = (Object[])object;
    		// An empty array or a lone null element counts as not found. For example, a value of {
    		// null } gives null here, not a record with no value.
    		if(arr.length == 0 || (arr.length == 1 && arr[0] == null)) 
    			returnValue = null;
    		else 
    			returnValue = (Object[])object;
    	}
    	else 
    	{
    		returnValue = new Object[] { object };
    	}
    	return returnValue;
    }
}
