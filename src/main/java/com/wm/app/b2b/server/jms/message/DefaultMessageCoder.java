package com.wm.app.b2b.server.jms.message;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * A <code>MessageCoder</code> bridges the IData content of an Integration Server service
 * and a JMS Message.
 */
public class DefaultMessageCoder implements MessageCoder {

	public static final String CODER_KEY = "$coderType";
	public static final String CODER_VALUE = "idata_bytes";
	public static final String XMLCODER_VALUE = "idata_xml_bytes";

	public static final String TYPE_STRING = "string";
	public static final String TYPE_OBJECT = "object";
	public static final String TYPE_MAP = "map";
	public static final String TYPE_STREAM = "stream";
	public static final String TYPE_DATA = "data";
	public static final String TYPE_BYTES = "bytes";
	public static final String TYPE_MSG = "message";
	
	//Special (reserved) IData headers
	private static final String MSG_HEADER = "header";
	private static final String MSG_PROPERTIES = "properties";
	private static final String MSG_BODY = "body";
	private static final String PROP_UUID = "uuid";
	private static final String PROP_ACTIVATION = "activation";

	/**
	 * DefaultMessageCoder constructor.
	 */
	public DefaultMessageCoder() {
	}

	/**
	 * Write the IData to a valid JMS message. The body IData should contain
	 * one of a few top level keys in order to construct the message.
	 * Currently the list of supported keys are:
	 * 
	 * <code>string</code>: Object must be of class <code>String</code>.<BR>
	 * A message of type <code>TextMessage</code> will be generated.
	 * 
	 * <code>object</code>: Object must be of class <code>Serializable</code>.<BR>
	 * A message of type <code>ObjectMessage</code> will be generated.
	 * 
	 * <code>bytes</code>: Object must be of type <code>byte[]</code> or <code>Byte[]</code>.<BR>
	 * A message of type <code>BytesMessage</code> will be generated.
	 * 
	 * <code>data</code>: Object must be of type <code>IData</code>.  Valid IData
	 * types are determined by the IDataCoder specified in the property, <code>$coderType</code>.<BR>
	 * A message of type <code>ByteMessage</code> will be generated.
	 * 
	 * <code>message</code>: Object must be of type <code>Message</code>.  No translation is
	 * performed on the message, but returned directly.
	 * 
	 *@param body top level pipeline of document
	 *@param props pipeline of properties
	 *@param session the session used to create the message
	 *@return JMS message
	 *@exception JMSCoderException thrown if the message contents are of an unknown type
	 */
	public Message toMessage(IData body, IData props, Session session)
		throws JMSCoderException, JMSException {
		if (session == null) {
			throw new JMSCoderException(
				JMSBundle.MISSING_REQUIRED_PARAMETER,
				"session");
		}
		Message body_msg = null;
		IDataCursor bodyCr = null;
		IDataCursor propCr = null;
		try {
			if (body == null) {
				body_msg = session.createMessage();
			} else {
				bodyCr = body.getCursor();
				if (props != null) {
					propCr = props.getCursor();
				}
				if (bodyCr.first(TYPE_STRING)) {
					Object o = bodyCr.getValue();
					if (o instanceof String) {
						body_msg =
							session.createTextMessage((String) o);
					} else {
						throw new JMSCoderException(
							JMSBundle.DECODING_ERROR_STRING);
					}
				} else if (bodyCr.first(TYPE_BYTES)) {
					Object o = bodyCr.getValue();
					body_msg = session.createBytesMessage();
					if (o instanceof byte[]) {
						((BytesMessage) body_msg).writeBytes((byte[]) o);
					} else if (o instanceof Byte[]) {
						Byte[] b = (Byte[]) o;
						for (int x = 0; x < b.length; x++) {
							((BytesMessage) body_msg).writeByte(
								b[x].byteValue());
						}
					} else {
						throw new JMSCoderException(
							JMSBundle.DECODING_ERROR_BYTES);
					}
				} else if (bodyCr.first(TYPE_OBJECT)) {
					Object o = bodyCr.getValue();
					if (o instanceof Serializable) {
						body_msg = session.createObjectMessage();
						((ObjectMessage) body_msg).setObject(
							(Serializable) o);
					} else {
						throw new JMSCoderException(
							JMSBundle.DECODING_ERROR_OBJECT);
					}
				} else if (bodyCr.first(TYPE_DATA)) {
					Object o = bodyCr.getValue();
					if (o instanceof IData) {
						body_msg = session.createBytesMessage();
						byte[] b = null;
						if ((propCr != null)
							&& propCr.first(CODER_KEY)
							&& ((String) propCr.getValue()).equals(
								XMLCODER_VALUE)) {
							b = fromIData((IData) o, new IDataXMLCoder());
							((Message) body_msg).setStringProperty(
								CODER_KEY,
								XMLCODER_VALUE);
						} else {
							b = fromIData((IData) o, new IDataBinCoder(new DeepCloneReferenceManager()));
							((Message) body_msg).setStringProperty(
								CODER_KEY,
								CODER_VALUE);
						}
						((BytesMessage) body_msg).writeBytes(b);
					} else {
						throw new JMSCoderException(
							JMSBundle.DECODING_ERROR_IDATA);
					}
				} else if (bodyCr.first(TYPE_MSG)) {
					Object o = bodyCr.getValue();
					if (o instanceof Message) {
						// no translation, so just return msg
						body_msg = (Message) o;
					} else {
						throw new JMSCoderException(
							JMSBundle.DECODING_ERROR_MESSAGE);
					}
				} else {
					body_msg = session.createMessage();
					JournalLogger.logDebugPlus(1, 81, 134);
				}
			}
		} finally {
			if (bodyCr != null)
				bodyCr.destroy();
		}
		return body_msg;
	}

	/**
	 * Create a JMSMessage from a JMS message.  The message properties are
	 * added under <code>properties</code>, the header fields under
	 * <code>header</code> and the content under <code>body</code>.
	 * 
	 * For the handling of the content (body) of the message, the following class
	 * to key mapping is done:
	 * <code>TextMessage</code> -&gt; <code>string</code>
	 * <code>ObjectMessage</code> -&gt; <code>object</code>
	 * <code>BytesMessage</code> -&gt; if the '$coderType' property is set to a known coder, <code>data</code>, else <code>bytes</code>
	 * <code>MapMessage</code>   -&gt; <code>message</code>
	 * <code>StreamMessage</code>-&gt; <code>message</code>
	 * <code>Message</code>      -&gt; <code>message</code>
	 * 
	 *@param msg JMS message
	 *@param includeMsg also include original JMS message (optional)
	 *@return JMSMessage based on JMS message
	 */
	public JMSMessage fromMessage(Message msg, boolean includeMsg)
		throws JMSCoderException {
		IData doc = IDataFactory.create();
		IDataCursor docCr = doc.getCursor();
		JMSMessage jmsDoc = new JMSMessage();
		if (msg == null)
			return null;

		try {
			String uuid = null;
			String actId = null;

			// add properties
			IData props = IDataFactory.create();
			IDataCursor cr = props.getCursor();

			Enumeration e = msg.getPropertyNames();
			if (e != null) {
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					Object value = msg.getObjectProperty(key);
					IDataUtil.put(cr, key, value);

					if (key.equals(PROP_UUID)) {
						uuid = String.valueOf(value);
					} else if (key.equals(PROP_ACTIVATION)) {
						actId = String.valueOf(value);
					}
				}
			}
			IDataUtil.put(docCr, MSG_PROPERTIES, props);
			
			//Update the delivery count
			if(msg.propertyExists("JMSXDeliveryCount")){
				int delCount = msg.getIntProperty("JMSXDeliveryCount");
				jmsDoc.setDeliveryCount(delCount);
				IDataUtil.put(cr, "JMSXDeliveryCount", delCount);
			}else if(!msg.getJMSRedelivered()){
				jmsDoc.setDeliveryCount(1);
			}else{
				//This shouldn't have happened. But in case it did, set it to non-zero value.
				jmsDoc.setDeliveryCount(-1);
			}


			//Reset msg ID for a message, if it's not present, fall back to JMSMessageID
			if (uuid == null || uuid.length() < 1) {
				jmsDoc.setMsgID(msg.getJMSMessageID());
			} else {
				jmsDoc.setUUID(uuid);
				jmsDoc.setMsgID(uuid);
			}

			//Update the activation ID
			if (actId != null && actId.length() > 0) {
				jmsDoc.setActivationID(actId);
			}

			// add header
			IData header = IDataFactory.create();
			IDataCursor headerCr = header.getCursor();
			IDataUtil.put(headerCr,"JMSCorrelationID",msg.getJMSCorrelationID());
			IDataUtil.put(headerCr,"JMSDeliveryMode",msg.getJMSDeliveryMode());
			IDataUtil.put(headerCr,"JMSDestination",String.valueOf(msg.getJMSDestination()));
			IDataUtil.put(headerCr, "JMSExpiration",msg.getJMSExpiration());
			IDataUtil.put(headerCr,"JMSMessageID",msg.getJMSMessageID());
			IDataUtil.put(headerCr,"JMSPriority",JMSUtil.getMessagePriority(msg));
			IDataUtil.put(headerCr,"JMSRedelivered",msg.getJMSRedelivered());
			IDataUtil.put(headerCr,"JMSReplyTo",String.valueOf(msg.getJMSReplyTo()));
			IDataUtil.put(headerCr,"JMSTimestamp",msg.getJMSTimestamp());
			IDataUtil.put(headerCr,"JMSType",msg.getJMSType());
			IDataUtil.put(docCr, MSG_HEADER, header);

			// add body
			IData body = IDataFactory.create();
			IDataCursor bodyCr = body.getCursor();
			if (includeMsg) {
				IDataUtil.put(bodyCr, TYPE_MSG, msg);
			}
			if (msg instanceof TextMessage) {
				// get the body as a string
				IDataUtil.put(bodyCr,TYPE_STRING,((TextMessage) msg).getText());
			} else if (msg instanceof ObjectMessage) {
				// get the body as an object
				IDataUtil.put(bodyCr,TYPE_OBJECT,((ObjectMessage) msg).getObject());
			} else if (msg instanceof MapMessage) {
				// pass the map message itself
				IDataUtil.put(bodyCr,TYPE_MSG,(MapMessage) msg);
			} else if (msg instanceof StreamMessage) {
				// pass the stream message itself
				IDataUtil.put(bodyCr,TYPE_MSG,(StreamMessage) msg);
			} else if (msg instanceof BytesMessage) {
				//Reset the byte message data
				try {
					((BytesMessage)msg).reset();	
				}catch(JMSException jmse){
					JournalLogger.logError(998, 134, "Exception occurred while resetting the byte message:: " + JMSUtil.jmsExceptionToString(jmse));
				}
				
				//Get the body as bytes
				byte[] b = new byte[(int)((BytesMessage)msg).getBodyLength()];
				((BytesMessage)msg).readBytes(b);

				// Check for serialized idata
				if (msg.propertyExists(CODER_KEY)
					&& msg.getStringProperty(CODER_KEY).equals(CODER_VALUE)) {
					IData data = toIData(b, new IDataBinCoder(new DeepCloneReferenceManager()));
					IDataUtil.put(bodyCr,TYPE_DATA,data);
				} else if (
					msg.propertyExists(CODER_KEY)
						&& msg.getStringProperty(CODER_KEY).equals(
							XMLCODER_VALUE)) {
					IData data = toIData(b, new IDataXMLCoder());
					IDataUtil.put(bodyCr,TYPE_DATA,data);
				} else {
					// doesn't seem to be an idata, so just return bytes
					IDataUtil.put(bodyCr,TYPE_BYTES,b);
				}
			} else if (!includeMsg) {
				IDataUtil.put(bodyCr, TYPE_MSG, msg);
			}
			IDataUtil.put(docCr, MSG_BODY, body);

			docCr.destroy();
			jmsDoc.setData(doc);
		}catch(JMSException jmse){
			Server.logError(jmse);
			throw new JMSCoderException(jmse);
		}

		return jmsDoc;
	}

	/**
	 * Create a byte array from an IData object
	 * @param data the IData object to translate
	 * @param coder the coder used to encode the data
	 * @return byte array
	 * @exception JMSCoderException
	 */
	private byte[] fromIData(IData data, IDataCoder coder) throws JMSCoderException {
		byte[] bodybytes = null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

		try {
			coder.encode(bos, data);
			bodybytes = bos.toByteArray();
		} catch (IOException e) {
			throw new JMSCoderException(e);
		}
		return bodybytes;
	}

	/**
	 * Create an IData object from a byte array
	 * @param b the byte array to translate
	 * @param coder the coder used to decode the bytes
	 * @return IData object
	 * @exception JMSCoderException
	 */
	private IData toIData(byte[] b, IDataCoder coder) throws JMSCoderException {
		
		try {
			return coder.decodeFromBytes(b);
		} catch (Exception e) {
			throw new JMSCoderException(e);
		}
	}
}
