/*
 * Implements the SAAJ fault element for SOAP 1.1 and 1.2 on top of the server's own XML node
 * classes. Most writes build a small XML text and parse it into a Document. The text is a fixed
 * Envelope prolog (fragment1 binds SOAP-ENV to the 1.2 envelope namespace, fragment2 to the 1.1
 * one) followed by element fragments. The wanted element is then picked out with
 * getNodeFromDocument and attached to this fault. The protocol string from getProtocol chooses
 * between the 1.1 children (faultcode, faultstring, faultactor, detail) and the 1.2 children
 * (Code, Reason, Role, Node, Detail). Fault code, fault string and detail are cached in fields
 * that the getters fill lazily from the child elements while still null; the actor cache is
 * separate from the faultactor or Role child that getFaultRole reads.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.TextNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;
import com.wm.util.EncUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;

/**
 * <code>SOAPFault</code> is a representation of the contents for a SOAP 
 * fault element. SOAP fault elements are used for reporting errors.
 * The <code>faultcode</code> subelement (SOAP 1.1) or <code>Code</code>
 * subelement (SOAP 1.2) gives the fault code. The <code>faultstring</code>
 * subelement (SOAP 1.1) or <code>Reason</code> subelement (SOAP 1.2)
 * presents an explanation of the fault intended for human consumption.
 * <P>
 * The <code>faultcode</code> value is of type xml schema Qname. It is 
 * intended for use by code to provide an algorithmic mechanism for 
 * identifying the fault.
 * <p>
 * The <code>faultactor</code> subelement (SOAP 1.1) or <code>Role</code>
 * subelement (SOAP 1.2) conveys information about which SOAP node on the
 * SOAP message path caused the fault to happen.
 * <p>
 * The <code>detail</code> subelement carries application specific error
 * information.
 */

public class SOAPFault extends SOAPBodyElement implements SOAPConstants, javax.xml.soap.SOAPFault {

    // Fault Code Name

    private Name _faultCode;




    /**
     *
     * Constructor : creates a fault element bound to the given document and token.
     */
    public SOAPFault (Document doc, Token token) {
    	// Only the superclass is set up here; _faultCode, _faultString and _detail stay null, so
    	// the getters read those values from the element's children on first use.
    	super(doc, token);

    }

    /**
     * Fault Element Name
     */
    private static Name _faultName = (Name)Name.create("Fault", "SOAP-ENV", "");


    /**
     * Fault Element Value
     */
    private String _faultString;

    /**
     * The Actor
     */
    private String _faultActor;

    /**
     * The Detail
     */
    private Detail _detail;


    /**
     * Locale recorded by setFaultString and returned by getFaultStringLocale; it starts as the JVM
     * default locale captured when the fault is created.
     */
    private Locale  _locale = Locale.getDefault();

    /**
     * Prolog and opening Envelope tag binding SOAP-ENV to the SOAP 1.2 envelope namespace. The
     * last piece of each fragment set below also closes the Envelope, so fragment1 + opening piece
     * + value + closing piece is a complete document in which SOAP-ENV resolves to 1.2.
     */
    private static final String fragment1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
    												   "<SOAP-ENV:Envelope \n"+
                                                       "    xmlns:SOAP-ENV=\"" + "http://www.w3.org/2003/05/soap-envelope" + "\"\n"+
            						                   "    xmlns:SOAP-ENC=\"" + "http://www.w3.org/2003/05/soap-encoding" + "\"\n"+
            						                   "    xmlns:xml=\"" + "http://www.w3.org/XML/1998/namespace" + "\"\n"+
            						                   "    xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance" + "\"\n"+
            						                   "    xmlns:xsd=\"" + "http://www.w3.org/2001/XMLSchema" + "\">\n";
    /**
     * Same prolog for SOAP 1.1: SOAP-ENV and SOAP-ENC are bound to the 1.1 envelope and encoding
     * namespaces, so the same element fragments parse as 1.1 elements.
     */
    private static final String fragment2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
    												   "<SOAP-ENV:Envelope \n"+
                                                       "    xmlns:SOAP-ENV=\"" + "http://schemas.xmlsoap.org/soap/envelope/" + "\"\n"+
            						                   "    xmlns:SOAP-ENC=\"" + "http://schemas.xmlsoap.org/soap/encoding/" + "\"\n"+
            						                   "    xmlns:xml=\"" + "http://www.w3.org/XML/1998/namespace" + "\"\n"+
            						                   "    xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance" + "\"\n"+
            						                   "    xmlns:xsd=\"" + "http://www.w3.org/2001/XMLSchema" + "\">\n";

    private static final String fragment3 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
			                                       "<SOAP-ENV:Envelope \n"+
			                                       "    xmlns:SOAP-ENV=\"" + "http://schemas.xmlsoap.org/soap/envelope/" + "\"\n"+
			                                       "    xmlns:SOAP-ENC=\"" + "http://schemas.xmlsoap.org/soap/encoding/" + "\"\n"+
			                                       "    xmlns:xml=\"" + "http://www.w3.org/XML/1998/namespace" + "\"\n"+
			                                       "    xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance" + "\"\n"+
			                                       "    xmlns:xsd=\"" + "http://www.w3.org/2001/XMLSchema" + "\">";
     
		/**
		 * Opening and closing halves wrapped around a caller's value; the closing half ends with
		 * the Envelope close tag, so it pairs only with a prolog fragment that leaves Envelope
		 * open.
		 */
		private static final String nodefragment1 = "    <SOAP-ENV:Node xsiType=\"xs:anyURI\">";
		private static final String nodefragment2 = "</SOAP-ENV:Node></SOAP-ENV:Envelope>";
		private static final String rolefragment1 = "    <SOAP-ENV:Role xsiType=\"xs:anyURI\">";
		private static final String rolefragment2 = "</SOAP-ENV:Role></SOAP-ENV:Envelope>";
		private static final String rolefragment3 = "    <faultactor>";
		private static final String rolefragment4 = "</faultactor></SOAP-ENV:Envelope>";
		/**
		 * Text takes three pieces: the language code goes between textfragment1 and textfragment2
		 * as the xml:lang value, and the reason text goes between textfragment2 and textfragment3.
		 */
		private static final String textfragment1 = "    <SOAP-ENV:Text xsiType=\"SOAP-ENV:reasontext\" xml:lang=\"";
		private static final String textfragment2 = "\">";
		private static final String textfragment3 = "</SOAP-ENV:Text></SOAP-ENV:Envelope>";
		private static final String subcodefragment1 = "<SOAP-ENV:Subcode><SOAP-ENV:Value xsiType=\"xs:QName\">";
		private static final String subcodefragment2 = "</SOAP-ENV:Value></SOAP-ENV:Subcode></SOAP-ENV:Envelope>";
		private static final String faultfragment1 = "    <SOAP-ENV:Fault xsiType=\"SOAP-ENV:Fault\">";
		private static final String faultfragment2 = "</SOAP-ENV:Fault></SOAP-ENV:Envelope>";
		private static final String faultReasonFragment1 = "    <SOAP-ENV:Reason xsiType=\"SOAP-ENV:faultReason\">";
		private static final String faultReasonFragment2 = "</SOAP-ENV:Reason></SOAP-ENV:Envelope>";
		private static final String faultCodeFragment1 = "    <SOAP-ENV:Code xsiType=\"SOAP-ENV:faultcode\"><SOAP-ENV:Value xsiType=\"SOAP-ENV:faultcodeEnum\">";
		/**
		 * Ends inside the xmlns:isstackns1 attribute: the caller appends the fault code URI, then
		 * ">isstackns1:" and the local name, so the prefix used in the text is declared on the
		 * Value element itself.
		 */
		private static final String faultCodeFragment11 = "    <SOAP-ENV:Code xsiType=\"SOAP-ENV:faultcode\"><SOAP-ENV:Value " +
                                                          "xsiType=\"SOAP-ENV:faultcodeEnum\" xmlns:isstackns1=\"";
		private static final String faultCodeFragment2 = "</SOAP-ENV:Value></SOAP-ENV:Code></SOAP-ENV:Envelope>";
		private static final String faultCodeFragment3 = "    <faultcode>";
        /**
         * The 1.1 counterpart: the URI and ">isstackns1:" plus the local name are appended,
         * declaring the prefix on the faultcode element.
         */
        private static final String faultCodeFragment31 = "    <faultcode xmlns:isstackns1=\"";
		private static final String faultCodeFragment4 = "</faultcode></SOAP-ENV:Envelope>";
		private static final String faultStringFragment1 = "    <faultstring>";
		private static final String faultStringFragment2 = "</faultstring></SOAP-ENV:Envelope>";
		private static final String fragmentEnd1 = "</SOAP-ENV:Envelope>";


	    
    /**
     * Passes a null code but an empty, non-null string, so the 4-argument constructor builds the
     * fault from a SOAPException message rather than taking the empty-fault branch.
     */
    public SOAPFault (SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
            this(null, "", parent);
    }
    
    public SOAPFault (Name faultcode, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
            // An empty, non-null string is passed here too, so this path also builds the fault
            // from a SOAPException message.
            this(faultcode, "", parent);
    }
    
    public SOAPFault (Name faultcode, String faultstring, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
            // Faults built through this chain get the SOAP 1.1 protocol string and so use the 1.1
            // element names.
            this(faultcode, faultstring, "SOAP 1.1 Protocol", parent);
    }

   /**
    * Constructs a new SOAPFault with the given fault code, fault string and protocol.
    * If both the fault code and the fault string are null, an empty fault element is created.
    */
    public SOAPFault (Name faultcode, String faultstring, String protocol, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
       // Named Fault with the SOAP-ENV prefix and an empty URI; the namespace declarations are
       // adjusted against the parent at the end of this constructor.
       super(_faultName);
       _faultCode = faultcode;
       // The actor starts from SOAP.getSOAPActor(); setFaultActor rewrites actor children only
       // while this value is non-empty.
       _faultActor = SOAP.getSOAPActor();
       // The protocol is set before the try block because getProtocol() is read when the
       // SOAPException message is built.
       setProtocol(protocol);

       try {

            String faultcodename = null;

            if (faultcode != null) {
              // Keeps only the local part of the qualified name: "SOAP-ENV:Server" becomes
              // "Server", and a name without a colon is used whole.
              faultcodename = faultcode.getQualifiedName();
              int indx = faultcodename.indexOf(":");
              if (indx > -1) {                
                 faultcodename = faultcodename.substring(indx + 1);
              }

              if ( faultcodename== null) {
              	faultcodename = "Client";
              }
            }
            
            Document doc = null;
            String contents = null;
            Node fault = null;

			// Only when both arguments are null is an empty Fault built; the 1- and 2-argument
			// constructors pass an empty string and never reach this branch.
			if ((faultcode == null) && (faultstring == null)) {
				if (protocol.equals("SOAP 1.2 Protocol")) {
					// The empty fault sits directly under Envelope, so the path used below omits
					// Body, unlike the other branch.
					contents = fragment1+faultfragment1 + faultfragment2; 
				} else {
				
					contents = fragment2+faultfragment1+faultfragment2;
				}
            
				// The scratch document is parsed and fully loaded before it is navigated.
				doc = new Document(contents, null, "UTF-8", false, true);
				doc.completeLoad();

				// The parsed document becomes this element's owner before the fault's children are
				// copied in by addChildren.
				setOwnerDocument(doc);

				fault = getNodeFromDocument(doc, "/SOAP-ENV:Envelope/SOAP-ENV:Fault", protocol);
			} else {
	            // The SOAPException message is a complete envelope text with the fault inside
	            // Body; it carries the stripped fault code name, the string and the current actor,
	            // with no detail arguments.
	            contents = new com.wm.app.b2b.server.SOAPException(faultcodename, faultstring, SOAP.getSOAPActor(), null, null, null, null, false,getProtocol()).getMessage();
	            doc = new Document(contents, null, "UTF-8", false, true);
	            doc.completeLoad();
	            setOwnerDocument(doc);
	            //get the fault
	            fault = getNodeFromDocument(doc, "/SOAP-ENV:Envelope/SOAP-ENV:Body/SOAP-ENV:Fault", protocol);
            }


            // Strip trailing non-element nodes and drop the trailing detail element
            
            Node lastChild = fault.getLastChildWm(); // ignore white space

            // Walks back from the last child. Trailing non-element nodes such as whitespace are
            // removed until an element is reached; if that element is named detail in any case, it
            // is dropped too. No detail child is copied, and _detail remains null.
            for (; lastChild != null;) {
                    if (!(lastChild instanceof ElementNode)) {                
                            fault.removeChild(lastChild);
                            lastChild = fault.getLastChildWm();
                    } else {
                            if (lastChild.getLocalName().equalsIgnoreCase("detail"))
                               fault.removeChild(lastChild);
                            break;
                    }
            }
            
           
            // Recurse in and create new Node fault members from source members

            Node firstChild = fault.getFirstChildWm();

            // When the parsed fault has no children, nothing is copied into this element.
            if (firstChild != null)
                    addChildren(firstChild);


            // Set the namespaces according to the parent
            fixNamespaceDecls(fault, parent, true);


        } catch (WMDocumentException wde) {
            // Each parsing or SAAJ failure is rethrown as a Server fault under the
            // WMDOCUMENT_EXCEPTION message key, in the protocol that was requested.
            throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                                                                                                                                     SOAP.getSOAPActor(), null,
                                                                                                                                     null, wde,
                                                                                                                                     null, true,protocol);
        } catch (IOException ioe) {
            throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                                                                                                                                      SOAP.getSOAPActor(), null,
                                                                                                                                      null, ioe, null, true,protocol);
        } catch (javax.xml.soap.SOAPException se) {             
			throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                                                                                                                                      SOAP.getSOAPActor(), null, 
                                                                                                                                      null, se, null, true,protocol);
        } 


   }


  /**
    * Constructs a new copy of a SOAPFault using the supplied fault element and the
    * supplied parent, including its details.
    * @param clone The fault element being copied
    * @param parent The SOAPElement whose namespaces are applied to the copy
    *
    * @exception com.wm.app.b2b.server.SOAPException if the fault element cannot be copied
    */
	public SOAPFault (ElementNode clone, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
    	// The copy's name comes from the source element: with no prefix, the prefix of its first
    	// namespace declaration is used, and when getBaseURI() is null, that declaration's URI is
    	// used instead.
    	super((Name)Name.create(clone.getLocalName(),
		    				clone.getPrefix() == null ? clone.getFirstNamespaceDecl().getPrefix() : clone.getPrefix(),
		    				clone.getBaseURI() == null ? clone.getFirstNamespaceDecl().getUri().toString() : clone.getBaseURI()));
        _faultActor = SOAP.getSOAPActor();

        // The fault code cache starts empty, so getFaultCode reads the code child of a cloned
        // fault.
        _faultCode = null;
        // The copy takes the source element's document as its owner.
        setOwnerDocument(clone.getDocument());
        
        try {

        	// Set the namespaces according to the parent
        	fixNamespaceDecls(clone, parent, true);


			Node firstChild = clone.getFirstChildWm();
			
			Node next = firstChild;

        	// With no children there is nothing to copy, and the fault keeps no detail.
        	if (firstChild != null){

        		next.setOwnerDocument(getDocument());
        		addChildren(firstChild);
        		
        		while (next != null) {
        			// The next sibling is read before the current node is handled, because
        			// copyFaultElement and copyDetail remove that node.
        			Node temp = next.getNextSiblingWm();
        			// Children are sorted by node name, prefix included. A name containing
        			// "detail" or "Detail", such as "SOAP-ENV:Detail", becomes the cached Detail.
        			// Any other element becomes a SOAPFaultElement, and non-element nodes are left
        			// as they are.
        			if (( next.getNodeName().indexOf("detail") <= -1) && (next.getNodeName().indexOf("Detail") <= -1)) { 
        				if (next instanceof ElementNode) {
        					SOAPFaultElement element = (SOAPFaultElement) copyFaultElement((ElementNode) next);
        					Node elementchildren = next.getFirstChildWm();
		        			if (elementchildren != null) {
			        			// The replacement element is created empty, so the source
			        			// element's children are handed to it with adoptChildren.
			        			element.adoptChildren(elementchildren);
        				}
						}
        			} else {
	        			// copyDetail also sets _detail, so hasDetail and addDetail see the copied
	        			// detail.
	        			_detail = (Detail)copyDetail((ElementNode)next); 
		    			Node detailchildren = next.getFirstChildWm();
	    				if (detailchildren != null){
        					_detail.adoptChildren(detailchildren);
        				}

        			}
        			next = temp;
        		}
        	}

        } catch (WMDocumentException wde) {
        	// No protocol string is passed to this constructor, so it is inferred from the copy's
        	// URI: the SOAP 1.2 envelope namespace selects 1.2, anything else selects 1.1.
        	String protocol = "SOAP 1.1 Protocol";
        	
        	if ("http://www.w3.org/2003/05/soap-envelope".equals(getBaseURI())) {
        		protocol = "SOAP 1.2 Protocol";
        	}
        	
            throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                                                                                                                                     SOAP.getSOAPActor(), null,
                                                                                                                                     null, wde,
                                                                                                                                     null, true,protocol);
                                                                                                                                  
        
        }  catch (javax.xml.soap.SOAPException se) {
        	String protocol = "SOAP 1.1 Protocol";
        	
        	if ("http://www.w3.org/2003/05/soap-envelope".equals(getBaseURI())) {
        		protocol = "SOAP 1.2 Protocol";
        	}
        	
        	throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                                                                                                                                     SOAP.getSOAPActor(), null,
                                                                                                                                     null, se,
                                                                                                                                     null, true,protocol);
        }

    }

    /**
     * Sets the fault code for this SOAPFault object
     * @param faultcode - a SAAJ Name
     */
	public void setFaultCode(javax.xml.soap.Name faultcode) throws javax.xml.soap.SOAPException  {

        // The new code replaces any old one. getFaultCode may first read the code from the
        // document into the cache. A non-null result removes the faultcode (1.1) or Code (1.2)
        // child before the new one is built.
        String protocol = getProtocol();
            
        try {           

            if (getFaultCode() != null) {
                Node code = null;

				if (protocol.equals("SOAP 1.1 Protocol")) {
					code = getNodeFromDocument(this, "/faultcode", protocol);
				} else {
					code = getNodeFromDocument(this, "/SOAP-ENV:Code", protocol);
				}
            	removeChild(code);            	
            }

			String codeFragement = null;
			
			// Codes in either SOAP envelope namespace are written as SOAP-ENV:local and rely on
			// the prolog's SOAP-ENV binding. A code in any other namespace gets the isstackns1
			// prefix, declared on its own element. For example, URI urn:app, local Busy and
			// protocol 1.1 yield <faultcode
			// xmlns:isstackns1="urn:app">isstackns1:Busy</faultcode>.
			if (("http://schemas.xmlsoap.org/soap/envelope/".equals(faultcode.getURI())) || 
				("http://www.w3.org/2003/05/soap-envelope".equals(faultcode.getURI()))) {
				if (protocol.equals("SOAP 1.1 Protocol")) {				
					codeFragement = fragment2
				 								 + faultCodeFragment3
				 								 + "SOAP-ENV:"
				 								 + faultcode.getLocalName()
				 								 + faultCodeFragment4;
				} else {
					codeFragement = fragment1 + faultCodeFragment1
								  + "SOAP-ENV:"
								  + faultcode.getLocalName()
								  + faultCodeFragment2;   
				}
			} else {	
				if (protocol.equals("SOAP 1.1 Protocol")) {				
					codeFragement = fragment2
								  + faultCodeFragment31 + faultcode.getURI() + "\">isstackns1:"
								  + faultcode.getLocalName()
                                  + faultCodeFragment4;
				} else {
					codeFragement = fragment1 + faultCodeFragment11 + faultcode.getURI() + "\">isstackns1:"
								                                                                          + faultcode.getLocalName()
								                                                                          + faultCodeFragment2;
				}

			} 
 
			// The fragment is parsed and fully loaded before the code element is looked up by
			// path.
			Document doc = new Document(codeFragement, null, "UTF-8", false, true);
			doc.completeLoad();
		            
			Node code = null;
			
			if (protocol.equals("SOAP 1.1 Protocol")) {
				code = getNodeFromDocument(doc, "/SOAP-ENV:Envelope/faultcode", protocol);
			} else {
				code = getNodeFromDocument(doc, "/SOAP-ENV:Envelope/SOAP-ENV:Code", protocol);
			}

		    // The code element is detached from the scratch document and given this element's
		    // document before it is added.
		    code.detachNode();
		    code.setOwnerDocument(getDocument());
            addChild(code);

            // Cache the fault code
            _faultCode = (Name) faultcode;

		} catch (WMDocumentException wde) {
            throw new SOAPException(wde);
        } catch (IOException e) {
            throw new SOAPException(e);
        }
	
	}
	
	public void setFaultCode(String faultcode) throws javax.xml.soap.SOAPException  {
		// Name.create builds the Name from the given string before delegating, so the same
		// replacement rules apply.
		setFaultCode(Name.create(faultcode));
	}
	
    /**
     * Gets the Fault Code as a SAAJ Name object
     */
    public javax.xml.soap.Name getFaultCodeAsName() {

        // The cache is filled from the document only when empty. A read failure is logged and
        // returns null, and a fault with no code child also returns null.
        try {
            if (_faultCode == null) {
                setFaultCodeFromDocument();
            }
        } catch (javax.xml.soap.SOAPException e) {
            Server.logError(e);
            return null;
        }

        return _faultCode;
    }

    public String getFaultCode () {
    
        try {
            if (_faultCode == null) {
                setFaultCodeFromDocument();
            }   
        } catch (javax.xml.soap.SOAPException e) {
            Server.logError(e);
            return null;
        }
		String faultCodeVal = null;
		 if (_faultCode != null) {
		    // Formatted as prefix:local; a code read from the document without a prefix, such as
		    // "Client", gets SOAP-ENV and is returned as "SOAP-ENV:Client".
		    faultCodeVal = _faultCode.getPrefix() + ":" + _faultCode.getLocalName();

		 }	        
        return faultCodeVal;
    }


    /**
     * Sets the optional fault actor for this SOAPFault object
     * to the given String.
     * Since this is optional, it is valid to set the value to null. 
     * 
     * @param - actor
     */  
	public void setFaultActor( String actor) throws javax.xml.soap.SOAPException {

        // Same clone-and-replace pass as in setFaultString, applied to any element whose local
        // name contains "actor"; the new actor replaces the content of each such element and is
        // cached in _faultActor.
        if ((_faultActor != null) && (!_faultActor.equals(""))) {
            try {
                Node node = getFirstChildWm();
                for (; node != null;) {
                    // Read before the current node may be replaced and removed.
                    Node nextNode = node.getNextSiblingWm();
                    String localname;
                    if (node instanceof ElementNode) {
                        localname = node.getLocalName();
                        if (localname != null && localname.toLowerCase().indexOf("actor") > -1) {
                            // A deep clone keeps the element's name and attributes. Its children
                            // are then removed from the front until none is left, and the new
                            // actor text is added when it is non-null.
                            ElementNode newactor = (ElementNode)node.cloneNode(true);
                            for (Node c = newactor.getFirstChildWm(); c != null; c = newactor.getFirstChildWm()) newactor.removeChild(c);
                            if (actor != null) newactor.addChild((TextNode)getDocument().createTextNode(actor));
                            
                            // Inserting the new element before the old one and then removing the
                            // old one keeps the actor at the same position among its siblings.
                            insertBefore(newactor, node);
                            removeChild(node);
                        }
                    }
                    node = nextNode;
                }
                
            } catch (WMDocumentException wde) {
                throw new SOAPException(wde);
            }
            
        }
        
		// The cache is updated even when no actor element was found or the rewrite was skipped;
		// getFaultActor returns only this field.
		_faultActor = actor;
	}
	
	/**
     * Gets the optional actor for this SOAPFault object. 
     * 
     * @return  the actor of this SOAPFaultElement object or null if there is none 
     */
	public String getFaultActor(){
	
		return _faultActor;
	}

    /**
    * Sets the fault string for this <code>SOAPFault</code> object to the given string
    * and the default locale.
    */
	public void setFaultString(String faultString) throws javax.xml.soap.SOAPException {
		// The JVM default locale is read at call time.
		setFaultString(faultString, Locale.getDefault());

	}

    /**
    * Sets the fault string for this <code>SOAPFault</code> to the given string and
    * records the given locale.
    */
	public void setFaultString(String faultstring, Locale locale) throws javax.xml.soap.SOAPException {
	
		
        // The pass runs only once a non-empty fault string has been set.
        if ((_faultString != null) && (!_faultString.equals(""))) {
            try {
                Node node = getFirstChildWm();
                for (; node != null;) {
                    // The next sibling is saved first, since a matched node is removed from the
                    // child list.
                    Node nextNode = node.getNextSiblingWm();
                    String localname;
                    if (node instanceof ElementNode) {
                        localname = node.getLocalName();
                        if (localname != null && localname.toLowerCase().indexOf("faultstring") > -1) {
                            ElementNode newfaultstring = (ElementNode)node.cloneNode(true);
                            insertBefore(newfaultstring, node);
                            removeChild(node);
                        }
                    }
                    node = nextNode;
                }
                
            } catch (WMDocumentException wde) {
                throw new SOAPException(wde);
            }
            
        }

       // The cached string and locale are what getFaultString and getFaultStringLocale return from
       // here on.
       _faultString = faultstring;
        _locale = locale;
		
	}
	
	/**
     * Gets the fault string for this SOAPFault 
     * object.
     *
     * @return faultstring - the message explaining the fault
     */
	public String getFaultString() {

        // Filled lazily from the first element child whose local name contains "faultstring",
        // ignoring case. A fault with no such child, such as a 1.2 fault holding only Reason,
        // leaves the cache null, so each call searches again.
        if (_faultString == null) {
            try {
                Node node = getFirstChildWm();
                for (; node != null;) {
                    String localname;
                    if (node instanceof ElementNode) {
                        localname = node.getLocalName();
                        if (localname != null && localname.toLowerCase().indexOf("faultstring") > -1) {
                            _faultString = node.getText();
							break;
        	            }
                        node = node.getNextSiblingWm();
                    } else
                        node = node.getNextSiblingWm();
                }
            } catch (WMDocumentException wde) {
                // A read failure is logged and null is returned; the cache stays null for the next
                // call.
                Server.logError(wde);
                _faultString = null;
            }
        }
        
        return _faultString;

	}
	

	/**
	*
	*  Returns the locale of this fault message
	*  @return The java.util.Locale of this message
	*/
	
	public Locale getFaultStringLocale() {
	   return _locale;
	}

 	/**
 	 * Returns the detail element of this message
 	 * @return The <code>SAAJ Detail</code> of this message
    */
    public javax.xml.soap.Detail getDetail () {

        // On a cache miss, scans the children for an element whose local name is detail in any
        // case. When one is found, a new Detail named for the protocol is built, given this
        // element's document and namespaces, and cached. With no such child, the result is null.
        if (_detail == null) {


	 		org.w3c.dom.Node child = getFirstChild();
			while (child != null) {
        		if (child instanceof ElementNode) {
        			try {
		    			if (((ElementNode) child).getLocalName().equalsIgnoreCase("detail")) {
		    				if ("SOAP 1.1 Protocol".equals(getProtocol())){
		    				    // SOAP 1.1 uses an unqualified detail element, SOAP 1.2 a
		    				    // SOAP-ENV:Detail in the 1.2 envelope namespace; addDetail follows
		    				    // the same rule.
		    				    _detail = new Detail((Name)Name.create("detail"));
		        				_detail.setProtocol("SOAP 1.1 Protocol");
		        			} else {
		        				_detail = new Detail((Name)Name.create("Detail", "SOAP-ENV", "http://www.w3.org/2003/05/soap-envelope"));
	    	    				_detail.setProtocol("SOAP 1.2 Protocol");
	    	    			}
            				_detail.setOwnerDocument(getDocument());
            				_detail.fixNamespaceDecls(this);
							break;
                        }
					} catch (com.wm.app.b2b.server.SOAPException e) {
						// A failure to build the Detail is logged, and the scan continues with the
						// next sibling.
						Server.logError(e);
					}
				}
				child = child.getNextSibling();
			}
            
        }

        return _detail;

    }

    /**
     * Adds an empty detail object to this SOAPFault.
     */
     
    public javax.xml.soap.Detail addDetail() throws javax.xml.soap.SOAPException {
		
		// Only one detail is allowed, judged by the cache alone. A cached detail, whether added,
		// copied or read by getDetail, makes this throw a Client fault under DETAIL_EXISTS.
		if (_detail != null)  {
			throw new SOAPException(new com.wm.app.b2b.server.SOAPException("Client", SOAPExceptionBundle.DETAIL_EXISTS, SOAP.getSOAPActor(), null, new Object[0], null, null, true,getProtocol() ));
		}
		
		try {
	    	if ("SOAP 1.1 Protocol".equals(getProtocol())){
	    	   _detail = new Detail((Name)Name.create("detail"));
	    	} else {
	    		_detail = new Detail((Name)Name.create("Detail", "SOAP-ENV", "http://www.w3.org/2003/05/soap-envelope"));
	    	}

	    	_detail.setOwnerDocument(getDocument());
	    	_detail.fixNamespaceDecls(this);

			// The new Detail is attached through addChildren only after its document and
			// namespaces are set.
			addChildren(_detail);
				
    	} catch (com.wm.app.b2b.server.SOAPException se) {
			throw new javax.xml.soap.SOAPException(se);
		} catch (WMDocumentException wde) {
			throw new javax.xml.soap.SOAPException(wde);
		} catch (Throwable t) {
		    // Any other failure, including runtime errors, is wrapped in a SAAJ SOAPException.
		    throw new javax.xml.soap.SOAPException(t);
        }
        
        return _detail;

    }



   /**
    * Replaces node with an empty Detail named by node's full node name, prefix included, and
    * caches it. Node's children are not carried over here, so the copying constructor adopts them
    * afterwards.
    */
   public javax.xml.soap.Detail copyDetail(ElementNode node) throws javax.xml.soap.SOAPException {
		
		
		try {
	    	_detail = new Detail((Name)Name.create(node.getNodeName()));
	    	_detail.setOwnerDocument(getDocument());
	    	_detail.fixNamespaceDecls(node, this, true);

			// The next sibling is read before node is removed so the new Detail can be inserted
			// with reference to it; when node was the last child, the Detail is appended instead.
			Node next = node.getNextSiblingWm();
			removeChild(node);
			if (next != null) {
				insertChildNode(next, _detail);
			} else {
				addChild(_detail);
			}
    	} catch (com.wm.app.b2b.server.SOAPException se) {
			throw new javax.xml.soap.SOAPException(se);
		} catch (Throwable t) {
		    throw new javax.xml.soap.SOAPException(t);
        }
        
        return _detail;

    }
    
    /**
     * The same replacement as copyDetail, but with a SOAPFaultElement, leaving _detail untouched.
     */
    public javax.xml.soap.SOAPFaultElement copyFaultElement(ElementNode node) throws javax.xml.soap.SOAPException {
		
		SOAPFaultElement element = null;
		
		try {
	    	element = new SOAPFaultElement((Name)Name.create(node.getNodeName()));
	    	element.setOwnerDocument(getDocument());
	    	element.fixNamespaceDecls(node, this, true);

			Node next = node.getNextSiblingWm();
			removeChild(node);
			if (next != null) {
				insertChildNode(next, element);
			} else {
				addChild(element);
			}
		
			return element;
    	} catch (com.wm.app.b2b.server.SOAPException se) {
			throw new javax.xml.soap.SOAPException(se);
		} catch (Throwable t) {
		    throw new javax.xml.soap.SOAPException(t);
        }
        
    }


	
	public void setFaultCode (QName faultcode) throws javax.xml.soap.SOAPException {
		// A QName that also implements the SAAJ Name goes straight through. Any other is converted
		// using its namespace URI, local part and prefix, so the prefix is kept.
		if (faultcode instanceof javax.xml.soap.Name) {
			setFaultCode ((javax.xml.soap.Name)faultcode);
		} else {
			Name faultcodeName = new Name(faultcode.getNamespaceURI(), faultcode.getLocalPart(), faultcode.getPrefix()); 
			setFaultCode ((javax.xml.soap.Name)faultcodeName);
		}
	}

    /**
     * Gets the Fault Code as a QName object.
     */
	public QName getFaultCodeAsQName() {

        // Returns the cached Name typed as a QName; the same lazy read and null-on-failure rules
        // as getFaultCodeAsName apply.
        if (_faultCode == null) {
            try {
                setFaultCodeFromDocument();
            } catch (javax.xml.soap.SOAPException e) {
                Server.logError(e);
                return null;
            }
        }

        return _faultCode;
	}
	
	public Iterator getFaultSubcodes() {

   		ArrayList subcodes = new ArrayList();
   		
   		// For SOAP 1.1 this returns an empty iterator instead of throwing, and so does a 1.2 fault
   		// with no Code child.
   		if (!getProtocol().equals("SOAP 1.1 Protocol")) {
   			ElementNode code = getChildElement("Code", this);
   			if (code == null) return subcodes.iterator();
   			
        	String prefix, localName;

		    try {

		    	// Follows the chain of nested subcodes: the first child named subcode under Code,
		    	// then the first subcode child of that one, and so on until a level has none.
		    	for (Node subcode = getChildElement("subcode", code);subcode != null;subcode = getChildElement("subcode", (ElementNode)subcode)) {
		    		Node valueNode = getChildElement("value", (ElementNode)subcode);
	        		String valueText = valueNode.getText();
	        		prefix = "";

	        		localName = null;	            		
            		// A value without a colon is taken whole as the local name, with an empty
            		// prefix.
            		int indx = valueText.indexOf (":");            		
	            	if (indx > -1) {                
            			prefix = valueText.substring (0, indx);
            			localName = valueText.substring (indx + 1);
            		} else {
            			localName = valueText;
            		}
            		
            		// The prefix is resolved against the namespaces in scope at the Value element.
            		// For "app:Busy" with xmlns:app="urn:app" this yields QName(urn:app, Busy,
            		// app), and an undeclared prefix gives a null URI.
            		NamespaceDecl nsDecl = valueNode.lookUpInScopeNSDeclByPrefix(com.wm.util.Name.create(prefix));
            		String namespaceURI = (nsDecl != null && nsDecl.getUri() != null) ? nsDecl.getUri().toString() : null;
            		
            		subcodes.add(new QName(namespaceURI, localName, prefix));

		    	}
		    } catch (WMDocumentException wde) {
		    	// A document error returns null rather than an iterator, so callers must check for
		    	// null.
		    	return null;
		    }
   		}

		return subcodes.iterator();
	}

    public void removeAllFaultSubcodes() {

    	// Unlike getFaultSubcodes, a SOAP 1.1 fault makes this throw
    	// UnsupportedOperationException.
    	if (getProtocol().equals("SOAP 1.1 Protocol")) throw new java.lang.UnsupportedOperationException("SOAPFault.removeAllFaultSubcodes");

   		ElementNode code = getChildElement("Code", this);
   		if (code == null) return;
   			
		try {

			// Removes direct Subcode children of Code; nested subcodes sit inside those children.
			// A document error ends the removal without being reported.
			for (ElementNode subcode = (ElementNode)code.getFirstChildWm();subcode != null;subcode = (ElementNode)subcode.getNextSiblingWm()) {
	    		if (subcode.getLocalName().equalsIgnoreCase("subcode")) code.removeChild(subcode);
			}
	    } catch (WMDocumentException wde) {
	    }
   	
    }
	
	public void appendFaultSubcode(QName subcode) throws javax.xml.soap.SOAPException {

   		// For SOAP 1.1 this does nothing and raises no error; a 1.2 fault without a Code child
   		// throws.
   		if (!getProtocol().equals("SOAP 1.1 Protocol")) {
	   		ElementNode code = getChildElement("Code", this);
	   		if (code == null) throw new SOAPException("The fault has no Code element to hold a Subcode");
    
           	try {
	   			ElementNode deepestNode = code;
	   			Node childNode = null;

				// Descends from Code: whenever a Subcode element is found, the walk moves into it;
				// otherwise it skips to the next sibling that is a Subcode element. When a level
				// has none left, deepestNode is the innermost Subcode, or Code itself. For Code >
				// (Value, Subcode > (Value, Subcode > Value)), the new subcode goes into the
				// second Subcode.
				childNode = deepestNode.getFirstChildWm();
			
				// Descend to the innermost Subcode element
				for ( ; childNode != null;) {
					if (childNode != null && (childNode instanceof ElementNode && childNode.getLocalName().equals("Subcode"))) {
            			deepestNode = (ElementNode) childNode;
			            childNode = deepestNode.getFirstChildWm();
					} else {
							childNode = childNode.getNextSiblingWm();
			    	        while ((childNode != null) &&
			            		       (!(childNode instanceof ElementNode) ||
			            		       (childNode instanceof ElementNode && !(childNode.getLocalName().equals("Subcode")))))  {
			            		     childNode = childNode.getNextSiblingWm ();
			            	}
					}

	            }

				if (deepestNode != null) {
        			String prefix = subcode.getPrefix();
        			// A QName without a prefix gets isstackns1, so the value text is always
        			// prefix:local.
        			if (prefix == null || prefix.trim().length() == 0) {
        				prefix = "isstackns1";
        			}

        			// The fragment uses the 1.2 prolog, so the parsed Subcode and its Value are in
        			// the 1.2 envelope namespace.
        			String fragment = fragment1
        							  + subcodefragment1
        							  + prefix + ":" 
        							  + subcode.getLocalPart()
        							  + subcodefragment2;

		            Document document = new Document(fragment, null, "UTF-8", false, true);
	                        
		            ElementNode subcodenode = (ElementNode)getNodeFromDocument(document, "SOAP-ENV:Envelope/SOAP-ENV:Subcode", getProtocol());

		           	deepestNode.addChildren(subcodenode);

        			String namespaceURI  = subcode.getNamespaceURI();

        			ElementNode subcodeValueNode = (ElementNode)getNodeFromDocument(subcodenode, "SOAP-ENV:Value", getProtocol());

                	// The prefix is declared on the new Value element itself, so getFaultSubcodes,
                	// which resolves prefixes from the Value element, finds the subcode's
                	// namespace URI.
                	subcodeValueNode.assignNamespaceDecl(com.wm.util.Name.create(prefix), com.wm.util.Name.create(namespaceURI));
                }

    
	        } catch (WMDocumentException wde) {
	            throw new SOAPException(wde);
	        } catch (IOException ioe) {
	        	throw new SOAPException(ioe);
	        }
   		}

    }
        
    public boolean hasDetail() {

    	// Reports only the cache: a detail child that was never read through getDetail, copied or
    	// added is not counted.
    	return _detail != null;
    }

    public Iterator getFaultReasonLocales() throws javax.xml.soap.SOAPException {

		// This throws UnsupportedOperationException for SOAP 1.1, where a fault has no Reason
		// element.
		if (getProtocol().equals("SOAP 1.1 Protocol")) throw new java.lang.UnsupportedOperationException("SOAPFault.getFaultReasonLocales");
    	    	
        ArrayList locales = new ArrayList();

        try {
            Node reason;
	    	// Skips to the first element child, then visits element children until a Reason is
	    	// found; only that first Reason is read, as the break after it shows.
	    	for (reason = getFirstChildWm();reason != null && (!(reason instanceof ElementNode));reason = reason.getNextSiblingWm());
	    	for (;reason != null;) {
	    		if (reason.getLocalName().equalsIgnoreCase("Reason")) {
	    			Node text;
					for (text = reason.getFirstChildWm();text != null && (!(text instanceof ElementNode));text = text.getNextSiblingWm());
	    			for (;text != null;) {
	    				if (text.getLocalName().equalsIgnoreCase("text")) {
		    				// Each Text child contributes one Locale per non-namespace attribute
		    				// whose local name is lang, so xml:lang counts. The whole attribute
		    				// value becomes the Locale's language, so "en" gives language en with
		    				// no country.
		    				AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)text.getAttributes();
		    				for (int i = 0; i < attrs.getLength();i++) {
				               Attr oneattr = (Attr)(attrs.item(i));
				               if (!(oneattr instanceof NamespaceDecl)) {
				               	   if (oneattr.getLocalName().equalsIgnoreCase("lang")) {
				               		   locales.add(new Locale(oneattr.getValue()));
				               	   }
				               }
			            	}				
	    				}
	    				for (text = text.getNextSiblingWm();text != null && (!(text instanceof ElementNode));text = text.getNextSiblingWm());
	    			}
    				break;
    			}
    			for (reason = reason.getNextSiblingWm();reason != null && (!(reason instanceof ElementNode));reason = reason.getNextSiblingWm());
	    	}
    	} catch (WMDocumentException wde) {
    		throw new SOAPException(wde);
    	}
		return locales.iterator();
    }

    public Iterator getFaultReasonTexts() throws javax.xml.soap.SOAPException {

		if (getProtocol().equals("SOAP 1.1 Protocol")) throw new java.lang.UnsupportedOperationException("SOAPFault.getFaultReasonTexts");
    	    	
        ArrayList texts = new ArrayList();

    	try {
	
	    	// Unlike getFaultReasonLocales, every Reason child is read, and every child named text
	    	// under it adds its text as data, in document order.
	    	for (SOAPFaultElement reason = (SOAPFaultElement)getFirstChildWm();reason != null;reason = (SOAPFaultElement)reason.getNextSiblingWm()) {
	    		if (reason.getLocalName().equalsIgnoreCase("Reason")) {
	    		
  					for (ElementNode text = (ElementNode)reason.getFirstChildWm();text != null;text = (ElementNode)text.getNextSiblingWm()) {
	    				if (text.getLocalName().equalsIgnoreCase("text")) {
		    				texts.add(text.getTextAsData());
	    				}
	    			}
	    		}
	    	}
    	} catch (WMDocumentException wde) {
    		throw new SOAPException(wde);
    	}
		return texts.iterator();
    }

    public String getFaultReasonText(Locale locale) throws javax.xml.soap.SOAPException {

		if (getProtocol().equals("SOAP 1.1 Protocol")) throw new java.lang.UnsupportedOperationException("SOAPFault.getFaultReasonText");
    	
    	ElementNode text = getFaultReasonTextNode(locale);
    	
    	// A missing Text for the locale's language gives an empty string, not null.
    	if (text == null) {
	    	return "";
	    }
    
        String value = "";

    	try {
    		value = text.getTextAsData();
    	} catch (WMDocumentException wde) {
    		throw new SOAPException(wde);
    	}

		return value;
    }
    
    public void addFaultReasonText(String value, Locale locale) throws javax.xml.soap.SOAPException {

    	try {
    		if (!getProtocol().equals("SOAP 1.1 Protocol")) {	
	    		// For SOAP 1.2 a null locale is refused with the LOCALE_MISSING message, read from
	    		// the resource bundle for the default locale.
	    		if (locale == null) {
					ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.SOAPExceptionBundle");
					throw new SOAPException(bundle.getString(SOAPExceptionBundle.LOCALE_MISSING));
	    		}
	    		
	    		ElementNode text = getFaultReasonTextNode(locale);
	    			    	
	    		// A Text with the same language already exists, so its children are replaced by a
	    		// single new text node holding the value.
	    		if (text != null) {
	    			TextNode reasonText = (TextNode)getDocument().createTextNode(value);
	    			Node nextChild;
	    			for (Node child = text.getFirstChildWm();child != null;child = nextChild) {
	    				nextChild = child.getNextSiblingWm();
	        			text.removeChild(child);
	        		}
	    			text.addChild(reasonText);
	    		} else {
	    	
			    	ElementNode reason = getChildElement("Reason", this);
	    			
			    	// With no Reason child yet, one is parsed from the 1.2 fragments, appended,
			    	// and then looked up again as a child of this element.
			    	if (reason == null) {
			    		String reasonFragment = fragment1 + faultReasonFragment1 + faultReasonFragment2;
			    		
			    		Document reasonDocument = new Document(reasonFragment, null, "UTF-8", false, true);

			    		ElementNode reasonNode = (ElementNode)getNodeFromDocument(reasonDocument, "SOAP-ENV:Envelope/SOAP-ENV:Reason", getProtocol());

	        			addChild(reasonNode);
        			
	        	    	reason = getChildElement("Reason", this);
		    		}

	    			// The value is escaped before it is spliced into XML text.
	    			String fragment = fragment1
	    							  + textfragment1 
	    							  + locale.getLanguage()
	    							  + textfragment2 
	    							  + EncUtil.filterHTML(value)
	    							  + textfragment3;
	    						
			        // Only the locale's language goes into xml:lang, so fr_CA is written as fr,
			        // which is also what getFaultReasonTextNode compares against.
			        Document document = new Document(fragment, null, "UTF-8", false, true);
	                        
			        text = (ElementNode)getNodeFromDocument(document, "SOAP-ENV:Envelope/SOAP-ENV:Text", getProtocol());

				    // The Text element parsed from the scratch document is added under Reason.
				    reason.addChild(text);        			
	    		}
    		} else {
				// SOAP 1.1 keeps one faultstring, which is created when missing. An existing one
				// has its text replaced only if locale is null or shares the current invocation
				// context's language; for a French locale while the context language is English,
				// nothing changes.
				ElementNode faultstring = getChildElement("faultstring", this);
		    	
			    if (faultstring == null) {
			    	String faultStringFragment = fragment2
			    								 + faultStringFragment1
			    								 + faultStringFragment2;
			    									        		
			        Document document = new Document(faultStringFragment, null, "UTF-8", false, true);

			        faultstring = (ElementNode)getNodeFromDocument(document, "SOAP-ENV:Envelope/faultstring", getProtocol());

			        addChild(faultstring);
			        
					faultstring = getChildElement("faultstring", this);

			        String fragment = fragment2
							 		  + value						 		  
							 		  + fragmentEnd1;
						
					Document faultStringDocument = new Document(fragment, null, "UTF-8", false, true);
                        
				    // The value is spliced into an envelope and parsed, and the envelope's first
				    // child node is taken as the text node to attach.
				    TextNode reasonText = (TextNode)getNodeFromDocument(faultStringDocument, "SOAP-ENV:Envelope", getProtocol()).getChildNodes().item(0);

			        faultstring.addChild(reasonText);
			    } else if (locale == null || locale.getLanguage().equals(InvokeState.getCurrentState().getIContext().getLanguage())) {
			    	// SOAP 1.1 has a single faultstring, so replace its text
			    	TextNode reasonText = (TextNode)getDocument().createTextNode(value);
	    			for (Node child = faultstring.getFirstChildWm();child != null;) {
	    				Node nextChild = child.getNextSiblingWm();
	        			faultstring.removeChild(child);
	        			child = nextChild;
	        		}
	    		    faultstring.addChild(reasonText);
			    }
    		
    		}

    	} catch (WMDocumentException wde) {
    		throw new SOAPException(wde);
    	} catch (IOException ioe) {
    		throw new SOAPException(ioe);
    	}

    }

    public String getFaultNode() {

		String faultNode = null;

   		if (!getProtocol().equals("SOAP 1.1 Protocol")) {
			// SOAP 1.1 has no Node element, so 1.1 faults give null.
			faultNode = getOptionalElementValue("node");
		}

        return faultNode;
    }
    
    public void setFaultNode(String uri) throws javax.xml.soap.SOAPException {

        String protocol = getProtocol();
            
        try {           

   			if (!getProtocol().equals("SOAP 1.1 Protocol")) {
	   			// An existing Node child keeps its place, and only its content is replaced by one
	   			// text node; otherwise a new SOAP-ENV:Node holding the URI is parsed and appended.
	   			// For a 1.1 fault, the method does nothing.
	   			ElementNode elemNode = (ElementNode)getNodeFromDocument(this, "SOAP-ENV:Node", protocol);

    			if (elemNode != null) {
			    	Node nextChild, childNode = null;
		    		for (childNode = elemNode.getFirstChildWm();childNode != null;childNode = nextChild) {
		    			nextChild = childNode.getNextSiblingWm();
		                elemNode.removeChild(childNode);
		            }
	                
	                Document document = getDocument();

	                TextNode text = (TextNode)document.createTextNode(uri);

				    elemNode.addChild(text);
				
				} else {
	    			addOptionalElement(fragment1 + nodefragment1 + uri + nodefragment2, "Node");
    			}
   			}

	    } catch (WMDocumentException e) {
    	    throw new javax.xml.soap.SOAPException(e);
    	}

    }

    public String getFaultRole() {

		String faultRole = null;

   		// Reads the document, not the _faultActor cache. For 1.1 it takes the first element child
   		// whose node name contains faultactor; otherwise the first whose name contains role,
   		// ignoring case.
   		if (getProtocol().equals("SOAP 1.1 Protocol")) {
			faultRole = getOptionalElementValue("faultactor");
		} else {
			faultRole = getOptionalElementValue("role");
		}

        return faultRole;
    }
    
	public void setFaultRole(String uri) throws javax.xml.soap.SOAPException {

        String protocol = getProtocol();
            
        try {           

 			ElementNode elemNode = null;

	   		// Looks up the existing faultactor (1.1) or SOAP-ENV:Role (1.2) child; if present, its
	   		// children are replaced by one text node, otherwise a new element is parsed and
	   		// appended. _faultActor is not changed, so getFaultActor can differ from getFaultRole.
	   		if (getProtocol().equals("SOAP 1.1 Protocol")) {
				elemNode = (ElementNode)getNodeFromDocument(this, "faultactor", protocol);
			} else {
	   			elemNode = (ElementNode)getNodeFromDocument(this, "SOAP-ENV:Role", protocol);
			}

           	if (elemNode != null) {
			   	Node nextChild, childNode = null;
		    	for (childNode = elemNode.getFirstChildWm();childNode != null;childNode = nextChild) {
		    		nextChild = childNode.getNextSiblingWm();
		            elemNode.removeChild(childNode);
		        }
	                
	            Document document = getDocument();

		        TextNode text = (TextNode)document.createTextNode(uri);

				elemNode.addChild(text);
				
			} else {
	   			if (protocol.equals("SOAP 1.1 Protocol")) {
	   				addOptionalElement(fragment2 
	   								   + rolefragment3 
	   								   + uri 
	   								   + rolefragment4, "faultactor");
	   			} else {
					addOptionalElement(fragment1
									   + rolefragment1
			    	        		   + uri 
			    	        		   + rolefragment2, "Role");
				}
    	    }

	    } catch (WMDocumentException e) {
    	    throw new javax.xml.soap.SOAPException(e);
    	}

    }



    
    /* Private methods*/


    /**
	 * Retrieves the faultcode field from the document and uses it
     * to set the _faultCode field.  The faultcode is expected to be
     * text in the form of prefix:localpart.
	 */
	private void setFaultCodeFromDocument() throws javax.xml.soap.SOAPException {

        try {
       
			String protocol = getProtocol();

        	ElementNode faultCodeElem = null;

	   		// Only the exact 1.2 protocol string selects Code and Value; any other protocol reads
	   		// an unqualified faultcode child.
	   		if (protocol.equals("SOAP 1.2 Protocol")) {
				faultCodeElem = getChildElement("Code", this);
			} else {
				faultCodeElem = getChildElement("faultcode", this);
			}

    		ElementNode elemToQueryNS = faultCodeElem;
			if (faultCodeElem != null) {
					String faultCodeString = null;
			   		if (protocol.equals("SOAP 1.2 Protocol")) {
			   			ElementNode valueNode = getChildElement("Value", faultCodeElem);
			   			// For 1.2, both the text and the namespace lookup use the Value child,
			   			// where setFaultCode declares prefixes such as isstackns1.
			   			elemToQueryNS = valueNode;
						faultCodeString = valueNode.getText();
					} else {
						faultCodeString = faultCodeElem.getText();
					}
					
	                // Empty code text or a missing code element leaves _faultCode null, so the
	                // callers return null.
	                if (faultCodeString != null && faultCodeString.length() > 0) {
	                    // First off, figure out the prefix
	                    int colonIndex = faultCodeString.indexOf((int) ':');
	                    // Only a colon after the first character splits the text: "env:Sender"
	                    // gives prefix env and local Sender, while ":x" is taken whole as the
	                    // local name with no prefix.
	                    String localName =
	                        (colonIndex > 0) ?
	                        faultCodeString.substring(colonIndex + 1, faultCodeString.length()) :
	                        faultCodeString;
	
	                    String prefix = colonIndex > 0 ? faultCodeString.substring(0, colonIndex) : null;
	
	                    String namespaceName = null;
	
	                    if (prefix != null) {
	
	                        NamespaceDecl namespaceDecl =
	                            elemToQueryNS.lookUpInScopeNSDeclByPrefix(com.wm.util.Name.create(prefix));
	
	                        // An undeclared prefix is still used, with a null namespace name.
	                        if (namespaceDecl != null) {
	                            namespaceName = namespaceDecl.getNodeValue();
	                        }
	                    } else {
	                        // A code without a prefix, such as "Client", is placed under SOAP-ENV
	                        // with the envelope namespace of the fault's protocol.
	                        prefix = "SOAP-ENV";
	                        if (protocol.equals("SOAP 1.2 Protocol")) {
	                        	namespaceName = "http://www.w3.org/2003/05/soap-envelope";
	                        } else {
	                        	namespaceName = "http://schemas.xmlsoap.org/soap/envelope/";
	                        }
	                    }
	                    
	                    _faultCode = (Name) Name.create(localName, prefix, namespaceName);
                	}
               }	
        } catch (WMDocumentException e) {
        	throw new javax.xml.soap.SOAPException(e);
        }

    }

    private void addOptionalElement(String fragment, String localname) throws javax.xml.soap.SOAPException {

            
        try {           

	        // Parses a fragment whose element sits directly under Envelope and takes it out by
	        // localname, unqualified for 1.1 and SOAP-ENV-prefixed otherwise. The element is then
	        // detached and attached to this fault with addChildren.
	        Document doc = new Document(fragment, null, "UTF-8", false, true);

			String protocol = getProtocol();
        	ElementNode faultnode = null;
	   		if (protocol.equals("SOAP 1.1 Protocol")) {
      	        faultnode = (ElementNode)getNodeFromDocument(doc, "SOAP-ENV:Envelope/"+localname, protocol);
			} else {
       	        faultnode = (ElementNode)getNodeFromDocument(doc, "SOAP-ENV:Envelope/SOAP-ENV:"+localname, protocol);
			}

            faultnode.detachNode();
		    addChildren(faultnode);
            
        } catch (WMDocumentException wde) {
            throw new SOAPException(wde);
        } catch (IOException ioe) {
        	throw new SOAPException(ioe);
        }
    }


	public String getOptionalElementValue(String name) {

    	Node child = null;
    	
    	try {
			child = getFirstChildWm();
			
			for (;child != null && (!(child instanceof ElementNode)); child = child.getNextSiblingWm());
		
			for (;child != null;) {
				// Matches by substring of the full node name, ignoring case, so "role" matches
				// "SOAP-ENV:Role"; the first matching element wins, and no match or a document
				// error gives null.
				if (child.getNodeName().toLowerCase().indexOf(name.toLowerCase()) > -1) {
					return ((ElementNode)child).getTextAsData();
				}
			
				for (child = child.getNextSiblingWm();child != null && (!(child instanceof ElementNode)); child = child.getNextSiblingWm()) {
				}
			}

			return null;
				
		} catch (WMDocumentException wde) {
			return null;
		}
    }
    
    /* Returns the first/only child element of node, matching localname */
	private ElementNode getChildElement(String name, ElementNode node) {

    	Node reason = null;
    	
    	try {

	    	// Skips non-element nodes and returns the first direct element child whose local name
	    	// equals name, ignoring case; the result is null when there is none or on a document
	    	// error.
	    	for (reason = node.getFirstChildWm();reason != null && (!(reason instanceof ElementNode));reason = reason.getNextSiblingWm());
	    	for (;reason != null && (!reason.getLocalName().equalsIgnoreCase(name));) {
				for (reason = reason.getNextSiblingWm();reason != null && (!(reason instanceof ElementNode));reason = reason.getNextSiblingWm());
			}

        } catch (WMDocumentException wde) {
        	return null;
        }

		return (ElementNode)reason;
    } 

    /**
     * Searches only the first Reason element child for a Text whose lang attribute equals the
     * locale's language, ignoring case. It returns null when there is no Reason, no matching Text,
     * or no element under Reason; locale must be non-null.
     */
    private ElementNode getFaultReasonTextNode(Locale locale) throws javax.xml.soap.SOAPException {

    	ElementNode text = null;
    	
    	try {

    		Node reason = null;
    		Node node;

			for (node = getFirstChildWm();node != null && (!(node instanceof ElementNode));node = node.getNextSiblingWm());
			reason = node;
			
			boolean textFound = false;

	    	for (;reason != null;) {
	    		if (reason.getLocalName().equalsIgnoreCase("Reason")) {
	    			Node textNode;
					// Scans to the first element child of Reason; a Reason holding no element
					// child leaves textNode null and yields a null result.
					for (textNode = reason.getFirstChildWm();textNode != null && !(textNode instanceof ElementNode);textNode = textNode.getNextSiblingWm());
                    for (text = (ElementNode)textNode;text != null;text = (ElementNode)textNode) {
	    				if (text.getLocalName().equalsIgnoreCase("text")) {
		    				AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)text.getAttributes();
		    				for (int i = 0; i < attrs.getLength();i++) {
               					Attr oneattr = (Attr)(attrs.item(i));
               					if (!(oneattr instanceof NamespaceDecl)) {
		               				if ((oneattr.getLocalName().equalsIgnoreCase("lang")) && 
		               				(oneattr.getValue().equalsIgnoreCase(locale.getLanguage()))) {
		               					textFound = true;
		               					break;
	               					}
	               				}
			            	}				
		            		if (textFound)
		            			return text;
		            			
	    				}
	    				// Moves to the next element sibling; when none remains, text becomes null
	    				// and the loop ends, so a Reason without a match returns null.
	    				if (!textFound) {
		    				for (textNode = text.getNextSiblingWm();!(textNode instanceof ElementNode) && (textNode != null);textNode = textNode.getNextSiblingWm());
		    			}
	    			}
	    			// The first Reason found ends the search, whether or not a Text matched.
	    			return text;
	    		}
	    		
	    		// Moves on to the next element sibling when the current element is not Reason.
	    		for (reason = reason.getNextSiblingWm();!(reason instanceof ElementNode) && (reason != null);reason = reason.getNextSiblingWm());
	    	}
	    } catch (WMDocumentException wde) {
	    	throw new SOAPException(wde);
	    }
		return text;
    }
}
