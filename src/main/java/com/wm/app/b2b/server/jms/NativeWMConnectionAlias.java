package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerUnknownClientIdException;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageTrackingConfigable;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * The NativeWMConnectionAlias class extends the ConnectionAlias class to add
 * webMethods specific properties.
 * <p>
 * 
 */
public class NativeWMConnectionAlias extends ConnectionAlias {

	private String _brokerHost; // The broker host for connection factory
	private String _brokerName; // The broker name for connection factory
	private String _brokerList;
	private String _clientGroup; // The clientGroup for connection factory

	private boolean _sslEncrypted;
	private String _sslKeystore;
	private String _sslKeystoreType;
	private String _sslTruststore;
	private String _sslTruststoreType;

	/**
	 * NativeWMConnectionAlias Constructor
	 * 
	 * @param rec
	 *            - IData representing the alias record.
	 * @throws Exception
	 * @see ConnectionAlias#ConnectionAlias(IData)
	 */
	protected NativeWMConnectionAlias(IData rec) throws Exception {
		// The base constructor runs first, so any setFromData call it makes dispatches to this
		// override; the explicit call below then applies the same record again.
		super(rec);
		setFromData(rec);
	} // End Constructor

	/**
	 * Extracts the data from the alias record and sets the associated data.
	 * 
	 * @param rec
	 *            - The alias record read from the store.
	 * @throws JMSSubsystemException
	 *             - If there is an error extracting the parameters
	 * @see ConnectionAlias#setFromData(IData)
	 */
	protected void setFromData(IData rec) throws JMSSubsystemException {

		// The required fields.
		IDataCursor cr = rec.getCursor();

		// The broker host, broker name and client group are required; a null or empty value
		// rejects the whole record before any field is assigned.
		String brokerHost = IDataUtil.getString(cr, "nwm_brokerHost");
		if (brokerHost == null || brokerHost.length() < 1)
			throw new JMSSubsystemException(
					JMSBundle.MISSING_REQUIRED_PARAMETER, "nwm_brokerHost");

		String brokerName = IDataUtil.getString(cr, "nwm_brokerName");
		if (brokerName == null || brokerName.length() < 1)
			throw new JMSSubsystemException(
					JMSBundle.MISSING_REQUIRED_PARAMETER, "nwm_brokerName");

		String clientGroup = IDataUtil.getString(cr, "nwm_clientGroup");
		if (clientGroup == null || clientGroup.length() < 1)
			throw new JMSSubsystemException(
					JMSBundle.MISSING_REQUIRED_PARAMETER, "nwm_clientGroup");

		// Validate the required clientID field.
		String clientID = IDataUtil.getString(cr, "clientID");
		// A missing client ID is reported under the name "connectionClientID", not the record key
		// "clientID".
		if (clientID == null || clientID.length() < 1)
			throw new JMSSubsystemException(
					JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionClientID");
		else {
			// Validate associated fields are valid characters.
			// Must start with [a-z] or [A-Z]
			// The rest may be [a-z] or [A-Z], [0-9], '_', or '$'.
			Pattern p = Pattern.compile("[a-zA-Z][a-zA-Z0-9_$]*");
			// The pattern must match the whole ID: "Order_1$" passes, while "1Order" and "my-id"
			// fail on the first character and the hyphen.
			CharSequence input = clientID.subSequence(0, clientID.length());
			Matcher m = p.matcher(input);
			if (!m.matches())
				throw new JMSSubsystemException(
						JMSBundle.INVALID_PARAMETER,
						new String[] { "connectionClientID",
								String.valueOf(clientID) });
		}

		// Validation runs before the base fields are read, so a bad record fails without changing
		// any base state from this call.
		super.setFromData(rec);

		// Only the exact lowercase strings "on" and "true" turn SSL on; "TRUE", "yes" or a missing
		// key leave it off.
		String encryptedMode = IDataUtil.getString(cr, "nwm_encrypted");
		if ( encryptedMode != null && (encryptedMode.equals("on") || encryptedMode.equals("true")))
			_sslEncrypted = true;
		else
			_sslEncrypted = false;

		// Fields are assigned only after every check has passed, so a rejected record leaves the
		// broker settings already held unchanged.
		_brokerHost = brokerHost;
		_brokerName = brokerName;
		_clientGroup = clientGroup;
		// The broker list and SSL store fields are optional and may stay null;
		// lookupConnectionFactory skips them when null or empty.
		_brokerList = IDataUtil.getString(cr, "nwm_brokerList");

		_sslKeystore = IDataUtil.getString(cr, "nwm_keystore");
		_sslKeystoreType = IDataUtil.getString(cr, "nwm_keystoreType");
		_sslTruststore = IDataUtil.getString(cr, "nwm_truststore");
		_sslTruststoreType = IDataUtil.getString(cr, "nwm_truststoreType");

		cr.destroy();

	} // End setFromData

	/**
	 * Returns the alias properties as an <code>IData</code> document.
	 * 
	 * @param flag
	 *            - if <code>true</code> any associated runtime properties are
	 *            returned.
	 * @return alias properties as an <code>IData</code> document.
	 * @see ConnectionAlias#getAsData(boolean)
	 */

	public IData getAsData(boolean flag) {

		// The base record may be null, and then it is returned as is with no broker fields added.
		IData rec = super.getAsData(flag);

		if (rec != null) {
			IDataCursor cr = rec.getCursor();
			// Association type 1 matches what getAssociationType returns for this alias.
			IDataUtil
					.put(cr, "associationType",
							String.valueOf(1));
			IDataUtil.put(cr, "nwm_brokerHost", _brokerHost);
			IDataUtil.put(cr, "nwm_brokerName", _brokerName);
			IDataUtil.put(cr, "nwm_brokerList", _brokerList);
			IDataUtil.put(cr, "nwm_clientGroup", _clientGroup);
			IDataUtil.put(cr, "nwm_keystore", _sslKeystore);
			IDataUtil.put(cr, "nwm_keystoreType", _sslKeystoreType);
			IDataUtil.put(cr, "nwm_truststore", _sslTruststore);
			IDataUtil.put(cr, "nwm_truststoreType", _sslTruststoreType);
			IDataUtil.put(cr, "nwm_encrypted", _sslEncrypted);

			// Without a provider name the record shows fixed placeholder text, and the major and
			// minor version keys are left out.
			if (getProviderName() == null) {
				IDataUtil.put(cr, "providerName", "webMethods JMS Provider");
				IDataUtil.put(cr, "providerVersion", "(Not Connected)");
			} else {
				IDataUtil.put(cr, "providerName", getProviderName());
				IDataUtil.put(cr, "providerVersion", getProviderVersion());
				IDataUtil.put(cr, "providerMajorVersion",
						getProviderMajorVersion());
				IDataUtil.put(cr, "providerMinorVersion",
						getProviderMinorVersion());
			}
			cr.destroy();
		}
		return rec;
	} // End getAsData

	/**
	 * Returns the <code>ConnectionFactory</code> associated with the JMS
	 * <code>Connection</code> that the alias represents.
	 * <p>
	 * 
	 * @return JMS <code>ConnectionFactory</code> associated with the
	 *         <code>Connection</code> that the alias represents.
	 * @see ConnectionAlias#lookupConnectionFactoryAndInitVars()
	 */
	public ConnectionFactory lookupConnectionFactoryAndInitVars()
			throws Exception {
		// No context lookup is needed here; the factory is built directly from the alias settings.
		ConnectionFactory connFactory = lookupConnectionFactory();
		return connFactory;
	} // End lookupConnectionFactoryAndInitVars

	/**
	 * Creates a native {@link javax.jms.ConnectionFactory} and configures it
	 * with the broker and SSL settings of this <code>ConnectionAlias</code>.
	 * <p>
	 * 
	 * @return jms <code>ConnectionFactory</code>.
	 * @see ConnectionAlias#lookupConnectionFactory()
	 */
	public ConnectionFactory lookupConnectionFactory() throws Exception {
		ConnectionFactory connectionFactory = null;

		WmConnectionFactory connFactory = null;

		// 2 = XA transaction
		if (_transactionType == 2) {
			connFactory = WmJMSFactory.getXAConnectionFactory();
		} else {
			connFactory = WmJMSFactory.getConnectionFactory();
		}
        
		
		connFactory.setBrokerHost(_brokerHost);
		connFactory.setBrokerName(_brokerName);
		connFactory.setClientGroup(_clientGroup);
		// An empty broker list is not passed on, so the factory keeps its own default.
		if ( _brokerList != null && _brokerList.length() > 0 )
			connFactory.setBrokerList(_brokerList);
		
		// A keystore type is applied only when a keystore path is set; a type given alone is
		// ignored. The truststore below follows the same rule.
		if ( _sslKeystore != null && _sslKeystore.length() > 0 )  {
			connFactory.setSSLKeystore(_sslKeystore);
			if ( _sslKeystoreType != null && _sslKeystoreType.length() > 0 )			
				connFactory.setSSLKeystoreType(_sslKeystoreType);
		}
		
		if ( _sslTruststore != null && _sslTruststore.length() > 0 )  {
			connFactory.setSSLTruststore(_sslTruststore);
			if ( _sslTruststoreType != null && _sslTruststoreType.length() > 0 )			
				connFactory.setSSLTruststoreType(_sslTruststoreType);
		}
		
		// The encryption flag is always set, whether or not any stores were configured.
		connFactory.setSSLEncrypted(_sslEncrypted);
		
		connectionFactory = (ConnectionFactory) connFactory;

		return connectionFactory;
	} // End lookupConnectionFactory

	/**
	 * Lookup a {@link javax.jms.Queue} or {@link javax.jms.Topic} from the native
	 * implementation.
	 * <p>
	 * 
	 * @return jms <code>Queue</code> or <code>Topic</code>.
	 * @see ConnectionAlias#lookupDestination(String, int)
	 */
	public Destination lookupDestination(String destName, int destType)
			throws Exception {
		Destination destination;

		// Type 0 gives a queue, type 1 a topic, and any other value fails with INVALID_PARAMETER.
		switch (destType) {

		case 0: // queue
			destination = (Destination) WmJMSFactory.getQueue(destName);
			break;
		case 1: // topic
			destination = (Destination) WmJMSFactory.getTopic(destName);
			break;
		default:
			throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER,
					new String[] { "destinationType",
							String.valueOf(destType) });
		}

		return destination;
	} // End lookupDestination

	/**
	 * Releases any <code>Context</code> resources used while looking up the JMS
	 * <code>ConnectionFactory</code> and destinations.
	 * <p>
	 * NOP
	 * <p>
	 * 
	 * @see ConnectionAlias#releasesContextResources()
	 */
	public void releasesContextResources() {

	} // End releasesContextResources

	/**
	 * Returns information about the JMS connection as an <code>IData</code>. The
	 * <code>IData</code> is used to send feedback to clients and contains the
	 * properties <code>providerName</code>, <code>providerVersion</code>,
	 * <code>providerMajorVersion</code> and <code>providerMinorVersion</code>.
	 * <p>
	 * 
	 * @return an IData representing the connection meta data.
	 * @see ConnectionAlias#getConnectionMetaDataAsData()
	 */

	public IData getConnectionMetaDataAsData() {
		IData data = super.getConnectionMetaDataAsData();
		IDataCursor ic = data.getCursor();

		// This uses the same placeholder rule as getAsData, so both views report the same provider
		// text when not connected.
		if (getProviderName() == null) {
			IDataUtil.put(ic, "providerName", "webMethods JMS Provider");
			IDataUtil.put(ic, "providerVersion", "(Not Connected)");
		} else {
			IDataUtil.put(ic, "providerName", getProviderName());
			IDataUtil.put(ic, "providerVersion", getProviderVersion());
			IDataUtil.put(ic, "providerMajorVersion", getProviderMajorVersion());
			IDataUtil.put(ic, "providerMinorVersion", getProviderMinorVersion());
		}

		ic.destroy();
		return data;
	}

	protected void checkDependencies() {
	};

	protected int getAssociationType() {
		return 1;
	}

	/**
	 * Returns null for a null or empty ID, for an unknown client, and for any broker or JMS error;
	 * callers cannot tell these cases apart.
	 */
	public BrokerClientInfo getSubscriberClientInfo(String subscriberID) {
		BrokerClientInfo clientInfo = null;
		if ((subscriberID == null) || (subscriberID.length() < 1)) {
			return (BrokerClientInfo) null;
		} else {
			BrokerAdminClient baClient = null;
			try {
				String bshosts = _brokerHost;
				String bsname = _brokerName;
				// Each call connects a new admin client under a freshly generated name.
				String adminname = generateUniqueID();
				try {
					baClient = new BrokerAdminClient(
							bshosts, bsname, adminname, "admin", "IS-JMS##Admin", null);

					// The broker client ID is the connection's client ID, then "##", then the
					// subscriber ID; with client ID "orders" and subscriber "s1" it is
					// "orders##s1".
					clientInfo = baClient
							.getClientInfoById(_connectionHandle.connection
									.getClientID() + "##" + subscriberID);
				} catch (BrokerUnknownClientIdException e) {
					clientInfo = null;
				} catch (BrokerException ex) {
					JournalLogger.logDebugPlus(2, 998, 134,
							new String[] { ex.toString() });
					clientInfo = null;
				} catch (JMSException ex) {
					JournalLogger.logDebugPlus(2, 998, 134,
							new String[] { ex.toString() });
					clientInfo = null;
				}
			} finally {
				// The admin client is always destroyed, even after an error, and a failure while
				// destroying it is ignored so the result still comes back.
				try {
					if (baClient != null) {
						baClient.destroy();
					}
				} catch (BrokerException bex) {
				}
			}
			return clientInfo;
		}
	}

	protected void checkForPolicy(ConnectionFactory connectionFactory) throws JMSSubsystemException {};

	protected void checkUpdateStatus() {};

	protected boolean isUpdating() {
		return false;
	}

	public boolean canCreateDestinations() throws JMSSubsystemException {

		return super.canCreateDestinations();
	}

	public boolean canListDestinations() throws JMSSubsystemException {
		return true;
	}

	public boolean canUnsubscribe() throws JMSSubsystemException {
		return super.canUnsubscribe();
	}

	public String[][] listDestinations() throws JMSSubsystemException {
		return _connectionHandle.listDestinations();
	}

	public Map<String, WmQueue> listQueues() throws JMSSubsystemException {

		WmQueue[] queues = _connectionHandle.listQueues();

		Map<String, WmQueue> returnQueues = null;
		// With no queues the result is null rather than an empty map. Queues sharing a name keep
		// only the last one.
		if (queues != null && queues.length > 0) {
			returnQueues = new HashMap<String, WmQueue>();
			try {
				for (WmQueue queue : queues) {
					returnQueues.put(queue.getName(), queue);
				}
			} catch (JMSException e) {
				throw new JMSSubsystemException(e);
			}
		}
		return returnQueues;
	}
	
	public Map<String, Map<String, String>> listNirvanaDestinations() throws JMSSubsystemException {
		return null;
	}

	public Map<String, WmTopic> listTopics() throws JMSSubsystemException {
		WmTopic[] topics = _connectionHandle.listTopics();

		Map<String, WmTopic> returnTopics = null;
		// With no topics the result is null rather than an empty map. Topics sharing a name keep
		// only the last one.
		if (topics != null && topics.length > 0) {
			returnTopics = new HashMap<String, WmTopic>();
			try {
				for (WmTopic topic : topics) {
					returnTopics.put(topic.getName(), topic);
				}
			} catch (JMSException e) {
				throw new JMSSubsystemException(e);
			}
		}
		return returnTopics;
	}

	public String[] listDurableSubscribers(String topicName)
			throws JMSSubsystemException {
		return _connectionHandle.listDurableSubscribers(topicName);
	}

	public Destination createNirvanaQueue(String name, String nameSpace) {
		return null;
	}

	public Destination createNirvanaTopic(String name, String nameSpace) {
		return null;
	}

	public String[] listNirvanaDurableSubscribers(String topicName)
			throws JMSSubsystemException {
		return null;
	}

	@Override
	public boolean canLogProducerSideMessages(String destinationKey) {
		return false;
	}

	@Override
	public boolean canLogConsumerSideMessages(String destinationKey) {
		return false;
	}

	@Override
	public MessageTrackingConfigable.LOGGING_OUTPUT_TYPE getLoggingOutputType() {
		return null;
	}

}
