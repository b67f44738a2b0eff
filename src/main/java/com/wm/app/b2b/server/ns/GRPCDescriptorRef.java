package com.wm.app.b2b.server.ns;

import com.wm.lang.grpc.GRPCService;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;

import java.util.ArrayList;

/**
 * Utility methods for NSGRPCDescriptor references
 */
 public class GRPCDescriptorRef {

	    /**
	     * Joins a gRPC service name and a method name into one reference path, so "Greeter" and
	     * "sayHello" give "Greeter::sayHello".
	     */
	    public static final String PATH_SEPARATOR = "::";

	    /**
	     * Returns the references from the specified gRPC descriptor.
	     */
	    public static NSReference[] getDependencies(NSGRPCDescriptor grpcD)
	    {
	    	GRPCService[] grpcSvcs = grpcD.getServices();
	    	// A descriptor with no services yields the shared empty reference array instead of a
	    	// fresh zero-length one.
	    	if(grpcSvcs==null || grpcSvcs.length==0)
	    			return NSReference.REFERENCE_NONE;
	    			
	        ArrayList<NSReference> services = new ArrayList<>();
	        if (grpcSvcs != null) {
	            for (GRPCService svc : grpcSvcs) {
	                String[] methods = svc.getMethodNames();

	                for (String method : methods) {
	                	NSName methodNSName = svc.getMethodNSService(method);

	                	// The reference path is service::method, which is the form
	                	// changeReferences splits apart again.
	                	NSReference nsr = new NSReference(methodNSName, svc.getServiceName() + PATH_SEPARATOR + method);
	                    services.add(nsr);
	                }
	            }
	        }

	        NSReference[] dependencies = new NSReference[services.size()];
	        services.toArray(dependencies);
	        return dependencies;
	    }

	    /**
	     * Called to change the reference for the given path.
	     *
	     * NOTE: externally, references to the selected methods in the grpc is stored as
	     * service::operation. Internally the reference name is stored directly in service. Hence the need
	     * to convert the path to the GRPC service structure
	     *
	     * @param paths the "path" of the references to be changed. (a service::operation)
	     * @return always true.
	     */
	    static boolean changeReferences(NSGRPCDescriptor grpcD, String paths[], NSName oldName, NSName newName)
	    {
	        // For each path in the set, we need to find it in the tree
	        boolean success = true;

	        // Null paths and paths without the separator are skipped silently, and so are unknown
	        // services; the method still reports success.
	        for (int i = 0; i < paths.length; i++)
	        {
	            if (paths[i]==null)
	                continue;
	            // Parse the path and find the related node
	            // NSReference creates path as "::"
	            int dividerIndex = paths[i].indexOf(PATH_SEPARATOR);
	            if (dividerIndex<0)
	                continue;
	            String service = paths[i].substring(0, dividerIndex);
	            // Everything after the first separator is taken as the method name, so "A::b::c"
	            // gives service "A" and method "b::c".
	            String method = paths[i].substring(dividerIndex + PATH_SEPARATOR.length());
	            if(service == null || method == null)
	            	continue;
	            GRPCService grpcService = grpcD.getService(service);
	            if(grpcService  == null)
	            	continue;
	            // Only newName is used: the method is repointed whether or not it currently refers
	            // to oldName.
	            grpcService.setMethodNSService(method, newName);
	        }

	        return success;
	    }
	}
