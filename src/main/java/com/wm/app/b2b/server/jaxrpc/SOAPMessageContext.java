/*
 * Carries the per-message state of a SOAP exchange as plain fields with getters and setters. These
 * cover the current, initial and response SOAP messages, the handler chain, the web service
 * descriptor, binder, endpoint, listener port, direction and the caller's credentials.
 * HandlerChain reads the descriptor to decide whether to run the outbound callback service, and
 * writes faults into the response message during the request pass and into the current message
 * during the later passes. Nothing is checked or copied: each setter stores the reference it is
 * given, and every field except the port and the direction starts as null.
 */
package com.wm.app.b2b.server.jaxrpc;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;

import javax.xml.soap.SOAPMessage;

public class SOAPMessageContext extends MessageContext implements javax.xml.rpc.handler.soap.SOAPMessageContext{
	private SOAPMessage _message = null;
	/**
	 * A separate slot from _message; setMessage leaves it unchanged.
	 */
	private SOAPMessage _initialSoapMsg;
	/**
	 * HandlerChain's request pass adds faults to this message; when it is null, that null is
	 * passed on to addFaultToMessage.
	 */
	private SOAPMessage _responseMessage = null;
	private HandlerChain _handlerchain = null;
	private NSWSDescriptor _webServiceDescriptor = null;
	private WSBinder _binder = null;
	private PassedinInfo _passedinInfo = null;
	private WSEndpoint _endpoint = null;
	private int _listenerPort = 0;
	/**
	 * Independent of the descriptor's own direction, which HandlerChain reads instead of this
	 * flag.
	 */
	private boolean inbound = false;
	
	public SOAPMessage getMessage() {		
		return _message;
	}
	public void setMessage(SOAPMessage message) {
		_message =  message;
	}

	public SOAPMessage getInitialSoapMsg()
	{
	    return _initialSoapMsg;
	}
	public void setInitialSoapMsg(SOAPMessage message)
	{
	    this._initialSoapMsg = message;
	}
	
	
	/**
	 * Returns a new empty array on each call, so the context declares no SOAP actor roles.
	 */
	public String[] getRoles() {
		return new String[0];
	}
	
	public void setHandlerChain(HandlerChain chain) {		
		_handlerchain = chain;
	}
	
	public HandlerChain getHandlerChain() {
		return _handlerchain;
	}
	
	public boolean isInbound(){
		return inbound;
	}
	
	public void setInbound(boolean inbound){
		this.inbound = inbound;
	}

	public NSWSDescriptor getWebServiceDescriptor() {
		return _webServiceDescriptor;
	}
	public void setWebServiceDescriptor( NSWSDescriptor wsd) {
		_webServiceDescriptor = wsd;
	}
	public WSBinder getBinder() {
		return _binder;
	}
	public void setBinder( WSBinder binder) {
		_binder = binder;
	}
	
	/**
	 * This static inner class is used to save the basic client information
	 * (credentials, keys and certificates) passed into a CORE service.
	 *
	 */
	public static class PassedinInfo {
		private String   _user = null;
		private String   _password = null;
		/**
		 * Key and certificate material is held as raw byte arrays; the setters keep the caller's
		 * arrays, so later changes to those arrays show through here.
		 */
		private byte[]   _privateKey = null;
		private byte[][] _certChain = null;
		private String   _keyStoreAlias = null;
		private String   _privateKeyAlias = null;
		private byte[]   _partnerCert = null;


		public String getUser() {
			return _user;
		}
		public void setUser(String user) {
			_user =  user;
		}
		public String getPassword() {
			return _password;
		}
		public void setPassword(String password) {
			_password = password;
		}		
		public byte[] getPrivateKey() {
			return _privateKey;
		}
		public void setPrivateKey(byte[] privateKey) {
			_privateKey = privateKey;
		}
		public byte[][] getCertChain() {
			return _certChain;
		}
		public void setCertChain(byte[][] certChain) {
			_certChain =certChain;
		}
		public String getKeyStoreAlias() {
			return _keyStoreAlias;
		}
		public void setKeyStoreAlias(String keyStoreAlias) {
			_keyStoreAlias = keyStoreAlias;
		}
		public String getPrivateKeyAlias() {
			return _privateKeyAlias;
		}
		public void setPrivateKeyAlias(String privateKeyAlias) {
			_privateKeyAlias = privateKeyAlias;
		}
		public byte[] getPartnerCert() {
			return _partnerCert;
		}
		public void setPartnerCert(byte[] partnerCertChain) {
			_partnerCert =  partnerCertChain;
		}

	}

	/**
	 * @return Returns the _passedinInfo object containing user/password information passed into a CORE provider service
	 */
	public PassedinInfo getPassedinInfo() {
		return _passedinInfo;
	}
	
	/**
	 * Saves the user/password passed into a CORE service
	 * @param passedinInfo  
	 */
	public void setPassedinInfo(PassedinInfo passedinInfo) {
		_passedinInfo =  passedinInfo;
	}

	public WSEndpoint getEndpoint() {
		return _endpoint;
	}
	public void setEndpoint(WSEndpoint endpoint) {
		_endpoint = endpoint;
	}
	public int getListenerPort() {
	    return _listenerPort;
	}
	public void setListenerPort(int port) {
	    _listenerPort = port;
	}
	
	public void setResponseMessage(SOAPMessage rMsg) {
		_responseMessage = rMsg;
	}
	
	public SOAPMessage getResponseMessage(){
		return _responseMessage;
	}
}
