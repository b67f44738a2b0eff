/*
 * Adapts the server's generic SOAP operations to the Axiom object model. Each method casts its
 * Object arguments to Axiom types (SOAPEnvelope, OMElement, SOAPFactory) and works directly on
 * that tree. Body and header content goes to and from IData through an AxiomSoapCoder built by the
 * two private helpers from style, use, encoding and protocol. The fault methods build or read the
 * parts of a SOAPFault, and most of them throw ServiceException when no fault exists, so
 * addSOAPFault must run before addFaultCode, addFaultReason and the like. Likewise addFaultDetail
 * must run before addFaultDetailEntries.
 */
package com.wm.app.b2b.server.soap;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.soap.handler.HandlerUtil;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultNode;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultRole;
import org.apache.axiom.soap.SOAPFaultSubCode;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.SOAPFaultValue;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;

/**
 * Declares no fields of its own; each method works only on the message or element passed in, so an
 * argument of the wrong Axiom type surfaces as a ClassCastException from the cast.
 */
public class Axis2SOAPServices extends AbstractSOAPServices {

	/**
	 * Validation runs before encoding, so invalid data never reaches the envelope. The coder is
	 * built as a body coder, and its encoding is read from the envelope itself.
	 */
	public void addBodyBlock(Object soapMessage, String style, String use,
			String soapVersion, NSRecord record, IData bodyData,
			QName wrapperQName, boolean validate) throws ServiceException {
		if (validate) {
			validate(bodyData, record);
		}

		SOAPEnvelope envelope = (SOAPEnvelope) soapMessage;
		AxiomSoapCoder soapCoder = getSoapCoder(style, use,
				WSStackUtils.getEncoding(envelope), soapVersion, true);
		// With no wrapper name the coder keeps its own root element name; otherwise the javax
		// QName is converted to the server's com.wm.util.QName form.
		if (wrapperQName != null) {
			soapCoder.getAxiomSoapCoderContext().setRootElementName(
					com.wm.util.QName.create(wrapperQName.getNamespaceURI(),
							wrapperQName.getLocalPart()));
		}
		try {
			Iterator<OMNode> elemIter = soapCoder.encodeOMElement(bodyData,
					record);
			// Encoded nodes are appended after any existing body children, so two calls leave two
			// blocks; removeBodyBlock is the way to start from an empty body.
			WSStackUtils.addChildNodesToOMElement(envelope.getBody(), elemIter);
		} catch (AxiomCoderException e) {
			// Coder failures are rethrown under UNEXPECTED_EXCEPTION, with the coder's message as
			// the bundle argument.
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e,
					new Object[] { e.getMessage() });
		}
	}

	/**
	 * Decodes the body into IData and validates only after decoding, so validation sees the
	 * decoded result, not the XML. style must be non-null because it is compared with equals.
	 */
	public IData getBodyBlock(Object soapMessage, String style, String use,
			String soapVersion, NSRecord record, boolean validate)
			throws ServiceException {
		AxiomSoapCoder soapCoder = getSoapCoder(style, use,
				WSStackUtils.getEncoding((SOAPEnvelope) soapMessage),
				soapVersion, true);
		IData bodyBlock = null;
		OMElement node = null;
		try {
		
			SOAPBody body = ((SOAPEnvelope) soapMessage).getBody();
			// For "rpc" style the first element child of the body, the operation wrapper, is
			// decoded; for any other style the body element itself is handed to the coder.
			if (style.equals("rpc")) {
				node = body.getFirstElement();
			}else {
				node = body; 
			}
			bodyBlock = soapCoder.decodeOMElement(node, record);
		} catch (AxiomCoderException e) {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e,
					new Object[] { e.getMessage() });
		}
		if (validate) {
			validate(bodyBlock, record);
		}
		return bodyBlock;
	}

	/**
	 * Removes every child node of the body, not only elements, so whitespace and comments go too
	 * and an empty body element remains.
	 */
	public void removeBodyBlock(Object soapMessage) throws ServiceException {
		SOAPEnvelope envelope = (SOAPEnvelope) soapMessage;
		SOAPBody soapBody = (SOAPBody) envelope.getBody();
		Iterator<OMNode> iter = soapBody.getChildren();
		while (iter.hasNext()) {
			// Iterator.remove is only legal after next, so each child is stepped over and then
			// removed.
			iter.next();
			iter.remove();
		}
	}

	/**
	 * Collects the QNames of the body's element children in document order, skipping text and
	 * comment siblings. For a body holding whitespace, <a:x/>, whitespace, <b:y/>, the result is
	 * [a:x, b:y]. A body with no element child yields null rather than an empty array.
	 */
	public QName[] getBodyBlockQNames(Object soapMessage)
			throws ServiceException {
		SOAPEnvelope envelope = (SOAPEnvelope) soapMessage;
		SOAPBody soapBody = (SOAPBody) envelope.getBody();
		OMElement childElem = soapBody.getFirstElement();
		List<QName> qNameLst = null;
		// The list is created only once a first element exists, which is what makes the add inside
		// the loop safe.
		if (childElem != null) {
			qNameLst = new ArrayList<QName>();
		}
		OMNode childElemNode = null;
		while (childElem != null) {
			qNameLst.add(childElem.getQName());
			childElemNode = childElem.getNextOMSibling();
			// Steps past non-element siblings until the next element or the end of the child list.
			while (childElemNode != null
					&& !(childElemNode instanceof OMElement)) {
				childElemNode = childElemNode.getNextOMSibling();
			}
			childElem = (OMElement) childElemNode;
		}
		int lstSize = (qNameLst == null) ? 0 : qNameLst.size();
		QName[] returnVal = (lstSize == 0) ? null : qNameLst
				.toArray(new QName[lstSize]);
		return (returnVal);
	}

	/**
	 * Encodes header data, takes the first node of type 1 as the header element, and marks it with
	 * mustUnderstand and actor. It then rebuilds that element as a SOAPHeaderBlock inside the
	 * envelope header, creating the header if absent. Only AxiomCoderException is wrapped into
	 * ServiceException; validation failures propagate as thrown.
	 */
	public void addHeaderBlock(Object soapMessage, String style, String use,
			NSRecord record, IData headerData, boolean mustUnderstand,
			String actor, boolean validate) throws ServiceException {
		SOAPEnvelope envelope = (SOAPEnvelope) soapMessage;
		// The protocol string from WSStackUtils is compared with the same literal used elsewhere
		// in this class to tell SOAP 1.2 from 1.1.
		boolean isSoap12 = "SOAP 1.2 Protocol".equals(WSStackUtils
				.getSOAPProtocol(envelope));
		try {
			if (validate) {
				HeaderUtil.validateSOAPHeaders(headerData, record);
			}

			AxiomSoapCoder soapCoder = getSoapCoderForHeaders(style, use,
					WSStackUtils.getEncoding(envelope),
					WSStackUtils.getSOAPProtocol(envelope));
			Iterator<OMNode> headerElements = soapCoder.encodeOMElement(
					headerData, record);
			OMNode headerElement = null;
			// A null node iterator skips all of the work below, so nothing is added.
			if (headerElements != null) {
				while (headerElements.hasNext()) {
					headerElement = headerElements.next();
					// The loop stops at the first node of type 1; if none occurs, headerElement
					// holds the last node seen, and the check below then returns.
					if ((headerElement != null)
							&& (headerElement.getType() == 1)) {
						break;
					}
				}
				// No element node was produced, so there is no header to add
				if ((headerElement == null) || (headerElement.getType() != 1)) {
					return;
				}
				OMElement tempHeaderElement = (OMElement) headerElement;

				// Both attributes are set on the temporary element first, so they are carried over
				// by the attribute copy below.
				HandlerUtil.setMustUnderstand(tempHeaderElement, mustUnderstand,
						isSoap12);

				HandlerUtil.setActor(tempHeaderElement, actor, isSoap12);

				SOAPHeader soapHeader = envelope.getHeader();
				// An envelope may lack a header; the factory for the envelope's version creates
				// one attached to it.
				if (soapHeader == null) {
					soapHeader = WSStackUtils.getAxiomSOAPFactory(isSoap12)
							.createSOAPHeader(envelope);
				}
				// The encoded element is a plain OMElement, so a header block with the same local
				// name and namespace is created, and its attributes, namespace declarations and
				// children are copied onto it.
				SOAPHeaderBlock addedHeaderBlock = soapHeader.addHeaderBlock(
						tempHeaderElement.getLocalName(),
						tempHeaderElement.getNamespace());
				Iterator<?> allAttributes = tempHeaderElement.getAllAttributes();
				if (allAttributes != null) {
					while (allAttributes.hasNext()) {
						addedHeaderBlock
								.addAttribute((OMAttribute) allAttributes
										.next());
					}
				}
				Iterator<?> allDeclaredNamespaces = tempHeaderElement
						.getAllDeclaredNamespaces();

				if (allDeclaredNamespaces != null) {
					while (allDeclaredNamespaces.hasNext()) {
						addedHeaderBlock
								.declareNamespace((OMNamespace) allDeclaredNamespaces
										.next());
					}
				}
				WSStackUtils.addChildNodesToOMElement(addedHeaderBlock,
						tempHeaderElement.getChildren());
			}
		} catch (AxiomCoderException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Builds the header QName and the record to decode from the first field of the given record,
	 * then lets HeaderUtil find and decode the matching header blocks. The envelope header may be
	 * null when passed on. Any exception, checked or not, is wrapped in ServiceException.
	 */
	public IData[] getHeaderBlock(Object soapMessage, String style, String use,
			NSRecord record, boolean validate) throws ServiceException {
		try {
			SOAPEnvelope envelope = (SOAPEnvelope) soapMessage;
			AxiomSoapCoder soapCoder = getSoapCoderForHeaders(style, use,
					WSStackUtils.getEncoding(envelope),
					WSStackUtils.getSOAPProtocol(envelope));

			SOAPHeader header = envelope.getHeader();
			com.wm.util.QName headerQName = HeaderUtil
					.formUniversalNameFromFirstField(record);
			IData[] headerBlocks = HeaderUtil.getSoapHeadersAsData(header,
					headerQName,
					HeaderUtil.getRecordFromFirstField(record), soapCoder, true,
					validate);
			return (headerBlocks);
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	/**
	 * Sets the fault code on an existing fault, creating the Code element if needed. The version
	 * is chosen by the factory class, not the envelope: a SOAP11Factory puts the QName as the
	 * code's text, any other factory puts it in a Value child. Without a fault it throws
	 * SOAP_FAULT_NOT_CREATED_PROPER.
	 */
	public void addFaultCode(Object soapMessage, Object soapFactory,
			QName faultCode) throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();

		SOAPFactory spf = (SOAPFactory) soapFactory;

		if (soapFault != null) {
			SOAPFaultCode sfc = soapFault.getCode();
			if (sfc == null) {
				sfc = spf.createSOAPFaultCode(soapFault);
				soapFault.setCode(sfc);
			}
			if (soapFactory instanceof SOAP11Factory) {
				sfc.setText(faultCode);
			} else {
				SOAPFaultValue sfv = sfc.getValue();
				if (sfv == null) {
					sfv = spf.createSOAPFaultValue(sfc);
					sfc.setValue(sfv);
				}
				sfv.setText(faultCode);
			}
			return;
		}
		throw new ServiceException(SOAPExceptionBundle.class,
				SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
	}

	/**
	 * Sets the fault Node only for non-SOAP11Factory factories; with a SOAP 1.1 factory it returns
	 * without change, but a missing fault still throws.
	 */
	public void addFaultNode(Object soapMessage, Object soapFactory,
			String faultNode) throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();

		if (soapFault != null) {
			if (!(soapFactory instanceof SOAP11Factory)) {
				SOAPFaultNode sfn = soapFault.getNode();
				SOAPFactory spf = (SOAPFactory) soapFactory;
				if (sfn == null) {
					sfn = spf.createSOAPFaultNode();
					soapFault.setNode(sfn);
				}
				sfn.setNodeValue(faultNode);
			}
			return;
		}
		throw new ServiceException(SOAPExceptionBundle.class,
				SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
	}

	/**
	 * A null or blank lang is replaced by the current invocation's language before anything else,
	 * so a current InvokeState is required. Under SOAP 1.1 the single reason text is written only
	 * when the reason is new or lang equals the invocation language. Example: with language "en",
	 * a first call with "de" creates the reason and sets its text, a later call with "fr" is
	 * ignored, and one with "en" overwrites it.
	 */
	public void addFaultReason(Object soapMessage, Object soapFactory,
			String text, String lang) throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		SOAPFactory spf = (SOAPFactory) soapFactory;
		if ((lang == null) || ("".equals(lang.trim()))) {
			lang = InvokeState.getCurrentState().getIContext().getLanguage();
		}
		if (soapFault != null) {
			SOAPFaultReason sfr = soapFault.getReason();
			boolean reasonExists = true;
			if (sfr == null) {
				reasonExists = false;
				sfr = spf.createSOAPFaultReason(soapFault);
				soapFault.setReason(sfr);
			}
			if (soapFactory instanceof SOAP11Factory) {

				if ((!reasonExists)
						|| (lang.equals(InvokeState.getCurrentState()
								.getIContext().getLanguage()))) {
					sfr.setText(text);
				}
			} else {

				// Under SOAP 1.2 each language has its own Text entry, so one reason can carry
				// several languages; a call for a language already present finds its entry and
				// replaces its text.
				SOAPFaultText sft = sfr.getSOAPFaultText(lang);
				if (sft == null) {
					sft = spf.createSOAPFaultText(sfr);
					sft.setLang(lang);
				}
				sft.setText(text);
				sfr.addSOAPText(sft);
			}
			return;
		}
		throw new ServiceException(SOAPExceptionBundle.class,
				SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
	}

	/**
	 * Sets the fault Role for either version, creating the Role element on first use and
	 * overwriting its value afterwards.
	 */
	public void addFaultRole(Object soapMessage, Object soapFactory,
			String faultRole) throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		SOAPFactory spf = (SOAPFactory) soapFactory;
		if (soapFault != null) {
			SOAPFaultRole sfr = soapFault.getRole();
			if (sfr == null) {
				sfr = spf.createSOAPFaultRole();
				soapFault.setRole(sfr);
			}
			sfr.setRoleValue(faultRole);
			return;
		}
		throw new ServiceException(SOAPExceptionBundle.class,
				SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
	}

	/**
	 * Acts only when the envelope namespace is the SOAP 1.2 one; for any other envelope it returns
	 * without change, even if no fault exists. It needs both a fault and a Code, and subCodes must
	 * be non-null. Example: a code already holding subcode A, given [B, C], ends as
	 * Code/Subcode(A)/Subcode(B)/Subcode(C).
	 */
	public void addFaultSubCodes(Object soapMessage, Object soapFactory,
			QName[] subCodes) throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		if (((SOAPEnvelope) soapMessage).getVersion().getEnvelopeURI()
				.equals("http://www.w3.org/2003/05/soap-envelope")) {
			SOAPFactory spf = (SOAPFactory) soapFactory;
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
			}
			SOAPFaultCode sfc = soapFault.getCode();
			if (sfc == null) {
				throw new ServiceException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
			}
			SOAPFaultSubCode parentSubCode = sfc.getSubCode();
			// Walks down to the innermost existing subcode, so new subcodes extend the chain
			// instead of replacing it.
			while ((parentSubCode != null) && (parentSubCode.getSubCode() != null)) {
				parentSubCode = parentSubCode.getSubCode();
			}
			for (QName subCode : subCodes) {
				SOAPFaultSubCode sfsc = null;
				if (parentSubCode != null) {
					sfsc = spf.createSOAPFaultSubCode(parentSubCode);
				} else {
					sfsc = spf.createSOAPFaultSubCode(sfc);
				}
				SOAPFaultValue sfv = spf.createSOAPFaultValue(sfsc);
				sfv.setText(subCode);

				sfsc.setValue(sfv);
				// Each new subcode becomes the parent of the next one, so array order becomes
				// nesting order.
				parentSubCode = sfsc;
			}
		}
	}

	/**
	 * A fault may be added only when the body has no element child; any existing body element
	 * makes this throw SOAP_FAULT_NOT_CREATED_PROPER, so removeBodyBlock must run first to turn a
	 * reply into a fault.
	 */
	public void addSOAPFault(Object soapMessage, Object soapFactory)
			throws ServiceException {
		if (!checkBodyBlockPresent(soapMessage)) {
			SOAPFactory spf = (SOAPFactory) soapFactory;
			SOAPFault sf = spf.createSOAPFault();
			((SOAPEnvelope) soapMessage).getBody().addFault(sf);
			return;
		}
		throw new ServiceException(SOAPExceptionBundle.class,
				SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
	}

	/**
	 * Builds the namespace through the factory and attaches a qualified attribute with that
	 * namespace to the element.
	 */
	public void addAttribute(Object element, Object soapFactory,
			String localName, String prefix, String namespaceURI,
			String attributeValue) throws ServiceException {
		SOAPFactory spf = (SOAPFactory) soapFactory;
		OMNamespace ns = spf.createOMNamespace(namespaceURI, prefix);
		OMAttribute attr = spf.createOMAttribute(localName, ns, attributeValue);
		((OMElement) element).addAttribute(attr);
	}

	public void addDefaultNamespaceDecl(Object element, Object soapFactory,
			String namespaceURI) throws ServiceException {
		((OMElement) element).declareDefaultNamespace(namespaceURI);
	}

	/**
	 * Creates the Detail element once and returns it so entries can be added. A second call throws
	 * because a detail already exists, and so does a call without a fault; both use
	 * SOAP_FAULT_NOT_CREATED_PROPER.
	 */
	public Object addFaultDetail(Object soapMessage, Object soapFactory)
			throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		SOAPFactory spf = (SOAPFactory) soapFactory;
		SOAPFaultDetail sfd = null;
		if (soapFault != null) {
			if (soapFault.getDetail() == null) {
				sfd = spf.createSOAPFaultDetail();
				soapFault.setDetail(sfd);
			} else {
				throw new ServiceException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
			}
		} else {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
		}
		return sfd;
	}

        
	/**
	 * Appends one detail entry element to the fault's Detail; both the fault and the Detail must
	 * already exist (see addFaultDetail). Elements from createDetailEntryElement can be passed
	 * here.
	 */
	public void addFaultDetailEntries(Object soapMessage, Object detailEntryElement)
			throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		if (soapFault != null) {
			SOAPFaultDetail sfd = soapFault.getDetail();
			if (sfd != null)
				sfd.addDetailEntry((OMElement) detailEntryElement);
			else
				throw new ServiceException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
		} else {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.SOAP_FAULT_NOT_CREATED_PROPER, "");
		}
	}

	/**
	 * Declares the prefix and namespace on the element itself, using a namespace object built by
	 * the factory.
	 */
	public void addNamespaceDecl(Object element, Object soapFactory,
			String prefix, String namespaceURI) throws ServiceException {
		SOAPFactory spf = (SOAPFactory) soapFactory;
		OMNamespace ns = spf.createOMNamespace(namespaceURI, prefix);
		((OMElement) element).declareNamespace(ns);
	}

	/**
	 * Returns the Detail, or null when the fault has none; only a missing fault throws, with
	 * SOAP_FAULT_BLCK_NOT_PRESENT.
	 */
	public Object getFaultDetail(Object soapMessage, String soapVersion)
			throws ServiceException {
		SOAPFaultDetail sfd = null;
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		if (soapFault != null) {
			sfd = soapFault.getDetail();
		} else {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
		}
		return sfd;
	}

	public String getEncoding(Object soapMessage) {
		return WSStackUtils.getEncoding((SOAPEnvelope) soapMessage);
	}

	/**
	 * Resolves the prefix through Axiom's namespace lookup for the element and returns null when
	 * no namespace is bound to it.
	 */
	public String lookupNamespaceURI(Object element, String prefix)
			throws ServiceException {
		OMNamespace ns = ((OMElement) element).findNamespaceURI(prefix);
		String namespaceURI = null;
		if (ns != null) {
			namespaceURI = ns.getNamespaceURI();
		}
		return namespaceURI;
	}

	/**
	 * Encodes the data and returns only the first OMElement among the encoded nodes, skipping
	 * other node kinds; later elements are dropped, and null is returned when no element was
	 * produced.
	 */
	public Object encodeIData(IData data, NSRecord nsRecord, String style,
			String use, String encoding, String version, boolean isBody)
			throws ServiceException {
		OMElement element = null;
		try {
			AxiomSoapCoder soapCoder = getSoapCoder(style, use, encoding,
					version, isBody);
			Iterator<?> elementsIter = soapCoder.encodeOMElement(data, nsRecord);
			Object iterObj = null;
			while (elementsIter.hasNext()) {
				iterObj = elementsIter.next();
				if ((iterObj instanceof OMElement)) {
					element = (OMElement) iterObj;
					break;
				}
			}
		} catch (AxiomCoderException e) {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e,
					new Object[] { e.getMessage() });
		}
		return element;
	}

	/**
	 * Only the exact string "SOAP 1.1 Protocol" selects the SOAP 1.1 factory; every other non-null
	 * value selects SOAP 1.2, and a null version throws NullPointerException.
	 */
	public Object getSOAPFactory(String version) throws ServiceException {
		SOAPFactory spf = (version.equals("SOAP 1.1 Protocol")) ? OMAbstractFactory
				.getSOAP11Factory() : OMAbstractFactory.getSOAP12Factory();
		return spf;
	}

	/**
	 * True only when the body has an element child; a body holding just text or comments counts as
	 * empty.
	 */
	public boolean checkBodyBlockPresent(Object element) throws ServiceException {
		SOAPEnvelope envelope = (SOAPEnvelope) element;
		SOAPBody soapBody = (SOAPBody) envelope.getBody();
		OMElement firstElem = soapBody.getFirstElement();
		return (firstElem != null);
	}

	/**
	 * A null actor changes nothing, and an element that already has a SOAP 1.1 actor or SOAP 1.2
	 * role attribute is left as is. Otherwise the value passes through resolveActorValue; if the
	 * result is non-empty, it is written as "role" in the SOAP 1.2 envelope namespace or "actor"
	 * in the SOAP 1.1 one, under the server's envelope prefix.
	 */
	public void setActor(Object elementObj, String inputActor,
			String soapVersion) throws ServiceException {
		String actor = inputActor;
		if (actor == null)
			return;
		OMElement element = (OMElement) elementObj;
		if ((element.getAttribute(SOAPConstants.SOAP11_ACTOR) == null)
				&& (element.getAttribute(SOAPConstants.SOAP12_ROLE) == null)) {
			boolean isSOAP_1_2_Protocol = "SOAP 1.2 Protocol".equals(soapVersion);
			actor = resolveActorValue(actor, isSOAP_1_2_Protocol);
			if ((actor != null) && (!actor.equals(""))) {
				if (isSOAP_1_2_Protocol)
					element.addAttribute("role", actor, element
							.declareNamespace("http://www.w3.org/2003/05/soap-envelope",
									SOAP.NAME_SOAP_ENV_PREFIX.toString()));
				else
					element.addAttribute("actor", actor, element
							.declareNamespace("http://schemas.xmlsoap.org/soap/envelope/",
									SOAP.NAME_SOAP_ENV_PREFIX.toString()));
			}
		}
	}

	/**
	 * Adds mustUnderstand only when it is requested and no attribute of either version is present;
	 * SOAP 1.2 writes "true" and SOAP 1.1 writes "1". Passing false never removes an existing
	 * attribute.
	 */
	public void setMustUnderstand(Object elementObj, boolean mustUnderstand,
			String soapVersion) throws ServiceException {
		OMElement element = (OMElement) elementObj;
		if ((element.getAttribute(SOAPConstants.SOAP11_MUST_UNDERSTAND) == null)
				&& (element.getAttribute(SOAPConstants.SOAP12_MUST_UNDERSTAND) == null)) {
			boolean isSOAP_1_2_Protocol = "SOAP 1.2 Protocol".equals(soapVersion);
			if (mustUnderstand)
				if (isSOAP_1_2_Protocol)
					element.addAttribute("mustUnderstand", "true", element
							.declareNamespace("http://www.w3.org/2003/05/soap-envelope",
									SOAP.NAME_SOAP_ENV_PREFIX.toString()));
				else
					element.addAttribute("mustUnderstand", "1", element
							.declareNamespace("http://schemas.xmlsoap.org/soap/envelope/",
									SOAP.NAME_SOAP_ENV_PREFIX.toString()));
		}
	}

	/**
	 * Returns an array parallel to the element entries of the fault detail: slot i holds the first
	 * record matching entry i's QName, or null. Example: entries a:E1 and b:E2 with one record
	 * matching E2 give [null, thatRecord]. The message must contain a fault; null is returned when
	 * there is no detail or no element entry.
	 */
	public NSRecord[] getMatchingFaultDetailEntriesRecords(
			Object soapMessage, NSRecord[] faultDetailRecords, boolean isProvider)
			throws ServiceException {
		SOAPFault soapFaultElem = ((SOAPEnvelope) soapMessage).getBody()
				.getFault();
		SOAPFaultDetail detail = soapFaultElem.getDetail();

		List<NSRecord> matchingDetailEntriesNSRecordLst = new ArrayList<NSRecord>();
		if (detail != null) {
			Iterator<?> detailEntriesIter = detail.getAllDetailEntries();
			while (detailEntriesIter.hasNext()) {
				Object iterObj = detailEntriesIter.next();
				if ((iterObj instanceof OMElement)) {
					OMElement detailEntry = (OMElement) iterObj;
					QName detailEntryQName = detailEntry.getQName();
					NSRecord matchedNSRecord = null;
					boolean matchFound = false;
					if (faultDetailRecords != null) {
						// The first record that matches wins, so the order of faultDetailRecords
						// decides between records that match the same entry.
						for (NSRecord faultDetailRecord : faultDetailRecords) {
							matchedNSRecord = HeaderUtil
									.getMatchingNSRecordWithFieldMatchingQName(
											faultDetailRecord, detailEntryQName);
							if (matchedNSRecord != null) {

								matchingDetailEntriesNSRecordLst
										.add(matchedNSRecord);
								matchFound = true;
								break;
							}
						}
					}
					if (!matchFound) {

						// A null placeholder keeps result positions aligned with the detail
						// entries.
						matchingDetailEntriesNSRecordLst.add(null);
					}
				}
			}
		}
		int lstSize = matchingDetailEntriesNSRecordLst.size();
		NSRecord[] matchedNSRecords = (lstSize == 0) ? null
				: (NSRecord[]) matchingDetailEntriesNSRecordLst
						.toArray(new NSRecord[lstSize]);
		return matchedNSRecords;
	}

	/**
	 * Decodes a single element into IData with a coder built from the given style, use, encoding
	 * and version; coder failures become UNEXPECTED_EXCEPTION.
	 */
	public IData decodeSOAPElement(Object element, NSRecord nsRecord,
			String style, String use, String encoding, String version,
			boolean isBody) throws ServiceException {
		IData data = null;
		try {
			AxiomSoapCoder soapCoder = getSoapCoder(style, use, encoding,
					version, isBody);
			data = soapCoder.decodeOMElement((OMElement) element, nsRecord);
		} catch (AxiomCoderException e) {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e,
					new Object[] { e.getMessage() });
		}
		return data;
	}

	/**
	 * Wraps the element's attribute iterator so callers receive String arrays instead of Axiom
	 * attribute objects.
	 */
	public Iterator<String[]> getAttributes(Object element) {
		OMElement omElement = (OMElement) element;
		Iterator<?> attrIterator = omElement.getAllAttributes();
		Axis2StackAttributesIterator axisAttrIterator = new Axis2StackAttributesIterator(
				attrIterator);
		return axisAttrIterator;
	}

	/**
	 * Reads the Code's text as a QName; a fault without a Code yields null, while a missing fault
	 * throws SOAP_FAULT_BLCK_NOT_PRESENT.
	 */
	public QName getFaultCode(Object soapMessage, String soapVersion)
			throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		QName faultCode = null;
		if (soapFault != null) {
			SOAPFaultCode sfc = soapFault.getCode();
			if (sfc != null) {
				faultCode = sfc.getTextAsQName();
			}
		} else {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
		}
		return faultCode;
	}

	/**
	 * Unlike getFaultDetail, this throws SOAP_FAULT_BLCK_NOT_PRESENT both when the fault is
	 * missing and when the fault has no Detail.
	 */
	public Iterator<?> getFaultDetailEntriesIterator(Object soapMessage,
			String soapVersion) throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		Iterator<?> detailEntriesIter = null;
		if (soapFault != null) {
			SOAPFaultDetail sfd = soapFault.getDetail();
			if (sfd != null)
				detailEntriesIter = sfd.getAllDetailEntries();
			else
				throw new ServiceException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
		} else {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
		}
		return detailEntriesIter;
	}

	/**
	 * Any version other than "SOAP 1.2 Protocol" returns null without reading the message, so no
	 * exception is raised even when no fault is present.
	 */
	public String getFaultNode(Object soapMessage, String soapVersion)
			throws ServiceException {
		String faultNode = null;
		if ("SOAP 1.2 Protocol".equals(soapVersion)) {
			SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody()
					.getFault();
			if (soapFault != null) {
				SOAPFaultNode sfn = soapFault.getNode();
				if (sfn != null) {
					faultNode = sfn.getNodeValue();
				}
			} else {
				throw new ServiceException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
		}
		return faultNode;
	}

	/**
	 * Each row is {lang, text}. For SOAP 1.2 every reason text is returned in order, for example
	 * {{"en","Bad"},{"de","Schlecht"}}, with null when there are none; a missing Reason throws.
	 * For other versions a single row with a null language holds the reason's text.
	 */
	public String[][] getFaultReasons(Object soapMessage, String soapVersion)
			throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		if (soapFault == null) {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
		}
		String[][] faultReasonsArr = null;
		if ("SOAP 1.2 Protocol".equals(soapVersion)) {
			List<String[]> faultReasons = null;
			SOAPFaultReason sfr = soapFault.getReason();
			if (sfr != null) {
				List<?> soapFaultTexts = sfr.getAllSoapTexts();
				if (soapFaultTexts != null) {
					Iterator<?> soapFaultTextsIter = soapFaultTexts.iterator();
					while (soapFaultTextsIter.hasNext()) {
						String[] faultReasonsItem = new String[2];
						SOAPFaultText sft = (SOAPFaultText) soapFaultTextsIter
								.next();
						faultReasonsItem[0] = sft.getLang();
						faultReasonsItem[1] = sft.getText();
						if (faultReasons == null) {
							faultReasons = new ArrayList<String[]>();
						}
						faultReasons.add(faultReasonsItem);
					}
				}
			} else {
				throw new ServiceException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			int listSize = (faultReasons == null) ? 0 : faultReasons.size();
			if (listSize > 0) {
				faultReasonsArr = (String[][]) faultReasons
						.toArray(new String[listSize][]);
			}
		} else {
			String faultString = soapFault.getReason().getText();
			faultReasonsArr = new String[][] { { null, faultString } };
		}
		return faultReasonsArr;
	}

	public String getFaultRole(Object soapMessage, String soapVersion)
			throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		String faultRole = null;
		if (soapFault != null) {
			SOAPFaultRole sfr = soapFault.getRole();
			if (sfr != null)
				faultRole = sfr.getRoleValue();
		} else {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
		}
		return faultRole;
	}

	/**
	 * Follows the subcode chain from the Code downward, outermost first; it returns null for
	 * non-1.2 versions, for a missing Code and for an empty chain, and throws only when a 1.2
	 * message has no fault.
	 */
	public QName[] getFaultSubCodes(Object soapMessage, String soapVersion)
			throws ServiceException {
		QName[] faultSubCodes = null;
		if ("SOAP 1.2 Protocol".equals(soapVersion)) {
			SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody()
					.getFault();
			if (soapFault == null) {
				throw new ServiceException(SOAPExceptionBundle.class,
						SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
			}
			SOAPFaultCode sfc = soapFault.getCode();
			if (sfc != null) {
				List<QName> faultSubCodesLst = new ArrayList<QName>();
				for (SOAPFaultSubCode sfsc = sfc.getSubCode(); sfsc != null;) {
					faultSubCodesLst.add(sfsc.getValue().getTextAsQName());
					sfsc = sfsc.getSubCode();
				}
				if ((faultSubCodesLst != null) && (!faultSubCodesLst.isEmpty())) {
					faultSubCodes = (QName[]) faultSubCodesLst
							.toArray(new QName[faultSubCodesLst.size()]);
				}
			} else {
				return faultSubCodes;
			}
		}
		return faultSubCodes;
	}

	/**
	 * Returns the text of the first entry in the fault Reason; a missing fault throws
	 * SOAP_FAULT_BLCK_NOT_PRESENT.
	 */
	public String getFaultMessage(Object soapMessage, String soapVersion)
			throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		String faultMessage = null;
		if (soapFault != null) {
			faultMessage = soapFault.getReason().getFirstSOAPText().getText();
		} else {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.SOAP_FAULT_BLCK_NOT_PRESENT, "");
		}
		return faultMessage;
	}

	/**
	 * Combines style and use into one value through SoapUtil and builds a coder from it; both body
	 * methods and encodeIData/decodeSOAPElement use this.
	 */
	private AxiomSoapCoder getSoapCoder(String style, String use,
			String encoding, String soapProtocol, boolean isBody) {
		return HeaderUtil.buildAxiomSoapCoder(soapProtocol,
				SoapUtil.deriveStyleAndUse(style, use), encoding, isBody, true);
	}

	/**
	 * Header counterpart of getSoapCoder, built through HeaderUtil's header-specific factory
	 * method.
	 */
	private AxiomSoapCoder getSoapCoderForHeaders(String style, String use,
			String encoding, String soapProtocol) {
		return HeaderUtil.buildAxiomSoapCoderForHeaders(soapProtocol,
				SoapUtil.deriveStyleAndUse(style, use), encoding, false);
	}

	/**
	 * A null message or one with no body reports false rather than throwing.
	 */
	public boolean isSOAPFault(Object soapMessage) throws ServiceException {
		if ((soapMessage != null) && (((SOAPEnvelope) soapMessage).getBody() != null)) {
			SOAPFault fault = (SOAPFault) ((SOAPEnvelope) soapMessage).getBody()
					.getFault();
			return fault != null;
		}
		return false;
	}

	/**
	 * Wraps the XML text through SOAPException.webm_detailEntry, parses it as UTF-8 bytes, and
	 * returns the root element. Any failure, including malformed XML, becomes
	 * UNEXPECTED_EXCEPTION.
	 */
	public Object createDetailEntryElement(String xmlText)
			throws ServiceException {
		String contents = SOAPException.webm_detailEntry(xmlText);
		try {
			StAXOMBuilder builder = new StAXOMBuilder(
					new ByteArrayInputStream(contents.getBytes("UTF-8")));
			return builder.getDocumentElement();
		} catch (Exception e) {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e,
					new Object[] { e.getMessage() });
		}
	}

	/**
	 * Wraps the text in an outer element through webm_detailEntryWithWrapper, so several sibling
	 * elements can be parsed together, and returns the wrapper's child elements in order. The list
	 * is empty when the text holds no element.
	 */
	public List<Object> createDetailEntryElements(String xmlText)
			throws ServiceException {
		List<Object> returnList = new ArrayList<Object>(2);
		String contents = SOAPException.webm_detailEntryWithWrapper(xmlText);
		try {
			StAXOMBuilder builder = new StAXOMBuilder(
					new ByteArrayInputStream(contents.getBytes("UTF-8")));
			Iterator childElements = builder.getDocumentElement().getChildElements();
			while (childElements.hasNext())
				returnList.add(childElements.next());
			return returnList;
		} catch (Exception e) {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.UNEXPECTED_EXCEPTION, "", e,
					new Object[] { e.getMessage() });
		}
	}

	/**
	 * A null message reports false; otherwise WSStackUtils decides from the envelope.
	 */
	public boolean isSOAP12(Object soapMessage) {
		if (soapMessage == null) {
			return false;
		}
		return WSStackUtils.isSOAPVersion_1_2((SOAPEnvelope) soapMessage);
	}

	/**
	 * Detaches the whole Reason element, so the next addFaultReason starts a new one; under SOAP
	 * 1.1 that call then always sets the text. A message without a fault is left unchanged.
	 */
	public void clearFaultReasons(Object soapMessage) throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		if (soapFault == null) {
			return;
		}
		SOAPFaultReason sfr = soapFault.getReason();
		if (sfr != null)
			sfr.detach();
	}

	/**
	 * Detaching the first subcode removes the whole chain, since each later subcode is nested
	 * inside it; addFaultSubCodes then starts again directly under the Code.
	 */
	public void clearFaultSubCodes(Object soapMessage) throws ServiceException {
		SOAPFault soapFault = ((SOAPEnvelope) soapMessage).getBody().getFault();
		if (soapFault == null) {
			return;
		}
		SOAPFaultCode sfc = soapFault.getCode();
		if (sfc != null) {
			SOAPFaultSubCode firstSubCode = sfc.getSubCode();
			if (firstSubCode != null)
				firstSubCode.detach();
		}
	}
}
