/*
 * Static helpers for the flow debugger. They read breakpoints and call stacks from pipeline
 * Values, build breakpoint records that carry a path to a flow element, and sort flow elements by
 * flow type. canStepInto uses these type checks to decide whether the debugger may enter an
 * element. For invokes it relies on isInvokingFlow, which requires browse, read and execute ACLs
 * on the target and checks that it resolves to a flow service with nodes, a package, and a package
 * other than WmRoot.
 */
package com.wm.app.b2b.server.debugger;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class BreakPointHelper {

	/**
	 * Returns an empty list, never null, when "$breakpoints" is absent.
	 */
	public static final List<BreakPoint> getBreakPoints(Values in) {
		List<BreakPoint> bps = new ArrayList<BreakPoint>();
		Values breakPointsValues = in.getValues("$breakpoints");
		if(breakPointsValues != null)
			bps = BreakPoint.getBreakPoints(breakPointsValues);
		return bps;
	}

	public static final IData getIDataFromBreakPoints(List<BreakPoint> bps) {
		return BreakPoint.getIData(bps);
	}
	
	/**
	 * Returns an empty list when "$callStack" is absent, in the same way as getBreakPoints.
	 */
	public static final List<BreakPointIData> getCallStack(Values in) {
		List<BreakPointIData> bps = new ArrayList<BreakPointIData>();
		Values breakPointsValues = in.getValues("$callStack");
		if(breakPointsValues != null)
			bps = BreakPointIData.getBreakPointsIData(breakPointsValues);
		return bps;
	}
	
	/**
	 * Returns null for any element that is not a FlowInvoke.
	 */
	public static String getInvokeServiceName(FlowElement element) {
		String serviceName = null;
		if(element instanceof FlowInvoke){
			FlowInvoke invoke = (FlowInvoke) element;
			serviceName = invoke.getService().getFullName();
		}
		return serviceName;
	}
	
	public static String createFlowPath(FlowElement element) {
		FlowPathInfo flowPathInfo = FlowPathInfo.current();
		String path = flowPathInfo.createPath(element);
		if(path.contains("-1")) {  // unresolved index in the path: rebuild it from the node looked up in the flow root
			// If the root is not a FlowRoot, the path containing "-1" is returned unchanged.
			FlowElement rootElement = element.getFlowRoot();
			if (rootElement instanceof FlowRoot) {
				FlowRoot flowRoot = (FlowRoot)rootElement;
				FlowElement feDash = flowRoot.getNode(element.getPath());
				path = flowPathInfo.createPath(feDash);
			}
		}
		return path;
	}
	
	public static BreakPoint createBreakPoint(BreakPointClientData clientData, FlowElement element) {
		String serviceName = element.getNSName();
		String path = createFlowPath(element);
		// The breakpoint's map flag is set only when the element is a plain MAP step.
		return new BreakPoint(clientData.getHostName(), clientData.getPort(), serviceName, path, isFlowSingleMap(element));
	}
	
	/**
	 * A null paths returns the map element itself. A String is looked up as a node path in the
	 * flow root. A String array looks up its first entry, and its second entry selects an output
	 * node when the first resolves to a FlowMapInvoke.
	 */
	public static FlowElement getElementUnderMap(FlowElement mapElement, Object paths) {
		FlowElement returnElement = null;
		if(paths == null)
			returnElement = mapElement;
		else if(paths instanceof String)
			returnElement = ((FlowRoot) mapElement.getFlowRoot()).getNode((String)paths);
		else {
			String[] node = (String [])paths;
			returnElement = ((FlowRoot) mapElement.getFlowRoot()).getNode(node[0]);
			if(node.length > 1 && returnElement instanceof FlowMapInvoke) {
				returnElement = ((FlowMapInvoke) returnElement).getOutputNode(node[1]);
			}
		}
		return returnElement;
	}
	
	public static boolean canStepInto(FlowElement element, BreakPointSession bpSession) {
		// When the top call-stack frame is a map, MAP steps are not entered and other elements
		// follow the general rule.
		BreakPoint bpStack = bpSession.getCallStack().peek();
		if(bpStack.isMap()) return !isFlowSingleMap(element) && canStepInto(element); 
		else return canStepInto(element);
	}
	
	/**
	 * Always false inside ILive. For-each steps count only when their first child has children, so
	 * a MAPFOREACH whose single child has zero nodes gives false.
	 */
	public static boolean canStepInto(FlowElement element) {
		if(Server.inILive()) return false;
		if(isInvokingFlow(element) || (isFlowSingleMap(element) && element.getNodeCount()>0)) return true;
		if(isForEach(element)) return element.getNodeCount() > 0 ? element.getNodeAt(0).getNodeCount() > 0 : false;
		return false;
	}
	
	public static boolean isFlowMapElement(FlowElement flowElement) {
		if(flowElement == null) return false;
		String type = flowElement.getFlowType();
        // These are the map sub-step types; a plain "MAP" is matched by isFlowSingleMap.
        boolean isFlowMapElement = ("MAPCOPY".equals(type) || "MAPDELETE".equals(type) || "MAPSET".equals(type) || "MAPINVOKE".equals(type) || "MAPFOREACH".equals(type));
        return isFlowMapElement;
    }
	
	 public static boolean isFlowMapInvoke(FlowElement flowElement) {
		 if(flowElement == null) return false;
		 return "MAPINVOKE".equals(flowElement.getFlowType());
	 }
	 
	 public static boolean isFlowMapFamily(FlowElement flowElement) {
		 if(flowElement == null) return false;
		 // Covers a plain MAP step as well as its sub-step types.
		 boolean isFlowMapFamily = isFlowMapInvoke(flowElement) || isFlowMapElement(flowElement) || isFlowSingleMap(flowElement);
		 return isFlowMapFamily;
	 }
	 
	 // true when the element itself is a MAP step
	 public static boolean isFlowSingleMap(FlowElement flowElement) {
		if(flowElement == null) return false;
		String type = flowElement.getFlowType();
		boolean isFlowSingleMap = "MAP".equals(type);
		return isFlowSingleMap;
	}
	 public static boolean isForEach(FlowElement flowElement){
		 if(flowElement == null) return false;
		 String type = flowElement.getFlowType();
		 return "MAPFOREACH".equals(type);
	 }
	 
	 public static boolean isInvokingFlow(FlowElement flowElement) {
		 // Both INVOKE and MAPINVOKE elements are cast to FlowInvoke below.
		 boolean isFlowInvoke = flowElement != null && 
				 	("INVOKE".equals(flowElement.getFlowType()) 
				 			|| "MAPINVOKE".equals(flowElement.getFlowType())); 
		 boolean result = false;
		 if(isFlowInvoke){
			 FlowInvoke invoke = (FlowInvoke) flowElement;
			String serviceName = invoke.getService().getFullName();
			// check if the user can see and execute the service
			boolean isListable =  ACLManager.browseAcl(serviceName);
			boolean isReadable = ACLManager.readAcl(serviceName);
			boolean isExecutable = ACLManager.executeAcl(serviceName);
			// Lacking any one of the three ACLs blocks stepping in.
			if(!isListable || !isReadable || !isExecutable) {
				return false;
			}
			NSName ns = NSName.create(serviceName);
			if(ns != null) {
				// Get the service.
		        NSNode nsNode = Namespace.current().getNode(ns);
		        // An unresolved name or a non-flow service leaves the result false.
		        if(nsNode instanceof NSService) {
			        NSService nsService = (NSService)nsNode;
					if(nsService != null && nsService.getServiceType().isFlowService()) {
						if(((FlowSvcImpl)nsService).getFlowRoot().getNodes() == null) { // this check is needed to avoid npe in getNodeAt of flowelement
							return false;
						}
						
						if(nsService.getPackage() == null) {
							return false;
						}

						// Flow services in WmRoot, matched case-insensitively, are never entered.
						if("WmRoot".equalsIgnoreCase(nsService.getPackage().getName()))
							result = false;
						else
							result = true;
					}
		        }
			}
		 }
		 return result;
	 }

}
