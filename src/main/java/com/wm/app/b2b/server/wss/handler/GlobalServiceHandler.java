package com.wm.app.b2b.server.wss.handler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.HandlerChain;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.rm.ISReliableMessagingHelper;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.RolePlayer;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * Runs the JAX-RPC handler chain of a web service descriptor for a message,
 * unless the message belongs to a reliable messaging operation.
 */
public class GlobalServiceHandler extends AbstractHandler {

  @Override
  public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
    // Messages of a reliable messaging operation skip the handler chain entirely and go straight
    // on through the flow.
    if (ISReliableMessagingHelper.isReliableMessagingOpertaion(msgContext)) {
      return InvocationResponse.CONTINUE;
    }
    try {
      executeHandlers(msgContext);
      return InvocationResponse.CONTINUE;
    } catch (AxisFault af) {
      // On the server side the fault is also stored as "applicationFault" with fault type 1 before
      // being rethrown. On the client side it is only rethrown.
      if (msgContext.isServerSide()) {
        af.setFaultType(1);
        msgContext.setProperty("applicationFault", af);
      }
      throw af;
    }
  }

  /*
   * Calls handleRequest, handleResponse or handleFault on the message's handler chain,
   * depending on the flow and on whether this is the provider or the requestor side.
   * A failure of the handlers is turned into a fault that is added to the message and thrown.
   */
  public static void executeHandlers(MessageContext msgContext) throws AxisFault {
    // Does nothing unless the ServiceHandlerModule is engaged for this message.
    if (!msgContext.isEngaged(GlobalServiceHandlerModule.moduleName)) {
      return;
    }
    WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(msgContext);
    NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(property);
    WSBinder binder = WSStackUtils.getWSBinder(property);
    WSOperation operation = WSStackUtils.getWSOperation(property);

    // Without a descriptor, binder and operation there is no chain to run, so the message passes
    // through untouched.
    if (wsd == null || binder == null || operation == null) {
      return;
    }

    int flowType = msgContext.getFLOW();

    initializeContext(msgContext);

    // Invoking handlers via a local HandlerChain instance.  Note there
    // is a instance per MessageContext.
    HandlerChain handlerChain = null;
    // The descriptor's direction decides the side: inbound means provider, otherwise requestor.
    boolean isProvider = wsd.isInbound();

    // The HandlerChain instance is stored away in the axis2 message context.
    handlerChain = (HandlerChain)msgContext.getProperty("$IS.Handler.Chain");

    SOAPEnvelope envelope = msgContext.getEnvelope();

    // we need an instance per context
    // because we define and set state (handlers and fault info)
    // and it will be a bug if shared.
    if (handlerChain == null) {
      // A provider creates its chain only on the IN flow. An OUT flow without a stored chain means
      // no request was handled, so there is nothing to do.
      if (isProvider && (flowType == MessageContext.OUT_FLOW || flowType == MessageContext.OUT_FAULT_FLOW)) {
        return;
      }

      // The requestor starts its chain on the OUT flow, unless an
      // asynchronous response is being handled.
      boolean handlingAsynchronousResponse = ISAddressingHelper
          .isHandlingAsynchronousResponse(msgContext);
      // The requestor's chain normally starts on the OUT flow. An IN flow without a chain is
      // ignored unless it carries an asynchronous response.
      if (!isProvider && !handlingAsynchronousResponse) {
        if (flowType == MessageContext.IN_FLOW || flowType == MessageContext.IN_FAULT_FLOW) {
          return;
        }
      }
      // The chain is stored in the message context so the later flow of the same exchange reuses
      // this instance and its state.
      handlerChain = new HandlerChain(wsd, handlingAsynchronousResponse);
      try {
        AbstractContextServices
            .getContextService(MessageContextType.AXIS2_MESSAGE_CONTEXT).setProperty(msgContext,
                "$IS.Handler.Chain", handlerChain);
      } catch (ServiceException se) {
        if (wsd.isInbound()) {
          throw new AxisFault(envelope.getVersion().getReceiverFaultCode(), se
              .getLocalizedMessage(), se);
        } else {
          throw new AxisFault(envelope.getVersion().getSenderFaultCode(), se
              .getLocalizedMessage(), se);
        }
      }
    }

    // An empty chain has no handlers to call, so neither header marking nor fault conversion
    // happens.
    if (handlerChain.size() == 0)
      return;

    boolean success = true;
    boolean isException = false;
    boolean isHandlingRequest = false;

    try {
      switch (flowType) {
        case MessageContext.IN_FLOW:
        case MessageContext.IN_FAULT_FLOW:
          if (isProvider) { // Handlers handling a request
            isHandlingRequest = true;
            success = handlerChain.handleRequest(msgContext);
          } else { // Handlers (on client side) handling a response/fault
            // Client side: a SOAP fault reply goes to handleFault. A JAX-RPC exception skips the
            // handlers completely and leaves success true.
            if (handlerChain.isSoapFault()) {
              success = handlerChain.handleFault(msgContext);
            } else {
              if (handlerChain.isJAXRPCException()) {
                break;
              }
              success = handlerChain.handleResponse(msgContext);
            }
          }
          break;
        case MessageContext.OUT_FLOW:
        case MessageContext.OUT_FAULT_FLOW:
          // Provider side: a fault reply goes to handleFault. A JAX-RPC exception skips the
          // handlers and leaves success true.
          if (isProvider) { // Handlers (on server side) handling response/fault
            if (handlerChain.isSoapFault()) {
              success = handlerChain.handleFault(msgContext);
            } else {
              if (handlerChain.isJAXRPCException()) {
                break;
              }
              success = handlerChain.handleResponse(msgContext);
            }
          } else { // Handlers handling a request
            isHandlingRequest = true;
            success = handlerChain.handleRequest(msgContext);
          }
          break;
      }
    } catch (Exception e) {
      // A handler exception becomes a fault in the message envelope. The provider reports a
      // receiver fault and the requestor reports a sender fault.
      isException = true;
      success = false;
      String errorCode = null;
      if (isProvider) {
        errorCode = SOAPExceptionBundle.FAULT_STRING_SERVICE_HANDLER_FAILURE;
      } else {
        errorCode = SOAPExceptionBundle.FAULT_STRING_HANDLER_FAILURE;
      }
      ServiceException se = new ServiceException(SOAPExceptionBundle.class, errorCode, "", e, null);
      QName faultCode = null;
      if (isProvider) {
        faultCode = envelope.getVersion().getReceiverFaultCode();
      } else {
        faultCode = envelope.getVersion().getSenderFaultCode();
      }
      AxisFault af = new AxisFault(faultCode, se.getLocalizedMessage(), e);

      msgContext.setEnvelope(WSStackUtils.addFaultToMessage(envelope, af, msgContext));
    }
    // Update headers that the engine thought were unprocessed after processing of the message
    // is complete...the onus is on the handlers to add or remove headers as required
    if (success
        && (flowType == MessageContext.IN_FLOW || flowType == MessageContext.IN_FAULT_FLOW)) {
      // Headers are marked only on a successful IN flow, so the engine does not reject the headers
      // the handlers understood.
      markUnderstoodHeadersAsProcessed(msgContext, handlerChain);
    }
    // if something went wrong, we will use the fault of the message if possible
    if (!isException
        && (success || (isProvider && (!isProvider || !isHandlingRequest)))) {
      return;
    }
    // The thrown fault reuses the SOAP fault in the body, including one just added by the catch
    // block. If the body has none, an empty fault is thrown.
    SOAPFault fault = msgContext.getEnvelope().getBody().getFault();
    AxisFault af = null;
    if (fault != null) {
      af = new AxisFault(fault);
    } else {
      af = new AxisFault(new QName(""), "", null);
    }
    throw af;
  }

  // Populates the message context with the web service invocation properties.
  private static void initializeContext(MessageContext msgContext) throws AxisFault {

    WSStackUtils.PropertyAccessor property = new WSStackUtils.PropertyAccessor(msgContext);
    NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(property);
    WSBinder binder = WSStackUtils.getWSBinder(property);
    WSOperation operation = WSStackUtils.getWSOperation(property);

    boolean inBound = false;
    // The IN and IN_FAULT flows count as inbound. Every other flow counts as outbound.
    switch (msgContext.getFLOW()) {
      case MessageContext.IN_FLOW:
      case MessageContext.IN_FAULT_FLOW:
        inBound = true;
        break;
      default:
    }

    // Get the soapAction value for the operation from the binder.
    String soapActionFromBinderOperation = binder.findSOAPAction(operation.getOperationName());

    try {
      AbstractContextServices contextService = AbstractContextServices
          .getContextService(MessageContextType.AXIS2_MESSAGE_CONTEXT);
      contextService.populateWebServiceInvocationPropertiesInContext(msgContext, inBound,
          soapActionFromBinderOperation, wsd, binder, operation,
          (com.wm.util.QName)msgContext.getProperty("$IS.RPC.METHOD.NAME"));
      // Make sure a service pipeline is present in the context.
      if (contextService.getProperty(msgContext, "servicePipeline") == null) {
        contextService.setProperty(msgContext, "servicePipeline", IDataFactory.create());
      }
    } catch (ServiceException se) {
      // Failures are raised as a receiver fault for a provider descriptor and as a sender fault
      // otherwise.
      if (wsd.isInbound()) {
        throw new AxisFault(msgContext.getEnvelope().getVersion().getReceiverFaultCode(), se
            .getLocalizedMessage(), se);
      } else {
        throw new AxisFault(msgContext.getEnvelope().getVersion().getSenderFaultCode(), se
            .getLocalizedMessage(), se);
      }

    }
  }

  /*
   * Sets all headers that are understood by the handler chain as "processed".
   */
  private static void markUnderstoodHeadersAsProcessed(MessageContext msgContext,
      HandlerChain handlerChain) throws AxisFault {
    SOAPHeader header = msgContext.getEnvelope().getHeader();
    if (header == null)
      return;
    // These are the headers targeted at the configured role player, for example the
    // ISHandlerRolePlayer below.
    Iterator<?> headerElements = header.getHeadersToProcess((RolePlayer)msgContext
        .getConfigurationContext().getAxisConfiguration().getParameterValue("rolePlayer"));
    Set<QName> handledHeaders = handlerChain.getHeaderQNames();
    if (handledHeaders == null || handledHeaders.isEmpty())
      return;
    while (headerElements.hasNext()) {
      SOAPHeaderBlock headerBlock = (SOAPHeaderBlock)headerElements.next();
      // Only namespaced headers can match the QNames of the handler chain, so a header without a
      // namespace is never marked.
      if (headerBlock.getNamespace() == null)
        continue;
      QName headerQName = new QName(headerBlock.getNamespace().getNamespaceURI(), headerBlock
          .getLocalName());
      if (handledHeaders.contains(headerQName))
        headerBlock.setProcessed();
    }
  }

  /*
   * Role player that acts in the SOAP role from WSStackUtils.getSOAPRole() and
   * as the ultimate destination.
   */
  public static class ISHandlerRolePlayer implements RolePlayer {

    /**
     * The role list always holds exactly one entry, the role from WSStackUtils.getSOAPRole().
     */
    public List<String> getRoles() {
      return Arrays.asList(WSStackUtils.getSOAPRole());
    }

    public boolean isUltimateDestination() {
      return true;
    }
  }

}
