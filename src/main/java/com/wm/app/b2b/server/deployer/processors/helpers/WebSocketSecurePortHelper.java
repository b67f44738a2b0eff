/*
 * Runs the plain WebSocket extraction and substitution and then the SSL hooks, which do nothing as
 * defined in the base port helper, so its properties and key match a plain WebSocket port.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

public class WebSocketSecurePortHelper extends WebSocketPortHelper {
	
	public WebSocketSecurePortHelper(Values data, ComponentConfig componentConfig) {
		super(data, componentConfig);
	}
		
		@Override
		public void extractParameters(){
			super.extractParameters();
	        extractSSLParameter();
		}
		
		@Override
		public void substituteParameters(){
			super.substituteParameters();
			substituteSSLParameter();		
		}
}
