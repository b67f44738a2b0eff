/*
 * Converts Swagger 2 model objects into webMethods IS namespace fields: scalar properties become
 * typed NSFields, object properties become NSRecords, references to known doctypes become
 * NSRecordRefs, and arrays get dimension 1. createField picks a private process method by the
 * property's type string, and those methods call createField again for nested properties.
 * getFieldFromModel does the same for top-level models, following RefModel chains through the
 * Swagger definitions. Every step reads the shared restData, casting it to SwaggerData to reach
 * the definitions, and uses its map from simple ref names to doctype NSNames. isDoctype and
 * isRefAtRoot decide whether a reference stays a record reference or is replaced by the referenced
 * model's own fields.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.util.JournalLogger;

import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.RefModel;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ComposedProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.properties.UntypedProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base that subclasses extend; it gives them field-building helpers over the RestData
 * passed to the constructor.
 */
public abstract class SwaggerGenericBuilder extends GenericBuilder{

	public SwaggerGenericBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}
	
    /**
     * Converts a swagger property to a scalar NSField. The field gets its type
     * from the source property; callers are expected to set the final name.
     * 
     * @param prop
     * @return
     */
    private NSField processProperty(Property prop) {

        // A dimension of 0 makes a single value; array callers raise it to 1 afterwards.
        final int fieldType = 1;
        final int dim = 0;
        // The property's own name is only provisional, because createField renames the field once
        // it is built.
        NSField ret = new NSField(this.restData.getNamespace(), prop.getName(), fieldType, dim);
        setType(prop.getType(), prop.getFormat(), ret);                       
        // Length, pattern and password handling apply only to properties whose type string is
        // "string".
        if ("string".equals(prop.getType())) {
            setContentType(prop, ret);           
            setPasswordFieldType(prop.getFormat(), ret);
        }
        return ret;
    }
    
    /**
     * Set content type modifier to the field if property have constraints
     * related to size or pattern
     * 
     * @param prop
     * @param field
     */
    protected void setContentType(Property prop, NSField field) {
        if (prop instanceof StringProperty) {
            StringProperty p = (StringProperty) prop;
            // A value of -1 marks an absent bound, so a declared minLength of 0 still produces a
            // constraint, since 0 > -1.
            int maxLength = -1;
            int minLength = -1;
            String pattern = null;
            if (p.getMaxLength() != null) {
                maxLength = p.getMaxLength();
            }
            if (p.getMinLength() != null) {
                minLength = p.getMinLength();
            }
            // An empty pattern string counts as no pattern.
            if (p.getPattern() != null && !p.getPattern().isEmpty()) {
                pattern = p.getPattern();
            }

            ContentType datatype = null;
            try {
                datatype = Datatype.create("string");
                ArrayList<Constraint> constraints = new ArrayList<Constraint>();
                // Each bound that is present adds one constraint; for example, minLength 2 and
                // maxLength 10 give two constraints with the values "2" and "10".
                if (minLength > -1) {
                    constraints.add(Constraint.create(1,  new String[] {""+minLength}, true));
                }
                if (maxLength > -1) {
                    constraints.add(Constraint.create(2, new String[] {""+maxLength}, true));
                }
                if (pattern != null) {
                    constraints.add(Constraint.create(3, new String[] {pattern}, true));
                }
                // With no constraints the field keeps its default content type.
                if (!constraints.isEmpty()){
                    ((WmString) datatype).setConstraints(constraints.toArray(new Constraint[] {}));
                    field.setContentType(datatype);
                }
            } catch (NSException e) {
                // The error is logged and not rethrown, so the field is still returned, just
                // without constraints.
                JournalLogger.logError(0, 166, e.getMessage());
            }
        }

    }
    
    /**
     * Uses the doctype map held by restData.
     */
    NSField createField(final String name, final Property prop) throws SwaggerBuilderException {
        return createField(name, prop, restData.getDoctypes());
    }

    /**
     * Creates NSField based on specified Property
     * 
     * @param name
     *            Node name of created field
     * @param prop
     *            Source property used for generating field
     * @param _doctypes
     * @return
     * @throws SwaggerBuilderException 
     */
    NSField createField(final String name, final Property prop, final Map<String, NSName> _doctypes) throws SwaggerBuilderException {

        // The ref and array branches cast on the type string alone, so the property's class must
        // match what its type reports.
        String type = prop.getType();

        NSField ret;

        if ("array".equals(type)) {
            ret = processArrayProperty((ArrayProperty) prop, _doctypes);
        } else if ("ref".equals(type)) {
            ret = processRefProperty( (RefProperty) prop, _doctypes);
        } else if ("object".equals(type) && prop instanceof ObjectProperty) {
            ret = processObjectProperty((ObjectProperty) prop, _doctypes);            
        } else {
            ret = processProperty(prop);
        }
        // Name, optionality and comment are set last, so they override whatever the process method
        // chose; a required property becomes a non-optional field.
        ret.setName(name);
        ret.setOptional(!prop.getRequired());
        ret.setComment(prop.getDescription());
        return ret;
    }

  

    /*
     * create an NSRecord
     */
    private NSField processObjectProperty(ObjectProperty prop, final Map<String, NSName> _doctypes) throws SwaggerBuilderException {

        // Each entry goes back through createField, so nested objects, arrays and refs are handled
        // too; when the property map is null the record is left empty.
        final NSRecord ret = new NSRecord(restData.getNamespace(), prop.getName(), 0);
        Map<String, Property> _properties = prop.getProperties();
        if (_properties != null) {
            for(Map.Entry<String, Property> propEntry : _properties.entrySet()){
                Property property = propEntry.getValue();
                ret.addField(createField(propEntry.getKey(), property, _doctypes));
            }
        }

        return ret;
    }

    /*
     * create an NSField
     */
    private NSField processArrayProperty(ArrayProperty prop, final Map<String, NSName> _doctypes) throws SwaggerBuilderException {

        NSField ret = null;

        final Property items = prop.getItems();
        final int dim = 1;

        // Null, composed or untyped items cannot be mapped, so they trigger a warning and a
        // placeholder field.
        if (items != null && !(items instanceof ComposedProperty) && !(items instanceof UntypedProperty)) {
            
            String type = items.getType();
            // An array of arrays recurses, and the outer call sets dimensions to 1 again, so the
            // result has one dimension.
            if ("array".equals(type)) {
                ret = processArrayProperty( (ArrayProperty) items, _doctypes);
            } else if ("ref".equals(type)) {
                ret = processRefProperty( (RefProperty) items, _doctypes);
            } else if ("object".equals(type) && items instanceof ObjectProperty
                    && ((ObjectProperty) items).getProperties() != null) {
                ret = processObjectProperty((ObjectProperty) items, _doctypes);
            } else {
                ret = processProperty(items);
            }           
            ret.setDimensions(dim);
        } else {
            JournalLogger.logError(22, 166);
            String message = BundleUtil.getString(bundle, "166.22");
            Warning w = new Warning(22, message);
            restData.addWarning(w);
            // The placeholder keeps the array property's name with dimension 0; a calling
            // createField renames it.
            ret = new NSField(restData.getNamespace(), prop.getName(), 3, 0);           
        }
        return ret;
    }

    /*
     * create an NSRecordRef
     */
    private NSField processRefProperty(RefProperty prop, final Map<String, NSName> _doctypes) throws SwaggerBuilderException {

        final int dim = 0;

        // The simple ref name is the key into both the doctype map and the Swagger definitions.
        String refDoc = prop.getSimpleRef();
        NSName nsName = _doctypes.get(refDoc);
        
        // When no Swagger object is present, the reference always becomes a record reference.
        if (( (SwaggerData)this.restData).getSwagger()!=null){ 
            Model refModel = ((SwaggerData)this.restData).getSwagger().getDefinitions().get(refDoc);           
            // The target is inlined when it is not a doctype (an array or a typed scalar model) or
            // when it is a ref or an array of refs. The "xxx" name only reaches the error message
            // for a missing definition; otherwise the calling createField renames the result.
            if ( !isDoctype(refModel) || isRefAtRoot(refModel) ){              
                return getFieldFromModel("xxx", refModel);
            }
        }
        
        // When the property has no name, the ref name is used instead; for example, an unnamed ref
        // to "Pet" produces a record reference named "Pet".
        return new NSRecordRef(this.restData.getNamespace(),
                (prop.getName() == null ? refDoc : prop.getName()), nsName, dim);
    }
    
    /**
     * Creates NSField based on specified swagger model
     * 
     * @param model
     *            Source model used for generating IS field
     * @return
     * @throws SwaggerBuilderException
     */
    @SuppressWarnings("unchecked")
    protected NSField getFieldFromModel(String name, Model model) throws SwaggerBuilderException {
            NSField ret = null;
            // A missing model, such as an unknown definition, raises an exception whose message
            // contains the quoted name.
            if (model == null){
                throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.48", "'"+name+"'"));
            }
            
            if (model instanceof RefModel) {             
                RefModel refModel = (RefModel) model;
                String def = refModel.getSimpleRef();
                NSName doctype = this.restData.getDoctype(def);
                // A ref to a registered doctype becomes a record reference. Otherwise the
                // definition is looked up and resolved by recursion, which follows a chain A→B→C
                // until a doctype or a concrete model is reached.
                if (doctype != null) {                
                    ret = new NSRecordRef(this.restData.getNamespace(), getRecordNameByModel(model, doctype, null), doctype, 0);          
                } else {
                    // it's reference to other model
                    Model actualModel = ((SwaggerData)this.restData).getSwagger().getDefinitions().get(def);
                    // A non-root definition that counts as a doctype but is not registered in the
                    // doctype map cannot be inlined, so it is rejected.
                    if (!isRefAtRoot(actualModel)){
                        if (isDoctype(actualModel)) throw new SwaggerBuilderException("Definition not available");
                    }
                    ret = getFieldFromModel(name, actualModel);
                }

            } else if (model instanceof ArrayModel) {
                ArrayModel arrModel = (ArrayModel) model;
                Property prop = arrModel.getItems();
                int dim = 1;
                // The items are built through createField with the default doctype map, and the
                // result is then marked as an array.
                ret = createField(getRecordNameByModel(model, null, prop), prop);
                ret.setDimensions(dim);

            } else if (model instanceof ModelImpl) {               
                Map<String, Property> props = model.getProperties();
                // A model with properties becomes a record whose fields come from createField; a
                // model without properties becomes a single typed field.
                if (props != null) {
                    // it's a record                                   
                    ret = new NSRecord(this.restData.getNamespace(), getRecordNameByModel(model, null, null), 0);           
                    NSRecord recordDef = (NSRecord) ret;
                    for(Map.Entry<String, Property> propEntry : props.entrySet()){
                        Property property = propEntry.getValue();
                        NSField innerField = createField(propEntry.getKey(), property, this.restData.getDoctypes());
                        recordDef.addField(innerField);
                    }
                } else {
                    ret = new NSField(this.restData.getNamespace(), getRecordNameByModel(model, null, null), 1, 0);         
                    setType(((ModelImpl) model).getType(), ((ModelImpl) model).getFormat(), ret);
                }
            }
        
        // Any other Model implementation leaves ret null.
        return ret;
    }
    
    /**
     * Maps each resource name to the interface name of its path
     *
     * @return
     */
    protected Map<String, String> mapResourceToInterface(){
        Map<String, String> resourceInterfaceMap = new HashMap<String, String>();
        List<String> tempResName = new ArrayList<String>();
        Iterator<String> pathsIt = ((SwaggerData)this.restData).getSwagger().getPaths().keySet().iterator();
        while( pathsIt.hasNext() ){
            String resName = pathsIt.next();
            String rPath = resName;
            resName = computeResourceName(resName);
            // When several paths compute the same resource name, the interface from the first path
            // the iterator returns is kept.
            if (!resourceInterfaceMap.containsKey(resName) ){
                String rName = getInterface(rPath);
                tempResName.add(rName);
                resourceInterfaceMap.put(resName, rName);
            }
        }
        return resourceInterfaceMap;
    }
    
    
    
    /**
     * Return true, when model is Doctype (schema)
     * 
     * @param model
     * @return
     */
    boolean isDoctype(Model model){
        // A ModelImpl with no type or with type "object" is a doctype; one with type "string", for
        // example, is not.
        if (model instanceof ModelImpl){
            ModelImpl modelImpl = (ModelImpl)model;
            if (modelImpl.getType()==null) return true;
            if ("object".equals(modelImpl.getType())) return true;
            return false;
        } else if (model instanceof RefModel){
            RefModel refModel = (RefModel)model;
            String def = refModel.getSimpleRef();
            Model actualModel = ((SwaggerData)this.restData).getSwagger().getDefinitions().get(def);
            // A ref is judged by the definition it points to, recursively.
            return isDoctype(actualModel);
        } else if (model instanceof ArrayModel){
            return false;
        }
        
        // Other model kinds, including null (which matches no instanceof check), count as
        // doctypes.
        return true;
    }
    
    /**
     * Return true, when model is defined at root
     * 
     * @param model
     * @return
     */
    boolean isRefAtRoot(Model model){
        // True for a RefModel, or for an array whose items are a RefProperty; every other case is
        // false.
        if (model instanceof ArrayModel){
            ArrayModel arrayModel = (ArrayModel)model;
            Property prop = arrayModel.getItems();
            if (prop instanceof RefProperty) return true;                       
        } else if (model instanceof RefModel){
            return true;               
        }
        return false;
    }
    
    
	/**
	 * Returns one fixed name whatever the arguments are; subclasses may override it to derive
	 * names from the model, doctype or property.
	 */
	protected String getRecordNameByModel(Model model, NSName doctype, Property prop) {
		return "_generatedInput";
	}

}
