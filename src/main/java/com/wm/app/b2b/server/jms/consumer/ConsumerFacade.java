/*
 * Gives static entry points for on-demand JMS consumption and for administration of connection
 * aliases. createMessageConsumer ties each new consumer to the calling thread's JMS invoke state.
 * receiveWmJMSInputStream turns JMS failures into subsystem or resource-unavailable errors. The
 * admin methods look up the alias through getAliasForAdminOperation, which rejects missing or
 * disabled aliases, then branch on whether the alias is a Broker or a Nirvana one. Aliases of any
 * other kind get a silent no-op or an empty result. listDestinationsAsData puts the same
 * destinations into an IData document with "queues" and "topics" arrays of string records.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.talrero.jms.impl.WmJMSInputStream;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.ServiceCompletionJMSListener;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.InitialContext;

public class ConsumerFacade
{
	private static final String KEY = "key" ;
	private static final String TOPIC_NAME = "topicName" ;
	private static final String QUEUE_NAME = "queueName" ;
	/**
	 * Read once, when the class is initialized, so the JMS subsystem singleton must already have
	 * its runtime configuration at that point.
	 */
	private static RuntimeConfiguration _rt = JMSSubsystem.getInstance().getRuntimeConfiguration() ;

	 /**
	  * Uses no message selector, no durable subscription name and noLocal false.
	  */
	 public static OnDemandConsumer createMessageConsumer(String aliasName, int ackMode, 
				String destName, int destType) throws JMSSubsystemException, ResourceUnavailableException, Exception {
		 return createMessageConsumer(aliasName, ackMode, destName, destType, null, null, false) ;
	} 
		

	 public static OnDemandConsumer createMessageConsumer(String aliasName, int ackMode, 
				String destName, int destType, String msgSelector, String durSubName, boolean noLocal)
			throws JMSSubsystemException, ResourceUnavailableException, Exception
		{
			ConnectionAlias alias = _rt.getConnectionAlias(aliasName) ;
			JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
			
			// A ServiceCompletionJMSListener is installed only if none is registered yet, so many
			// consumers created in one invoke state share a single listener.
			if(!jmsState.isListenerRegistered())
			{
				ServiceCompletionJMSListener listener = new ServiceCompletionJMSListener();
				jmsState.setListener(listener);
			}
			
			
			OnDemandConsumer consumer = null;
			InitialContext context = null;
			// Only non-transacted aliases can make on-demand consumers; a transacted alias falls
			// through to TX_NOT_SUPPORTED_FOR_ACTIVE_CONSUMER.
			if(!alias.isTransacted())
			{
				Session session = alias.createSession("DEFAULT_CONSUMER_ASSET", ackMode);
				
				// The session was asked for with an acknowledge mode, so a transacted session here
				// means the provider ignored that request, and the consumer is refused.
				if(session.getTransacted())
					throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_NONTX_CONSUMER);
				
				Destination dest = null;
				// Aliases with secured WebLogic JNDI look up the destination through a JNDI
				// context opened just for this call and closed after the consumer is built.
				if (alias.isWeblogicJNDISecured())
				{
					context = ((JNDIConnectionAlias)alias).initJNDIContext();
				    dest = ((JNDIConnectionAlias)alias).getDestination(destName, destType, context);
				}else
			      dest = alias.getDestination(destName, destType);
				consumer = OnDemandConsumer.createInstance(alias, session, dest, msgSelector, durSubName, noLocal) ;
				// Adding the consumer to the invoke state's on-demand list keeps it tied to the
				// current service invocation.
				jmsState.getOnDemandConsumerList().add(consumer);
				// A failure to close the JNDI context is ignored, because by this point the
				// consumer already exists and is returned.
				try {
					if (context != null )
							context.close();
	            } catch (Exception ignore){} 
				return consumer;
			}
			else
				throw new JMSSubsystemException(JMSBundle.TX_NOT_SUPPORTED_FOR_ACTIVE_CONSUMER);
		}		
	 		 
	/**
	 * The finally block closes the consumer on success and on failure alike, so each consumer
	 * passed in serves exactly one receive.
	 */
	public static WmJMSInputStream receiveWmJMSInputStream(WmOnDemandConsumer consumer, long waitTime)
				throws JMSSubsystemException, ResourceUnavailableException, IOException
	{
		if(consumer == null)
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "consumer");
		try
		{
			WmJMSInputStream inputStream = consumer.receiveWmJMSInputStream(waitTime);
			return inputStream;
		}
		catch(javax.jms.JMSException jmse)
		{
			// The alias's connection state sorts the error: while still connected, the
			// JMSException is treated as a subsystem error; once disconnected, it becomes
			// ResourceUnavailableException so callers can tell a lost connection apart.
			if(consumer.getConnectionAlias().isConnected())
				throw new JMSSubsystemException(jmse);
			else
				throw new ResourceUnavailableException(jmse);
		}
		finally
		{
			consumer.close();
		}
	}
	
	/**
	 * A null stream is rejected as a missing parameter, and an IOException raised while closing is
	 * wrapped in JMSSubsystemException.
	 */
	public static void closeWmJMSInputStream(WmJMSInputStream inputStream) throws JMSSubsystemException {
		if (inputStream == null)
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "inputStream") ;
		try {
			inputStream.close() ;
		}
		catch(IOException ioe) {
			throw new JMSSubsystemException(ioe) ;
		}
	}
	
	/**
	 * For a transacted alias the acknowledgeMode argument is not used. Otherwise this applies the
	 * same check as createMessageConsumer and rejects a session that came back transacted.
	 */
	protected static Session createSession(ConnectionAlias alias, int acknowledgeMode)
			throws JMSSubsystemException, JMSException
	{
		Session session = null;
		if(alias.isTransacted())
			session = alias.createTransactedSession("DEFAULT_CONSUMER_ASSET");
		else
		{
			session = alias.createSession("DEFAULT_CONSUMER_ASSET", acknowledgeMode);
			if(session.getTransacted())
				throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_NONTX_CONSUMER);
		}
		return session;
	}
	
	/**
	 * Each capability query first runs the alias through getAliasForAdminOperation, so an unknown
	 * or disabled alias throws instead of returning false.
	 */
	public static boolean canUnsubscribe(String aliasName) throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		return alias.canUnsubscribe() ;
	}
	
	public static boolean canListDestinations(String aliasName) throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		return alias.canListDestinations() ;
	}
	
	public static boolean canCreateDestinations(String aliasName) throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		return alias.canCreateDestinations() ;
	}
	
	public static boolean canSynchronize(String aliasName) throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		return alias.canSynchronize() ;
	}
	
	/**
	 * The subscriber name is checked before the alias lookup. Broker needs only that name, while
	 * Nirvana also needs the topic name. For other alias kinds nothing is done and no error is
	 * raised.
	 */
	public static void unsubscribe(String aliasName, String topicName, String subscriberName) 
			throws JMSSubsystemException {
		if(subscriberName == null || subscriberName.length() < 1)
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "durableSubscriberName");
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		
		if(!alias.canUnsubscribe())
			throw new JMSSubsystemException(JMSBundle.UNSUBSCRIBE_NOT_SUPPORTED, new String[] { subscriberName, aliasName });
		if(alias.isBroker())
			alias.unsubscribeDurableSubscriberFromBroker(subscriberName) ;
		else if(alias.isNirvana()) {
			if(topicName == null || topicName.length() < 1)
				throw new JMSSubsystemException(JMSBundle.UNSUBSCRIBE_NOT_SUPPORTED, new String[] { subscriberName, aliasName });
			alias.unsubscribeDurableSubscriberFromNirvana(topicName, subscriberName);
		}
	} 
	
	/**
	 * The alias is validated before queueName. Only Broker uses the sharing, ordering and override
	 * flags; Nirvana uses just key and name, and other kinds are a no-op.
	 */
	public static void createQueue(String aliasName, String key, String queueName,
			boolean sharedState, boolean sharedStateOrdering, boolean priorityOrdering, boolean override)
			throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		if(queueName == null || queueName.length() < 1)
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "queueName") ;
		if(!alias.canCreateDestinations())
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { queueName, aliasName });
		if(alias.isBroker())
			alias.createQueue(key, queueName, sharedState, sharedStateOrdering, priorityOrdering, override) ;
		else if(alias.isNirvana())
			alias.createNirvanaQueue(key, queueName);
	}
	
	/**
	 * override matters only for Broker aliases; Nirvana creates the topic from key and name, and
	 * other alias kinds do nothing.
	 */
	public static void createTopic(String aliasName, String key, String topicName,
			boolean override) throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		if(topicName == null || topicName.length() < 1)
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "topicName") ;
		if(!alias.canCreateDestinations())
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[] { topicName, aliasName });
		if(alias.isBroker())
			alias.createTopic(key, topicName, override) ;
		else if(alias.isNirvana())
			alias.createNirvanaTopic(key, topicName);
	}
	
	/**
	 * An alias that is neither Broker nor Nirvana yields an empty IData with no "queues" or
	 * "topics" key.
	 */
	public static IData listDestinationsAsData(String aliasName) 
			throws JMSException, JMSSubsystemException {
		IData destinationData = IDataFactory.create();
		IDataCursor dc = destinationData.getCursor();
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		
		if(alias.isBroker()) {
			// A Broker alias lists queues and topics through two separate calls, each keyed by the
			// destination key.
			Map<String, WmQueue> queues = listBrokerQueues(aliasName) ;
			Map<String, WmTopic> topics = listBrokerTopics(aliasName) ;
			
			if (queues != null) {
				Set<String> keys = queues.keySet();
				Iterator<String> keysIter = keys.iterator() ;
				List<IData> queuesData = new ArrayList<IData>();
				while (keysIter.hasNext()) {
					String key = keysIter.next();
					WmQueue queue = queues.get(key);
					// Each queue becomes a 4x2 array of name/value pairs, and IDataFactory.create
					// turns each row into one field of the record.
					String [][] data = new String[4][2];
					data[0][0] = KEY;
					data[0][1] = key;
					data[1][0] = QUEUE_NAME;
					data[1][1] = queue.getName();
					data[2][0] = "sharedState";
					data[2][1] = queue.getSharedState() ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
					data[3][0] = "sharedStateOrdering";
					// Ordering is reported as "true" only when getSharedStateOrdering returns
					// exactly 1; any other value, such as 0 or 2, becomes "false".
					data[3][1] = queue.getSharedStateOrdering() == 1 ?  Boolean.TRUE.toString() : Boolean.FALSE.toString();
					IData idata = IDataFactory.create(data);
					queuesData.add(idata);
				}
				IDataUtil.put(dc, "queues", (IData[]) queuesData.toArray(new IData[queuesData.size()]));
			} else {
				// A null map from the alias is stored as a null "queues" entry rather than an
				// empty array, so callers must check for null.
				IDataUtil.put(dc, "queues", null);
			}

			if (topics != null) {
				Set<String> keys = topics.keySet();
				Iterator<String> keysIter = keys.iterator();
				List<IData> topicsData = new ArrayList<IData>();
				while (keysIter.hasNext()) {
					String key = keysIter.next();
					WmTopic topic = topics.get(key);
					String[][] data = new String[2][2];
					data[0][0] = KEY;
					data[0][1] = key;
					data[1][0] = TOPIC_NAME;
					data[1][1] = topic.getName();
					IData idata = IDataFactory.create(data);
					topicsData.add(idata);
				}
				IDataUtil.put(dc, "topics", (IData[]) topicsData.toArray(new IData[topicsData.size()]));
			} else {
				IDataUtil.put(dc, "topics", null);
			}
		} else if(alias.isNirvana()) {
			// Nirvana returns one map from destination name to its properties; if that map is
			// null, neither key is written into the result.
			Map<String, Map<String, String>> destinationMap = listNirvanaDestinations(aliasName);
			if(destinationMap != null) {
				List<IData> queuesData = new ArrayList<IData>();
				List<IData> topicsData = new ArrayList<IData>();
				Iterator<Map.Entry<String, Map<String, String>>> it = destinationMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, Map<String, String>> e = it.next();
					String name = e.getKey();
					Map<String, String> props = e.getValue();
					// Only a "mode" of exactly "queue" makes a queue record. Any other mode, or a
					// missing one, is listed as a topic, since equals on the constant is safe with
					// null.
					if("queue".equals(props.get("mode"))) {
						String [][] data = new String[4][2];
						data[0][0] = KEY;
						// The record's key comes from the "alias" property, which may be null when
						// that property is absent.
						data[0][1] = props.get("alias");
						data[1][0] = QUEUE_NAME;
						data[1][1] = name;
						data[2][0] = "sharedState";
						// Nirvana queues are always reported with sharedState "true" and
						// sharedStateOrdering "false", whatever the server holds.
						data[2][1] = "true";
						data[3][0] = "sharedStateOrdering";
						data[3][1] = "false";
						IData idata = IDataFactory.create(data);
						queuesData.add(idata);
					} else {
						String[][] data = new String[2][2];
						data[0][0] = KEY;
						data[0][1] = props.get("alias");
						data[1][0] = TOPIC_NAME;
						data[1][1] = name;
						IData idata = IDataFactory.create(data);
						topicsData.add(idata);
					}
				}
				// Empty lists are stored as null, which matches the Broker branch's null for a
				// missing map.
				if(!queuesData.isEmpty()) {
					IDataUtil.put(dc, "queues", queuesData.toArray(new IData[queuesData.size()])) ;
				} else {
					IDataUtil.put(dc, "queues", null);
				}

					if(!topicsData.isEmpty())
						IDataUtil.put(dc, "topics", topicsData.toArray(new IData[topicsData.size()])) ;
					else
						IDataUtil.put(dc, "topics", null) ;
			}
		}

		return destinationData ;
	}
	
	public static Map<String, Map<String, String>> listNirvanaDestinations(String aliasName) 
			throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		return alias.listNirvanaDestinations() ;
	}
	
	/**
	 * listDestinations, listQueues and listTopics only delegate to their Broker versions, whatever
	 * kind the alias is.
	 */
	public static String[][] listDestinations(String aliasName) 
			throws JMSSubsystemException {
		return listBrokerDestinations(aliasName);
	}
	
	public static String[][] listBrokerDestinations(String aliasName) 
			throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		return alias.listDestinations() ;
	}

	public static Map<String, WmQueue> listQueues(String aliasName) 
			throws JMSSubsystemException {
		return listBrokerQueues(aliasName);
	}

	public static Map<String, WmQueue> listBrokerQueues(String aliasName) 
			throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		return alias.listQueues() ;
	}
	
	public static Map<String, WmTopic> listTopics(String aliasName) 
			throws JMSSubsystemException {
		return listBrokerTopics(aliasName);
	}
	
	public static Map<String, WmTopic> listBrokerTopics(String aliasName) 
			throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;		
		return alias.listTopics();
	}
	
	/**
	 * Needs a topic name and the alias's listing capability. Aliases that are neither Broker nor
	 * Nirvana return an empty array rather than throwing.
	 */
	public static String[] listDurableSubscribers(String aliasName, String topicName) 
			throws JMSSubsystemException {
		ConnectionAlias alias = getAliasForAdminOperation(aliasName) ;
		if(topicName == null || topicName.length() < 1)
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "topicName") ;
		if(!alias.canListDestinations())
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, aliasName);
		if(alias.isBroker())
			return alias.listDurableSubscribers(topicName) ;
		else if(alias.isNirvana())
			return alias.listNirvanaDurableSubscribers(topicName) ;
		else
			return new String[0] ;
	}

	/**
	 * Lookup shared by every admin operation: it throws NO_ALIAS_FOUND for an unknown name and
	 * JMS_CONNECTION_ALIAS_DISABLED for a disabled alias, so the callers above never get null.
	 */
	private static ConnectionAlias getAliasForAdminOperation(String aliasName)
			throws JMSSubsystemException {
		ConnectionAlias alias = _rt.getConnectionAlias(aliasName) ;
		if(alias == null)
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName) ;
		if(!alias.isEnabled())
			throw new JMSSubsystemException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, aliasName) ;
		return alias ;
	}
}
