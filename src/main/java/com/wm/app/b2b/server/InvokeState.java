package com.wm.app.b2b.server;

import com.zallador.client.ServerInvokeState;
import com.zallador.g11n.util.iContext;
import com.zallador.is.oauth.OAuthRuntimeData;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.dispatcher.um.producer.PublishOnSuccessEventContainer;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RequestReplyHandler;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.data.DataException;
import com.wm.data.FixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.text.Strings;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.Subject;

import org.apache.commons.lang3.StringUtils;

/**
 * The invokeState contains all the necessary items for invocation.
 */
public class InvokeState extends FixedData
{
    static final boolean debug = false;

    /**
     * Bit flags recorded by the setters; canInvoke() compares them against invokeBits, so each
     * value must be a distinct power of two.
     */
    static final int bitUser         = 1;
    static final int bitSession      = 2;
    static final int bitService      = 4;
    static final int bitInput        = 8;
    static final int bitCertificate  = 16;
    static final int bitContentInfo  = 32;
    static final int bitSocket       = 64;
	static final int bitAudit        = 128;
    static final int bitException    = 256;       
    /**
     * An invocation may proceed only after user, session, service and input have all been set;
     * content info, socket, certificate, audit and exception bits do not count. For example bits =
     * 1|2|4 = 7 fails, because 7 & 15 is 7, not 15.
     */
    static final int invokeBits      = bitUser | bitSession | bitService | bitInput;       
    
    /**
     * Slot indexes into the FixedData storage, handed out in declaration order. Their order must
     * match the row order of InvokeState_schema(), so add new slots at the end of both lists
     * together.
     */
    int USER                  = nextID();
    int AGENT                 = nextID();
    int SESSION               = nextID();
    int SERVICE               = nextID();
    int PIPELINE              = nextID();
    int CONTENT_INFO          = nextID();
    int PROTOCOL_INFO         = nextID();
    int AUDIT_EVENTS          = nextID();
    int EXCEPTION_EVENTS      = nextID();
    int AUDIT_RUNTIME         = nextID();
    int TENANT_ID = 		 	  nextID();
    int STAGE_ID = 		      nextID();
    int IS_PRIVILEGED 		  = nextID();
    int REALM_URLS 		      = nextID();
    int ENV_NAME 		      = nextID();
    //Represents requesting account id
    int ACCOUNT_ID 		      = nextID();

	private String gListenerKey;
	private iContext giContext = new iContext();
    /**
     * Port Stateless server property
     *
     */
    public static final String PROP_STATELESS_PORTS = "watt.server.portStateless";
    public static final String PROP_FORWARD_HEADERS = "watt.server.http.forwardHeaders";
    public static final String PROP_FORWARDABLE_HEADERS ="watt.server.http.forwardableHeaders";
    public static final String DEFAULT_forwardableHeadersFilter = "x-request-id,x-b3-traceid,x-b3-spanid,x-b3-parentspanid,x-b3-sampled,x-b3-flags,x-ot-span-context";
    
    //Client Protocol ID
    public static final int PROTOCOL_UNKNOWN = 0;
    public static final int PROTOCOL_HTTP = 1;
    public static final int PROTOCOL_HTTPS = 2;
    public static final int PROTOCOL_SOAP  = 3;
    public static final int PROTOCOL_FTP   = 4;
    public static final int PROTOCOL_EMAIL = 5;
	public static final int PROTOCOL_BROKERXPORT = 6;
	public static final int NUM_KNOWN_PROTOCOLS = PROTOCOL_BROKERXPORT;
    
    //Client Protocols
    static final String PROTOCOL_HTTP_STR	= "http";
    static final String PROTOCOL_HTTPS_STR	= "https";
    static final String PROTOCOL_SOAP_STR	= "soap";
    static final String PROTOCOL_FTP_STR    = "ftp";
    static final String PROTOCOL_EMAIL_STR = "email";
    
    public static final int XMLFORMAT_NODE = 0;
    public static final int XMLFORMAT_STREAM = 1;
    public static final int XMLFORMAT_BYTES = 2;
    public static final int XMLFORMAT_ENHANCED = 3;
    
    public static final int JSONFORMAT_PARSED = 0;
    public static final int JSONFORMAT_STREAM = 1;
    public static final int JSONFORMAT_BYTES = 2;
    
    protected int gXmlFormat = XMLFORMAT_NODE;
    protected int gJsonFormat = JSONFORMAT_PARSED;
    protected boolean gJsonPrettyPrint = false;
    protected String gJsonDateEncoding = null;
    private String clientJsonEncoding = null;
    

	/**
	 * Holds the current state for threads that are not ServerThreads.
	 */
	private static ThreadLocal ThreadInvokeState = new ThreadLocal();          
   
   /**
    * added to identify service level stateless setting at facade level.
    */
    private boolean statelessStatus = false;
    
    /** Default value of doc handler stateless attribute is true. */
    private boolean docHandlerStatelessStatus = true;
    
	private boolean closeSocket = false;
	
	/** Clean up cached files in wm.mtom.noMTOM mode */
	private boolean cleanUpMTOMCachedFiles = true;
	
	/**
	 * Check if the client has established or is trying to establish
	 * inbound connection through the rGateway.
	 */
	private boolean isRGConnection = false;

    /** OAuth error **/
	private IData         oauthError = null;
  
    private OAuthRuntimeData oauthRuntimeData = null;

    /** Client security credentials */
    private ClientSecurityCredentials clientSecurityCredentials  = null;
    
    private ServerInvokeState stateForClient;
    
    /** Stateless port data **/
    private boolean isStatelessPort = false;
    private boolean isOpenIDRequest = false;
    
    //cached; parsed again only when the property changes
    private static String prevStatelessPorts = "";
    private static ArrayList<String> statelessPorts = null; //ports listed in watt.server.portStateless
    
    //cached; parsed again only when the property changes
    private static String prevForwardableHeadersFilter = "";
    private Map<String, String> forwardableHeaders = null;
    private static ArrayList<String> forwardableHeadersFilter = null;
    
    private String debuggerSessionId; 
    
	int gProtocolID = PROTOCOL_UNKNOWN;
	private Hashtable gPrivateDataStorage;
	private int bits;
	private Socket socket;
	protected ISKeyAndCert		keyAndChain;
	private Stack               callStack;
	private FlowState           flowState;
	private String 				customAuditContextID;
    private IData 				incomingMsgEnvelope;
    protected Stack errorStack;
    protected Values errorInfo;
    protected String fullErrorDump;	
    private String responseStatusCode;
    private String responseReasonPhrase;
	
	protected boolean accessCheckRequired;
	protected boolean stringTemplateEnabled = false;

	protected EnvelopeData envelope_data; 
	
	private Vector documents;
	private PublishOnSuccessEventContainer umEvents = null;
	private HashMap<String, RequestReplyHandler.RequestReplyExchange> umExchangeList = null;
	
	int retryCount = 0;
	long retryDelay = 0;
	
	boolean fromTrigger = false;
	InvokeSource sourceStaus = null;
	boolean disableRetry = false;
	boolean validateSOAPData = true;
	
	public boolean isValidateSOAPData() {
		return validateSOAPData;
	}
	public void setValidateSOAPData(boolean validateSOAPData) {
		this.validateSOAPData = validateSOAPData;
	}

	private JMSInvokeState jmsInvokeState = null;
	
	/**
	 * Flag used to determine if the session is stateless or not
	 */
	private boolean isStatelessSession = false;
	
	/**
	 * Flag used to determine if invocation is coming from Open API or not
	 */
	boolean fromOpenAPI = false;
					
    /**
     * Same as the public constructor, so the new state also becomes this thread's ThreadLocal
     * state.
     */
    public static InvokeState create()
    {
        return new InvokeState();
    }
    
    /**
     * Slot names and default values, in the same order as the slot IDs above. The audit and
     * exception event flags default to TRUE and the privileged flag to false, so their boolean
     * getters never unbox null on a fresh state.
     */
    public static Object[][] InvokeState_schema( )
    {
        return new Object[][] {
            { "user",            null  },
            { "agent",           null  },
            { "session",         null  },
            { "service",         null  },
            { "pipeline",        null  },
            { "contentInfo",     null  },
            { "protocolInfo",    null  },
            { "auditEvents",     Boolean.TRUE},
            { "exceptionEvents", Boolean.TRUE},
            { "auditruntime",    null  },
    		{ "tenantID",	     null },
    		{ "stageID",	     null },
			{ "isPrivileged",	 false },
			{ "realmUrls",       null },
			{ "envName",		 null },
			{ "accountId",		 null }
        };
    }
    
    /**
     * Unlike the schema-merging constructor, this one creates the call stack and the client-side
     * state, turns on access checks, and registers the instance in the thread-local holder.
     */
    public InvokeState()
    {
        super(InvokeState_schema());
        callStack = new Stack();
        stateForClient = new ServerInvokeState();
        accessCheckRequired = true;
		ThreadInvokeState.set( this );
    }
    
    /**
     * For subclasses that append their own slots after this class's slots. It sets none of the
     * fields the public constructor sets: callStack, stateForClient and accessCheckRequired stay
     * at their defaults, and nothing is stored in the ThreadLocal.
     */
    protected InvokeState( Object [][] sc_schema )
    {
        super(merge(InvokeState_schema(), sc_schema));
    }
	/**
	 * The default clone is shallow and copies only the subset handled by cloneShallow().
	 */
	public Object clone()
	{
		return clone( false );
	}

	/**
	 * With deep set, bean properties and IData entries are copied through reflection, and any
	 * failure is rethrown as IllegalStateException. Otherwise only the selected fields are copied.
	 */
	public Object clone( boolean deep )
		throws IllegalStateException
	{
		Object clone = null;
		if (deep)
		{
			try
			{
			clone = cloneDeep( this, super.clone(),1 );
			}
			catch( Exception e )
			{
				throw new java.lang.IllegalStateException( "InvokeState deepClone failure.", e ); 
			}
		}
		else
		{
			clone = cloneShallow();
		}
		
		return clone;
	}

	//
	// Only clone a limited subset...
	//
	private Object cloneShallow()
	{
		// super.clone() copies the slot values and fields. The steps below replace the members
		// that the clone must not share with this state.
		InvokeState	invokestate = (InvokeState)(super.clone());
		if (gPrivateDataStorage != null)
	    {
	       // The private data table is copied one level deep, so the entries themselves are still
	       // shared.
	       Hashtable temp = (Hashtable)(gPrivateDataStorage.clone());
	       invokestate.gPrivateDataStorage = temp;
	       //Ensure transaction spaces are handled properly
	       temp.remove("tspaceResList");
	    }
		// Each of these goes through its setter, which also writes the value into the shared
		// session and into the clone's client state.
		invokestate.setUser( getUser() );
		invokestate.setTenantID(getTenantID());
		invokestate.setStageID(getStageID());
		invokestate.setAccountID(getAccountID());
		invokestate.setEnvName(getEnvName());
		invokestate.setPrivileged(isPrivileged());
	    // The clone starts with an empty call stack and an empty document list, so its service
	    // pushes and published documents stay separate from the original's.
	    invokestate.callStack = new Stack();
	    invokestate.documents = new Vector();
	    if (incomingMsgEnvelope != null) {
	       IData clone = IDataUtil.clone(incomingMsgEnvelope);
	       invokestate.setIncomingMsgEnvelope(clone);
	    }
	    
	    if (envelope_data != null) {
	    	invokestate.envelope_data = new EnvelopeData( envelope_data );
	    }
	    // This runtime is the one super.clone() copied from the original, so it is cloned here to
	    // keep audit context stacks apart.
	    IAuditRuntime auditRuntime = invokestate.getAuditRuntime();
	    if (auditRuntime != null) {
	    	invokestate.setAuditRuntime((IAuditRuntime)auditRuntime.clone());
	    }
	    return invokestate;
	}

    /**
     * Walks the read/write bean properties of obj. Each property value whose class has a public
     * no-argument clone() is cloned, copied recursively and written into the clone; values without
     * such a method are left shared. IData values go through cloneIData instead.
     */
    private static Object cloneDeep(Object obj, Object clone, int depth) 
    	throws IntrospectionException, DataException, InvocationTargetException, IllegalAccessException 
    {
    	
    	/*
    	 * ignore null values
    	 * ignore clone objects that already exist
    	 * recurse Data objects
    	 * use BeanInfo to determine if property is
    	 *  read and write
    	 *  if has clone method, call it (deep copy)
    	 *  recurse property
    	 *    
    	 */
    	if (obj != null)
    	{
    		// Same object on both sides means nothing needs copying, which also stops recursion on
    		// values that clone() returned unchanged.
    		if (obj == clone)return obj;
    		if (obj instanceof IData)
    		{
    			cloneIData((IData)obj, (IData)clone,
    					 1);
    		}
    		else
    		{
	    		Class clazz = obj.getClass();
				BeanInfo bi = Introspector.getBeanInfo( clazz );
				if (bi != null)
				{
					PropertyDescriptor[] propsDesc = bi.getPropertyDescriptors();
					if( propsDesc != null )
					{
						//Interrogate each property descriptor
						for( int idx = 0; idx < propsDesc.length; idx++ )
						{
							Method mRead = null, mWrite = null;
							
							// For indexed properties only the indexed accessors are read; invoking
							// them below with no index argument would throw, and deep clone turns
							// that into IllegalStateException.
							if ( propsDesc[idx] instanceof IndexedPropertyDescriptor )
							{
								mRead = ((IndexedPropertyDescriptor)propsDesc[idx]).getIndexedReadMethod();
								mWrite = ((IndexedPropertyDescriptor)propsDesc[idx]).getIndexedWriteMethod() ;
							}
							else
							{
								mRead = propsDesc[idx].getReadMethod();
								mWrite =  propsDesc[idx].getWriteMethod();
							}
							
							// Properties of type InvokeState are skipped so the walk does not
							// recurse back into a state object.
							if (mRead != null && mWrite != null && InvokeState.class != mRead.getReturnType() ) 
							{								
								Class returnType = mRead.getReturnType();
								Class[] readParams = mRead.getParameterTypes();
								Class[] writeParams = mWrite.getParameterTypes();
								
								Object propValue = mRead.invoke(obj);
								
								Object clonedValue = cloneMe(propValue);
								if (propValue != clonedValue)
								{
									//recurse children
									depth ++;
									cloneDeep(propValue, clonedValue, depth); 

									mWrite.invoke(clone, clonedValue);
								}
							}
						}
					}
				}
    		}
    	}
    	return clone;
    }
    
    /**
     * The depth argument is ignored; the copy always starts at depth 1 and a new clone is made
     * first.
     */
    public static IData cloneIData(IData iData, int depth) 
    {
    	return cloneIData(iData, null, 1);
    }
    
    /**
     * The clone is expected to hold the same keys in the same order as the source, because both
     * cursors move in step. Iteration stops at whichever runs out first.
     */
    public static IData cloneIData(IData iData, IData clone, int depth) 
    {
    	try
    	{
	    	if ( clone == null ) clone = (IData)cloneMe (iData);
	    	
	    	IDataSharedCursor cursor =  iData.getSharedCursor();
	    	IDataSharedCursor cloneCursor = clone.getSharedCursor();
	    	
	    	while (cursor.next() && cloneCursor.next())
	    	{
	    		Object dataValue = cursor.getValue();
	    		Object dataClone = cloneMe(dataValue);
	    		if (dataClone != dataValue) 
	    		{
	    			cloneDeep(dataValue, dataClone, 1);
	    			cloneCursor.setValue(dataClone);
	    		}
	    		    		
	    	}
    	}
    	catch(Exception e)
    	{
    		throw new IllegalStateException("InvokeState.cloneIData", e);
    	}
    	
    	return clone;
    }
    
    /**
     * Returns obj unchanged when it is null, a String, or has no public no-argument clone();
     * otherwise returns what that clone() produced.
     */
    private static Object cloneMe (Object obj) 
    	throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
		Object clone = obj;
		if (obj != null)
		{
		    Class c = obj.getClass();
		    // Strings are immutable and never need a copy.
		    if ( (String.class != c ) && !c.isPrimitive() )
		    {
		    	Method m = findMethod(c.getMethods(), "clone");
		    	if (m != null)
		    	{
		    		clone = m.invoke(obj);
		    	}
		    }
		}
		
		return clone;
    }

    /**
     * Returns the first method with the given name that takes no parameters, or null when there is
     * none.
     */
    private static Method findMethod(Method[] methods, String methodName)
    {
    	Method method = null;
    	if (methods == null || StringUtils.isEmpty(methodName))
    	{
    		return method;
    	}
    	 
    	for( int idx = 0; idx < methods.length; idx++ )
		{	
    		Class[] cParams = methods[idx].getParameterTypes();
    		int sz = cParams == null ? 0 : cParams.length;

			if( methodName.equals(methods[idx].getName()) && sz == 0)
			{
				method = methods[idx] ;
				break ;
			}
		}
    	
    	return method;
    }
	/**
	 * @return the retry count
	 */
	public int getRetryCount() {
		return retryCount;
	}
	
	/**
	 * @return the retry delay
	 */
	public long getRetryDelay() {
		return retryDelay;
	}
	
	/**
	 * @return true if from trigger
	 */
	public boolean isFromTrigger() {
		return fromTrigger;
	}
	
	/**
	 * @return the invoke source
	 */
	public InvokeSource getInvokeSource() {
		return sourceStaus;
	}
	
	/**
	 * @return true if retry is disabled
	 */
	public boolean shouldDisableRetry() {
		return disableRetry;
	}
	
    public boolean getExceptionEvents()
    {
        // This unboxes the stored value, so it throws NullPointerException if the slot has been
        // set to null.
        return ((Boolean)get(EXCEPTION_EVENTS)).booleanValue();
    }

    public IAuditRuntime getAuditRuntime()
    {
        return (IAuditRuntime)get(AUDIT_RUNTIME);
    }

    public boolean getAuditEvents()
    {
        return ((Boolean)get(AUDIT_EVENTS)).booleanValue();
    }
    
	/**
	 * Returns the tenant ID of this state, or of the session if not set here.
	 * @return tenantID
	 */
	public String getTenantID()
	{
		String tenantID =  (String)get(TENANT_ID);
		if (tenantID == null)
		{
			Session session = getSession();
			if ( session != null )
			{
				tenantID = (String)session.get("tenantID");
			}
		}
		
		return tenantID;
	}

	/**
	 * Sets the tenant ID on this state and on the session.
	 * @param tenantID the tenant ID
	 */
	public void setTenantID(String tenantID)
	{		
		set(TENANT_ID , tenantID);
		Session session = getSession();
		if ( session != null )
		{
			session.put("tenantID" , tenantID );
		}
		stateForClient.setTenantId( tenantID );
	}

    public String getEnvName()
    {
        String envName =  (String)get(ENV_NAME);
        if (envName == null)
        {
            Session session = getSession();
            if ( session != null )
            {
                envName = (String)session.get("envName");
            }
        }
        
        return envName;
    }

    public void setEnvName(String envName)
    {     
        set(ENV_NAME , envName);
        Session session = getSession();
        if ( session != null )
        {
                session.put("envName" , envName );
        }
        stateForClient.setEnvName( envName );
    }
    
	/**
	 * returns stageID
	 * @return stageID 
	 */
	public String getStageID()
	{
		
		String StageID =  (String)get(STAGE_ID);
		if (StageID == null)
		{
			Session session = getSession();
			if ( session != null )
			{
				StageID = (String)session.get("stageID");
			}
		}
		
		return StageID;
	}

	/**
	 * Sets the StageID on this state and on the session.
	 * @param StageID the stage ID
	 */
	public void setStageID(String StageID)
	{
		
		set(STAGE_ID , StageID);
		Session session = getSession();
		if ( session != null )
		{
			session.put("stageID" , StageID );
		}
		stateForClient.setStage( StageID );
	}
	
	/**
	 * returns AccountID of the requesting client
	 * @return accountID 
	 */
	public String getAccountID()
	{
		String accID =  (String)get(ACCOUNT_ID);
		if (accID == null)
		{
			Session session = getSession();
			if ( session != null )
			{
				accID = (String)session.get("accountId");
			}
		}
		return accID;
	}

	/**
	 * @param accID accountID of the client
	 */
	public void setAccountID(String accID)
	{
		set(ACCOUNT_ID , accID);
		Session session = getSession();
		if ( session != null )
		{
			session.put("accountId" , accID );
		}
		stateForClient.setAccountId( accID );
	}
	
	
	
	/**
	 * @return true if the isPrivileged flag is set to true 
	 */
	public boolean isPrivileged()
	{
		// This throws NullPointerException if the slot has been set to null; the schema default is
		// false.
		return ((Boolean)get(IS_PRIVILEGED)).booleanValue();
	}
	
	/**
	 * @param isPrivileged flag to set in the invoke state  
	 */
	public void setPrivileged( boolean isPrivileged )
	{
		set(IS_PRIVILEGED , isPrivileged );
	}
	
	public String getRealmURLs()
	{
		String realmURLs =  (String)get(REALM_URLS);
		if (realmURLs == null)
		{
			Session session = getSession();
			if ( session != null )
			{
				realmURLs = (String)session.get("realmUrls");
			}
		}
		
		return realmURLs;
	}

	public void setRealmURLs( String realmURLs )
	{
		set(REALM_URLS, realmURLs);
		Session session = getSession();
		if( session != null )
		{
			session.put("realmUrls", realmURLs);
		}
		stateForClient.setRealmUrls( realmURLs );
	}
    public User getUser()
    {
        return (User)get(USER);
    }

    public String getUserAgent()
    {
        return (String)get(AGENT);
    }

    public Session getSession()
    {
        return (Session)get(SESSION);
    }

    public NSService getService()
    {
        return (NSService)get(SERVICE);
    }

    /**
     * This wraps the pipeline as Values rather than copying it.
     */
    public Values getInput()
    {
        return Values.use(getPipeline());
    }

	public IData getPipeline()
	{
		return (IData)get(PIPELINE);
	}

	public String getContentType()
	{
		ContentInfo ci = getContentInfo();
		if(ci == null)
			return null;
		return ci.getContentType();
	}

	public ISKeyAndCert getKeyAndChain()
	{
		return keyAndChain;
	}

	public ContentInfo getContentInfo()
	{
		return (ContentInfo)get(CONTENT_INFO);
	}

	public String getContentEncoding()
	{
		ContentInfo ci = getContentInfo();
		if(ci == null)
			return null;
		return ci.getContentEncoding();
	}

	public Socket getSocket()
	{
		return socket;
	}

	public String getListenerKey()
	{
		return gListenerKey;
	}

    public boolean needAccessCheck()
    {
        return accessCheckRequired;
    }
    
    public boolean isStringTemplateEnabled()
    {
    	return stringTemplateEnabled;
    }
    
    /**
     * @param flag
     */
    public void setStringTemplateEnabled(boolean flag)
    {
    	stringTemplateEnabled = flag;
    }
    
    /**
     * @param flag
     */
    public void setCheckAccess(boolean flag)
    {
        accessCheckRequired = flag;
    }
    
	/**
	 * Returns the current locale setting for this invocation.  
	 * It is taken from the session if there is one, otherwise
	 * from the iContext of this invoke state.
	 *
	 * @return Current locale for this invocation
	 */
	public Locale getLocale()
	{
		Session sess = getSession();
		if (sess != null)
		{
			return sess.getLocale();
		}
			return giContext.getJavaLocale(true);
	}
	
	/**
	 * Returns the current iContext setting for this invocation.
	 * If none is set, or the user default is set, the iContext of
	 * the current session is used.
	 *
	 * @return Current iContext for this invocation
	 */
    public iContext getIContext()
	{
    	if (giContext == null )
    		return getCurrentIContext();
    	else if (giContext.isUserDefault())
    		return getCurrentIContext();
	    else if (giContext.isServerDefault())
            return iContext.getDefault();
		else if ( giContext.isNeutral() )
            return iContext.getNeutral();
		else
	        return giContext;
	}
    
	/**
	 * Get the current setting of iContext which is explicitly set by user like through setIContext() for thr current
	 * thread locale setting only.
	 * 
	 * @return Current iContext for this invocation.
	 */
	public iContext getIContextPolicy() {
		return giContext;
	}

	/**
	 * Returns the current iContext setting for this session.
	 *
	 * @return current iContext for this session
	 */
	public iContext getSessionIContext()
	{
		Session sess = getSession();
		if (sess != null)
			return sess.getIContext();
		else
			return new iContext();
	}
	
	public void setRetryCount(int count)
	{
		retryCount = count;
	}
	
	public void setRetryDelay(long delay)
	{
		retryDelay = delay;
	}

	public void setFromTrigger(boolean flag)
	{
		fromTrigger = flag;
	}
	
	public void setInvokeSource( InvokeSource source)
	{
		sourceStaus = source;
	}

	public void setDisableRetry(boolean flag)
	{
		disableRetry = flag;
	}
	public void setAuditRuntime(IAuditRuntime ar)
	{
		 set(AUDIT_RUNTIME, ar);
	}
	
	public void setExceptionEvents(boolean b)
	{
		 set(EXCEPTION_EVENTS, b);
	}
	
  public void setAuditEvents(boolean b)
  {
	  set(AUDIT_EVENTS, b);
  }
  
	public Object getPrivateData( String key )
	{
		if ( gPrivateDataStorage == null )
			return null;
		else
			return gPrivateDataStorage.get( key );
	}    

	/**
	 * Setting a null user still marks the user bit as set, so canInvoke() counts it.
	 */
	public void setUser(User u)
	{
		set(USER, u);
		if (u != null){
			stateForClient.setUserName( u.getName() );
			// This must come after set(USER) so that this state's tenant and stage IDs take the
			// session's values.
			checkForILiveIDs();
		}
		bits |= bitUser;
	}
	
	/**
	 * If this state has no ID, or the session holds a different one, the session's value is copied
	 * here. If the session has none, an existing value here is kept.
	 */
	private void checkForILiveIDs()
	{
		//Keeps the tenant and stage IDs of this invoke state in sync with the session
		Session session = getSession();
		if ( session != null )
		{
			String invokeStID = ( String ) get( TENANT_ID );
			String sessionID = ( String ) session.get( "tenantID" );
			if ( invokeStID == null || ( sessionID != null && !invokeStID.equals( sessionID ) ) )
				setTenantID( sessionID );
			
			invokeStID = ( String ) get( STAGE_ID );
			sessionID = ( String ) session.get( "stageID" );
			if ( invokeStID == null || ( sessionID != null && !invokeStID.equals( sessionID ) ) )
				setStageID( sessionID );   
			
		}		
	}
	
	public void setUserAgent(String agent)
	{
		set(AGENT , agent);
	}
  
    public void setSession(Session s)
    {
        set(SESSION, s);
        bits |= bitSession;
    }

    public void setService( NSService s )
    {
        set( SERVICE, s );
        bits |= bitService;
    }

    /**
     * Every push must be matched by a popService(); the stack top and the current service are kept
     * equal.
     */
    public void pushService(NSService svc){
    	setService(svc); 
    	callStack.push(svc);
    }
    
    /**
     * After a pop, the service below becomes current again. Popping the last entry leaves the
     * current service unchanged, and popping an empty stack does nothing.
     */
    public void popService(){
    	int depth = callStack.size();
    	if (depth>=2) {
    		callStack.pop();
    		setService( (NSService) callStack.peek());
    	}else if (depth==1)
    		callStack.pop();
    }
    
    public Stack getCallStack(){
    	return callStack;
    }
    
    /**
     * Lists the stack from bottom to top, one name per line, with the tab count growing by one per
     * entry: the first name is followed by one tab, the second by two.
     */
    public String getCallStackAsString(){
    	Stack stack = getCallStack();
    	StringBuffer flowStack = new StringBuffer();
    	ArrayList al = new ArrayList(stack.size());
    	Enumeration elements = stack.elements();
    	int numOfTabs = 1;
	    while(elements.hasMoreElements()){
	    	NSService ns = (NSService)elements.nextElement();
	    	NSName nsname = ns.getNSName();
	    	flowStack.append("\n");
	    	flowStack.append(nsname.getFullName());
	    	for(int j=0; j<numOfTabs; j++)
	    		flowStack.append("\t");
	    	numOfTabs++;
	    }
	    return flowStack.toString();
    }
    
    /**
     * Sets the debugger session id for this invocation state.
     * @param sessionId
     */
     public void setDebuggerSessionId (String sessionId)
     {
    	 debuggerSessionId = sessionId;
     }
     
     public String getDebuggerSessionId()
     {
    	 return debuggerSessionId;
     }
     

    /**
     * Adds one frame for the current service, with the flow exception path when one is known.
     * Without a current service nothing is added, but the stack is still created.
     */
    protected void updateErrorStack(){

    	if( this.errorStack == null )
    		this.errorStack = new Stack();

    	NSService svc = getService();
    	if(svc == null){
    		return;
    	}
    	
    	    Values v = new Values();
    	    v.put("$service", svc.toString());
    	
    	//Specify the exception path for a flow service
    	if(svc.getServiceType().isFlowService() && flowState != null){
    		v.put("$currentPath", flowState.getExceptionPath());
    	}else{
    		v.put("$currentPath", "");
    	}
    	    this.errorStack.addElement(v);
    }   
  
   /**
    * Stores the error info; for non-developers the error dump is
    * replaced by a client message.
    * @param errInfo
    * @param isDeveloper 
    */
    public void setErrorInfo(Values errInfo, boolean isDeveloper)
    {
    	if( errInfo != null ){
	        this.errorInfo = errInfo;
	        Values v = this.errorInfo.getValues("$errorInfo");
	        
	        if( v != null ){
	            updateErrorStack();
	            v.put("$callStack", this.errorStack);
	        }
	        
	        this.fullErrorDump = (String)this.errorInfo.get("$errorDump");
            if(!isDeveloper){
                String msg = HTTPMessages.getClientMessage("1");
                this.errorInfo.put("$errorDump", msg);
                if( v != null )
                    v.put("$errorDump", msg);
            }
    	}
    }
	
	/**
	 * Keeps the earliest error: this does nothing once error info has been stored, until
	 * clearErrorInfo().
	 */
	public void setFirstErrorInfo(Values errInfo, boolean isDeveloper)
	{
		if (this.errorInfo==null)
			setErrorInfo(errInfo, isDeveloper);
	}   
   
    public Values getErrorInfo()
    {
        return this.errorInfo;
    }

	public ErrorInfo getErrorInfoFormatted()
	{
		return ErrorManager.dataToErrorInfo(errorInfo, fullErrorDump);
	}

    public void clearErrorInfo()
    {
        this.errorInfo = null;
        this.errorStack = null;
    }

    public void setInput(Values v)
    {
		IData id = v == null ? null : v.getIData();
		set(PIPELINE, id);
		bits |= bitInput;
    }

    public void setPipeline( IData pipeline )
    {
        set( PIPELINE, pipeline );
        bits |= bitInput;
    }

    public void setContentInfo(ContentInfo ci)
    {
        set(CONTENT_INFO, ci);
        bits |= bitContentInfo;
    }

    public void setKeyAndChain(ISKeyAndCert kac)
    {
        keyAndChain = kac;
    }

	public void setContentEncoding(String c)
	{
		ContentInfo ci = getContentInfo();
		if(ci == null)
			return;
		ci.setContentEncoding(c);
	}

	public void setSocket(Socket s)
	{
		socket = s;
        bits |= bitSocket;
	}
	public void setListenerKey(String listenerKey)
	{
		gListenerKey = listenerKey;
	}

    /**
     * @see #setIContext
     */
    public void setLocale(Locale locale)
    {
        giContext = new iContext(locale);
    }

	 /**
	  * Sets the current setting of iContext for this invocation object
	  *
	  * @param <icontext> (required) is the instance of iContext to be set.
	  * If its neutral locale, then this method does nothing and returns.
	  */
	 public void setIContext(iContext icontext) 
	 {
		 if (!icontext.isNeutral())
	        giContext = icontext;
	 }
		 
	 /**
	  * Sets the current setting of locale for this invocation object 
	  * based on your locale in RFC 3066 format.
	  *
	  * @param <rfc3066> (required) is your description of locale in RFC 3066 format.
	  * If its neutral locale, then this method does nothing and returns.
	  */
	 public void setIContext(String rfc3066) 
	 {
		 iContext ic = new iContext(rfc3066);
		 setIContext(ic);
	 }
	    
	/**
	 *
	 * For use within the server and server resource to store/set data generally
	 * across multiple requests. Stores <code>value</code> using <code>key</code>
	 * in the private data object. When using this API, it the responsibility of
	 * the caller to ensure uniqueness of keys across any other callers within
	 * the server or server resource. One way to ensure this is to first create
	 * a complex key (String) and then use it for data storage and retrieval.
	 * 
	 * To remove the entry when not needed, use <a
	 * href="#removePrivateData(java.lang.String)">public void
	 * removePrivateData(String key)
	 * 
	 * @see getPrivateData(java.lang.String)
	 * @see setPrivateData(String key, Object data)
	 * @see removePrivateData(java.lang.String)
	 * 
	 * 
	 * @param key
	 *            A String representing keystore
	 * @param value
	 *            A java object representing the value.
	 */
	 public void setPrivateData( String key, Object value)
	 {
			if ( gPrivateDataStorage == null )
				gPrivateDataStorage = new Hashtable(3);
			// Hashtable rejects null keys and values, so put throws NullPointerException for
			// either.
			gPrivateDataStorage.put( key, value );
	 }

	 public void removePrivateData( String key)
	 {
		 if ( gPrivateDataStorage == null || key == null)
			 return;
		 gPrivateDataStorage.remove(key);
	 }

	/**
	 * Moves a license seat when the session user switches between administrator and
	 * non-administrator, then sets the new user on both the session and the current state. Without
	 * a current state or session, nothing happens.
	 */
	public static void setSessionUser(User newuser)
	{
        //
        // if current user is Admin
        // and new user is not Admin get a license seat

        // if current user is not Admin
        // and new user is Admin release license seat

		Session session = null;
		InvokeState state = getCurrentState();
		if (state != null){
			session = state.getSession();
		}
		if (session!=null) {
			User currentSessionUser = session.getUser();
			// A session with no user yet only gives up a seat it holds when an administrator logs
			// in.
			if (currentSessionUser == null)
			{
				// Release the license seat if the new user
				// is an Administrator and we hold a seat.
				if (session.isUsingLicenseSeat() && newuser != null && newuser.isAdministrator()) {
					LicenseManager.releaseSeat();
					session.setUsingLicenseSeat(false);
				}
			}
			else if (newuser != null && newuser != currentSessionUser)
			{
				boolean currentIsAdmin = currentSessionUser.isAdministrator();
				boolean newIsAdmin = newuser.isAdministrator();
				if (!session.isUsingLicenseSeat() && currentIsAdmin && !newIsAdmin) {
					// get a seat
				 	LicenseManager.addSeat();
					session.setUsingLicenseSeat(true);
				}
				else if (session.isUsingLicenseSeat() && !currentIsAdmin && newIsAdmin) {
					// release a seat
					LicenseManager.releaseSeat();
					session.setUsingLicenseSeat(false);
				}
			}

			session.setUser(newuser);
			state.setUser(newuser);

		}
	}
 
	/**
	 * Assocate the given user with the current session
	 */
	public static void setSessionUser(Subject subject)  
	{
		User user = com.wm.app.b2b.server.AuthenticationManager.getUserFromSubject(subject);
		if (user == null)return;
		
		Session session = getCurrentSession() ;
		if (session == null)return;
		
		if (user.getName().equals("Default") == true &&
			session.getUser() != null &&
			"Default".equals(session.getUser().getName()) == false)
		{
			return; 
		}
		
		if (session.getUser() != null &&
			user.getSourceName().equals(session.getUser().getSourceName()) == true)
		{
			return;
		}
		
		session.setJaasSubject(subject);
		setSessionUser(user); 
	}

	public void setCustomAuditContextID(String id){
		customAuditContextID = id;
	}
	public String getCustomAuditContextID(){
		return customAuditContextID;
	}

	public void setProtocolInfoIf(ProtocolInfoIf proto){
		set(PROTOCOL_INFO, proto);
        // The protocol ID is worked out again on every call; a null argument leaves the previous
        // ID in place.
        setProtocolID(proto);
    }
    public ProtocolInfoIf getProtocolInfoIf(){
		return (ProtocolInfoIf) get(PROTOCOL_INFO);
	}

    public boolean canInvoke()
    {
        return (bits & invokeBits) == invokeBits;
    }

    public void checkInvoke()
    throws ServiceException
    {
        if(canInvoke())
            return;
        String tmp = "";
        throw new ServiceException( ServiceExceptionBundle.class, ServiceExceptionBundle.MISSING_INVOKE_ATTRS, "", tmp);
    }

    /**
     * Resets the invoke bits after the setters below, because each of them marks its own bit again;
     * canInvoke() then returns false until user, session, service and input are set anew. The audit
     * runtime, locale, call stack and documents are left as they are.
     */
    public void clear()
    {
        setUser(null);
        setSession(null);
        setService(null);
        setPipeline(null);
        setContentInfo(null);
        bits = 0;
        setProtocolInfoIf(null);
        setCustomAuditContextID(null);
        set(TENANT_ID , null);
        set(STAGE_ID , null);
        socket = null;
		errorInfo = null;
        errorStack = null;
		if (gPrivateDataStorage != null)
			gPrivateDataStorage.clear();
		accessCheckRequired = true;
		debuggerSessionId = null;
   }

    public static void setCurrentState(InvokeState state)
    {
        Thread ct = Thread.currentThread();
        if(ct instanceof ServerThread)
			((ServerThread) ct).setInvokeState(state);
	}

	/**
	 * This stores a shallow clone, so later changes to the argument do not reach the stored state.
	 */
	public static void setStateInThreadLocal(InvokeState state){
		ThreadInvokeState.set( state.clone() );
	}
	
	/**
	 * Gets current InvokeState.  If the current thread is not a ServerThread,
	 * the InvokeState is taken from a ThreadLocal and may be null.
	 */
    public static InvokeState getCurrentState()
    {
        Thread ct = Thread.currentThread();
        if(ct instanceof ServerThread)
            return ((ServerThread) ct).getInvokeState();
        return (InvokeState) ThreadInvokeState.get();
    }

    public static void setCurrentSocket(Socket socket)
    {
        InvokeState state = getCurrentState();
        if(state != null)
            state.setSocket(socket);
    }

    public static Socket getCurrentSocket()
    {
        InvokeState state = getCurrentState();
        if(state != null)
            return state.getSocket();
        return null;
    }

    public static void setCurrentSession(Session session)
    {
        InvokeState state = getCurrentState();
        if(state != null){
            state.setSession(session);
        }
    }

    public static Session getCurrentSession()
    {
        InvokeState state = getCurrentState();
        if(state != null)
            return state.getSession();
        return null;
    }

    /**
    * @see #getCurrentIContext
    */
    public static Locale getCurrentLocale(){
    	iContext ic = getCurrentIContext();
    	return ic.getJavaLocale(true);
    }

    /**
     *
     * @return iContext which is valid throughout the execution of current invoke state.
     */
    public static iContext getCurrentIContext(){
    	Session sess = getCurrentSession();
    	if ( sess != null)
	    	return sess.getIContext();
    	else
    		return iContext.getDefault();
    		
    }

    public static void setCurSesDirty(){
    	Session s = getCurrentSession();
    	if (s != null) s.setModified();
    }
    
    public static void setCurrentService(NSService service)
    {
        InvokeState state = getCurrentState();
        if(state != null)
            state.setService(service);
    }

    public static NSService getCurrentService()
    {
        InvokeState state = getCurrentState();
        if(state != null)
            return state.getService();
        return null;
    }

    public static void setCurrentUser(User user)
    {
        InvokeState state = getCurrentState();
        if(state != null)
            state.setUser(user);
    }

    public static User getCurrentUser()
    {
        InvokeState state = getCurrentState();
        if(state != null)
            return state.getUser();
        return null;
    }
    
    public static String getCurrentListenerKey()
	{
    	InvokeState state = getCurrentState();
    	if(state != null)
			return state.getListenerKey();
		return null;

    }
    
    public static void setCurrentListenerKey(String listenerKey)
	{
    	InvokeState state = getCurrentState();
    	if(state != null)
			state.setListenerKey(listenerKey);
    }

    public static void addCurrentErrorInfo(Values v) {
    	InvokeState state = getCurrentState();
    	if (state != null) 
    		state.setErrorInfo(v, false);
    }

    public static void clearCurrentErrorInfo() {
    	InvokeState state = getCurrentState();
    	if (state != null) 
    		state.clearErrorInfo();
    }
  
    /**
     * This returns an empty Values, not null, when there is no current state.
     */
    public static Values getCurrentErrorInfo() {
    	InvokeState state = getCurrentState();
    	if (state != null)
    		return state.getErrorInfo();
    	return new Values();
    }
    
    public static void resetAuditRuntime() {
    	InvokeState state = getCurrentState();
    	if (state != null)
		try {
			state.setAuditRuntime(AuditLogManager.getAuditRuntime());
		} catch (AuditException e) {
			e.printStackTrace();
		}
    }

    public String toString()
    {
        return getUser() + "/" + getService();
    }
    
    public int getProtocolID(){
    	return gProtocolID;
    }
    
	public IData getIncomingMsgEnvelope() {
		return incomingMsgEnvelope;
	}
	/**
	 * A null envelope throws NullPointerException. A locale entry in the envelope replaces this
	 * state's iContext unless it is neutral.
	 */
	public void setIncomingMsgEnvelope(IData envelope)
    {
    	incomingMsgEnvelope = envelope;
        String locale = IDataUtil.getString(incomingMsgEnvelope.getCursor(), "locale");
        if (locale != null) {
            setIContext(locale);
        }
	}

	 
	/**
	 * An HTTP transport becomes SOAP when its request URL contains "soap", otherwise HTTPS when
	 * the subprotocol is HTTPS. FTP and email are checked only when there is no HTTP entry. Other
	 * transports keep the previous ID.
	 */
	void setProtocolID(ProtocolInfoIf proto)
	{
		if (proto != null)  {
            IData transport = (IData)proto.getProtocolProperty("transport");
            if (transport != null) {
                IDataCursor idc = transport.getCursor();
                if (idc.first(PROTOCOL_HTTP_STR)) {
                    gProtocolID = PROTOCOL_HTTP;
                    IData http = (IData)idc.getValue();
                    if (http != null) {
                        IDataCursor dc = http.getCursor();
                        if (dc.first("requestUrl")) {
                            String url = (String)dc.getValue();
                            if (url != null && url.contains(PROTOCOL_SOAP_STR))
                                gProtocolID = PROTOCOL_SOAP;
                        }
                    }
                    if (gProtocolID != PROTOCOL_SOAP) {
                        if (idc.first("subprotocol")) {
                            String protocol = (String)idc.getValue();
                            // A subprotocol entry with a null value throws NullPointerException
                            // here.
                            if (protocol.equalsIgnoreCase("HTTPS"))
                                gProtocolID = PROTOCOL_HTTPS;
                        }
                    }    
                } else if (idc.first(PROTOCOL_FTP_STR))
                    gProtocolID = PROTOCOL_FTP;
                else if (idc.first(PROTOCOL_EMAIL_STR))
                	gProtocolID = PROTOCOL_EMAIL;
			}
		}
	}
	  public void setFlowState( FlowState state ) {
		flowState = state;
	}
	  public FlowState getFlowState() {
		return flowState;
	}
	  /**
	   * Initialize the audit runtime.  If it has been initialized, re-use it.
	   * Otherwise, create new audit runtime and setup the attributes from EnvelopeData.
	   * @throws AuditException
	   */
	  public IAuditRuntime initializeAuditRuntime() throws AuditException
	  {
		IAuditRuntime auditruntime = null;		  
		// The lock on this state makes concurrent callers share one runtime instead of each
		// creating its own.
		synchronized( this )
		{
			// re-use auditRuntime if it has been initialized
			auditruntime = getAuditRuntime();
			if ( auditruntime != null )
				return auditruntime;
			  
	        EnvelopeData envelopedata = this.getEnvelopeData();
	        IData in_envelope = getIncomingMsgEnvelope();
	        // Envelope data is built only from an incoming envelope; if there is none and no
	        // envelope data, the runtime gets no context stacks.
	        if (envelopedata == null && in_envelope != null) {
	        	envelopedata = initializeEnvelopeData();
	        }
	        auditruntime = AuditLogManager.getAuditRuntime();

	        if ( envelopedata != null )
	        {
	          	String[] auditIDs = envelopedata.getAuditContextArray();
	        	if(auditIDs!=null && auditIDs.length>0)
	        		auditruntime.setContextStack(auditIDs);
	        	String[] auditedIDs = envelopedata.getAuditedContextArray();
	        	if(auditedIDs!=null && auditedIDs.length>0)
	        		auditruntime.setAuditedContextStack(auditedIDs);
	        }
		    setAuditRuntime(auditruntime);
		    return auditruntime;
	    }
	  }
	  
	  /**
	   * From incomingMsgEnvelope, initialize EnvelopeData and save into InvokeState
	   */
	  public EnvelopeData initializeEnvelopeData()
	  {
		EnvelopeData envelopedata = null;
	    IData envelope = getIncomingMsgEnvelope();
	    if (envelope != null) {
	    	envelopedata = new EnvelopeData(envelope);
	    }
	    else
	    	envelopedata = new EnvelopeData();
	    setEnvelopeData(envelopedata);
	    return envelopedata;
	  }

	  public void setEnvelopeData(EnvelopeData envlope)
	  {
		  envelope_data = envlope;
	  }
	  
	  public EnvelopeData getEnvelopeData()
	  {
		 return envelope_data;
	  }
	  
	  public void addDocument(Object doc) 
	  {
	    if(this.documents == null)
	      this.documents = new Vector();
	    this.documents.addElement(doc);
	  }

	  public PublishOnSuccessEventContainer getPublishOnSuccessEventContainer() 
	  {
		  return this.umEvents;
	  }
	  
	  public void setPublishOnSuccessEventContainer(PublishOnSuccessEventContainer events) 
	  {
		  this.umEvents = events;
	  }
	  
	  public HashMap<String, RequestReplyHandler.RequestReplyExchange> getRequestReplyExchangeList()
	  {
		  return this.umExchangeList;
	  }
	  
	  public void addRequestReplyExchange(String tag, RequestReplyHandler.RequestReplyExchange umExchange) 
	  {
		  if( umExchange == null || tag == null )
			  return;
		  if(this.umExchangeList == null)
			  this.umExchangeList = new HashMap<String, RequestReplyHandler.RequestReplyExchange>();
		  this.umExchangeList.put(tag, umExchange);
	  }
	  
	  /**
	   * Closes every exchange and then empties the map. A failure on one exchange is logged, and
	   * it stops the rest from being closed and leaves the map uncleared.
	   */
	  public void clearRequestReplyExchange()
	  {
		  // close client
		  if( umExchangeList != null ){
			  try {
				 Iterator<RequestReplyHandler.RequestReplyExchange> it = this.umExchangeList.values().iterator();
				 while(it.hasNext() ){
					 RequestReplyHandler.RequestReplyExchange exch = it.next();
					 exch.close();
				 }
				 this.umExchangeList.clear();
			  } catch (Throwable t) {
				  Server.logError(t);
			  }
		  }
	  }
	  
	  /**
	   * get the JMSInvokeState, creating it if needed
	   * @return
	   */
	  public JMSInvokeState getJMSInvokeState() 
	  {
		  if ( jmsInvokeState == null )
			  jmsInvokeState = new JMSInvokeState();
		  return jmsInvokeState;
	  }
	  
	/**
	 * set the JMSInvokeState
	 */
	  public void setJMSInvokeState(JMSInvokeState jmsInvokeState)
	  {
		this.jmsInvokeState = jmsInvokeState;
	  }
	  
	  public Vector getDocuments() 
	  {
	    return this.documents;
	  }
	  
	  public boolean isUsingPublishOnSuccess()
	  {
		  if ( (this.documents != null && !this.documents.isEmpty()) 
				  || this.umEvents != null )
			  return true;
		  return false;
	  }
	  
	/**
	 * sets status of authentication failure
	 */
	public boolean setAuthFailedOnSession() {
		Session session = getSession();
		if (session != null) {
			session.setLastAuthFailed(true);
			return true;
		}
		return false;
	}

	public int getXmlFormat()
	{
		return gXmlFormat;
	}
    
	/**
	 * Unknown or null formats fall back to the system property, and an unknown property value
	 * falls back to node.
	 */
	public void setXmlFormat(String format) {
		if("stream".equalsIgnoreCase(format)) {
			gXmlFormat = XMLFORMAT_STREAM;
		} else if("bytes".equalsIgnoreCase(format)) {
			gXmlFormat = XMLFORMAT_BYTES;
		} else if("node".equalsIgnoreCase(format)) {
			gXmlFormat = XMLFORMAT_NODE;
		} else if("enhanced".equalsIgnoreCase(format)){
		    gXmlFormat = XMLFORMAT_ENHANCED;
		}else {
			String defFormat = System.getProperty("watt.server.http.xmlFormat","node");
			if("stream".equalsIgnoreCase(defFormat)) {
				gXmlFormat = XMLFORMAT_STREAM;
			} else if("bytes".equalsIgnoreCase(defFormat)) {
				gXmlFormat = XMLFORMAT_BYTES;
			} else if("enhanced".equalsIgnoreCase(defFormat)){
			    gXmlFormat = XMLFORMAT_ENHANCED;
			}else {
				gXmlFormat = XMLFORMAT_NODE;
			}
		}
	}
	
	public int getJsonFormat()
	{
		return gJsonFormat;
	}

	/**
	 * Unknown or null formats fall back to the system property, and an unknown property value
	 * falls back to parsed.
	 */
	public void setJsonFormat(String format) {
		if("stream".equalsIgnoreCase(format)) {
			gJsonFormat = JSONFORMAT_STREAM;
		} else if("bytes".equalsIgnoreCase(format)) {
			gJsonFormat = JSONFORMAT_BYTES;
		} else if("parsed".equalsIgnoreCase(format)) {
			gJsonFormat = JSONFORMAT_PARSED;
		} else {
			String defFormat = System.getProperty("watt.server.http.jsonFormat","parsed");
			if("bytes".equalsIgnoreCase(defFormat)) {
				gJsonFormat = JSONFORMAT_BYTES;
			} else if("stream".equalsIgnoreCase(defFormat)) {
				gJsonFormat = JSONFORMAT_STREAM;
			} else {
				gJsonFormat = JSONFORMAT_PARSED;
			}
		}		
	}
	
	public boolean getJsonPrettyPrint() {
		return gJsonPrettyPrint;
	}
	
	/**
	 * Any value other than true or false falls back to the system property, which defaults to
	 * false.
	 */
	public void setJsonPrettyPrint(String prettyPrint) {
		if("true".equalsIgnoreCase(prettyPrint)) {
			gJsonPrettyPrint = true;
		} else if ("false".equalsIgnoreCase(prettyPrint)) {
			gJsonPrettyPrint = false;
		} else {
			gJsonPrettyPrint = Boolean.getBoolean("watt.server.json.prettyPrint");
		}
	}
	
	public String getJsonDateEncoding() {
		return gJsonDateEncoding;
	}

	public void setJsonDateEncoding(String gJsonDateEncoding) {
		this.gJsonDateEncoding = gJsonDateEncoding;
	}

	protected String getClientJsonEncoding() {
		return clientJsonEncoding != null ? clientJsonEncoding : "UTF-8";
	}
	
	protected void setClientJsonEncoding(String encoding) {
		clientJsonEncoding = encoding;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//Retry functionality
	////////////////////////////////////////////////////////////////////////////
	
	private HashMap retryMap = new HashMap();


	
	public void resetRetryCounter(){
		if(retryMap != null)
			retryMap.clear();
	}
	
	/**
	 * Counters are keyed by service object, so each service level in a nested call keeps its own
	 * count. Without a current service nothing is stored.
	 */
	public void setRetryCounter(int count){
		Object currSvc = getService();
		if(currSvc != null){
			if(retryMap.containsKey(currSvc))
				retryMap.remove(currSvc);
			retryMap.put(currSvc,  Integer.valueOf(count));
		}
	}
	
	//Need to get the 'right' value based on where we are in the callstack...
	public int getRetryCounter(){
		Integer retryI = null;
		Object currSvc = getService();
		if(retryMap.containsKey(currSvc)){
			retryI = (Integer) retryMap.get(currSvc);
			return retryI.intValue();
		}else{
			for(int i=0; i<callStack.size(); i++){
				currSvc = callStack.elementAt(i);
				if(retryMap.containsKey(currSvc)){
					retryI = (Integer) retryMap.get(currSvc);
					return retryI.intValue();
				}
			}
			return 0;
		}
		
	}
	
	////////////////////////////////////////////////////////////////////////////
	//Retry end...
	////////////////////////////////////////////////////////////////////////////

	/**
	 * added to store service level setting of stateless at facade level.
	 */
	public boolean isSOAPServiceStateless(){
	
		return statelessStatus;
	}

	/**
	 * added to store service level setting of stateless at facade level.
	 */
	public void setSOAPServiceStatelessStatus(boolean status){
		statelessStatus = status;
	
	}

    /**
     * Returns whether or not the current document handler is a stateless service.
     * <br>
     * By default it is true. Only false when it has been explicitly set to false
     * by invoking the <code>setDocHandlerStatelessStatus</code> method and 
     * passing false.
     *
     * @return  true, if the current document handler is a stateless service.
     *
     * @see #setDocHandlerStatelessStatus(boolean status)
     *
     */
    public boolean isDocHandlerStateless(){
        return docHandlerStatelessStatus;
    }

    /**
     * Sets whether or not the current document handler is a stateless service.
     * <br>
     * By default it is true. Only false when it has been explicitly set to false
     * by invoking the <code>setDocHandlerStatelessStatus</code> method and 
     * passing false.
     *
     * @param  status [IN] - true, if the current document handler is a stateless service.
     *
     */
    public void setDocHandlerStatelessStatus(boolean status){
        docHandlerStatelessStatus = status;
    }

	public void setResponseStatusCode(String code) {
		this.responseStatusCode = code;
	}
	
	public void setResponseReasonPhrase(String phrase) {
		this.responseReasonPhrase = phrase;
	}
	
	public String getResponseStatusCode() {
		return responseStatusCode;
	}
	
	public String getResponseReasonPhrase() {
		return responseReasonPhrase;
	}
	
	public boolean closeSocket() {
		return closeSocket;
	}
	
	public void setCloseSocket(boolean status) {
		closeSocket = status;
	}

	/**
	 * @return the cleanUpMTOMCachedFiles
	 */
	public boolean cleanUpMTOMCachedFiles() {
		return cleanUpMTOMCachedFiles;
	}

	/**
	 * @param cleanUpMTOMCachedFiles the cleanUpMTOMCachedFiles to set
	 */
	public void setCleanUpMTOMCachedFiles(boolean cleanUpMTOMCachedFiles) {
		this.cleanUpMTOMCachedFiles = cleanUpMTOMCachedFiles;
	}

	public static boolean isRGConnection() {
		InvokeState state = getCurrentState();
		if (state != null)
            return state.isRGConnection;
		return false;
	}

	public static void setRGConnection(boolean flag) {
		InvokeState state = getCurrentState();
		if (state != null)
            state.isRGConnection = flag;
	}

  public void setOAuthError( IData oAuthError ) {
    oauthError = oAuthError;
  }
  
  public IData getOAuthError( ) {
    return oauthError;
  }


  public void setOAuthRuntimeData( OAuthRuntimeData oauthRuntimeData ) {
    this.oauthRuntimeData = oauthRuntimeData;
  }
  
  public OAuthRuntimeData getOAuthRuntimeData( ) {
    return oauthRuntimeData;
  }


	/**
	 * Returns the client security credentials.
	 *
	 * @return  ClientSecurityCredentials - The credentails of the client
	 */	
	public ClientSecurityCredentials getClientSecCredentials() {
		return clientSecurityCredentials;
	}
	
	/**
	 * Sets the client security credentials.
	 *
	 *@param clientSecurityCredentials - The client security credential
	 */	
	public void setClientSecCredentials(ClientSecurityCredentials clientSecurityCredentials) {
		this.clientSecurityCredentials = clientSecurityCredentials;
	}
	
	public static ClientSecurityCredentials getClientSecurityCredentials() {
		InvokeState is = getCurrentState();
		if(is != null) {
			return is.getClientSecCredentials();
		}
		return null;
	}
	
	/**
	 * When the thread has no state, a new one is made; on a ServerThread it becomes the thread's
	 * state, and otherwise it reaches the thread only through the constructor's ThreadLocal.
	 */
	public static void setClientSecurityCredentials(ClientSecurityCredentials clientSecurityCredentials) {
		InvokeState is = getCurrentState();
		if(is == null) {
			is = new InvokeState();
			setCurrentState(is);
		}
		is.setClientSecCredentials(clientSecurityCredentials);
	}
	
	public static void setKACtoInvokeState(ISKeyAndCert kac) {
		InvokeState is = getCurrentState();
		if(is == null) {
			is = new InvokeState();
			setCurrentState(is);
		}
		is.setKeyAndChain(kac);
	}
	
	/**
	 * @return true if the session is stateless
	 */
    public boolean isStatelessSession()
    {
    	return isStatelessSession ;
    }

    

	public void setStatelessSession(boolean isStatelessSession) {
		this.isStatelessSession = isStatelessSession;
	}

	
	/**
	 * determines if the port is stateless
	 * @return true if port is designated stateless in watt.server.portStateless
	 */
    public boolean isStatelessPort()
    {
    	return isStatelessPort;
    }

    /**
     * An unparsable key, or an empty or unset port property, marks the port as stateful.
     */
    public static void setStatelessPort(String listenerKey)
    {		
    	InvokeState is = getCurrentState();
		if(is == null) {
			is = new InvokeState();
			setCurrentState(is);
		}
		String port = getPortFromListenerKey(listenerKey);
		if (Strings.isEmpty(port))
		{
			is.isStatelessPort = false;
			return;
		}
		ArrayList<String> statelessPorts = getStatelessPorts();
		if (statelessPorts == null || statelessPorts.size() == 0)
		{
			is.isStatelessPort = false;
			return;
		}	    	
		boolean match = false;
		for (int i = 0; i < statelessPorts.size(); i++)
		{
			if (port.equals(statelessPorts.get(i)))
			{
				match = true;
			    break;
			}
		}	    			
		is.isStatelessPort = match;	    	
    }
    
    /*
     * pulls out the port used for the specified listenerKey from the listenerKey
     */
    public static String getPortFromListenerKey(String listenerKey)
    {
    	if (Strings.isEmpty(listenerKey))
    	{
    		return null;
    	}
    	// key is of the form <name>@<port>
		// or of the form <name>@<port>@<bind_address>
    	int portIdx = listenerKey.indexOf('@');
		if (portIdx < 0)
		{
			return null;
		}
		
		String port = null;
		int bindAddressIndex = listenerKey.indexOf('@', portIdx+1);
		if (bindAddressIndex >= 0)
		{
			port = listenerKey.substring(portIdx+1, bindAddressIndex);
		}
		else
		{
			port = listenerKey.substring(portIdx+1);
		}
		return port;    	

    }
    
    
    /**
     * Ports are validated only when the property text changes. A listener added later is not
     * picked up until the property changes.
     */
    private static ArrayList<String> getStatelessPorts() 
    {
		String portsProp = System.getProperty(PROP_STATELESS_PORTS);
		if (Strings.isEmpty(portsProp))
		{
			return null;
		}
		
		//bounce check ensures we validate ports when property changes (but only then...)
		synchronized (InvokeState.class) {
		    // A port that is not a number throws NumberFormatException from here and stops the
		    // parse.
		    if (!prevStatelessPorts.equals(portsProp))
		    {
		        ArrayList<String> tokens = new ArrayList<String>();
		        StringTokenizer st = new StringTokenizer(portsProp, ",");
		        while (st.hasMoreTokens())
		        {
		            String port = st.nextToken().trim();
		            if (validateStatelessPort(port)) tokens.add(port);
		        }
		        statelessPorts = tokens;
		        prevStatelessPorts = portsProp;
		    }
        }
		return statelessPorts;
	}
    
    public Map<String,String> getForwardableHeaders(){
    	return this.forwardableHeaders;
    }
    
    public void setForwardableHeaders(Map<String,String> forwardableHeaders){
    	this.forwardableHeaders = forwardableHeaders;
    }
	
    
    public static ArrayList<String> getForwardableHeadersFilter() {
        String propValue = System.getProperty(PROP_FORWARDABLE_HEADERS,DEFAULT_forwardableHeadersFilter);
        if (Strings.isEmpty(propValue))
        {
			return null;
		}
		// This unlocked fast path reads the static fields without the lock, so it can briefly
		// return the previous list while a change is being parsed.
		if(forwardableHeadersFilter != null && prevForwardableHeadersFilter.equals(propValue)) {
		    return forwardableHeadersFilter;
		}

		//The following lock ensures we parse forwardableHeadersFilter only once when property changes
		synchronized (InvokeState.class) {

		    //Another check since we hold lock on InvokeState.class now.
		    if (forwardableHeadersFilter == null || (!propValue.equals(prevForwardableHeadersFilter)))
            {
                ArrayList<String> tokens = new ArrayList<String>();
                StringTokenizer st = new StringTokenizer(propValue, ",");
                while (st.hasMoreTokens())                {
                    String header = st.nextToken().trim();
                    tokens.add(header);
                }
                forwardableHeadersFilter = tokens;
                prevForwardableHeadersFilter = propValue;
            }
        }
        return forwardableHeadersFilter;
    }
    
    /**
     * A port is accepted only when it belongs to a listener that is not primary, not a diagnostic
     * listener, and speaks HTTP or HTTPS. Each rejection is logged. When several listeners share
     * the port, the last one decides.
     */
    private static boolean validateStatelessPort(String port_string)
    {
    	boolean isValid = false;
    	int port = Integer.parseInt(port_string);
    	ServerListenerIf[] listlenrs = ListenerAdmin.listListeners();
    	for (ServerListenerIf listener : listlenrs)
    	{
    		if (listener.getPort() == port)
    		{   isValid = true;
    			if (listener.isPrimary() == true)
    			{
    				isValid = false;
    				JournalLogger.logWarning(72, 25, port_string);
    			}else if("Diagnostic".equals(listener.getProperties().getString("listenerType"))){
    				isValid = false;
    				JournalLogger.logWarning(73, 25, port_string);
    			}
    			else if( "HTTP".equals(listener.getProtocol()) || "HTTPS".equals(listener.getProtocol()) )
    			{
    				isValid = true;
    			}
    			else
    			{
    				isValid = false;
    				JournalLogger.logWarning(74, 25, port_string);
    			}
    		}
    	}
    	return isValid;
    }
    

	public boolean fromOpenAPI() {
		return fromOpenAPI;
	}

	public void setFromOpenAPI(boolean fromOpenAPI) {
		this.fromOpenAPI = fromOpenAPI;
	}
	
	/**
	 *  Sets a flag if the request is Open ID connect kind.
	 */		
	public void setOpenIDRequest() {
		this.isOpenIDRequest = true;
	}
	
	/**
	 * This function checks if the request is Open ID kind.
	 * It returns the Open ID Request flag.
	 *	@return
	 * 		Returns true if the request is Open ID kind
	 *      else returns false.
	 */
	public boolean isOpenIDRequest() {
		return isOpenIDRequest;
	}
}
