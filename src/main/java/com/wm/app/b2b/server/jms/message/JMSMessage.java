/*
 * Holds one inbound JMS message as a plain bean: its IData document, the original JMS Message, an
 * ID, type, delivery count, activation ID and UUID. getAsData and getValues expose type, data and
 * ID as a new document, and getIDataContainer wraps the data under one key.
 */
package com.wm.app.b2b.server.jms.message;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.Values;

import javax.jms.Message;

/**
 * Container for an inbound JMS message, holding its IData form and
 * related message information.
 */
public class JMSMessage implements IMessage {
	private IData _data;
	private Message _message;
	private String _msgID;
	private String _type;
	private int _deliveryCount;
	private String _activationID;
	private String _uuid;

	public Message getMessage() {
		return this._message;
	}

	public void setMessage(Message msg) {
		this._message = msg;
	}

	public int getDeliveryCount() {
		return this._deliveryCount;
	}

	public void setDeliveryCount(int delCount) {
		this._deliveryCount = delCount;
	}

	public String getMsgID() {
		return this._msgID;
	}

	public String getActivationID() {
		return this._activationID;
	}

	public void setActivationID(String actId) {
		this._activationID = actId;
	}

	public com.wm.util.Values getValues() {
		return com.wm.util.Values.use(getAsData());
	}

	/**
	 * Builds a new IData on each call from the current field values, so later setter calls are not
	 * reflected in documents already returned.
	 */
	public com.wm.data.IData getAsData() {
		Object keys[][] = { { "type", this._type }, { "data", this._data }, {
				"msgId", this._msgID } };

		return IDataFactory.create(keys);
	}

	public void setMsgID(String id) {
		this._msgID = id;
	}

	public String getUUID() {
		return this._uuid;
	}

	public void setUUID(String uuid) {
		this._uuid = uuid;
	}

	public Object getData() {
		return this._data;
	}

	public IData getIData() {
		return (IData) this._data;
	}

	/**
	 * Wraps the data document itself as the only entry under the "JMSMessage" key, for example
	 * {JMSMessage: data}.
	 */
	public IData getIDataContainer(){
		if(_data == null) return null;

		IData inputs = IDataFactory.create();
		IDataCursor inputsCr = inputs.getCursor();
		inputsCr.insertAfter(MESSAGE_CONTAINER, _data);
		inputsCr.destroy();

		return inputs;
	}

	public void setData(Object data) {
		// The cast makes any non-null argument that is not an IData throw ClassCastException.
		this._data = (IData) data;
	}

	public void setIData(IData data) {
		this._data = data;
	}

	/**
	 * The name is ignored; each call returns a newly constructed Header.
	 */
	public Header getHeader(String name) {
		Header header = new Header();

		return header;
	}

	public Header[] getHeaders() {
		Header header[] = { new Header() };

		return header;
	}

	public String getType() {
		return this._type;
	}

	public void setType(String type) {
		this._type = type;
	}

        /**
         * These values match the literal keys that getAsData writes for type, data and msgId.
         */
        public static final String KEY_HDR = "header";
        public static final String KEY_DATA = "data";
        public static final String KEY_TYPE = "type";
        public static final String KEY_CODER = "coder";
        public static final String KEY_DATA_SRC = "dataSource";
        public static final String KEY_MSGID = "msgId";
	public static final String MESSAGE_CONTAINER = "JMSMessage";

}
