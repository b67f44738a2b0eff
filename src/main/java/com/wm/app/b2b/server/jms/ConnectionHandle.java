package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerFieldNotFoundException;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

import com.pcbsys.nirvana.nJMS.ConnectionImpl;
import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.talrero.jms.admin.WmJMSAdmin;
import com.talrero.jms.admin.WmJMSAdminException;
import com.talrero.jms.admin.WmJMSAdminFactory;
import com.talrero.jms.impl.WmConnectionImpl;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.producer.PooledSessionContext;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.naming.InitialContext;

abstract class ConnectionHandle {

  // The underlying JMS connection
  protected Connection connection;

  // holds temporary queue
  private TemporaryQueue tempQueue;

  private String tempQueueName;

  // Connection State
  private boolean active = false;

  // Internal destination for use in pinging the connection
  private Destination pingDestination = null;

  // Context of the attached connection alias
  protected ConnectionAlias _alias = null;

  // True when the connection is a webMethods Broker connection
  protected boolean _isWebMethods = false;

  // True when the connection is a Nirvana connection
  protected boolean _isNirvana = false;

  // Configurable name of JMS Destination to use for pinging activity of the
  // connection
  private static final String PING_DESTINATION_PROPERTY =
      "watt.server.jms.connection.pingDestination";

  private static final String PING_DESTINATION_DEFAULT = "";

  // Value for JMS Destination to use for pinging activity of the connection
  private static final String PING_DESTINATION =
      Config.getProperty(PING_DESTINATION_DEFAULT, PING_DESTINATION_PROPERTY)
          .trim();

  private static boolean isBrokerClusteringAvailable;
  static {
    Object c = null;
    try {
      c = Class
              .forName("com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl");
    } catch (ClassNotFoundException cfe) {
      //broker clustering is not available
    }
    if (c != null)
      isBrokerClusteringAvailable = true;
    else
      isBrokerClusteringAvailable = false;
  }

  /**
   * Factory methods.
   * 
   * @param alias
   */
  static ConnectionHandle createConnectionHandle(ConnectionAlias alias) {
    // Broker clustering support is detected once, when the class loads, by whether the cluster
    // connection class is on the classpath.
    if (!isBrokerClusteringAvailable)
      return new ConnectionHandle7Impl(alias);
    else
      return new ConnectionHandle8Impl(alias);
  }

  /**
   * Constructor.
   * 
   * @param alias
   */
  ConnectionHandle(ConnectionAlias alias) {
    _alias = alias;
  }

  /**
   * Initialize connection.
   * 
   * @param connectionFactory
   * @throws Exception
   */
  void initConnection(ConnectionFactory connectionFactory) throws Exception {
    connection = createConnection(connectionFactory, _alias._clientID);

    // Record which provider the connection belongs to
    if (connection instanceof com.talrero.jms.impl.WmConnectionImpl) {
      this._isWebMethods = true;
      this._isNirvana = false;
    } else if (connection instanceof com.pcbsys.nirvana.nJMS.ConnectionImpl) {
      this._isWebMethods = false;
      this._isNirvana = true;
    } else {
      // Neither a Broker nor a Nirvana connection
      this._isWebMethods = false;
      this._isNirvana = false;
    }
  }

  /**
   * Create a raw connection.
   * 
   * @param connectionFactory
   * @param clientID - Desired clientID
   * @return Connection
   * @throws Exception
   */
  final Connection createConnection(ConnectionFactory connectionFactory,
      String clientID) throws Exception {
    Object o = null;

    // Create connection (either, XA, etc) using proper user/password
    // creation method; transaction type 2 is XA
    if (_alias.getTransactionType() == 2) {
      if (_alias._jmsUser != null && _alias._jmsUser.length() > 0
          || _alias._jmsPass != null && _alias._jmsPass.length() > 0)
        o = ((XAConnectionFactory) connectionFactory).createXAConnection(
            _alias._jmsUser, _alias._jmsPass);
      else
        o = ((XAConnectionFactory) connectionFactory).createXAConnection();

    } else {
      if (_alias._jmsUser != null && _alias._jmsUser.length() > 0
          || _alias._jmsPass != null && _alias._jmsPass.length() > 0)
        o = connectionFactory.createConnection(_alias._jmsUser, _alias._jmsPass);
      else
        o = connectionFactory.createConnection();

    }

    // Set the client ID on the connection, unless it is already set

    if (clientID != null && clientID.length() > 0
        && (((Connection) o).getClientID() == null || ((Connection) o)
            .getClientID().length() < 1)) {
      try {
        // Set the clientID against the new connection
        ((Connection) o).setClientID(clientID);
      } catch (javax.jms.IllegalStateException isex) {
        // denotes that this provider requires the clientID to be set
        // someplace else like in the connection/factory administration
        Server.logError(isex);
      } 
      
    }
    return (Connection)o;
  }

  /**
   * Start the connection.
   * 
   * @throws JMSException
   */
  void startConnection() throws JMSException {
    // Connect up our notification callback
    connection.setExceptionListener(_alias);

    // start the connection
    connection.start();

    // only try to create temp queue for PTP domain
    if (!(connection instanceof TopicConnection)
        || connection instanceof QueueConnection) {
      if (_alias.isTempQueueCreateAllowed()) {
        Session temporaryQueueSession =
            connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        tempQueue = temporaryQueueSession.createTemporaryQueue();
        tempQueueName = null;
        // The short name is the text between the last "/" and the next "@". Example: "a/b/Q1@host"
        // gives "Q1". Without both markers it stays null.
        try {
          String tempQueueFullName = tempQueue.getQueueName();
          int p1 = tempQueueFullName.lastIndexOf("/");
          if (p1 > 0) {
            int p2 = tempQueueFullName.indexOf("@", p1);
            if (p2 > 0) {
              tempQueueName = tempQueueFullName.substring(p1 + 1, p2);
            }
          }
        } catch (Throwable t) {
          // the short temp queue name is optional
        }
      }
    }

    // The connection is marked active before the ping destination is resolved, because
    // getDestination may check whether the connection is available.
    active = true;

    // If the ping destination property is being used then set the internal
    // ping destination to the configured destination. The value "temp"
    // selects the internal temporary queue.
    if (!PING_DESTINATION.equals("")) {
      if (PING_DESTINATION.equalsIgnoreCase("temp")) {
        pingDestination = tempQueue;
      } else {
        try {
          pingDestination = _alias.getDestination(PING_DESTINATION, 0);
        } catch (ResourceUnavailableException rue) {
          // don't stop starting of the connection
          JournalLogger.logError(96, 134, rue);
        } catch (JMSSubsystemException jmssse) {
          // See above comments
          JournalLogger.logError(96, 134, jmssse);
        }
      }
    }
  }

  /**
   * Make sure the connection stays alive.
   * 
   * @throws JMSException
   * @throws JMSSubsystemException
   */
  void keepAlive() throws JMSException, JMSSubsystemException {
    if (this.isAvailable()) {
      
      InitialContext context = null;

      // Execute some provider specific code to test connectivity
      if (connection instanceof com.talrero.jms.impl.WmConnectionImpl) {

        ((com.talrero.jms.impl.WmConnectionImpl) connection).ping();

      } else {
        // Default is to request a session from the connection
        // to provide at minimum minimal communication to the JMS Provider.
        // Not all providers create real connections to the backend provider
        // until a session is requested.
        if (pingDestination == null) {
          
          if(_alias.isWeblogicJNDISecured()) {
            context = ((JNDIConnectionAlias)_alias).initJNDIContext();
          }
          
          Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
          s.close();
          // The JNDI context is closed only if createSession and close succeed; an exception from
          // either leaves it open.
          closeJNDIContext(context);
         
        } else if (pingDestination != null) {
          
          if(_alias.isWeblogicJNDISecured()) {
            context = ((JNDIConnectionAlias)_alias).initJNDIContext();
          }
          
          Session pingSession = null;
          MessageProducer pingProducer = null;
          try {
            pingSession =
                connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            pingProducer = pingSession.createProducer(pingDestination);
            // message should only contain a body not a header
            Message pingMessage = pingSession.createMessage();
            pingMessage
                .setJMSType("IS.pingMessage");

            // send non persistent with default priority and no expiry
            pingProducer.send(pingMessage, DeliveryMode.NON_PERSISTENT,
                Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);

          } finally {
            if (pingProducer != null)
              try {
                pingProducer.close();
              } catch (JMSException jmse) {
              }
            if (pingSession != null)
              try {
                pingSession.close();
              } catch (JMSException jmse1) {
              }

              // The context is closed on both success and failure, after the producer and session
              // are closed.
              closeJNDIContext(context);
          }
        }
      }
    }
  }
  
  public static void closeJNDIContext(InitialContext context) {
    if(context != null) {
      try {
        context.close();
      }catch(Exception e) {
        //just quietly close...
      }
    }
  }

  /**
   * Return the JMS MetaData or our connection.
   * 
   * @return ConnectionMetaData
   * @throws ResourceUnavailableException
   */
  ConnectionMetaData getMetaData() throws ResourceUnavailableException {
    if (!this.isAvailable())
      throw new ResourceUnavailableException(
          JMSBundle.JMS_CONNECTION_ALIAS_DISABLED,
          new String[] { _alias.getName() });

    try {
      return connection.getMetaData();
    } catch (JMSException jmse) {
      throw new ResourceUnavailableException(jmse);
    }
  }

  /**
   * Create Session.
   * 
   * @param asset
   * @param acknowledgeMode
   * @return Session
   * @throws JMSSubsystemException
   * @throws ResourceUnavailableException
   */
  Session createSession(String asset, int acknowledgeMode)
      throws JMSSubsystemException, ResourceUnavailableException {
    // Use the alias as the exception listener
    return this.createSession(asset, acknowledgeMode, _alias);
  }

  /**
   * Create Session.
   * 
   * @param asset
   * @param acknowledgeMode
   * @param exceptionListenerImpl
   * @return Session
   * @throws JMSSubsystemException
   * @throws ResourceUnavailableException
   */
  Session createSession(String asset, int acknowledgeMode,
      ExceptionListener exceptionListenerImpl) throws JMSSubsystemException,
      ResourceUnavailableException {
    // Call the common creation method with the correct connection
    return this.createSession(connection, acknowledgeMode);
  }

  /**
   * Safe create of raw Session
   * 
   * @param con Connection
   * @param acknowledgeMode
   * @return Session
   * @throws JMSSubsystemException
   * @throws ResourceUnavailableException
   */
  final Session createSession(Connection con, int acknowledgeMode)
      throws JMSSubsystemException, ResourceUnavailableException {
    if (!this.isAvailable())
      throw new ResourceUnavailableException(
          JMSBundle.JMS_CONNECTION_ALIAS_DISABLED,
          new String[] { _alias.getName() });

    // Validate acknowledge mode
    if (acknowledgeMode < Session.AUTO_ACKNOWLEDGE
        || acknowledgeMode > Session.DUPS_OK_ACKNOWLEDGE)
      acknowledgeMode = Session.CLIENT_ACKNOWLEDGE;

    try {

      Session session = null;

      // Create a session based on the transactionType also
      // dictating the return type of our connection (regular or XASession)
      // and perform the correct casts to match the transactionType.

      // Create a XA-Session (transaction type 2)
      if (_alias.getTransactionType() == 2) {
        session = ((XAConnection) con).createXASession();
      }

      // Create a non-XA transactioned (local) session (transaction type 1)
      else if (_alias.getTransactionType() == 1) {
        session = con.createSession(true, acknowledgeMode);
      }

      // Create a non-transacted session simply using the acknowledge obtained
      // earlier through this method.
      else {
        session = con.createSession(false, acknowledgeMode);
      }

      return session;

    } catch (JMSException jmse) {
      // check whether the error resolver considers this error fatal
      if (_alias.getErrorResolver() != null
          && _alias.getErrorResolver().isFatal(jmse)) {
        throw new JMSSubsystemException(jmse);
      } else {
        throw new ResourceUnavailableException(jmse);
      }
    }
  }

  /**
   * Create a transacted session.
   * 
   * @param asset - the associated asset
   * @return TransactedSession
   * @throws JMSSubsystemException
   * @throws ResourceUnavailableException
   */
  TransactedSession createTransactedSession(String asset)
      throws JMSSubsystemException, ResourceUnavailableException {
    // Use the alias as the exception listener
    return this.createTransactedSession(asset, _alias);
  }

  /**
   * Create a transacted session.
   * 
   * @param asset - the associated asset
   * @param exceptionListenerImpl
   * @return TransactedSession
   * @throws JMSSubsystemException
   * @throws ResourceUnavailableException
   */
  TransactedSession createTransactedSession(String asset,
      ExceptionListener exceptionListenerImpl) throws JMSSubsystemException,
      ResourceUnavailableException {
    return this
        .createTransactedSession(connection, (PooledSessionContext) null);
  }

  /**
   * Create a transacted session.
   * 
   * @param asset
   * @param context
   * @return TransactedSession
   * @throws JMSSubsystemException
   * @throws ResourceUnavailableException
   */
  TransactedSession createTransactedSession(String asset,
      PooledSessionContext context) throws JMSSubsystemException,
      ResourceUnavailableException {
    return this.createTransactedSession(connection, context);
  }

  /**
   * Safe create ( no locking or fallback ) of a transacted session.
   * 
   * @param con
   * @param context
   * @return TransactedSession
   * @throws JMSSubsystemException
   * @throws ResourceUnavailableException
   */
  TransactedSession createTransactedSession(final Connection con,
      PooledSessionContext context) throws JMSSubsystemException,
      ResourceUnavailableException {

    if (!this.isAvailable())
      throw new ResourceUnavailableException(
          JMSBundle.JMS_CONNECTION_ALIAS_DISABLED,
          new String[] { _alias.getName() });

    TransactedSession ts = null;

    try {
      Session session = null;

      // A pooled context supplies the session. If it returns null, a new session is created below
      // and ts is replaced.
      if (context != null) {
        session = context.getSession();

        if (_alias.getTransactionType() == 2)
          ts = new TransactedSession((XASession) session, _alias, context);
        else
          ts = new TransactedSession(session, _alias, context);
      }

      // Create a new session when none came from the pooled context
      if (session == null) {

        if (_alias.getTransactionType() == 2) {
          ts =
              new TransactedSession(((XAConnection) con).createXASession(),
                  _alias, context);
        } else {
          // A local transacted session is always created with CLIENT_ACKNOWLEDGE, and without the
          // pooled context.
          ts =
              new TransactedSession(con.createSession(true,
                  Session.CLIENT_ACKNOWLEDGE), _alias);
        }
      }

      return ts;
    } catch (JMSException jmse) {

      if (_alias.getErrorResolver() != null
          && _alias.getErrorResolver().isFatal(jmse)) {
        throw new JMSSubsystemException(jmse);
      } else {
        throw new ResourceUnavailableException(jmse);
      }
    } catch (Throwable t) {
      throw new JMSSubsystemException(t);
    }
  }

  abstract TransactedSession createTransactedSession(String asset,
      String transactionType) throws JMSSubsystemException,
      ResourceUnavailableException;

  TransactedSession createPolicyOverrideTransactedSession(String asset,
      String clusterNodes) throws JMSSubsystemException,
      ResourceUnavailableException {

    // Throw default exception
    throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR,
        "createPolicyOverrideTransactedSession() not supported by this"
            + " connection impl.");
  }

  /**
   * Returns true if the JMS Provider associated with this connection is
   * currently in PublishingSuspended mode.
   * 
   * @return true if the JMS Provider associated with this connection is
   *         currently in PublishingSuspended mode.
   */
  boolean isPublishingSuspended() {
    // Only an active Broker connection can report suspended publishing; an error reading the state
    // counts as not suspended.
    if (active && connection instanceof WmConnectionImpl) {
      try {
        // publish process state 1 denotes suspended publishing
        return ((WmConnectionImpl) connection).getPublishProcessState() == 1;
      } catch (JMSException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Used to denote that this connection type is XA multisend capable.
   * 
   * @return true if configurable as XA multisend
   */
  boolean isXAMultisendAvailable() {
    return false;
  }

  public abstract WmQueue createQueue(String queueName, boolean sharedState,
      boolean sharedStateOrdering, boolean priorityOrdering)
      throws JMSSubsystemException;

  public abstract WmTopic createTopic(String topicName)
      throws JMSSubsystemException;

  public abstract String[][] listDestinations() throws JMSSubsystemException;

  public abstract WmQueue[] listQueues() throws JMSSubsystemException;

  public abstract WmTopic[] listTopics() throws JMSSubsystemException;

  public abstract String[] listDurableSubscribers(String topicName)
      throws JMSSubsystemException;

  public abstract boolean isClusterFactory();

  public abstract void deleteQueue(String queueName)
      throws JMSSubsystemException;

  public abstract void deleteTopic(String topicName)
      throws JMSSubsystemException;

  /**
   * Return the temp queue created for this connector.
   * 
   * @return TemporaryQueue
   * @throws ResourceUnavailableException
   */
  TemporaryQueue getTemporaryQueue() throws ResourceUnavailableException {
    if (!isAvailable()) {
      throw new ResourceUnavailableException(
        JMSBundle.JMS_CONNECTION_ALIAS_DISABLED,
        new String[] { _alias.getName() });
    }
    // May return null when no temporary queue was created, for example when the alias does not
    // allow one or the connection is topic-only.
    if (tempQueue == null) {
      return null;
    } 
    return tempQueue;
  }

  boolean isWebMethods() {
    return _isWebMethods;
  }

  boolean isBroker() {
    return _isWebMethods;
  }

  boolean isNirvana() {
    return _isNirvana;
  }

  boolean isActive() {
    return active;
  }

  boolean isAvailable() {
    // A stopped connection still counts as available while its alias is updating.
    if (active) {
      return true;
    }
    // Allow a pass-through on a connection that is stopped if
    // the corresponding alias is updating.
    return _alias.isUpdating();
  }

  void stop() {
    active = false;
  }

  /**
   * The temporary queue is deleted only for non-Nirvana aliases. The exception listener is removed
   * before the close so that closing does not report an error to the alias.
   */
  void close() {
    // Delete the associated temp queue
    if (!_alias.isNirvana() && tempQueue != null) {
      try {
        tempQueue.delete();
        tempQueue = null;

      } catch (JMSException jmsex) {
        JournalLogger.logError(56, 134, JMSUtil
            .jmsExceptionToString(jmsex));
      }
    }
    _alias.releasesContextResources();
    try {
      if (connection != null) {
        connection.setExceptionListener(null);
        if (_alias.isNirvana()) {
          // just close directly...
          connection.close();
        } else {
          try {
            // A failure to stop is ignored so that close still runs.
            connection.stop();
          } catch (JMSException e) {
            // ignore
          }
          connection.close();
        }
      }
    } catch (JMSException jmsex) {
      JournalLogger.logError(56, 134, JMSUtil
          .jmsExceptionToString(jmsex));
    }
  }

  // BEGIN Broker Specific methods

  protected BrokerAdminClient getBrokerAdminWithClientGroup(WmConnectionImpl wmConnection)
      throws JMSSubsystemException {
    BrokerConnectionDescriptor bcd = new BrokerConnectionDescriptor();

    bcd.setPriorityOrdering(false);
    bcd.setAutomaticReconnect(true);
    bcd.setForcedReconnect(true);
    bcd.setConnectionShare(false);

    BrokerAdminClient adminClient = null;

    try {
      String broker = wmConnection.getBroker();
      // The host is the text after the first "@" of the broker string, or the whole string when
      // there is no "@".
      String brokerHost = broker.substring(broker.indexOf('@') + 1);
      String brokerName = wmConnection.getBrokerName();
      String clientGroup =
          ((WmConnectionFactory) wmConnection.getFactory()).getClientGroup();
      // Every admin client gets a new unique ID with the "IS" prefix so that it never reuses an
      // existing client's identity.
      String clientID =
          "IS"
              + ConnectionAlias
                  .generateUniqueID();
      boolean sslEncrypted =
          ((WmConnectionFactory) wmConnection.getFactory()).getSSLEncrypted();
      String appName =
          ((WmConnectionFactory) wmConnection.getFactory()).getApplication();

      // With SSL the keystore password is the alias's JMS password and basic auth is not set.
      // Without SSL, credentials are set only when both user and password are non-blank after
      // trimming.
      if (sslEncrypted) {
        bcd.setSSLEncrypted(sslEncrypted);
        String keyStore =
            ((WmConnectionFactory) wmConnection.getFactory()).getSSLKeystore();
        String keyStoreType =
            ((WmConnectionFactory) wmConnection.getFactory())
                .getSSLKeystoreType();
        String trustStore =
            ((WmConnectionFactory) wmConnection.getFactory())
                .getSSLTruststore();
        String trustStoreType =
            ((WmConnectionFactory) wmConnection.getFactory())
                .getSSLTruststoreType();
        bcd.setSSLCertificate(keyStore, trustStore, KeystoreType
                .valueOf(keyStoreType), TruststoreType
                .valueOf(trustStoreType), _alias._jmsPass);
        bcd.setSharedEventOrdering("None");
      } else if (_alias._jmsUser != null && _alias._jmsPass != null
              && _alias._jmsUser.trim().length() > 0
              && _alias._jmsPass.trim().length() > 0) {
        bcd.setAuthInfo(_alias._jmsUser, _alias._jmsPass);
      }

      adminClient = new BrokerAdminClient(
              brokerHost, brokerName, clientID, clientGroup, appName, bcd);
      
    } catch (BrokerException be) {
      throw new JMSSubsystemException(be);
    } catch (JMSException je) {
      throw new JMSSubsystemException(je);
    }
    return adminClient;
  }

  protected BrokerAdminClient getBrokerAdminWithAdminGroup(WmConnectionImpl wmConnection)
      throws JMSSubsystemException {
    BrokerConnectionDescriptor bcd = new BrokerConnectionDescriptor();

    bcd.setPriorityOrdering(false);
    bcd.setAutomaticReconnect(true);
    bcd.setForcedReconnect(true);
    bcd.setConnectionShare(false);

    BrokerAdminClient adminClient = null;

    try {
      String broker = wmConnection.getBroker();
      String brokerHost = broker.substring(broker.indexOf('@') + 1);
      String brokerName = wmConnection.getBrokerName();
      // The admin client group is used here instead of the factory's client group.
      String clientGroup = "admin";
      String clientID =
          "IS"
              + ConnectionAlias.generateUniqueID();
      boolean sslEncrypted =
          ((WmConnectionFactory) wmConnection.getFactory()).getSSLEncrypted();
      String appName =
          ((WmConnectionFactory) wmConnection.getFactory()).getApplication();

      if (sslEncrypted) {
        bcd.setSSLEncrypted(sslEncrypted);
        String keyStore =
            ((WmConnectionFactory) wmConnection.getFactory()).getSSLKeystore();
        String keyStoreType =
            ((WmConnectionFactory) wmConnection.getFactory())
                .getSSLKeystoreType();
        String trustStore =
            ((WmConnectionFactory) wmConnection.getFactory())
                .getSSLTruststore();
        String trustStoreType =
            ((WmConnectionFactory) wmConnection.getFactory())
                .getSSLTruststoreType();
        bcd.setSSLCertificate(keyStore, trustStore, KeystoreType
                .valueOf(keyStoreType), TruststoreType
                .valueOf(trustStoreType), _alias._jmsPass);
        bcd.setSharedEventOrdering("None");
      } else if (_alias._jmsUser != null && _alias._jmsPass != null
              && _alias._jmsUser.trim().length() > 0
              && _alias._jmsPass.trim().length() > 0) {
        bcd.setAuthInfo(_alias._jmsUser, _alias._jmsPass);
      }

      adminClient = new BrokerAdminClient(
              brokerHost, brokerName, clientID, clientGroup, appName, bcd);
      
    } catch (BrokerException be) {
      throw new JMSSubsystemException(be);
    } catch (JMSException je) {
      throw new JMSSubsystemException(je);
    }
    return adminClient;
  }

  protected WmJMSAdmin getAdminWithClientGroup(WmConnectionImpl wmConnection) throws JMSException {

    String broker = wmConnection.getBroker();
    String brokerHost = broker.substring(broker.indexOf('@') + 1);
    String brokerName = wmConnection.getBrokerName();
    String clientGroup =
    ((WmConnectionFactory) wmConnection.getFactory()).getClientGroup(); 
    String clientID =
    "IS"
    + ConnectionAlias
        .generateUniqueID();
    String sslKeystore =
      ((WmConnectionFactory) wmConnection.getFactory()).getSSLKeystore();
    String sslTrustStore =
      ((WmConnectionFactory) wmConnection.getFactory()).getSSLTruststore();
    boolean sslEncrypted =
      ((WmConnectionFactory) wmConnection.getFactory()).getSSLEncrypted();
    String userName = _alias._jmsUser;
    String password = _alias._jmsPass;

    WmJMSAdmin admin = null;
    // SSL takes precedence over user and password. Without SSL, credentials are used only when
    // both are non-empty.
    if (sslEncrypted) {
      admin = WmJMSAdminFactory.create(brokerHost, brokerName, clientID,
          clientGroup, sslKeystore, sslTrustStore, sslEncrypted, userName,
          password);
    } else if (userName != null && userName.length() > 0 && password != null
        && password.length() > 0) {
      admin = WmJMSAdminFactory.create(brokerHost, brokerName, clientID,
          clientGroup, userName, password);
    } else {
      admin = WmJMSAdminFactory.create(brokerHost, brokerName, clientID,
          clientGroup);
    }
    return admin;
  }

  protected WmJMSAdmin getAdminWithAdminGroup(WmConnectionImpl wmConnection) throws JMSException {
    String broker = wmConnection.getBroker();
    String brokerHost = broker.substring(broker.indexOf('@') + 1);
    String brokerName = wmConnection.getBrokerName();
    String clientGroup = "admin";
    String clientID =
    "IS"
    + ConnectionAlias
        .generateUniqueID();
    String sslKeystore =
      ((WmConnectionFactory) wmConnection.getFactory()).getSSLKeystore();
    String sslTrustStore =
      ((WmConnectionFactory) wmConnection.getFactory()).getSSLTruststore();
    boolean sslEncrypted =
      ((WmConnectionFactory) wmConnection.getFactory()).getSSLEncrypted();
    String userName = _alias._jmsUser;
    String password = _alias._jmsPass;
    
    WmJMSAdmin admin = null;
    if (sslEncrypted) {
      admin = WmJMSAdminFactory.create(brokerHost, brokerName, clientID,
          clientGroup, sslKeystore, sslTrustStore, sslEncrypted, userName,
          password);
    } else if (userName != null && userName.length() > 0 && password != null
        && password.length() > 0) {
      admin = WmJMSAdminFactory.create(brokerHost, brokerName, clientID,
          clientGroup, userName, password);
    } else {
      admin = WmJMSAdminFactory.create(brokerHost, brokerName, clientID,
          clientGroup);
    }
    return admin;
  }

  /**
   * Returns false for a null item, or for a null or empty array.
   */
  protected boolean checkExists(String[] values, String item) {
    boolean exists = false;
    if (item != null) {
      if (values != null && values.length > 0) {
        for (String value : values) {
          if (item.equals(value)) {
            exists = true;
            break;
          }
        }
      }
    }
    return exists;
  }

  protected String[] addOne(String[] originalArr, String newEntry) {
    // This always returns a new array one longer than the original, with the new entry last. The
    // original must not be null.
    String[] newArr = new String[originalArr.length + 1];
    for (int i = 0; i < originalArr.length; i++) {
      newArr[i] = originalArr[i];
    }
    newArr[originalArr.length] = newEntry;
    return newArr;
  }

  protected String[] deleteOne(String[] originalArr, String deleteEntry) {
    String[] returnArr = null;
    boolean entryExists = false;

    for (int j = 0; j < originalArr.length; j++) {
      // An entry matches when it equals the name exactly or ends with "::" plus the name, so
      // "JMS::Queues::orders" also matches "orders".
      if (originalArr[j].equals(deleteEntry)
          || originalArr[j].endsWith("::" + deleteEntry)) {
        entryExists = true;
      }
    }

    // A one-entry array comes back empty only when that entry matches; otherwise the entries that
    // do not match are kept.
    if (originalArr.length > 1 || !entryExists) {
      int newArrSize = originalArr.length;
      if (entryExists) {
        newArrSize = originalArr.length - 1;
      }

      String[] newArr = new String[newArrSize];
      boolean encountered = false;

      for (int i = 0; i < originalArr.length; i++) {

        // Only the first match is dropped; once encountered is set, later matches are shifted
        // along with the rest and kept.
        if (originalArr[i].equals(deleteEntry)
            || originalArr[i].endsWith("::" + deleteEntry)) {
          encountered = true;
        }

        // From the matching entry on, each slot takes its right neighbour, shifting the tail left
        // by one. Example: [a, b, c] without b gives [a, c]. With no match the array keeps its
        // length and every entry is copied unchanged.
        if (encountered) {
          if (i == originalArr.length - 1) {
            break;
          }
          newArr[i] = originalArr[i + 1];
        } else {
          newArr[i] = originalArr[i];
        }
      }
      returnArr = newArr;
    }
    if (returnArr == null) {
      returnArr = new String[0];
    }
    return returnArr;
  }

  /**
   * Implemented to make sure all resources are released for this connection
   * @param assetName
   */
  protected void closeConnectionForAsset(String assetName) {}

  /**
   * Implemented to make sure all resources are released for this connection
   * @param assetName
   */
  protected void stopConnectionForAsset(String assetName) {}

  /**
   * List queues under a given client group.
   * 
   * @return WmQueue[]
   * @throws JMSSubsystemException
   */
  protected WmQueue[] listQueues(Connection conn) throws JMSSubsystemException {
    WmQueue[] queues = null;
    BrokerAdminClient adminClient = null;

    try {
      if (!(conn instanceof WmConnectionImpl))
        throw new JMSSubsystemException(
            "Unsupported action list destinations on " + _alias._name);
      
      WmConnectionImpl wmConnection = (WmConnectionImpl) conn;
      String clientGroup =
          ((WmConnectionFactory) wmConnection.getFactory()).getClientGroup();
      adminClient = getBrokerAdminWithAdminGroup(wmConnection);

      String[] queueNames = listClients(
              adminClient, clientGroup, "Queue");

      if (queueNames != null) {
        BrokerClientInfo[] infos =
            adminClient.getClientInfosById(queueNames);
        queues = new WmQueue[queueNames.length];
        for (int i = 0; i < queueNames.length; i++) {
          String queueName = queueNames[i];
          queues[i] = WmJMSFactory.getQueue(queueName);
          // infos is read at the same index as queueNames, so this relies on getClientInfosById
          // returning its results in the same order as the IDs it was given.
          queues[i].setSharedState(infos[i].can_share_state);
          boolean sharedStateOrdering =
              infos[i].shared_event_ordering
                      .equalsIgnoreCase("publisher");
          queues[i].setSharedStateOrdering(sharedStateOrdering ? 1 : 0);
        }
      }
    } catch (BrokerException be) {
      throw new JMSSubsystemException(be);
    } catch (JMSException je) {
      throw new JMSSubsystemException(je);
    } finally {
      // The admin client is destroyed even when listing fails; a failure to destroy is only
      // logged.
      if (adminClient != null) {
        try {
          adminClient.destroy();
        } catch (BrokerException be) {
          JournalLogger.logError(999, 134,
              "Error closing admin client: " + be);
        }
      }
    }
    return queues;
  }

  /**
   * List topics under a given client group.
   * 
   * @return WmTopic[]
   * @throws JMSSubsystemException
   */
  protected WmTopic[] listTopics(Connection conn) throws JMSSubsystemException {
    WmTopic[] topics = null;
    BrokerAdminClient adminClient = null;

    try {
      if (!(conn instanceof WmConnectionImpl))
        throw new JMSSubsystemException(
            "Unsupported action list destinations on " + _alias._name);
      
      WmConnectionImpl wmConnection = (WmConnectionImpl) conn;
      adminClient = getBrokerAdminWithClientGroup(wmConnection);
      String[] topicNames = listTopics(adminClient);
      if (topicNames != null) {
        topics = new WmTopic[topicNames.length];
        for (int i = 0; i < topicNames.length; i++) {
          String topicName = topicNames[i];
          topics[i] = WmJMSFactory.getTopic(topicName);
        }
      }
    } catch (BrokerException be) {
      throw new JMSSubsystemException(be);
    } catch (JMSException je) {
      throw new JMSSubsystemException(je);
    } finally {
      if (adminClient != null) {
        try {
          adminClient.destroy();
        } catch (BrokerException be) {
          JournalLogger.logError(999, 134,
              "Error closing admin client: " + be);
        }
      }
    }
    return topics;
  }

  protected String[][] listDestinations(Connection conn) throws JMSSubsystemException {
    String[][] returnVal = null;
    String[] queueArr = null;
    String[] topicArr = null;

    if (conn instanceof WmConnectionImpl) {
      List<String> topicLst = null;
      List<String> queueLst = null;
      WmJMSAdmin admin = null;
      WmJMSAdmin adminForQueue = null;
      try {
        // Get admin with client group
        admin = getAdminWithClientGroup((WmConnectionImpl) conn);

        // Get admin with admin group
        adminForQueue = getAdminWithAdminGroup((WmConnectionImpl) conn);

        // Get topics that the client group has receive permissions for
        String[] accessibleDestinations = admin
            .getReceivePermissions(((WmConnectionFactory) ((WmConnectionImpl) conn)
                .getFactory()).getClientGroup());
        // Get all event types
        String[] possibleTopics = admin.getEventTypes();
        for (String possibleTopic : possibleTopics) {
          // A topic is listed only when the client group may receive it and the admin reports that
          // it exists.
          if (checkExists(accessibleDestinations, possibleTopic)
              && admin.topicExists(possibleTopic)) {
            if (topicLst == null) {
              topicLst = new ArrayList<String>();
            }
            topicLst.add(possibleTopic);
          }
        }

        // Get all the clients under the client group
        String[] possibleQueues = adminForQueue
            .getClients(((WmConnectionFactory) ((WmConnectionImpl) conn)
                .getFactory()).getClientGroup(), null);
        // Get all the consumers
        for (String possibleQueue : possibleQueues) {
          try {
            if (adminForQueue.queueExists(possibleQueue)) {
              if (queueLst == null) {
                queueLst = new ArrayList<String>();
              }
              queueLst.add(possibleQueue);
            }
          } catch (WmJMSAdminException wmae) {
            // Some clients under the group fail the queue check with an
            // InvalidDestinationException, e.g. durable subscribers.
            // Any other error is rethrown.

            if (!(wmae.getLinkedException() instanceof InvalidDestinationException)) {
              throw wmae;
            }
          }
        }

        // If there are topics or queues found, then use these for the return
        // value
        if (queueLst != null) {
          queueArr = queueLst.toArray(new String[queueLst.size()]);
        }
        if (topicLst != null) {
          topicArr = topicLst.toArray(new String[topicLst.size()]);
        }
      } catch (WmJMSAdminException e) {
        throw new JMSSubsystemException(e);

      } catch (Exception e) {
        throw new JMSSubsystemException(e);

      } finally {
        try {
          if (admin != null) {
            admin.close();
          }
        } catch (WmJMSAdminException ae) {
          JournalLogger.logError(999, 134,
              "Unable to close the admin client: " + ae);
        }
        try {
          if (adminForQueue != null) {
            adminForQueue.close();
          }
        } catch (WmJMSAdminException ae) {
          JournalLogger.logError(999, 134,
              "Unable to close the admin client: " + ae);
        }
      }

      // If there are any topics or queues found return the results
      if (topicArr != null || queueArr != null) {
        returnVal = new String[2][];
        returnVal[0] = queueArr;
        returnVal[1] = topicArr;
      }

    } else {
      throw new JMSSubsystemException(
          JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _alias.getName());
    }
    return returnVal;
  }

  protected WmQueue createQueue(Connection conn, String queueName,
      boolean sharedState, boolean sharedStateOrdering,
      boolean priorityOrdering) throws JMSSubsystemException {

    WmQueue returnQueue = null;

    if (conn instanceof WmConnectionImpl) {
      WmJMSAdmin admin = null;
      try {
        // Create admin with admin group
        admin = getAdminWithAdminGroup((WmConnectionImpl) conn);

        String clientGroup = ((WmConnectionFactory) ((WmConnectionImpl) conn)
                .getFactory()).getClientGroup();
        int sharedStateOrderingInd = sharedStateOrdering ? 1 : 0;
        admin.createQueue(queueName, clientGroup, "JMS##Queue",
            sharedState, sharedStateOrderingInd, priorityOrdering);

        returnQueue = WmJMSFactory.getQueue(queueName);
        returnQueue.setPriorityOrdering(priorityOrdering);
        returnQueue.setSharedState(sharedState);
        returnQueue.setSharedStateOrdering(sharedStateOrderingInd);

      } catch (WmJMSAdminException e) {
        throw new JMSSubsystemException(e);
      } catch (JMSException je) {
        throw new JMSSubsystemException(je);
      } finally {
        try {
          if (admin != null) {
            admin.close();
          }
        } catch (WmJMSAdminException ae) {
          JournalLogger.logError(999, 134,
              "Unable to close the admin client: " + ae);
        }
      }

    } else {
      throw new JMSSubsystemException(
          JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { queueName,
              _alias.getName() });
    }
    return returnQueue;

  }

  protected WmTopic createTopic(Connection conn, String topicName)
      throws JMSSubsystemException {
    WmTopic returnTopic = null;
    if (conn instanceof WmConnectionImpl) {
      WmJMSAdmin admin = null;
      try {
        // Create admin with admin group
        admin = getAdminWithAdminGroup((WmConnectionImpl) conn);

        admin.createTopic(topicName);
        // When we create a topic, we add the receive and send permissions to
        // the
        // given client group.

        // Get the client group
        String clientGroup = ((WmConnectionFactory) ((WmConnectionImpl) conn)
                .getFactory()).getClientGroup();

        // Get the current permissions
        String[] recievePermissions = admin.getReceivePermissions(clientGroup);
        String[] sendPermissions = admin.getSendPermissions(clientGroup);

        // Add the new topic to the permissions list
        String[] newReceivePermissions = addOne(recievePermissions, topicName);
        String[] newSendPermissions = addOne(sendPermissions, topicName);

        // Set the new permissions on the client group
        admin.setReceivePermissions(clientGroup, newReceivePermissions);
        admin.setSendPermissions(clientGroup, newSendPermissions);

        // Create new WmTopic object and return it
        returnTopic = WmJMSFactory.getTopic(topicName);

      } catch (WmJMSAdminException e) {
        throw new JMSSubsystemException(e);
      } catch (JMSException je) {
        throw new JMSSubsystemException(je);
      } finally {
        try {
          if (admin != null) {
            admin.close();
          }
        } catch (WmJMSAdminException ae) {
          JournalLogger.logError(999, 134,
              "Unable to close the admin client: " + ae);
        }
      }
    } else {
      throw new JMSSubsystemException(
          JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[] { topicName,
              _alias.getName() });
    }
    return returnTopic;
  }

  protected String[] listDurableSubscribers(Connection conn, String topicName)
      throws JMSSubsystemException {

    String[] durableSubscribers = null;

    if (conn instanceof WmConnectionImpl) {
      List<String> durableSubscriberLst = null;
      WmJMSAdmin admin = null;
      try {
        // Get admin with admin group
        admin = getAdminWithAdminGroup((WmConnectionImpl) conn);

        // Verify that the topic exists
        if (!admin.topicExists(topicName)) {
          throw new JMSSubsystemException(JMSBundle.TOPIC_DOES_NOT_EXIST,
              topicName);
        }
        // Get all the clients under the client group for this topic
        String[] allClients = admin
            .getClients(((WmConnectionFactory) ((WmConnectionImpl) conn)
                .getFactory()).getClientGroup(), topicName);
        // Get all the durable subscribers for this client group.
        for (String possibleClient : allClients) {
          boolean isDurableSubscriber = false;

          // Get the index of the '##'
          int doubleHashIndex = possibleClient.indexOf("##");
          String durableSubscriberClientId = null;
          String durableSubscriberName = null;
          if (doubleHashIndex != -1) {
            // Get the durable subscriber client id
            durableSubscriberClientId = possibleClient.substring(0,
                doubleHashIndex);

            // Make sure the durable subscriber client ID matches the JMS client
            // id
            if (durableSubscriberClientId.equals(conn.getClientID())) {

              // Get the durable subscriber name
              durableSubscriberName = possibleClient
                  .substring(doubleHashIndex + 2);

              // Determine whether it is a durable subscriber that we are
              // checking
              isDurableSubscriber = admin.durableSubscriberExists(
                  durableSubscriberClientId, durableSubscriberName);

              if (isDurableSubscriber) {
                if (durableSubscriberLst == null) {
                  durableSubscriberLst = new ArrayList<String>();
                }
                durableSubscriberLst.add(durableSubscriberName);
              }
            }
          }
        }
        if (durableSubscriberLst != null) {
          durableSubscribers = durableSubscriberLst
              .toArray(new String[durableSubscriberLst.size()]);
        }
      } catch (WmJMSAdminException e) {
        throw new JMSSubsystemException(e);
      } catch (JMSException je) {
        throw new JMSSubsystemException(je);
      } finally {
        try {
          if (admin != null) {
            admin.close();
          }
        } catch (WmJMSAdminException ae) {
          JournalLogger.logError(999, 134,
              "Unable to close the admin client: " + ae);
        }
      }

    } else {
      throw new JMSSubsystemException(
          "Unsupported action list destinations on "
              + _alias._name);
    }
    return durableSubscribers;

  }

  protected void deleteQueue(Connection conn, String queueName)
      throws JMSSubsystemException {

    if (conn instanceof WmConnectionImpl) {
      WmJMSAdmin admin = null;
      String[] recievePermissions = null;
      String[] sendPermissions = null;
      boolean queueDestroyed = false;
      String clientGroup = null;

      try {
        // Create admin with admin group
        admin = getAdminWithAdminGroup((WmConnectionImpl) conn);

        // Get the client group and the current permissions
        clientGroup = ((WmConnectionFactory) ((WmConnectionImpl) conn)
                .getFactory()).getClientGroup();
        recievePermissions = admin.getReceivePermissions(clientGroup);
        sendPermissions = admin.getSendPermissions(clientGroup);

        // delete the queue name from the permissions list
        String[] newReceivePermissions = deleteOne(recievePermissions, queueName);
        String[] newSendPermissions = deleteOne(sendPermissions, queueName);

        // Set the new permissions
        admin.setReceivePermissions(clientGroup, newReceivePermissions);
        admin.setSendPermissions(clientGroup, newSendPermissions);

        // The queue is destroyed only after both permission lists are updated; a failure here
        // triggers the restore in the finally block.
        admin.destroyQueue(queueName);

        queueDestroyed = true;
      } catch (WmJMSAdminException e) {
        throw new JMSSubsystemException(e);
      } catch (JMSException je) {
        throw new JMSSubsystemException(je);
      } finally {
        // Permissions are changed before the destroy call, so any failure after they are read puts
        // the saved arrays back. Nothing is restored when the client group or the saved arrays
        // were never read.
        try {
          // Restore the original permissions if the queue was not destroyed
          if (!queueDestroyed) {
            // If getAdminWithAdminGroup failed, clientGroup is still null here, so this branch
            // never reaches the null admin.
            if (clientGroup != null && recievePermissions != null) {
              admin.setReceivePermissions(clientGroup, recievePermissions);
            }
            if (clientGroup != null && sendPermissions != null) {
              admin.setSendPermissions(clientGroup, sendPermissions);
            }
          }
          if (admin != null) {
            admin.close();
          }
        } catch (WmJMSAdminException ae) {
          JournalLogger.logError(999, 134,
              "Unable to close the admin client: " + ae);
        }
      }
    } else {
      throw new JMSSubsystemException(
          JMSBundle.UNSUPPORTED_ACTION_DELETE_QUEUE, new String[] { queueName,
              _alias.getName() });
    }
  }

  protected void deleteTopic(Connection conn, String topicName)
      throws JMSSubsystemException {
    if (conn instanceof WmConnectionImpl) {
      WmJMSAdmin admin = null;
      String[] recievePermissions = null;
      String[] sendPermissions = null;
      boolean topicDestroyed = false;
      String clientGroup = null;

      try {

        // Create admin with admin group
        admin = getAdminWithAdminGroup((WmConnectionImpl) conn);

        // Get the client group and the current permissions
        clientGroup = ((WmConnectionFactory) ((WmConnectionImpl) conn)
                .getFactory()).getClientGroup();
        recievePermissions = admin.getReceivePermissions(clientGroup);
        sendPermissions = admin.getSendPermissions(clientGroup);

        // Remove the topic from the permissions list
        String[] newReceivePermissions = deleteOne(recievePermissions, topicName);
        String[] newSendPermissions = deleteOne(sendPermissions, topicName);

        // Set the new permissions
        admin.setReceivePermissions(clientGroup, newReceivePermissions);
        admin.setSendPermissions(clientGroup, newSendPermissions);

        admin.destroyTopic(topicName);

        topicDestroyed = true;

      } catch (WmJMSAdminException e) {
        throw new JMSSubsystemException(e);
      } catch (JMSException je) {
        throw new JMSSubsystemException(je);
      } finally {
        // Same rollback as in deleteQueue: the permissions read at the start are written back
        // unless destroyTopic succeeded.
        try {
          // Restore the original permissions if the topic was not destroyed
          if (!topicDestroyed) {
            if (clientGroup != null && recievePermissions != null) {
              admin.setReceivePermissions(clientGroup, recievePermissions);
            }
            if (clientGroup != null && sendPermissions != null) {
              admin.setSendPermissions(clientGroup, sendPermissions);
            }
          }
          if (admin != null) {
            admin.close();
          }
        } catch (WmJMSAdminException ae) {
          JournalLogger.logError(999, 134,
              "Unable to close the admin client: " + ae);
        }
      }
    } else {
      throw new JMSSubsystemException(
          JMSBundle.UNSUPPORTED_ACTION_DELETE_TOPIC, new String[] {
              topicName, _alias.getName() });
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Private Methods
  ///////////////////////////////////////////////////////////////////////////////

  private String[] listClients(BrokerAdminClient adminClient,
                               String clientGroup,
                               String clientType)
    throws BrokerException
  {
    String[] clientIds = adminClient.getClientIdsByClientGroup(clientGroup);

    ArrayList<String> queues = new ArrayList<String>(clientIds.length);

    for (int i = 0; i < clientIds.length; ++i) {
      // The connection's own temporary queue is left out of the listing. tempQueueName can be
      // null, and then no entry is skipped here.
      if (clientIds[i].equals(tempQueueName)) {  // temp queue
        continue;
      }
      
      if (!matchClientType(adminClient, clientIds[i], clientType)) continue;
      else queues.add(clientIds[i]);
    }

    // The result is null, not an empty array, when nothing matches; callers check for null.
    if (queues.size() > 0) {
      String[] result = new String[queues.size()];
      for (int i = 0; i < result.length; ++i) result[i] = (String) queues.get(i);
      return result;
    }

    return null;
  }

  public static String[] listTopics(BrokerAdminClient adminClient) throws BrokerException
  {
    
    BrokerAdminTypeDef[] typeDefs = adminClient.getEventAdminTypeDefs(null);
            
    if ((typeDefs == null) || (typeDefs.length == 0)) {
      return null;
    }
            
    ArrayList<String> topicNames = new ArrayList<String>(typeDefs.length);
            
    for (int i = 0; i < typeDefs.length; ++i) {
      BrokerAdminTypeDef td = typeDefs[i];
            
      //
      // skip type definitions with validation type 1
      //
            
      if (td.getValidationType() == 1) {
        continue;
      }
            
      String typeName = td.getTypeName();
      //
      // ignore queues and temporary destinations
      //
            
      if (typeName.startsWith("JMS::Queues::") || typeName.equals("JMS::Temporary::Queue") || typeName.equals("JMS::Temporary::Topic")) {
        continue;
      }
            
      topicNames.add(typeName);
    }
            
    if (topicNames.size() > 0) {
      String[] result = new String[topicNames.size()];
      for (int i = 0; i < result.length; ++i)
                result[i] = (String) topicNames.get(i);
      return result;
    }
            
    return null;
  }

  private boolean matchClientType(BrokerAdminClient adminClient, String clientName, String clientType)
          throws BrokerException
  {
    BrokerEvent infoset = adminClient.getClientInfosetById(clientName);
    if (infoset == null) return false;

    String infosetName = infoset.getTypeName();
    // Only clients whose infoset type is "JMS" can match; any other type, or a missing infoset, is
    // rejected.
    if ((infosetName == null) || (!infosetName.equals("JMS")))
      return false;

    try {
      String ct = infoset
          .getUCStringField("Properties.ClientType");

      if (ct.equals(clientType)) return true;
      else return false;
      
    } catch (BrokerFieldNotFoundException exc) {
        return false;
    }
  }

}
