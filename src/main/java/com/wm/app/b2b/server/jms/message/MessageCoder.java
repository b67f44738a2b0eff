package com.wm.app.b2b.server.jms.message;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.data.IData;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * A <code>MessageCoder</code> bridges the IData content of an Integration Server service
 * and a JMS Message.
 */
public interface MessageCoder {
	/**
	 * Write the IData to a valid JMS message.
	 * 
	 *@param body top level pipeline of document
	 *@param props pipeline of properties
	 *@param session the session used to create the message
	 *@return JMS message
	 *@exception JMSSubsystemException thrown if the message contents are of an unknown type or the message cannot be constructed
	 */
	public Message toMessage(IData body, IData props, Session session)
		throws JMSSubsystemException, JMSException;

	/**
	 * Create a JMSMessage from a JMS message.
	 * 
	 *@param msg JMS message
	 *@param includeMsg also include original JMS message (optional)
	 *@return JMSMessage based on JMS message
	 */
	public JMSMessage fromMessage(Message msg, boolean includeMsg)
		throws JMSSubsystemException;
}
