/*
 * Checked exception for deployer failures; each constructor passes its message and cause unchanged
 * to Exception.
 */
package com.wm.app.b2b.server.deployer;

public class DeployerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeployerException() {
		super();
	}

	public DeployerException(String msg) {
		super(msg);
	}

	/**
	 * The detail message becomes the cause's toString(), or null when the cause is null.
	 */
	public DeployerException(Throwable ex) {
		super(ex);
	}

	public DeployerException(String msg, Throwable ex) {
		super(msg, ex);
	}

}
