/*
 * Wraps one consumed event as a trigger message, holding a type, an IData payload and a message ID
 * that callers supply through setters. It presents them as IData, Values, or the payload nested
 * under one container key. Persistence, transience and redelivery questions go to the wrapped
 * event. Headers are not read from the event.
 */
package com.wm.app.b2b.server.dispatcher.um.trigger;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.dispatcher.wmmessaging.Message;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.EventDescription;
import com.wm.msg.Header;
import com.wm.util.Values;

public class UMMessage extends Message<nConsumeEvent> {
	private String _activationID;
	public static final String KEY_HDR = "header";
	public static final String KEY_DATA = "data";
	public static final String KEY_TYPE = "type";
	public static final String KEY_CODER = "coder";
	public static final String KEY_DATA_SRC = "dataSource";
	public static final String KEY_MSGID = "msgId";
	public static final String MESSAGE_CONTAINER = "UMMessage";
	
	private EventDescription eventDescription;

	public UMMessage() {
	}

	public void setMessage(nConsumeEvent event) {
		_event = event;
	}

	public void setDeliveryCount(int deliveryCount) {
		_deliveryCount = deliveryCount;
	}

	public String getActivationID() {
		return _activationID;
	}

	public void setActivationID(String activationId) {
		_activationID = activationId;
	}

	@Override
	public Values getValues() {
		return Values.use(getAsData());
	}

	public IData getAsData() {
		// Built anew on each call from the current type, payload and ID, so values set later show
		// up in the next call.
		Object[][] fields = { { KEY_TYPE, _type }, { KEY_DATA, _data }, { KEY_MSGID, _msgID } };
		return IDataFactory.create(fields);
	}

	public void setMsgID(String msgID) {
		_msgID = msgID;
	}

	public IData getIDataContainer() {
		// With no payload there is nothing to wrap, so callers get null rather than an empty
		// container.
		if (_data == null) {
			return null;
		}
		IData inputs = IDataFactory.create();
		IDataCursor inputsCr = inputs.getCursor();
		// The payload is nested as the single entry under the container key, and the cursor is
		// released before returning.
		inputsCr.insertAfter(MESSAGE_CONTAINER, _data);
		inputsCr.destroy();
		return inputs;
	}

	public void setData(Object data) {
		// Any argument that is not IData fails the cast with ClassCastException; null is stored as
		// is.
		_data = (IData) data;
	}

	public void setIData(IData data) {
		_data = data;
	}

	public Header getHeader(String name) {
		// The name is ignored, and each call returns a new empty Header.
		return new Header();
	}

	public Header[] getHeaders() {
		return new Header[] { new Header() };
	}

	public void setType(String type) {
		_type = type;
	}

	public boolean isPersistent() {
		return getMessage().isPersistant();
	}

	public boolean isTransient() {
		return getMessage().isTransient();
	}

	public boolean isRedelivered() {
		// An event without a header counts as not redelivered instead of failing.
		return getMessage().getHeader() != null && getMessage().getHeader().isRedelivered();
	}

	public EventDescription getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(EventDescription eventDescription) {
		this.eventDescription = eventDescription;
	}
}
