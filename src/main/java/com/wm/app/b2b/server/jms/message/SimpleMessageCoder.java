package com.wm.app.b2b.server.jms.message;

import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.data.IData;
import com.wm.util.ValidationsUtil;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
* The coder services implemented by this class just return JMSMessage containers
* holding the original message and do not bridge JMS Message to IData.
*
*/
public class SimpleMessageCoder implements MessageCoder {
	public SimpleMessageCoder() {}

	public Message toMessage(IData body, IData props, Session session) throws JMSCoderException, JMSException {
		return null;
	}
	
	public JMSMessage fromMessage(Message msg, boolean flag) throws JMSCoderException {
            JMSMessage doc = new JMSMessage();

            if(msg == null) return null;

            try {
                doc.setMessage(msg);
                
                //Reset msg ID for a message, if it's not present, fall back to JMSMessageID
                String uuid = msg.getStringProperty("uuid");
                if (uuid == null || msg.propertyExists("uuid") == false || ValidationsUtil.isNullOREmpty(uuid)) {
                    doc.setMsgID(msg.getJMSMessageID());
                } else {
                    doc.setMsgID(uuid);
                }

                //Update the activation ID
                doc.setActivationID(null);

                //Update the delivery count
                if(msg.propertyExists("JMSXDeliveryCount")){
                    doc.setDeliveryCount(msg.getIntProperty("JMSXDeliveryCount"));
                }else if(!msg.getJMSRedelivered()){
                    doc.setDeliveryCount(1);
                }else{
                    //This shouldn't have happened. But in case it did, set it to non-zero value.
                    doc.setDeliveryCount(-1);
                }
            } catch(JMSException jmse) {
                throw new JMSCoderException(jmse);
            }

            return doc;
	}
}
