package com.wm.app.b2b.server.wss;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * Helpers of the SOAP dispatch: finding which operation a message asks for.
 */
public class WMDispatcherUtil {

	private WMDispatcherUtil() {
	}

	/**
	 * The name of the first element in the SOAP body, which names the operation of a
	 * document/literal wrapped or RPC message; null when the message has no body or an empty one.
	 */
	public static QName findOperationNameFromMsg(SOAPEnvelope envelope) {
		if (envelope == null) {
			return null;
		}
		SOAPBody body = envelope.getBody();
		if (body == null) {
			return null;
		}
		OMElement first = body.getFirstElement();
		return first == null ? null : first.getQName();
	}
}
