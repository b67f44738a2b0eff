package com.wm.app.b2b.server.deployer;

/**
 * Any Deployer exceptions thrown when throwing exceptions is not wanted
 */
public class DeployerRuntimeException extends RuntimeException {

	/**
	 * Fixed serial version for serialization compatibility.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked form for places where a checked exception cannot be thrown.
	 */
	public DeployerRuntimeException() {
		super();
	}

	public DeployerRuntimeException(String msg) {
		super(msg);
	}

	public DeployerRuntimeException(Throwable ex) {
		super(ex);
	}

}
