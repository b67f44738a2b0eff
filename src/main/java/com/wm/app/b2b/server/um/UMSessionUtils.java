/*
 * Opens a messaging session for a connection alias. It reads the realm string and retry count from
 * the alias, lets the alias add its SSL settings, then creates and initialises the session, with
 * an optional reconnect handler. Checked failures are rethrown as RuntimeException.
 */
package com.wm.app.b2b.server.um;

import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;

public class UMSessionUtils {
	
	private static nSession createSession(UMConnectionAlias umConnectionAlias, nReconnectHandler reconnectHandler) throws RuntimeException
	{
		String realmDetails = umConnectionAlias.getRnameString();
		
		// A null or empty realm string is rejected before any session object is built.
		if (realmDetails == null || realmDetails.length() < 1) 
			throw new IllegalArgumentException("realmDetails");

		nSession session = null;
		
		try {
			long reconnect = umConnectionAlias.getTryAgainMaxAttempts();
			nSessionAttributes sessionAttributes = new nSessionAttributes(realmDetails, reconnect);
			
			// The alias puts its SSL settings on the attributes here, since the factory reads them
			// when it creates the session.
			umConnectionAlias.setSessionAttributesForSSL(sessionAttributes);
	        
			session = nSessionFactory.create(sessionAttributes);
			if (reconnectHandler != null)
			{
				session.addReconnectHandler(reconnectHandler);
			}
			// The handler is added before init(), so it is already in place when the session
			// connects.
			session.init();		
		} catch (nSecurityException sec){
			session.close();		
			throw new RuntimeException(sec);
		} catch (nRealmUnreachableException rue){
			session.close();		
			throw new RuntimeException(rue); 
		} catch (nSessionNotConnectedException snce){
			session.close();	
			throw new RuntimeException(snce); 
		} catch (Exception ex){
			throw new RuntimeException(ex); 
		}
		return session;
	}
	
	public static nSession createSession(UMConnectionAlias umConnectionAlias) throws RuntimeException
	{
		// The public entry point always passes no reconnect handler.
		return createSession(umConnectionAlias, (nReconnectHandler)null);
	}
	
}
