/*
 * Creates consumer contexts whose session name is the trigger name followed by the trigger
 * connection ID; the alias decides between a transacted session and one using the trigger's
 * acknowledge mode, and the session is passed with the inherited destinations to create.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;

import javax.jms.Session;

/**
 * Factory class used to create ConsumerContext instances
 * whose sessions are named by trigger and trigger connection ID.
 * 
 */
public class WmComplexConsumerContextFactory extends WmConsumerContextFactory {
    private String _triggerConnectionID;
    
	public WmComplexConsumerContextFactory(ConnectionAlias connectionAlias, 
			JMSTrigger trigger, String triggerConnectionID) {
		super(connectionAlias, trigger);
        _triggerConnectionID = triggerConnectionID;
	}

	@Override
    public ConsumerContext createConsumerContext() throws JMSSubsystemException  {
		Session session;

		if (_connectionAlias.isTransacted()) {
			// Plain string concatenation: trigger "T" with connection ID "2" gives session name
			// "T2"; a null ID appends the text "null".
			session = _connectionAlias.createTransactedSession(_trigger.getName() + _triggerConnectionID, _trigger);
		} else {
			session = _connectionAlias.createSession(_trigger.getName() + _triggerConnectionID,
					_trigger.getAcknowledgeMode(), _trigger);
		}
		return create(session, _destinations);
	}
	
}
