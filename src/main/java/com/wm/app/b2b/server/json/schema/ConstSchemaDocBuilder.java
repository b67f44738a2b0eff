/*
 * Builds one field for a const schema. The field is a string field (type code 1) whose only string
 * option is the constant when the declared type is exactly "string", or when no type is declared
 * and the constant is a String; otherwise it is a type-code-3 field. In every case the constant
 * itself is stored under "const", and the field gets annotations and content type before it is
 * added to the record.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.ConstSchema;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

public class ConstSchemaDocBuilder extends JsonDocBuilder {

	private ConstSchema constSchema;
	List<JsonPropertiesContainer> propertiesList  = new ArrayList<JsonPropertiesContainer>();
	static final String CONST_KEYWORD = "const";
	
	protected ConstSchemaDocBuilder(DocBuilderInfo info) {
		super(info);
		constSchema = (ConstSchema) info.getSchema();
	}
	
	public void describeConstProperties(Namespace ns,String name, NSRecord nsRec,int dim) {
		NSField nsField = null;
		 Object constSchemaObj = constSchema.getPermittedValue();
        // The match ignores case. A type of ["string"] with a non-String constant still gives a
        // string field, but with no string options.
        if(null != constSchema.getType() 
        		&& constSchema.getType().size() == 1 
        		&& constSchema.getType().get(0).equalsIgnoreCase("string"))
        {
        	nsField = new NSField(ns, name, 1, dim);
        	propertiesList.add(new JsonPropertiesContainer(CONST_KEYWORD,constSchemaObj));	
        	if(constSchemaObj instanceof String){
        		nsField.setStringOptions(new String[] {(String)constSchemaObj});
        	}
        }else if(null == constSchema.getType() && constSchemaObj instanceof String ){
        	nsField = new NSField(ns, name, 1, dim);
        	propertiesList.add(new JsonPropertiesContainer(CONST_KEYWORD,constSchemaObj));	
        	nsField.setStringOptions(new String[] {(String)constSchemaObj});
        }else{
     		// Covers, for example, a type list of ["string","null"], any other declared type, or
     		// no type with a non-String constant.
     		nsField = new NSField(ns, name, 3, dim);
     		propertiesList.add(new JsonPropertiesContainer(CONST_KEYWORD,constSchemaObj));	
        }
        nsField.setJson(true);
        setAnnotations(nsField, constSchema.getId(), constSchema.getTitle(), constSchema.getDescription(), constSchema.isReadOnly(), constSchema.isWriteOnly());
		setContentType(nsField, propertiesList);
		// The field is added to the record last, after its annotations and properties are set.
		nsRec.addField(nsField);
	}

}
