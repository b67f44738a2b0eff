package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Direct API to the JMS Provider to produce messages. The connection factory and destinations
 * are looked up through JNDI (javax.naming) using the properties supplied by the caller.
 */
public class DirectProducerJNDIImpl implements DirectProducer {
	private Connection _connection = null;
	private Session _session = null;
	private MessageProducer _producer = null;
	private Context _jndiContext = null;
	final String[] JMS_PROVIDER_RESERVED_PROPERTIES = new String[] {
		"JMSXUserID",
		"JMSXAppID",
		"JMSXDeliveryCount",
		"JMSXProducerTXID",
		"JMSXConsumerTXID",
		"JMSXRcvTimestamp",
		"JMSXState"
	};
	
	/**
	 * Constructor which requires the name of the destination the producer will try to
	 * send messages to, and all parameters required to create an initial context.
	 * 
	 * @param destinationName name of the destination the producer will try to send messages to
	 * @param jndiProperties properties needed to setup the connection to JNDI
	 * @param connectionFactoryName the name of the connectionFactory to use to create a connection
	 * @throws JMSSubsystemException on any Exception during provisioning of the producer
	 */
	public DirectProducerJNDIImpl(String destinationName, Properties jndiProperties, String connectionFactoryName) throws JMSSubsystemException {
		// Each required argument is checked in order, and the first one that is missing or empty
		// is the one reported.
		if (jndiProperties == null || jndiProperties.size() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "jndiProperties");
		} else if (connectionFactoryName == null || connectionFactoryName.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionFactoryName");
		} else if (destinationName == null || destinationName.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
		}
		
		/**
		 * Create JNDI client (InitialContext) capable of resolving remote resources
		 */
		try {
			_jndiContext = new InitialContext(jndiProperties);
		} catch (NamingException ne) {
			throw new JMSSubsystemException(JMSBundle.UNABLE_TO_CREATE_JNDI_CONTEXT, ne.toString());
		}
		/**
		 * Retrieve the connection Factory from JNDI
		 */
		ConnectionFactory connectionFactory;
		try {
			Object o = _jndiContext.lookup(connectionFactoryName);
			// The lookup can return an object of another type. That case is reported separately
			// from a NamingException.
			if (o == null || !(o instanceof ConnectionFactory)) {
				throw new JMSSubsystemException(JMSBundle.UNABLE_TO_DIRECTLY_RETRIEVE_CF, connectionFactoryName);
			}
			connectionFactory = (ConnectionFactory) o;
		} catch (NamingException ne) {
			throw new JMSSubsystemException(JMSBundle.UNABLE_TO_DIRECTLY_RETRIEVE_CF_EX, new Object[]{connectionFactoryName, ne});
		}
		/**
		 * Create the Connection, Session and Message Producer
		 */
		try {
			_connection = connectionFactory.createConnection();
			// The session is non-transacted with AUTO_ACKNOWLEDGE, so each send takes effect
			// immediately and no commit is needed.
			_session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			_producer = _session.createProducer(lookupDestination(destinationName));
		} catch (JMSSubsystemException jsse) {
			this.close();
			throw jsse;
		} catch (JMSException jmse) {
			// A producer that is only partly built is closed here, so the connection does not
			// leak. close() skips any member that is still null.
			this.close();
			throw new JMSSubsystemException(JMSBundle.UNABLE_TO_CREATE_PRODUCER, JMSUtil.jmsExceptionToString(jmse));
		}
	}
	/**
	 * @return a JMS BytesMessage object that can be modified before being put in an IDataMessage and sent.
	 * 
	 *	@throws JMSSubsystemException if an error occurs while providing the message
	 */
	public BytesMessage createBytesMessage() throws JMSSubsystemException {
		try {
			return this._session.createBytesMessage();
		} catch (JMSException e) {
			throw new JMSSubsystemException(e);
		}
	}
	/**
	 * @return a JMS TextMessage object that can be modified before being put in an IDataMessage and sent.
	 * 
	 * @throws JMSSubsystemException if an error occurs while providing the message
	 */
	public TextMessage createTextMessage() throws JMSSubsystemException {
		try {
			return this._session.createTextMessage();
		} catch (JMSException e) {
			throw new JMSSubsystemException(e);
		}
	}
	/**
	 * Sends an IDataMessage to the destination set earlier.
	 * 
	 * @param idataMessage the IDataMessage to send
	 * 
	 *	@throws JMSSubsystemException if the send fails for any reason
	 */
	@Override
	public void send(IDataMessage idataMessage) throws JMSSubsystemException {
		send(idataMessage, null);
	}
	/**
	 * Create a JMS Message from the given IDataMessage, and send it to the producer's destination.
	 * 
	 * @param idataMessage IDataMessage to be sent to destination
	 * @param replyToDestination if not null, the JMSReplyTo field of the created Message is set to it;
	 * a replyTo or JMSReplyTo Destination in the message header still takes precedence.
	 * @return the created message that was sent
	 * 
	 *	@throws JMSSubsystemException if the send fails for any reason
	 */
	private Message send(IDataMessage idataMessage, Destination replyToDestination) throws JMSSubsystemException {
		try {
			Message message = createMessage(idataMessage);
			setProperties(message, idataMessage.getProperties());
			if (replyToDestination != null ) {
				message.setJMSReplyTo(replyToDestination);
			}
			int priority = 4;
			long timeToLive = 0;
			int deliveryMode = DeliveryMode.PERSISTENT;
			
			if (idataMessage.getHeader() != null) {
				// get the JMS Java "Standard Header Fields"
				IDataCursor ic = idataMessage.getHeader().getCursor();
				// override the default priority if one is provided
				if (ic.first("priority")) {
					try {
						int i = Integer.parseInt(ic.getValue().toString());
						// JMS priorities run from 0 to 9. Values outside that range, or values
						// that fail to parse, keep the default of 4.
						if (i >= 0 && i <= 9) {
							priority = i;
						}
					} catch (Exception e) {
						//ignore
					}
				}
				// override the default timeToLive (in milliseconds) if one is provided
				if (ic.first("timeToLive")) {
					try {
						long l = Long.parseLong(ic.getValue().toString());
						// Zero and negative values are ignored, so the timeToLive stays at 0,
						// which means the message never expires.
						if (l > 0 ) {
							timeToLive = l;
						}
					} catch (Exception e) {
						//ignore
					}
				}
				// provide the desired delivery mode if one is provided (defaults to persistent)
				if (ic.first("deliveryMode")) {
					Object o = ic.getValue();
					if (o != null && o instanceof java.lang.String) {
						String s = (String) o;
						// Only a String value is checked. Both "1" (the value of NON_PERSISTENT)
						// and the name "NON_PERSISTENT" switch the mode. Any other value keeps the
						// mode PERSISTENT.
						if (s.equals(String.valueOf(DeliveryMode.NON_PERSISTENT)) 
							|| s.equals("NON_PERSISTENT")) {
							deliveryMode = DeliveryMode.NON_PERSISTENT;
						}
					}
				}
				// set the JMSCorrelationID of the message
				if (ic.first("correlationID")) {
					Object o = ic.getValue();
					if (o != null) {
						message.setJMSCorrelationID(o.toString());
					}
				} else if (ic.first("JMSCorrelationID")) {
					Object o = ic.getValue();
					if (o != null) {
						message.setJMSCorrelationID(o.toString());
					}
				}
				// override the message's ReplyTo destination property
				if (ic.first("replyTo")) {
					Object o = ic.getValue();
					// A header reply destination replaces the replyToDestination set earlier.
					// Values that are not Destination objects, such as names, are ignored.
					if (o != null && o instanceof Destination) {
						message.setJMSReplyTo((Destination) o);
					}
				} else if (ic.first("JMSReplyTo")) {
					Object o = ic.getValue();
					if (o != null && o instanceof Destination) {
						message.setJMSReplyTo((Destination) o);
					}
				}
				// set the JMSType header field
				if (ic.first("JMSType")) {
					Object o = ic.getValue();
					if (o != null) {
						message.setJMSType(o.toString());
					}
				}
			}
			// The fallback values are priority 4, no expiry (timeToLive 0) and PERSISTENT. A
			// header value can only override them when it parses and is in range; otherwise it is
			// dropped silently.
			this._producer.send(message, deliveryMode, priority, timeToLive);
			// update header with send info (MessageID, Timestamp, Expiration, etc.)
			if (message != null) {
				idataMessage.setHeader(updateHeader(message));
			}
			return message;
		} catch (Exception jmse) {
			throw new JMSSubsystemException(jmse);
		}
	}
	/**
	 * Sends the Message to the destination, and waits on the replyToDestination the given waitTime for a reply
	 * whose JMSCorrelationID equals the JMSMessageID of the sent message.
	 * 
	 * @param replyToDestinationName the name of the reply destination to receive the message. 
	 * If null or empty, a Session.createTemporaryQueue() Destination will be used instead.
	 * @param replyToDestinationType not used
	 * @param idataMessage message to be sent to destination
	 * @param waitTime if negative, no wait/receive will be performed after the send; otherwise 
	 * a wait on the replyToDestination will be performed on the reply for waitTime milliseconds (0 is treated as 1)
	 * @return the reply message, or null if none was received
	 * @throws JMSSubsystemException if the send fails for any reason
	 */
	@Override
	public Message sendAndWait(String replyToDestinationName, int replyToDestinationType,
			IDataMessage idataMessage, long waitTime) throws JMSSubsystemException {
		
		Destination replyToDestination;
		if (replyToDestinationName != null && replyToDestinationName.length() > 0 ) {
			replyToDestination = lookupDestination(replyToDestinationName);
		} else {
			try {
				// The temporary queue lives only as long as the connection. It is never deleted on
				// its own, so it remains until close().
				replyToDestination = this._session.createTemporaryQueue();
			} catch (JMSException jmse) {
				throw new JMSSubsystemException(jmse);
			}
		}
		
		// The send goes out before the consumer is created. The reply destination is a queue or a
		// named destination, so a reply arriving before the consumer exists is still there when
		// the consumer reads it.
		Message message = send(idataMessage, replyToDestination);
		Message replyMessage = null;
		if (waitTime > -1) {
			MessageConsumer messageConsumer = null;
			try {
				// The connection has to be started before receive can deliver anything. The
				// constructor never starts it, so a send-only producer never calls start.
				_connection.start();
				String correlationID = message.getJMSMessageID();
				// The reply is matched by selector on JMSCorrelationID equal to the sent
				// JMSMessageID. The ID is taken after send, because the provider assigns it during
				// send. For example, an ID of "ID:42" gives the selector JMSCorrelationID =
				// 'ID:42'.
				String messageSelector = "JMSCorrelationID = '" + correlationID + "'";
				messageConsumer = this._session.createConsumer(replyToDestination, messageSelector);
				// A timeout of 0 in receive(long) would block forever, so 0 is turned into 1 ms. A
				// negative waitTime has already skipped the receive entirely.
				waitTime = waitTime == 0 ? 1 : waitTime;
				replyMessage = messageConsumer.receive(waitTime);
			} catch (JMSException jmse) {
				throw new JMSSubsystemException(jmse);
			} finally {
				if (messageConsumer != null) {
					try {
						messageConsumer.close();
					} catch (JMSException ignore) {
						//left empty
					}
				}
			}
		}
		return replyMessage;
	}
	/**
	 * Get the JMS Message object to put the data from the given IDataMessage into.
	 * 
	 * @param idataMessage from which to pull the data to put in to the Message
	 * @return the JMS Message object that is to be returned
	 * 
	 * @throws Exception if an error occurs while creating the Message
	 */
	private Message createMessage(IDataMessage idataMessage) throws Exception{
		MessageCoder coder = new DefaultMessageCoder();
		return coder.toMessage(idataMessage.getBody(), idataMessage.getProperties(), this._session);
	}
	/** 
	 * Releases the producer, session and connection. Any JMSExceptions thrown
	 * during the closing are ignored.
	 */
	@Override
	public void close() throws JMSSubsystemException {
		// Resources are closed in reverse creation order: producer, then session, then connection.
		// A failure at one step does not stop the later ones.
		if (_producer != null) { 
			try {
				_producer.close(); 
			} catch (JMSException je) { 
				// left empty
			}
		}
		if (_session != null) { 
			try {
				_session.close();
			} catch (JMSException je) {
				// left empty
			}
		}
		if (_connection != null) {
			try {
				_connection.close();
			} catch (JMSException je) {
				// left empty
			}
		}
	}
	/**
	 * Looks up a Destination by name in the JNDI context.
	 * 
	 * @param destinationName the name of the destination to look up
	 * @return a JMS destination object using the provider instantiated earlier
	 * 
	 */
	private Destination lookupDestination(String destinationName) throws JMSSubsystemException {
		try {
			Object o = _jndiContext.lookup(destinationName);
			if (o == null || !(o instanceof Destination)) {
				throw new JMSSubsystemException(JMSBundle.UNABLE_TO_DIRECTLY_RETRIEVE_DEST, destinationName);
			}
			return (Destination)o;
		} catch (NamingException ne) {
			throw new JMSSubsystemException(JMSBundle.UNABLE_TO_DIRECTLY_RETRIEVE_DEST_EX, new Object[]{destinationName, ne});
		}
	}
	/**
	 * Set JMS message-level properties from an IData Document. 
	 * 
	 * valid property value types for message properties.
	 * boolean, byte, short, int, long, float, double, or java.lang.String
	 * 
	 * @param msg the Message object to which properties should be added
	 * @param properties the IData Document used to retrieve the properties.
	 */
	private void setProperties(Message msg, IData properties) throws JMSException, JMSSubsystemException {
		// A null properties document is not handled here and would fail. Empty keys and JMSX keys
		// reserved for the provider are skipped.
		IDataCursor ic = properties.getCursor();      
		while (ic.hasMoreData()) {
			ic.next();
			String propertyName = ic.getKey();
			Object propertyValue = ic.getValue();
			if (propertyName != null && 
				propertyName.length() > 0 && 
				!isJMSReservedProperty(propertyName)) {
				if (propertyValue instanceof java.lang.String) {
					msg.setStringProperty(propertyName, (String) propertyValue);
				} else if (propertyValue instanceof java.lang.Integer) {
					msg.setIntProperty(propertyName, (Integer) propertyValue);
				} else if (propertyValue instanceof java.lang.Boolean) {
					msg.setBooleanProperty(propertyName, (Boolean) propertyValue);
				} else if (propertyValue instanceof java.lang.Byte) {
					msg.setByteProperty(propertyName, (Byte) propertyValue);
				} else if (propertyValue instanceof java.lang.Double) {
					msg.setDoubleProperty(propertyName, (Double) propertyValue);
				} else if (propertyValue instanceof java.lang.Float) {
					msg.setFloatProperty(propertyName, (Float) propertyValue);
				} else if (propertyValue instanceof java.lang.Long) {
					msg.setLongProperty(propertyName, (Long) propertyValue);
				} else if (propertyValue instanceof java.lang.Short) {
					msg.setShortProperty(propertyName, (Short) propertyValue);
				} else {
					// Any other type is handed to setObjectProperty. That call rejects types
					// outside the JMS primitive wrappers and String, and the resulting error fails
					// the whole send.
					msg.setObjectProperty(propertyName, propertyValue);
				}
			}
		}
		ic.destroy();
	}
	/**
	 * Is the property given reserved by the JMS provider/spec?
	 * 
	 * @param propertyName to check in reserved list
	 * @return true if the property is reserved, false otherwise
	 */
	private boolean isJMSReservedProperty(String propertyName) {
		boolean reserved = false;
		for (int i = 0; i < JMS_PROVIDER_RESERVED_PROPERTIES.length; i++) {
			if (propertyName != null && propertyName.equals(JMS_PROVIDER_RESERVED_PROPERTIES[i])) {
				reserved = true;
				break;
			}
		}
		return reserved;
	}
	/**
	 * Builds a header Document from the JMS "Standard Header Fields" of the given message.
	 * 
	 * @param message the Message object containing the header information to copy from
	 * @return A header IData Document populated with the information from the message
	 */
	private IData updateHeader(Message message) {
		// get the JMS Java "Standard Header Fields"
		IData newHeader = IDataFactory.create();
		IDataCursor newHeaderCr = newHeader.getCursor();
		try {
			// copy required fields
			IDataUtil.put(newHeaderCr, "JMSCorrelationID", message.getJMSCorrelationID());
			IDataUtil.put(newHeaderCr, "JMSDeliveryMode", Integer.valueOf(message.getJMSDeliveryMode()));
			// destinations are stored as their string form
			IDataUtil.put(newHeaderCr, "JMSDestination", String.valueOf(message.getJMSDestination()));
			IDataUtil.put(newHeaderCr, "JMSExpiration", Long.valueOf(message.getJMSExpiration()));
			IDataUtil.put(newHeaderCr, "JMSMessageID", message.getJMSMessageID());
			IDataUtil.put(newHeaderCr, "JMSPriority", Integer.valueOf(message.getJMSPriority()));
			// A null reply destination stays null rather than becoming the string "null". This
			// differs from JMSDestination above, which always becomes a string.
			IDataUtil.put(newHeaderCr, "JMSReplyTo", (message.getJMSReplyTo() == null ? null : String.valueOf(message.getJMSReplyTo())));
			IDataUtil.put(newHeaderCr, "JMSTimestamp", Long.valueOf(message.getJMSTimestamp()));
			IDataUtil.put(newHeaderCr, "JMSType", message.getJMSType());
		} catch (JMSException toIgnore) {
			// ignore
		}
		newHeaderCr.destroy();
		return newHeader;
	}
}
