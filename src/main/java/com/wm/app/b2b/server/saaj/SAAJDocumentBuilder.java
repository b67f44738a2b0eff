/*
 * Builds a document tree from XML tokens, creating SOAP-specific node classes according to where
 * each element sits in a SOAP envelope. The current SubFactory both creates the node for a start
 * tag and picks the factory used for that element's children. Factories are pushed on start tags
 * and popped on end tags, so each nesting level gets back its parent's factory. Building starts
 * from the Envelope factory, which rejects any root other than Envelope. When validation is turned
 * off and the first element is not an Envelope, every token goes to plain XMLTreeBuilder handling
 * instead.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.DocumentTreeBuilder;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.XMLTreeBuilder;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class extends com.wm.lang.xml.XMLTreeBuilder to
 * be SAAJ compliant. This is done through the use of
 * specific SubFactories during parsing of the XML
 */
public class SAAJDocumentBuilder extends XMLTreeBuilder
{
       /**
    * SubFactory creates the Wm nodes corresponding to
    * their SOAP counterparts in SAAJ
    */
   interface SubFactory
   {
      /**
       * Chooses the factory for the children of the element this token opens.
       */
      SubFactory getFactoryForToken(Token t) throws TokenException;
      /**
       * Creates the node for a start or empty tag token, throwing TokenException when the token is
       * not allowed at this position.
       */
      ElementNode getElementForToken(Document doc, Token t) throws TokenException;
   }



   /**
    * A stack over ArrayList in which index tracks the top slot, kept equal to size minus one by
    * push and pop.
    */
   class NonSynchStack<E> extends ArrayList<E>
   {
      private static final long serialVersionUID = -1534326342759640074L;
      int index = -1;

      public void push(E e)
      {
         add(e);
         index++;
      }

      /**
       * Popping an empty stack calls remove(-1), which throws IndexOutOfBoundsException.
       */
      public E pop()
      {
         E retval = remove(index);
         index--;
         return retval;
      }
   }

  
   public static final SubFactory ENVELOPE_FACTORY = new EnvelopeFactory();
   public static final SubFactory SOAP_PART_FACTORY = new SoapPartFactory();
   public static final SubFactory SOAP_HEADER_FACTORY = new SOAPHeaderFactory();
   public static final SubFactory SOAP_BODY_FACTORY = new SOAPBodyFactory();
   public static final SubFactory SOAP_BODY_ELEMENT_FACTORY = new SOAPBodyElementFactory();
   public static final SubFactory SOAP_FAULT_FACTORY = new SOAPFaultFactory();
   public static final SubFactory SOAP_ELEMENT_FACTORY = new SOAPElementFactory();
   public static final SubFactory ELEMENT_FACTORY = new ElementFactory();
   public static final SubFactory SOAP_FAULT_DETAIL_FACTORY = new FaultDetailFactory();
   
   /**
    * Holds the factory of each open ancestor element; start and end tags must balance for the
    * factory restored on each end tag to be the right one.
    */
   NonSynchStack<SubFactory> factoryStack;
   /**
    * The factory for the next element to open; soapInit sets it to the Envelope factory.
    */
   SubFactory theFactory;
   boolean started;
   
   /**
    * Stays true unless doStartup finds the first element is not an Envelope.
    */
   boolean isSoapMessage = true;
   boolean validateSoapMessage = true;

   public boolean isValidateSoapMessage()
   {
      return validateSoapMessage;
   }

   public void setValidateSoapMessage(boolean validateSoapMessage)
   {
      this.validateSoapMessage = validateSoapMessage;
   }

   public SAAJDocumentBuilder(DocumentTreeBuilder treeBuilder)
    {
        super(treeBuilder);
        soapInit();
    }

    public SAAJDocumentBuilder(Document docnode)
    {
        super(docnode);
        soapInit();
    }

   /**
    * Called by both constructors so parsing always starts at the Envelope level with an empty
    * factory stack.
    */
   protected void soapInit()
   {
      factoryStack = new NonSynchStack<SubFactory>();
      theFactory = ENVELOPE_FACTORY;
   }

   /**
    * With validation off, the first start or empty tag triggers doStartup to probe whether the
    * document is SOAP; with validation on no probe is made and every token takes the SOAP path, so
    * a non-Envelope root fails.
    */
   public void processNextToken(Token token) throws IOException, TokenException
   {
      // unless doing a more rigorous soap schema validation -- a soap document
      // must start with envelope and end with envelope 
      // token types: 0 = start tag, 5 = empty tag
      if (!started && !validateSoapMessage &&
         (token.getType() == 0 || token.getType() == 5)) 
         doStartup(token);
      
      // Plain XML handling is used only when validation is off and the probe rejected the root.
      if (! isSoapMessage && !validateSoapMessage)
         super.processNextToken(token);
      else
         processSoapToken(token);
   }

   /**
    * Probes the root by asking the Envelope factory to build it; the built element is discarded
    * and the same token is then processed again by processNextToken.
    */
   protected void doStartup(Token token)
   {
      started = true;
      try
      {
         ENVELOPE_FACTORY.getElementForToken(root, token);
         isSoapMessage = true;
      }
      catch (TokenException e)
      {
         isSoapMessage = false;
      }
   }
   
   /**
    * Start tags build the node with the current factory, push that factory and switch to the child
    * factory; end tags pop it back. Empty tags build and close their node without touching the
    * stack, because they have no children.
    */
   protected void processSoapToken(Token token) throws IOException, TokenException
   {
      ElementNode node;
      int tokenType = token.getType();
      if (tokenType == 0) // start tag
      {
         node = theFactory.getElementForToken(root, token);
         factoryStack.push(theFactory);
         theFactory = theFactory.getFactoryForToken(token);
         addNodeToDocument(token, node);
      }
      else if (tokenType == 5) // empty tag
      {
         //create node && add 
         node = theFactory.getElementForToken(root, token);
         addNodeToDocument(token, node);
         //do the same thing as my superclass for an end tag
         endElement(token);
         // Marks the element so it is written back in empty-tag form.
         node.isShownAsEmpty(true);
      }
      else
      {
         // Restores the factory of the enclosing level before the superclass closes the element.
         if (tokenType == 4) // end tag
            theFactory = factoryStack.pop();
         super.processNextToken(token);
      }
   }

   private static  void validateNamespace(ElementNode node) throws TokenException
   {
      String namespace = node.getNamespaceURI();
      
      if (! ("http://www.w3.org/2003/05/soap-envelope".equals(namespace) ||
              "http://schemas.xmlsoap.org/soap/envelope/".equals(namespace)))
      {
         
      }
   }
   
   /**
    * Top level of the chain: only a local name of Envelope is accepted, and its children use the
    * SoapPart factory.
    */
   protected static class EnvelopeFactory implements SubFactory
   {

      public SOAPElement getElementForToken(Document root, Token t) throws TokenException
      {
         SOAPElement retval = null;
         if ("Envelope".equals(t.localName.toString()))
            retval = new SOAPEnvelope(root, t);
         else
         {
            TokenException e = new TokenException("Invalid Value: " + t.localName + " expected, 'Envelope'");
            
            throw e;
         }
            
         return retval;
      }

      public SubFactory getFactoryForToken(Token t)
      {
         return SOAP_PART_FACTORY;
      }
   }

   //only occurs under soap envelope
   protected static class SoapPartFactory implements SubFactory
   {
      /**
       * Header and Body get their SOAP node classes; any other child of the envelope becomes a
       * plain ElementNode.
       */
      public ElementNode getElementForToken(Document root, Token token) throws TokenException
      {
         ElementNode retval = null;
         if ("Header".equals(token.localName.toString()))
         {
            retval = new SOAPHeader(root, token, null);
         }
         else if ("Body".equals(token.localName.toString()))
            retval = new SOAPBody(root, token, null);
         else
            retval = new ElementNode(root, token);
        
         return retval;
      }

      /**
       * Header children go to the header factory, Body children to the body factory, anything else
       * stays plain XML.
       */
      public SubFactory getFactoryForToken(Token token) throws TokenException
      {
         SubFactory retval = null;
         if ("Header".equals(token.localName.toString()))
            retval = SOAP_HEADER_FACTORY;
         else if ("Body".equals(token.localName.toString()))
            retval = SOAP_BODY_FACTORY;
         else
            retval = ELEMENT_FACTORY;
         return retval;
      }
   }

   /**
    * Every element below Header, at any depth, becomes a SOAPHeaderElement, since this factory
    * returns itself for children.
    */
   protected static class SOAPHeaderFactory implements SubFactory
   {

      public SOAPElement getElementForToken(Document root, Token token) throws TokenException
      {
         return new SOAPHeaderElement(root, token);
      }

      public SubFactory getFactoryForToken(Token token) throws TokenException
      {
         return this;
      }
   }

   /**
    * A Fault child of Body gets the fault factory for its children; any other child gets the body
    * element factory.
    */
   protected static class SOAPBodyFactory implements SubFactory
   {

      public SOAPElement getElementForToken(Document root, Token token) throws TokenException
      {
         SOAPElement retval = null;
         if ("Fault".equals(token.localName.toString()))
         {
            retval = new SOAPFault(root, token);
         }
         else
         {
            retval = new SOAPBodyElement(root, token);
         }
         return retval;
      }

      public SubFactory getFactoryForToken(Token token) throws TokenException
      {
         SubFactory retval = null;
         if ("Fault".equals(token.localName.toString()))
            retval = SOAP_FAULT_FACTORY;
         else
            retval = SOAP_BODY_ELEMENT_FACTORY;
         return retval;
      }
   }

   protected static class SOAPBodyElementFactory implements SubFactory
   {

      public SOAPElement getElementForToken(Document root, Token token) throws TokenException
      {
         return new SOAPBodyElement(root, token);
      }

      public SubFactory getFactoryForToken(Token token) throws TokenException
      {
         return this;
      }
   }

   /**
    * Matches Detail ignoring case, so "detail" and "DETAIL" also become Detail nodes; other fault
    * children become SOAPFaultElements with plain elements below them.
    */
   protected static class SOAPFaultFactory implements SubFactory
   {

      public SOAPElement getElementForToken(Document root, Token token) throws TokenException
      {
         SOAPElement retval = null;
         if ("Detail".equalsIgnoreCase(token.localName.toString()))
           retval = new Detail(root, token);
         else
            retval = new SOAPFaultElement(root, token);
         return retval;
      }

      public SubFactory getFactoryForToken(Token token) throws TokenException
      {
         SubFactory retval = null;
         if ("Detail".equalsIgnoreCase(token.localName.toString()))
            retval = SOAP_FAULT_DETAIL_FACTORY;
         else
            retval = ELEMENT_FACTORY;
         return retval;
      }
   }
   
   /**
    * Direct children of a fault detail become DetailEntry nodes; anything deeper is built as plain
    * ElementNodes.
    */
   protected static class FaultDetailFactory implements SubFactory
   {

      public SOAPElement getElementForToken(Document root, Token token) throws TokenException
      {
         return new DetailEntry(root, token);
      }

      public SubFactory getFactoryForToken(Token token) throws TokenException
      {
         return ELEMENT_FACTORY;
      }
   }
   
   /**
    * Returns itself, so once chosen it builds every descendant as a generic SOAPElement.
    */
   protected static class SOAPElementFactory implements SubFactory
   {

      public SOAPElement getElementForToken(Document root, Token token) throws TokenException
      {
         return new SOAPElement(root, token);
      }

      public SubFactory getFactoryForToken(Token token) throws TokenException
      {
         return this;
      }
   }
   
   /**
    * Returns itself, so a subtree that reaches this factory stays plain XML to its leaves.
    */
   protected static class ElementFactory implements SubFactory
   {
      public ElementNode getElementForToken(Document root, Token token) throws TokenException
      {
         return new ElementNode(root, token);
      }
      public SubFactory getFactoryForToken(Token token) throws TokenException
      {
         return this;
      }
   }
}
