package com.wm.app.b2b.server.auth.saml;

import com.wm.ext.jsse.EntrustUtils;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml1.core.Assertion;
import org.opensaml.saml1.core.AssertionArtifact;
import org.opensaml.saml1.core.AuthenticationStatement;
import org.opensaml.saml1.core.Request;
import org.opensaml.saml1.core.Response;
import org.opensaml.saml1.core.Statement;
import org.opensaml.ws.soap.client.BasicSOAPMessageContext;
import org.opensaml.ws.soap.client.SOAPClient;
import org.opensaml.ws.soap.client.http.HttpClientBuilder;
import org.opensaml.ws.soap.client.http.HttpSOAPClient;
import org.opensaml.ws.soap.client.http.HttpSOAPRequestParameters;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.parse.BasicParserPool;

/**
 *
 * Utilities to help with performing SAML login in the Integration Server.
 * 
 */

@SuppressWarnings({ "unchecked"})
public class SamlUtils {

    /** SOAP action used in SOAP calls */
    private static final String SOAP_ACTION_HEADER_VALUE = "http://www.oasis-open.org/committees/security";

    public final static String SAMLART_STRING = new String("SAMLart");
    public final static String SAML_ENDPOINT_PROP = "watt.server.auth.samlResolver";
    
    /** Number to assign to saml requests. */
    private static int requestID = 1;	

	private static String getEndPoint() {
		return System.getProperty( SAML_ENDPOINT_PROP, "http://localhost:8585/services/SAML");
	}
	
	/**
	 * Returns the user for the specified SAML artifact.  This is done by retrieving
	 * the Assertion and extracting the  user from the first AuthenticationStatement.
	 * 
	 * @param samlArtifact
	 * 			The SAML artifact
	 * 
	 * @return The user
	 * 
	 * @throws Exception
	 */
	public static String getLoginName(String samlArtifact) throws Exception {
		Assertion assertion = getSamlAssertion(getEndPoint(), samlArtifact);
		return getLoginName(assertion);
	}
	
	/**
	 * Returns the Assertion for the specified endpoint and artifact.  This is done by 
	 * resolving the  SAML artifact with the provider.  The first element of 
	 * Assertions is returned.
	 * 
	 * @param securityProviderEndpoint
	 * @param samlArtifact
	 * 
	 * @return The Assertion
	 * 
	 * @throws Exception
	 */
	public static Assertion getSamlAssertion(String securityProviderEndpoint, String samlArtifact) throws Exception {
		Response samlResponse = getSamlResponse( securityProviderEndpoint, samlArtifact );
		return getSamlAssertion( samlResponse );
	}
	
	/**
	 * Returns the first Assertion for the SAMLResponse object.  
	 * 
	 * @param samlResponse
	 * 
	 * @return The Assertion
	 */ 
	public static Assertion getSamlAssertion(Response samlResponse) {
		// Retrieve the assertion from the Response object and return the first
		if ( samlResponse != null ) {
			List<Assertion> assertions = samlResponse.getAssertions();
			if (assertions != null && assertions.size() > 0) {
				return assertions.get(0);
			} 
		}
		return null;
	}
	
	
	public static Response getSamlResponse( String securityProviderEndpoint, String samlArtifactString ) throws Exception {
		
		// create OpenSAML Response
	    try {

			// boilerplate OpenSAML bootstrapping
		    DefaultBootstrap.bootstrap();

	        // Build our SAML request
	        Request samlRequest = buildSAML1ArtifactResolve( samlArtifactString );
	        
	        // Wrap the SAML request in a SOAP envelope
	        Envelope envelope = buildSOAP11Envelope( samlRequest );
	        
	        // Create a SAML message context which contains the SOAP envelope
	        BasicSOAPMessageContext soapContext = new BasicSOAPMessageContext();
	        soapContext.setOutboundMessage(envelope);
	        
	        // Setup SOAP request parameters, which are used by the SOAPClient to build and handle SOAP request for us
	        SOAPClient.SOAPRequestParameters requestParameters = 
	        	new HttpSOAPRequestParameters( SOAP_ACTION_HEADER_VALUE );
	        soapContext.setSOAPRequestParameters(requestParameters);
	        
	        // Create the SAML SOAP client and invoke the SOAP request
	        BasicParserPool parserPool = new BasicParserPool();
	        parserPool.setNamespaceAware(true);  
	        HttpClientBuilder clientBuilder = new HttpClientBuilder();

	        HttpSOAPClient soapClient = new HttpSOAPClient(clientBuilder.buildClient(), parserPool);
	        
	        // Install our own hostname verifier for the duration of the call and restore the default afterwards
	        synchronized (SamlUtils.class) {
	        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	        HttpsURLConnection.setDefaultHostnameVerifier( customVerifier );

			try {
		        soapClient.send(securityProviderEndpoint, soapContext);
			} catch (Exception e) {
				throw e;
			} finally {
				HttpsURLConnection.setDefaultHostnameVerifier( defaultVerifier );
			}
	        }
	      
	        // extract the Response object and return
	        Envelope soapResponse = (Envelope) soapContext.getInboundMessage();
	        if ( soapResponse == null ) throw new Exception("No SOAP response");
	        List<XMLObject> response = soapResponse.getBody().getUnknownXMLObjects();
	        Iterator iterator = response.iterator();
	        while ( iterator.hasNext() ) {
	        	XMLObject resp = (XMLObject)iterator.next();
	        	if( resp instanceof Response ) {
	        		return (Response)resp;
	        	}
	        }
	        JournalLogger.logInfo( 
					9999,
					12, 
					"Could not find a response message" );
	    } catch ( Throwable t ) {
	    	throw new Exception( t );
	    }

		return null;
	}
	
	/**
	 * Checks whether hostname verification is enabled (by default, no) and if so, verifies that 
	 * the hostname and the session peer certificates match. If hostname verification is set to 
	 * "log", a mismatch is only logged. If it is "true", the session is considered invalid and the 
	 * connection will not be allowed.
	 */
	private static HostnameVerifier customVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			String checkHostName = Config.getProperty("false", "watt.net.ssl.client.hostnameverification");
			if ("true".equals(checkHostName) || "log".equals(checkHostName)) {
				HostnameVerifier iaikVerifier = EntrustUtils.getEntrusthostnameverifier();
				if (! iaikVerifier.verify(hostname, session)) {
					JournalLogger.logDebugPlus(1, 22, 47, hostname);
					if ("true".equals(checkHostName))
						return false;
				}
			}
			return true;
		}
	};
	
	/**
	 * Returns the name of the user extracted from the Assertion
	 * @param samlAssertion
	 * 
	 * @return The user
	 * 
	 * @throws Exception
	 */
	public static String getLoginName( Assertion samlAssertion ) throws Exception {
		String loginName = null;
		AuthenticationStatement samlStatement = getAuthStatement( samlAssertion );
		if ( samlStatement != null )
			loginName = samlStatement.getSubject().getNameIdentifier().getNameIdentifier();
		if ( loginName == null ) throw new Exception( "Failed to extract user from SAML assertion" );
		return loginName;
	}
	

	public static void displayAssertion( PrintWriter outWriter, Assertion samlAssertion ) throws Exception {
		AuthenticationStatement samlStatement = getAuthStatement( samlAssertion );
		if ( samlStatement != null ) {
			outWriter.println( "Valid Assertion::\n\tLogin m_name: " + samlStatement.getSubject().getNameIdentifier().getNameIdentifier() );
			outWriter.println( "\n\tAuthentication Method: " + samlStatement.getAuthenticationMethod() );
		}
		
	}
	
	/**
	 * Compares certificates for:
	 * IssuerDN, SubjectDN, and Serial Number
	 * @param cert1
	 * @param cert2
	 * @return true if the certificates are equal
	 * @throws Exception
	 */
	public static boolean compareCerts(X509Certificate cert1, X509Certificate cert2) throws Exception {
		if( null == cert1 || null == cert2 ) {
			return false;
		}
		if( !cert1.getIssuerDN().toString().equals( cert2.getIssuerDN().toString() ) ) {
			return false;
		}
		if( !cert1.getSubjectDN().toString().equals( cert2.getSubjectDN().toString() ) ) {
			return false;
		}
		if( !cert1.getSerialNumber().equals( cert2.getSerialNumber() ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the First AuthenticationStatement from the assertion
	 * @param samlAssertion
	 * @return the first authentication statement, or null if there is none
	 */
	private static AuthenticationStatement getAuthStatement( Assertion samlAssertion ) {
		AuthenticationStatement samlStatement = null;
		List<Statement> statements = samlAssertion.getStatements();
		if( statements != null ) {
			for( Statement statement : statements ) {
				if( statement instanceof AuthenticationStatement ) {
					samlStatement = (AuthenticationStatement)statement;
					break;
				}
			}
		}
		return samlStatement;
	}
	
	/**
	 * Builds a SAML 1.1 Request for the specified SAML artifact
	 * @param base64Artifact
	 * 
	 * @return The request
	 */
	private static Request buildSAML1ArtifactResolve(String base64Artifact) {
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		
		Request request = (Request) bf.getBuilder(Request.DEFAULT_ELEMENT_NAME).buildObject(Request.DEFAULT_ELEMENT_NAME);
		
		AssertionArtifact assertionArtifact =
			(AssertionArtifact) bf.getBuilder(AssertionArtifact.DEFAULT_ELEMENT_NAME)
				.buildObject(AssertionArtifact.DEFAULT_ELEMENT_NAME);
		
		assertionArtifact.setAssertionArtifact(base64Artifact);

		request.getAssertionArtifacts().add(assertionArtifact);
		request.setID("Request" + Integer.toString(requestID++) );
		request.setVersion( SAMLVersion.VERSION_10 );
		request.setIssueInstant(new DateTime());
		
		return request;
	}

	/**
	 * Builds a SOAP 1.1 Envelope for the specified SAML request
	 * @param payload
	 * 
	 * @return The envelope
	 */
	private static Envelope buildSOAP11Envelope(XMLObject payload) {
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();

		Envelope envelope =
			(Envelope) bf.getBuilder(Envelope.DEFAULT_ELEMENT_NAME).buildObject(Envelope.DEFAULT_ELEMENT_NAME);
		
		Body body = (Body) bf.getBuilder(Body.DEFAULT_ELEMENT_NAME).buildObject(Body.DEFAULT_ELEMENT_NAME);
		
		body.getUnknownXMLObjects().add(payload);
		envelope.setBody(body);
		
		return envelope;
	}
}
