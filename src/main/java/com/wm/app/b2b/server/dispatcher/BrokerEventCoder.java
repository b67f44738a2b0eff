package com.wm.app.b2b.server.dispatcher;

import COM.activesw.api.client.BrokerEvent;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoderFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.broker.coder.BrokerCoderFactory;
import com.wm.broker.coder.BrokerCoderRuntimeException;
import com.wm.broker.coder.IBrokerCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.BrokerUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.text.UUID;

import java.io.IOException;

/**
 * 
 * Coder/Decoder for translating BrokerEvents.
 *
 */
public class BrokerEventCoder implements IDispatcherMessageCoderFactory{
	
	/**
	 * Adapter that lets the dispatcher framework reach the static decoder through the
	 * IDispatcherMessageCoder interface; messages it decodes carry DISPATCHER_MESSAGE_CODER_ID.
	 */
	class BrokerEventDispatcherMessageCoder implements IDispatcherMessageCoder {

	    public IData decodeToIData(DispatcherMessage message, boolean changeBodyToIData) throws InvalidDocumentException, CommException {
			return BrokerEventCoder.decodeToIData(message, changeBodyToIData);
		}

		public String getCoderId() {
			return DISPATCHER_MESSAGE_CODER_ID;
		}			
	}
	
	private static final boolean _debug = false;
	
	/**
	 * name of the key/property for enabling/disabling of pub with BrokerEvent in pipeline optimization
	 */
	private static final String PUBLISH_USE_PIPELINE_BROKER_EVENT_PROPERTY = "watt.server.publish.usePipelineBrokerEvent";
	
	/**
	 * enable/disable BrokerEvent in pipeline optimization
	 */
	protected static final boolean _usePipelineBrokerEvent = Config.getBooleanProperty(false, PUBLISH_USE_PIPELINE_BROKER_EVENT_PROPERTY); 
	
	/**
	 * enable/disable redelivery of original message
	 */
	private static final boolean _redeliverOriginalMessage = Config.getBooleanProperty(false, "watt.server.dispatcher.messageStore.redeliverOriginalMessage");
	
	/**
	 * Coder id of messages decoded by this class.
	 */
	public static final String DISPATCHER_MESSAGE_CODER_ID = "BrokerEventCoder";
	
	/**
	 * Namespace object.
	 */
	protected static Namespace _nameSpace = Namespace.current();

	/**
	 * EventRegistry object.
	 */
	protected static EventTypeRegistry _eventRegistry = EventTypeRegistry.current();
	
	/**
	 * Encoder for binary encoding.
	 */
	protected static IBrokerCoder _coder = BrokerCoderFactory.create(1);
	
	/**
	 * "trackId" value converted to byte array
	 */
	private final static byte[] _tid = new byte [] { (byte)'t', (byte)'r', (byte)'a', (byte)'c', (byte)'k', (byte)'I', (byte)'d'};
	
	/**
	 * "uuid" value converted to byte array
	 */
	private final static byte[] _uuid = new byte [] { (byte)'u', (byte)'u', (byte)'i', (byte)'d'};
	
	/**
	 * Encode the DispatcherMessage data into a BrokerEvent object.  The DispatcherMessage will
	 * contain a pub record name
	 * @param msg
	 * @return
	 * @throws InvalidDocumentException
	 */
	public static BrokerEvent encode(DispatcherMessage msg) throws InvalidDocumentException {
		// The message type is the full namespace name of the publishable document type the body is
		// encoded against.
		String pubRecordName = msg.getType();
		JournalLogger.logDebugPlus(4, 2, 98, 
				pubRecordName, 
				new StringBuilder("msgId=").append(msg.getMsgID()).toString());
		
		NSRecord pubRecord = (NSRecord)_nameSpace.getNode(pubRecordName);
		
		// A missing node and a node that is not a publishable record are reported under different
		// bundle keys, so the checks stay separate.
		if (pubRecord == null) {
			throw new InvalidDocumentException(DispatchExceptionBundle.class, 
					DispatchExceptionBundle.NO_PUBRECORD, 
					"",
					new StringBuilder("msgType=").append(pubRecordName).append("msgId=").append(msg.getMsgID()).toString()
			);
		}

		EventDescription ed = pubRecord.getEventDescription();
		if (ed == null) {
			throw new InvalidDocumentException(DispatchExceptionBundle.class, 
					DispatchExceptionBundle.NOT_PUB_RECORD, 
					"",
					new StringBuilder(" msgType=").append(pubRecordName).append(" msgId=").append(msg.getMsgID()).toString()
			);
		}
		String eventName = ed.getBrokerEventTypeName().toString();
		
		BrokerEvent be = null;
		try {
			// Decodes without replacing the message body, so the caller's message keeps its byte
			// form when it has one.
			IData body = decodeToIData(msg, false);
			// Check if there is BrokerEvent in pipeline
			if (body != null && _usePipelineBrokerEvent) {
				IDataCursor ic = body.getCursor();
				// Retrieve BrokerEvent stored under $brokerEvent key in body of the message (IData document)
				Object o =IDataUtil.get(ic, "$brokerEvent");
				// check the type of retrieved object and cast it to BrokerEvent if needed
				if (o != null && o instanceof BrokerEvent) {
					be = (BrokerEvent) o;
				}
				// The cursor is destroyed only when it was created, which is inside this branch.
				ic.destroy();
			}
			// check whether we can skip encoding of document when BrokerEvent already exists in pipeline
			if (be == null) {
				// Binary encoding against the publish record; the resulting bytes are wrapped in
				// an event of the Broker type named by the record's event description.
				byte [] b = _coder.encodeToBytes(body,pubRecord);
				be = BrokerEvent.fromBinData(null, b, eventName);
				b = null;
			}
		}
		catch (Exception e) {
			Object[] args = {pubRecordName, e.getMessage()};
			throw new InvalidDocumentException(DispatchExceptionBundle.class, 
				DispatchExceptionBundle.INVALID_DOCUMENT, 
				"", 
				args);
		}
		return be;
	}
	
	/* 
	 * Decode a BrokerEvent into a DispatcherMessage
	 * 
	 */
	public static DispatcherMessage decode(BrokerEvent be) throws InvalidDocumentException, CommException {	
		return decode(be, false);	
	}
	
	/* 
	 * Decode a BrokerEvent into a DispatcherMessage, keeping only a wrapper of the event if headerOnly is set
	 * 
	 */
	public static DispatcherMessage decode(BrokerEvent be, boolean headerOnly) throws InvalidDocumentException, CommException {	
		try { 
			
			// The Broker type name is mapped back to a namespace record through the event
			// registry; an unregistered type ends with NO_PUBRECORD.
			Name eventName = Name.create(be.getTypeName());

			NSName pubRecordName = _eventRegistry.resolve(eventName);
			
			if (pubRecordName == null) {
				throw new InvalidDocumentException(DispatchExceptionBundle.class, 
						DispatchExceptionBundle.NO_PUBRECORD,
						"", eventName.toString());
			}
			
			//get the publish record and ensure this event belongs 
			NSRecord record = (NSRecord)_nameSpace.getNode(pubRecordName);
			EventDescription eventDesp = null;
			// The assignment inside the condition keeps eventDesp set for the storage-type checks
			// further down.
			if (record == null || 
					(eventDesp = record.getEventDescription()) == null) {
				throw new InvalidDocumentException(DispatchExceptionBundle.class, 
						DispatchExceptionBundle.NOT_PUB_RECORD,
						"", pubRecordName.getFullName());
			}

			byte[] b = be.toBinData();
			
			// The receipt id is read from the raw event bytes and becomes the "reid" header; for
			// storage type 1 it also serves as the message id fallback.
			String receiptId = BrokerUtil.retrieveEventID(b);
			// create the new DispatcherMessage
			DispatcherMessage msg = new DispatcherMessage(DISPATCHER_MESSAGE_CODER_ID);
			msg.setType(pubRecordName.getFullName());
			msg.setHeader("TPT", "BROKER");
			msg.setHeader("rseqn", String.valueOf(be.getReceiptSequenceNumber()));
			msg.setHeader("reid", receiptId);
			msg.setHeader("delc", Integer.toString(be.getRedeliveryCount()));
			
			String uuid = BrokerUtil.retrieveStringValue(b, _uuid);
			
			// With headerOnly the bytes are not kept; decodeToIData then returns the wrapper
			// unchanged because it is already an IData.
			if (!headerOnly){
				// store the actual event bytes
				msg.setData(b);
			}
			else {
				// store only an IData wrapper of the event
				msg.setData(buildIDataEventWrapper(be));
			}

			//set the msgID if the uuid is present, then the trackId, else let it default
			// depending on the storage type
			if (uuid != null && uuid.length() > 0) {
				msg.setMsgID(uuid);
			}
			else {
				String trackId = BrokerUtil.retrieveStringValue(b,_tid);
				
				if (trackId != null && trackId.length() > 0) {
					msg.setMsgID(trackId);
				} else if (eventDesp.getStorageType() == 0) {
					msg.setMsgID(UUID.generateFormattedMessage());
				}
				else if (eventDesp.getStorageType() == 1) {
					// Set to the receipt Id of the event.
					msg.setMsgID(receiptId);
				}
			}
			// Drops the local reference to the byte array; when headerOnly is false, msg still
			// holds it.
			b = null;
					
			// The PTYPE header is set only for storage types 0 and 1; other values leave it
			// absent.
			if (eventDesp.getStorageType() == 0) {
				msg.setHeader(DispatcherMessage.KEY_PERSISTENCE_TYPE, DispatcherMessage.KEY_PERSISTENCE_TYPE_VOLATILE);
			}
			else if (eventDesp.getStorageType() == 1) {
				msg.setHeader(DispatcherMessage.KEY_PERSISTENCE_TYPE, DispatcherMessage.KEY_PERSISTENCE_TYPE_PERSISTENT);
			}
			
			return msg;
		}
		catch (BrokerCoderRuntimeException bce) {
			// Only coder runtime failures are caught here; the InvalidDocumentExceptions thrown
			// above pass straight through.
			Object[] args = { be.getTypeName(), bce };
			JournalLogger.logError(3, 98, args);

			throw new InvalidDocumentException(bce);
		}
	}
	
	/*
	 * Decodes IData <body> of the message to create an object with corresponding pub.record name. When changeBodyToIdata is true,
	 * the decoded document replaces the message body.
	 */
	public static IData decodeToIData(DispatcherMessage message, boolean changeBodyToIdata) throws InvalidDocumentException, CommException {
		try {
			
			Object storedData = message.getData();
			
			// A message with no body decodes to an empty document, not null.
			if (storedData == null) {
				return IDataFactory.create();				
			}else if (storedData instanceof byte[]) {
				NSRecord record = (NSRecord)_nameSpace.getNode(message.getType());
				
				if (record == null) {
					throw new InvalidDocumentException(DispatchExceptionBundle.class, 
							DispatchExceptionBundle.NOT_PUB_RECORD,
							"", message.getType());
				}
				
				byte[] b = (byte[])storedData;
				
				// The original bytes are kept only when the body is about to be replaced and
				// redelivery of the original message is enabled; otherwise they are lost after the
				// swap.
				if(changeBodyToIdata && _redeliverOriginalMessage)
				{
					message.set_originalData(storedData);
				}
				
				IData data = _coder.decodeFromBytes(b,record);

				// After the body is replaced, later calls take the IData branch and skip decoding.
				if(changeBodyToIdata)
					message.setData(data);				

				return data;
			} else if (storedData instanceof IData) {
				//if a changeBodyToIdata was called previously, we just return the document
				return (IData) storedData;
			}

		}
		catch (BrokerCoderRuntimeException bce) {
			Object[] args = { message.getType(), bce };
			JournalLogger.logError(3, 98, args);

			throw new InvalidDocumentException(bce);
		}
		catch (IOException bce)
		{
			Object[] args = { message.getType(), bce };
			JournalLogger.logError(3, 98, args);

			throw new CommException(bce);
		}
		
		// Reached only when the body is neither null, byte[] nor IData.
		return null;
	}
	/**
	 * Get the pub record name for the broker event.
	 * @param be Broker Event 
	 * @return NSName pub record name
	 */
	public static NSName getNameForBrokerEvent(BrokerEvent be) {
		return getNameForBrokerEvent(be.getTypeName());
	}
	/**
	 * Get the pub record name for the broker event.
	 * @param brokerEventName String containing broker event name 
	 * @return NSName pub record name
	 */
	public static NSName getNameForBrokerEvent(String brokerEventName) {
		// Returns null when the registry has no record for the name; callers must check.
		Name eventName = Name.create(brokerEventName);
		NSName pubRecordName = _eventRegistry.resolve(eventName);
		return pubRecordName;
	}
	/**
	 * Get the event description for a pub record name
	 * @param pubRecordName NSName for the pub event record
	 * @return EventDescription for the pub record
	 * @throws InvalidDocumentException
	 */
	public static final EventDescription getEventDescription(NSName pubRecordName) throws InvalidDocumentException {
		
		NSRecord pubRecord = null;
		EventDescription ed = null;
		
		try {
			pubRecord = (NSRecord) _nameSpace.getNode(pubRecordName);
			
			if (pubRecord == null) {
				throw new InvalidDocumentException(DispatchExceptionBundle.class, 
						DispatchExceptionBundle.NO_PUBRECORD,
						"", pubRecordName.getFullName());
			}
	
			//get/verify the event description of the publish record
			ed = pubRecord.getEventDescription();
			if (ed == null) {
				throw new InvalidDocumentException(DispatchExceptionBundle.class, 
						DispatchExceptionBundle.NOT_PUB_RECORD,
						"", pubRecordName.getFullName());
			}
			return ed;
		}
		catch (ClassCastException cce) {
			throw new InvalidDocumentException(DispatchExceptionBundle.class, 
					DispatchExceptionBundle.NOT_PUB_RECORD,
					"", pubRecordName==null? "null" : pubRecordName.getFullName());
		}
	}
	
	@Override
	public IDispatcherMessageCoder create() throws CommException {
		return new BrokerEventDispatcherMessageCoder();	 // create a BrokerEventDispatcherMessageCoder and return it. 
	}
	
	private static final String KEY_ENV = "_env";
	private static final String KEY_BROKER_EVENT = "$brokerEvent";
	/**
	 * Parses app specific info from event (like locale) and put into IData wrapper.
	 * @param be source BrokerEvent
	 * @return generated IData wrapper
	 */
	private static IData buildIDataEventWrapper(BrokerEvent be) {
		IData data = IDataFactory.create();
		IDataCursor ic = data.getCursor();
		
		// The event itself is kept under $brokerEvent, the key encode() looks for when reusing a
		// pipeline event.
		IDataUtil.put(ic, KEY_BROKER_EVENT, be);
		
		String locale = null;
		
		// Extract environment object from BrokerEvent
		if (be != null) {
			// A missing _env struct or locale field is ignored, leaving locale null.
			try {
				BrokerEvent envelope = be.getStructFieldAsEvent("_env");
				locale = envelope.getStringField("locale");			
			}
			catch (Exception e) {
				// field doesn't exist
			}
		}
		
		IData env = IDataFactory.create();
		ic = env.getCursor();		
		// The locale is put even when null, so _env always has a locale key.
		IDataUtil.put(ic, "locale", locale);
		
		// A fresh cursor on the outer document; the cursor on env is not destroyed.
		ic = data.getCursor();
		IDataUtil.put(ic, KEY_ENV, env);
		
		ic.destroy();
		
		return data;
	}
	
	
}
