package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.Values;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * A class that represents an ISListener.
 * This class implements ISListener monitoring interface.
 *
 */

public class HTTPSPort extends ISPort
{
	/**
	 * HTTPSPort Accessor Interface
	 *
	 * @param  port is ServerListenerIf object
	 * @param  version is String
	 * @return HTTPSPort object.
	 */

	static HTTPSPort create(ServerListenerIf port, String version) 
	{
		String systemName = port.getKey();	

		//starts here the initialization of member variables
		MessageKey displayName = new MessageKey(systemName);

		// The message key keeps the bundle key alongside the resolved text, so the text can be
		// looked up again later.
		MessageKey objectDescription = new MessageKey(
			Util.getStringFromBundle(ISMExceptionBundle.IS_HTTPS_LISTENER),
			ISMExceptionBundle.IS_HTTPS_LISTENER);

		MessageKey contactInfo = new MessageKey(
			Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
			ISMExceptionBundle.CONTACT_LOCATION);

		// The result is discarded, so this call only matters for its side effects.
		getPortLocation(port);

		MessageKey implementationVendor = new MessageKey(
			Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
			ISMExceptionBundle.IMPL_VENDOR);

		MessageKey implementationVersion = new MessageKey(version);

		MessageKey objectStatus = getPortStatus(port);

		// The status time is the creation time of this object, not when the listener last changed
		// state.
		long lastStatusChange = System.currentTimeMillis();

		String packageName = port.getPackage();

		return new HTTPSPort(systemName, displayName, objectDescription, contactInfo,
				      implementationVendor, implementationVersion, objectStatus, 
				      lastStatusChange, packageName);
	}

	HTTPSPort(String systemName, MessageKey displayName, MessageKey objectDescription,
		    MessageKey contactInfo, MessageKey implementationVendor, 
		    MessageKey implementationVersion, MessageKey objectStatus, 
		    long lastStatusChange, String packageName)
	{
		super(systemName, displayName, objectDescription, contactInfo,
			   implementationVendor, implementationVersion, objectStatus, 
			   lastStatusChange, packageName);
	}

	/**
		 * Returns the string representation of the attribute setting for
		 * whether a the HTTPS listener will retrieve client-certificate.
		 *
		 * @return whether the cretificate is required, requested or none of them
		 * @throws ISMException if unable to fetch the attribute.
		 */
		public LString getClientAuthentication() throws ISMException 
		{
			Values props = getPort().getProperties();
			// Matching is case-insensitive. A missing value, or any value other than "require" or
			// "request", is reported as not requiring a certificate.
			if (props.containsKey("clientAuth")) 
			{
				String require = props.getString("clientAuth");
				if(require.equalsIgnoreCase("require")) 
				{
					return new LString(Util.getStringFromBundle(ISMExceptionBundle.HTTPS_LISTENER_REQUIRE_CERT));
				}
				else if (require.equalsIgnoreCase("request")) 
				{
					return new LString(Util.getStringFromBundle(ISMExceptionBundle.HTTPS_LISTENER_REQUEST_CERT));
				}
			}
			return new LString(Util.getStringFromBundle(ISMExceptionBundle.HTTPS_LISTENER_NOT_REQ_CERT));
		}
	
		/**
		 * Returns the server certificate.
		 *
		 * @return String server certificate, or null if it cannot be read.
		 * @throws ISMException if unable to fetch this attribute.
		 */
		public String getServerCertificate() throws ISMException 
		{	
			Values props = getPort().getProperties(); 
			IData idtprops = props.getIData();			
			IDataCursor idc = idtprops.getCursor();
			String keyStore = "";
			String alias = "";
			// A listener-level keyStore takes precedence. The alias is read only alongside it, so
			// an alias without a keyStore is ignored and the server-wide SSL settings are used
			// instead.
			if(idc.first("keyStore")) 
			{
				keyStore = (String)idc.getValue();
				if(idc.first("alias")) 
				{
				    alias = (String)idc.getValue();
				}
			}
			else 
			{
				// The fallback uses the server-wide key store alias and key alias from the server
				// configuration.
				keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
				alias = Config.getProperty("watt.security.ssl.keyAlias");
			}
			
			try 
			{
				KeyStore.PrivateKeyEntry entry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStore, alias);
				X509Certificate[] cert = (X509Certificate[])entry.getCertificateChain();
				// Index 0 of the chain is the listener's own certificate. An empty chain throws
				// here and the method returns null through the catch.
				return cert[0].toString();
			}
			catch(Exception ex) 
			{
				return null;
			}
			
		}

		/**
	 	 * Returns the authority certificate.
	 	 *
		 * @return String authority certificate, or null if it cannot be read.
		 * @throws ISMException if unable to fetch this attribute.
		 */
		public String getAuthorityCertificate() throws ISMException 
		{
			Values props = getPort().getProperties();  
			IData idtprops = props.getIData();			
			IDataCursor idc = idtprops.getCursor();
			String keyStore = "";
			String alias = "";
			// The key store and alias are resolved by the same rules as in getServerCertificate.
			if(idc.first("keyStore")) 
			{
				keyStore = (String)idc.getValue();
				if(idc.first("alias")) 
				{
				alias = (String)idc.getValue();
				}
			}
			else 
			{
				keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
				alias = Config.getProperty("watt.security.ssl.keyAlias");
			}
			
			try 
			{
				KeyStore.PrivateKeyEntry entry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStore, alias);
				X509Certificate[] cert = (X509Certificate[])entry.getCertificateChain();
				// Index 1 is the issuer of the server certificate. A chain holding only the leaf
				// certificate throws ArrayIndexOutOfBoundsException, which the catch turns into
				// null.
				return cert[1].toString();
			}
			catch(Exception e) 
			{
				return null;
			}			
		}
}
