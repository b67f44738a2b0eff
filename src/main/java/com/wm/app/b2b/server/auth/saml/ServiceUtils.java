/*
 * Deploys a WS-Trust token service named DefaultSTS into the server's Axis2 configuration context.
 * init() creates an instance and runs deployService, which reads a WSDL from the classpath and
 * builds an Axis service from it. It then gives the RequestSecurityToken operation a custom
 * message receiver and a token-dispatcher-configuration parameter, and deploys the service. The
 * parameter XML is built by getTokenDispatcherConfig from repeated getIssuerElement calls. Any
 * failure is logged instead of thrown, so the server keeps running without the service.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.util.ServerException;

import java.io.InputStream;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.WSDL11ToAllAxisServicesBuilder;
import org.apache.axis2.description.WSDLToAxisServiceBuilder;

/**
 * 
 * Service level utilities for deploying Integration Server's default STS service on the
 * Axis2 web services stack.
 */
@SuppressWarnings({"unchecked"})
public class ServiceUtils {

	// The class holds no state, so the throwaway instance only gives access to the instance helper
	// methods.
	public static void init() {
		new ServiceUtils().deployService();
	}
	
	/**
	 * Deploys the Integration Server default STS service.
	 *
	 */
	private void deployService(){
		
		// Every exception, including the missing-WSDL case below, ends in the catch, which logs it
		// and returns normally.
		try {
	        InputStream is = getResource();
	        
	        // getResourceAsStream returns null when the WSDL is not on the classpath; checking
	        // here gives a clear message instead of a failure inside the WSDL builder.
	        if (is == null){
	        	throw new ServerException("Unable to deploy the DefaultSTS service; wsdl file not found");
	        }
	        	
	        WSDLToAxisServiceBuilder serviceBuilder = new WSDL11ToAllAxisServicesBuilder(is);
	        
	        AxisService service = serviceBuilder.populateService();
	        // The name is set after the service is built, so it is deployed as DefaultSTS whatever
	        // service name the WSDL gives.
	        service.setName("DefaultSTS");
	        
	        // The next lines use the result directly, so the WSDL must declare an operation with
	        // this local name and no namespace.
	        AxisOperation operation = service.getOperation(new QName("RequestSecurityToken"));

	        //provides ability to support WS-Trust for token renewal and cancellation
	        operation.setMessageReceiver(new ISSTSMessageReceiver());
	        operation.addParameter(getTokenDispatcherConfig());	        	 
	          
	        // The Axis configuration context is reached through the web services module supplied
	        // by the server's injector.
	        WebServicesModule wsModule = (WebServicesModule) Server.getWebServicesInjector().getInstance(
					com.wm.app.b2b.server.WebServicesModule.class );
	        final ConfigurationContext axisConfigContext = (ConfigurationContext) wsModule.getAxisConfigContext();	        	         
            axisConfigContext.deployService(service);
             
        } catch (Exception e) {
        	Server.logError(e);
        }
	}

	/**
	 * Helper method.  returns an issuer element to configure as part of the token-dispatcher-configuration
	 */
	private OMElement getIssuerElement(String name, String className, String config, String tokenType, boolean isDefault){
		// For example, name "issuer", class X, config "saml-issuer-config" and isDefault false
		// give an issuer element with class="X", a child configuration element with
		// type="parameter" and text saml-issuer-config, and a tokenType child. No element or
		// attribute has a namespace.
		OMFactory factory = OMAbstractFactory.getOMFactory(); 
		OMElement issuer = factory.createOMElement(name, null);
		
		// class="<className>"
		OMAttribute attribClass = factory.createOMAttribute("class", null, className);
		issuer.addAttribute(attribClass);
		
		// default=true
		if (isDefault){
			// The default attribute is written only when isDefault is true; it is never written as
			// false.
			OMAttribute attribDefault = factory.createOMAttribute("default", null, "true");
			issuer.addAttribute(attribDefault);			
		}
	
		// <configuration type="parameter">saml-issuer-config</configuration>
		OMElement configuration = factory.createOMElement("configuration", null, issuer);
		OMAttribute configType = factory.createOMAttribute("type", null, "parameter");
		configuration.addAttribute(configType);
		configuration.setText(config);
		
		// <tokenType>http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0</tokenType>
		if (tokenType != null){
			// A null tokenType leaves the element out, as the canceler entry does.
			OMElement token = factory.createOMElement("tokenType", null, issuer);
			token.setText(tokenType);
		}
		
		return issuer;
	}
	
	/**
	 * Helper method.  Gets the default STS wsdl
	 */
	private InputStream getResource() {
		// The path is resolved by the class loader, so it is relative to the classpath root and
		// has no leading slash.
		return this.getClass().getClassLoader().getResourceAsStream("com/wm/app/b2b/server/auth/saml/DefaultSTS.wsdl");
	}
	
	/**
	 * Helper method.  Creates the token-dispatcher-configuration 
	 */
	private Parameter getTokenDispatcherConfig() {
		// The parameter wraps a parentless parameter element whose child is
		// token-dispatcher-configuration. The issuer, validator, canceler and renewer entries are
		// appended to that child in the order below.
		Parameter parameter = new Parameter();
		parameter.setName("token-dispatcher-configuration");
        
        OMFactory factory = OMAbstractFactory.getOMFactory();
        
        OMElement param = factory.createOMElement("parameter", null);
        OMElement config = factory.createOMElement("token-dispatcher-configuration", null, param);

		// <issuer class="org.apache.rahas.impl.SCTIssuer" default="true">
        config.addChild(getIssuerElement("issuer", "org.apache.rahas.impl.SCTIssuer", "sct-issuer-config", "http://schemas.xmlsoap.org/ws/2005/02/sc/sct", true ));
        
		// <issuer class="com.wm.app.b2b.server.auth.saml.SAML1TokenIssuer" >
        config.addChild(getIssuerElement("issuer", "com.wm.app.b2b.server.auth.saml.SAML1TokenIssuer", "saml-issuer-config", "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1", false));

		// <issuer class="com.wm.app.b2b.server.auth.saml.SAML2TokenIssuer" >
        config.addChild(getIssuerElement("issuer", "com.wm.app.b2b.server.auth.saml.SAML2TokenIssuer", "saml-issuer-config", "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0", false));

        // <validator class="org.apache.rahas.impl.SAMLTokenValidator" default="true">
        config.addChild(getIssuerElement("validator", "org.apache.rahas.impl.SAMLTokenValidator", "saml-issuer-config", "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1", true));

        // <canceler class="org.apache.rahas.impl.TokenCancelerImpl">
        config.addChild(getIssuerElement("canceler", "org.apache.rahas.impl.TokenCancelerImpl", "saml-issuer-config", null, false));

        // <renewer class="org.apache.rahas.impl.SAMLTokenRenewer" default="true">
        config.addChild(getIssuerElement("renewer", "org.apache.rahas.impl.SAMLTokenRenewer", "saml-issuer-config", "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1", true));
		
		// The outer element is set, not config, so consumers find the dispatcher configuration as
		// its child.
		parameter.setParameterElement(param);
		return parameter;
	}
	
}
