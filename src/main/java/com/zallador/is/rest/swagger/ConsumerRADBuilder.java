/*
 * Creates or updates the REST consumer descriptor node in the server namespace from the parsed
 * Swagger document. generateRAD seeds and creates a new descriptor and saves it through the
 * makeNode service. refreshSelf first copies the existing node to backupFolder, then updates it in
 * place and saves it through putNode. Both fill the descriptor in the same order (common info,
 * definitions, security, tags, operations, generated doctype and service names), then add
 * LOCK_REQUIRED and the raw Swagger text to its IData form. setOperations links each included path
 * and method to the service recorded under a path_METHOD key.
 */
package com.zallador.is.rest.swagger;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.net.HTTPMethod;
import com.wm.util.JournalLogger;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ConsumerRADBuilder extends RADBuilder {

    public ConsumerRADBuilder(ConsumerData restData,
            GenericBuilder nestedBuilder) {
        super(restData, nestedBuilder);
        
    }

    

    @Override
    protected void generateRAD() throws SwaggerBuilderException {
        // The seed IData gives NSRESTConsumerDescriptor.create the node name (folder plus RAD
        // name), the package name, the REST descriptor type and the consumerDescriptor subtype.
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        cursor.insertAfter("node_nsName",
                NSName.create(restData.getFolder(), restData.getRADName()));
        cursor.insertAfter("node_pkg", restData.getPkg().getName());
        cursor.insertAfter("node_type", NSRESTDescriptor.TYPE);
        cursor.insertAfter("node_subtype", "consumerDescriptor");
        cursor.destroy();
        
        NSRESTConsumerDescriptor restDescriptor = NSRESTConsumerDescriptor.create(restData.getNamespace(), data);
        setCommonInfo(restDescriptor);
        restDescriptor.setRESTDefinitions(getSwaggerDefinitions(true));
        setSecurityInfo(restDescriptor);
        restDescriptor.setRestTags(getSwaggerTags());
        setOperations(restDescriptor);
        // Lists whatever doctype and service names restData holds at this moment.
        restDescriptor.setGeneratedDoctypes(restData.getDoctypes());
        restDescriptor.setGeneratedServices(restData.getServices());

        IData restDescriptorIData = restDescriptor.getAsData();
        // LOCK_REQUIRED and swaggerContent are put into the IData form rather than set on the
        // descriptor object, and that IData is what the makeNode service receives.
        IDataUtil.put((restDescriptorIData.getCursor()), "LOCK_REQUIRED", "false");
        
        IDataUtil.put((restDescriptorIData.getCursor()), "swaggerContent", ((ConsumerData) restData).getSwaggerContent());
        
        try {
            // A failure is logged and rethrown as SwaggerBuilderException, keeping only the
            // message text when there is one and wrapping the whole exception when the message is
            // null.
            Service.doInvoke(NSName.create("wm.server.ns:makeNode"), restDescriptorIData);
            JournalLogger.logInfo(7, 166, restDescriptor.getNSName());
        }
        catch(Exception e) {
            JournalLogger.logError(1, 166, restDescriptor.getNodeTypeObj().toString(), restDescriptor.getNSName().getFullName());
            if (e.getMessage() != null) {
                throw new SwaggerBuilderException(e.getMessage());
            } else {
                throw new SwaggerBuilderException(e);
            }
        }
        
    }



	@Override
	protected void refreshSelf() throws SwaggerBuilderException {
		try {
			// The current node is copied to backupFolder under the same name before anything in it
			// is changed.
			copyNode(restData.getFolder() + ":" + restData.getRADName(), backupFolder + ":" + restData.getRADName());
			// The existing node is loaded and changed in place; the cast expects the node stored
			// under that name to be a consumer descriptor.
			NSRESTConsumerDescriptor restDescriptor = (NSRESTConsumerDescriptor) restData.getNamespace()
					.getNode(NSName.create(restData.getFolder(), restData.getRADName()));
			setCommonInfo(restDescriptor);
			restDescriptor.setRESTDefinitions(getSwaggerDefinitions(true));
			setSecurityInfo(restDescriptor);
			restDescriptor.setRestTags(getSwaggerTags());
			setOperations(restDescriptor);
			restDescriptor.setGeneratedDoctypes(restData.getDoctypes());
			restDescriptor.setGeneratedServices(restData.getServices());

			IData restDescriptorIData = restDescriptor.getAsData();
			IDataUtil.put((restDescriptorIData.getCursor()), "LOCK_REQUIRED", "false");
			IDataUtil.put((restDescriptorIData.getCursor()), "swaggerContent", ((ConsumerData) restData).getSwaggerContent());

			try {
				// putNode saves over the existing node, unlike makeNode in generateRAD.
				Service.doInvoke(NSName.create("wm.server.ns:putNode"), restDescriptorIData);
				JournalLogger.logInfo(7, 166, restDescriptor.getNSName());
			} catch (Exception e) {
				JournalLogger.logError(1, 166, restDescriptor.getNodeTypeObj().toString(),
						restDescriptor.getNSName().getFullName());
				if (e.getMessage() != null) {
					throw new SwaggerBuilderException(e.getMessage());
				} else {
					throw new SwaggerBuilderException(e);
				}
			}
		} catch (SwaggerBuilderException e) {
			// Any SwaggerBuilderException raised above, including one from the backup copy or the
			// save, marks failure level 4 before it is rethrown.
			restData.setFailureLevel(4);

			throw e;

		}
	}

    @Override
    protected String getBasePath(String basePath) {
        // Consumers keep the Swagger base path exactly as given.
        return basePath;
    }

 
    /**
     * Both branches store a selection map on the descriptor. With a selection, the map is stored
     * as given and only chosen methods become operations; a chosen path absent from the Swagger is
     * skipped here without error. With no selection, every path and method is included and a
     * matching selection map is built and stored.
     */
    private void setOperations(NSRESTConsumerDescriptor restDescriptor) throws SwaggerBuilderException {
        Map<String, Collection<RESTOperation>> pathOperations = new LinkedHashMap<String, Collection<RESTOperation>>();
        
        
        if (((ConsumerData) restData).getSelectedOperations() != null && !((ConsumerData) restData).getSelectedOperations().isEmpty()){
        		restDescriptor.setSelectedOperations(((ConsumerData) restData).getSelectedOperations());
	        for (Entry<String, Collection<HTTPMethod>> entry : ((ConsumerData) restData).getSelectedOperations().entrySet()) {
	        		String pathStr = entry.getKey();
	            Path swaggerPath = ((ConsumerData) restData).getSwagger().getPath(pathStr);
	            if (swaggerPath != null) {
	                Map<HttpMethod, Operation> opMap = swaggerPath.getOperationMap();
	                Collection<RESTOperation>  restOperations = new ArrayList<RESTOperation>();
	                for (Entry<HttpMethod, Operation> operationEntry : opMap.entrySet()) {
	                    HttpMethod httpMethod = operationEntry.getKey();

	                    // Example: selection /orders to {GET} against a path defining GET and POST
	                    // keeps only GET.
	                    if (entry.getValue().contains(HTTPMethod.valueOf(httpMethod.name()))) {
	                    		Operation op = operationEntry.getValue();  
		                    // Example: path /orders with GET gives the key /orders_GET, used to
		                    // look up the generated service name in restData.
		                    String opIdentifier = pathStr+"_"+ httpMethod.name();
		                    NSName serviceName = restData.getService(opIdentifier);
		                    RESTOperation restOperation = getRestOperation(httpMethod, op, serviceName);
		                    restOperations.add(restOperation);
		                }
	                }
                // A chosen path whose chosen methods match none of its operations still gets an
                // empty operation list; LinkedHashMap keeps paths in selection order.
                pathOperations.put(pathStr , restOperations);	      
	            }
	        }	        
        }else {
        		// Rebuilt to record that every path and method was taken, in Swagger path order.
        		Map<String, Collection<HTTPMethod>> selectedOperations = new LinkedHashMap<String, Collection<HTTPMethod>>();
	        for (Entry<String, Path> entry : ((ConsumerData) restData).getSwagger().getPaths().entrySet()) {
	        		String pathStr = entry.getKey();
	            
	            Map<HttpMethod, Operation> opMap = entry.getValue().getOperationMap();
	            Collection<RESTOperation>  restOperations = new ArrayList<RESTOperation>();
	            
	            Collection<HTTPMethod> httpMethods = new ArrayList<HTTPMethod>();
	            for (Entry<HttpMethod, Operation> operationEntry : opMap.entrySet()) {
	                HttpMethod httpMethod = operationEntry.getKey();
	                Operation op = operationEntry.getValue(); 
	                String opIdentifier = pathStr+"_"+ httpMethod.name();
	                NSName serviceName = restData.getService(opIdentifier);
	                RESTOperation restOperation = getRestOperation(httpMethod, op, serviceName);
	                restOperations.add(restOperation);
	                httpMethods.add(HTTPMethod.valueOf(httpMethod.name()));
	            }
	            selectedOperations.put(pathStr , httpMethods);
	            pathOperations.put(pathStr , restOperations);	            
	        }
	        restDescriptor.setSelectedOperations(selectedOperations);
        }
        
        restDescriptor.setPathOperations(pathOperations);
        
    }



	@Override
	protected void setHostDetails(RESTGeneralInfo generalInfo) {
		// The host comes straight from the Swagger host field and may be null if the document
		// declares none.
		generalInfo.setHostName(((ConsumerData) restData).getSwagger().getHost());
	}

}
