/*
 * Defines a generic base for wrapping a message from a messaging provider as an IMessage.
 * Subclasses supply the type name and the IData view of the payload. getAsData and getValues
 * combine the type, that IData and the message id into one record.
 */
package com.wm.app.b2b.server.cm.message;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import com.wm.util.Values;

/**
 * The type parameter is the provider's own message class; the constructor keeps the instance as
 * given.
 */
abstract public class MessageWrapper<T> implements IMessage
{

	protected IData _data;
	protected T _messageFromProvider;
	protected String _msgID;
	protected int _deliveryCount = 0;

	private static final String KEY_DATA = "data";
	public static final String KEY_TYPE = "type";

	private static final String KEY_MSGID = "msgId";

	/**
	 * @param cm: message originating from the messaging provider
	 */
	public MessageWrapper(T cm)
	{
		_messageFromProvider = cm;
	}

	/**
	 * Returns a new empty Header whatever name is asked for.
	 */
	public Header getHeader(String name)
	{
		return new Header();
	}

	public Header[] getHeaders()
	{
		return new Header[]
		{ new Header() };
	}

	/*
	 * (non-Javadoc)
	 * @see com.wm.msg.IMessage#getType()
	 */
	@Override
	public abstract String getType();

	/**
	 * Delegates to the subclass's getIData rather than reading _data, so the result reflects the
	 * wrapped provider message.
	 */
	@Override
	public Object getData()
	{
		return getIData();
	}

	public abstract IData getIData();

	public String getMsgID()
	{
		return _msgID;
	}

	public T getMessage()
	{
		return _messageFromProvider;
	}

	public void setData(Object data)
	{
		setIData( (IData)data);
	}

	public void setIData(IData data)
	{
		_data = data;
	}

	@Override
	public Values getValues()
	{
		return Values.use(getAsData());
	}

	public int getDeliveryCount()
	{
		return _deliveryCount;
	}

	/**
	 * Builds a new three-entry IData on each call: type, data and msgId, taken from the current
	 * getter results.
	 */
	public IData getAsData()
	{
		Object[][] o = 
		{
			{ KEY_TYPE, getType() },
			{ KEY_DATA, getData() },
			{ KEY_MSGID, getMsgID() }
		};
		return IDataFactory.create(o);
	}

}
