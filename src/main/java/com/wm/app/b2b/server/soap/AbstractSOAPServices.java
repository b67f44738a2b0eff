/*
 * Builds and reads SOAP faults, and declares the body, header and fault operations that two
 * message-stack implementations supply. getSOAPServices picks one of two shared instances by
 * message context type. The concrete methods turn a version-agnostic fault IData (code with
 * subCodes, reasons with @lang and *body, node, role, detail) into fault elements through the
 * abstract add and clear hooks, and getFaultBlock reads a fault back through the abstract getters.
 * Messages, factories and elements travel as plain Object, so each hook receives what the same
 * subclass's message types and getSOAPFactory produce. The write paths create the fault element
 * before they fill in code, reasons, node, role and detail.
 */
package com.wm.app.b2b.server.soap;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.SOAPException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.soap.headers.HeaderUtil;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.Validator;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.OMElementImpl;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;

public abstract class AbstractSOAPServices  {
	
	/**
	 * Key names of the version-agnostic fault IData: CODE holds NAMESPACE_NAME, LOCAL_NAME and a
	 * SUB_CODES array of the same shape; REASONS is an array of documents with AT_LANG and
	 * STAR_BODY; NODE, ROLE and DETAIL sit at the top level.
	 */
	public static String NAMESPACE_NAME = "namespaceName";
	public static String LOCAL_NAME = "localName";
	public static String NAMESPACE_URI = "namespaceURI";
	public static String CODE = "code";
	public static String SUB_CODES = "subCodes";
	public static String ROLE = "role";
	public static String DETAIL = "detail";
	public static String NODE = "node";
	public static String REASONS = "reasons";
	public static String AT_LANG = "@lang";
	public static String STAR_BODY = "*body";

	/**
	 * Created once when the class loads and shared by every caller, so any state a subclass keeps
	 * in fields is shared as well. The order matters: getSOAPServices reads index 0 for Axis2
	 * contexts and index 1 for IS contexts.
	 */
	private static AbstractSOAPServices[] _soapServices = { new Axis2SOAPServices(), new ISSOAPServices() };
	
	/**
	 * Returns one of the shared instances rather than a new one. Any other context type, null
	 * included, throws a RuntimeException instead of returning null.
	 */
	public static AbstractSOAPServices getSOAPServices(MessageContextType contextType) {
		AbstractSOAPServices service = null;
		if(contextType == MessageContextType.AXIS2_MESSAGE_CONTEXT) {
			service = _soapServices[0];
		} else if(contextType == MessageContextType.IS_MESSAGE_CONTEXT) {
			service = _soapServices[1];
		} else {
			throw new RuntimeException("Invalid Message Context Type");
		}
		return service;
	}
	
	public abstract void addBodyBlock(Object soapMessage, String style, 
			String use, String soapVersion, NSRecord bodyRecord, IData bodyData, QName bodyQName, 
			boolean validate) throws ServiceException;

	public abstract IData getBodyBlock(Object soapMessage, String style, 
			String use, String soapVersion, NSRecord bodyRecord, boolean validate) throws ServiceException;

	public abstract void removeBodyBlock(Object soapMessage) throws ServiceException;
	
	public abstract QName[] getBodyBlockQNames(Object soapMessage) throws ServiceException;
	
	public abstract void addHeaderBlock(Object soapMessage, String style, String use, 
			NSRecord headerRecord, IData headerData, boolean mustUnderstand,
			String actor, boolean isRelay) throws ServiceException;

	public abstract IData[] getHeaderBlock(Object soapMessage, String style, 
			String use, NSRecord headerRecord, boolean validate) throws ServiceException;
	

	/**
	 * Several concrete methods use this check to decide whether to update an existing fault or
	 * create one.
	 */
	public abstract boolean isSOAPFault(Object soapMessage) throws ServiceException;
	
	
	/**
	 * The encoding is read before addSOAPFault changes the message, and the fault element must
	 * exist before updateFaultBlock and processFaultDetail fill it in. Code, reasons, node and
	 * role are written first, then the detail entries and detail attributes.
	 */
	public void addFaultBlock(Object soapMessage, String style, String use, 
			String soapVersion, NSRecord[] faultDetailRecords, IData soapFaultData, 
			boolean validate) throws ServiceException {
		
		
		String encoding = getEncoding(soapMessage);
		Object soapFactory = getSOAPFactory(soapVersion);
	
		addSOAPFault(soapMessage, soapFactory );
		
		updateFaultBlock(soapMessage, soapVersion, soapFaultData);
		
		processFaultDetail(soapMessage, style, use, soapVersion, faultDetailRecords, 
				validate, soapFaultData, encoding, soapFactory);

	}

	/**
	 * Returns false and changes nothing when the message exists but carries no fault. Otherwise
	 * code and subcodes, reasons, node and role are written in that order, and only keys present
	 * in soapFaultData are applied.
	 */
	public boolean updateFaultBlock(Object soapMessage,	String soapVersion, IData soapFaultData) 
			throws ServiceException {

		if(soapMessage != null && !isSOAPFault(soapMessage)) {
			return false;
		}
		
		Object soapFactory = getSOAPFactory(soapVersion); 
		
		processFaultCode(soapMessage, soapFaultData, soapFactory);
		
		processFaultReasons(soapMessage, soapFaultData, soapFactory);

		processFaultNode(soapMessage, soapFaultData, soapFactory);

		processFaultRole(soapMessage, soapFaultData, soapFactory);
		
		// Only an IS SOAPMessage gets the reordering step; the cast assumes the IS message type is
		// handled by the ISSOAPServices instance.
		if (soapMessage instanceof SOAPMessage) {
			((ISSOAPServices) this).makeSOAPFaultStructureInOrder(soapMessage, soapVersion);
		}
		return true;
}

	
	/**
	 * Does nothing when the message is null, is not a fault, or the exception yields no detail
	 * text.
	 */
	public void setFaultDetailFromException(Object soapMessage, String soapVersion, 
			Object soapFactory, Throwable exceptionCause) throws ServiceException {
		
		if(soapMessage == null || !isSOAPFault(soapMessage)) {
			return;
		}

		String webm_detail = SOAPException.getWebMDetails(exceptionCause,null);
		if (webm_detail != null && webm_detail.equals("") == false) {
			
			// The detail element is reused when present and created only when missing, so repeated
			// calls append entries to one detail element.
			Object faultDetail = getFaultDetail(soapMessage, soapVersion);
			faultDetail = faultDetail != null ? faultDetail
					: addFaultDetail(soapMessage, soapFactory);
			
			List<Object> detailEntryElements = createDetailEntryElements(webm_detail.toString());
			for(Object oneDetailEntryElement : detailEntryElements) {
				addFaultDetailEntries(soapMessage, oneDetailEntryElement);			
			}
		}
		
	}
	
	private void processFaultDetail(Object soapMessage, String style, String use, String soapVersion,
			NSRecord[] faultDetailRecords, boolean validate, 
			IData soapFaultData, String encoding, Object soapFactory) throws ServiceException {
		
		IDataCursor soapFaultCursor = soapFaultData.getCursor();
		
		try {
			IData detail = IDataUtil.getIData(soapFaultCursor, DETAIL);
			IData[] detailEntriesArr = null;
			List<IData> detailEntriesLst = new ArrayList<IData>();
			if(detail != null) {
				IDataCursor detailCursor = detail.getCursor();
				while(detailCursor.hasMoreData()) {
					detailCursor.next();				
					String key = detailCursor.getKey();
					Object value = detailCursor.getValue();
					
					// Each child entry keeps its original key, so the encoder sees the same
					// element name the caller used.
					if(key.charAt(0) != '@' ) {
						IData detailEntries = IDataFactory.create();
						IDataCursor detailEntriesCursor = detailEntries.getCursor();
						IDataUtil.put(detailEntriesCursor, key, value);
						detailEntriesCursor.destroy();
						if(validate) {
							// The record is chosen by entry count, so attribute keys do not
							// use up a record. This matches the index used for encoding below.
							validate(detailEntries, faultDetailRecords[detailEntriesLst.size()]);
						}
						detailEntriesLst.add(detailEntries);
					} else {
						// The leading '@' is dropped, so "@p:id" gives attributeName "p:id",
						// prefix "p" and localName "id".
						String attributeName = key.substring(1) ; 
						String attributeVal = value.toString();
						int colonIndex = attributeName.indexOf(':');
						if(colonIndex != -1) {
							String prefix = attributeName.substring(0, colonIndex);

							if(attributeName.length() > colonIndex) {

								String localName = attributeName.substring(colonIndex + 1, attributeName.length());

								Object faultDetail = getFaultDetail(soapMessage, soapVersion);
								faultDetail = faultDetail != null ? faultDetail
										: addFaultDetail(soapMessage, soapFactory);
								// For a key like "@xmlns:p", prefix is "xmlns" and localName is
								// "p". The lookup runs on the declared prefix "p".
								if("xmlns".equals(prefix)) {
									// A declaration already in scope on the detail element is not
									// added a second time.
									String namespaceURI = lookupNamespaceURI(faultDetail, localName);
									if(namespaceURI == null) {
										addNamespaceDecl(faultDetail, soapFactory, localName, attributeVal);
									}
								} else {
									// When an attribute's prefix is not yet declared, its URI is
									// read from an "@xmlns:prefix" key of the same detail
									// document, so an attribute may appear before its declaration.
									// The later "@xmlns:p" key then finds p already declared and
									// is skipped.
									String namespaceURI = lookupNamespaceURI(faultDetail, prefix);
									if(namespaceURI == null) {
										String possibleKeyForNamespace = "@xmlns:" + prefix;
										IDataCursor detailCursorForNS = detail.getCursor();
										namespaceURI = IDataUtil.getString(detailCursorForNS, possibleKeyForNamespace);
										detailCursorForNS.destroy();										
										
										addNamespaceDecl(faultDetail, soapFactory, prefix, namespaceURI);
									}
									addAttribute(faultDetail, soapFactory, localName, prefix, namespaceURI, attributeVal);
								}								
								
							} else if(validate) {
								throw new ServiceException(SOAPExceptionBundle.class,
										SOAPExceptionBundle.ATTRIBUTE_NAME_IMPROPER,
										"",null,new Object[]{attributeName});
							}
						} else {
							// A bare "@xmlns" key sets the default namespace on an existing detail
							// element; other unprefixed '@' keys are not written.
							if("xmlns".equals(attributeName)) {
								Object faultDetail = getFaultDetail(soapMessage, soapVersion);
								addDefaultNamespaceDecl(faultDetail, soapFactory, attributeVal);
							}
						}
					}
				}
			}
			
			// Entries are collected first and encoded only after every '@' key has been handled,
			// so declarations and attributes are on the detail element before any entry is
			// appended.
			if(!detailEntriesLst.isEmpty()) {
				detailEntriesArr = detailEntriesLst.toArray(new IData[detailEntriesLst.size()]);
			}
	
			// The detail element is created here only when at least one entry exists; an
			// attribute-only detail relies on the element created in the loop above.
			Object faultDetail = null;
			if(detailEntriesArr != null && detailEntriesArr.length > 0) {
				faultDetail = getFaultDetail(soapMessage, soapVersion);
				faultDetail = faultDetail != null ? faultDetail
							: addFaultDetail(soapMessage, soapFactory);
				for(int i = 0; i < detailEntriesArr.length; i++) {
					// Entries are encoded against faultDetailRecords by list position, the same
					// index that validation above used.
					Object faultDetailNode = encodeIData(detailEntriesArr[i], 
							faultDetailRecords[i], style, use, encoding, soapVersion, false);
					addFaultDetailEntries(soapMessage, faultDetailNode);
				}
			}
			
		} finally {
			soapFaultCursor.destroy();
		}
	}

	/**
	 * Returns null for null input or when no "role" key is present.
	 */
	public String getFaultRoleFromSOAPFaultData(IData soapFaultData) {
		
		if(soapFaultData == null) {
			return null;
		} else {
			IDataCursor soapFaultCursor = soapFaultData.getCursor();
			try {
				String faultRole = IDataUtil.getString(soapFaultCursor, ROLE);
				return faultRole;
			} finally {
				soapFaultCursor.destroy();
			}
		}
		
	}

	/**
	 * Writes a role only when soapFaultData supplies one, leaving any existing role untouched
	 * otherwise.
	 */
	private void processFaultRole(Object soapMessage, IData soapFaultData,
			Object soapFactory) throws ServiceException {
        
		String faultRole = getFaultRoleFromSOAPFaultData(soapFaultData);
		
		if (faultRole != null) {

			addFaultRole(soapMessage, soapFactory, faultRole);

		}
		
	}

	/**
	 * Splits a prefixed localName into prefix and local part, for example namespaceName "urn:x"
	 * with localName "tns:Server" gives QName("urn:x", "Server", "tns"). Returns null when there
	 * is no "code" document.
	 */
	public QName getFaultCodeFromSOAPFaultData(IData soapFaultData) {

		if (soapFaultData == null) {
			return null;
		}

		IDataCursor soapFaultCursor = soapFaultData.getCursor();
		QName faultCodeQName = null;

		IData faultCode = IDataUtil.getIData(soapFaultCursor, CODE);

		if (faultCode != null) {

			IDataCursor faultCodeCursor = faultCode.getCursor();

			String namespaceName = IDataUtil.getString(faultCodeCursor,
					NAMESPACE_NAME);
			String localName = IDataUtil.getString(faultCodeCursor, LOCAL_NAME);

			String codePrefix = null;
			// Any colon position counts here, including index 0, so ":Server" yields an empty
			// prefix.
			final int codeColonIndex = localName.indexOf(':');
			if (codeColonIndex != -1) {
				codePrefix = localName.substring(0, codeColonIndex);
				localName = localName.substring(codeColonIndex + 1);
			}

			faultCodeQName = (codePrefix == null) ? new QName(namespaceName,
					localName) : new QName(namespaceName, localName, codePrefix);
		}

		soapFaultCursor.destroy();

		return faultCodeQName;
	}
	
	/**
	 * Each subCodes document becomes one QName in array order; the result is null when the array
	 * is missing or empty.
	 */
	public QName[] getFaultSubCodesFromSOAPFaultData(IData soapFaultData) {

		if (soapFaultData == null) {
			return null;
		}

		IDataCursor soapFaultCursor = soapFaultData.getCursor();
		QName[] subCodeQNames = null;

		IData faultCode = IDataUtil.getIData(soapFaultCursor, CODE);

		if (faultCode != null) {

			IDataCursor faultCodeCursor = faultCode.getCursor();

			IData[] faultSubCodes = IDataUtil.getIDataArray(faultCodeCursor,
					SUB_CODES);
			if(faultSubCodes != null && faultSubCodes.length > 0) {
				subCodeQNames = new QName[faultSubCodes.length];
			}
			if (faultSubCodes != null) {
				for (int i = 0; i < faultSubCodes.length; i++) {
					final IDataCursor faultSubCodesCursor = faultSubCodes[i]
							.getCursor();
					final String subCodeNamespaceName = IDataUtil.getString(
							faultSubCodesCursor, NAMESPACE_NAME);
					String subCodeLocalName = IDataUtil.getString(
							faultSubCodesCursor, LOCAL_NAME);
					faultSubCodesCursor.destroy();

					final int colonIndex = subCodeLocalName.indexOf(':');
					String prefix = null;
					// Unlike the fault code, a colon at index 0 is not treated as a prefix
					// separator, so ":Foo" stays as the whole local name with no prefix.
					if (colonIndex > 0) {
						prefix = subCodeLocalName.substring(0, colonIndex);
					}

					subCodeLocalName = (prefix == null) ? subCodeLocalName
							: subCodeLocalName.substring(colonIndex + 1);
					subCodeQNames[i] = (prefix != null) ? new QName(
							subCodeNamespaceName, subCodeLocalName, prefix)
							: new QName(subCodeNamespaceName,
									subCodeLocalName);
				}
			}

			faultCodeCursor.destroy();
		}

		soapFaultCursor.destroy();
		return subCodeQNames;
	}
	
	
	
	/**
	 * Sets the main code only when present; existing subcodes are cleared before new ones are
	 * added, so they are replaced rather than appended.
	 */
	private void processFaultCode(Object soapMessage, IData soapFaultData, Object soapFactory 
			 ) throws ServiceException {

		QName faultCodeQName = getFaultCodeFromSOAPFaultData(soapFaultData);
		
		if (faultCodeQName != null) {
			
			addFaultCode(soapMessage, soapFactory, faultCodeQName);
		}

		QName[] subCodeQNames = getFaultSubCodesFromSOAPFaultData(soapFaultData);
		
		if(subCodeQNames != null && subCodeQNames.length > 0) {
			
			clearFaultSubCodes(soapMessage);
			addFaultSubCodes(soapMessage, soapFactory, subCodeQNames);
		}

	}
	
	public FaultReason[] getFaultReasonsFromSOAPFaultData(IData soapFaultData) {
	    if(soapFaultData == null) {
	    	return null;
	    }
        
	    List<FaultReason> faultReasonList = new ArrayList<FaultReason>();
		
		final IDataCursor soapFaultCursor = soapFaultData.getCursor();	
		try {
		
			final IData[] faultReasons = IDataUtil.getIDataArray(soapFaultCursor, REASONS);
	
			final List<String> langInserted = new ArrayList<String>();
			if(faultReasons != null) {
				
				for (int i = 0; i < faultReasons.length; i++) {
					IDataCursor c = faultReasons[i].getCursor();
					String lang = IDataUtil.getString(c, AT_LANG);
					if (lang == null || "".equals(lang.trim()))  {
	                    lang = InvokeState.getCurrentState().getIContext().getLanguage();
					}
					// only the first reason per language is kept
					if (langInserted.contains(lang) == false) {
						langInserted.add(lang);
	
						String text = IDataUtil.getString(c, STAR_BODY);
						c.destroy();
	
						faultReasonList.add(new FaultReason(text, lang));
					}
				}
			}
		} finally {
			soapFaultCursor.destroy();
		}
		
		return faultReasonList.toArray(new FaultReason[]{}); 
		
	}
	
	/**
	 * Existing reasons are cleared only when at least one new reason is supplied; otherwise the
	 * message keeps its current reasons.
	 */
	private void processFaultReasons(Object soapMessage, IData soapFaultData, Object soapFactory 
			 ) throws ServiceException {
	    
		FaultReason[] faultReasons = getFaultReasonsFromSOAPFaultData(soapFaultData);
		if(faultReasons != null && faultReasons.length > 0) {
			clearFaultReasons(soapMessage);
			for(FaultReason faultReason : faultReasons) {
				addFaultReason(soapMessage, soapFactory, faultReason.getText(), faultReason.getLang());
			}
		}
		
	}
	
	/**
	 * Returns null for null input or when no "node" key is present.
	 */
	public String getFaultNodeFromSOAPFaultData(IData soapFaultData) {

		if (soapFaultData == null) {
			return null;
		}

		IDataCursor soapFaultCursor = soapFaultData.getCursor();
		String faultNode = null;
		try {
			faultNode = IDataUtil.getString(soapFaultCursor, NODE);
			return faultNode;
		} finally {
			soapFaultCursor.destroy();
		}

	}

	/**
	 * Writes a node only when soapFaultData supplies one.
	 */
	private void processFaultNode(Object soapMessage, IData soapFaultData, Object soapFactory) 
			throws ServiceException {
		
		String faultNode = getFaultNodeFromSOAPFaultData(soapFaultData);
		
		if (faultNode != null) {

			addFaultNode(soapMessage, soapFactory, faultNode);
		}
	}
	
    /**
     * Reads the fault into one of two shapes: the normalized shape with code, reasons, node, role
     * and detail keys, or a version-specific shape whose keys follow SOAP 1.1 (faultcode,
     * faultstring, faultactor, detail) or SOAP 1.2 (SOAP-ENV:Code, Reason, Node, Role, detail).
     * Detail entries are decoded first, then the detail element's attributes are added as '@'
     * keys.
     */
    public IData getFaultBlock(Object soapMessage, String style, 
			String use, String soapVersion, NSRecord[] faultDetailEntriesRecords, 
			boolean isNormalizedFault, boolean validate) throws ServiceException {
		
		String encoding = getEncoding(soapMessage);
		IData soapFault = null;
		IData detailIData = null;
		
		String[][] faultReasons = getFaultReasons(soapMessage, soapVersion);
                                                                    
		QName faultCode = getFaultCode(soapMessage, soapVersion); 
		QName[] faultSubCodes = getFaultSubCodes(soapMessage, soapVersion);
		String faultRole = getFaultRole(soapMessage, soapVersion);
		String faultNode = getFaultNode(soapMessage, soapVersion);
		
		Object soapDetail = getFaultDetail(soapMessage, soapVersion);

		if (soapDetail != null) {
			Iterator<?> faultDetailEntriesIterator = getFaultDetailEntriesIterator(soapMessage, soapVersion);
			
			// The matched records are indexed in step with the element entries the iterator
			// yields; i advances only for element entries, so other nodes in the detail never
			// consume a record.
			NSRecord[] matchingDetailEntriesRecords = getMatchingFaultDetailEntriesRecords(soapMessage, 
					faultDetailEntriesRecords, true);
			int i = 0;
			detailIData = IDataFactory.create();
			while (faultDetailEntriesIterator.hasNext()) {
				Object detailEntryObj = faultDetailEntriesIterator.next();
				
				if(detailEntryObj instanceof ElementNode || detailEntryObj instanceof OMElementImpl) {
					IData detailEntryData = decodeSOAPElement(detailEntryObj, 
							matchingDetailEntriesRecords[i], style, use, encoding, soapVersion, false);

					// The decoded entry is wrapped under the record's name when known, otherwise
					// under the element's own qualified name, for example "p:info" or "info"
					// without a prefix.
					if(matchingDetailEntriesRecords[i] != null && matchingDetailEntriesRecords[i].getName() != null) {
						detailEntryData = IDataFactory.create(new Object[][] {
								{ matchingDetailEntriesRecords[i].getName(), detailEntryData } });
					} else {
						String wrapperName = null;
						if(detailEntryObj instanceof ElementNode) {
							wrapperName = ((ElementNode)detailEntryObj).getNodeName();
						} else {
							QName name = ((OMElement)detailEntryObj).getQName();
							if(name.getPrefix() != null && name.getPrefix().length() > 0) {
								wrapperName = name.getPrefix() + ":" + name.getLocalPart();
							} else {
								wrapperName = name.getLocalPart();
							}
						}
						detailEntryData = IDataFactory.create(new Object[][] {
								{ wrapperName, detailEntryData } });
					}
					
					// The wrapped entry is validated against the record's parent, which matches
					// the one-key wrapper built just above.
					if(validate) {
						NSRecord recordToBeMatchedAgainst = (matchingDetailEntriesRecords[i] == null) ? null
								: matchingDetailEntriesRecords[i].getParentRecord();                                               
						
						validate(detailEntryData, recordToBeMatchedAgainst);
					}
					IDataUtil.append(detailEntryData, detailIData);
					i ++;
				} 
			}
			
			
			Iterator<?> attrIter = getAttributes(soapDetail);
			while(attrIter.hasNext()) {
				// Each attribute arrives as a four-element array of prefix, localName,
				// namespaceURI and value, copied out by position.
				String[] attributeProperties = (String[]) attrIter.next();
				String prefix = null;
				String localName = null;
				String namespaceURI = null;
				String attributeValue = null;
				for(int j = 0; j < 4; j++) {
					if(j == 0) {
						 prefix = attributeProperties[0];
					} else if(j == 1) {
						localName = attributeProperties[1];
					} else if (j == 2) {
						namespaceURI = attributeProperties[2];
					} else {
						attributeValue = attributeProperties[3];
					}
				}
				
				// Attributes with the xmlns prefix are skipped, since namespace declarations are
				// emitted as "@xmlns:prefix" keys for the attributes that use them. For
				// {"p","id","urn:p","7"} the detail gets "@xmlns:p"="urn:p" if not already present
				// and "@p:id"="7".
				if(!"xmlns".equals(prefix)) {
					IDataCursor detailCursor = detailIData.getCursor();
					String keyName = "@xmlns:" + prefix;
					boolean isPrefixDefined = IDataUtil.getString(detailCursor, keyName) != null;
					// The cursor is rewound after the lookup before the puts that follow.
					detailCursor.first();
					if(!isPrefixDefined) {
						IDataUtil.put(detailCursor, keyName, namespaceURI);
					}
					keyName = (prefix != null) ? "@" + prefix + ":" + localName : "@" + localName;
					IDataUtil.put(detailCursor, keyName, attributeValue);
					detailCursor.destroy();
				}
			}
		}
		
		if(isNormalizedFault) {
			soapFault = IDataFactory.create();
			
			final IDataCursor soapFaultCursor = soapFault.getCursor();
			
			if(faultCode != null) {
				IData faultCodeIData = IDataFactory.create();
				final IDataCursor faultCodeDataCursor = faultCodeIData.getCursor();
				String namespaceURI = faultCode.getNamespaceURI();
				String localPart = faultCode.getLocalPart();
				IDataUtil.put(faultCodeDataCursor, NAMESPACE_NAME, namespaceURI);
				IDataUtil.put(faultCodeDataCursor, LOCAL_NAME, localPart);
				
				if(faultSubCodes != null) {
					IData[] faultSubCodesDataArr = new IData[faultSubCodes.length];
					int j = 0;
					for(QName faultSubCode : faultSubCodes) {
						faultSubCodesDataArr[j] = IDataFactory.create();
						final IDataCursor faultSubCodeCursor =faultSubCodesDataArr[j].getCursor();
						IDataUtil.put(faultSubCodeCursor, NAMESPACE_NAME, faultSubCode.getNamespaceURI());
						IDataUtil.put(faultSubCodeCursor, LOCAL_NAME, faultSubCode.getLocalPart());	
						faultSubCodeCursor.destroy();
						j++;
					}
					IDataUtil.put(faultCodeDataCursor, SUB_CODES, faultSubCodesDataArr);
				}
				faultCodeDataCursor.destroy();
				IDataUtil.put(soapFaultCursor, CODE, faultCodeIData);
			}
			
			// Node, role and detail are added to the normalized shape only inside this branch,
			// that is, only when the message carries at least one reason.
			if(faultReasons != null && faultReasons.length > 0) {
				IData[] faultReasonIDataArr = new IData[faultReasons.length];
				int i = 0;
				for(String[] faultReasonText : faultReasons) {
					faultReasonIDataArr[i] = IDataFactory.create();
					final IDataCursor faultReasonCursor =faultReasonIDataArr[i].getCursor();
					// A reason without a language gets no @lang key; each reason row is read as
					// [language, text].
					if(faultReasonText[0] != null) {
						IDataUtil.put(faultReasonCursor, AT_LANG , faultReasonText[0]);
					}
					IDataUtil.put(faultReasonCursor, STAR_BODY , faultReasonText[1]);
					faultReasonCursor.destroy();
					i++;
				}
				IDataUtil.put(soapFaultCursor, REASONS, faultReasonIDataArr);
				if(faultNode != null) {
					IDataUtil.put(soapFaultCursor, NODE, faultNode);
				}
				if(faultRole != null) {
					IDataUtil.put(soapFaultCursor, ROLE, faultRole);
				}
				if(detailIData != null) {
					IDataUtil.put(soapFaultCursor, DETAIL, detailIData);
				}
			}
		} else {
			// The code is rendered as "prefix:localPart", and only the first reason's text and
			// language are kept for the version-specific shapes.
			String faultcodeString = (faultCode != null) ? faultCode.getPrefix() + ":" + faultCode.getLocalPart()
					: null;
			
			String faultstring = (faultReasons != null && faultReasons.length > 0) ? faultReasons[0][1] : null;
			String faultstringLang = (faultReasons != null && faultReasons.length > 0) ? faultReasons[0][0] : null;
			
			// The version string is compared exactly, so any value other than "SOAP 1.1 Protocol"
			// produces the SOAP 1.2 shape.
			if (soapVersion.equals("SOAP 1.1 Protocol")) {
				soapFault = IDataFactory.create(new Object[][] {
						{ "faultcode", faultcodeString },
						{ "faultstring", faultstring },
						{ "faultactor", faultRole },
						{ "detail", detailIData } });
			} else {
				IData soapFaultCode = IDataFactory.create(
						new Object[][] { { "SOAP-ENV:Value",  faultcodeString} });
				IData soapFaultReason = IDataFactory.create(new Object[][] {
						{ "SOAP-ENV:Text", IDataFactory.create(new Object[][] {
								{ "@XML:lang", faultstringLang},
								{ "*body", faultstring } }) } });
                
                soapFault = IDataFactory.create(new Object[][] {
						{ "SOAP-ENV:Code", soapFaultCode },
						{ "SOAP-ENV:Reason", soapFaultReason },
						{ "SOAP-ENV:Node", faultNode },
						{ "SOAP-ENV:Role", faultRole },
						{ "detail", detailIData  } });
				}
			}
		return soapFault;
	}
	
	
	/**
	 * A message that is not yet a fault has its body removed before the fault element is added, so
	 * the fault replaces the existing body content. The reason is written in the current
	 * invocation context's language.
	 */
	public void addFaultToMessage(Object soapMessage, QName faultCode, String reason) 
			throws ServiceException {
		
		if(soapMessage == null) {
			return;
		}
		
		boolean isSOAP12 = isSOAP12(soapMessage);
		String soapVersion = (isSOAP12) ? 
				"SOAP 1.2 Protocol" : "SOAP 1.1 Protocol";
        
		boolean isSOAPFault = isSOAPFault(soapMessage);
		
		Object soapFactory = getSOAPFactory(soapVersion);
		
		if(!isSOAPFault) {
			removeBodyBlock(soapMessage);
			addSOAPFault(soapMessage, soapFactory);
		}
		
		addFaultCode(soapMessage, soapFactory, faultCode );
        
		String lang = InvokeState.getCurrentState().getIContext().getLanguage();
		addFaultReason(soapMessage, soapFactory, reason, lang);
	}
	
	/**
	 * Always uses the Sender fault code of the detected SOAP version. Inbound failures get a fixed
	 * localized message, outbound ones a message that includes detailerrormsg; the same text also
	 * becomes a detail entry when it is non-null.
	 */
	public void addFaultToMessage(Object soapMessage, String detailerrormsg, boolean isInbound) 
			throws ServiceException {
		
		if(soapMessage == null) {
			return;
		}
		
		boolean isSOAP12 = isSOAP12(soapMessage);
		String soapVersion = (isSOAP12) ? 
				"SOAP 1.2 Protocol" : "SOAP 1.1 Protocol";
        
		boolean isSOAPFault = isSOAPFault(soapMessage);
		
		Object soapFactory = getSOAPFactory(soapVersion);
		
		if(!isSOAPFault) {
			removeBodyBlock(soapMessage);
			addSOAPFault(soapMessage, soapFactory);
		}
		
		if(isSOAP12) {
			addFaultCode(soapMessage, soapFactory, SOAP12Constants.QNAME_SENDER_FAULTCODE);
		} else {
			addFaultCode(soapMessage, soapFactory, SOAP11Constants.QNAME_SENDER_FAULTCODE);
		}
        
		String errorMsg = null;
		if(isInbound) {
			String errorCode = SOAPExceptionBundle.FAULT_STRING_SERVICE_HANDLER_FAILURE;
			errorMsg = new ServiceException(
					SOAPExceptionBundle.class, errorCode, "").getLocalizedMessage();
		} else {
			String errorCode = SOAPExceptionBundle.FAULT_STRING_HANDLER_FAILURE;
			errorMsg = new ServiceException(
					SOAPExceptionBundle.class, errorCode, "", 
					detailerrormsg).getLocalizedMessage();
		}

		String lang = InvokeState.getCurrentState().getIContext().getLanguage();
		addFaultReason(soapMessage, soapFactory, errorMsg, lang);
		String faultRole = null;
		// The role comes from the IS SOAP actor for IS messages and from the web services stack
		// role for all other messages.
		if(soapMessage instanceof SOAPMessage) {
			faultRole = SOAP.getSOAPActor();
		} else {
			faultRole = WSStackUtils.getSOAPRole();
		}
		addFaultRole(soapMessage, soapFactory, faultRole);
		if(detailerrormsg != null) {
			// The detail element is created only when missing, so a second call adds another entry
			// to the same detail.
			Object detail = getFaultDetail(soapMessage, soapVersion);
			if(detail == null) {
				addFaultDetail(soapMessage, soapFactory);
			}
			Object detailEntryElement = createDetailEntryElement(detailerrormsg);
			addFaultDetailEntries(soapMessage, detailEntryElement);
		}
	}
	public abstract boolean isSOAP12(Object soapMessage);
	
	public abstract void addSOAPFault(Object soapMessage, Object soapFactory) throws ServiceException;
    
    public abstract void addFaultReason(Object soapMessage, Object soapFactory, String text, String lang)
            throws ServiceException;
    
    public abstract void clearFaultReasons(Object soapMessage) throws ServiceException;

	public abstract void addFaultCode(Object soapMessage, Object soapFactory, QName faultCode)
			throws ServiceException;

	public abstract void addFaultSubCodes(Object soapMessage, Object soapFactory,
			QName[] subCodes) throws ServiceException;

	public abstract void clearFaultSubCodes(Object soapMessage) throws ServiceException;

	public abstract void addFaultNode(Object soapMessage, Object soapFactory, String node)
			throws ServiceException;

	public abstract void addFaultRole(Object soapMessage, Object soapFactory, String role) 
			throws ServiceException;
	
	/**
	 * Returns the newly created detail element, which callers use as the target for namespace
	 * declarations and attributes.
	 */
	public abstract Object addFaultDetail( Object soapMessage, Object soapFactory) throws ServiceException;
	
	public abstract void addFaultDetailEntries(Object soapMessage, Object detailEntry) throws ServiceException;

	
	public abstract String getFaultMessage(Object soapMessage, String soapVersion ) throws ServiceException;

	/**
	 * Each row is read as [language, text] by getFaultBlock; the language may be null.
	 */
	public abstract String[][] getFaultReasons(Object soapMessage, String soapVersion)
			throws ServiceException;
	
	public abstract QName getFaultCode(Object soapMessage, String soapVersion) throws ServiceException;
	
	public abstract QName[] getFaultSubCodes(Object soapMessage, String soapVersion) throws ServiceException;
	
	public abstract String getFaultRole(Object soapMessage, String soapVersion) throws ServiceException;

	public abstract String getFaultNode(Object soapMessage, String soapVersion)
			throws ServiceException;

	/**
	 * Callers index the result in step with the element entries of the fault detail, so it must
	 * hold at least one slot per element entry.
	 */
	public abstract NSRecord[] getMatchingFaultDetailEntriesRecords(Object soapMessage, 
			NSRecord[] records, boolean validate) throws ServiceException;
	
	public abstract Iterator<?> getFaultDetailEntriesIterator(Object soapMessage, String soapVersion) 
			throws ServiceException;
	
	public abstract Object getFaultDetail( Object soapMessage, String soapVersion) throws ServiceException;
	
	public abstract String getEncoding(Object soapMessage);
	
    /**
     * The returned factory is opaque here and is passed back unchanged to the add hooks of the
     * same instance.
     */
    public abstract Object getSOAPFactory(String soapVersion) throws ServiceException;
	
	public abstract Object encodeIData(IData data, NSRecord record, String style, 
			String use, String encoding, String soapVersion, boolean validate) 
			throws ServiceException;

	public abstract IData decodeSOAPElement(Object element, NSRecord record, 
			String style, String use, String encoding, String soapVersion, boolean validate) 
			throws ServiceException;

	public abstract void addNamespaceDecl(Object faultDetail, Object soapFactory, String prefix, String namespaceURI) 
			throws ServiceException;
	
	public abstract void addDefaultNamespaceDecl(Object faultDetail, Object soapFactory, String namespaceURI)
			throws ServiceException;

	public abstract void addAttribute(Object faultDetail, Object soapFactory, String localName, String prefix, String namespaceURI, String value) 
			throws ServiceException;

	/**
	 * Each element must be a four-element array of prefix, localName, namespaceURI and value, in
	 * that order.
	 */
	public abstract Iterator<String[]> getAttributes(Object soapDetail) throws ServiceException;

	public abstract String lookupNamespaceURI(Object faultDetail, String string) throws ServiceException;

	public abstract void setMustUnderstand(Object soapMessage, boolean mustUnderstand, String soapVersion) 
			throws ServiceException;

	public abstract void setActor(Object soapMessage, String actor, String soapVersion) throws ServiceException;

    public abstract List<Object> createDetailEntryElements(String detail) throws ServiceException;

     public abstract Object createDetailEntryElement(String detailErrorMessage) throws ServiceException;

	public abstract boolean checkBodyBlockPresent(Object soapMessage) throws ServiceException;
	
	/**
	 * Compares the entry's local name and namespace with the universal name built from each
	 * record's first field. The loop does not stop at a match, so when several records match the
	 * last one wins; null is returned when none match.
	 */
	public static NSRecord getMatchingFaultDetailRecord(
			QName faultDetailEntryQName, NSRecord[] faultDetailRecords) throws ServiceException {
		String faultDetailNamespaceName = faultDetailEntryQName.getNamespaceURI(); 
		String faultDetailLocalName = faultDetailEntryQName.getLocalPart();
		
		NSRecord result = null;

		for(NSRecord faultDetailRecord : faultDetailRecords) {
			com.wm.util.QName qName = 
				HeaderUtil.formUniversalNameFromFirstField(faultDetailRecord);
			boolean localNameMatches = qName != null && faultDetailLocalName.equals(qName.getLocalName().toString());
			if(localNameMatches) {
				boolean namespaceNameMatches = qName != null && (faultDetailNamespaceName.equals(qName.getNamespace()) ||
						faultDetailNamespaceName.equals(qName.getNamespace()));
				if(namespaceNameMatches) {
					result = faultDetailRecord;
				}
			}
		}
		
		
		return result;
	}
	
	/**
	 * Turns the version-agnostic fault into the SOAP 1.1 or 1.2 shape that getFaultBlock also
	 * builds. A code in either SOAP envelope namespace keeps only its local name, for example
	 * "Server"; any other namespace gives the form "{urn:x}Server". Only the first reason is used.
	 */
	public static IData convertIntoVersionSpecificSOAPFault(
			IData versionAgnosticSoapFault, String soapVersion) throws ServiceException {
		IData soapFault = IDataFactory.create();
		final String faultCodeNamespace = (String) IDataWmPathProcessor.getNode(versionAgnosticSoapFault, CODE + "/" + NAMESPACE_NAME);
		final String faultCodeLocalName = (String) IDataWmPathProcessor.getNode(versionAgnosticSoapFault, CODE + "/" + LOCAL_NAME);
		final String faultRole = (String) IDataWmPathProcessor.getNode(versionAgnosticSoapFault, ROLE);
		final String faultNode = (String) IDataWmPathProcessor.getNode(versionAgnosticSoapFault, NODE);
		final String faultReasonLang = (String) IDataWmPathProcessor.getNode(versionAgnosticSoapFault, REASONS + "[0]/" + AT_LANG);
		final String faultReasonText = (String) IDataWmPathProcessor.getNode(versionAgnosticSoapFault, REASONS + "[0]/" + "*body");
		final IData faultDetail = (IData) IDataWmPathProcessor.getNode(versionAgnosticSoapFault, DETAIL);
		String faultCodeString; 
		if("http://schemas.xmlsoap.org/soap/envelope/".equals(faultCodeNamespace) || 
		"http://www.w3.org/2003/05/soap-envelope".equals(faultCodeNamespace)) {
			faultCodeString = faultCodeLocalName;
		} else {
			faultCodeString = "{" + faultCodeNamespace + "}" + faultCodeLocalName;
		}

		if (soapVersion.equals("SOAP 1.1 Protocol")) {
			soapFault = IDataFactory.create(new Object[][] {
					{ "faultcode", faultCodeString },
					{ "faultstring", faultReasonText },
					{ "faultactor", faultRole },
					{ "detail", faultDetail } });
		} else {
			IData soapFaultCode = IDataFactory.create(
					new Object[][] { { "SOAP-ENV:Value",  faultCodeString} });
			IData soapFaultReason = IDataFactory.create(new Object[][] {
					{ "SOAP-ENV:Text", IDataFactory.create(new Object[][] {
							{ "@XML:lang", faultReasonLang},
							{ "*body", faultReasonText } }) } });

			soapFault = IDataFactory.create(new Object[][] {
					{ "SOAP-ENV:Code", soapFaultCode },
					{ "SOAP-ENV:Reason", soapFaultReason },
					{ "SOAP-ENV:Node", faultNode },
					{ "SOAP-ENV:Role", faultRole },
					{ "detail", faultDetail  } });
        
		}
		return soapFault;
	}

	/**
	 * Validates against the current namespace, reporting all errors (a maximum of -1) in verbose
	 * form without ignoring content. A null record or missing validator throws before validation,
	 * a validator exception is wrapped, and an "isValid" of "false" throws with the formatted
	 * error list.
	 */
	protected void validate(IData document, NSRecord record) throws ServiceException {
		if (record == null) {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.NO_ISDOCUMENT_FOR_VALIDATION, "", null, null);
		}
		
		Validator validator = Validator.create(document, record);
		if (validator == null) {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.VALIDATOR_MISSING, "", null, null);
		}
		
		validator.setNamespace(Namespace.current());
		validator.setIgnoreContent(false);
		validator.setVerbose(true);
		validator.setMaximumErrors(-1);
		Values result = null;
		try {
			result = Values.use(validator.validate());
		} catch (Exception e) {
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, "", e, null);
		}
		String isValid = (String) result.get("isValid");
		if ("false".equals(isValid)) {
			String details = formatValidationErrors((Values[]) result.get("errors"));
			throw new ServiceException(SOAPExceptionBundle.class,
					SOAPExceptionBundle.IDATA_VALIDATION_FAILED, "", null,
					new Object[] { details });
		}
	}

	/**
	 * Immutable pair of reason text and language used between getFaultReasonsFromSOAPFaultData and
	 * processFaultReasons.
	 */
	private static class FaultReason {
		private String text = null;
		private String lang = null;
		
		public FaultReason(String text, String lang) {
			this.text = text;
			this.lang = lang;
		}
		
		public String getText() {
			return text;
		}
		public String getLang() {
			return lang;
		}
	}
	
	/**
	 * Each error becomes three tab-indented lines, for example
	 * "\n\terrorCode=E1\n\tpathName=/a\n\terrorMessage=bad" followed by a newline; an empty array
	 * gives an empty string.
	 */
	private static String formatValidationErrors(Values[] errors) {
		StringBuffer sb = new StringBuffer(50);
		for (int i=0; i < errors.length; i++) {
			sb.append("\n\terrorCode=");
			sb.append(errors[i].get("errorCode"));
			sb.append("\n\tpathName=");
			sb.append(errors[i].get("pathName"));
			sb.append("\n\terrorMessage=");
			sb.append(errors[i].get("errorMessage"));
			sb.append('\n');
		}
		return sb.toString();
	}
	
	
	/**
	 * Maps symbolic actor names by suffix after trimming: a value ending in "None" becomes the
	 * SOAP 1.2 none role for both versions, one ending in "Next" becomes the version's next actor
	 * or role URI, and "Ultimate Receiver" or an all-blank value become null. Null and "" are
	 * returned unchanged, and any other value is returned trimmed.
	 */
	protected static String resolveActorValue(String inputActor, boolean isSOAP_1_2_Protocol) {
		String actor = inputActor;
		if (actor != null && actor.equals("") == false) {
			actor = actor.trim();
			if (isSOAP_1_2_Protocol == false) {
				if (actor.endsWith("None")) {
					actor = "http://www.w3.org/2003/05/soap-envelope/role/none";
				} else if (actor.endsWith("Next")) {
					actor = "http://schemas.xmlsoap.org/soap/actor/next";
				} else if (actor.endsWith("Ultimate Receiver")) {
					actor = null;
				} else if (actor.length() == 0) {
					actor = null;
				}
			} else {
				if (actor.endsWith("None")) {
					actor = "http://www.w3.org/2003/05/soap-envelope/role/none";
				} else if (actor.endsWith("Next")) {
					actor = "http://www.w3.org/2003/05/soap-envelope/role/next";
				} else if (actor.endsWith("Ultimate Receiver")) {
					actor = null;
				} else if (actor.length() == 0) {
					actor = null;
				}
			}
		}
        
        return actor;
	}
	

}
