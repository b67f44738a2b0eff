/*
 * Lazily builds one shared controlled thread pool whose limit is a percentage, taken from
 * Configurator, of the server thread pool's maximum size.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;

/**
 * ControlledInboundSvcThreadPool is a Singleton class
 */
public class ControlledInboundSvcThreadPool extends ControlledThreadPool {
	
	private static ControlledInboundSvcThreadPool _instance;
	
	private ControlledInboundSvcThreadPool(int maxLimit) {
		super("ControlledInboundSvcThreadPool", maxLimit, maxLimit-1, ThreadManager.getThreadPool().getMaxSize());		
	}
	
	public static ControlledInboundSvcThreadPool getInstance() {

		if (_instance == null) {
			// The setting is read as a percentage, so a value of 50 with a server maximum of 75
			// gives round(37.5) = 38.
			int maxLimit = Math.round(Configurator.getMaxInboundReaderThreads() / 100.0F * ThreadManager.getThreadPool().getMaxSize());	
			_instance = new ControlledInboundSvcThreadPool(maxLimit);
		}
		return _instance;
	}
}
