package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * Runs a service invocation for a given session and user, and notifies
 * waiting threads once the invocation has finished.
 */
public class SessionInvoke implements Runnable {
	Values in;
	Session ssn;
	User user;
	NSName svcName;
	Values out;
	Exception error;
	boolean isPrivileged;
	SessionInvoke (Session ssn, User user, NSName svcName, Values in,  boolean isPrivileged) {
		this.in = in;
		this.ssn=ssn;
		this.user = user;
		this.svcName = svcName;
		this.isPrivileged = isPrivileged;
	}

	/**
	 * The outcome is left in out or error for Session.invoke to read after waking.
	 */
	public void run() {
		try {
			InvokeState.setCurrentUser(user);
			InvokeState.setCurrentSession(ssn);
			InvokeState.getCurrentState().setPrivileged(isPrivileged);
			out = ServiceManager.invoke(
				svcName,
				in, false);
		} catch (Exception e) {
			error=e;
		} finally {
			// Notifies even on failure, so the waiting thread always wakes.
			synchronized (this) {
				notify();
			}
		}
	}
}
