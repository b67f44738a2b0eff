/*
 * Manages the JMS connections behind one connection alias: besides the shared connection kept by
 * the base class, it can open a separate, started connection per trigger asset. Those connections
 * are cached in a map keyed by the asset string, and every access to them synchronizes on that
 * map. The session factories send empty or default assets to the shared connection and any other
 * asset to its cached connection. They build a plain transacted, XA or multi-resource XA session
 * according to the alias settings. Queue and topic administration dispatches on the shared
 * connection's type, fanning out to the active brokers of a cluster connection and rejecting
 * composite cluster connections. initConnection must run before any per-asset connection is
 * opened, because it stores the factory and reads the per-trigger flag.
 */
package com.wm.app.b2b.server.jms;

import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.talrero.jms.impl.WmConnectionImpl;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

class ConnectionHandle8Impl extends ConnectionHandle {

	/**
	 * Kept from initConnection so that getConnection can open extra per-asset connections from the
	 * same factory later.
	 */
	ConnectionFactory _connectionFactory = null;
	/**
	 * Maps an asset key (trigger name, the connection marker, then a number) to a started
	 * connection; guarded by synchronizing on the map itself.
	 */
	java.util.HashMap<String, Connection> _connectionMap = new java.util.HashMap<String, Connection>();
	/**
	 * Copied from the alias in initConnection; while false, every session goes to the shared
	 * connection and the map stays empty except through explicit stop or close calls.
	 */
	private boolean _supportMultipleConnections = false;
	/**
	 * Read once at class load with a default of true; when true, buildClientID appends an
	 * asset-derived suffix to the alias client ID.
	 */
	private static final boolean USE_PREFIX = Config.getBooleanProperty(true, "watt.server.jms.connection.useTriggerSuffix");

	ConnectionHandle8Impl(ConnectionAlias alias) {
		super(alias);
	}

	@Override
	void initConnection(ConnectionFactory connectionFactory) throws Exception{
		// Stored before the base initialisation so the factory is already present once the shared
		// connection exists.
		_connectionFactory = connectionFactory;
		super.initConnection(connectionFactory);
		// Read after the base initialisation, so createSession and createTransactedSession only
		// switch to per-asset connections once the shared connection is set up.
		_supportMultipleConnections = _alias.getAllowNewConnectionPerTrigger();
	}

	@Override
	TransactedSession createPolicyOverrideTransactedSession(String asset, String clusterNodes) throws JMSSubsystemException, ResourceUnavailableException {
		// Always uses the shared connection; the asset and node list only steer the multisend
		// branch in createTxSession.
		return createTxSession(asset, clusterNodes, connection);
	}

	/**
	 * Builds a transacted session on the given connection in one of three ways. For multisend with
	 * the default producer asset it builds a cluster XA session carrying one XA resource per node.
	 * With transaction type 2 it builds an ordinary XA session, and otherwise a locally transacted
	 * session.
	 */
	private TransactedSession createTxSession(String asset, String clusterNodes, Connection con) throws JMSSubsystemException, ResourceUnavailableException {
		if (!isAvailable()) {
			throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] { _alias.getName() });
		}
		TransactedSession ts;
		try {
			// The multi-resource path is taken only for the default producer asset; any other
			// asset under multisend falls through to the transaction-type branches below.
			if (_alias.isXAMultisend() && "DEFAULT_PRODUCER_ASSET".equals(asset)) {
				if (con instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) {
					com.talrero.jms.loadbalance.connection.WmClusterXASessionImpl xasession = (com.talrero.jms.loadbalance.connection.WmClusterXASessionImpl) ((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) con)
							.createXASession();
					try {
						// Checked before fetching resources, so an unavailable multisend fails
						// with its own exception type rather than a later failure.
						if (!xasession.isMultiXAResourcesAvailable()) {
							throw new MultisendResourceUnavailableException(JMSBundle.GUARANTEED_MULTISEND_UNAVAILABLE);
						}
					} catch (javax.jms.JMSException jmse) {
						throw new ResourceUnavailableException(jmse);
					}
					java.util.ArrayList<javax.transaction.xa.XAResource> xarAry = null;
					try {
						// A null node list requests the XA resources of all nodes; otherwise only
						// those of the named nodes are fetched.
						if (clusterNodes == null) {
							xarAry = xasession.getMultiXAResources();
						} else {
							xarAry = xasession.getMultiXAResources(clusterNodes);
						}
					} catch (javax.jms.JMSException jmse) {
						throw new ResourceUnavailableException(jmse);
					} catch (Throwable t) {
						throw new JMSSubsystemException(t);
					}

					ts = new TransactedSession(xasession, xarAry);
				} else {
					throw new JMSSubsystemException(JMSBundle.GUARANTEED_MULTISEND_NOT_SUPPORTED, con.getClass().getName());
				}
			} else {
				if (_alias.getTransactionType() == 2) {
					javax.jms.XASession xasession = ((javax.jms.XAConnection) con).createXASession();
					ts = new TransactedSession(xasession, _alias);
				} else {
					// The session is transacted, so under the JMS contract the acknowledge mode
					// passed here is ignored and commit or rollback controls delivery.
					Session session = con.createSession(true, javax.jms.Session.CLIENT_ACKNOWLEDGE);
					ts = new TransactedSession(session, _alias);
				}

			}
		} catch (JMSException jmse) {
			// Only errors the alias resolver classifies as fatal become a subsystem exception; all
			// others, including the case with no resolver, are reported as the resource being
			// unavailable.
			if (_alias.getErrorResolver() != null && _alias.getErrorResolver().isFatal(jmse)) {
				throw new JMSSubsystemException(jmse);
			} else {
				throw new ResourceUnavailableException(jmse);
			}
		}
		return ts;
	}

	@Override
	TransactedSession createTransactedSession(String asset, String brokerURL) throws JMSSubsystemException, ResourceUnavailableException {
		return createTransactedSession(asset, connection, brokerURL);
	}

	/**
	 * Unlike createTxSession, the multisend case here needs a cluster connection for every asset.
	 * It creates an XA session bound to the given broker URL instead of one carrying resources for
	 * all nodes.
	 */
	TransactedSession createTransactedSession(String asset, Connection con, String brokerURL) throws JMSSubsystemException, ResourceUnavailableException {
		if (!isAvailable()) {
			throw new ResourceUnavailableException(JMSBundle.JMS_CONNECTION_ALIAS_DISABLED, new String[] { _alias.getName() });
		}
		TransactedSession ts;
		try {
			// Rejects multisend on a non-cluster connection up front, before the cast on the next
			// branch could fail.
			if (_alias.isXAMultisend() && !(con instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl)) {
				throw new JMSSubsystemException(JMSBundle.UNABLE_BROKER_CLUSTER_TXN_ON_NON_CLUSTER_SETUP, con.getClass().getName());
			}
			if (_alias.isXAMultisend()) {
				javax.jms.XASession xasession = ((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) con).createXASession(brokerURL);
				ts = new TransactedSession(xasession);
			} else {
				if (_alias.getTransactionType() == 2) {
					javax.jms.XASession xasession = ((javax.jms.XAConnection) con).createXASession();
					ts = new TransactedSession(xasession, _alias);
				} else {
					Session session = con.createSession(true, javax.jms.Session.CLIENT_ACKNOWLEDGE);
					ts = new TransactedSession(session, _alias);
				}
			}
		} catch (JMSException jmse) {
			if (_alias.getErrorResolver() != null && _alias.getErrorResolver().isFatal(jmse)) {
				throw new JMSSubsystemException(jmse);
			} else {
				throw new ResourceUnavailableException(jmse);
			}
		}
		return ts;
	}

	@Override
	boolean isXAMultisendAvailable() {
		// Cheap checks first: an inactive handle, a missing connection or a non-cluster connection
		// all mean multisend is unavailable, and no session is opened.
		if (!isActive() || connection == null || !(connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl)) {
			return false;
		}
		com.talrero.jms.loadbalance.connection.WmClusterXASessionImpl xasession = null;
		boolean multiXAResourcesAvailable;
		try {
			// Opens a throwaway XA session just to probe availability; any failure while creating
			// or probing answers false.
			xasession = (com.talrero.jms.loadbalance.connection.WmClusterXASessionImpl) ((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) connection)
					.createXASession();
			multiXAResourcesAvailable = xasession.isMultiXAResourcesAvailable();
		} catch (Exception e) {
			return false;
		} finally {
			// The probe session is closed in every outcome, and errors from closing it are ignored
			// so they cannot change the answer.
			if (xasession != null) {
				try {
					xasession.close();
				} catch (Exception e) {
				}
			}
		}
		return multiXAResourcesAvailable;
	}

	@Override
	javax.jms.Session createSession(String asset, int acknowledgeMode, ExceptionListener exceptionListenerImpl) throws JMSSubsystemException, ResourceUnavailableException {
		// Without per-trigger connections every asset shares the one alias connection.
		if (!_supportMultipleConnections) {
			return createSession(connection, acknowledgeMode);
		}
		// Empty assets and the two default asset names always use the shared connection, even when
		// per-trigger connections are enabled.
		if (asset == null || asset.length() < 1 || asset.equals("DEFAULT_CONSUMER_ASSET") || asset.equals("DEFAULT_PRODUCER_ASSET")) {
			return createSession(connection, acknowledgeMode);
		}
		Session session = null;
		// Looking up or creating the asset's connection and opening the session happen under the
		// map lock, so two threads with the same asset cannot both create a connection for it.
		synchronized (_connectionMap) {
			Connection con = getConnection(asset, exceptionListenerImpl);
			session = createSession(con, acknowledgeMode);
		}
		return session;
	}

	@Override
	TransactedSession createTransactedSession(String asset, ExceptionListener exceptionListenerImpl) throws JMSSubsystemException, ResourceUnavailableException {
		if (!_supportMultipleConnections) {
			return createTransactedSession(connection, null);
		}

		if (asset == null || asset.length() < 1 || asset.equals("DEFAULT_CONSUMER_ASSET") || asset.equals("DEFAULT_PRODUCER_ASSET")) {
			return createTransactedSession(connection, null);
		}
		TransactedSession session = null;
		synchronized (_connectionMap) {
			Connection con = getConnection(asset, exceptionListenerImpl);
			session = createTxSession(asset, null, con);
		}
		return session;
	}

	// callers of this must be synchronized on _connectionMap
	private Connection getConnection(String triggerNameAndNumber, ExceptionListener exceptionListenerImpl) throws JMSSubsystemException {
		// Reuses the cached connection when one exists; in that case the passed exception listener
		// is not applied again.
		Connection con = _connectionMap.get(triggerNameAndNumber);
		if (con == null) {
			try {
				// The client ID comes from the asset key, so assets whose keys differ only after
				// the connection marker share one client ID.
				String clientID = buildClientID(triggerNameAndNumber, _alias);
				con = createConnection(_connectionFactory, clientID);
				if (exceptionListenerImpl != null) {
					con.setExceptionListener(exceptionListenerImpl);
				}

				// The connection is started before it is cached. If creating or starting it fails,
				// nothing is stored, and the next call tries again.
				con.start();
				_connectionMap.put(triggerNameAndNumber, con);
			} catch (Exception ex) {
				throw new JMSSubsystemException(ex);
			}
		}
		return con;
	}

	/**
	 * Example with the flag on: key "a.b:t_WMIS_CONNECTION_ID3" gives marker index 5, suffix
	 * "a.b:t", then "a.b__t" after the colon step and "a_b__t" after the dot step, returning the
	 * alias client ID plus "_a_b__t".
	 */
	private String buildClientID(String triggerNameAndNumber, ConnectionAlias alias) {
		if (USE_PREFIX) {
			String suffix = triggerNameAndNumber;
			int index = triggerNameAndNumber.lastIndexOf("_WMIS_CONNECTION_ID");
			// The check is index > 0, so a key that starts with the marker, or does not contain
			// it, keeps the whole key as its suffix.
			if (index > 0) {
				suffix = triggerNameAndNumber.substring(0, index);
			}
			suffix = suffix.replace(":", "__");
			suffix = suffix.replace('.', '_');
			return alias.getClientID() + "_" + suffix;
		} else {
			return alias.getClientID();
		}
	}

	@Override
	void close() {
		// The map is only drained when per-trigger connections are enabled; the base class then
		// closes the shared connection.
		if (_supportMultipleConnections) {
			synchronized (_connectionMap) {
				if (!_connectionMap.isEmpty()) {
					Iterator<Connection> it = _connectionMap.values().iterator();
					while (it.hasNext()) {
						Connection con = it.next();
						try {
							if (con != null) {
								// Each connection is stopped and then closed; a JMS error on one
								// is logged and the loop goes on to the rest.
								con.stop();
								con.close();
							}
						} catch (JMSException ex) {
							JournalLogger.logError(56, 134, JMSUtil.jmsExceptionToString(ex));
						}
					}
				}
				// Cleared after the loop, so entries whose stop or close failed are still dropped
				// from the cache.
				_connectionMap.clear();
			}
		}
		super.close();
	}

	/**
	 * Stops every cached connection whose key begins with the asset plus the connection marker.
	 * The connections stay in the map, so closeConnectionForAsset closes them once the consumers
	 * have finished.
	 */
	@Override
	protected void stopConnectionForAsset(String asset) {
		synchronized (_connectionMap) {
			if (_connectionMap.isEmpty()) {
				return;
			}
			ArrayList<String> list = new ArrayList<String>();
			for (Iterator<String> it = _connectionMap.keySet().iterator(); it.hasNext();) {
				String key = (it.next());
				// The marker directly follows the asset, so asset "t" matches
				// "t_WMIS_CONNECTION_ID1" and "t_WMIS_CONNECTION_ID2" but not
				// "t2_WMIS_CONNECTION_ID1".
				if (key != null && key.startsWith(asset + "_WMIS_CONNECTION_ID")) {
					list.add(key);
				}
			}
			for (Iterator<String> it = list.iterator(); it.hasNext();) {
				String key = it.next();
				Connection con = _connectionMap.get(key);
				try {
					// A failure to stop one connection is logged, and the remaining matching
					// connections are still stopped.
					con.stop();
				} catch (JMSException ex) {
					JournalLogger.logError(998, 134, "Error stopping connection for trigger " + asset + ": " + ex);
				}
			}
		}
	}

	@Override
	protected void closeConnectionForAsset(String asset) {
		synchronized (_connectionMap) {
			if (_connectionMap.isEmpty()) {
				return;
			}
			// Matching keys are collected first because removing entries while iterating the key
			// set would throw ConcurrentModificationException.
			ArrayList<String> list = new ArrayList<String>();
			for (Iterator<String> it = _connectionMap.keySet().iterator(); it.hasNext();) {
				String key = (it.next());
				if (key != null && key.startsWith(asset + "_WMIS_CONNECTION_ID")) {
					list.add(key);
				}
			}
			for (Iterator<String> it = list.iterator(); it.hasNext();) {
				String key = it.next();
				// The entry is removed before stop and close, so a connection that fails to close
				// is still dropped from the cache.
				Connection con = _connectionMap.remove(key);
				try {
					con.stop();
					con.close();
				} catch (JMSException ex) {
					JournalLogger.logError(56, 134, ex);
				}
			}
		}

	}

	@Override
	public WmQueue createQueue(String queueName, boolean sharedState, boolean sharedStateOrdering, boolean priorityOrdering) throws JMSSubsystemException {
		WmQueue returnQueue = null;
		// Composite cluster connections are rejected first; a cluster connection creates the queue
		// on each active broker; a single connection creates it directly; any other type is
		// rejected.
		if (connection instanceof com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { queueName, _alias.getName() });
		} else if (connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) {
			returnQueue = createQueue((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) connection, queueName, sharedState, sharedStateOrdering,
					priorityOrdering);
		} else if (connection instanceof WmConnectionImpl) {
			returnQueue = createQueue(connection, queueName, sharedState, sharedStateOrdering, priorityOrdering);
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { queueName, _alias.getName() });
		}
		return returnQueue;

	}

	@Override
	public WmTopic createTopic(String topicName) throws JMSSubsystemException {
		WmTopic returnTopic = null;
		if (connection instanceof com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[] { topicName, _alias.getName() });
		} else if (connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) {
			returnTopic = createTopic((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) connection, topicName);
		} else if (connection instanceof WmConnectionImpl) {
			returnTopic = createTopic(connection, topicName);
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[] { topicName, _alias.getName() });
		}
		return returnTopic;
	}

	@Override
	public String[][] listDestinations() throws JMSSubsystemException {
		String[][] destinations = null;
		if (connection instanceof com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, new String[] { _alias.getName() });
		} else if (connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) {
			destinations = listDestinations((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) connection);
		} else if (connection instanceof WmConnectionImpl) {
			destinations = listDestinations(connection);
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, new String[] { _alias.getName() });
		}
		return destinations;
	}

	@Override
	public WmQueue[] listQueues() throws JMSSubsystemException {
		WmQueue[] queues = null;
		if (connection instanceof com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl) {
			// Composite cluster and unsupported connections raise a plain-text message naming the
			// alias, not a bundle key.
			throw new JMSSubsystemException("Unsupported action list destinations on " + _alias._name);
		} else if (connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) {
			queues = listQueues((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) connection);
		} else if (connection instanceof WmConnectionImpl) {
			queues = listQueues(connection);
		} else {
			throw new JMSSubsystemException("Unsupported action list destinations on " + _alias._name);
		}
		return queues;
	}

	@Override
	public WmTopic[] listTopics() throws JMSSubsystemException {
		WmTopic[] topics = null;
		if (connection instanceof com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException("Unsupported action list destinations on " + _alias._name);
		} else if (connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) {
			topics = listTopics((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) connection);
		} else if (connection instanceof WmConnectionImpl) {
			topics = listTopics(connection);
		} else {
			throw new JMSSubsystemException("Unsupported action list destinations on " + _alias._name);
		}
		return topics;
	}

	@Override
	public String[] listDurableSubscribers(String topicName) throws JMSSubsystemException {
		String[] durableSubscribers = null;
		if (connection instanceof com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, (_alias.getName()));
		}else if (connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) {
			durableSubscribers = listDurableSubscribers((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl)connection,topicName);
		}else if (connection instanceof WmConnectionImpl) {
			durableSubscribers = listDurableSubscribers(connection, topicName);
		}else{
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, (_alias.getName()));	
		}
		return durableSubscribers;
	}

	@Override
	public boolean isClusterFactory() {
		// True for any connection that is an instance of the cluster connection type, whatever
		// subtype it is.
		return (connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl);
	}

	@Override
	public void deleteQueue(String queueName) throws JMSSubsystemException {
		if (connection instanceof com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl) {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_QUEUE, (new String[] {queueName, _alias.getName() }));
		} else if (connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) {
			deleteQueue((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) connection, queueName);
		} else if (connection instanceof WmConnectionImpl) {
			deleteQueue(connection, queueName);
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_QUEUE, (new String[] {queueName,_alias.getName() }));
		}
	}

	@Override
	public void deleteTopic(String topicName) throws JMSSubsystemException {
       if (connection instanceof com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl) {
		   throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_TOPIC, new String[]{topicName, _alias.getName()});
		} else if (connection instanceof com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) {
			deleteTopic((com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl) connection, topicName);
		} else if (connection instanceof WmConnectionImpl) {
			deleteTopic(connection, topicName);
		} else {
			throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_DELETE_TOPIC, new String[]{topicName, _alias.getName()});
		} 
	}

	/**
	 * Visits the active brokers in order: for each one it lists the existing queues, fails if the
	 * name is already there, and otherwise creates the queue. The queue returned is the one
	 * created on the last broker, or null when there are no active brokers.
	 */
	private WmQueue createQueue(com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl clusterConn, String queueName, boolean sharedState,
			boolean sharedStateOrdering, boolean priorityOrdering) throws JMSSubsystemException {
		WmQueue returnQueue = null;
		try {
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if (lst != null) {
				Iterator<String> lstIter = lst.iterator();
				while (lstIter.hasNext()) {
					String brokerHost = lstIter.next();
					com.talrero.jms.loadbalance.connection.WmClusterConnectionWorker worker = clusterConn.getWorker(brokerHost);
					WmQueue queuesOnUnderlyingBroker[] = listQueues(worker);
					for (WmQueue queueOnUnderlyingBroker : queuesOnUnderlyingBroker) {
						if (queueOnUnderlyingBroker.getQueueName().equals(queueName)) {
							throw new JMSSubsystemException(JMSBundle.DESTINATION_ALREADY_EXISTS, new String[] {queueName, _alias._name });
						}
					}
					returnQueue = createQueue(worker, queueName, sharedState, sharedStateOrdering, priorityOrdering);
				}
			}
		} catch(JMSException je){
			throw new JMSSubsystemException(je);
		}
		return returnQueue;
	}

	private WmTopic createTopic(com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl clusterConn, String topicName) throws JMSSubsystemException {
		WmTopic returnTopic = null;
		try {
			// Topics are created only through the first active broker; an empty broker list makes
			// get(0) throw, which the catch wraps.
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if (lst != null) {
				String brokerHost = lst.get(0);
				returnTopic = createTopic(clusterConn.getWorker(brokerHost), topicName);
			}
		} catch (Exception je) {
			throw new JMSSubsystemException(je);
		}
		return returnTopic;
	}

    /**
     * Collects the queue array of every active broker and keeps only the queues present on all of
     * them; a null broker list yields null.
     */
    private WmQueue[] listQueues(com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl clusterConn)throws JMSSubsystemException {
    	WmQueue queues[] = null;
    	List<WmQueue[]> queuesFromCluster = null;
		try {
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if(lst != null){
				queuesFromCluster = new ArrayList<WmQueue[]>();
				Iterator<String> lstIter = lst.iterator();
				while(lstIter.hasNext()){
					String brokerHost = lstIter.next();
					queuesFromCluster.add(listQueues(clusterConn.getWorker(brokerHost)));
				}
			}
			queues = getCommonQueues(queuesFromCluster);
		} catch (JMSException je) {
			throw new JMSSubsystemException(je);
		}
		return queues;
	}

	/**
	 * Lists topics from the first active broker only; a null list returns null and an empty list
	 * fails inside the catch.
	 */
	private WmTopic[] listTopics(com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl clusterConn) throws JMSSubsystemException {
		WmTopic topics[] = null;
		try {
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			if (lst != null) {
				String brokerHost = lst.get(0);
				topics = listTopics(clusterConn.getWorker(brokerHost));
			}
		} catch (Exception je) {
			throw new JMSSubsystemException(je);
		}
		return topics;
	}
	
	private String[][] listDestinations(com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl clusterConn) throws JMSSubsystemException{
		String[][] destinations = null;
		try{
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			WmConnectionImpl underlyingConn = null;
			// Destinations are listed from the first active broker; with no active brokers the
			// result is null.
			if(lst != null && lst.size() > 0){
					String brokerHost = lst.get(0);
					destinations = listDestinations(clusterConn.getWorker(brokerHost));
			}
		} catch (Exception e) {
			throw new JMSSubsystemException(e);
		}
		return destinations;
	}
	
	private String[] listDurableSubscribers(
			com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl clusterConn, String topicName) throws JMSSubsystemException {
		String [] durableSubscribers = null;
		try{
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			WmConnectionImpl underlyingConn = null;
			// Durable subscribers of the topic are read from the first active broker only; with no
			// active brokers the result is null.
			if(lst != null && lst.size() > 0){
					String brokerHost = lst.get(0);
					durableSubscribers = listDurableSubscribers(clusterConn.getWorker(brokerHost), topicName);
					
			}
		} catch (Exception e) {
			throw new JMSSubsystemException(e);
		}
		return durableSubscribers;
	}
	
	private void deleteQueue(com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl clusterConn, String queueName) throws JMSSubsystemException {
		try{
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			// The queue is deleted on every active broker in turn; the first failure stops the
			// loop and is wrapped.
			if(lst != null && lst.size() > 0){
				Iterator<String> lstIter = lst.iterator();
				while(lstIter.hasNext()){
					String brokerHost = lstIter.next();
					deleteQueue(clusterConn.getWorker(brokerHost), queueName);
				}
			}
		} catch (Exception je) {
			throw new JMSSubsystemException(je);
		}
	}
	private void deleteTopic(com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl clusterConn, String topicName) throws JMSSubsystemException {
		try{
			List<String> lst = clusterConn.getConnectionStatus().getActiveBrokers();
			// The topic is deleted through the first active broker only, matching how createTopic
			// creates it.
			if(lst != null && lst.size() > 0){
				String  brokerHost = lst.get(0);
				deleteTopic(clusterConn.getWorker(brokerHost), topicName);
			}
				
		} catch (Exception je) {
			throw new JMSSubsystemException(je);
		}
	}
	
	/**
	 * Returns a list of queues present on all the underlying brokers of the cluster. 
	 * @param queueLst List in which each element is list of queues present in one of the brokers of the cluster.
	 * @return the queues common to all brokers, or null if there are none
	 * @throws JMSException
	 */
	private WmQueue[] getCommonQueues(List<WmQueue[]> queueLst) throws JMSException{
		
		List<WmQueue> commonQueues = null;
		//Take the first queue array and loop through each queue present there. For each queue if all the other 
		//queue arrays contain the same queue, include in common queues.		
		WmQueue firstQueues[] = ((queueLst == null) || (queueLst.size() == 0))?null:queueLst.get(0);
		if(firstQueues != null){
			commonQueues = new ArrayList<WmQueue>();
			WmQueue queue;
			WmQueue queuesInOtherBroker[];
			WmQueue otherQueue;
			int clusterSize;
			int firstQueuesSize = firstQueues.length;
			//loop through the queues of first queue array
			for(int counter = 0; counter < firstQueuesSize; counter ++){
				queue = firstQueues[counter];
				boolean matchFoundInCluster = true;
				// With a single broker no comparison runs and every one of its queues counts as
				// common.
				if(queueLst.size() >= 2){
					clusterSize = queueLst.size();
					//loop through the remaining queue arrays
					for(int i = 1; i < clusterSize; i++){
						queuesInOtherBroker = queueLst.get(i);
						// A broker with no queues at all excludes the current queue straight away.
						if(queuesInOtherBroker == null  || queuesInOtherBroker.length < 1){
							matchFoundInCluster = false;
							break;
						}
						int otherQueuesSize = queuesInOtherBroker.length;
						boolean matchFoundInBroker = false;
						//loop through each queue present in the current array
						for(int j = 0; j < otherQueuesSize; j++){
							otherQueue = queuesInOtherBroker[j];
							// Queues are matched by name only. Example: brokers [q1,q2,q3],
							// [q2,q3], [q3,q4]; q1 fails at the second broker, q2 fails at the
							// third, and q3 is kept.
							if(queue.getQueueName().equals(otherQueue.getQueueName())){
								matchFoundInBroker = true;
								break;
							}
						}
						matchFoundInCluster = matchFoundInCluster && matchFoundInBroker;
					}
				}
				// Kept queues are the objects from the first broker's array, in that array's
				// order.
				if(matchFoundInCluster)commonQueues.add(queue);
			}
		}	
		WmQueue commonQueueInArr[] = null;
		// An empty result is returned as null rather than as an empty array.
		if(commonQueues != null && commonQueues.size() > 0){
			commonQueueInArr = new WmQueue[commonQueues.size()];
			commonQueueInArr = commonQueues.toArray(commonQueueInArr);
		}
		
		return commonQueueInArr;
	}

}
