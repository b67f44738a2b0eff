package com.wm.app.b2b.server.soap.headers;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPHeaderElement;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.schema.Validator;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.soap.coder.NamespaceUtil;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;

public class HeaderUtil {
    public static IData getSoapHeadersAsDataForPipeline(Object soapheader, WSHeader[] headers, Object coder, NSWSDescriptor wsd) throws Exception {
        // A missing header yields null rather than an empty document.
        if (soapheader == null) return null;
        Iterator hdriter = null;
        boolean isAxiom = false;
        if (soapheader instanceof SOAPHeader) {
            hdriter = ((SOAPHeader)soapheader).examineAllHeaderBlocks();
            isAxiom = true;
        } else {
            hdriter = ((com.wm.app.b2b.server.saaj.SOAPHeader)soapheader).examineAllHeaderElements();
        }
        // Step 1: Collect the decoded documents and their namespace declarations per header QName.
        // The result is built as:
        // <HDRDOC1:headername>
        //  <[0]>
        //  <[1]>
        // </HDRDOC1:headername>
        // <HDRDOC2:headername2>
        //  <[0]>
        // </HDRDOC2:headername2>
        // <nsDecls> // holds the namespace of each header
        //  <HDRDOC1>headernamespace
        //  <HDRDOC2>headernamespace2
        // </nsDecls>
        
        LinkedHashMap<QName, ArrayList<IData>> headerDocuments = new LinkedHashMap<QName, ArrayList<IData>>();
        LinkedHashMap<QName, ArrayList<IData>> nsDeclForDocuments = new LinkedHashMap<QName, ArrayList<IData>>();
        
        // iterate through all the SOAP header elements in the SOAPHeader object
        while (hdriter.hasNext()) {
        	
            // for each header element, do the following extract the header element name
        	Object he = null; // either or SOAPHeaderElement or SOAPHeaderBlock
        	QName wmHeaderQName = null;
        	SOAPHeaderBlock headerBlock = null;
        	SOAPHeaderElement headerElement = null;
        	if (isAxiom) {
        		headerBlock = (SOAPHeaderBlock)hdriter.next();
        		he = headerBlock;
        		wmHeaderQName = QName.create(headerBlock.getNamespace().getNamespaceURI(),
                        headerBlock.getLocalName());
        	} else {
        		headerElement = (SOAPHeaderElement)hdriter.next();
        		he = headerElement;
        		// make the unique name which will be used to map to the corresponding WSHeader object
                wmHeaderQName = headerElement.getQName();
            }
            // The descriptor's header definition takes priority over a name-based record lookup.
            WSHeader header = getWSHeader(wmHeaderQName, headers, wsd);
            // Step 2: Get the Document type using the namespace name and the local name of the SOAP header
            NSRecord nsRecord = null;
            if (header != null) {
                // if header is not null, get the WSHeader object
                nsRecord = getNSRecordFromHeader(header, wsd);
            } else if (nsRecord == null) {
            	// else If Record is null then attempt a look up using the element QName 
                // because the record names are encoded from the QName
            	String nsRecordName = SoapUtil.getNSRecordNameFromQName(wmHeaderQName);
            	if (nsRecordName != null)
            		nsRecord = (NSRecord)Namespace.current().getNode(NSName.create(nsRecordName));
            }
            // Step 3. Get the namespace declarations
            IData nsDeclsAsIData = getNSDeclsAsIDataForDocument(he);
            // Step 4.
            if (nsRecord != null) {
                // use the namespace declarations of the record instead of those on the element
                IData nsDeclsForRecord = NamespaceUtil.getNsDecls(nsRecord);
                // When a record is known, its namespace declarations replace those read from the
                // element; the element's own declarations are then discarded.
                nsDeclsAsIData = nsDeclsForRecord;
            }
            // Step 5.  Get the SOAP headers as IData based on the Record decl. and encoding style
            IData document = null;
            if (isAxiom) {
            	document = ((AxiomSoapCoder)coder).decodeOMElement(headerBlock, nsRecord);
            } else {
            	document = ((ISoapCoder)coder).decodeHeaderElement(headerElement, nsRecord);
            }
             
            // Step 6. constructing one structure out of records.
            constructOutputHeaderDocument(wmHeaderQName, document, nsDeclsAsIData, headerDocuments, nsDeclForDocuments);
        } // end while loop
        // Step 7. put the headerDocuments, each of which is an arraylist map with an iterator
        // onto a new IData (root level) with the header name as "HDRDOC<cnt>" and the content as
        // array of idata.
        // Also add a record nsDecls with the namespace declarations, each
        // with the name as HDRDOC<cnt> and value as namespace URL
        IData out = putSoapHeadersAsData71xStyle(headerDocuments, nsDeclForDocuments);
        return out;
    }
    /**
     * getSoapHeadersAsData71xStyle, returns the old combined structure array style output
     * for the headers matching the given QName.
     * @param soapheader
     * @param qname
     * @param nsRecord
     * @param contentEncoding
     */
    public static IData getSoapHeadersAsData71xStyle(Object soapheader, QName qname, NSRecord nsRecord, String contentEncoding) throws Exception {
        if (soapheader == null) return null;
        Iterator hdriter = null;
        boolean isAxiom = false;
        if (soapheader instanceof SOAPHeader) {
            hdriter = ((SOAPHeader)soapheader).examineAllHeaderBlocks(); 
            isAxiom = true;
        } else {
            hdriter = ((com.wm.app.b2b.server.saaj.SOAPHeader)soapheader).examineAllHeaderElements();
        }
        LinkedHashMap<QName, ArrayList<IData>> headerDocuments = new LinkedHashMap<QName, ArrayList<IData>>();
        LinkedHashMap<QName, ArrayList<IData>> nsDeclForDocuments = new LinkedHashMap<QName, ArrayList<IData>>();
        
        // iterate through all the SOAP header elements in the SOAPHeader object
        while (hdriter.hasNext()) {
        	// for each header element, do the following extract the header element name
            Object he = null; // either or SOAPHeaderElement or SOAPHeaderBlock
            QName wmHeaderQName = null;
            SOAPHeaderBlock headerBlock = null;
            SOAPHeaderElement headerElement = null;
            if (isAxiom) {
            	headerBlock = (SOAPHeaderBlock)hdriter.next();
            	he = headerBlock;
            	wmHeaderQName = QName.create(headerBlock.getNamespace().getNamespaceURI(), 
            								 headerBlock.getLocalName());
            } else {
            	headerElement = (SOAPHeaderElement)hdriter.next();
            	he = headerElement;
                wmHeaderQName = headerElement.getQName();
            }
            // Step 2. Get the namespace declarations
            IData nsDeclsAsIData = getNSDeclsAsIDataForDocument(he);
            // Step 3.
            if (nsRecord != null) {
                // use the namespace declarations of the record instead of those on the element
                IData nsDeclsForRecord = NamespaceUtil.getNsDecls(nsRecord);
                nsDeclsAsIData = nsDeclsForRecord;
            }
            // Step 4. Get the SOAPHeaders as IData, Convert to IData based on the Record decl. and encoding style,
            // only if the QName matches.              
            if (qname != null && qname.equals(wmHeaderQName)) {
                IData document = SoapUtil.convertXMLToIData(he, nsRecord);
                // Step 5. constructing one structure out of records.
                constructOutputHeaderDocumentAs71xStyle(qname, document, nsDeclsAsIData, headerDocuments, nsDeclForDocuments);
            }
        } // end while loop
        // Step 6. put the headerDocuments, each of which is an arraylist map with an iterator
        // onto a new IData (root level) with the header name as "HDRDOC<cnt>" and the content as
        // array of idata.
        // Also add a record nsDecls with the namespace declarations, each
        // with the name as HDRDOC<cnt> and value as namespace URL
        IData out = putSoapHeadersAsData71xStyle(headerDocuments, nsDeclForDocuments);
        return out;
    }
    
    /**
     * getSoapHeadersAsData does the following:
     * 1) Return each matching soap header as IData, optionally wrapped together with its mustUnderstand and role attributes
     * 2) Also optionally perform header validation.  
     * @param soapheader
     * @param qname
     * @param nsRecord
     * @param coder
     * @param include_MU_and_Actor_Attributes
     * @param validate
     */
    public static IData[] getSoapHeadersAsData(Object soapheader, QName qname, NSRecord nsRecord, Object coder, boolean include_MU_and_Actor_Attributes, boolean validate) throws Exception {
    	if (soapheader == null) return null;
    	Iterator hdriter = null;
    	boolean isAxiom = false;
    	if (soapheader instanceof SOAPHeader) {
    		hdriter = ((SOAPHeader)soapheader).examineAllHeaderBlocks(); 
    		isAxiom = true;
    	} else {
    		hdriter = ((com.wm.app.b2b.server.saaj.SOAPHeader)soapheader).examineAllHeaderElements();
    	}
    	List<IData> headerDocuments = new ArrayList<IData>();
    	// iterate through all the SOAP header elements in the SOAPHeader object
    	while (hdriter.hasNext()) {
    		// for each header element, do the following extract the header element name
    		QName wmHeaderQName = null;
    		SOAPHeaderBlock headerBlock = null;
    		SOAPHeaderElement headerElement = null;
    		if (isAxiom) {
    			headerBlock = (SOAPHeaderBlock)hdriter.next();
    			// A block without a namespace keeps a null QName and so never matches qname below.
    			if (headerBlock != null && headerBlock.getNamespace() != null) {
    				wmHeaderQName = QName.create(headerBlock.getNamespace().getNamespaceURI(),
    						headerBlock.getLocalName());
    			}
    		} else {
    			headerElement = (SOAPHeaderElement)hdriter.next();
    			if (headerElement != null) {
    				wmHeaderQName = headerElement.getQName();
    			}
    		}
    		// Only headers equal to qname are decoded; others are skipped without error.
    		if (qname != null && qname.equals(wmHeaderQName)) {
                IData document = null;
                boolean isSoap11Protocol = true;
                String muFlag = null;
                String role = null;
                if (isAxiom) {
                	AxiomSoapCoder axiomCoder = ((AxiomSoapCoder)coder);
                	// Get the SOAP headers as IData based on the Record decl. and encoding style
                	document = axiomCoder.decodeOMElement(headerBlock, nsRecord);
                	// The protocol is compared as an exact string; anything else is treated as
                	// SOAP 1.2.
                	isSoap11Protocol = axiomCoder.getAxiomSoapCoderContext().getSoapProtocol().equals("SOAP 1.1 Protocol");
                	if (include_MU_and_Actor_Attributes) {
                		muFlag = headerBlock.getMustUnderstand() ? "true" : "false";
                		role = headerBlock.getRole();
                	}
                } else {
                	// Get the SOAP headers as IData based on the Record decl. and encoding style
                	document = ((ISoapCoder)coder).decodeHeaderElement(headerElement, nsRecord);
                	isSoap11Protocol = headerElement.getProtocol().equals("SOAP 1.1 Protocol");
                	if (include_MU_and_Actor_Attributes) {
                		muFlag = headerElement.getMustUnderstand() ? "true" : "false";
                		// SOAP 1.1 carries the target in "actor", SOAP 1.2 in "role".
                		if (isSoap11Protocol) {
                			role = headerElement.getActor();
                		} else {
                			role = headerElement.getRole();
                		}
                	}
                }
                // Falls back to the element's local name when the record is unnamed.
                String recName = nsRecord.getName();
                if (recName == null) {
                	if (isAxiom) {
                		recName = headerBlock.getLocalName();
                	} else {
                		recName = headerElement.getLocalNameWm().toString();
                	}
                }
                // The wrapper holds the same document object, so the attribute removal below also
                // shows in the wrapper.
                IData wrapperDocument = IDataFactory.create(new Object[][] 
       		                                                    {{recName, document}});
                // If document field list contains @MUField, @RoleField, remove them
                removeHeaderAttributes(nsRecord, document, isSoap11Protocol);
                // Nests the previous wrapper under "headerDocument" beside the flag strings
                // "true"/"false" and the role.
                if (include_MU_and_Actor_Attributes) {
                	wrapperDocument = IDataFactory.create(new Object[][] 
       		                                                  {{"headerDocument", wrapperDocument}, {"mustUnderstand", muFlag}, {"role", role}});
                }
                // Validation runs after the attribute removal, against the same record used for
                // decoding.
                if (validate) {
                	validateSOAPHeaders(document, nsRecord);
                }
                headerDocuments.add(wrapperDocument);
            }
        } // end while loop
        
        // Gives an empty array when nothing matches; null is returned only for a null soapheader.
        return headerDocuments.toArray(new IData[headerDocuments.size()]);
    }
    
    /**
     * Removes the mustUnderstand and actor/role attribute keys (names starting with "@") from a
     * decoded header unless the record declares a field for them. Matching is by substring, and
     * the attribute name is "actor" for SOAP 1.1 and "role" otherwise.
     */
    private static void removeHeaderAttributes(NSRecord nsRecord, IData document, boolean isSoap11Protocol) {
        boolean muExists = false;
        boolean actorExists = false;
        String actorAttrName = "role";
        if (isSoap11Protocol) actorAttrName = "actor";
        // Check whether the record declares the actor/role or mustUnderstand attribute
        int fields = nsRecord.getFieldCount();
        for(int i=0; i<fields; i++){
            NSField field = nsRecord.getField(i);
            String fieldName = field.getName();
            if (fieldName != null && fieldName.startsWith("@")) {
                if (fieldName.contains("mustUnderstand")) {
                    muExists = true;
                } else if (fieldName.contains(actorAttrName)) {
                    actorExists = true;
                }
            }
        }
        if (!muExists || !actorExists){
            // If mustUnderstand and role attributes are not declared in the record
            // delete them from the header document.
            String muKeyName = null;
            String actorKeyName = null;
            IDataCursor docCursor = document.getCursor();
            if(docCursor.first()) {
                do {
                    String keyName = docCursor.getKey();
                    if (keyName != null && keyName.startsWith("@")) {
                        if (!muExists && keyName.contains("mustUnderstand")) {
                            // If several keys match, only the last one seen is removed.
                            muKeyName = keyName;
                        } else if (!actorExists && keyName.contains(actorAttrName)) {
                            actorKeyName = keyName;
                        }
                    }
                }
                while (docCursor.next());
            }
            // The cursor is at the end after the scan, so it is moved back to the first entry
            // before keys are removed.
            docCursor.first();
            if (muKeyName != null) IDataUtil.remove(docCursor, muKeyName);
            if (actorKeyName != null) IDataUtil.remove(docCursor, actorKeyName);
            docCursor.destroy();
        }
    }
    
   private static void constructOutputHeaderDocumentAs71xStyle(QName qname,
    IData document, IData nsDeclsAsIData, LinkedHashMap<QName, ArrayList<IData>> headerDocuments, LinkedHashMap<QName, ArrayList<IData>> nsDeclForDocuments) {
      ArrayList<IData> headerDocument = null;
      ArrayList<IData> nsDeclForDocument = null;
      // Unlike constructOutputHeaderDocument, the key is registered before the null check. A
      // matching header that decodes to null still produces an HDRDOC entry holding an empty
      // array.
      if ((headerDocument = headerDocuments.get(qname)) == null) {
          headerDocument = new ArrayList<IData>();
          headerDocuments.put(qname, headerDocument);
      }
      
      if ((nsDeclForDocument = nsDeclForDocuments.get(qname)) == null) {
          nsDeclForDocument = new ArrayList<IData>();
          nsDeclForDocuments.put(qname, nsDeclForDocument);
      }
      if (document != null) {
          headerDocument.add(document);
          nsDeclForDocument.add(nsDeclsAsIData);
      }
   }
    
    private static void constructOutputHeaderDocument(QName qname, IData document, IData nsDeclsAsIData, LinkedHashMap<QName, ArrayList<IData>> headerDocuments, LinkedHashMap<QName, ArrayList<IData>> nsDeclForDocuments) {
        ArrayList<IData> headerDocument = null;
        ArrayList<IData> nsDeclForDocument = null;
        // The key is stored only when the document is non-null. A header that decodes to null
        // leaves no HDRDOC entry in this style.
        if ((headerDocument = headerDocuments.get(qname)) == null) {
            // arraylist of documents in case the same header element occurs
            // multiple times
            headerDocument = new ArrayList<IData>();
        }
        // for the same UniversalName of the documents there can be multiple
        // namespace declarations.
        if (nsDeclForDocuments != null && (nsDeclForDocument = nsDeclForDocuments.get(qname)) == null) {
            nsDeclForDocument = new ArrayList<IData>();
        }
        
        if (document != null) {
            headerDocument.add(document);
            if (nsDeclForDocument != null && nsDeclsAsIData != null) {
                nsDeclForDocument.add(nsDeclsAsIData);
            }
            headerDocuments.put(qname, headerDocument);
            if (nsDeclForDocuments != null && nsDeclForDocument != null) {
                nsDeclForDocuments.put(qname, nsDeclForDocument);
            }
        }
    }
    
    public static NSRecord getNSRecordFromHeader(WSHeader header, NSWSDescriptor wsd) {
        if (header == null) return null;
        QName headerQName = getHeaderQName(header, wsd);
        NSRecord headerRecord = header.getNSRecord();
        // Client-added headers on a non-inbound descriptor are looked up in the descriptor's
        // docTypes folder instead of using header.getNSRecord(). For interface "a.b" and node
        // "ws", the folder is "a.b.ws_.docTypes".
        if (wsd != null && !wsd.isInbound() && header.isAddedByClient()) {
        	
            String wsdIFC = wsd.getNSName().getInterfaceName().toString();
            String wsdName = wsd.getNSName().getNodeName().toString();
           
            String docTypesFolderName = wsdIFC + "." + wsdName + "_.docTypes";
            // Dots and colons in the doc type become underscores before NCName encoding, e.g.
            // "ns:My.Doc" gives "ns_My_Doc" before encoding.
            String headerRecordName = NCName.encode(header.getDocType().replace(".", "_").replace(":","_"));
            headerRecord = (NSRecord) Namespace.current().getNode(NSName.create(docTypesFolderName, headerRecordName));
            if (headerRecord == null) {
            	// Second attempt uses the header QName's NCName when the doc-type-derived name
            	// finds nothing.
            	headerRecordName = headerQName.getNCName();
                headerRecord = (NSRecord) Namespace.current().getNode(NSName.create(docTypesFolderName, headerRecordName));
            }
            if (headerRecord != null) {
                headerRecord = getRecordFromFirstField(headerRecord);
            }
            // Returns here even when both lookups fail, so a client-added header on this path
            // never falls back to header.getNSRecord().
            return headerRecord;
        } else if (headerRecord == null) {
            return null;
        }
        // Same descriptor-type rule as getHeaderQName. The record used for decoding must be the
        // one whose name the header is matched on.
        if (wsd != null && (wsd.getWSDType() == 3 || wsd.getWSDType() == 2) && !header.isAddedByClient()) {
            headerRecord = getRecordFromFirstField(headerRecord);
        }
        return headerRecord;
    }
    
    private static IData getNSDeclsAsIDataForDocument(Object he) {
        LinkedHashMap<String, String> nsdeclsMap = null;
        if (he instanceof SOAPHeaderElement) {
        	nsdeclsMap =  getNsDeclsForHeaderElement((SOAPHeaderElement)he);
        } else {
        	nsdeclsMap = getNsDeclsForHeaderBlock((SOAPHeaderBlock)he);
        }
       
        // Map insertion order is kept, so the IData lists prefixes in declaration order.
        Set<String> nsdeclKeys = nsdeclsMap.keySet();
        IData nsDeclsForDocument = IDataFactory.create();
        IDataCursor nsDeclsForDocumentCursor = nsDeclsForDocument.getCursor();
        Iterator<String> iter = nsdeclKeys.iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            IDataUtil.put(nsDeclsForDocumentCursor, key,  nsdeclsMap.get(key));
        }
        return nsDeclsForDocument;
    }
    
    private static LinkedHashMap<String, String> getNsDeclsForHeaderElement(SOAPHeaderElement he) {
    	LinkedHashMap<String, String> nsdeclsMap = new LinkedHashMap<String, String>();
    	if (he == null) {
    		return nsdeclsMap;
    	}
    	Node node = (Node)he;
        NamespaceDecl namespace = node.getFirstNamespaceDecl();
        while (namespace != null) {
            // The first declaration for a prefix wins; declarations with a null value are skipped.
            if (namespace.getValue() != null && ! nsdeclsMap.containsKey(namespace.getLocalName())) {
                nsdeclsMap.put(namespace.getLocalName(), namespace.getValue());
            }
            namespace = namespace.getNext();
        }
        return nsdeclsMap;
    }
    
    private static LinkedHashMap<String, String> getNsDeclsForHeaderBlock(SOAPHeaderBlock he) {
    	LinkedHashMap<String, String> nsdeclsMap = new LinkedHashMap<String, String>();
    	if (he == null) {
    		return nsdeclsMap;
    	}

    	Iterator<OMNamespace> namespaces = he.getAllDeclaredNamespaces();
    	if (namespaces != null) {
    		while (namespaces.hasNext()) {
    			OMNamespace namespace = namespaces.next();
    			// The first URI seen for a prefix is kept; later ones are ignored.
    			if (! nsdeclsMap.containsKey(namespace.getPrefix())) {
    				nsdeclsMap.put(namespace.getPrefix(), namespace.getNamespaceURI());
    			}
    		}
    	}
    	return nsdeclsMap;
    }
    
    private static IData putSoapHeadersAsData71xStyle(LinkedHashMap<QName, ArrayList<IData>> headerDocuments, LinkedHashMap<QName, ArrayList<IData>> nsDeclForDocuments) {
        Set<QName> qNamesForHdrDocs = headerDocuments.keySet();
        Set<QName> qNamesFornsDecls = nsDeclForDocuments.keySet();
        int headerCount = 1;
        Iterator<QName> iter1 = qNamesForHdrDocs.iterator();
        Iterator<QName> iter2 = qNamesFornsDecls.iterator();
        IData soapHeadersData = IDataFactory.create();
        IDataCursor soapHeadersDataCursor = soapHeadersData.getCursor();
        IData rootNsDecls = IDataFactory.create();
        IDataCursor rootNsDeclsCursor = rootNsDecls.getCursor();
        // Walks both maps in lockstep. Both are keyed by the same QNames in the same insertion
        // order, because the builders always add to the two maps together. That makes the n-th key
        // of one the n-th key of the other.
        while (iter1.hasNext() && iter2.hasNext()) {
            QName qNameKey = (QName)iter1.next();
            QName qNameKeyFornsDecls = (QName)iter2.next();
            ArrayList<IData> document = headerDocuments.get(qNameKey);
            ArrayList<IData> nsdecl = nsDeclForDocuments.get(qNameKeyFornsDecls);
            // IData key should be HDRDOC<cnt>:headername, cnt starts with 1.
            // e.g: HDRDOC1:headername1, HDRDOC2:headername2
            // Convert the IData document ArrayList to an array of IData.
            IData[] documentIData = null;
            if (document != null && !document.isEmpty()) {
                documentIData = new IData[document.size()];
            } else {
                documentIData = new IData[0];
            }
            
            int size = document.size();
            for (int index = 0; index < size; index++) {
                // add the namespace decl array as a record level array (for each headerdoc)
                // Set the corresponding nsdecl arrayelement to the nsdecls field for each array element
                documentIData[index] = (IData)document.get(index);
                IDataCursor documentIDataCursor = documentIData[index].getCursor();
                // Index-aligned with the documents: each document was added together with its own
                // namespace declarations, so entry i of nsdecl belongs to entry i of document.
                IData declInfo = (IData)nsdecl.get(index);
                IDataUtil.put(documentIDataCursor, "nsDecls", declInfo);
            }
            // Finally, put it in the soapHeadersData
            IDataUtil.put(soapHeadersDataCursor, "HDRDOC" + headerCount + ":" + qNameKey.getNCName(), documentIData);
            // also put the header namespace in the root level nsDecls
            IDataUtil.put(rootNsDeclsCursor, "HDRDOC" + headerCount, qNameKey.getNamespace());
            headerCount++;
        }
        // first() is false when no header was stored, so the root nsDecls record appears only if
        // at least one HDRDOC entry exists.
        if (rootNsDeclsCursor.first()) IDataUtil.put(soapHeadersDataCursor, "nsDecls", rootNsDecls);
        return soapHeadersData;
    }
 
    private static WSHeader getWSHeader(QName headername, WSHeader[] headers, NSWSDescriptor wsd) throws SOAPException {
        if (headers == null) return null;
        for (WSHeader header : headers) {

            // get the unique name which is used to key this header
            QName univName = getHeaderQName(header, wsd);
            if (univName == null) {
                // fall back to the namespace and local name given in the doc type (namespace:localname)
                String doctype = header.getDocType();
                // A doc type of the form "namespace:localname" is split at the first colon, e.g.
                // "urn:x:Foo" gives namespace "urn" and local name "x:Foo".
                int indx = doctype.indexOf(':');
                univName = QName.create(doctype.substring(0, indx), doctype.substring(indx + 1));
            }
            // A null header name never matches, so the result is null.
            if (headername != null && headername.equals(univName)) return header;
        }
        return null;
    }
    
    /**    
     * @param header
     * @param wsd
     * @return QName of Header. If the header or its Record is null, return null.
     */
    public static QName getHeaderQName(WSHeader header, NSWSDescriptor wsd) {
        if (header == null) return null;
        NSRecord headerRecord = header.getNSRecord();
        if (headerRecord == null) {
            return null;
        }
        // For these descriptor types, non-client headers are keyed by the single wrapped field,
        // not the outer record. This matches the unwrapping in getNSRecordFromHeader.
        if (wsd != null && (wsd.getWSDType() == 3 || wsd.getWSDType() == 2) && !header.isAddedByClient()) {
            // Descriptors at version 7.1.x take the name from the single field whatever its type.
            return formUniversalNameFromFirstField(headerRecord, (wsd.getVersion() == NSWSDescriptor.Version._7_1_X) ? true : false);
        }
        return headerRecord.getUniversalName();
    }
    
    public static QName formUniversalNameFromFirstField(NSRecord record) {
        return formUniversalNameFromFirstField(record, false);
    }
    
    private static QName formUniversalNameFromFirstField(NSRecord record, boolean ignoreFieldType) {
        if (record == null) {
            return null;
        }
        NSField[] fields = record.getFields();
        // Precedence is (not a record) && !ignoreFieldType. With ignoreFieldType true, a single
        // non-record field is still used to form the name. Otherwise the record's own universal
        // name is returned unless it has exactly one record-typed field.
        if (fields == null || (fields.length != 1) || (fields[0] == null) || !(fields[0] instanceof NSRecord) && !ignoreFieldType) {
            return record.getUniversalName();
        }
        NSField firstField = fields[0];
        String firstFieldName = firstField.getName();
        // for record structures the name will be from the field alone (s<prefix>:name)
        firstFieldName = firstFieldName.substring(firstFieldName.indexOf(':') + 1);
        Name xmlNamespace = firstField.getXmlNamespace();
        // An empty namespace string is treated like none, giving a QName with a null namespace.
        if (xmlNamespace == null || xmlNamespace.toString().length() == 0) {
            return QName.create(null, firstFieldName);
        }
        return QName.create(xmlNamespace.toString(), firstFieldName);
    }
    
    public static NSRecord getMatchingNSRecordWithFieldMatchingQName(NSRecord record, javax.xml.namespace.QName qName) {
        if (record == null) return null;
        NSRecord returnVal = null;
        NSField[] fields = record.getFields();
        if (fields == null) {
            return null;
        }
        for (NSField field : fields) {
            String fieldName = field.getName();
            // Prefix stripped as in formUniversalNameFromFirstField. Every field is compared and
            // the last matching record field wins. Matching non-record fields are ignored.
            fieldName = fieldName.substring(fieldName.indexOf(':') + 1);
            Name xmlNamespace = field.getXmlNamespace();
            String xmlNamespaceStr = (xmlNamespace == null) ? null : xmlNamespace.toString();
            boolean xmlNamespaceEqual = false;
            if (xmlNamespaceStr != null) {
            	if (xmlNamespaceStr.equals(qName.getNamespaceURI())) {
            		xmlNamespaceEqual = true;
            	}
            } else {
            	// A field with no XML namespace matches a null or blank namespace URI only.
            	if (qName.getNamespaceURI() == null || qName.getNamespaceURI().trim().length() == 0) {
            		xmlNamespaceEqual = true;
            	}
            }
            boolean localNameEqual = false;
            if (fieldName != null && fieldName.equals(qName.getLocalPart())) {
            	localNameEqual = true;
            }
            if (xmlNamespaceEqual && localNameEqual) {
            	if (field instanceof NSRecord) {
            		returnVal = (NSRecord)field;
            	}
            }
        }
        return returnVal;
    }
    
    public static String getRecordNameFromFirstField(NSRecord record) {
        record = getRecordFromFirstField(record);
        if (record != null) return record.getName();
        return null;
    }
    
    public static NSRecord getRecordFromFirstField(NSRecord record) {
        if (record == null) return null;
        NSField[] fields = record.getFields();
        // Unwraps only a record with exactly one field that is itself a record. Anything else is
        // returned unchanged, so callers may get the same record back.
        if ((fields == null || (fields.length != 1) || (fields[0] == null) || !((fields[0] instanceof NSRecord)))) {
            return record;
        }
        return (NSRecord) fields[0];
    }

    public static void validateSOAPHeaders(IData headerData, NSRecord record) throws ServiceException {
        if(record == null)
        {
            throw new ServiceException (SOAPExceptionBundle.class, SOAPExceptionBundle.NO_ISDOCUMENT_FOR_VALIDATION, "", null, null);
        }
        
        // Validates the decoded IData against the record, resolving references through the current
        // namespace.
        Validator validator = Validator.create(headerData, record);
        if(validator == null)
        {
            throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.VALIDATOR_MISSING,"");
        }
        validator.setNamespace(Namespace.current());
        validator.setIgnoreContent(false);
        validator.setMaximumErrors(-1);
        Values result = null;
        try
        {
            // Any failure inside the validator is rethrown as a SOAP "Server" fault, apart from a
            // normal invalid result.
            result = Values.use(validator.validate());
        }
        catch(Exception e)
        {
            throw new com.wm.app.b2b.server.SOAPException("Server",SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null);
        }
        String isValid = (String)result.get("isValid");
        // An invalid result becomes a ServiceException carrying every reported error as text.
        if(isValid.equalsIgnoreCase("false"))
        {
            String details = formatValidationErrors((Values[])result.get("errors"));
            throw new ServiceException(SOAPExceptionBundle.class, SOAPExceptionBundle.HEADER_VALIDATION_FAILED,"", details);
        }
    }
    
    private static String formatValidationErrors(Values[] errors)
    {
        // Each error gives three tab-indented lines, e.g.
        // "\n\terrorCode=…\n\tpathName=/a/b\n\terrorMessage=…\n".
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < errors.length; i++)
        {
            sb.append("\n\terrorCode="); 
            sb.append(errors[i].get("errorCode"));
            sb.append("\n\tpathName=");
            sb.append(errors[i].get("pathName"));
            sb.append("\n\terrorMessage=");
            sb.append(errors[i].get("errorMessage"));
            sb.append("\n");
        }
        return sb.toString();
    }
    /**
     * Build the appropriate ISoapCoder to encode/decode headers, taking its settings from the body coder.
     * @param soapVersion
     * @param styleAndUse
     * @param soapCoderForBody
     */
    public static ISoapCoder buildSoapCoderForHeaders(int soapVersion, CoderConstants.STYLE_USE styleAndUse
            , ISoapCoder soapCoderForBody) {
        // Headers are coded with document/literal rules whenever the body is rpc/literal; other
        // styles pass through unchanged.
        if (styleAndUse == CoderConstants.STYLE_USE.rpc_literal) styleAndUse = CoderConstants.STYLE_USE.document_literal;
        ISoapCoder soapCoderForHeader = SoapCoderFactory.create(soapVersion, styleAndUse); 
        // Copies the body coder's settings so headers and body are decoded the same way.
        soapCoderForHeader.setEncoding(soapCoderForBody.getEncoding());
        soapCoderForHeader.setLegacyCall(soapCoderForBody.isLegacyCall());
        soapCoderForHeader.setProviderSideCoder(soapCoderForBody.isProviderSideCoder());
        soapCoderForHeader.setWrappedArray(soapCoderForBody.isWrappedArray());
        soapCoderForHeader.setWsdlFirstProvider(soapCoderForBody.isWsdlFirstProvider());
        return soapCoderForHeader;
    }
    
    /**
     * Build the appropriate ISoapCoder to encode/decode headers.
     * @param soapVersion
     * @param styleAndUse
     * @param encoding
     * @param encodeQName
     */
    public static ISoapCoder buildSoapCoderForHeaders(int soapVersion, CoderConstants.STYLE_USE styleAndUse, String encoding, boolean encodeQName) {
        // Same rpc_literal rule. All other flags are fixed to false here, with only encoding and
        // encodeQName taken from the caller.
        if (styleAndUse == CoderConstants.STYLE_USE.rpc_literal) styleAndUse = CoderConstants.STYLE_USE.document_literal;
        ISoapCoder soapCoderForHeader = SoapCoderFactory.create(soapVersion, styleAndUse); 
        soapCoderForHeader.setEncoding(encoding);
        soapCoderForHeader.setLegacyCall(false);
        soapCoderForHeader.setProviderSideCoder(false);
        soapCoderForHeader.setWsdlFirstProvider(false);
        soapCoderForHeader.setWsdlFirstProviderCreatedFromISGeneratedWSDL(false);
        soapCoderForHeader.setWrappedArray(false);
        soapCoderForHeader.setEncodeQName(encodeQName);
        return soapCoderForHeader;
    }
    
    public static ISoapCoder buildSoapCoder(int soapVersion, CoderConstants.STYLE_USE styleAndUse, String encoding, boolean isBody) {
        // Only non-body coders have rpc_literal switched to document_literal; a body coder keeps
        // rpc_literal.
        if (! isBody && styleAndUse == CoderConstants.STYLE_USE.rpc_literal) styleAndUse = CoderConstants.STYLE_USE.document_literal;
        ISoapCoder soapCoderForHeader = SoapCoderFactory.create(soapVersion, styleAndUse); 
        soapCoderForHeader.setEncoding(encoding);
        soapCoderForHeader.setLegacyCall(false);
        soapCoderForHeader.setProviderSideCoder(false);
        soapCoderForHeader.setWsdlFirstProvider(false);
        soapCoderForHeader.setWsdlFirstProviderCreatedFromISGeneratedWSDL(false);
        soapCoderForHeader.setWrappedArray(false);
        return soapCoderForHeader;
    }
    
    /**
     * Build the right AxiomSoapCoder based on given STYLE_USE
     * @param styleAndUse
     * @param bodyCoderContext
     */
    public static AxiomSoapCoder buildAxiomSoapCoderForHeaders(
    		CoderConstants.STYLE_USE styleAndUse, AxiomSoapCoderContext bodyCoderContext) {
    	// The header coder gets its own context built from the body coder's context, instead of
    	// sharing that context object.
    	AxiomSoapCoderContext headerCoderContext = new AxiomSoapCoderContext(bodyCoderContext);
    	if (styleAndUse == CoderConstants.STYLE_USE.rpc_literal) styleAndUse = CoderConstants.STYLE_USE.document_literal;
    	AxiomSoapCoder soapCoderForHeader = SoapCoderFactory.createAxiomSoapCoder(styleAndUse); 
    	soapCoderForHeader.setAxiomSoapCoderContext(headerCoderContext);
    	return soapCoderForHeader;
    }
    
    /**
     * Build the right AxiomSoapCoder based on given STYLE_USE
     * Sets AxiomSoapCoderContext with the given soapVersion, encoding, and encodeQName
     * @param soapVersion
     * @param styleAndUse
     * @param encoding
     * @param encodeQName
     */
    public static AxiomSoapCoder buildAxiomSoapCoderForHeaders(
    		String soapVersion, CoderConstants.STYLE_USE styleAndUse, String encoding, boolean encodeQName) {
    	if (styleAndUse == CoderConstants.STYLE_USE.rpc_literal) styleAndUse = CoderConstants.STYLE_USE.document_literal;
    	AxiomSoapCoder soapCoderForHeader = SoapCoderFactory.createAxiomSoapCoder(styleAndUse); 
    	// Null as the first argument means no body context is used; the coder settings come only
    	// from the given values.
    	AxiomSoapCoderContext headerCoderContext = new AxiomSoapCoderContext(null, soapVersion, encoding, encodeQName);
    	soapCoderForHeader.setAxiomSoapCoderContext(headerCoderContext);
    	return soapCoderForHeader;
    }
    
    /**
     * Build the right AxiomSoapCoder based on given STYLE_USE
     * Sets AxiomSoapCoderContext with the given soapVersion, encoding and encodeQName
     * @param soapVersion
     * @param styleAndUse
     * @param encoding
     * @param isBody
     * @param encodeQName
     */
    public static AxiomSoapCoder buildAxiomSoapCoder(
    		String soapVersion, CoderConstants.STYLE_USE styleAndUse, String encoding, boolean isBody, boolean encodeQName) {
    	// Same body/header rule as buildSoapCoder, for the Axiom coder.
    	if (! isBody && styleAndUse == CoderConstants.STYLE_USE.rpc_literal) styleAndUse = CoderConstants.STYLE_USE.document_literal;
    	AxiomSoapCoder soapCoderForHeader = SoapCoderFactory.createAxiomSoapCoder(styleAndUse); 
    	AxiomSoapCoderContext headerCoderContext = new AxiomSoapCoderContext(null, soapVersion, encoding, encodeQName);
    	soapCoderForHeader.setAxiomSoapCoderContext(headerCoderContext);
    	return soapCoderForHeader;
    }
}
