/*
 * Treats a JMS send failure as transient, for sending only, when the deepest cause in its chain is
 * an nPublishPausedException.
 */
package com.wm.app.b2b.server.jms;

import com.pcbsys.nirvana.client.nPublishPausedException;

import javax.jms.JMSException;

public class UMErrorResolver extends DefaultErrorResolver {
	
	@Override
	public boolean isTransientSendOnly(JMSException exception) {
		Throwable t = findRootCause(exception);
		if (t instanceof nPublishPausedException) return true;
		return false;
	}
	
	/**
	 * Follows getCause links and returns the last throwable in the chain.
	 */
	private Throwable findRootCause(Throwable e) {
		Throwable cause = e.getCause();
    	return cause != null ? findRootCause(cause) : e;
	}
}
