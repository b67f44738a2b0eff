package com.wm.app.b2b.server.jms.producer;

import com.pcbsys.nirvana.nJMS.MessageProducerImpl;
import com.talrero.jms.WmMessageProducer;
import com.talrero.jms.impl.WmMessageImpl;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.ErrorResolver;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationsUtil;
import com.wm.util.text.UUID;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

//************************************************************************
/**
 * Wraps a JMS message producer and its session for sending messages
 * through a JMS connection alias.
 */
class Producer {

    ConnectionAlias _alias;
    Session _session;
    MessageProducer _sender;
    MessageCoder _coder;
    ErrorResolver _er;


    // Definition of the origins of Producer instances 
    public static enum ORIGIN {UNDEFINED, CSQ};

    // Origin of the producer.
    private ORIGIN _origin = null;

    // The logger that logs message send operations.
    private MessagingLogger _messagingLogger;

    // The destination the producer was created for
    private Destination _destination;


    // The properties reserved by JMS Providers
    // which should be not be set by users
    // and should be silently ignored (without error)
    // on set operations.
    final String[] JMS_PROVIDER_RESERVED_PROPERTIES = {"JMSXUserID",  
                                                       "JMSXAppID", 
                                                       "JMSXDeliveryCount", 
                                                       "JMSXProducerTXID",  
                                                       "JMSXConsumerTXID",  
                                                       "JMSXRcvTimestamp", 
                                                       "JMSXState"};


    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------

    Producer(ConnectionAlias alias, Destination destination, Session session)
    throws JMSSubsystemException, ResourceUnavailableException {
        this(alias, destination, session, null);
    }

    Producer(ConnectionAlias alias, Destination destination, Session session, MessageProducer sender)
    throws JMSSubsystemException, ResourceUnavailableException  {
        if (session == null)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "session");

        _messagingLogger = new MessagingLogger(alias, MessagingLogger.Type.JMS_PRODUCER);

        try {    
            _alias = alias;
            _session = session;
            _destination = destination;
            // A caller-supplied producer is used as is. Otherwise a new one is created on the
            // session for the given destination.
            if (sender == null)
                _sender = session.createProducer(destination);
            else
                _sender = sender;

            // Create the default message coder
    	    _coder = new DefaultMessageCoder();
    	    _er = alias.getErrorResolver();

        } catch (javax.jms.InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (javax.jms.JMSSecurityException se) {
            throw new JMSSubsystemException(se);
        } catch (javax.jms.IllegalStateException ise) {
            throw new ResourceUnavailableException(ise);
        } catch (javax.jms.JMSException jmse) {
            // _er is assigned only after createProducer. A JMSException from createProducer
            // therefore arrives here with _er null and becomes a ResourceUnavailableException.
            if (_er != null && _er.isFatal(jmse))
                throw new JMSSubsystemException(jmse);
            else
                throw new ResourceUnavailableException(jmse);
        }
    }

    Producer(ConnectionAlias alias, Session session) 
        throws JMSSubsystemException, ResourceUnavailableException  {
        this(alias, session, ORIGIN.UNDEFINED);
    }
    
    Producer(ConnectionAlias alias, Session session, ORIGIN origin) 
        throws JMSSubsystemException, ResourceUnavailableException  {
        // The delegated constructor passes a null destination, so this producer is not bound to a
        // destination. Each send through it must pass one, because a JMS producer without a
        // destination cannot send without one.
        this(alias,  null, session);
        // The origin is set only after the delegated constructor succeeds. The other constructors
        // leave it null, except the two-argument one, which passes UNDEFINED.
        _origin = origin;
    }


    //-----------------------------------------------------------------------
    // General Methods
    //-----------------------------------------------------------------------

    /**
     * Sends a message given as IData with optional <code>header</code>,
     * <code>properties</code> and <code>body</code> entries.
     * <code>destination</code> should be <code>null</code> to send to the
     * producer's own destination.
     */   
    Message send( IData message, Destination destination) 
        throws JMSSubsystemException,  ResourceUnavailableException {

        // Breakdown message
        IData header = null;
        IData properties = null;
        IData body = null;

        if (message != null) {
            // Missing header, properties or body entries stay null, and each null part is simply
            // skipped later.
            IDataCursor ic = message.getCursor();
            header = IDataUtil.getIData(ic, "header");
            properties = IDataUtil.getIData(ic, "properties");
            body = IDataUtil.getIData(ic, "body");
            ic.destroy();
        }

        // Send
        return send(header, properties, body, destination);
    }

    /**
     * Send JMS message. 
     * The first parameter, <code>header</code> is optional and may supply
     * non-default headers (priority, timeToLive, deliveryMode, correlationID,
     * replyTo, JMSType, JMSMessageIDHint, JMSMessageID).
     * <p>Properties whose names are reserved by the JMS provider are
     * silently ignored.</p>
     * <p>On an OutOfMemoryError the send is retried after a pause.</p>
     */   
    Message send(IData header, IData properties, IData body, Destination destination) 
        throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException {
        Message message = null;
        try {
        	message = sendMessage(header,properties,body,destination);
        	return message;
        } catch(OutOfMemoryError oom) {
            JournalLogger.logDebug(31, 134);
            int oomRetryCount = 0;
            // This retries after an OutOfMemoryError: the first attempt plus up to three retries,
            // each after a 3-second pause. The third failed retry throws, since the count is 2 by
            // then, so the caller waits about 9 seconds in total. An interrupt during the pause is
            // swallowed and the loop continues.
            do {
                try {Thread.sleep(3000);} catch (InterruptedException e) {}; // sleep 3 seconds
                try {
                	message = sendMessage(header,properties,body,destination);
                	return message;
                } catch(OutOfMemoryError oome) {
                	if(oomRetryCount >= 2) {
                		throw new JMSSubsystemException(oome);
                	}
                }
                oomRetryCount++;
            } while(true);
        }
    }

    /**
     * Sends several messages at once; only supported by webMethods and
     * Nirvana message producers.
     */
    Message[] sendBatch(IData[] msgs, int DeliveryMode, int Priority, long TimeToLive) 
    throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException  {
    
        // Batch sending exists only on these two producer types, so any other producer is rejected
        // before any message is built.
        if (!(_sender instanceof WmMessageProducer) && !(_sender instanceof MessageProducerImpl))
            throw new JMSSubsystemException(JMSBundle.SEND_BATCH_NOT_SUPPORTED_BY_PROVIDER);

        Message[] myMessages = null;
        try {
            myMessages = prepareAndSendBatchMessages(msgs, DeliveryMode, Priority, TimeToLive);
            return myMessages;
        } catch(OutOfMemoryError oom) {
            JournalLogger.logDebug(31, 134);
            int oomRetryCount = 0;
            // This is the same retry scheme as the single send: up to three retries, each 3
            // seconds apart. The whole batch is rebuilt and resent each time, not just the failed
            // part.
            do {
                try {Thread.sleep(3000);} catch (InterruptedException e) {}; // sleep 3 seconds
                try {
                    myMessages = prepareAndSendBatchMessages(msgs, DeliveryMode, Priority, TimeToLive);
                    return myMessages;
                } catch(OutOfMemoryError oome) {
                    if(oomRetryCount >= 2) {
                        throw new JMSSubsystemException(oome);
                    }
                }
                ++oomRetryCount;
            } while(true);
        }
    }


    private Message sendMessage(IData header, IData properties, IData body, Destination destination) 
        throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException, OutOfMemoryError {
        Message message = null;
        try {
            // throws JMSSubsystemException
            message = _coder.toMessage(body, properties, _session);
            send(header, properties, message, destination);
            return message;
        } catch (javax.jms.MessageFormatException mfe) {
            throw new JMSSubsystemException(mfe);
        } catch (javax.jms.InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (javax.jms.JMSSecurityException se) {
            throw new JMSSubsystemException(se);
        } catch (javax.jms.IllegalStateException ise) {
            // resolve the error via error resolver
            if (_er.isTransientSendOnly(ise))
                throw new SendingUnavailableException(ise);
            else 
                throw new ResourceUnavailableException(ise);
        } catch (javax.jms.JMSException jmse) {
        	// The provider's linked cause is logged before classification because only the outer
        	// JMSException travels on in the thrown exception.
        	Exception linkedEx = jmse.getLinkedException();
        	if(linkedEx != null){
        		Server.logError(linkedEx);
        	}
            // resolve the error via error resolver
            if (_er != null) {
                // The order matters: fatal errors win over transient ones. A resolver that says
                // neither, or no resolver at all, falls through to ResourceUnavailableException
                // below.
                if (_er.isFatal(jmse))
                    throw new JMSSubsystemException(jmse);
                else if (_er.isTransientSendOnly(jmse)) {
                    // suspend publishing for the connection
                    _alias.setPublishSuspended(true);
                    throw new SendingUnavailableException(jmse);
                }
            }
            throw new ResourceUnavailableException(jmse);
        } catch(OutOfMemoryError oome){
        	// The OutOfMemoryError is rethrown unchanged so the Throwable catch below does not
        	// wrap it. The retry loop in the caller depends on seeing the raw error.
        	throw oome;
        } catch(JMSSubsystemException jmsse){
        	// This is rethrown as is so it is not wrapped a second time by the catch-all below.
        	throw jmsse;
        } catch(Throwable t) {
        	throw new JMSSubsystemException(t);
        }
    }
    

    /**
     * Prepares BW messages as JMS messages and sends an array of JMS messages at once to the broker.
     * It is helper method of the send batch operation which gives an array of JMS messages to the broker. 
     * @param msgs The array of IData based body messages
     * @param DeliveryMode The JMS header delivery mode
     * @param Priority The JMS header priority
     * @param TimeToLive The JMS header time to live 
     * @return The array of JMS messages sent
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     * @throws SendingUnavailableException
     * @throws OutOfMemoryError
     */
    private Message[] prepareAndSendBatchMessages(IData[] msgs, 
            int DeliveryMode, 
            int Priority, 
            long TimeToLive) 
    throws JMSSubsystemException, ResourceUnavailableException,
    SendingUnavailableException, OutOfMemoryError {
        // An element of msgs that is null causes an exception inside the try, which the Throwable
        // catch wraps as JMSSubsystemException. A null msgs array fails here, outside the try.
        Message[] myMessages = new Message[msgs.length];
        try {
            for (int m=0; m < msgs.length; m++) {
            	IDataCursor msgCr = msgs[m].getCursor();
                IData header = IDataUtil.getIData(msgCr, "header");
                IData properties = IDataUtil.getIData(msgCr, "properties");
                IData body = IDataUtil.getIData(msgCr, "body"); 
                // All messages are built before any is sent. A failure while building one means
                // none of the batch is sent.
                myMessages[m] = _coder.toMessage(body, properties, _session);
                if (properties != null)
                    setProperties(myMessages[m], properties);
                if (header != null) {
                	IDataCursor ic = header.getCursor();
                	// Per message, only correlationID, replyTo and JMSType are taken from the
                	// header. Priority, delivery mode and time-to-live come from the batch
                	// arguments and apply to every message.
                	if (ic.first("correlationID")) {
                		Object o = ic.getValue();
                		if (o != null)
                			myMessages[m].setJMSCorrelationID(o.toString());
                	}
                	else if (ic.first("JMSCorrelationID")) {
                		Object o = ic.getValue();
                		if (o != null)
                			myMessages[m].setJMSCorrelationID(o.toString());
                	}
                	// Unlike the single send, a replyTo given as a String is ignored here; only
                	// Destination values are used.
                	if (ic.first("replyTo")) {
                		Object o = ic.getValue();
                		if (o != null) {
                			if (o instanceof Destination)
                				myMessages[m].setJMSReplyTo((Destination)o);
                		}
                	}
                	else if (ic.first("JMSReplyTo")) {
                		Object o = ic.getValue();
                		if (o != null) {
                			if (o instanceof Destination)
                				myMessages[m].setJMSReplyTo((Destination)o);
                		}
                	}
                	if (ic.first("JMSType")) {
                		Object o = ic.getValue();
                		if (o != null)
                			myMessages[m].setJMSType(o.toString());
                	}
                }
            }
            this.sendBatchMessages(myMessages,DeliveryMode,Priority,TimeToLive);
            return myMessages;
        } catch (javax.jms.MessageFormatException mfe) {
            throw new JMSSubsystemException(mfe);
        } catch (javax.jms.InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (javax.jms.JMSSecurityException se) {
            throw new JMSSubsystemException(se);
        } catch (javax.jms.IllegalStateException ise) {
            // resolve the error via error resolver
            if (_er.isTransientSendOnly(ise))
                throw new SendingUnavailableException(ise);
            else 
                throw new ResourceUnavailableException(ise);
        } catch (javax.jms.JMSException jmse) {
        	Exception linkedEx = jmse.getLinkedException();
        	if(linkedEx != null){
        		Server.logError(linkedEx);
        	}
            // resolve the error via error resolver
            if (_er != null) {
                if (_er.isFatal(jmse))
                    throw new JMSSubsystemException(jmse);
                else if (_er.isTransientSendOnly(jmse))
                    throw new SendingUnavailableException(jmse);
            }
            throw new ResourceUnavailableException(jmse);
        } catch(OutOfMemoryError oome){
        	throw oome;
        } catch(JMSSubsystemException jmsse){
        	throw jmsse;
        } catch(Throwable t) {
        	throw new JMSSubsystemException(t);
        }
    }
    
    /**
     * Sends an array of JMS messages taking into account the provider type (WM or Nirvana). 
     * @param jmsMessages The array of already prepared JMS messages
     * @param DeliveryMode The JMS delivery mode
     * @param Priority The JMS priority
     * @param TimeToLive The JMS TTL
     * @throws JMSException
     */
    private void sendBatchMessages(final Message[] jmsMessages, final int DeliveryMode, final int Priority, final long TimeToLive)
    throws JMSException  {
        if (_sender instanceof WmMessageProducer) {
            ((WmMessageProducer)_sender).send(jmsMessages,DeliveryMode,Priority,TimeToLive);
        }
        else if (_sender instanceof MessageProducerImpl) {
            ((MessageProducerImpl)_sender).send(jmsMessages,DeliveryMode,Priority,TimeToLive);
        }
        else {
            // This is reached only if sendBatch's type check is bypassed.
            throw new JMSException("Internal error: sendBatchMessage cannot be called");
        }
    }
    
    /**
     * Sends a message to the producer's own destination.
     */   
    Message send(IData header, IData properties, IData body)  
        throws JMSSubsystemException,  ResourceUnavailableException {
        return send(header, properties, body, null);
    }
    
	private void send(IData header, IData properties, Message message, Destination destination) 
    	throws JMSSubsystemException,  JMSException {
		String clientMessageID = null;
        String uuid = null;
        String jmsMessageID = null;

        if (properties != null) {
            // Properties are set before the header fields, so an exception from a property aborts
            // the send before any header handling.
            setProperties(message, properties);
            IDataCursor ic = properties.getCursor();
            uuid = IDataUtil.getString(ic, "uuid");
        }

        // Set the header
        int priority = 4;
        long timeToLive = 0;
        int deliveryMode = 2;
        if (header != null) {
            IDataCursor ic = header.getCursor();
            if (ic.first("priority")) {
            	try {
                	int i = Integer.parseInt(ic.getValue().toString());
                	// JMS priorities run from 0 to 9. An out-of-range or unparsable value keeps
                	// the default; for example, "12" or "high" both leave priority 4.
                	if (i >= 0 && i <= 9)
                		priority = i;
                } catch (Exception e) {}
            }
            if (ic.first("timeToLive")) {
            	try {
            		long l = Long.parseLong(ic.getValue().toString());
            		// Zero, negative or unparsable values leave timeToLive at 0, so the message
            		// does not expire.
            		if (l > 0)
                		timeToLive = l;
            	} catch (Exception e) {}
            }
            if (ic.first("deliveryMode")) {
                Object o = ic.getValue();
                // Only the String "1" or "NON_PERSISTENT" selects NON_PERSISTENT. An Integer 1 or
                // any other value leaves the mode PERSISTENT.
                if (o != null && (o instanceof String)) {
                    String s = (String)o;
                    if (s.equals(String.valueOf(1)) || 
                            s.equals("NON_PERSISTENT"))
                        deliveryMode = 1;
                }
            } 

            // correlationID takes precedence over JMSCorrelationID. If correlationID is present
            // with a null value, JMSCorrelationID is not consulted.
            if (ic.first("correlationID")) {
                Object o = ic.getValue();
                if (o != null)
                    message.setJMSCorrelationID(o.toString());
            } 
            else if (ic.first("JMSCorrelationID")) {
                Object o = ic.getValue();
                if (o != null)
                    message.setJMSCorrelationID(o.toString());
            } 

            // We assume String, either representation or JMS name,
            // to be a destinationName
            Object destObj = IDataUtil.get(ic, "replyTo");
            // A replyTo entry may be a Destination or a destination name resolved through the
            // alias; an empty name is ignored. Only a missing or null replyTo lets JMSReplyTo be
            // used, and JMSReplyTo accepts only Destination objects.
            if (destObj != null) {
                if (destObj instanceof Destination) {
                    message.setJMSReplyTo((Destination)destObj);
                }
                else if (destObj instanceof String) {
                    String destString = (String)destObj;
                    if (destString.length() > 0)
                        message.setJMSReplyTo(_alias.getDestination(destString, 0));
                }
            } else {// else we support JMSReplyTo explicitly
           	    destObj = IDataUtil.get(ic, "JMSReplyTo");
         	    if (destObj != null)
          	        if (destObj instanceof Destination)
         		        message.setJMSReplyTo((Destination)destObj);
            }

            if (ic.first("JMSType")) {
                Object o = ic.getValue();
                if (o != null)
                    message.setJMSType(o.toString());
            }           

            // Pass on the JMSMessageIDHint if present
            if (ic.first("JMSMessageIDHint")) {
                Object o = ic.getValue();
                // The hint is applied only to webMethods messages. A NoSuchMethodError from an
                // older provider is tolerated, so the hint is simply dropped.
                if (o != null && message instanceof WmMessageImpl) {
                	clientMessageID = o.toString();
                	try {
                		((WmMessageImpl)message).setJMSMessageIDHint(clientMessageID);
                	}catch(NoSuchMethodError e) {
                		// older provider versions lack this method
                	}
                }
            }
            
          	// Also save the actual JMSMessageID if present
          	jmsMessageID = IDataUtil.getString(ic, "JMSMessageID");
         }
        
        String destString = null;
        // The destination name is computed only when logging is enabled. Without an explicit
        // destination it comes from the producer's own destination.
        if (_messagingLogger.isLoggable()) {
            if (destination != null)
                destString = destination.toString();
            else 
                destString = _sender.getDestination().toString();
        	_messagingLogger.setAsset(destString);
            // Loggability is checked again after the asset is set.
            if ( _messagingLogger.isLoggable())
                _messagingLogger.logDebug(300, uuid, _alias.getName(), destString);
        }
        // For Nirvana, generate the JMSMessageID on the client when configured,
        // unless one was supplied
        if (_alias.isNirvana() && ConnectionAlias._generateJMSMessageIDByClient){
    		// A JMSMessageID supplied in the header is kept. A new formatted UUID is generated
    		// only when none was supplied or it is empty.
    		if(ValidationsUtil.isNullOREmpty(jmsMessageID)){
                jmsMessageID = UUID.generateFormattedMessage();     
    		}
    		// Message ID generation is switched off on the producer so the provider keeps the
    		// JMSMessageID set on the next line instead of assigning its own. It is switched back
    		// on once the send returns.
    		_sender.setDisableMessageID(true);
    		message.setJMSMessageID(jmsMessageID);
        }
        
        if (destination != null)
            _sender.send(destination, message, deliveryMode, priority, timeToLive);
        else
            _sender.send(message, deliveryMode, priority, timeToLive);

        // This restores ID generation for later sends on the same producer. It runs only if the
        // send above returned normally.
        if(_alias.isNirvana() && ConnectionAlias._generateJMSMessageIDByClient){
        	_sender.setDisableMessageID(false);
        }

        if ( _messagingLogger.isLoggable() ) {
            // The ID is read after the send, because the provider may assign it during the send.
            String id = message.getJMSMessageID();
            _messagingLogger.logInfo(301, uuid, _alias.getName(), destString, id, null);
        }
    }


    // throws JMSException. JMSSubsystemException
    private void setProperties(Message msg, IData properties)
    throws JMSException, JMSSubsystemException {
        IDataCursor ic = properties.getCursor();
        while (ic.hasMoreData()) {
            ic.next();
            String propertyName = ic.getKey();
            Object propertyValue = ic.getValue();
            // Entries with a null or empty key are skipped rather than rejected.
            if (propertyName == null || propertyName.length() <= 0)
                continue;
            // Provider-reserved names such as JMSXDeliveryCount are dropped silently, as the field
            // comment above states.
            if (isJMSReservedProperty(propertyName))
                continue;
            try {
                if (propertyValue instanceof String)
                    msg.setStringProperty(propertyName, (String)propertyValue);
                else if (propertyValue instanceof Integer)
                    msg.setIntProperty(propertyName, ((Integer)propertyValue).intValue());
                else if (propertyValue instanceof Boolean)
                    msg.setBooleanProperty(propertyName, ((Boolean)propertyValue).booleanValue());
                else if (propertyValue instanceof Byte)
                    msg.setByteProperty(propertyName, ((Byte)propertyValue).byteValue());
                else if (propertyValue instanceof Double)
                    msg.setDoubleProperty(propertyName, ((Double)propertyValue).doubleValue());
                else if (propertyValue instanceof Float)
                    msg.setFloatProperty(propertyName, ((Float)propertyValue).floatValue());
                else if (propertyValue instanceof Long)
                    msg.setLongProperty(propertyName, ((Long)propertyValue).longValue());
                else if (propertyValue instanceof Short)
                    msg.setShortProperty(propertyName, ((Short)propertyValue).shortValue());
                else msg.setObjectProperty(propertyName, propertyValue);
            } catch (javax.jms.JMSException e) {
                // A failing setter, for example one given a value type the provider does not
                // accept as an object property, is reported as a subsystem error rather than a
                // resource problem.
                throw new JMSSubsystemException(e);
            }
        }
        ic.destroy();
    }


    /**
     * Closes the Jms producer.  Upon return, this producer object's resources are freed.
     */
    public void close() {
        // The producer is closed before the session. All failures are swallowed so that the
        // session close is always attempted.
        try { _sender.close(); } catch (Throwable e) {}
        try { _session.close(); } catch (javax.jms.JMSException e) {}
    }


    /**
     * Closes the producer. 
     * Note: closes only the MessageProducer - the session is NOT closed.
     */
    public void closeMessageProducerOnly() {
        try {
            // Only JMSException is caught here, whereas close() catches every Throwable from the
            // producer close.
            _sender.close();     
        } catch (javax.jms.JMSException e) { }
    }



    /**
     * 
     * Checks the message property name against the list of names 
     * reserved by JMS Provider.  If true, the property should be silently 
     * ignored by the property setting operation.
     */
    private boolean isJMSReservedProperty(String propertyName) {
    	boolean reserved = false;
    	// The comparison is case-sensitive and exact, so "jmsxuserid" is not treated as reserved.
    	for (int i=0; i<JMS_PROVIDER_RESERVED_PROPERTIES.length; i++)
    		if (propertyName != null && propertyName.equals (JMS_PROVIDER_RESERVED_PROPERTIES[i])) {
    			reserved = true;
    			break;	
    		}
    	return reserved;
    }

}
