/*
 * Runs a configured outbound callback service when the rampart module is engaged on an Axis2
 * message context, and offers the same invocation to other callers for a transport phase or a
 * JAX-RPC context. The context is tagged with a CallbackPhase and put into a new pipeline under
 * the handler template's message-context key. The service runs under a fresh InvokeState that
 * copies user, session and protocol info from the current one. A finally block puts the saved
 * state back on the server thread, and exceptions from the call are logged, not thrown.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jaxrpc.HandlerTemplate;
import com.wm.app.b2b.server.jaxrpc.SOAPMessageContext;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSOperation;
import com.wm.util.JournalLogger;
import com.wm.util.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

public class OutboundCallbackServiceHandler extends AbstractHandler {
	
	@Override
	public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		// Without rampart the handler does nothing and the message continues unchanged.
		if (msgContext.isEngaged("rampart")) {
			NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
			// A null or empty callback service name on the descriptor means no callback is
			// configured.
			if (wsd != null && wsd.getOutboundCallbackServiceName() != null
					&& !"".equals(wsd.getOutboundCallbackServiceName())) {
				// Passing false selects the PRESECURITY phase label.
				invokeCallbackService(wsd.getOutboundCallbackServiceName(), msgContext, false);
			}
		}
		return InvocationResponse.CONTINUE;
	}

	/**
	 * A null service name makes this a no-op. For an Axis2 context, web service invocation
	 * properties are also filled in before the call, while for a JAX-RPC context only the phase
	 * property is set.
	 */
	public static void invokeCallbackService(String svcName, Object msgContext, boolean isTransportPhase) {
		if (svcName != null) {
			String callbackPhase = "PRESECURITY";
			if (isTransportPhase) {
				callbackPhase = "TRANSPORT";
			}

			if (msgContext instanceof MessageContext) {
				((MessageContext) msgContext).setProperty("CallbackPhase", callbackPhase);
				// Runs before the invoke so the callback service finds the WSD, binder and
				// operation properties in the context.
				initializeContext((MessageContext) msgContext);
				
			} else if (msgContext instanceof com.wm.app.b2b.server.jaxrpc.MessageContext) {
				((SOAPMessageContext) msgContext).setProperty("CallbackPhase", callbackPhase);
			}
			// The pipeline handed to the callback holds only the message context.
			IData data = IDataFactory.create();
			IDataCursor dataCursor = data.getCursor();
			IDataUtil.put(dataCursor, HandlerTemplate.MESSAGECONTEXT, msgContext);
			dataCursor.destroy();

			// To handle outbound callback service invocation, create a new invoke state.
			InvokeState savedState = InvokeState.getCurrentState();
			// The caller must be running on a ServerThread, or this cast throws
			// ClassCastException.
			ServerThread svr_thread = (ServerThread) Thread.currentThread();

			// The new state is installed before the call so the callback cannot alter the caller's
			// invoke state; it has retry disabled and MTOM cached-file cleanup turned off.
			InvokeState newState = new InvokeState();
			svr_thread.setInvokeState(newState);
			newState.setDisableRetry(true);
			// savedState is dereferenced here, so a current invoke state must exist.
			newState.setUser(savedState.getUser());
			newState.setSession(savedState.getSession());
			newState.setProtocolInfoIf(savedState.getProtocolInfoIf());
			newState.setCleanUpMTOMCachedFiles(false);

			/*
			 * If OBCS does not require ACL then disable ACL check while invoking
			 * outbound callback service.
			 */
			NSName callbackService = NSName.create(svcName);
			BaseService service = Namespace.getService(callbackService);
			// If the service is not found in the namespace, the ACL check stays on; otherwise the
			// service's checkAclsInternally setting decides.
			boolean isACLCheckRequired = true;
			if (service != null) {
				isACLCheckRequired = service.checkAclsInternally();
			}

			if (!isACLCheckRequired) {
				newState.setCheckAccess(false);
			}

			// The finally block restores the caller's state whether the call returns or throws.
			try {
				if (callbackService != null)
					Service.doInvoke(callbackService, null, data);
			} catch (Exception e) {
				// catch and log all our exceptions
				JournalLogger.logError(9998, 88, e.getMessage());
			} finally {
				// restore the saved invoke state
				svr_thread.setInvokeState(savedState);
			}
		}
	}

	/**
	 * Feeds the WSD, binder, operation and RPC method name already stored on the Axis2 context
	 * into the web service invocation properties.
	 */
	private static void initializeContext(MessageContext msgContext) {
		NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
		WSBinder binder = (WSBinder) msgContext.getProperty("$IS.BINDER");
		WSOperation operation = (WSOperation) msgContext.getProperty("$IS.OPERATION");
		boolean inBound = false;
		// IN_FLOW and IN_FAULT_FLOW count as inbound, and any other flow, such as OUT_FLOW, leaves
		// inBound false.
		switch (msgContext.getFLOW()) {
		case MessageContext.IN_FLOW:
		case MessageContext.IN_FAULT_FLOW:
			inBound = true;
			break;
		}

		String soapActionFromBinderOperation = null;
		if (operation != null) {
			// binder is assumed non-null whenever an operation is present.
			soapActionFromBinderOperation = binder.findSOAPAction(operation.getOperationName());
		}
		try {
			AbstractContextServices contextService = AbstractContextServices
					.getContextService(MessageContextType.AXIS2_MESSAGE_CONTEXT);

			contextService.populateWebServiceInvocationPropertiesInContext(msgContext, inBound,
					soapActionFromBinderOperation, wsd, binder, operation,
					(QName) msgContext.getProperty("$IS.RPC.METHOD.NAME"));
			// Creates an empty servicePipeline only if none is set, so an existing one is kept.
			if (contextService.getProperty(msgContext, "servicePipeline") == null) {
				contextService.setProperty(msgContext, "servicePipeline", IDataFactory.create());
			}
		} catch (ServiceException se) {
			// A failure here is logged, and the callback service is still invoked afterwards.
			JournalLogger.logError(9998, 88, se.getMessage());
		}
	}
}
