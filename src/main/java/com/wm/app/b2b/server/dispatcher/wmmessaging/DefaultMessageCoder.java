/*
 * Turns IData documents into nConsumeEvent payloads and back, choosing a binary or an XML IData
 * coder from a "$coderType" property. encode fills the _env envelope with uuid, activation,
 * business context, locale, pubId, destId and tag. It copies those fields and every supported
 * _properties entry into event properties, serializes the whole document, and sets the priority
 * from _env. decode picks the coder from the event's property, copies envelope values into a
 * UMMessage, stamps the event id and time into _env, and attaches the event description found by
 * document type name. decodeToIData performs only the deserialization.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventProperties;
import com.zallador.g11n.util.iContext;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.text.UUID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class DefaultMessageCoder extends MessageCoder {

	/**
	 * Event property naming the payload coder; only XMLCODER_VALUE selects XML, and any other or
	 * absent value means binary.
	 */
	public static final String CODER_KEY = "$coderType";
	public static final String CODER_VALUE = "idata_bytes";
	public static final String XMLCODER_VALUE = "idata_xml_bytes";

	/**	
	 * 
	 * Package private constructor to prevent instantiation of this class outside the package.  
	 */
	DefaultMessageCoder() {
    }

	@Override
	public UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException {
		UMMessage umMessage = new UMMessage();
		IData data = null;
		
		byte[] buffer = event.getEventData();
		// A payload is required; an event with no data is rejected before any coder is built.
		if (buffer == null) {
			throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
					"DefaultMessageCoder#decode event data");
		}

		try {
			
			nEventProperties nevntProp= event.getProperties();
			IDataCoder coder =null;
			// XML is used only when the property is present and equals XMLCODER_VALUE; otherwise
			// binary decoding uses a DeepCloneReferenceManager.
			if(nevntProp!=null && nevntProp.containsKey(CODER_KEY) && nevntProp.getString(CODER_KEY).equals(XMLCODER_VALUE)){
				coder = new IDataXMLCoder();
			}else{
				coder = new IDataBinCoder(new DeepCloneReferenceManager());
			}
			data = coder.decodeFromBytes(buffer);
			IDataCursor ic = data.getCursor();
			// _env is optional; without it the UMMessage gets no activation, type or message id,
			// though data, event and delivery count are still set.
			IData envData = IDataUtil.getIData(ic, "_env");
			if (envData != null) {
				
				ic = envData.getCursor();
				long eventID = event.getEventID();
				String activation = IDataUtil.getString(ic, "activation");
				String uuid = IDataUtil.getString(ic, "uuid");
				umMessage.setActivationID(activation);
				umMessage.setType(pdtName);
				umMessage.setMsgID(uuid);
				// The event's id and timestamp are written into the decoded envelope, so services
				// that read _env see when and under which id the event arrived.
				IDataUtil.put(ic, "eventID", eventID);
				IDataUtil.put(ic, "recvTime", new Date(event.getTimestamp()));
			}
			ic.destroy();
			umMessage.setIData(data);
			umMessage.setMessage(event);
			// An event without a header is treated as delivered zero times before.
			umMessage.setDeliveryCount(event.getHeader() == null ? 0 : event.getHeader().getRedeliveredCount());
			// Needs a non-null pdtName; its exception is caught below and wrapped again in a
			// MessagingCoderException.
			umMessage.setEventDescription(getEventDescription(pdtName));

		} catch (Exception e) {
			// Any failure, including a malformed payload or a failed lookup, leaves as a
			// MessagingCoderException.
			throw new MessagingCoderException(e);
		}

		return umMessage;
	}

	@Override
	public nConsumeEvent encode(IData msg, String msgId, String pubId,
			String destId, String tag) throws MessagingCoderException {

		nEventProperties props = new nEventProperties();
		// The envelope is filled first, so uuid, activation and the other _env fields end up both
		// in the serialized payload and in the event properties.
		addEnvelopeProperties(msg, msgId, pubId, destId, tag, props);
		// _properties entries are copied for every coder; the XML branch copies them again and
		// then adds the coder marker.
		addCustomProperties(msg, props);
		byte[] byteMsg = null;
		try {
			IDataCursor ic = msg.getCursor();
			IData properties = IDataUtil.getIData(ic, "_properties");
			if(properties != null){
				IDataMap map  = new IDataMap(properties);
				if( map.getAsString(CODER_KEY) !=null && map.getAsString(CODER_KEY).equals(XMLCODER_VALUE)){
					byteMsg = fromIData(msg, new IDataXMLCoder());
					addCustomProperties(msg, props);
					props.put(CODER_KEY,XMLCODER_VALUE);
				}
			}
			// Binary is the default when no XML request was found.
			if(byteMsg==null){
				byteMsg= fromIData(msg, new IDataBinCoder(new DeepCloneReferenceManager()));
			}
			
		} catch (Exception e) {
			throw new MessagingCoderException(e);
		}
		nConsumeEvent evt;
		// A null or "$null" msgId builds the event without an id. The UUID generated in
		// addEnvelopeProperties is local to that method, so only the caller's msgId chooses the
		// constructor here.
		if (msgId == null || msgId.equals("$null")) {
			evt = new nConsumeEvent(props, byteMsg);
		} else {
			evt = new nConsumeEvent(msgId, props, byteMsg);
		}
		// Priority goes on the event's attributes, so it can only be set once the event exists.
		addAttributes(msg, evt);
		return evt;
	}

	/**
	 * Uses the same coder selection as decode but returns only the document, with no envelope
	 * changes and no UMMessage.
	 */
	public IData decodeToIData(nConsumeEvent event) throws MessagingCoderException {
		IData data = null;
		
		byte[] buffer = event.getEventData();
		if (buffer == null) {
			throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
					"DefaultMessageCoder#decode event data");
		}
		
		try {
			
			nEventProperties nevntProp= event.getProperties();
			IDataCoder coder =null;
			if(nevntProp!=null && nevntProp.containsKey(CODER_KEY) && nevntProp.getString(CODER_KEY).equals(XMLCODER_VALUE)){
				coder = new IDataXMLCoder();
			}else{
				coder = new IDataBinCoder(new DeepCloneReferenceManager());
			}
			data = coder.decodeFromBytes(buffer);
		} catch (Exception e) {
			throw new MessagingCoderException(e);
		}
		
		return data;
	}

	private byte[] fromIData(IData data, IDataCoder coder) throws Exception {
        byte[] b = null;
        // Writes into an in-memory stream that starts at 1024 bytes and grows as needed; an
        // IOException is wrapped in a plain Exception.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        try {
            coder.encode(baos, data);
            b = baos.toByteArray();
        }
        catch (IOException ioe) {
            throw new Exception(ioe);
        }
        return b;
    }

	/**
	 * Update IData with information from EnvelopeData
	 * 
	 * @param msg
	 *            - IData whose envelope is updated
	 */
	private void addEnvelopeProperties(IData msg, String msgId, String pubId,
			String destId, String tag, nEventProperties props) {
		// A null or empty msgId is replaced by a generated id, so the envelope gets a uuid unless
		// the caller passes "$null".
		if (msgId == null || msgId.length() == 0) {
			msgId = UUID.generateFormattedMessageWithWMTag();
		}
		
		String businessContext = null;
		String activation = null;
		String eventPubId = null;
		EnvelopeData envelope_data = null;
		IDataCursor msgCr = msg.getCursor();
		IData envelope = (IData) IDataUtil.get(msgCr, "_env");
		// A missing _env is created and inserted into msg, so the steps below and the
		// serialization see it.
		if (envelope == null) {
			envelope = IDataFactory.create();
			msgCr.insertAfter("_env", envelope);
		} else {
			String replyTo = IDataUtil.getString(envelope.getCursor(), "replyTo");
			String inputActivation = IDataUtil.getString(envelope.getCursor(), "activation");
			if (ValidationsUtil.isNullOREmpty(replyTo)) {
				IDataUtil.remove(envelope.getCursor(), "replyTo");
			}
			if (ValidationsUtil.isNullOREmpty(inputActivation)) {
				IDataUtil.remove(envelope.getCursor(), "activation");
			}
		}
		msgCr.destroy();
		IDataCursor eCr = envelope.getCursor();

		// With an invoke state, the locale comes from an existing _env locale or else from the
		// state's context, and a neutral context becomes iContext(""). Without a state, the
		// default context is used.
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			if (state.getEnvelopeData() == null) {
				state.initializeEnvelopeData();
			}
			envelope_data = new EnvelopeData(state.getEnvelopeData());
			iContext ictx = state.getIContext();
			String tmp = IDataUtil.getString(eCr, "locale");
			if (tmp != null) {
				ictx = new iContext(tmp);
			}
			if (ictx.isNeutral()) {
				ictx = new iContext("");
			}
			IDataUtil.put(eCr, "locale", ictx.toString());
		} else {
			IDataUtil.put(eCr, "locale", iContext.getDefault().toString());
		}

		// Example: if the caller set no activation, the current activation ID from the envelope
		// data is used. A value of "$null" removes the field and keeps it out of the event
		// properties.
		activation = IDataUtil.getString(eCr, "activation");
		if (envelope_data != null) {
			envelope_data.updateActivation(activation);
			if (activation == null) {
				activation = envelope_data.getCurrentActivationID();
			}
			// businessContext is still null here, so it is created whenever envelope data exists.
			if (businessContext == null) {
				businessContext = envelope_data.createBusinessContext(state);
			}
		}
		if (activation != null) {
			if (activation.equals("$null")) {
				IDataUtil.remove(eCr, "activation");
			} else {
				IDataUtil.put(eCr, "activation", activation);
				props.put("activation", activation);
			}
		}
		
		if (businessContext != null) {
			if (businessContext.equals("$null")) {
				IDataUtil.remove(eCr, "businessContext");
			} else {
				IDataUtil.put(eCr, "businessContext", businessContext);
				props.put("businessContext", businessContext);
			}
		}

		if (msgId != null) {
			// The "$null" sentinel removes the uuid from the envelope and leaves it out of the
			// properties, instead of storing the literal text.
			if (msgId.equals("$null")) {
				IDataUtil.remove(eCr, "uuid");
			} else {
				IDataUtil.put(eCr, "uuid", msgId);
				props.put("uuid", msgId);
			}
		}
		if (pubId != null) {
			if (eventPubId!=null && eventPubId.equals("$null")) {
				IDataUtil.remove(eCr, "pubId");
			} else {
				IDataUtil.put(eCr, "pubId", pubId);
				props.put("pubId", pubId);
			}
		} 
		// A non-null destId is recorded in both the envelope and the event properties.
		if (destId != null) {
			IDataUtil.put(eCr, "destId", destId);
			props.put("destId", destId);
		}
		// add tag as an envelope property
		if (tag != null) {
			try {
				// The tag must parse as an int; for example, "42" becomes 42 in both places. A
				// non-numeric tag is logged and skipped, and encoding goes on.
				int tagAsInt = Integer.valueOf(tag);
				IDataUtil.put(eCr, "tag", tagAsInt);
				props.put("tag", tagAsInt);
			} catch (Throwable nfe) {
				Server.logError(nfe);
			}
		}
		eCr.destroy();
	}

	/**
	 * Add the contents of the _properties node to the nEventProperties
	 * 
	 * @param msg
	 *            - IData of the event
	 * @param props
	 *            - the event properties
	 */
	private void addCustomProperties(IData msg, nEventProperties props) {
		IDataCursor ic = msg.getCursor();
		IData properties = IDataUtil.getIData(ic, "_properties");
		if (properties != null) {
			ic = properties.getCursor();
			// Each entry is copied with its own primitive type. Values of other types, such as
			// nested IData or Date, are skipped without notice.
			while (ic.next()) {
				String key = ic.getKey();
				Object value = ic.getValue();
				if (value instanceof String) {
					props.put(key, (String) value);
				} else if (value instanceof Integer) {
					props.put(key, ((Integer) value).intValue());
				} else if (value instanceof Long) {
					props.put(key, ((Long) value).longValue());
				} else if (value instanceof Boolean) {
					props.put(key, ((Boolean) value).booleanValue());
				} else if (value instanceof Double) {
					props.put(key, ((Double) value).doubleValue());
				} else if (value instanceof Float) {
					props.put(key, ((Float) value).floatValue());
				} else if (value instanceof Character) {
					props.put(key, ((Character) value).charValue());
				} else if (value instanceof Short) {
					props.put(key, ((Short) value).shortValue());
				} else if (value instanceof byte[]) {
					props.put(key, (byte[]) value);
				} else if (value instanceof Byte) {
					props.put(key, ((Byte) value).byteValue());
				}
			}
		}
	}

	/**
	 * Add message attributes given IData based on _env.priority
	 * 
	 * @param msg
	 *            - the IData
	 * @param evt
	 *            - the event
	 */
	private void addAttributes(IData msg, nConsumeEvent evt) {
		IDataCursor cr = msg.getCursor();
		IData envelope = (IData) IDataUtil.get(cr, "_env");
		if (envelope != null) {
			IDataCursor envCr = envelope.getCursor();
			// The priority is read as a string; for example, "7" becomes byte 7, while a
			// non-number is dropped just like an out-of-range value.
			String priorityStr = IDataUtil.getString(envCr, "priority");
			if (priorityStr != null) {
				try {
					int priority= Integer.valueOf(priorityStr);
					// verify that the priority is in range. if not, the
					// priority will be ignored.
					if ((priority >= 0) && (priority <= 9)) {
						evt.getAttributes().setPriority((byte) priority);
					}
				} catch (NumberFormatException pe) {
					// ignore
				}
			}
		}
		cr.destroy();
	}

	 private EventDescription getEventDescription(String pdtName) throws MessagingCoderException
	    {
	        EventDescription eventDesc = null;
	        if (pdtName == null)
	            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER, 
	                 "DefaultMessageCoder#decode event data#unable to construct EventDescription as pdtName is null "+pdtName);
	        // The name is resolved in the current namespace and the node is cast to NSRecord. A
	        // missing node, or a node of another kind, makes this throw, and decode wraps that
	        // error.
	        NSName pdt = NSName.create(pdtName); 
	        NSNode node = Namespace.current().getNode(pdt);
	        eventDesc =((NSRecord)node).getEventDescription();
	        return eventDesc;
	    }
}
