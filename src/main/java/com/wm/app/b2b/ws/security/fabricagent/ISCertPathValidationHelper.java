/*
 * Checks a certificate chain against the trust store that fits the web service call. validate
 * picks the trust store alias in order: the endpoint's message info alias, then, for an inbound
 * descriptor, the "trustStore" property of the HTTPS listener on the context's port, then the
 * server-wide alias property. createVerifier loads that alias's trusted certificates into a fresh
 * verifier.
 */
package com.wm.app.b2b.ws.security.fabricagent;

import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.ws.security.helpers.CertPathValidationHelper;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.security.cert.wmChainVerifier;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ISCertPathValidationHelper implements CertPathValidationHelper
{
    private static final String OUTBOUND_SSL_TRUSTSTORE_ALIAS = "watt.security.trustStoreAlias";    
    
    public void validate(X509Certificate[] chain, FabricMessageContext context)
    {    	
    	wmChainVerifier verifier = null;
    	
    	// The context must be this subtype; it supplies the endpoint, descriptor and listener port
    	// used below.
    	ISJAXRPCMessageContext fabricContextOfIS = (ISJAXRPCMessageContext)context;
    	
    	WSEndpoint endpoint = fabricContextOfIS.getEndpoint();
    	
    	if(endpoint != null && endpoint.getMessageInfo() != null && endpoint.getMessageInfo().getTrustStoreAlias() != null)
    	{
    		verifier = createVerifier(endpoint.getMessageInfo().getTrustStoreAlias());
    	}
    	else
    	{
    		if(fabricContextOfIS.getWebServiceDescriptor().isInbound())
    		{    			
    			// Listeners are keyed by port, so port 5543 looks up "HTTPSListener@5543".
    			ServerListenerIf listener = ListenerAdmin.getListener("HTTPSListener@" + fabricContextOfIS.getListenerPort());
    			
    			if(listener != null)
    			{
    				Values properties = listener.getProperties();
    				
    				String trustStoreAlias = properties.getString("trustStore");
    				
    				// A blank alias is ignored, leaving verifier null so the server-wide fallback
    				// applies.
    				if(trustStoreAlias != null && trustStoreAlias.trim().length()>0)
    				{
    					verifier = createVerifier(trustStoreAlias);
    				}
    			}
    		}    		
    	}
    	
    	// Reached when no endpoint alias exists, the descriptor is outbound, no listener is found,
    	// or its trustStore is blank.
    	if(verifier == null)
    	{
    		//For any other case, check for OOTB outbound SSL truststore config    		
    		verifier = createVerifier(Config.getProperty(OUTBOUND_SSL_TRUSTSTORE_ALIAS));
    	}

        try
        {   
        	verifier.allowExpiredChains(false);
        	        	
        	// The chain must both verify and be trusted; failing either check throws the same
        	// 88.114 error.
        	if(!verifier.verifyChain(chain)||!verifier.isTrustedChain(chain))
        	{
        		throw new com.talrero.ws.security.SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.114", new Exception("placeholder"));
        	}
        }
        catch(CertificateException ce)
        {
            throw new com.talrero.ws.security.SecurityException("com.wm.resources.B2BCoreMsgBundle", "88.114", ce);
        }
    }
    
    private wmChainVerifier createVerifier(String trustStoreAlias)
    {
		wmChainVerifier verifier = new wmChainVerifier();
		
		Certificate[] authorities = null;

		try
		{
			authorities = ISKeyStoreAccessorUtil.getTrustedCertificates(trustStoreAlias);

			// With no certificates returned, the verifier holds no trusted authorities.
			if (authorities != null)
			{
				for (int index = 0; index < authorities.length; index++)
				{
					verifier.addTrustedCertificate((X509Certificate) authorities[index]);
				}
			}
		}
		catch (ServerException se)
		{
			// Keystore lookup failures surface as a SecurityException with key 88.119.
			throw new com.talrero.ws.security.SecurityException(FabricAgentUtil.B2BCORE_MSG_BUNDLE, "88.119", se);
		}

		return verifier;
    }
}
