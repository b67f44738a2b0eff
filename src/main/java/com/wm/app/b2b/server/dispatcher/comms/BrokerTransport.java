/*
 * Wraps one Broker client connection for the dispatcher. Construction or reconnect reads settings
 * from the factory and the property map, builds a connection descriptor from the client ID's
 * suffix and the auth mode, and opens the client. Publishing encodes each DispatcherMessage into a
 * BrokerEvent, caches it on the message, and then broadcasts or delivers the batch. Receiving
 * pulls events with getEvents and decodes them back into messages, and on running out of memory it
 * retries and reconnects. Broker errors go through isBrokerUnavailable, so callers get
 * EndpointUnavailableException for those codes and TransportException otherwise. The client,
 * descriptor and collation locale are shared by all these paths and are replaced during recovery.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerCallback;
import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerConnectionCallback;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerFilter;
import COM.activesw.api.client.BrokerFilterParseException;
import COM.activesw.api.client.BrokerInterruptedException;
import COM.activesw.api.client.BrokerInvalidClientException;
import COM.activesw.api.client.BrokerSubscription;
import COM.activesw.api.client.BrokerTimeoutException;
import COM.activesw.api.client.BrokerTypeDef;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportInterruptedException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.msg.Header;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * BrokerTransport handles transport details for the Broker transport protocol.
 *
 */
//Has copy of connection properties, used in case of reconnect
public class BrokerTransport
	extends BrokerBaseTransport
{
	/**
	 * The live client that every operation uses. createBrokerClient, getEvents and decodeEvents
	 * can replace it during recovery, and disconnect sets it to null.
	 */
	protected BrokerClient _brokerClient;
	/**
	 * Kept after connecting so that the recovery paths reconnect with the same sharing, ordering,
	 * auth and keep-alive settings.
	 */
	BrokerConnectionDescriptor _brokerConnectionDescriptor;
	/**
	 * Stored so that reconnect can rebuild the client from the properties given at first connect.
	 */
	IData _connectionProperties;
	int _type;

	protected String brokerHost = null;
	protected String brokerName = null;
	protected String clientId = null;
	protected String clientGroup = null;
	protected String appName = null;
	
	String certfile = null;
	String passwd = null;
	String dname = null;
	String certfileType;
	String truststore;
	String truststoreType;
	
	String brokerUser = null;
	String brokerPassword = null;
	boolean sslAuth = false;
	boolean basicAuth = false;
	boolean isEncrypted;

	protected BrokerCallback _defaultCallback;
	
	protected BrokerTransportObserver _brokerTransportObserver;
	/**
	 * Server property read once at class load; it defaults to false when unset.
	 */
	private static final String TRIGGER_KEEP_AS_BROKER_EVENT_PROPERTY
		= "watt.server.trigger.keepAsBrokerEvent";
	/**
	 * decodeEvents passes this flag as the second argument to BrokerEventCoder.decode for every
	 * event.
	 */
	protected static final boolean _keepAsBrokerEvent
			= Config.getBooleanProperty(false, TRIGGER_KEEP_AS_BROKER_EVENT_PROPERTY);

	/**
	 * Set in the static block from server properties. MAX_NO_OF_RETRIES bounds
	 * createSubscription's retries on timeout, and TIMEOUT_LOG_INTERVAL sets how often those
	 * timeouts are logged.
	 */
	protected static final int MAX_TIMEOUT_EXCEPTION_LIMIT;
	protected static final int MAX_NO_OF_RETRIES;
	protected static final int TIMEOUT_LOG_INTERVAL;
	private int last_queue_length = 0;
	private long last_timestamp_checkpoint = 0;
	final static boolean _debug = false;
	
	boolean isConnected;
	
	protected BrokerTransportFactory btf;
	
	/**
	 * While true, getEvents and prime make no client call, and getEvents then returns null because
	 * nothing is decoded.
	 */
	private boolean get_events_suspended = false;
	
	/**
	 * Set after connect and refreshed by the connection callback in createInstance; it becomes an
	 * empty locale whenever the server query fails.
	 */
	Locale _brokerCollationLocale = null;
	
	/**
	 * getEvents treats a BrokerInterruptedException carrying this code as a retry; any other code
	 * is rethrown as TransportInterruptedException.
	 */
	private int INTERRUPTED_EX = 107;
	private static boolean openSSLEnabled;
	
	
	/**
	 * Runs once per class load, before any transport is built, so openSSLEnabled and the retry
	 * limits are fixed for the process.
	 */
	static 
	{		
		// Check to see if the SSL KeystoreType class is available to load
		// in the client implementation
	    try {
	    	// Loading succeeds only if the client library provides the enum. createBrokerClient
	    	// sets SSL certificates on the descriptor only in that case.
	    	Class.forName("COM.activesw.api.client.enums.KeystoreType");
	    	openSSLEnabled = true;
	    } catch (ClassNotFoundException cnfe) {
	    	openSSLEnabled = false;
	    }

		// Defaults are 50 retries, 300000, and a log every 10th timeout.
		MAX_NO_OF_RETRIES = Config.getIntProperty(50, "watt.server.trigger.maxNoOfRetries");
		MAX_TIMEOUT_EXCEPTION_LIMIT = Config.getIntProperty(300000, "watt.server.trigger.maxTimeOutExceptionLimit");
		TIMEOUT_LOG_INTERVAL = Config.getIntProperty(10, "watt.server.trigger.TimeOutLogInterval");
	}

	/**
	 * Creates no client. createBrokerClient must run before any method that touches _brokerClient
	 * or the descriptor.
	 */
	protected BrokerTransport() {}


	/**
	 * Create a BrokerTransport. The connection properties are used to complete
	 * the connection with the Broker.
	 *
	 * @param props the connection properties.
	 */
	public BrokerTransport(BrokerTransportFactory btf, IData props) throws TransportException
	{
		this.btf = btf;
		// Type 0 is an ordinary client. Only type 3 is handled specially, where it forces the
		// "admin" client group.
		createBrokerClient(btf, props, 0);
	}
	
	/**
	 * Reads identity from props (clientID, clientGroup, DOC_ORDER) and everything else from the
	 * factory. It configures the descriptor and connects, and it throws
	 * EndpointUnavailableException or TransportException on failure.
	 */
	protected void createBrokerClient(BrokerTransportFactory btf, IData props, int type) throws TransportException
	{	
		this._connectionProperties = props;
		this._type = type;
		IDataCursor cr = props.getCursor();
		// clientID must be present: the suffix checks below call indexOf on clientId outside any
		// try, so a missing key ends in a NullPointerException.
		if (cr.first("clientID")) clientId   = (String)cr.getValue(); 
		
		brokerHost = btf.getBrokerHost();
		brokerName = btf.getBrokerName();
		clientGroup = btf.getClientGroup();
				
		// A clientGroup in the properties overrides the factory's group.
		if (cr.first("clientGroup"))
		{
			clientGroup = (String)cr.getValue(); 
		}
		
		if (type == 3)
			clientGroup = "admin"; // Setting client group to admin when configuring admin client.

		appName    = btf.getAppName();	
		
		// Host and group are required; brokerName may be null.
		if (brokerHost == null || clientGroup == null)
		{
			Object[] args = { "Broker", "brokerHost" };
			throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.INCOMPLETE_TRANSPORT_PROPERTIES,"",  args );
		}
		
		// 
		// proprties values from server 
		//
		String auth = btf.getClientAuth();
		// Comparison is exact and case-sensitive. Any other value leaves both flags false, so no
		// auth info or certificate is set.
		sslAuth = ("ssl".equals(auth));
		basicAuth = ("basic".equals(auth));
		certfile     = btf.getCertfile();
		certfileType = btf.getCertfileType();
		truststore   = btf.getTruststore();
		truststoreType = btf.getTruststoreType();
		
		// The factory password is Base64. If the ASCII conversion fails, passwd keeps whatever
		// value it had.
		String pwd64 = btf.getPassword();	
		byte [] ba = null;
		if (pwd64 != null && pwd64.length() > 0) {
		  try {
			ba = pwd64.getBytes("ASCII");
			if (ba != null) passwd = new String(Base64.decode(ba));
		  } catch (UnsupportedEncodingException uee) {
		  }
		}
		dname = btf.getDname();
		// An empty distinguished name is normalised to null.
		if (dname != null && dname.length() == 0) dname = null;
		isEncrypted = btf.isEncrypted();
		
		boolean registerTransportObserver = false;
			
		_brokerConnectionDescriptor = new BrokerConnectionDescriptor();
		
		/*
		 * We are making automatic reconnectivity as true by default. 
		 */
		_brokerConnectionDescriptor.setAutomaticReconnect(true);

		// The suffix picks the settings. "_AdminClient" and "_SyncClient" get forced reconnect and
		// no state sharing. Every other ID gets state sharing with ordering from DOC_ORDER.
		if ((clientId.indexOf("_AdminClient") < 0) && (clientId.indexOf("_SyncClient") < 0)) { 
			_brokerConnectionDescriptor.setStateShare(true);
			try 
			{
				// DOC_ORDER defaults to 1, which gives "Publisher"; 0 gives "None"; any other
				// number leaves the descriptor's ordering untouched. Exceptions from the setter
				// are ignored.
				int ordering = IDataUtil.getInt(cr,"DOC_ORDER", 1);
				if (1 == ordering)  
					_brokerConnectionDescriptor.setSharedEventOrdering("Publisher");
				else if (0 == ordering )
					_brokerConnectionDescriptor.setSharedEventOrdering("None");
			} 
			catch (BrokerException be){}
		}
		else {
			_brokerConnectionDescriptor.setForcedReconnect(true);
		}

		// Runs after the ordering choice above, so request-reply clients always end with "None",
		// even when DOC_ORDER is 1.
		if (clientId.indexOf("_RequestReplyClient") >= 0) {
			try {
				_brokerConnectionDescriptor.setSharedEventOrdering("None");
			} catch (BrokerException be) { }
		}
		
		// Only IDs without any of the four suffixes share connections. A CONNECTION_SHARE_LIMIT of
		// 0 turns sharing off; any other value caps it.
		if (clientId.indexOf("_DefaultClient") < 0 && clientId.indexOf("_RequestReplyClient") < 0 
				&& clientId.indexOf("_SyncClient") < 0 && clientId.indexOf("_AdminClient") < 0) {
			if (BrokerTransportFactory.CONNECTION_SHARE_LIMIT == 0)
				_brokerConnectionDescriptor.setConnectionShare(false);
			else 
				_brokerConnectionDescriptor.setConnectionShareLimit(BrokerTransportFactory.CONNECTION_SHARE_LIMIT);
			registerTransportObserver = true;
		} else 	{
			_brokerConnectionDescriptor.setConnectionShare(false);
			if (clientId.indexOf("_RequestReplyClient") >= 0)
				registerTransportObserver = true;
			if (clientId.indexOf("_DefaultClient") >= 0)
				registerTransportObserver = true;
		}
		
		// Taken together, default, request-reply and unsuffixed clients register an observer,
		// while admin and sync clients never do.
		if (clientId.indexOf("_RequestReplyClient") >= 0 || clientId.indexOf("_DefaultClient") >= 0) 
			registerTransportObserver = true;
			
		try 
		{
			//If Basic Authentication is used
			if (basicAuth) 
			{				
				// In basic mode getBrokerUser must not return null, because it is trimmed without
				// a check.
				brokerUser = btf.getBrokerUser().trim();
				brokerPassword = btf.getBrokerPassword();
				_brokerConnectionDescriptor.setAuthInfo(brokerUser, brokerPassword);
			 	
			 	if (isEncrypted) {
			 		// An unrecognised type name makes valueOf throw IllegalArgumentException,
			 		// which is swallowed so JKS stays. Encryption is switched on only when a trust
			 		// store name is set.
			 		TruststoreType truststoreTypeEnum = TruststoreType.JKS; //Default trust store type is JKS
				 	if (truststoreType != null) {
				 		try
				 		{
				 			truststoreTypeEnum = TruststoreType.valueOf(truststoreType);
				 		}
				 		catch (IllegalArgumentException ie)
				 		{				 			
				 		}
					}
					if (truststore != null)	{ // valid trust store name
				 		_brokerConnectionDescriptor.setSSLCertificate(null, truststore, null, truststoreTypeEnum, null);
				 		_brokerConnectionDescriptor.setSSLEncrypted(isEncrypted);
					}
			 	}
			  }
		    else if (sslAuth) //If SSL client authentication is used
		    {
			  // In this mode passwd is reloaded as the factory returns it, replacing the decoded
			  // value from above.
			  passwd = btf.getPassword();
			  if (passwd == null) 
			  {
				// A missing keystore password is logged as critical but does not stop the connect.
				JournalLogger.logCritical(109, 98, brokerHost);
			  }
			  // Without the enum classes no certificate is set; only the encryption flag below is
			  // applied.
			  if (openSSLEnabled) {
		   		KeystoreType keystoreTypeEnum = KeystoreType.PKCS12; //Default cert file type is PKCS12
		   		if (certfileType != null) {
		   			try
			 		{
		   				keystoreTypeEnum = KeystoreType.valueOf(certfileType);
			 		}
			 		catch (IllegalArgumentException ie)
			 		{				 			
			 		}
		   		}
		   		TruststoreType truststoreTypeEnum = TruststoreType.JKS; //Default trust store type is JKS
			 	if (truststoreType != null) {
			 		try
			 		{
			 			truststoreTypeEnum = TruststoreType.valueOf(truststoreType);
			 		}
			 		catch (IllegalArgumentException ie)
			 		{				 			
			 		}
				}
			 	_brokerConnectionDescriptor.setSSLCertificate(certfile, truststore, keystoreTypeEnum,
								 truststoreTypeEnum, passwd);
			  }
			  // Checked after the descriptor is filled but before any connect, so a missing
			  // certificate file opens no client.
			  if (certfile == null && sslAuth) {
				throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.CERTFILE_REQUIRED_FOR_SSL,"","");
			  }
			  _brokerConnectionDescriptor.setSSLEncrypted(isEncrypted);
		    }
		    // First attempt: redelivery counting plus keep-alive. A BrokerException from any of
		    // these calls, or from connecting, triggers the fallback below.
		    try {
		    	_brokerConnectionDescriptor.setRedeliveryCountEnabled(true);
		    	_brokerConnectionDescriptor.setAutomaticRedeliveryCount(true);
		    	
		    	// Each keep-alive value can be overridden by a property. A non-numeric value makes
		    	// Integer.valueOf throw, and the catch leaves that value and all later ones at
		    	// their defaults. For example, dur="abc" and max="20" still gives 30, 15, 1.
		    	int kdur = 30, kmax = 15, kret = 1;
		    	try {
		        	String str = Config.getProperty(String.valueOf(kdur), "watt.server.brokerTransport.dur");
		        	kdur       = Integer.valueOf(str);
		        	str        = Config.getProperty(String.valueOf(kmax), "watt.server.brokerTransport.max");
		        	kmax       = Integer.valueOf(str);
		        	str        = Config.getProperty(String.valueOf(kret), "watt.server.brokerTransport.ret");
		        	kret       = Integer.valueOf(str);
		    	} catch (Exception e) {}
				_brokerConnectionDescriptor.setKeepAlive(kdur, kmax, kret);
				_brokerClient = createInstance(brokerHost, brokerName, clientId, clientGroup, appName, 
					 	_brokerConnectionDescriptor);
			} catch (BrokerException be) {
				// Fallback connect with the largest keep-alive and redelivery counting off. A
				// second BrokerException falls through to the outer catch.
				_brokerConnectionDescriptor.setKeepAlive(Integer.MAX_VALUE, Integer.MAX_VALUE, 1);		
				_brokerConnectionDescriptor.setRedeliveryCountEnabled(false);
		    	_brokerConnectionDescriptor.setAutomaticRedeliveryCount(false);		
				_brokerClient = createInstance(brokerHost, brokerName, clientId, clientGroup, appName, 
						 	_brokerConnectionDescriptor);
			}
			// Registered only once a client exists, so the factory never notifies an observer for
			// a failed connect.
			if (registerTransportObserver)
				registerTransportObserver();
		
			try {
				// Falls back to an empty locale, the same as the connection callback does.
				_brokerCollationLocale = _brokerClient.getServerFilterCollationLocale();
			}
			catch (BrokerException be) {
				_brokerCollationLocale = new java.util.Locale("", "");
			}
		} 
		catch (BrokerException ex)
		{
			// Broker errors are split so callers can tell unavailability
			// (EndpointUnavailableException) from other failures.
			if (isBrokerUnavailable(ex)){
				throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());
			} else {
				throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());
			}
		}
		catch (Throwable t)
		{
			// Any other Throwable, including runtime exceptions, is wrapped so that only
			// TransportException subtypes leave this method.
			throw new TransportException(t);
		}
		//If the broker version is not compatible with Integration Server
		// it fails to connect
		checkISBrokerVersion(_brokerClient);
	}


	/**
	 * Rejects clients whose broker version number is below 3 (6 - 3 + 0). The client is destroyed
	 * before throwing, and any failure in destroy is ignored so that BROKER_VERSION_NOT_SUPPORT is
	 * what the caller sees.
	 */
	protected void checkISBrokerVersion(BrokerClient client) throws TransportException {
		int brokerVersion = 6; //set default Integration broker version
		int isBrokerVersion = -1;
		//minus three, default supported version
		int baseBrokerVersion = 0;
		isBrokerVersion =  brokerVersion - 3 + baseBrokerVersion;

		//If isBrokerVersion is still uninitialized
		if (isBrokerVersion < 0) {
			throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_VERSION_UNKNOWN,"","");
		}
		
		if (client.getBrokerVersionNumber() < isBrokerVersion) {
			//broker version is less than Integration Server support version
			try {
				client.destroy();
			}catch(Throwable t) {}
			throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_VERSION_NOT_SUPPORT,"","");
		}
	}

	protected void registerTransportObserver()
	{		
		// The observer is tied to this client ID. The factory notifies it, and disconnect removes
		// it.
		_brokerTransportObserver = new BrokerTransportObserverImpl(clientId);
		btf.registerObserver(_brokerTransportObserver);
	}
	
	/**
	 * Opens or resumes the named client with the given descriptor. It is also used by getEvents to
	 * recreate the client after BrokerInvalidClientException.
	 */
	protected BrokerClient createInstance(String brokerHost, String brokerName, 
			 String clientId, String clientGroup, String appName, 
			 BrokerConnectionDescriptor bconnDescriptor) throws BrokerException {
		BrokerClient brokerClient = BrokerClient.newOrReconnect(brokerHost, brokerName, clientId, clientGroup, appName,bconnDescriptor);
		brokerClient.registerConnectionCallback(new BrokerConnectionCallback() {
			public void handleConnectionChange(BrokerClient client, int state, Object data) {
				// Only states 2 and 3 trigger a refresh; if the locale query fails, the empty
				// locale is used, as at connect.
				if (state == 2 || 
					state == 3) {
					try {
						_brokerCollationLocale = client.getServerFilterCollationLocale();
					}
					catch (BrokerException be) {
						_brokerCollationLocale = new java.util.Locale("", "");
					}
				} 
			}

		}, null);
		return brokerClient;
	}


	
	/**
	 * For example, version 6 returns true and version 4 returns false. It throws
	 * BROKER_VERSION_UNKNOWN once disconnect has cleared the client.
	 */
	public boolean isExactlyOnceSupported() throws TransportException
	{
		if (_brokerClient == null) {
			throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_VERSION_UNKNOWN,"","");
		}
		int brokerVersion = _brokerClient.getBrokerVersionNumber();
		if (brokerVersion >= 5) {
			return true;
		} else {
		 	return false;
		}
	}

	
	public String getClientGroup()
	{
		return clientGroup;
	}
	
	@Override
	public String getClientID()
	{
		return clientId;
	}
	
	/**
	 * Returns the number of messages waiting in the broker queue
	 * for the client associated with this connection.
	 *
	 * @return length Call to BrokerClient getQueueLength()
	 */
	@Override
	public int getQueueLength() throws TransportException {
		try 
		{
			// Queue length comes straight from the Broker; errors are classified the same way as
			// in publish.
			return _brokerClient.getQueueLength();
		}
		catch (BrokerException ex)
		{
			if (isBrokerUnavailable(ex)){
				throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());
			} else {
				throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString() );
			}
		}
	}
	
	/**
	 * Returns the sequence number of the broker event most recently 
	 * published by this client.
	 * 
	 * @return sequence number of last published event
	 */
	@Override
	public long getLastPublishSequenceNumber() throws TransportException {
		try
		{
			return _brokerClient.getLastPublishSequenceNumber();
		}
		catch (BrokerException ex)
		{
			if (isBrokerUnavailable(ex)){
				throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());
			} else {
				throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());
			}
		}
	}
	
	/**
	 * These getters report what createBrokerClient set. For example, admin and sync clients report
	 * false for connection sharing.
	 */
	public boolean isConnectionSharingEnabled() {
		return _brokerConnectionDescriptor.getConnectionShare();
	}
	
	public boolean isStateSharingEnabled() {
		return _brokerConnectionDescriptor.getStateShare();
	}
	
	public boolean getAutomaticReconnect() {
		return _brokerConnectionDescriptor.getAutomaticReconnect();
	}
	
	public String getSharedEventOrdering() {
		return _brokerConnectionDescriptor.getSharedEventOrdering();
	}
	
	/**
	 * Returns the state of whether on not this connection is encrypted.
	 * 
	 * @return true if the connection is encrypted otherwise false.
	 */
	public boolean isEncrypted() {
		return _brokerConnectionDescriptor.getSSLEncrypted();
	}
	
	/**
	 * Returns the SSL encryption level.
	 */
	public int getSSLEncryptionLevel() {
		// Static on the descriptor class, so the value is the same for every connection.
		return BrokerConnectionDescriptor.getSSLEncryptionLevel();
	}
	
	
	/**
	 * Returns the state of the underlying connection.
	 * 
	 * @return true if the connection is connected otherwise false.
	 */
	@Override
	public boolean isConnected() {
		// Reports the factory's shared connection state, not a check on this transport's own
		// client.
		return btf.isConnected();
	}   
	
	
	/**
	 * Returns a string array describing the subscriptions of this client.
	 * 
	 * @return a String array with one entry per subscription
	 */
	public String[] getSubscriptions() throws TransportException
	{
		try
		{
			// One entry per subscription, in the order the client returns them.
			BrokerSubscription[] bs = _brokerClient.getSubscriptions();
			
			String[] str = new String[bs.length];
			for(int i=0; i<bs.length; i++)
			{
			  str[i] = bs[i].toString();
			}
			return str;
		}
		catch (BrokerException be)
		{
			// Errors here are not classified; every BrokerException becomes a plain
			// TransportException with a localised message.
			throw new TransportException(be.getMessage(CommsFactory.getLocale()));
		}
	}
	
	
	/**
	 * Returns a string array of the {@link BrokerClient#getCanPublishNames()} info
	 * 
	 * @return a string array of the {@link BrokerClient#getCanPublishNames()} info
	 */
	public String[] getCanPublishNames() throws TransportException
	{
		try
		{
			return _brokerClient.getCanPublishNames();
		}
		catch (BrokerException be)
		{
			throw new TransportException(be.getMessage(CommsFactory.getLocale()));
		}
	}

	/**
	 * Publish a message to the Broker.
	 *
	 * @param msg the Data to publish.
	 */
	@Override
	public boolean publish(DispatcherMessage msg)
		throws TransportException, InvalidDocumentException
	{
		// The message is wrapped in a one-element array so the batch path applies the same command
		// and destination checks.
		DispatcherMessage[] dmsgs = new DispatcherMessage[1];
		dmsgs[0] = msg;
		return publish(dmsgs);
	}

	/**
	 * Publish batch of msgs to the Broker.
	 *
	 * @param msgs an array of Data to publish.
	 */
	@Override
	public boolean publish(DispatcherMessage[] msgs)
			throws TransportException, InvalidDocumentException
	{
		if (msgs == null)
		{
			throw new NullPointerException(DispatcherMessage.class.getName());
		}
		
		boolean sucPublish = false;
		
		// An empty array also yields null here, so publishing zero messages throws
		// CMDS_NOT_ALL_SAME.
		String cmd = getMessageCommand(msgs);
		
		if (cmd == null)
		{
			throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.CMDS_NOT_ALL_SAME,"");
		}
		
		// Every message is encoded before any send, so an encoding failure aborts the batch with
		// nothing sent.
		BrokerEvent [] bes = new BrokerEvent[msgs.length]; 
		for (int i=0; i<bes.length; i++) {
			bes[i] = createBrokerEvent(msgs[i]);
		}
		
		try
		{
			// "pub" and "puw" broadcast; a single event uses the single-event call.
			if ("pub".equals(cmd) || "puw".equals(cmd))
			{
				if (bes.length == 1)
					_brokerClient.publish(bes[0]);
				else 
					_brokerClient.publish(bes);
			}
			else if ("del".equals(cmd) || "dew".equals(cmd) || "rep".equals(cmd))
			{
				// Delivery commands need one destination shared by every message; mixed or missing
				// destIds throw DESTS_NOT_ALL_SAME.
				String destId = getDestId(msgs);
				
				if (destId == null)
					throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.DESTS_NOT_ALL_SAME, "");
				
				if (bes.length == 1)
					_brokerClient.deliver(destId, bes[0]);
				else
					_brokerClient.deliver(destId, bes);
			}
			// A command outside the five handled values sends nothing but still returns true. The
			// statistic grows by one per call, whatever the batch size.
			sucPublish = true;
			Statistics.addBrokerXportSent(1);
		}
		catch (BrokerException ex)
		{
			// A paused publish is reported as unavailable too, so callers treat it like a broker
			// outage.
			if (isBrokerUnavailable(ex)){
				throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());
			} else if (isPublishPaused(ex)) {
				throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());
			} else {
				throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());
			}
		}	
		
		return sucPublish;
	}
	
	/**
	 * Reuses an event already attached to the message, so republishing a message does not
	 * re-encode it.
	 */
	BrokerEvent createBrokerEvent(DispatcherMessage msg) throws TransportException, InvalidDocumentException
	{
		BrokerEvent be = (BrokerEvent) msg.getBrokerEvent();
		
		if (be != null) {
			return be;
		}
		
		try {
			be = BrokerEventCoder.encode(msg);
		} catch (OutOfMemoryError oom) {
			// On running out of memory it sleeps 3 seconds and retries up to 3 times. For example,
			// it fails initially and on tries 1 and 2, and if try 3 fails the error is rethrown,
			// so there are at most four encodes and about 9 seconds of waiting.
			JournalLogger.logError(77, 98);
			int maxtries = 3;
			int tries = 0;
			while(true) {
				tries ++;
				try {
					Thread.sleep(1000*3);
				} catch (InterruptedException e) {}
				try {
					be=BrokerEventCoder.encode(msg);
					JournalLogger.logError(79, 98);
					break;
				} catch (OutOfMemoryError oome) {
					if (tries >= maxtries) {
						JournalLogger.logError(78, 98);
						throw oome;
					}
				}
			}
		}
		// Caches the encoded event on the message for later publishes.
		msg.setBrokerEvent(be);
		return be;

	}
	
	
	/**
	 * Reconnect the transport to the Broker using the stored connection properties.
	 * @param tf transport factory
	 * @param props not used; the connection properties from the initial connect are reused
	 */
	@Override
	public void reconnect(TransportFactory tf, IData props) throws	TransportException {
		// Always rebuilds as type 0 from the properties stored at first connect; the props
		// argument is not read.
		createBrokerClient((BrokerTransportFactory)tf, this._connectionProperties, 0);		
	}
	
	/**
	 * Disconnect from the Broker.
	 */
	@Override
	public void disconnect() throws TransportException
	{
		try
			{
				// The observer is removed first so the factory stops notifying this transport.
				// Afterwards _brokerClient is null, and calls that use it need reconnect first.
				if (_brokerTransportObserver != null)
			 		btf.unRegisterObserver(_brokerTransportObserver);	
							
				_brokerTransportObserver = null;	
				
				_brokerClient.disconnect();	
				_brokerClient = null;
			}
		catch (BrokerException be)
			{
				throw new TransportException(be.getMessage(CommsFactory.getLocale()));
			}
	}
	
	@Override
	public void destroy() throws TransportException
	{
		try
			{
				// Unlike disconnect, this keeps the client reference and leaves the observer
				// registered.
				_brokerClient.destroy();
			}
		catch (BrokerException be)
			{
				throw new TransportException(be.getMessage(CommsFactory.getLocale()));
			}
	}
	
	/**
	 * Returns a list of events in a Data array.
	 *
	 * <p>This method blocks until at least one event is received, the timeout is reached,
	 * or the wait is interrupted.</p>
	 *
	 * @param waitMsecs The event retrieval timeout in milliseconds.
	 */
	@Override
	public DispatcherMessage[] getEvents(int maxNoOfEvents, long ackSequenceNo, int waitMsecs)
		throws CommException
	{
		// Each pass either fetches, ends on timeout, or recovers and tries again; whatever is left
		// in be is decoded at the end.
		BrokerEvent[] be = null;
		boolean notGotEvents = true;
		int tryCount = 0;
		
		// At most three passes, with tryCount running 1 to 3.
		while (notGotEvents && (tryCount <= 2)) {
			try
			{
				tryCount++;
				// When suspended, be stays null and the loop ends, so the method returns null.
				if (! isGet_events_suspended()) {
					be = _brokerClient.getEvents(maxNoOfEvents, ackSequenceNo, waitMsecs);

				} 
				notGotEvents = false;
			}
			catch (OutOfMemoryError oom)
			{
				/*
				 * On running out of memory, reconnect the client and retry
				 * with a single event before giving up.
				 */
				JournalLogger.logError(8, 99, clientId);
				// Recovery drops to one event per fetch, waits, then disconnects and reconnects
				// with the saved descriptor. Broker errors during this recovery are ignored.
				be = null;
				maxNoOfEvents = 1;
				Configurator.sleep(tryCount);
        	
				try{
					_brokerClient.disconnect();
					_brokerClient = BrokerClient.reconnect(brokerHost, brokerName, clientId, _brokerConnectionDescriptor);
					@SuppressWarnings("unused") //$NON-NLS-1$
					long result = _brokerClient.getLastPublishSequenceNumber();
				} 
				catch (BrokerException e)
				{
				} 
				// The first out-of-memory (tryCount 1) logs and loops again; the second gives up
				// and returns null.
				if (tryCount < 2) {
					JournalLogger.logError(8, 99, clientId);
				} else {
					JournalLogger.logCritical(9, 99, clientId);
					return null;
				}
			}
			catch (BrokerTimeoutException bte)
			{
				// A timeout ends the loop with be null, so the result is null rather than an empty
				// array.
				notGotEvents = false;
			}
			catch (BrokerInvalidClientException ice)
			{
				try {
					// Recreates the client and, if passes remain, loops to fetch again; a failed
					// recreate is ignored.
					_brokerClient = createInstance(brokerHost, brokerName, clientId, clientGroup, appName,_brokerConnectionDescriptor);
				}catch (BrokerException be1) {}
			}
			catch (BrokerInterruptedException bie)
			{
				if (isBrokerUnavailable(bie)){
					throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", bie.toString());
				}
				// With code 107 the loop retries. If all three passes end this way, the method
				// returns null.
				if (bie.getCode() != INTERRUPTED_EX) {
					throw new TransportInterruptedException(bie);
				}
			}
			catch (BrokerException bce)
			{
				if (isBrokerUnavailable(bce)){
					throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", bce.toString());
				}
				throw new TransportException(bce);
			}
		}
		
		return decodeEvents(be);
	}
	
	/**
	 * Prime the Broker's client buffer.
	 */
	public void prime(int numOfEvents)
		throws EndpointUnavailableException, TransportException
	{
		// Skipped while event fetching is suspended. Errors are logged before they are classified.
		try 
		{
			if (! isGet_events_suspended()) {
				_brokerClient.prime(numOfEvents);
			} 
		}
		catch (BrokerException be)
		{
			JournalLogger.logError(7, 99, clientId, be);
			if (isBrokerUnavailable(be))
				throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", be.toString());
			
			throw new TransportException(be);
		}
	}

	/**
	 * Decode a set of BrokerEvents into DispatcherMessages
	 * @param be an array of BrokerEvents
	 * @return an array of DispatcherMessages
	 */
	public DispatcherMessage[] decodeEvents(BrokerEvent[] be)
	{
		// Decodes events one by one. An event that fails with any Throwable other than
		// OutOfMemoryError is logged and skipped, and the rest continue.
		DispatcherMessage[] msgs = null;
		boolean notGotEvents = true;
		int tryCount = 0;
		
		if (be != null)
		{
			ArrayList	al = new ArrayList(be.length);
			DispatcherMessage dm = null;
			
			for (int i=0; i<be.length; i++)
			{
				tryCount=0;
				notGotEvents = true;

				// tryCount is reset for each event, so every event gets its own retry budget.
				while (notGotEvents && (tryCount <= 2)) {
					try {
						tryCount++;
						if (_keepAsBrokerEvent)
							dm = BrokerEventCoder.decode(be[i], true);
						else
							dm = BrokerEventCoder.decode(be[i], false);
						// Clears the raw event and the temporary as soon as an event is decoded,
						// so the array stops holding both forms.
						be[i] = null;
						al.add(dm);
						dm = null;
						notGotEvents = false;
					} catch (OutOfMemoryError oom) {
						// The first out-of-memory sleeps and retries; the second abandons the
						// whole batch.
						if (tryCount < 2) {
							JournalLogger.logError(75, 98, be[i].getTypeName(), clientId);
							Configurator.sleep(tryCount);
						} else {
							JournalLogger.logCritical(76, 98, be[i].getTypeName(), clientId);
							// The batch is dropped, including messages already decoded, and the
							// client reconnects with connection sharing off. Null is returned.
							be = null;
							al = null;

							Configurator.sleep(tryCount);

							try {
								_brokerClient.disconnect();
							} catch (BrokerException ex) {}
							try {
								_brokerConnectionDescriptor.setConnectionShare(false);
								_brokerClient = BrokerClient.reconnect(brokerHost, brokerName, clientId, _brokerConnectionDescriptor);
								long result = _brokerClient.getLastPublishSequenceNumber();
							} catch (BrokerException ex) {}
							return null;
						}
					} catch (Throwable ide) {						
						JournalLogger.logCritical(38, 98, clientId, ide);
						notGotEvents = false;
					}
				} //end while
			} //end for
			
			// Returns null rather than an empty array when nothing decoded.
			if (al.size() > 0)
			{
				msgs = new DispatcherMessage[al.size()];
				msgs = (DispatcherMessage[]) al.toArray(msgs);
			}
			
			// Counts only the messages that decoded successfully.
			Statistics.addBrokerXportRecv(al.size());
		}
		
		return msgs;			
	}
	
	/**
	 * Interrupts other threads from getting messages from Broker
	 */
	@Override
	public void interruptGetEvents() throws TransportException
	{
		try 
		{
			// Errors are classified, so an interrupt against an unavailable broker raises
			// EndpointUnavailableException.
			_brokerClient.interruptGetEvents();
		} 
		catch (BrokerException be)
		{
			if (isBrokerUnavailable(be)){
				throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", be.toString());
			} else {
				throw new TransportException(be);
			}
		}
	}
	
	/**
	 * Acknowledge the receipt of broker events
	 * @param sequenceNos an array of sequence numbers associated with acknowledged events
	 */
	@Override
	public void acknowledge(long[] sequenceNos) throws TransportException
	{
		try
		{
			// Acknowledges the given sequence numbers in one call; an unavailable broker raises
			// EndpointUnavailableException.
			_brokerClient.acknowledge(sequenceNos);
		}
		catch (BrokerException be)
		{
			if (isBrokerUnavailable(be)){
				throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", be.toString());
			} else {
				throw new TransportException(be);
			}
		}
	}
	
	/**
	 * negative Acknowledge the receipt of broker events
	 * @param sequenceNos an array of sequence numbers associated with acknowledged events
	 */
	@Override
	public void negativeAcknowledge(long[] sequenceNos) throws TransportException
	{
		try
			{
			_brokerClient.negativeAcknowledge(sequenceNos);
		}
		catch (BrokerException be)
		{
			if (isBrokerUnavailable(be)){
				throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", be.toString());
			} else {
				throw new TransportException(be);
			}
		}
	}
	
	/**
	 * Create a subscription to a Broker event. Every subscription
	 * to an event receives all broker events whose documents match the specified filter.
	 *
	 * @param pubRecordName the event to subscribe to.
	 * @param filter the filter to apply when the document is instantiated
	 */
	@Override
	public void createSubscription(NSName pubRecordName, Filter filter)throws TransportException, InvalidDocumentException
	{
		// Maps the record name to its Broker event type, converts the filter if one is given,
		// checks subscribe rights, and adds the subscription unless an identical one exists.
		boolean canSubscribe = false;
		String eventName = null;

		EventDescription ed = BrokerEventCoder.getEventDescription(pubRecordName);
		eventName = ed.getBrokerEventTypeName().toString();
		
		String brokerFilterString = null;

		boolean retry = true;
		@SuppressWarnings("unused") //$NON-NLS-1$
		int max_retries = 3;
		int count = 0;
		// Only timeouts loop. With the default of 50 there are at most 51 attempts, and if every
		// one times out the method returns without subscribing.
		while (retry && (count <= MAX_NO_OF_RETRIES)) {
			try {
				count++;
				if (filter != null) {
					BrokerTypeDef docDef = _brokerClient.getEventTypeDef(eventName);
					// syntaxCheck is outside the inner try, so its MalformedExpressionException
					// reaches the outer catch and becomes TransportException. Conversion errors
					// below instead fall back to an unfiltered subscription.
					BrokerFilterConverter.syntaxCheck(filter.getSource());
					try 
					{
						brokerFilterString = BrokerFilterConverter.getConvertedSource(filter.getSource(), docDef);
						// Built only so a BrokerFilterParseException surfaces here; the object
						// itself is not kept.
						@SuppressWarnings("unused") //$NON-NLS-1$
						BrokerFilter bFilter = new BrokerFilter(_brokerClient, eventName, brokerFilterString);
					} 
					catch (MalformedExpressionException mfe)
					{
						JournalLogger.logError(5, 99, mfe.getLocalizedMessage());						
						//if filter parsing fails at IS level, subscribe with null filter at BE
						brokerFilterString = null;
					}
					catch (BrokerFilterParseException bfpe)
					{
						JournalLogger.logError(5, 99, bfpe.getLocalizedMessage());					
						//if filter parsing fails at BE level, subscribe with null filter
						brokerFilterString = null;
					}
				}
	
				// This TransportException is not a BrokerException, so it leaves the retry loop at
				// once.
				canSubscribe = _brokerClient.canSubscribe(eventName);
				if (!canSubscribe) {
					Object[] args = {pubRecordName.getFullName(), eventName };
					throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_SUBSCRIBE,"", args);
				}						
	
				// The existence check keeps repeated calls from adding duplicate subscriptions for
				// the same type and filter.
				if (!_brokerClient.doesSubscriptionExist(eventName, brokerFilterString))
				{	
					_brokerClient.newSubscription(eventName, brokerFilterString);
				}
				
				retry = false;
			} catch (MalformedExpressionException mfe) {
				throw new TransportException(mfe);
			} catch (BrokerTimeoutException bto){
				// Logs every TIMEOUT_LOG_INTERVAL-th timeout. With the default of 10 that is
				// attempts 10, 20, 30, and so on.
				if(count % TIMEOUT_LOG_INTERVAL == 0)
					JournalLogger.logError(15, 99, bto.getLocalizedMessage());
			}
			catch (BrokerException ex) {
				if (isBrokerUnavailable(ex)) throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());	
				Object[] args = {clientId, eventName, ex.toString(CommsFactory.getLocale())};
				JournalLogger.logError(1, 99, args);			
				throw new TransportException(ex.toString(CommsFactory.getLocale()));
			}
		}
	}

	/**
	 * Cancel a subscription to a Broker event.
	 *
	 * @param eventName the event to unsubscribe from.
	 * @param filter the filter to apply when the document is instantiated
	 */
	@Override
	public void cancelSubscription(NSName eventName, Filter filter) throws TransportException, InvalidDocumentException
	{
		// The filter is converted without a syntax check. If conversion fails, the null filter is
		// used, so the unfiltered subscription is the one matched.
		EventDescription ed = BrokerEventCoder.getEventDescription(eventName);
		String eventNameString = ed.getBrokerEventTypeName().toString();
		
		String brokerFilterString = null;
		
		try
		{
			if (filter != null)
			{
				BrokerTypeDef docDef = _brokerClient.getEventTypeDef(eventNameString);
				try 
				{
					brokerFilterString = BrokerFilterConverter.getConvertedSource(filter.getSource(), docDef);
				} 
				catch (MalformedExpressionException mfe) {
					brokerFilterString = null;
				}
			}
				
			// Cancels only if a matching subscription exists, so a repeated cancel is a no-op.
			if (_brokerClient.doesSubscriptionExist(eventNameString, brokerFilterString)) {
		  		_brokerClient.cancelSubscription(eventNameString, brokerFilterString);
			}
		}
		catch (BrokerException ex)
		{
			if (isBrokerUnavailable(ex)) throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());	
			Object[] args = {clientId, eventName, ex.toString(CommsFactory.getLocale())};
			JournalLogger.logError(2, 99, args);
			throw new TransportException(ex);
		}
	}

	@Override
	public void cancelAllSubscriptions() throws TransportException
	{
		try
		{
			// All subscriptions are cancelled in one call; a null list means there is nothing to
			// cancel.
			BrokerSubscription[] bs = _brokerClient.getSubscriptions();
			if (bs != null)
				_brokerClient.cancelSubscriptions(bs);
		}
		catch (BrokerException ex)
		{
			if (isBrokerUnavailable(ex)) throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());	
			Object[] args = {clientId, ex.toString(CommsFactory.getLocale())};
			JournalLogger.logError(10, 99, args);
			throw new TransportException(ex);
		}
	}
	
	/**
	 * Returns the current client, which recovery paths may later replace or disconnect may clear.
	 */
	public BrokerClient getBrokerClient() {
			return _brokerClient;
	}


	/** 
	 * Returns true if a BrokerException with code
	 * <ul>
	 * <li>101</li>
	 * <li>102</li>
	 * <li>103</li>
	 * <li>105</li>
	 * <li>111</li>
	 * <li>112</li>
	 * <li>200</li>
	 * <li>201</li>
	 * <li>209</li>
	 * <li>100 minor 2023</li>
	 * </ul>
	 * is thrown. Otherwise, returns false.
	 * 
	 * @param be BrokerException to be analyzed
	 **/
	public static boolean isBrokerUnavailable(BrokerException be){
		// For example, code 100 with minor 2023 returns true, code 100 with minor 1024 returns
		// false, and code 209 returns true.
		boolean brokerUnavailable = false;
		
		switch(be.getCode()) {
		case 100: 
			if (be.getMinorCode() == 2023) {
				brokerUnavailable = true;
			}
			else {
				brokerUnavailable = false;
			}
			break;
		case 101: 	
		case 102: 
		case 103: 
		case 105: 
		case 209: 
		case 200:
		case 111: 
		case 112: 
		case 201:
			brokerUnavailable = true;
			break;
		default:
			brokerUnavailable = false;
			break;
		}

		return brokerUnavailable;
	}
	
	/**
	 * Returns true if a BrokerException with code
	 * <ul>
	 * <li>publish paused (100 minor 1024)</li>
	 * </ul>
	 * is thrown. Otherwise, returns false.
	 * 
	 * @param be BrokerException to be analyzed
	 **/
	public static boolean isPublishPaused(BrokerException be){
		// publish also treats this case as unavailable, even though isBrokerUnavailable returns
		// false for it.
		if (be.getCode() == 100 && be.getMinorCode() == 1024) 
		{
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public Locale getBrokerCollationLocale() {
		return _brokerCollationLocale;
	}
	
	/**
	 * Transports of the same class are equal when their client IDs match, and hashCode uses the
	 * same ID, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if (o == null || getClass() != o.getClass())
			return false;
		else {
			BrokerTransport bt = (BrokerTransport) o;
			if (this.getClientID().equals(bt.getClientID()))
				return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.getClientID().hashCode();
	}
	
	/**
	 * As an inner class it reads the enclosing transport's current _brokerClient, so it acts on
	 * whichever client is live when notified.
	 */
	class BrokerTransportObserverImpl implements BrokerTransportObserver
	{
		private String _id; // this is for debugging purposes.
		
		public BrokerTransportObserverImpl(String id)
		{
			_id = id;
		}
		
		/**
		 * isConnected == true means really that the underlying event
		 * broker has been connected.
		 * isConnected == false means that the underlying event broker
		 * has been disconnected.  No distinction should be made between
		 * booting the broker in the "down" state or shutting down the
		 * broker from the "up" state in this case.
		 * 
		 * @param isConnected
		 */
		@Override
		public void update(boolean isConnected)
		{
			System.out.println("BrokerTransportImpl=" + _id + " called isConnected=" + isConnected);
			
			try {
				// Only connect notifications act; a disconnect notification only prints.
				if (isConnected) 
				{
					if (_brokerClient != null) {
						try 
						{
							_brokerClient.disconnect();					
						}
						catch (BrokerException b) 
						{
							JournalLogger.logError(6, 99, b);
						}
	
	// Runs after the disconnect above. Broker exceptions from this call are printed, not rethrown.
	try 
	{
						_brokerClient.getLastPublishSequenceNumber();
					}catch (BrokerInvalidClientException be) {
						System.out.println("!@!!got the invalid client exception");
					}catch (BrokerException be) {
						System.out.println("$$$$Some other exception while calling getLastPublishSequenceNumber " + be);
						be.printStackTrace();
					}
					}
				}
			}
			catch (Throwable be) 
			{
				// Any other Throwable is logged with the client ID, so an update never throws to
				// the factory.
				JournalLogger.logError(7, 99, clientId, be);
			}
		}	
		
		/**
		 * Observers compare equal by ID, so two created for the same client ID match.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			else if (o == null || getClass() != o.getClass())
				return false;
			else {
				BrokerTransportObserverImpl btoi = (BrokerTransportObserverImpl) o;
				return _id.equals(btoi._id);
			}
		}
		
	}
	


	/**
	 * Returns the command shared by all messages, or null. For example, ["pub","pub"] gives "pub",
	 * ["pub","del"] gives null, and an empty array gives null.
	 */
	public static String getMessageCommand(Object[] msgs)
	{
		if (msgs == null)
			return null;
		
		String cmd = null;
		
		for (int i = 0; i < msgs.length; i++)
		{
			DispatcherMessage message = (DispatcherMessage) msgs[i];
			// Every message needs a command header, because getValue is called on it without a
			// null check.
			String nextcmd = message.getHeader("command").getValue();
			
			if (nextcmd == null)
				return null;
			
			if (cmd == null)
				cmd = nextcmd;
			else if (!cmd.equals(nextcmd))
				return null;
			}

		return cmd;
	}
	
	/**
	 * Same rule as getMessageCommand, but a missing destId header makes the result null instead of
	 * throwing.
	 */
	public static String getDestId(Object[] msgs)
	{
		if (msgs == null)
			return null;
				
		String destId = null;
		
		for (int i = 0; i < msgs.length; i++)
		{
			DispatcherMessage message = (DispatcherMessage) msgs[i];
			String nextDestId = null;
			Header destHdr = message.getHeader("destId");

			if (destHdr != null)
				nextDestId = (String) destHdr.getValue();
			
			if (nextDestId == null)
				return null;
		
			if (destId == null)
				destId = nextDestId;
			else if (!destId.equals(nextDestId))
				return null;
			}
		
		return destId;
	}
	
	/**
	 * Returns the event type names of the subscriptions of this client.
	 * 
	 * @return a String array with the event type name of each subscription
	 */
	@Override
	public String[] getSubscriptionsEventType() throws TransportException
	{
		try
		{
			// One event type name per subscription; a type appears more than once when it has
			// several filtered subscriptions.
			BrokerSubscription[] bs = _brokerClient.getSubscriptions();
			
			String[] str = new String[bs.length];
			for(int i=0; i<bs.length; i++)
			{
			  str[i] = bs[i].event_type_name;
			}
			return str;
		}
		catch (BrokerException be)
		{
			throw new TransportException(be.getMessage(CommsFactory.getLocale()));
		}
	}
	
	
	/**
	 * Reflects the class-load check for the SSL enum classes, so it is fixed for the life of the
	 * process.
	 */
	public static boolean isOpenSSLEnabled() {
		return openSSLEnabled;
	}
	
		
    public boolean isGet_events_suspended()
    {
	return get_events_suspended;
    }

    /**
     * Toggles whether getEvents and prime contact the client; the flag is not synchronised.
     */
    public void setGet_events_suspended(boolean get_events_suspended)
    {
	this.get_events_suspended = get_events_suspended;
    }

    /**
     * Wall-clock milliseconds from System.currentTimeMillis.
     */
    public static long getCurrentTimestamp ( ) {

		long timestamp = System.currentTimeMillis ( );
		return  timestamp;
	}
}
