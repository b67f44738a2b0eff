package com.wm.app.b2b.server.dispatcher;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.comms.BrokerProducer;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.OutboundBrokerProducerStrategy;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.RequestReplyException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.MessagingQuiesceHandler;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.services.ValidationServiceImpl;
import com.wm.app.store.IMessageListener;
import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.Validator;
import com.wm.lang.xml.WMDocumentException;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public  class  Dispatcher implements IOutboundDispatcher {

	/**
	 * Debugging on/off switch
	 */
	private static boolean _debug = false;

	/**
	 * Producer client
	 */
	public static final int PRODUCER = 1;

	/**
	 * Consumer client
	 */
	public static final int CONSUMER = 2;

	/**
	 * Both producer and consumer client
	 */
	public static final int BOTH = 3;

	/**
	 * Key name for an envelope
	 */
	public static final String ENVELOPE_KEY = "_env";

	/**
	 * Key name for errorsTo header
	 */
	public static final String ERRORSTO_KEY = "errorsTo";

	/**
	 * Key name for publication id
	 */
	public static final String PUBID_KEY = "pubId";

	/**
	 * Key name for control data
	 */
	public static final String CONTROL_DATA_KEY = "controlData";

	/**
	 * Key name for command
	 */
	public static final String COMMAND_KEY = "command";

	/**
	 * Key name for publication record
	 */
	public static final String PUBRECORD_KEY = "pkey";

	/**
	 * Key name for broker delivery sequence
	 */
	public static final String RECEIPTSEQ_KEY = "rseqn";

	/**
	 * Key name for receipt event id
	 */
	public static final String RECEIPTEVENTID_KEY = "reid";

	/**
	 * Key name for event id
	 */
	public static final String EVENTID_KEY = "uuid";

	/**
	 * Key name for giving reply message
	 */
	public static final String REPLYMSG_KEY = "rmsg";

	/**
	 * Key name for local publish
	 */
	public static final String LOCAL_PUBLISH_KEY = "lp";

	/**
	 * Local publish
	 */
	public static final String LOCAL_PUBLISH = "1";

	/**
	 * Key name for trigger name
	 */
	public static final String TRIGGER_NAME_KEY = "trgr";

	/**
	 * Key name for locale
	 */
	public static final String ENVELOPE_LOCALE_KEY = "locale";

	/**
	 * Key name for delivery count
	 */
	public static final String DELIVERY_COUNT_KEY = "delc";

	/**
	 * Publish command
	 */
	public static final String PUBLISH_COMMAND = "pub";

	/**
	 * Deliver command
	 */
	public static final String DELIVER_COMMAND = "del";

	/**
	 * Publish and wait command
	 */
	public static final String PUBLISH_WAIT_COMMAND = "puw";

	/**
	 * Deliver and wait command
	 */
	public static final String DELIVER_WAIT_COMMAND = "dew";

	/**
	 * Reply command
	 */
	public static final String REPLY_COMMAND = "rep";

	/**
	 * Local publish id
	 */ 
	public static final String LOCAL_PUBLISH_ID = "islocalpubid";

	/**
	 * Export name for pub.publish.notification:error document
	 */
	public static final NSName ERROR_EVENT = NSName.create("pub.publish.notification:error");

	/**
	 * Export name for Adapter::error document
	 */
	public static final String BROKER_ERROR_EVENT = "Adapter::error";

	/**
	 *  Dispatcher Manager which gives access to all of the messaging objects
	 */
	private IDispatcherManager _dm;

	/**
	 * Producer for the messages to be published on success
	 */
	private Producer _publishOnSuccessProducer;

	/**
	 * Producer for the messages sent to the Broker
	 */
	private Producer _defaultOutboundProducer;

	/**
	 * Producer for the messages kept for local publishes
	 */
	private Producer _localOutboundProducer;

	/**
	 * Handles request/reply exchanges
	 */
	private RequestReplyHandler _reqReplyHandler;

	/**
	 * Namespace against which to validate publish records
	 */
	private Namespace _nameSpace;

	protected IMessageListener _eventFanoutListener;
	/**
	 * Active status of the dispatcher.
	 */
	private boolean _active = false;

	/**
	 * Property that controls whether document validation is performed by the 
	 * Integration Server before publishing the document.
	 * 
	 * The property can be one of the following:
	 *     
	 *     perDocument: The Integration Server validates outgoing documents
	 *                  if the publish document requires the client to validate
	 *                  it.  This is controlled by that publish document's
	 *                  property.
	 *                  
	 *     always:      The server validates all published documents.
	 *     
	 *     never:       The server does not validate published documents.
	 */
	private final static String VALIDATE_PROPERTY_NAME = "watt.server.publish.validateOnIS";

	public enum VALIDATION {
		/** Validate the document if the publish is declared as client validating */
		PER_DOC,
		
		/** Always validate the document */
		ALWAYS,
		
		/** Never validate the document */
		NEVER;
		
		/**
		 * Accepts "perDoc" or "perDocument", "always" and "never", ignoring case; null means
		 * PER_DOC, and any other text is logged and also treated as PER_DOC.
		 */
		public static VALIDATION value(String setting) {
			VALIDATION val;
			if (setting != null) {
				if (setting.equalsIgnoreCase("perDoc") || 
					setting.equalsIgnoreCase("perDocument")) {
					val = PER_DOC;
				} else if (setting.equalsIgnoreCase("always")) {
					val = ALWAYS;
				} else if (setting.equalsIgnoreCase("never")) {
					val = NEVER;
				} else {
					// Set to PER_DOC as a default
					String[] args = {VALIDATE_PROPERTY_NAME, setting, "perDoc"};
					JournalLogger.logError(6, 77, args);
					val = PER_DOC;
				}
			} else {
				val = PER_DOC;
			}
			return val;
		}
	}
	
	/**
	 * Read once when the class loads, so changing the system property later has no effect.
	 */
	private final static VALIDATION _validateSetting =
		VALIDATION.value(System.getProperty(VALIDATE_PROPERTY_NAME));
	
	public static VALIDATION getValidationSetting() {
		return _validateSetting;
	}
	/*
	 * Constructor method for setting the DispatcherManager.
	 */

	public Dispatcher (IDispatcherManager dm) throws CommException{
		_dm = dm;
	}

	/**
	 *  Returns whether the dispatcher has been started.
	 */
	public boolean isActive(){
		return _active;
	}

	/**
	 * init the Dispatcher by initializing some of the high level classes.
	 * This includes the Producers like messagestore, defaultstore etc
	 * and the InboundDeliveryStrategy.
	 * 
	 * Important : Should be invoked before start.
	 */
	public void init() throws CommException {

		// Must run before start(); start() calls _reqReplyHandler without a null check, and the
		// handler is only created at the end of this method.
		QuiesceModeManager.getInstance().registerHandler(new MessagingQuiesceHandler());
		///initializing the asynch publisher
		IAsyncPublisher p = _dm.getAsyncPublisher();

		p.init();
		/// get the current namespace
		_nameSpace = Namespace.current();
		_localOutboundProducer = new LocalProducer (_dm.getMessageArrivalLatch(true));
		/// create the default producer

		BrokerTransportFactory btf = (BrokerTransportFactory)_dm.getTransportFactory();
		BrokerSensor brokerSensor = btf.getBrokerSensor();

		_defaultOutboundProducer = new BrokerProducer (brokerSensor, p, 	"DefaultProducer");
		OutboundBrokerProducerStrategy.getInstance().register ((IControl)_defaultOutboundProducer);

		///create the publish on success producer, if the POSAsyncPublisher is set.
		IAsyncPublisher posp = _dm.getAsyncPosPublisher();
		if (posp != null) {
			posp.init();
			_publishOnSuccessProducer = new BrokerProducer(brokerSensor, posp, "PublishOnSuccessProducer");
		}

		// Runs even without a configured Broker, while the inbound fan-out listener and input
		// control below are only set up when a Broker is configured.
		DefaultStoreMigrator.init (PersistenceManager.getDefaultInboundConsumer(), _dm.getMessageArrivalLatch(true));

		if (Configurator.isBrokerConfigured()) {

			BrokerTransport defaultTransport = btf.getDefaultTransport();
			_eventFanoutListener = new MessageRouter(_dm.getMessageArrivalLatch(true), defaultTransport);
			PersistenceManager.registerInboundListener(_eventFanoutListener);
			try {
				ServerController controller = ServerController.getInstance();
				InboundDeliveryStrategy ids = InboundDeliveryStrategy.getInstance();
				DefaultInputControl dic = new DefaultInputControl (_dm,
						PersistenceManager.getDefaultVolatileInboundConsumer ());
				ids.register((IControl)dic);
				controller.register((IControl)ids);
			} catch (ControlException e) {
				if (_debug) {
					System.out.println("Dispatcher.init---> exception " + e);
					e.printStackTrace();
				}
				// A control registration failure aborts init before the request/reply handler is
				// created.
				throw new CommException( e);
			}
		}

		_reqReplyHandler = new RequestReplyHandler (btf, brokerSensor);
	}

	/**
	 * Start the dispatcher and let it go on the wild.
	 */
	public void start() throws CommException{ 

		if (_defaultOutboundProducer != null) {
			_defaultOutboundProducer.start();
		}
		if (_publishOnSuccessProducer != null) {
			_publishOnSuccessProducer.start();
		}
		if (Configurator.isBrokerConfigured()) {
		}
		_reqReplyHandler.start();
		_active = true;
	}

	/**
	 * Shut the dispatcher down.
	 */
	public void shutdown() throws CommException{

		// Each stop is guarded for null so shutdown also works after a partial init; any failure
		// is logged and the dispatcher is still marked inactive.
		try {
			if (Configurator.isBrokerConfigured()) {
			}

			//shutdown RequestReplyHandler
			if (_reqReplyHandler != null) {
				_reqReplyHandler.stop ();
			}

			if (_defaultOutboundProducer != null) {
				_defaultOutboundProducer.stop ();
			}

			if (_publishOnSuccessProducer != null) {
				_publishOnSuccessProducer.stop ();
			}
		} catch (Exception e) {
			JournalLogger.logError(33, 98, e);
		}
		_active = false;
	}

	/**
	 * Accepts the namespace, the pub id, the document envelope and the actual document.
	 * Validation is accomplished and then all of this is converted to a DispatcherMessage.
	 * Once a DM is created, anything more that needs to be populated is populated.
	 * Then this is passed to the producer for publication.
	 * 
	 */
	public void publish(NSName pubRecordName, String msgId, IData msg, String destId, boolean localPublish, boolean publishOnSuccess)
	throws CommException {

		// _populateControlData adds or rewrites the "_env" entry inside msg itself; the envelope
		// is deep-cloned first so the caller's document can be given back with its original
		// envelope, or none, once the message has been handed off.
		IDataCursor cr = msg.getCursor();
		IData envelope = (IData)IDataUtil.get(cr, Dispatcher.ENVELOPE_KEY);
		IData envelopeCopy = null;
		if (envelope != null) {
			try {
				envelopeCopy = IDataUtil.deepClone(envelope);
			} catch (IOException ioe) {
				throw new CommException(ioe);
			}
		} 

		// The command follows destId: a non-empty destId makes this a directed deliver ("del"),
		// while null or "" makes it a broadcast publish ("pub").
		DispatcherMessage dm = _populateControlData(null, pubRecordName, msgId, msg, destId, (destId!= null && destId.length() >= 1)? Dispatcher.DELIVER_COMMAND:Dispatcher.PUBLISH_COMMAND , localPublish);

		if (publishOnSuccess) {
			//save the document in Invoke state.
			if (_debug)
				System.out.println("Dispatcher.doing publishOnSuccess, saving into invoke state ");
			// With no current invoke state the document is not saved anywhere, so a
			// publish-on-success outside a service invocation sends nothing.
			InvokeState state = InvokeState.getCurrentState();
			if (state != null) {
				ControlledPublishOnSuccess cpos = ControlledPublishOnSuccess.getInstance();
				cpos.addDocument(state, dm, localPublish, false, null);
			}
		} else {	
			if (localPublish) {
				if (_debug)
					System.out.println("Dispatcher.doing local publish ");
				// Local publishes never reach the Broker; they go to the local producer, which was
				// built with the message arrival latch so local consumers can be woken.
				_localOutboundProducer.persist (dm.getMsgID(), (long)1, dm);
			} else {
				if (_debug)
					System.out.println("Dispatcher.doing publish ");
				_defaultOutboundProducer.persist (dm.getMsgID(), (long)1, dm);
			}
		}
		// Restores the caller's view of msg: the original envelope goes back if there was one,
		// otherwise the envelope added while populating is removed.
		if (envelopeCopy != null) {
			IDataUtil.put(cr, Dispatcher.ENVELOPE_KEY, envelopeCopy);
		} else {
			IDataUtil.remove(cr, Dispatcher.ENVELOPE_KEY);
		}
		cr.destroy();

	}
	/**
	 * This method performs a reply of the document.
	 */
	public void reply(IData requestDocumentEnvelope, NSName replyDocumentName,  IData replyDocument)
	throws CommException {
		reply(requestDocumentEnvelope, replyDocumentName, replyDocument, false);
	}

	public void reply(IData requestDocumentEnvelope, NSName replyDocumentName,  IData replyDocument, boolean replyOnSuccess)
	throws CommException {
		IDataCursor cr = replyDocument.getCursor();
		IData envelope = (IData)IDataUtil.get(cr, Dispatcher.ENVELOPE_KEY);
		IData envelopeCopy = null;
		if (envelope != null) {
			try {
				envelopeCopy = IDataUtil.deepClone(envelope);
			} catch (IOException ioe) {
				throw new CommException(ioe);
			}
		} 

		if (_debug)
			System.out.println("Dispatcher.doing reply ");
		DispatcherMessage dm = _populateControlData(requestDocumentEnvelope, replyDocumentName, null, replyDocument, null, REPLY_COMMAND, false);
		// The reply destination comes from the request envelope's replyTo, or its pubId when
		// replyTo is empty; "islocalpubid" means the requestor is in this server, so it is
		// unblocked directly rather than going through a producer.
		Header destHdr = dm.getHeader("destId");
		// When no destId header could be derived, the reply is dropped without error.
		if (destHdr != null) {
			if (LOCAL_PUBLISH_ID.equals(destHdr.getValue())) {
				InvokeState state = InvokeState.getCurrentState();
				// Although statement above gets the invoke state, it does 
				// not mean that we are processing an incoming message.  
				// An incoming message is being processed only if pub.flow:getProtocolInfo 
				// can return a non-null value.
				if (state != null) {
					ProtocolInfoIf pif = state.getProtocolInfoIf();
					if (pif != null) {
						if (replyOnSuccess) {
							ControlledPublishOnSuccess cpos = ControlledPublishOnSuccess.getInstance();
							cpos.addDocument(state, dm, true, true, replyDocumentName);
						} else {
							try {
								_reqReplyHandler.unblockRequestorWithReply(dm);
							} catch (RequestReplyException re) {
								JournalLogger.logError(24, 98, dm.getType());
							}
						}
					} // else ... Invoke state does not represent an incoming message
				}
			} else {
				if (replyOnSuccess) {
					//save the document in Invoke state.
					InvokeState state = InvokeState.getCurrentState();
					if (state != null) {
						ControlledPublishOnSuccess cpos = ControlledPublishOnSuccess.getInstance();
						cpos.addDocument(state, dm, false, true, replyDocumentName);
					}
				} else {
					_defaultOutboundProducer.persist (dm.getMsgID(), (long)1, dm);
				}
				// Remove the envelope from replyDocument, and put the original envelope back 
				if (envelopeCopy != null) {
					IDataUtil.put(cr, Dispatcher.ENVELOPE_KEY, envelopeCopy);
				} else {
					IDataUtil.remove(cr, Dispatcher.ENVELOPE_KEY);
				}
			}
		}
		cr.destroy();
	}

	/**
	 * Performs a publishAndWait of the document.
	 * Then blocks this thread and waits for the reply to come back.
	 * 
	 * The reply message name is added as the 'rmsg' header.
	 */
	public IData publishAndWait(NSName pubRecordName, String msgId, IData msg, 
			String destId, NSName replyMsgName, long wait, boolean localPublish)
	throws CommException {

		IDataCursor cr = msg.getCursor();
		IData envelope = (IData)IDataUtil.get(cr, Dispatcher.ENVELOPE_KEY);
		IData envelopeCopy = null;
		if (envelope != null) {
			try {
				envelopeCopy = IDataUtil.deepClone(envelope);
			} catch (IOException ioe) {
				throw new CommException(ioe);
			}
		} 

		DispatcherMessage dm = _populateControlData(null, pubRecordName, msgId, msg, destId, (destId!= null && destId.length() >= 1)? Dispatcher.DELIVER_WAIT_COMMAND:Dispatcher.PUBLISH_WAIT_COMMAND , localPublish);
		// add the rmsg.
		dm.setHeader(REPLYMSG_KEY, replyMsgName != null ? replyMsgName.getFullName(): null);

		// publish it and wait.
		DispatcherMessage rm = _reqReplyHandler.publishAndWait(dm.getMsgID(), dm, 
				localPublish?_localOutboundProducer:_defaultOutboundProducer, wait);

		// Remove the envelope from msg, and put the original envelope back 
		if (envelopeCopy != null) {
			IDataUtil.put(cr, Dispatcher.ENVELOPE_KEY, envelopeCopy);
		} else {
			IDataUtil.remove(cr, Dispatcher.ENVELOPE_KEY);
		}
		cr.destroy();

		if (rm == null) {
			return null ;
		} else {
			return (IData)rm.getData();
		}
	}

	/**
	 * Performs a publish of the document and returns a tag with which
	 * the reply can be waited for later.
	 * 
	 * The reply message name is added as the 'rmsg' header.
	 */
	public String publishReq(NSName pubRecordName, String msgId, IData msg, String destId, NSName replyMsgName, long wait, boolean localPublish)
	throws CommException {
		IDataCursor cr = msg.getCursor();
		IData envelope = (IData)IDataUtil.get(cr, Dispatcher.ENVELOPE_KEY);
		IData envelopeCopy = null;
		if (envelope != null) {
			try {
				envelopeCopy = IDataUtil.deepClone(envelope);
			} catch (IOException ioe) {
				throw new CommException(ioe);
			}
		} 

		DispatcherMessage dm = _populateControlData(null, pubRecordName, msgId, msg, destId, (destId!= null && destId.length() >= 1)? Dispatcher.DELIVER_WAIT_COMMAND:Dispatcher.PUBLISH_WAIT_COMMAND , localPublish);
		// add the rmsg.
		dm.setHeader(REPLYMSG_KEY, replyMsgName != null ? replyMsgName.getFullName(): null);

		// publish it and register for the reply.
		String tag = _reqReplyHandler.publishReq(dm.getMsgID(), dm, 
				localPublish?_localOutboundProducer:_defaultOutboundProducer, wait);

		// Remove the envelope from msg, and put the original envelope back 
		if (envelopeCopy != null) {
			IDataUtil.put(cr, Dispatcher.ENVELOPE_KEY, envelopeCopy);
		} else {
			IDataUtil.remove(cr, Dispatcher.ENVELOPE_KEY);
		}
		cr.destroy();

		return tag;
	}

	public IData waitForReply(String tag)
	throws CommException {
		DispatcherMessage rm = _reqReplyHandler.waitReply(tag);

		if (rm == null) {
			return null ;
		} else {
			return (IData)rm.getData();
		}
	}

	/**
	 * Runs the documents collected in the invoke state by the publish/reply-on-success paths;
	 * nothing happens when none were collected.
	 */
	public void publishOnSuccess(InvokeState state) throws CommException {
		Vector documents = state.getDocuments();
		if ((documents == null) || (documents.size() == 0))
			return;

		if (_debug)
			System.out.println("Dispatcher.publishOnSuccess(...)");
		try {
			PublishOnSuccessDispatcherMessage posdm = new PublishOnSuccessDispatcherMessage();
			DispatcherMessage dMesg;
			Iterator iter = documents.iterator();
			//fanout the POSDM
			while (iter.hasNext()) {
				PublishOnSuccessMessage pubMesg = (PublishOnSuccessMessage)iter.next();
				dMesg = pubMesg.getDispatcherMessage();
				if (pubMesg.isLocalPublish()) {
					if (pubMesg.isReply()) {
						ProtocolInfoIf pif = state.getProtocolInfoIf();
						// An incoming message is being processed only if pub.flow:getProtocolInfo 
						// can return a non-null value.
						if (pif != null) {
							_reqReplyHandler.unblockRequestorWithReply(dMesg);					
						}
					} else {
						if (_debug)
							System.out.println("Dispatcher.doingLocalpublishOnSuccess ");
						try {
							_localOutboundProducer.persist (dMesg.getMsgID(), (long)1, dMesg);
						} catch (PersistenceException e) {
							// failures of a local persist are logged
							Server.logError(e);
						}
					}
				} else {
					// All non-local documents are gathered into one
					// PublishOnSuccessDispatcherMessage so they are persisted as a single unit
					// instead of one persist each.
					posdm.addMessage(dMesg);
				}
			}
			//publish it to defaultstore if there is no defaultPosstore
			if (posdm.getMessageCount() > 0) {
				if (_publishOnSuccessProducer != null) {
					if (_debug)
						System.out.println("Dispatcher.doingPublishOnSuccess to posstore");
					_publishOnSuccessProducer.persist (posdm.getMsgID(), (long)1, posdm);
				} else {
					if (_debug)
						System.out.println("Dispatcher.doingPublishOnSuccess to defaultstore");
					_defaultOutboundProducer.persist (posdm.getMsgID(), (long)1, posdm);
				}
			}
		} catch (CommException ce) {
			throw ce;
		} catch (Exception e) {
			Server.logError(e);
		}
	}
	/**
	 * Check whether the namespace has this pubrecord, and if so validate against it. If
	 * either of the above fails throw an InvalidDocumentException.
	 */
	public DispatcherMessage populateControlData(IData requestDocumentEnvelope, NSName pubRecordName,  IData msg, String destId, String cmd, boolean localPublish) throws CommException, InvalidDocumentException  {
		return _populateControlData(requestDocumentEnvelope, pubRecordName, null, msg, destId, cmd, localPublish);
	}

	/**
	 * Order matters: the record must have an event description and pass validation before any
	 * header or envelope is written, so an invalid document leaves msg unchanged.
	 */
	private DispatcherMessage _populateControlData(IData requestDocumentEnvelope, NSName pubRecordName, String messageId, IData msg, String destId, String cmd, boolean localPublish) throws CommException, InvalidDocumentException  {

		EventDescription eventDesp = BrokerEventCoder.getEventDescription(pubRecordName);
		if (eventDesp == null) {
			throw new InvalidDocumentException(DispatchExceptionBundle.class 
					, DispatchExceptionBundle.NOT_PUB_RECORD, "", pubRecordName.getFullName());
		}
		validate(pubRecordName, msg);

		///create the unique message id
		String msgId = messageId;
		// A null or empty caller id is replaced by a freshly generated one; that id also becomes
		// the envelope "uuid" and, when none is set, the "trackId".
		if (msgId == null || msgId.length() == 0) {
			msgId = UUID.generateFormattedMessageWithWMTag();
		}

		String coderId = _dm.getDispatcherMessageCoder().getCoderId();
		DispatcherMessage dm = new DispatcherMessage(coderId);

		dm.setHeader(Dispatcher.COMMAND_KEY, cmd); 
		if (_debug) {
			System.out.println("Dispatcher.populateControlData "+dm.getHeader(Dispatcher.COMMAND_KEY));
		}
		dm.setMsgID(msgId);
		dm.setType(pubRecordName.getFullName());
		dm.setData(msg);

		IData incomingEnvelope = null;
		InvokeState state = InvokeState.getCurrentState();
		String businessContext = null;
		String activation = null;
		EnvelopeData envelope_data = null;

		if (state != null) {
			if (state.getEnvelopeData() == null) {
				state.initializeEnvelopeData();
			}
			envelope_data = new EnvelopeData(state.getEnvelopeData());
		}

		incomingEnvelope = requestDocumentEnvelope;
		Integer tag = null;
		// For an ordinary publish the envelope of the message being processed in this invocation
		// is used as the source for reply destination and tag; for a reply the supplied request
		// envelope is used.
		if (incomingEnvelope == null) {
			/// it is a non reply related publish
			if (state != null) {
				incomingEnvelope = state.getIncomingMsgEnvelope();
			}
		} else {
			/// here the incoming envelope is guaranteed not to be null.
			IDataCursor incomingEnvelopeCr = incomingEnvelope.getCursor();
			activation = IDataUtil.getString(incomingEnvelopeCr, "activation");
			if (envelope_data != null) {
				envelope_data.updateActivation(activation);
			}

		}
		if (incomingEnvelope != null) {
			if (_debug)
				System.out.println("Dispatcher---> the incoming message envelope" + incomingEnvelope);
			IDataCursor incomingEnvelopeCr = incomingEnvelope.getCursor();
			if (Dispatcher.REPLY_COMMAND.equals(cmd)) {
				String replyTo = IDataUtil.getString(incomingEnvelopeCr, "replyTo");
				if (replyTo != null && replyTo.length() > 0) {
					destId = replyTo;
				} else {
					destId = IDataUtil.getString(incomingEnvelopeCr, Dispatcher.PUBID_KEY);
				}
			}

			// the tag is kept, it has to be sent back with the reply.
			tag = (Integer)IDataUtil.get(incomingEnvelopeCr, "tag");
			incomingEnvelopeCr.destroy();
		}

		IDataCursor cr = msg.getCursor();
		IData envelope = (IData)IDataUtil.get(cr, Dispatcher.ENVELOPE_KEY);
		if (envelope == null) {
			envelope = IDataFactory.create();
			cr.insertAfter(Dispatcher.ENVELOPE_KEY, envelope);
		}
		cr.destroy();

		IDataCursor eCr = envelope.getCursor();
		if (state != null) {
			iContext ic = state.getIContext();
			String tmp = IDataUtil.getString(eCr, ENVELOPE_LOCALE_KEY);
			if (tmp != null) {
				ic = new iContext(tmp);
			}
			// A locale already in the envelope overrides the invocation's locale; a neutral locale
			// is written as the locale built from "".
			if (ic.isNeutral()) {
				ic = new iContext("");
			}
			IDataUtil.put(eCr, ENVELOPE_LOCALE_KEY, ic.toString());
		} else {
			IDataUtil.put(eCr, ENVELOPE_LOCALE_KEY, iContext.getDefault().toString());
		}
		activation =IDataUtil.getString(eCr, "activation");
		if (envelope_data != null) {
			envelope_data.updateActivation(activation);
			activation = envelope_data.getCurrentActivationID();
			businessContext = envelope_data.createBusinessContext(state);
		}

		if (destId != null && destId.length() > 0) {
			IDataUtil.put(eCr, "destId", destId);
			dm.setHeader("destId", destId);
		}

		// errorsTo is filled only for non-local, non-waiting sends on a multi-transport producer,
		// and never overwrites a value already in the envelope.
		if (!localPublish && (!Dispatcher.PUBLISH_WAIT_COMMAND.equals(cmd) && 
				(!Dispatcher.DELIVER_WAIT_COMMAND.equals(cmd)))) {

			BrokerTransportFactory btf = (BrokerTransportFactory)_dm.getTransportFactory();
			if (btf != null && btf.isProducerMultiTransport()) {
				String errorsTo = IDataUtil.getString(eCr, ERRORSTO_KEY); 
				if (errorsTo == null || errorsTo.length() <= 0) {
					BrokerTransport bt = btf.getDefaultTransport();
					if (bt != null) {
						errorsTo = bt.getClientID();
						IDataUtil.put(eCr, ERRORSTO_KEY, errorsTo);
					}
				}
			}
		}

		if (tag != null) {
			IDataUtil.put(eCr, "tag", tag);
		}

		if (activation != null) {
			IDataUtil.put(eCr, "activation", activation);
		}
		if (businessContext != null) {
			IDataUtil.put(eCr, "businessContext", businessContext);
		}
		if (msgId != null) {
			IDataUtil.put(eCr, EVENTID_KEY, msgId);
			String trackId = IDataUtil.getString(eCr, "trackId");
			if (trackId == null || trackId.length() < 1) {
				IDataUtil.put(eCr, "trackId", msgId);
			}
		}
		// A reply addressed to "islocalpubid" is treated like a local publish, so it gets the
		// local headers and the local pubId, timestamps and an age of 0.
		if (localPublish || (Dispatcher.REPLY_COMMAND.equals(cmd) && (Dispatcher.LOCAL_PUBLISH_ID.equals(destId)))) {
			dm.setHeader(LOCAL_PUBLISH_KEY , Dispatcher.LOCAL_PUBLISH);
			// set the transport to "LOCAL"
			dm.setHeader("TPT", "LOCAL");
			IDataUtil.put(eCr, "pubId", Dispatcher.LOCAL_PUBLISH_ID);
			IDataUtil.put(eCr, "enqueueTime", new Date());
			IDataUtil.put(eCr, "recvTime", new Date());
			IDataUtil.put(eCr, "age", new Integer(0));
		}

		eCr.destroy();

		// Storage types other than 0 and 1 leave the "PTYPE" header unset.
		if (eventDesp.getStorageType() == 0) {
			dm.setHeader("PTYPE", "0");
		} else if (eventDesp.getStorageType() == 1) {
			dm.setHeader("PTYPE", "1");
		}
		return dm;

	}

	protected void validate(NSName pubRecordName, IData msg) throws InvalidDocumentException {
		
		/*
		 * If the area between ValidationServiceImpl.validate and here that 
		 * calls ValidationServiceImpl.format ever changes make sure that 
		 * both methods see the IData in the same format since the return
		 * result (OK/NOT_OK) can change depending on how the ValidationServiceImpl.format
		 * method is called.
		 */
		if (_validateSetting.equals(VALIDATION.NEVER)) {
			return;
		}

		NSRecord pubRecord = (NSRecord)_nameSpace.getNode(pubRecordName);
		if (pubRecord == null) {
			//immediately throw a NO_PUBRECORD exception
			InvalidDocumentException e =	new InvalidDocumentException
			(DispatchExceptionBundle.class, DispatchExceptionBundle.NO_PUBRECORD, "", pubRecordName.getFullName());
			Server.logError(e);
			throw e;
		}

		// If the pub record's client validation property is set and the 
		// system is validating per-doc or the system is validating always 
		// then do a validation of the document
		if ((!_validateSetting.equals(VALIDATION.PER_DOC) || pubRecord.isClientValidation())) {

			Validator validator = Validator.create(msg, pubRecord);
			validator.setNamespace(_nameSpace);
			// One error is enough to reject the document, so the validator stops at the first.
			validator.setMaximumErrors(1);
			try {
				IData result = validator.validate();
				IDataCursor rdc = result.getCursor();
				// A result without an "isValid" entry is treated as valid.
				if (rdc.first("isValid")) {
					if (!IDataUtil.getBoolean(rdc)) {
						//immediately throw a INVALID_DOCUMENT exception
						Object[] args = new Object[2];
						args[0] = pubRecordName;
						args[1] = ValidationServiceImpl.formatResults(result);
						throw new InvalidDocumentException
						(DispatchExceptionBundle.class, DispatchExceptionBundle.INVALID_DOCUMENT, "", args);
					}
				}
				rdc.destroy();
			} catch (WMDocumentException e) {
				if (_debug) {
					System.out.println("Exception while validation outgoing message " + e);
					Server.logError(e);
				}
				JournalLogger.logDebug(8, 98, e);
				//immediately throw a INVALID_DOCUMENT exception
				throw new InvalidDocumentException(e);
			}
		}
	}

	protected Producer getDefaultOutboundProducer() {
		return _defaultOutboundProducer;
	}

}
