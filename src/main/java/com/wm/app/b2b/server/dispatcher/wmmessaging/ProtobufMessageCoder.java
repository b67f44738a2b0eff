/*
 * Converts between messaging events that carry protobuf bytes and IData documents, using an
 * NSRecord's protobuf descriptor to drive IDataProtoBufCoder both ways. On decode, the event bytes
 * become IData. Fields from its "_env" record are copied onto a UMMessage, and the broker event ID
 * and receive time are written back into that record. On encode, the outgoing document's "_env"
 * record is filled in first, then the document is serialized and wrapped in an nProtobufEvent
 * named after the encoded record name. The _nsr field is shared by both directions: decode looks
 * it up by pdtName and caches it when unset, while encode uses it as already set.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nProtobufEvent;
import com.zallador.g11n.util.iContext;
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
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataProtoBufCoder;
import com.wm.util.coder.ProtobufUtil;
import com.wm.util.text.UUID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class ProtobufMessageCoder extends MessageCoder {
	/**
	 * Record whose protobuf descriptor defines the wire format; it stays null with the no-arg
	 * constructor until the first decode resolves it.
	 */
	private NSRecord _nsr;

	public ProtobufMessageCoder() {
	}

	public ProtobufMessageCoder(NSRecord nsr) {
		this._nsr = nsr;
	}

	public UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException {
		UMMessage umMessage = new UMMessage();
		IData data = null;
		byte[] buffer = event.getEventData();
		if (buffer == null) {
			throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
					"ProtobufMessageCoder#decode event data");
		}

		// The lookup runs only while _nsr is unset, so once cached the first record is kept for
		// later calls whatever pdtName they pass.
		if (this._nsr == null) {
			NSNode nsnode = Namespace.current().getNode(pdtName);
			if ((nsnode != null) && ((nsnode instanceof NSRecord))) {
				this._nsr = ((NSRecord) nsnode);
			}
		}

		if (this._nsr == null) {
			throw new MessagingCoderException(MessagingBundle.UM_PROTOBUF_CODER_NO_NSRECORD,
					pdtName);
		}

		// The coder decodes against these descriptor bytes, so a record without them cannot be
		// used.
		if (this._nsr.getProtoBufDescriptorBytes() == null) {
			throw new MessagingCoderException(MessagingBundle.UM_PROTOBUF_CODER_NO_DESCRIPTOR,
					pdtName);
		}

		try {
			IDataProtoBufCoder coder = new IDataProtoBufCoder(this._nsr, new DeepCloneReferenceManager());
			data = coder.decodeFromBytes(buffer);
			IDataCursor ic = data.getCursor();
			IData envData = IDataUtil.getIData(ic, "_env");
			// Without an "_env" record the message gets no activation or message ID, and no event
			// ID or receive time is added.
			if (envData != null) {
				ic = envData.getCursor();

				long eventID = event.getEventID();

				String activation = IDataUtil.getString(ic, "activation");
				String uuid = IDataUtil.getString(ic, "uuid");

				umMessage.setActivationID(activation);
				umMessage.setType(pdtName);
				umMessage.setMsgID(uuid);
				// These are written into the decoded envelope itself, so consumers of the IData
				// see the broker's event ID and timestamp.
				IDataUtil.put(ic, "eventID", Long.valueOf(eventID));
				IDataUtil.put(ic, "recvTime", new Date(event.getTimestamp()));
			}
			ic.destroy();
			umMessage.setIData(data);
			umMessage.setMessage(event);
			// An event with no header counts as delivered zero times before.
			umMessage.setDeliveryCount(event.getHeader() == null ? 0 : event.getHeader().getRedeliveredCount());
			umMessage.setEventDescription(getEventDescription(pdtName));
		} catch (Exception e) {
			throw new MessagingCoderException(e);
		}

		return umMessage;
	}

	public nConsumeEvent encode(IData msg, String msgId, String pubId, String destId, String tag)
			throws MessagingCoderException {
		// Fills the envelope in place before serializing, so the envelope fields end up in the
		// encoded bytes and the caller's IData is changed.
		addEnvelopeProperties(msg, msgId, pubId, destId, tag);
		byte[] byteMsg;
		try {
			byteMsg = fromIData(msg);
		} catch (Exception e) {
			Server.logError(e);
			throw new MessagingCoderException(e);
		}
		String protoDescription = this._nsr.getNSName().toString();
		protoDescription = ProtobufUtil.encodeISName(protoDescription);
		nProtobufEvent event;
		// A null msgId or the "$null" marker builds the event without an explicit ID.
		if ((msgId != null) && (!msgId.equals("$null"))) {
			event = new nProtobufEvent(msgId, byteMsg, protoDescription);
		} else {
			event = new nProtobufEvent(byteMsg, protoDescription);
		}
		return event;
	}

	private byte[] fromIData(IData data) throws Exception {
		byte[] b = null;

		IDataProtoBufCoder coder = new IDataProtoBufCoder(this._nsr, new DeepCloneReferenceManager());

		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
			coder.encode(baos, data);
			b = baos.toByteArray();
		} catch (IOException ioe) {
			throw new Exception(ioe);
		}
		return b;
	}

	private void addEnvelopeProperties(IData msg, String msgId, String pubId, String destId, String tag) {
		if ((msgId == null) || (msgId.length() == 0)) {
			// A missing or empty ID is replaced by a generated one. This changes only the local
			// copy, not the msgId that encode later checks.
			msgId = UUID.generateFormattedMessageWithWMTag();
		}

		String businessContext = null;
		String activation = null;
		String eventPubId = null;
		EnvelopeData envelope_data = null;
		IDataCursor msgCr = msg.getCursor();
		IData envelope = (IData) IDataUtil.get(msgCr, "_env");
		if (envelope == null) {
			envelope = IDataFactory.create();
			msgCr.insertAfter("_env", envelope);
		}
		msgCr.destroy();

		IDataCursor eCr = envelope.getCursor();

		InvokeState state = InvokeState.getCurrentState();

		// Under an invoke state, a "locale" already in the envelope wins over the state's context,
		// and a neutral context is stored as iContext(""). Without a state, the default locale is
		// stored.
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

		activation = IDataUtil.getString(eCr, "activation");
		businessContext = IDataUtil.getString(eCr, "businessContext");
		eventPubId = IDataUtil.getString(eCr, "pubId");
		// An empty or absent envelope activation falls back to the state's current activation ID,
		// and a missing business context is created from the state.
		if (envelope_data != null) {
			envelope_data.updateActivation(activation);
			if ((activation == null) || (activation.length() < 1)) {
				activation = envelope_data.getCurrentActivationID();
			}
			if (businessContext == null) {
				businessContext = envelope_data.createBusinessContext(state);
			}
		}

		// "$null" works as a removal marker: an activation of "$null" deletes the key, while any
		// other value is written.
		if (activation != null) {
			if (activation.equals("$null")) {
				IDataUtil.remove(eCr, "activation");
			} else {
				IDataUtil.put(eCr, "activation", activation);
			}
		}

		if (businessContext != null) {
			if (businessContext.equals("$null")) {
				IDataUtil.remove(eCr, "businessContext");
			} else {
				IDataUtil.put(eCr, "businessContext", businessContext);
			}
		}

		if (msgId != null) {
			if (msgId.equals("$null")) {
				IDataUtil.remove(eCr, "uuid");
			} else {
				IDataUtil.put(eCr, "uuid", msgId);
			}
		}

		// The pubId argument is dropped, and the key removed, only when the envelope already holds
		// "$null" for pubId.
		if (pubId != null) {
			if ((eventPubId != null) && (eventPubId.equals("$null"))) {
				IDataUtil.remove(eCr, "pubId");
			} else {
				IDataUtil.put(eCr, "pubId", pubId);
			}
		}

		if (destId != null) {
			IDataUtil.put(eCr, "destId", destId);
		}

		// The tag must parse as an int: "7" is stored as Integer 7, while a non-numeric tag is
		// logged and left out.
		if (tag != null) {
			try {
				int tagAsInt = Integer.valueOf(tag).intValue();
				IDataUtil.put(eCr, "tag", Integer.valueOf(tagAsInt));
			} catch (Throwable nfe) {
				Server.logError(nfe);
			}
		}
		eCr.destroy();
	}

	/**
	 * Resolves pdtName from the namespace afresh rather than using _nsr, and casts the node to
	 * NSRecord to read its event description.
	 */
	private EventDescription getEventDescription(String pdtName) throws MessagingCoderException {
		EventDescription eventDesc = null;

		if (pdtName == null) {
			throw new MessagingCoderException(MessagingBundle.UM_PROTOBUF_CODER_NO_PDTNAME);
		}

		NSName pdt = NSName.create(pdtName);
		NSNode node = Namespace.current().getNode(pdt);
		NSRecord netRecord = (NSRecord) node;
		eventDesc = netRecord.getEventDescription();

		return eventDesc;
	}
}
