/*
 * Maps between SOAP messages and IData for this server's SAAJ-style message objects, covering body
 * blocks, header blocks, faults and element attributes or namespaces. Encoding and decoding go
 * through an ISoapCoder built per call from style, use, content encoding and a protocol number (0
 * for SOAP 1.1, 1 for 1.2), so no coder state is kept between calls. Fault writers expect
 * addSOAPFault to have created the Fault element first; addFaultDetailEntries also needs
 * addFaultDetail to have run. makeSOAPFaultStructureInOrder can then reorder the fault's children,
 * whatever order they were added in.
 */
package com.wm.app.b2b.server.soap;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.Name;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.handler.HandlerUtil;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.data.IData;
import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;

import org.w3c.dom.Element;

public class ISSOAPServices extends AbstractSOAPServices {

	@Override
	public void addBodyBlock(Object soapMessage, String style, String use, String soapVersion, NSRecord record, IData bodyData, QName wrapperQName, boolean validate) throws ServiceException {
		// Validation runs on the caller's input before encoding, so invalid data fails before the
		// message is changed.
		if (validate) {
			validate(bodyData, record);
		}
		String encoding = ((SOAPMessage) soapMessage).getContentEncoding();
		// Only the exact string "SOAP 1.1 Protocol" gives version 0; any other value, including an
		// unknown one, is treated as 1.2. The final true builds a body coder rather than a header
		// coder.
		ISoapCoder soapCoder = getSoapCoder(style, use, encoding, (soapVersion.equals("SOAP 1.1 Protocol") ? 0 : 1), true);
		// The given QName becomes the root element name, so the encoded block is wrapped in that
		// element rather than one chosen by the coder.
		if (wrapperQName != null) {
			soapCoder.setRootElementName(com.wm.util.QName.create(wrapperQName.getNamespaceURI(), wrapperQName.getLocalPart()));
		}
		// A null element adds nothing to the Body, and no error is raised.
		ElementNode bodyElement = soapCoder.encodeHeaderElement(bodyData, record);
		try {
			if (bodyElement != null) {
				SOAPMessage soapData = (SOAPMessage) soapMessage;
				soapData.addBodyElement(bodyElement);
			}
		} catch (SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.toString() });
		}
	}

	@Override
	public IData getBodyBlock(Object soapMessage, String style, String use, String soapVersion, NSRecord record, boolean validate) throws ServiceException {
		SOAPMessage soapData = (SOAPMessage) soapMessage;
		String encoding = ((SOAPMessage) soapMessage).getContentEncoding();
		ISoapCoder soapCoder = getSoapCoder(style, use, encoding, (soapVersion.equals("SOAP 1.1 Protocol") ? 0 : 1), true);
		IData decodedData = null;
		Node node = soapData.getBodyNode();
		// For rpc style the first child element of the Body is decoded, not the Body node itself.
		// For any other style the whole Body node goes to the coder.
		if (style.equals("rpc")) {
			try {
				node = XMLUtils.getFirstChildElement((ElementNodeBase) node);
			} catch (WMDocumentException e) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
			}
		}
		decodedData = soapCoder.decodeHeaderElement((ElementNode) node, record);
		// Validation here checks the decoded output, not the raw XML.
		if (validate) {
			validate(decodedData, record);
		}
		return decodedData;
	}

	@Override
	public void removeBodyBlock(Object soapMessage) throws ServiceException {
		SOAPMessage soapData = (SOAPMessage) soapMessage;
		try {
			SOAPBody body = soapData.getSOAPBody();
			// Clears every child of the Body, so a later addBodyBlock or addSOAPFault starts from
			// an empty body.
			body.removeContents();
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}

	}

	@Override
	public QName[] getBodyBlockQNames(Object soapMessageObj) throws ServiceException {
		javax.xml.soap.SOAPMessage soapMessage = (javax.xml.soap.SOAPMessage) soapMessageObj;
		List qNameLst = new ArrayList();
		try {
			// Walks only the direct children of the Body; text and comment nodes are skipped by
			// the Element check below.
			org.w3c.dom.Node childNode = soapMessage.getSOAPBody().getFirstChild();
			while (childNode != null) {
				if (childNode instanceof Element) {
					String localName = ((Element) childNode).getLocalName();
					String prefix = ((Element) childNode).getPrefix();
					String namespaceURI = ((Element) childNode).getNamespaceURI();
					// A namespaced child keeps its prefix, with a null prefix turned into "", so
					// that QName's three-argument form can be used. A child without a namespace
					// gets a local-name-only QName.
					if (namespaceURI != null) {
						qNameLst.add(new QName(namespaceURI, localName, prefix == null ? "" : prefix));
					} else {
						qNameLst.add(new QName(localName));
					}
				}
				childNode = childNode.getNextSibling();
			}
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
		QName returnVal[] = null;
		// An empty Body gives null, not an empty array, so callers must check for null.
		if (qNameLst != null && qNameLst.size() > 0)
			returnVal = (QName[]) qNameLst.toArray(new QName[qNameLst.size()]);
		return returnVal;
	}

	@Override
	public void addHeaderBlock(Object soapMessage, String style, String use, NSRecord record, IData headerData, boolean mustUnderstand, String actor, boolean validate) throws ServiceException {
		if (validate) {
			// Header validation goes through HeaderUtil, not the validate used for body blocks.
			HeaderUtil.validateSOAPHeaders(headerData, record);
		}

		SOAPMessage envelope = (SOAPMessage) soapMessage;
		ISoapCoder soapCoder = getSoapCoderForHeaders(style, use, envelope.getContentEncoding(), getSOAPVersion(envelope));
		ElementNode headerElement = soapCoder.encodeNode(headerData, record);
		if (headerElement != null) {
			// The 1.2 flag comes from the message's own protocol, not from a parameter. It decides
			// which envelope namespace the mustUnderstand and actor or role attributes use.
			boolean isSOAP12 = getSOAPVersion(envelope) == 1;
			HandlerUtil.setMustUnderstand(headerElement, mustUnderstand, isSOAP12);
			HandlerUtil.setActor(headerElement, actor, isSOAP12);
			envelope.addHeaderElement(headerElement);
		}
	}

	@Override
	public IData[] getHeaderBlock(Object soapMessage, String style, String use, NSRecord record, boolean validate) throws ServiceException {
		try {
			SOAPMessage envelope = (SOAPMessage) soapMessage;
			ISoapCoder soapCoder = getSoapCoderForHeaders(style, use, envelope.getContentEncoding(), getSOAPVersion(envelope));
			SOAPHeader header = (SOAPHeader) envelope.getSOAPHeader();
			// The header block to find is named by the first field of the record, and that field's
			// own record drives decoding. A record whose first field does not match any header
			// gives whatever HeaderUtil returns for no match.
			com.wm.util.QName qname =  (com.wm.util.QName) HeaderUtil.formUniversalNameFromFirstField(record);
			IData[] headerBlocks = HeaderUtil.getSoapHeadersAsData(
				(com.wm.app.b2b.server.saaj.SOAPHeader) header, qname, HeaderUtil.getRecordFromFirstField(record), soapCoder, true, validate);
			return headerBlocks;
		} catch (ServiceException se) {
			throw se;
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	private int getSOAPVersion(SOAPMessage soapMessage) {
		// Returns 1 only for an exact "SOAP 1.2 Protocol" match and 0 for anything else. This is
		// the reverse default of the string tests in getSoapCoder callers, which fall back to 1.
		return ("SOAP 1.2 Protocol".equals(soapMessage.getProtocol())) ? 1 : 0;
	}

	@Override
	public void addFaultCode(Object soapMessage, Object soapFactory, QName faultCode) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			// addSOAPFault must have run first. Without a Fault element this throws
			// SOAP_FAULT_NOT_CREATED_PROPER instead of creating one.
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
			}
			soapFault.setFaultCode(faultCode);
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void addFaultNode(Object soapMessage, Object soapFactory, String faultNode) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
			}
			soapFault.setFaultNode(faultNode);
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void addFaultReason(Object soapMessage, Object soapFactory, String text, String lang) throws ServiceException {
		// The soapFactory argument is ignored here and in the other fault writers, because the
		// fault is reached through the message's own Body.
		Locale locale;
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
			}
			// A null or blank language falls back to the language of the current invocation
			// context, so each reason text carries a locale.
			if (lang == null || "".equals(lang.trim())) {
				lang = InvokeState.getCurrentState().getIContext().getLanguage();
			}
			// Builds a language-only Locale, for example "en" gives a Locale with no country.
			locale = new Locale(lang);
			soapFault.addFaultReasonText(text, locale);
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void addFaultRole(Object soapMessage, Object soapFactory, String faultRole) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
			}
			soapFault.setFaultRole(faultRole);
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void addFaultSubCodes(Object soapMessage, Object soapFactory, QName subCodes[]) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
			}
			// Subcodes are appended in array order, so index 0 becomes the outermost subcode. An
			// empty array adds none.
			for (QName subCode : subCodes) {
				soapFault.appendFaultSubcode(subCode);
			}
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void addSOAPFault(Object soapMessage, Object soapFactory) throws ServiceException {
		try {
			// A fault may only be added to an empty Body. If any child is already there, a server
			// SOAPException is thrown instead, so removeBodyBlock must run first when replacing
			// content.
			if (checkBodyBlockPresent(soapMessage)) {
				throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null, null, null, null, true, null);
			}
			((SOAPMessage) soapMessage).getSOAPBody().addFault();
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public Object addFaultDetail(Object soapMessage, Object soapFactory) throws ServiceException {
		Detail detail = null;
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			// Both a missing fault and an existing detail throw the same server SOAPException. A
			// fault can therefore get a detail only once, and only after addSOAPFault.
			if (soapFault == null) {
				throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null, null, null, null, true, null);
			}
			detail = soapFault.getDetail();
			if (detail != null) {
				throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null, null, null, null, true, null);
			}
			detail = soapFault.addDetail();
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
		// The new Detail is returned so the caller can pass it to later calls, such as
		// addAttribute or namespace methods that take an element.
		return detail;
	}

	@Override
	public void addFaultDetailEntries(Object soapMessage, Object detailEntryElement) throws ServiceException {
		Detail detail = null;
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			if (soapFault == null) {
				throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null, null, null, null, true, null);
			}
			detail = soapFault.getDetail();
			// Entries can only be appended after addFaultDetail has created the Detail element.
			if (detail == null) {
				throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null, null, null, null, true, null);
			}
			// The entry must be a DOM Element; createDetailEntryElement and
			// createDetailEntryElements produce such nodes.
			detail.appendChild((Element) detailEntryElement);
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void addAttribute(Object element, Object soapFactory, String localName, String prefix, String attributeValue, String namespaceURI) throws ServiceException {
		try {
			SOAPElement soapElement = (SOAPElement) element;
			// The Name built from namespace, local name and prefix is passed as a QName, so the
			// attribute is created namespace-qualified.
			soapElement.addAttribute((QName) new Name(namespaceURI, localName, prefix), attributeValue);
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void addDefaultNamespaceDecl(Object element, Object soapFactory, String namespaceURI) throws ServiceException {
		SOAPElement soapElement = (SOAPElement) element;
		// Writes an xmlns attribute in the XMLNS namespace, which declares namespaceURI as the
		// default namespace for this element and its unprefixed descendants.
		soapElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", namespaceURI);
	}

	@Override
	public String lookupNamespaceURI(Object element, String prefix) throws ServiceException {
		SOAPElement soapElement = (SOAPElement) element;
		// The prefix is resolved through the element's in-scope declarations, including those on
		// ancestors, as DOM lookup defines.
		String namespaceURI = soapElement.lookupNamespaceURI(prefix);
		return namespaceURI;
	}

	@Override
	public void addNamespaceDecl(Object element, Object soapFactory, String prefix, String namespaceURI) throws ServiceException {
		try {
			SOAPElement soapElement = (SOAPElement) element;
			soapElement.addNamespaceDeclaration(prefix, namespaceURI);
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public Object encodeIData(IData data, NSRecord nsRecord, String style, String use, String encoding, String version, boolean isBody) throws ServiceException {
		// Encodes without attaching to any message. The caller decides where the returned
		// ElementNode goes, and isBody picks a body or header coder.
		ISoapCoder soapCoder = getSoapCoder(style, use, encoding, version.equals("SOAP 1.1 Protocol") ? 0 : 1, isBody);
		return soapCoder.encodeHeaderElement(data, nsRecord);
	}

	@Override
	public Object getSOAPFactory(String version) throws ServiceException {
		// This implementation builds faults and attributes from the message objects themselves, so
		// it has no factory to return.
		return null;
	}

	@Override
	public boolean checkBodyBlockPresent(Object soapMessageObj) throws ServiceException {
		try {
			javax.xml.soap.SOAPMessage soapMessage = (javax.xml.soap.SOAPMessage) soapMessageObj;
			// True as soon as the Body's child iterator yields anything. An empty Body gives
			// false.
			Iterator nodeIter = soapMessage.getSOAPBody().getChildElements();
			return nodeIter.hasNext();
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public String getEncoding(Object soapMessage) {
		String encoding = ((SOAPMessage) soapMessage).getContentEncoding();
		return encoding;
	}

	@Override
	public void setActor(Object elementObj, String inputActor, String soapVersion) throws ServiceException {
		String actor = inputActor;
		// A null actor is a no-op and leaves the element unchanged.
		if (actor == null) {
			return;
		}
		ElementNode element = (ElementNode) elementObj;
		// An existing actor or role attribute, in either spelling, takes precedence, so a value
		// already on the element is never overwritten.
		if (element.getAttributeNode("actor") != null || (element.getAttributeNode("role") != null)) {
			return;
		}
		boolean isSOAP_1_2_Protocol = "SOAP 1.2 Protocol".equals(soapVersion);
		// The inherited resolver may map the input to another value. An empty or null result means
		// nothing is written.
		actor = resolveActorValue(actor, isSOAP_1_2_Protocol);
		try {
			if (actor != null && !actor.equals("")) {
				// SOAP 1.2 writes a role attribute in the 1.2 envelope namespace, and 1.1 writes
				// actor in the 1.1 namespace. The prefix is declared first so the attribute's
				// namespace resolves on the element.
				if (isSOAP_1_2_Protocol) {
					element.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX, SOAP.NAME_SOAP_1_2_ENV);
					element.assignAttribute(SOAP.NAME_SOAP_1_2_ENV, SOAP.NAME_ROLE, actor);
				} else {
					element.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX, SOAP.NAME_SOAP_ENV);
					element.assignAttribute(SOAP.NAME_SOAP_ENV, SOAP.NAME_ACTOR, actor);
				}
			}
		} catch (Exception ex) {
			// Any failure while writing is reported as a server SOAPException that carries the
			// actor value and the attribute kind "actor".
			throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null, new Object[] { actor, "actor" }, ex, null, true, soapVersion);
		}
	}

	@Override
	public void setMustUnderstand(Object elementObj, boolean mustUnderstand, String soapVersion) throws ServiceException {
		ElementNode element = (ElementNode) elementObj;
		// An existing mustUnderstand attribute is left as it is, whatever the requested value.
		if (element.getAttributeNode("mustUnderstand") != null) {
			return;
		}
		boolean isSOAP12 =  "SOAP 1.2 Protocol".equals(soapVersion);
		try {
			// false writes nothing, because absence already means not required. true is written as
			// "true" for SOAP 1.2 and "1" for 1.1.
			if (mustUnderstand) {
				if (isSOAP12) {
					element.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX, SOAP.NAME_SOAP_1_2_ENV);
					element.assignAttribute(SOAP.NAME_SOAP_1_2_ENV, SOAP.NAME_MUST_UNDERSTAND, "true");
				} else {
					element.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX, SOAP.NAME_SOAP_ENV);
					element.assignAttribute(SOAP.NAME_SOAP_ENV, SOAP.NAME_MUST_UNDERSTAND, "1");
				}
			}
		} catch (WMDocumentException ex) {
			throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR, SOAP.getSOAPActor(), null, new Object[] { String.valueOf(mustUnderstand), "mustUnderstand" }, ex, null, true, soapVersion);
		}
	}

	@Override
	public NSRecord[] getMatchingFaultDetailEntriesRecords(Object soapMessage, NSRecord[] faultDetailRecords,
			boolean isProvider) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFaultElem = ((javax.xml.soap.SOAPMessage) soapMessage).getSOAPBody().getFault();
			Detail detail = soapFaultElem.getDetail();
			// Builds a list parallel to the detail entries. Position i holds the record matched
			// for entry i, or null, so callers can pair entries and records by index.
			List matchingDetailEntriesNSRecordLst = new ArrayList();
			if (detail != null) {
				Iterator detailEntriesIter = detail.getDetailEntries();
				DetailEntry detailEntry;
				QName detailEntryQName;
				while (detailEntriesIter.hasNext()) {
					detailEntry = (DetailEntry) detailEntriesIter.next();
					detailEntryQName = detailEntry.getElementQName();
					NSRecord matchedNSRecord = null;
					boolean matchFound = false;
					if (faultDetailRecords != null) {
						// The first record whose fields match the entry's QName wins, and later
						// records are not tried. For example, entries A and B with only record R
						// matching B give [null, R].
						for (NSRecord faultDetailRecord : faultDetailRecords) {
							matchedNSRecord = HeaderUtil.getMatchingNSRecordWithFieldMatchingQName(faultDetailRecord,
									detailEntryQName);
							if (matchedNSRecord != null) {
								matchingDetailEntriesNSRecordLst.add(matchedNSRecord);
								matchFound = true;
								break;
							}
						}
					}
					if (!matchFound) {
						matchingDetailEntriesNSRecordLst.add(null);
					}
				}
			}
			int lstSize = matchingDetailEntriesNSRecordLst.size();
			NSRecord matchedNSRecords[] = null;
			// With no Detail, or a Detail with no entries, the result is null rather than an empty
			// array.
			if (lstSize > 0) {
				matchedNSRecords = (NSRecord[]) matchingDetailEntriesNSRecordLst.toArray(new NSRecord[lstSize]);
			}
			return matchedNSRecords;
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public IData decodeSOAPElement(Object element, NSRecord nsRecord, String style, String use, String encoding,
			String version, boolean isBody) throws ServiceException {
		// Mirror of encodeIData: the same coder choice decodes an existing element back into IData
		// against nsRecord.
		ISoapCoder soapCoder = getSoapCoder(style, use, encoding, version.equals("SOAP 1.1 Protocol") ? 0 : 1, isBody);
		ElementNode elementNode = (ElementNode) element;
		return soapCoder.decodeHeaderElement(elementNode, nsRecord);
	}

	@Override
	public Iterator getAttributes(Object element) throws ServiceException {
		SOAPElement elementSOAP = (SOAPElement) element;
		AttributeNamedNodeMap map = (AttributeNamedNodeMap) elementSOAP.getAttributes();
		// Wraps the element's attribute map in ISStackAttributesIterator; the cast assumes the
		// element belongs to this server's DOM.
		ISStackAttributesIterator isStackAttrIterator = new ISStackAttributesIterator(map);
		return isStackAttrIterator;
	}

	@Override
	public QName getFaultCode(Object soapMessage, String soapVersion) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			QName faultCode = null;
			// Readers report a missing fault as SOAP_FAULT_BLCK_NOT_PRESENT, which differs from
			// the key used by the fault writers above.
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT,"");
			}
			faultCode = soapFault.getFaultCodeAsQName();
			return faultCode;
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public Iterator<?> getFaultDetailEntriesIterator(Object soapMessage, String soapVersion) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			Iterator<?> returnVal = null;
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			Detail detail = soapFault.getDetail();
			// Unlike getFaultDetail, a fault without a Detail is an error here, so a returned
			// iterator always belongs to an existing Detail.
			if (detail == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			returnVal = detail.getDetailEntries();
			return returnVal;
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public String getFaultNode(Object soapMessage, String soapVersion) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			String faultNode = null;
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			faultNode = soapFault.getFaultNode();
			return faultNode;
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public String[][] getFaultReasons(Object soapMessage, String soapVersion) throws ServiceException {
		String[][] reasonTexts = null;
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			// For SOAP 1.2 each reason locale gives one {language, text} pair. For example,
			// English and German reasons give {{"en", text1}, {"de", text2}}, and a fault with no
			// reasons gives null.
			if ("SOAP 1.2 Protocol".equals(soapVersion)) {
                List<String[]> reasonEntryAsList = new ArrayList<String[]>();
                String lang;
                String text;
                Iterator<?> reasonLocaleIter = soapFault.getFaultReasonLocales();
                String[] reasonEntry = null;
                while (reasonLocaleIter.hasNext()) {
                    Locale reasonLocale = (Locale) reasonLocaleIter.next();
                    lang = reasonLocale.getLanguage();
                    text = soapFault.getFaultReasonText(reasonLocale);
                    reasonEntry = new String[2];
                    reasonEntry[0] = lang;
                    reasonEntry[1] = text;
                    reasonEntryAsList.add(reasonEntry);
                }
                int listSize = (reasonEntryAsList == null) ? 0 : reasonEntryAsList.size();
                if (listSize > 0) {
                    reasonTexts = reasonEntryAsList.toArray(new String[listSize][]);
                }
            } else {
                // For SOAP 1.1 there is exactly one entry, with a null language and the
                // faultstring as text.
                String faultString = soapFault.getFaultString();
                reasonTexts = new String[][] { { null, faultString } };
            }
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
		return reasonTexts;
	}

	@Override
	public String getFaultRole(Object soapMessage, String soapVersion) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			String faultRole = null;
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			faultRole = soapFault.getFaultRole();
			return faultRole;
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public QName[] getFaultSubCodes(Object soapMessage, String soapVersion) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			QName[] qNames = null;
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			// Subcodes are collected in the order the fault returns them, and none gives null
			// rather than an empty array.
			Iterator faultSubcodesIter = soapFault.getFaultSubcodes();
			List qNameLst = new ArrayList();
			while (faultSubcodesIter.hasNext()) {
				Object subCodesObj = faultSubcodesIter.next();
				QName subCode = (QName) subCodesObj;
				qNameLst.add(subCode);
			}
			int lstSize = qNameLst == null ? 0 : qNameLst.size();
			if (lstSize > 0) {
				qNames = (QName[]) qNameLst.toArray(new QName[lstSize]);
			}
			return qNames;
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public Object getFaultDetail(Object soapMessage, String soapVersion) throws ServiceException {

		try {
			Detail detail = null;
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			// May return null when the fault has no Detail, so callers must handle both cases.
			detail = soapFault.getDetail();
			return detail;
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public String getFaultMessage(Object soapMessage, String soapVersion) throws ServiceException {
		try {
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			String message = null;
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			// Returns the faultstring whatever soapVersion is given.
			message = soapFault.getFaultString();
			return message;
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	private ISoapCoder getSoapCoder(String style, String use, String encoding, int soapVersion, boolean isBody) {

		// Style and use are merged into one value by SoapUtil before the coder is built, so the
		// coder sees a combined mode, for example rpc with encoded.
		ISoapCoder soapCoder = HeaderUtil.buildSoapCoder(soapVersion, SoapUtil.deriveStyleAndUse(style, use), encoding, isBody);
		return soapCoder;
	}

	// Builds the coder that converts SOAP header blocks between documents and IData.
	private ISoapCoder getSoapCoderForHeaders(String style, String use, String encoding, int soapProtocol) {
		// Always passes false for the final flag, unlike getSoapCoder, whose last argument is
		// chosen by the caller.
		ISoapCoder soapCoder = HeaderUtil.buildSoapCoderForHeaders(soapProtocol,
				     SoapUtil.deriveStyleAndUse(style, use), encoding, false);
		return soapCoder;
	}

	@Override
	public boolean isSOAPFault(Object soapMessage) throws ServiceException {
		try {
			// A null message or a message without a Body counts as not a fault, so this can be
			// called before the message is fully built.
			if (soapMessage == null || ((SOAPMessage) soapMessage).getSOAPBody() == null) {
				return false;
			}
			javax.xml.soap.SOAPFault soapFault = ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			return soapFault != null;
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public Object createDetailEntryElement(String xmlText) throws ServiceException {
		// The XML text is wrapped by SOAPException.webm_detailEntry before parsing. The first
		// element of the parsed document is returned.
		String contents = SOAPException.webm_detailEntry(xmlText);
		Node child = null;
		try {
			Document includeElement = new Document(contents, null, null, false, true);
			// Loads the whole document before getFirstElement is read, so the returned node is
			// complete.
			includeElement.completeLoad();
			child = includeElement.getFirstElement();
			return child;
		} catch (Exception e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public List<Object> createDetailEntryElements(String xmlText) throws ServiceException {
		List<Object> returnList = new ArrayList<Object>(2);
		// The text is wrapped in a single parent element, so that input holding several sibling
		// elements still parses as one document.
		String contents = SOAPException.webm_detailEntryWithWrapper(xmlText);
		try {
			Document includeElement = new Document(contents, null, null, false, true);
			includeElement.completeLoad();
			org.w3c.dom.Node child = (org.w3c.dom.Node)includeElement.getFirstElement().getFirstChild();
			while (child != null) {
				// Only element children of the wrapper are kept, in document order. Whitespace and
				// text between them are dropped, and text with no elements gives an empty list.
				if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					returnList.add(child);
				}
				child = child.getNextSibling();
			}
			return returnList;
		} catch (Exception e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public boolean isSOAP12(Object soapMessage) {
		if (soapMessage == null) {
			return false;
		}
		// Null gives false; otherwise only an exact "SOAP 1.2 Protocol" protocol string gives
		// true.
		return ((SOAPMessage) soapMessage).getProtocol().equals("SOAP 1.2 Protocol");
	}

	@Override
	public void clearFaultReasons(Object soapMessage) throws ServiceException {
		try {
			com.wm.app.b2b.server.saaj.SOAPFault soapFault =
				(com.wm.app.b2b.server.saaj.SOAPFault) ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			if (soapFault != null) {
				// SOAP 1.1 keeps its reason in faultstring. Any other protocol is treated as 1.2
				// and the prefixed SOAP-ENV:Reason element is removed. With no fault this does
				// nothing.
				if (((SOAPMessage) soapMessage).getProtocol().equals("SOAP 1.1 Protocol")) {
					Node faultStringNode =
						com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "faultstring", soapFault.getProtocol());
					if (faultStringNode != null) {
							soapFault.removeChild(faultStringNode);
					}
				} else {
					Node faultReasonNode =
						com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "SOAP-ENV:Reason", soapFault.getProtocol());
					if (faultReasonNode != null) {
						soapFault.removeChild(faultReasonNode);
					}
				}
			}
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void clearFaultSubCodes(Object soapMessage) throws ServiceException {
		try {
			SOAPFault soapFault =((SOAPMessage) soapMessage).getSOAPBody().getFault();
			// Subcodes exist only in SOAP 1.2, so for 1.1 messages, or without a fault, nothing is
			// removed.
			if (soapFault != null && ((SOAPMessage) soapMessage).getProtocol().equals("SOAP 1.2 Protocol")) {
				soapFault.removeAllFaultSubcodes();
			}
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}

	public void makeSOAPFaultStructureInOrder(Object soapMessage, String soapVersion) throws ServiceException {
		// Only the exact 1.1 string selects 1.1 names; anything else is handled as 1.2 and looked
		// up with the SOAP-ENV prefix.
		boolean isSoap11 = soapVersion.equals("SOAP 1.1 Protocol");
		try {
			com.wm.app.b2b.server.saaj.SOAPFault soapFault = (com.wm.app.b2b.server.saaj.SOAPFault) ((SOAPMessage) soapMessage).getSOAPBody().getFault();
			if (soapFault != null) {
				Node faultcode = null;
				if (isSoap11) {
					faultcode = com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "faultcode", soapFault.getProtocol());
				} else {
					faultcode = com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "SOAP-ENV:Code", soapFault.getProtocol());
				}
				// Each known child is detached here and put back below, so children added in any
				// order end up in the fixed sequence.
				if (faultcode != null) {
					soapFault.removeChild(faultcode);
				}
				Node faultReason = null;
				if (isSoap11) {
					faultReason = com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "faultstring", soapFault.getProtocol());
				} else {
					faultReason = com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "SOAP-ENV:Reason", soapFault.getProtocol());
				}
				if (faultReason != null) {
					soapFault.removeChild(faultReason);
				}
				Node faultNode = null;
				// Node is looked up only for 1.2, so a 1.1 fault never has this step.
				if (!isSoap11) {
					faultNode = com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "SOAP-ENV:Node", soapFault.getProtocol());
				}
				if (faultNode != null) {
					soapFault.removeChild(faultNode);
				}
				Node faultRole = null;
				if (isSoap11) {
					faultRole = com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "faultactor", soapFault.getProtocol());
				} else {
					faultRole = com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "SOAP-ENV:Role", soapFault.getProtocol());
				}
				if (faultRole != null) {
					soapFault.removeChild(faultRole);
				}
				Node faultDetail = null;
				if (isSoap11) {
					faultDetail = com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "detail", soapFault.getProtocol());
				} else {
					faultDetail = com.wm.app.b2b.server.saaj.SOAPElement.getNodeFromDocument(soapFault, "SOAP-ENV:Detail", soapFault.getProtocol());
				}
				if (faultDetail != null) {
					soapFault.removeChild(faultDetail);
				}
				// Re-appending in the sequence code, reason, node, role, detail puts these
				// children in that order. For example, a fault built as detail then code ends as
				// code then detail. Other children stay in front of them.
				if (faultcode != null) {
					soapFault.addChild(faultcode);
				}
				if (faultReason != null) {
					soapFault.addChild(faultReason);
				}
				if (faultNode != null) {
					soapFault.addChild(faultNode);
				}
				if (faultRole != null) {
					soapFault.addChild(faultRole);
				}
				if (faultDetail != null) {
					soapFault.addChild(faultDetail);
				}
			}
		} catch (javax.xml.soap.SOAPException e) {
			throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e, new Object[] { e.getMessage() });
		}
	}
}
