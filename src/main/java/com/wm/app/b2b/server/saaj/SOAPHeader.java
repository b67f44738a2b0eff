/*
 * Implements the SAAJ SOAP header on top of the wm XML node tree: it creates header children,
 * deep-copies header elements out of other nodes, and finds or removes children by actor and
 * mustUnderstand. copyHeaderElement resolves a full name, builds a new SOAPHeaderElement, recurses
 * into element children, copies the other attributes and then attaches the result to the given
 * parent. The examine methods wrap the child list in a NodeIterator, with a filter where an actor
 * is given, and the extract methods build on them while removing children. The SOAP 1.2 additions
 * read getProtocol and throw UnsupportedOperationException when it is "SOAP 1.1 Protocol".
 */
package com.wm.app.b2b.server.saaj;

import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;

public class SOAPHeader extends SOAPElement implements javax.xml.soap.SOAPHeader, SOAPConstants
{
   /**
    * Create a SOAPHeader, taking its local name and namespaces from the given node
    *
    * @param document the node to take the name and namespace declarations from
    * @param parent the parent element
    */
   public SOAPHeader(Node document, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException
   {
      // Starts with an empty name; the local name and namespaces are set only when a source node
      // is given, so a null node leaves the header with the empty name.
      super((Name)Name.create(""));

      if (document != null)
      {
         setLocalName(document.getLocalNameWm());
         fixNamespaceDecls(document, parent, true);
      }
   }
   
   public SOAPHeader(Document doc, Token token, String noop)
   {
      super(doc, token);
   }
   
   /**
    * Add a child HeaderElement to the header.
    */
   public javax.xml.soap.SOAPHeaderElement addHeaderElement(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException
   {
      SOAPHeaderElement element = null;

      try
      {
         // The new element takes this header's document and namespace context before addChild
         // links it under the header.
         element = new SOAPHeaderElement((Name)name);
         element.setOwnerDocument(getDocument());
         element.fixNamespaceDecls(this);
         addChild(element);
         return element;
      }
      catch (com.wm.app.b2b.server.SOAPException se) 
      {    
         // Wraps the server exception in this package's SOAPException so it fits the declared
         // javax exception type.
         throw new SOAPException(se);
      }

   }

   public javax.xml.soap.SOAPHeaderElement copyHeaderElement(Name name, ElementNode node) throws javax.xml.soap.SOAPException
   {
      // Uses this header as the parent, so the copy ends up as one of its children.
      return copyHeaderElement(name, node, this);
   }

   /**
    * add a node to this element from somewhere else (deep copy)
    * can't use just node.clone() because those interfaces are being
    * overridden for SOAP...
    * @param name  the local name, namespace URI, and prefix for the new element
    * @param node the node to copy
    * @param parent  the new parent node
    */
   public javax.xml.soap.SOAPHeaderElement copyHeaderElement(Name name, ElementNode node, ElementNode parent) throws javax.xml.soap.SOAPException
   {
      String localname = name.getLocalName(); 
      String prefix = name.getPrefix();
      String uri = name.getURI();

      // if prefix null, see if current node has right prefix
      if (prefix == null || prefix.length() == 0)
         prefix = node.getPrefix();

      // if uri null, look up the uri from node declarations
      if (uri == null || uri.length() == 0) {
         // Scans the source node's declarations in order and stops at the first one that matches.
         NamespaceDecl nsnode = node.getFirstNamespaceDecl();
         while(nsnode != null) {
            String declprefix = nsnode.getLocalName();
            // A match is a default declaration when no prefix is known, any declaration named
            // "xmlns", or one whose prefix equals ours and has a URI; for example prefix "m" with
            // xmlns:m="u" yields "u". If nothing matches, uri keeps its null or empty value.
            if ((prefix == null && declprefix == null) || "xmlns".equals(declprefix) ||
                    (declprefix != null && declprefix.equals(prefix) && nsnode.getUri() != null)) {
                uri = (nsnode.getUri() == null) ? "" : nsnode.getUri().toString();
                break;
            }
         nsnode = nsnode.getNext();
         }
      }

      // if still null, use an empty prefix instead of null
      if (prefix == null || prefix.length() == 0)
         prefix = "";
      // Rebuilds the name from the resolved parts, with an empty rather than null prefix.
      name = (Name)Name.create(localname, prefix, uri );
      SOAPHeaderElement element = null;
      try
      {
         element = new SOAPHeaderElement(name);
         // The copy belongs to the target parent's document, not to the source node's document.
         element.setOwnerDocument(parent.getDocument());
         element.fixNamespaceDecls(node, parent, false);
         element.setProtocol(getProtocol());
         element.setProtocol(getProtocol());
         Node next = node.getFirstChildWm();
         // A childless source still gets an empty Text child, which the loop below adds, so the
         // copy is never empty.
         if (next == null)
         {
            // no PCDATA node, let's add one
            next = new Text(parent.getDocument(), "");
            next.setOwnerDocument(element.getDocument());
         }
         while (next != null)
         {
            // Element children are copied recursively with the new element as their parent, each
            // attaching itself there; other nodes are passed to addChild as they are.
            if (next instanceof ElementNode)
               copyHeaderElement((Name)Name.create(next.getLocalName(),
                        next.getPrefix(), ((ElementNode)next).getNamespaceURI()), (ElementNode)next, element);
               
            else
               element.addChild(next);
            next = next.getNextSiblingWm();
         }

         AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)node.getAttributes();
         int length = attrs.getLength();
         for (int i = 0; i < length; i++)
         {
            // Attributes are read from last to first: with three attributes, i = 0, 1, 2 reads
            // items 2, 1, 0.
            Attr oneattr = (Attr)attrs.item(length - i - 1);
            // Namespace declarations are skipped here because fixNamespaceDecls has already
            // handled them.
            if (!(oneattr instanceof NamespaceDecl))
            {
               // TODO:  add in stuff for QNames, they need to
               // get the namespace resolved
               Attribute newattr = new Attribute((Document)element.getOwnerDocument(), null, com.wm.util.Name.create(oneattr.getLocalName()), oneattr.getValue());
               // The attribute's namespace is found by URI among the new element's declarations;
               // if the element has no declaration, the NullPointerException is caught below and
               // rethrown as a SOAPException.
               newattr.setNamespaceDecl(element.getFirstNamespaceDecl().lookupByUri(com.wm.util.Name.create(oneattr.getNamespaceURI())));
               element.setAttributeNode(newattr);
               // Keeps the element's mustUnderstand setting in step with a copied mustUnderstand
               // attribute.
               if( (newattr.getLocalName()).equals( "mustUnderstand" ) )
                  // check current setting and modify in case
                  (element).setMustUnderstand( newattr.getValue() );
            }
         }
         // The element is attached only after its children and attributes are complete.
         parent.addChild(element);
         return element;
      }
      catch (com.wm.app.b2b.server.SOAPException se) 
      {    
         throw new SOAPException(se);
      }
      catch ( Exception ex )
      {
         // Any other failure, such as a bad cast, is wrapped the same way.
         throw new SOAPException( ex );
      }
   }
   
   /**
    * Recurses to the superclass first, so it prints the chain from Object down to clazz, one name
    * per line; for an array class it prints the component type's name.
    */
   void printClassHierarchy(Class clazz)
   {
      if (clazz != null)
      {
         Class superClazz = clazz.getSuperclass();
         printClassHierarchy(superClazz);
         if (clazz.isArray())
         {
            System.out.println(clazz.getComponentType().getName());
         }
         else
            System.out.println(clazz.getName());
      }
   }
   
   public void setOwner(ElementNode owner)
   {
      // Takes only the owner's document; the owner does not become this header's parent.
      setOwnerDocument(owner.getDocument());
   }
   
   public Iterator<javax.xml.soap.SOAPHeaderElement> examineMustUnderstandHeaderElements(final String actor)
   {
 final String actorFilter = actor;
      // The filter casts each node it receives to SOAPHeaderElement and keeps only those with
      // mustUnderstand set whose actor equals the given one; a null actor throws
      // NullPointerException on the first check.
      return new NodeIterator(getFirstChild(), new NodeIterator.NodeFilter()
      {
         public boolean matchesFilter(org.w3c.dom.Node n)
         {
            SOAPHeaderElement e = (SOAPHeaderElement)n;
            return e.getMustUnderstand() && actorFilter.equals(e.getActor());
         }
      });
   }

  
   public Iterator<javax.xml.soap.SOAPHeaderElement> examineHeaderElements(final String actor)
   {
  final String actorFilter = actor;

      // Same as above, but without the mustUnderstand test; elements whose actor is null never
      // match.
      return new NodeIterator(getFirstChild(), new NodeIterator.NodeFilter()
      {
         public boolean matchesFilter(org.w3c.dom.Node n)
         {
            SOAPHeaderElement e = (SOAPHeaderElement)n;
            return actorFilter.equals(e.getActor());
         }
      });
   }


   public Iterator<javax.xml.soap.SOAPHeaderElement> extractHeaderElements(final String actor)
   {
      ArrayList<javax.xml.soap.SOAPHeaderElement> work = new ArrayList<javax.xml.soap.SOAPHeaderElement>();
      // Matches are copied into a separate list, so the returned iterator does not read the
      // header's children.
      Iterator<?> it = examineHeaderElements(actor);
      while (it.hasNext())
      {
         SOAPHeaderElement element = (SOAPHeaderElement)it.next();
         if (element.getActor().equals(actor))
         {
            work.add(element);
            // Each match is unlinked from the header as soon as it is collected.
            super.removeChild(element);
         }
      }
      return work.iterator();
   }
   
   public Iterator<javax.xml.soap.SOAPHeaderElement> examineAllHeaderElements()
   {
      return new NodeIterator(getFirstChild());
   }
   
   public Iterator<javax.xml.soap.SOAPHeaderElement> extractAllHeaderElements()
   {
      // The iterator is taken from the first child before any children are unlinked.
      Iterator<javax.xml.soap.SOAPHeaderElement> iter = examineAllHeaderElements();
      try
      {
         Node child = getFirstChildWm();
         while (child != null)
         {
            // The next sibling is read before removal, so the walk does not rely on the links of a
            // removed node.
            Node tmp = child.getNextSiblingWm();
            removeElement(child);
            child = tmp;
         }
      }
      catch (WMDocumentException e)
      {
         //Do Nothing
      }
      return iter;
   }
   
   public Iterator<?> examineHeaderElement(Node node)
   {
      return examineElement(node);
   }
   
   public void removeHeaderElement(SOAPHeaderElement element)
   {
      removeElement(element);
   }
   
   public void removeHeaderElement(int index)
   {
      removeElement(index);
   }
   
   public void removeHeaderElement(String localName, String URI)
   {
      removeElement(localName, URI);
   }


   /* 
    *  These methods are only for SOAP 1.2 support; under the SOAP 1.1 protocol
    *  they throw UnsupportedOperationException.
    */
   public javax.xml.soap.SOAPHeaderElement addHeaderElement(QName qname) throws javax.xml.soap.SOAPException {
      if( getProtocol().equals( "SOAP 1.1 Protocol" ) ) 
         throw new UnsupportedOperationException("SOAPHeader.addHeaderElement");
 
      // Maps the QName parts onto a Name and reuses the Name-based addHeaderElement.
      return addHeaderElement( Name.create( qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI() ) );
   }

   public javax.xml.soap.SOAPHeaderElement addNotUnderstoodHeaderElement(QName name) throws javax.xml.soap.SOAPException 
   {
      if( getProtocol().equals( "SOAP 1.1 Protocol" ) )
         throw new UnsupportedOperationException("SOAPHeader.addNotUnderstoodHeaderElement");


      javax.xml.soap.SOAPHeaderElement element = 
              addHeaderElement( 
                 Name.create( "NotUnderstood", "SOAP-ENV", "http://www.w3.org/2003/05/soap-envelope" )
              );
      
      // The qname value is prefix and local part joined by a colon, for example "m:Op", and the
      // prefix is declared on the same element so that it resolves.
      element.addAttribute( Name.create( "qname"), name.getPrefix() + ":" + name.getLocalPart() );
      element.addNamespaceDeclaration( name.getPrefix(), name.getNamespaceURI() );
      return element;
   }

  
   public javax.xml.soap.SOAPHeaderElement addUpgradeHeaderElement(Iterator supportedSOAPURIs) throws javax.xml.soap.SOAPException 
{
      if( getProtocol().equals( "SOAP 1.1 Protocol" ) )
         throw new UnsupportedOperationException("SOAPHeader.addUpgradeHeaderElement");

      javax.xml.soap.SOAPHeaderElement element = 
              addHeaderElement(
                   Name.create("Upgrade", "SOAP-ENV", "http://www.w3.org/2003/05/soap-envelope")
              );
      
      // Counts from 1, so the URIs get prefixes ns1, ns2 and so on; an empty iterator leaves
      // Upgrade with no children.
      int i = 0;
      while (supportedSOAPURIs.hasNext()) 
      {
         i++;
         try {
            SOAPHeaderElement supportedEnvelope = new SOAPHeaderElement((Name)Name.create(
                    "SupportedEnvelope", "SOAP-ENV",
                    "http://www.w3.org/2003/05/soap-envelope")
            );
            // Each URI becomes a SupportedEnvelope child carrying xmlns:nsN=URI and
            // qname="nsN:Envelope".
            supportedEnvelope.addNamespaceDeclaration("ns" + i, (String)supportedSOAPURIs.next());
            supportedEnvelope.addAttribute(Name.create( "qname"), "ns" + i + ":Envelope");
            element.addChildElement(supportedEnvelope);
         }
         catch(com.wm.app.b2b.server.SOAPException se) {
             throw new javax.xml.soap.SOAPException( se );
         }

      }
      return element;
   }

   public javax.xml.soap.SOAPHeaderElement addUpgradeHeaderElement(String[] supportedSOAPUris) throws javax.xml.soap.SOAPException 
   {
      if( getProtocol().equals( "SOAP 1.1 Protocol" ) )
         throw new UnsupportedOperationException("SOAPHeader.addUpgradeHeaderElement");

      // convert to ArrayList
      ArrayList<String> list = new ArrayList<String>( supportedSOAPUris.length );
      // Copies the array in order, so the URIs keep their ns1, ns2 numbering; a null array throws
      // NullPointerException.
      for( int i = 0; i < supportedSOAPUris.length; i++ )
         list.add( i, supportedSOAPUris[ i ] );

      // now call iterator based one...
      return addUpgradeHeaderElement( list.iterator() );

    }

   public javax.xml.soap.SOAPHeaderElement addUpgradeHeaderElement(String supportedSOAPUri) throws javax.xml.soap.SOAPException 
   {
      if( getProtocol().equals( "SOAP 1.1 Protocol" ) )
         throw new UnsupportedOperationException("SOAPHeader.addUpgradeHeaderElement");
      // A single URI produces one SupportedEnvelope child with prefix ns1.
      return addUpgradeHeaderElement( new String[]{ supportedSOAPUri } );
   }
}
