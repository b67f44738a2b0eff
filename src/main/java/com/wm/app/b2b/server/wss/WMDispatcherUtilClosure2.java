/*
 * Binder lookup info that answers the first element name from the stored SOAP envelope and passes
 * every other argument unchanged to the BinderLookupInfo constructor.
 */
package com.wm.app.b2b.server.wss;

import com.wm.lang.websvc.BinderLookupInfo;
import com.wm.lang.websvc.WSDServiceName;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;

/**
 * Binder lookup info that takes the first element name from the SOAP envelope.
 */
class WMDispatcherUtilClosure2 extends BinderLookupInfo {
	/**
	 * Held without parsing, and consulted only when getFirstElementName runs.
	 */
	final SOAPEnvelope envelope;

	WMDispatcherUtilClosure2(WSDServiceName serviceName, String firstString, String secondString, boolean firstFlag,
			boolean secondFlag, boolean thirdFlag, boolean fourthFlag, final SOAPEnvelope envelope) {
		super(serviceName, firstString, secondString, firstFlag, secondFlag, thirdFlag, fourthFlag);
		this.envelope = envelope;
	}

	/**
	 * Replaces the superclass's answer with whatever findOperationNameFromMsg finds in the
	 * envelope, recomputed on every call.
	 */
	@Override
	public QName getFirstElementName() {
		return WMDispatcherUtil.findOperationNameFromMsg(envelope);
	}
}
