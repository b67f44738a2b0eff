/*
 * Builds a consumer context for a trigger. It asks the connection alias for a session, either
 * transacted or using the trigger's acknowledge mode, then binds that session to the inherited
 * destinations.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;

import javax.jms.Session;

public class ComplexConsumerContextFactory extends ConsumerContextFactory {

	/**
	 * Appended to the trigger name to form the session name. For example, trigger "T" with ID "2"
	 * gives "T2".
	 */
	protected String _triggerConnectionID;

	public ComplexConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger trigger, String triggerConnectionID) {
		super(connectionAlias, trigger);
		_triggerConnectionID = triggerConnectionID;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.jms.consumer.ConsumerContextFactory#createConsumerContext()
	 */
	public ConsumerContext createConsumerContext() throws JMSSubsystemException {

		//have our ConnectionAlias supply a session for us 
		Session session; 
		// The alias, not the trigger, decides whether the session is transacted. The trigger's
		// acknowledge mode is passed only on the non-transacted path.
		if ((_connectionAlias).isTransacted()) {
			session = (_connectionAlias).createTransactedSession((_trigger.getName() + _triggerConnectionID), _trigger);
		}
		else {
			session = (_connectionAlias).createSession((_trigger.getName() + _triggerConnectionID), _trigger.getAcknowledgeMode(), _trigger);
		}

		return create(session, _destinations);
	}

}
