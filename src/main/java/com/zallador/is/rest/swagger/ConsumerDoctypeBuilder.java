/*
 * Narrows document type generation to the schema definitions that the selected operations reach.
 * When a selection exists, createDoctypesNSNames drops the definition names passed in and uses the
 * set from getDefinitions, which walks each selected operation's parameters and responses. The
 * private helpers recurse through body schemas, array items, object properties and references,
 * adding every reached definition name to one shared set. populateRef expands a named definition
 * into its model only the first time that name is seen.
 */
package com.zallador.is.rest.swagger;

import com.wm.lang.ns.NSName;
import com.wm.net.HTTPMethod;

import io.swagger.models.ArrayModel;
import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.RefParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ConsumerDoctypeBuilder extends DoctypeBuilder {

    public ConsumerDoctypeBuilder(ConsumerData restData) {
        super(restData);
    }
    
    @Override
    protected Map<String, NSName> createDoctypesNSNames(
            Collection<String> definitions) throws SwaggerBuilderException {
    	    Map<String, Collection<HTTPMethod>> selectedOpr = ((ConsumerData) restData).getSelectedOperations();
    	    // With no selection, the full definitions collection passed in is used unchanged.
    	    if (selectedOpr == null || selectedOpr.isEmpty()) {
    	    		return super.createDoctypesNSNames(definitions);
    	    }
        return super.createDoctypesNSNames(getDefinitions());
    }
    
    /**
     * Called only once a non-null, non-empty selection is known. Path keys are trimmed before
     * lookup, an unknown path aborts the build with SwaggerBuilderException, and a path whose
     * method collection is null adds nothing.
     */
    protected Collection<String> getDefinitions() throws SwaggerBuilderException{
        Collection<String> defNames = new HashSet<String>();
        
        Map<String, Collection<HTTPMethod>> selectedOpr = ((ConsumerData) restData).getSelectedOperations();
        for (Entry<String, Collection<HTTPMethod>> oprEntry : selectedOpr.entrySet()) {
            Path path = ((ConsumerData) restData).getSwagger().getPath(oprEntry.getKey().trim());
            if (path == null) {
                throw new SwaggerBuilderException("Select Operation Path: "+oprEntry.getKey()+ " does not exisit");
    		}
            if (oprEntry.getValue() !=null) {
                for ( HTTPMethod httpMethod : oprEntry.getValue()) {
                    Operation op = null;
                    if (path != null) {
                        // The platform HTTPMethod is matched to the Swagger HttpMethod enum by
                        // name; a chosen method the path does not define yields null and is
                        // skipped.
                        op = path.getOperationMap().get(HttpMethod.valueOf(httpMethod.getName()));
                        if (op != null) {
                            List<Parameter> parameters = op.getParameters();
                            for (Parameter parameter : parameters) {
                                    processParameter(defNames, parameter);
                            }
                            // Responses are walked as well as parameters, so a definition used
                            // only in a reply still gets a doctype.
                            processResponseDefinitions(defNames, op.getResponses());
                        }
                    }
                }
            }
        }

        return defNames;
    }
    
    private void processResponseDefinitions(Collection<String> defNames, Map<String, Response> responses) {
    	for (Entry<String,Response> responseEntry : responses.entrySet()) {
    		Response response = responseEntry.getValue();
    		
    		Property property = response.getSchema();
    		
    		if (property != null){
    			populateDefinitionName(defNames, property);
    		}	
    	}
    }
    
    /**
     * Only body parameters carry a schema model. A RefParameter is looked up among the document's
     * top-level parameters and processed again, so a reference to a body parameter still
     * contributes its schema; other parameter kinds add nothing.
     */
    private void processParameter(Collection<String> defNames, Parameter parameter) {
        if (parameter instanceof BodyParameter) {
            BodyParameter bodyParameter = (BodyParameter)parameter;
            Model model = bodyParameter.getSchema();
            populateFromModel(defNames, model);    
        }
        else {
            if (parameter instanceof RefParameter) {
                RefParameter refParameter = (RefParameter )parameter;
                Parameter nestedParam = ((ConsumerData) restData).getSwagger().getParameter(refParameter.getSimpleRef());
                processParameter(defNames, nestedParam);
            }
        }
    }
    
    /**
     * A RefModel records its name and expands that definition, an ArrayModel follows its item
     * property, and a ModelImpl walks each of its properties; a ModelImpl with no properties adds
     * nothing.
     */
    private void populateFromModel (Collection<String> defNames, Model model) {
    	if (model instanceof RefModel) {
            populateRef(defNames, ((RefModel)model).getSimpleRef());
        }
        else {
            if (model instanceof ArrayModel) {
                ArrayModel arrayModel = (ArrayModel)model;
                Property prop =  arrayModel.getItems();
                populateDefinitionName(defNames, prop);
            }
            else
            if(model instanceof ModelImpl) {
                Map<String, Property> props = model.getProperties();
                if (props != null) {
                    for (Entry<String, Property> propertyEntry : props.entrySet()) {
                        populateDefinitionName(defNames, propertyEntry.getValue());
                    }
                }
            }
        }
    }
    
    /**
     * Dispatches on the property's type string: array follows its items, ref records and expands
     * the target, and object walks nested properties when it is an ObjectProperty. Primitive types
     * such as string or integer end the recursion.
     */
    private void populateDefinitionName(Collection<String> defNames, Property prop) {
    	String type = prop.getType();
    	
    	if ("array".equals(type)) {
    		Property arrayProp = ((ArrayProperty) prop).getItems();
    		populateDefinitionName(defNames, arrayProp);
    	}else if ("ref".equals(type)) {
    		populateRef(defNames, ((RefProperty) prop).getSimpleRef());
    	}else if ("object".equals(type)) {
    		if (prop instanceof ObjectProperty) {
    			Map<String, Property> objProperties = ((ObjectProperty)prop).getProperties();
    			
    			if (objProperties != null) {
    				for (Entry<String, Property> propertyEntry : objProperties.entrySet()) {
    					populateDefinitionName(defNames, propertyEntry.getValue());
    				}
    			}
    		}
    	}
    }
    
    private void populateRef(Collection<String> defNames, String simpleRef) {
    	// already collected definitions are skipped, which also stops cyclic references
    	if (defNames.contains(simpleRef)){
    		return;
    	}
    	defNames.add(simpleRef);
    	// Example: Order has a property that is an array of references to LineItem, so Order is
    	// added, then LineItem; if LineItem refers back to Order, the second call for Order
    	// returns before reaching this line.
    	Model model = ((ConsumerData) restData).getSwagger().getDefinitions().get(simpleRef);
    	populateFromModel(defNames, model);
    }
}
