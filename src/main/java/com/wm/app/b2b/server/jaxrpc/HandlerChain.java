/*
 * Runs an ordered list of registered SOAP message handlers over a message context. handleRequest
 * walks forward from the first handler, and handleResponse and handleFault then walk backward from
 * the last handler reached. The shared index field carries that position between the calls, and
 * the _soapFault and _JAXRPCException flags set during the request pass decide which backward pass
 * actually invokes handlers. Handlers may be javax.xml.rpc Handler or IHandler objects and are
 * dispatched by type. When a handler returns false or throws, a fault naming the handler service
 * or the exception is written into the context's SOAP message through addFaultToMessage.
 */
package com.wm.app.b2b.server.jaxrpc;

import com.talrero.fabric.agent.handler.jaxrpc.JAXRPCFabricHandler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.handler.AbstractContextServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.OutboundCallbackServiceHandler;
import com.wm.lang.jaxrpc.IHandler;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHandler;
import com.wm.soap.handler.HandlerType;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.soap.SOAPFaultException;

import org.apache.axis2.context.OperationContext;

public class HandlerChain {

	/**
	 * Position in _handlers. After handleRequest it is one past the last handler invoked, so the
	 * backward passes start with that handler; after a full successful request pass it equals the
	 * handler count.
	 */
	private int index;
	/**
	 * Holds Handler or IHandler objects; null descriptor entries and names the registry cannot
	 * resolve never reach this list.
	 */
	private List<Object> _handlers;
	private boolean _soapFault;
	private boolean _JAXRPCException;
	private boolean _isInbound;
	/**
	 * Holds the most recent handler's handleRequest result, or false after an exception in the
	 * request pass.
	 */
	private boolean _handleRequestSuccessful ; // assume it's true unless it's false

	/**
	 * Selects which service name getHandlerSvcName reads from a HandlerTemplate.
	 */
	private static enum handlerSvc { handleRequest , handleResponse, handleFault };
	
	public boolean isSoapFault() {
		return _soapFault;
	}

	public boolean isJAXRPCException() {
		return _JAXRPCException;
	}
	
	public boolean isHandleRequestSuccessful() {
		return _handleRequestSuccessful;
	}
	
	public HandlerChain(NSWSDescriptor wsd) {
		this(wsd, false);
	}

	/**
	 * Builds the chain from the descriptor's handler list in order, resolving each name in the
	 * current JAXHandlerRegistry for the descriptor's direction.
	 */
	public HandlerChain(NSWSDescriptor wsd, boolean isHandlingAsynchronousResponse) {
		index = 0;
		_soapFault = false;
		_JAXRPCException = false;
		_handleRequestSuccessful = true;
		_handlers = new ArrayList<Object>();

		_isInbound = wsd.isInbound() ;		

		WSHandler[] handlers = wsd.getHandlers();
		if (handlers != null) {
			JAXHandlerRegistry registery = JAXHandlerRegistry.current();
			for(int i = 0; i < handlers.length; i++) {
				if (handlers[i] == null) {
					continue;
				}
				String handlerName = handlers[i].getName();
				Object registered = registery.find(handlerName, _isInbound);

				// Null handler
				if (registered == null) {
					continue;
				}

				// In compatibility mode every registered object is kept; otherwise only IHandler
				// instances are kept, so a plain Handler is dropped.
				if (wsd.isCompatibilityModeEnabled()) {
					_handlers.add(registered);
				} else {					
					// Exclude service handlers if they aren't compatible
					if (registered instanceof IHandler) {
						_handlers.add(registered);
				}
			}
			}
			// Example: with three handlers the index becomes 3, so handleResponse invokes handlers
			// 2, 1 and 0 without any request pass.
			if (isHandlingAsynchronousResponse) {
				// If it is responding to an asynchronous handlers it needs
				// to process only response messages, so move the index to
				// indicate that no request was processed.
				index = _handlers.size();
			}
		}
	}

	/**
	 * Creates an empty chain whose only setting is the direction used when faults are added to
	 * messages.
	 */
	public HandlerChain(boolean isInbound){
		index = 0;
		_soapFault = false;
		_JAXRPCException = false;		
		_handleRequestSuccessful = true;
		_handlers = new ArrayList<Object>();
		_isInbound = isInbound;
	}

	/**
	 * Calls each handler's handleRequest in order and stops at the first one that returns false.
	 * It returns the last result, so an empty chain returns true.
	 */
	public boolean handleRequest(Object context)  {

		NSWSDescriptor wsd = null;
		if (context instanceof SOAPMessageContext) {
			wsd = ((SOAPMessageContext) context).getWebServiceDescriptor();
		}
		try {
			index = 0;
			while (index < _handlers.size()) {
				Object handler = _handlers.get(index);
				if (handler instanceof Handler) {
					if (handler instanceof JAXRPCFabricHandler && wsd != null) {
	                    // The callback service runs before the fabric handler's own handleRequest,
	                    // and only for outbound descriptors with a non-empty callback service
	                    // name.
	                    if (wsd.getOutboundCallbackServiceName() != null && !"".equals(wsd.getOutboundCallbackServiceName()) && !wsd.isInbound()) {
	                        // outbound only
	                        OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(), (MessageContext)context, false);
	                    }
	                }
					_handleRequestSuccessful = ((Handler) _handlers.get(index)).handleRequest((MessageContext) context);
				} else if (handler instanceof IHandler) {
					_handleRequestSuccessful = ((IHandler) _handlers.get(index)).handleRequest(context);
				}

				if (_handleRequestSuccessful) {
					index++;
					continue;
				} else {
					
					String svcName = getHandlerSvcName ( handler , handlerSvc.handleRequest );		
					if(context instanceof MessageContext){
						// Add the fault response message to the message context
						addFaultToMessage(context, ((SOAPMessageContext)context).getResponseMessage(), svcName);
					} else if(context instanceof org.apache.axis2.context.MessageContext) {
						addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), svcName);
					}
					// Moving past the failing handler lets the later backward pass start with it.
					// Example: with three handlers and the second one failing, index ends at 2, so
					// handleResponse invokes handlers 1 and 0.
					index++;
					break;
				}
			}
			return _handleRequestSuccessful;
		} catch (JAXRPCException jre) {
			Server.logError(jre);
			if(context instanceof MessageContext){
				// Add the fault response message to the message context
				addFaultToMessage(context, ((SOAPMessageContext)context).getResponseMessage(), jre.getMessage());
			} else if(context instanceof org.apache.axis2.context.MessageContext){
				// Add the fault response message to the message context
				addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), jre.getMessage());
				Throwable cause = jre.getLinkedCause();
				if (cause != null) {
					OperationContext oc = ((org.apache.axis2.context.MessageContext)context).getOperationContext();
					if (oc != null) {
						oc.setProperty("$IS.ORIGINAL.EXCEPTION", cause);
					}				
				}
			}
			// An exception from a fabric handler is classed as a SOAP fault, which lets
			// handleFault run its backward pass. Any other handler's exception sets
			// _JAXRPCException instead, which makes both backward passes skip every handler.
			_handleRequestSuccessful = false;
			
			if(_handlers.get(index) instanceof JAXRPCFabricHandler) {			
			    _JAXRPCException = false;
			    _soapFault = true ;
			} else {
			    _JAXRPCException = true;
			    _soapFault = false ;
			}
		} catch (SOAPFaultException sfe) {
			_handleRequestSuccessful = false;
			_soapFault = true;
		}
		// Reached only after an exception, because the normal path returns inside the try; it
		// leaves index one past the handler that threw.
		index++;
		return _handleRequestSuccessful;
	}

	/**
	 * Calls handleResponse on handlers from index-1 down to 0 and returns false at the first
	 * handler that fails, leaving index below that handler. After a full successful pass, index is
	 * reset to 0.
	 */
	public boolean handleResponse(Object context)  {
		boolean success = true;
		
        NSWSDescriptor wsd = null;
        if (context instanceof SOAPMessageContext) {
            wsd = ((SOAPMessageContext) context).getWebServiceDescriptor();
        }

		try {
			if (index > 0) {
				--index;
				while (index >= 0) {
					// Once either flag is set, the loop only decrements, so no handler is invoked
					// and the result stays true.
					if (_JAXRPCException || _soapFault) {
						--index;
						continue;
					}
					Object handler = _handlers.get(index);
					if (handler instanceof Handler) {
                        if (handler instanceof JAXRPCFabricHandler && wsd != null) {
                            // Unlike the request pass, the callback runs here only for inbound
                            // descriptors.
                            if (wsd.getOutboundCallbackServiceName() != null && !wsd.getOutboundCallbackServiceName().isEmpty() && wsd.isInbound()) {
                                // inbound only
                                OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(), (MessageContext)context, false);
                            }
                        }
						success = ((Handler) _handlers.get(index)).handleResponse((MessageContext) context);
					} else if (handler instanceof IHandler) {
						success = ((IHandler) _handlers.get(index)).handleResponse(context);
					}

					if (!success) {
						String svcName = getHandlerSvcName ( handler , handlerSvc.handleResponse );
						if(context instanceof MessageContext) {
							// Add the fault response message to the message context
							addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), svcName);
						} else if(context instanceof org.apache.axis2.context.MessageContext) {
							// Add the fault response message to the message context
							addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), svcName);
						}						
						--index;
						return success;
					}

					--index;
					continue;
				}
			}
			return success;
		} catch (JAXRPCException jre) {
			Server.logError(jre);
			if(context instanceof MessageContext){
				// Add the fault response message to the message context
				addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), jre.getMessage());
			} else if(context instanceof org.apache.axis2.context.MessageContext){
				// Add the fault response message to the message context
				addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), jre.getMessage());
			}
			success = false;
		} catch (SOAPFaultException sfe) {
			Server.logError(sfe);
			if(context instanceof MessageContext){
				// Add the fault response message to the message context
				addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), sfe.getMessage());
			} else if(context instanceof org.apache.axis2.context.MessageContext){
				// Add the fault response message to the message context
				addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), sfe.getMessage());
			}
			success = false;
			// Setting this flag lets a following handleFault call run the fault handlers.
			_soapFault = true;
		}
		if (success) {
			index = 0;
		}

		return success;
	}

	/**
	 * Runs handleFault backward from index-1, but only when a SOAP fault and no JAX-RPC exception
	 * were recorded. It stops at the first handler that returns false and always resets index to 0
	 * at the end.
	 */
	public boolean handleFault(Object context)  {
		boolean success = true;
		
        NSWSDescriptor wsd = null;
        if (context instanceof SOAPMessageContext) {
            wsd = ((SOAPMessageContext) context).getWebServiceDescriptor();
        }

		try {
			if (index > 0) {
				--index;
				while (index >= 0) {
					if (_JAXRPCException || !_soapFault) {
						--index;
						continue;
					}

					Object handler = _handlers.get(index);
					if (handler instanceof Handler) {
                        if (handler instanceof JAXRPCFabricHandler && wsd != null) {
                            if (wsd.getOutboundCallbackServiceName() != null && !"".equals(wsd.getOutboundCallbackServiceName()) && wsd.isInbound()) {
                                // inbound only
                                OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(), (MessageContext)context, false);
                            }
                        }
						success = ((Handler) _handlers.get(index)).handleFault((MessageContext) context);
					} else if (handler instanceof IHandler) {
						success = ((IHandler) _handlers.get(index)).handleFault(context);						
					}

					if (!success) {
						String svcName = getHandlerSvcName ( handler , handlerSvc.handleFault );	
						if(context instanceof MessageContext) {
							// Add the fault response message to the message context
							addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), svcName);
						} else if(context instanceof org.apache.axis2.context.MessageContext) {
							// Add the fault response message to the message context
							addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), svcName);
						}						
						--index;
						break;
					}

					--index;
					continue;
				}
			}
		} catch (JAXRPCException jre) {
			if(context instanceof MessageContext){
				// Add the fault response message to the message context
				addFaultToMessage(context, ((SOAPMessageContext)context).getMessage(), jre.getMessage());
			} else if(context instanceof org.apache.axis2.context.MessageContext){
				// Add the fault response message to the message context
				addFaultToMessage(context, ((org.apache.axis2.context.MessageContext)context).getEnvelope(), jre.getMessage());
			}
			success = false;
		}

		index = 0;

		return success;
	}

	/**
	 * Resolves the SOAP services implementation for the context type and adds the fault to
	 * soapData. Any exception is journaled and swallowed, so fault reporting never throws into a
	 * handler pass.
	 */
	private void addFaultToMessage(Object context, Object soapData, String detailerrormsg) {
		try {
            MessageContextType contextType = AbstractContextServices.detectMessageContext(context);
            AbstractSOAPServices abstractSOAPServices = AbstractSOAPServices.getSOAPServices(contextType);
            abstractSOAPServices.addFaultToMessage(soapData, detailerrormsg, _isInbound);            
		}
		catch ( Exception e ) {
			// This should not happen
			JournalLogger.logError(9998, 88, e.getMessage()) ; // Internal Error!
		}
	}
	
	/**
	 * Returns null for null, SERVICE_HANDLER only for objects that are both IHandler and
	 * HandlerTemplate, and JAXRPC_HANDLER for any other object.
	 */
	public static HandlerType getHandlerType(Object handler) {
		
		HandlerType handlerType = null;
		
		if ( handler == null) {
			return handlerType;
		}		
		if( (handler instanceof IHandler) && (handler instanceof HandlerTemplate)) {
			handlerType = HandlerType.SERVICE_HANDLER;
		}
		else {
			handlerType = HandlerType.JAXRPC_HANDLER;
		}
		return handlerType;
		
	}
	/**
	 * Get the handler Service Name This is used when we have to add the string
	 * identifier for handler service into the exception message.
	 * 
	 * @param handler
	 * @param svcType	 
	 * @return String
	 */
	private String getHandlerSvcName(Object handler, handlerSvc svcType){
		// Stays null for handlers that are not HandlerTemplate service handlers, so the fault then
		// carries a null detail message.
		String svcName = null;
		if ((handler instanceof IHandler) && (handler instanceof HandlerTemplate)) {
			switch (svcType){
				case handleRequest:
					svcName = ((HandlerTemplate)handler).getRequestServiceName();
					break;
				case handleResponse:
					svcName = ((HandlerTemplate)handler).getResponseServiceName();
					break;
				case handleFault:
					svcName = ((HandlerTemplate)handler).getFaultServiceName();
					break;
				default:
					break;
			}
		}
		return svcName;
	}

	public int size() {
		return _handlers.size();
	}

	public Object[] toArray(Object[] a) {
		return _handlers.toArray(a);
	}

	public Set <QName> getHeaderQNames() {
		// Built fresh on each call; because it is a set, a header name declared by more than one
		// handler appears only once.
		Set <QName>_headerQNames = new HashSet<QName>() ;
		for (Object handler : _handlers) {
			QName[] hdrs = null;
			if (handler instanceof Handler) {
				hdrs = ((Handler)handler).getHeaders();
			} 
			else if (handler instanceof IHandler) {
				hdrs = ((IHandler)handler).getHeaders();
			}
			if ( hdrs != null && hdrs.length > 0) {
				_headerQNames.addAll(Arrays.asList(hdrs));
			}
		}
		return _headerQNames;
	}
}
