/*
 * Turns a parsed JSON schema into a namespace document. For a root object schema, each property
 * becomes a field of an NSRecord: most property types go to a specialised builder, while boolean,
 * null and empty schemas become fields directly. Shared state (schema, interface name, root
 * record, record table, referenced schemas, version, package) is copied from a DocBuilderInfo and
 * repackaged into a fresh DocBuilderInfo for each delegated builder. Helpers write annotations,
 * content types and the $schema version into a field's JSON properties, mark annotated fields
 * optional, and later make required ones mandatory. Static utilities check whether a schema can be
 * a root, raise an error when it cannot, and produce random base-62 ids.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.ArraySchema;
import com.zallador.is.jsonschema.BooleanSchema;
import com.zallador.is.jsonschema.CombinedSchema;
import com.zallador.is.jsonschema.ConditionalSchema;
import com.zallador.is.jsonschema.ConstSchema;
import com.zallador.is.jsonschema.EmptySchema;
import com.zallador.is.jsonschema.EnumSchema;
import com.zallador.is.jsonschema.NotSchema;
import com.zallador.is.jsonschema.NullSchema;
import com.zallador.is.jsonschema.NumberSchema;
import com.zallador.is.jsonschema.ObjectSchema;
import com.zallador.is.jsonschema.ReferenceSchema;
import com.zallador.is.jsonschema.Schema;
import com.zallador.is.jsonschema.SchemaException;
import com.zallador.is.jsonschema.StringSchema;
import com.zallador.is.jsonschema.loader.SpecificationVersion;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 * Base for the type-specific builders: it holds the shared conversion state, dispatches each
 * property schema to the matching builder, and offers the property-writing helpers they use.
 */
public class JsonDocBuilder {
    Schema jSchema = null;
    /**
     * Table of generated records keyed by NSName; describeToDoc(Schema, ...) adds its new root
     * record here under ifcName and the record name.
     */
    Hashtable nsRecords;
    String ifcName;
    String rootRecordName = null;
    NSRecord rootRecord = null;
    String schemaVersion = null;
    String packageName = null;
    /**
     * Static, so it is shared by every instance; getJsonSchemaAsString overwrites it, and the last
     * call from any instance wins.
     */
    public static String jsonSchema   = null;
    Hashtable<NSName,String> referencedSchemas = null;
    static final ResourceBundle _bundle = new B2BCoreMsgBundle();
    public static final int CORSVC0041 = 41;
    public static final int CORSVC0043 = 43;
    public static final String NOT = "not";

    /**
     * Leaves every field null; only setjSchema and setSchemaVersion can fill any of them
     * afterwards.
     */
    public JsonDocBuilder() {
    }

    /**
     * A null info leaves all fields null, so describeToDoc(Namespace) then does nothing because
     * jSchema is null.
     */
    public JsonDocBuilder(DocBuilderInfo info){
        if (null != info) {
            this.jSchema = info.getSchema();
            this.nsRecords = info.getNsRecords();
            this.rootRecord= info.getRootNSRecord();
            this.ifcName = info.getIfcName();
            this.rootRecordName= info.getRootRecordName();
            this.schemaVersion= info.getSchemaVersion();
            this.packageName = info.getPackageName();
            referencedSchemas = info.getReferencedSchemas();
        }
    }

    /**
     * Does nothing when jSchema is null; otherwise rootRecord must be non-null, because it
     * receives the $schema property before the schema type is checked.
     */
    public void describeToDoc(Namespace ns){
        if(jSchema != null) {
            // Runs for every non-null schema, so a schema that is neither object nor combined
            // still gets its $schema stamped and nothing else.
            setSchemaVersionProperty(rootRecord);
            DocBuilderInfo info = new DocBuilderInfo(this.jSchema,this.ifcName,this.rootRecordName, this.rootRecord, this.nsRecords, referencedSchemas, this.schemaVersion, this.packageName);
            if (jSchema instanceof ObjectSchema) {
                rootRecord.setJson(true);
                ObjectSchemaDocBuilder rootDocBuilder = new ObjectSchemaDocBuilder(info);
                rootDocBuilder.setObjectSchemaContainer(rootRecord);
                Map<String,Schema> propertySchemas = ((ObjectSchema) jSchema).getPropertySchemas();
                if(!propertySchemas.isEmpty()) {
                    // Fields are added before setRequiredFields runs, because that step finds
                    // required names with getFieldByName and would miss fields that are not there
                    // yet.
                    propertySchemas.entrySet().forEach(entry -> describePropertiesToDoc(ns, entry.getKey(), entry.getValue(), rootRecord, 0));
                }
                rootDocBuilder.setRequiredFields(rootRecord);
            }
            else if(jSchema instanceof CombinedSchema) {
                CombinedSchemaDocBuilder docBuilder = new CombinedSchemaDocBuilder(info);
                docBuilder.processRootCombinedSchema(ns,rootRecord);
            }
        }
    }

    /**
     * Uses the schema passed in, not the jSchema field, and builds a new record named recordName
     * instead of filling rootRecord; nsRecords must already exist because the record is registered
     * in it.
     */
    public void describeToDoc(Schema schema, Namespace ns, String recordName){
        DocBuilderInfo info = new DocBuilderInfo(schema,this.ifcName,this.rootRecordName, this.rootRecord, this.nsRecords, referencedSchemas, this.schemaVersion,this.packageName);
        if (schema instanceof ObjectSchema) {
            NSRecord nsRootRec = new NSRecord(ns, recordName, 0);
            nsRootRec.setJson(true);
            nsRecords.put(NSName.create(ifcName, recordName), nsRootRec);
            ObjectSchemaDocBuilder objDocBuilder = new ObjectSchemaDocBuilder(info);
            objDocBuilder.setObjectSchemaContainer(nsRootRec);
            Map<String,Schema> propertySchemas = ((ObjectSchema) schema).getPropertySchemas();
            if(!propertySchemas.isEmpty()) {
                propertySchemas.entrySet().forEach(entry -> describePropertiesToDoc(ns, entry.getKey(), entry.getValue(), nsRootRec, 0));
            }
            objDocBuilder.setRequiredFields(nsRootRec);
        }
        else if(schema instanceof CombinedSchema) {
            CombinedSchemaDocBuilder docBuilder = new CombinedSchemaDocBuilder(info);
            // The combined builder is given the record name rather than a record, so it creates
            // whatever records it needs itself.
            docBuilder.processRootCombinedSchema(ns,recordName);
        }
    }



    /**
     * Chooses the builder by the runtime schema type and passes the array dimension dim through
     * unchanged; a schema type not matched by any branch adds no field.
     */
    void describePropertiesToDoc(Namespace ns, String name, Schema fieldSchema, NSRecord nsRec, int dim){
        DocBuilderInfo subsetInfo = new DocBuilderInfo(fieldSchema,this.ifcName,this.rootRecordName, this.rootRecord, this.nsRecords, referencedSchemas, this.schemaVersion,this.packageName);
        if (fieldSchema instanceof ObjectSchema) {
            ObjectSchemaDocBuilder objectBuilder = new ObjectSchemaDocBuilder(subsetInfo);
            objectBuilder.describePropertiesToDoc(ns, name, nsRec, dim);
        }
        else if (fieldSchema instanceof BooleanSchema) {
            // Boolean, null and empty schemas all become the same field kind here; the boolean
            // case also sets the Java wrapper type, and the null case also stores an isNull flag.
            NSField field = new NSField(ns,name,3, dim);
            field.setJavaWrapperType(1);
            field.setJson(true);
            setAnnotations(field, fieldSchema.getId(), fieldSchema.getTitle(), fieldSchema.getDescription(),fieldSchema.isReadOnly(), fieldSchema.isWriteOnly());
            nsRec.addField(field);
        }
        else if (fieldSchema instanceof StringSchema) {
            StringSchemaDocBuilder strBuilder = new StringSchemaDocBuilder(subsetInfo);
            strBuilder.describePropertiesToDoc(ns, name, nsRec, dim);
        }
        else if (fieldSchema instanceof NumberSchema) {
            NumberSchemaDocBuilder numBuilder = new NumberSchemaDocBuilder(subsetInfo);
            numBuilder.describePropertiesToDoc(ns, name, nsRec, dim);
        }
        else if (fieldSchema instanceof ArraySchema) {
            ArraySchemaDocBuilder arrBuilder = new ArraySchemaDocBuilder(subsetInfo);
            arrBuilder.describePropertiesToDoc(ns, name, nsRec, dim);
        }
        else if (fieldSchema instanceof ReferenceSchema){
            ReferenceSchemaDocBuilder refBuilder = new ReferenceSchemaDocBuilder(subsetInfo);
            refBuilder.describeReferenceProperties(ns, name, nsRec, dim);
        }
        else if (fieldSchema instanceof EnumSchema){
            EnumSchemaDocBuilder enumBuilder = new EnumSchemaDocBuilder(subsetInfo);
            enumBuilder.describeEnumProperties(ns, name, nsRec, dim);
        }
        else if (fieldSchema instanceof CombinedSchema) {
            CombinedSchemaDocBuilder docBuilder = new CombinedSchemaDocBuilder(subsetInfo);
            docBuilder.describePropertiesToDoc(ns,name,nsRec,dim);
        }
        else if (fieldSchema instanceof NotSchema){
            NotSchemaDocBuilder notBuilder = new NotSchemaDocBuilder(subsetInfo);
            notBuilder.describePropertiesToDoc( ns, name, nsRec, dim);
        }
        else if (fieldSchema instanceof NullSchema){
            NSField field = new NSField(ns,name,3, dim);
            field.setJson(true);
            setAnnotations(field, fieldSchema.getId(), fieldSchema.getTitle(), fieldSchema.getDescription(),fieldSchema.isReadOnly(), fieldSchema.isWriteOnly());
            setNullSchema(field, true);
            nsRec.addField(field);
        }
        else if( fieldSchema instanceof ConstSchema){
            ConstSchemaDocBuilder builder = new ConstSchemaDocBuilder(subsetInfo);
            builder.describeConstProperties( ns, name, nsRec, dim);
        }
        else if (fieldSchema instanceof EmptySchema) {
            NSField field = new NSField(ns,name,3, dim);
            field.setJson(true);
            setAnnotations(field, fieldSchema.getId(), fieldSchema.getTitle(), fieldSchema.getDescription(),fieldSchema.isReadOnly(), fieldSchema.isWriteOnly());
            nsRec.addField(field);
        }
        else if (fieldSchema instanceof ConditionalSchema){
            // Unlike the other branches, this builder is created without the shared DocBuilderInfo
            // and receives the schema as an argument instead.
            ConditionalSchemaDocBuilder docBuilder = new ConditionalSchemaDocBuilder();
            docBuilder.describeConditionalSchema((ConditionalSchema) fieldSchema, ns, name , nsRec, dim);
        }

    }

    /**
     * Returns null for a null value, so callers can pass results straight into setContentType,
     * which drops nulls.
     */
    JsonPropertiesContainer populateContainer(String key, Object value){
        if (null != value) {
            JsonPropertiesContainer container = new JsonPropertiesContainer(key, value);
            return container;
        }
        return null;
    }

    JsonPropertiesContainer populateContainer(String key, Object value, JsonPropertiesContainer.Types type){
        if (null != value) {
            JsonPropertiesContainer container = new JsonPropertiesContainer(key, value,type);
            return container;
        }
        return null;
    }

    /**
     * Writes the isNull flag through an IDataMap wrapped around the field's JSON properties.
     */
    void setNullSchema(NSField nsF, boolean isNullSchema){
        IData jsonProperties = nsF.getJsonProperties();
        IDataMap map = new IDataMap(jsonProperties);
        map.put("isNull", isNullSchema);
    }

    /**
     * A null field is ignored. Otherwise all five annotations are put even when their values are
     * null, and the field is marked optional; setRequiredFields must run afterwards to make
     * required fields mandatory again.
     */
    void setAnnotations(NSField nsF, String id, String title, String desc, Boolean isReadOnly, Boolean isWriteOnly) {
        if (null != nsF) {
            IData jsonProperties = nsF.getJsonProperties();
            IDataMap map = new IDataMap(jsonProperties);
            map.put("$id", id);
            map.put("title", title);
            map.put("description", desc);
            map.put("readOnly", isReadOnly);
            map.put("writeOnly", isWriteOnly);
            //Set the Optional as true for Fields.
            nsF.setOptional(true);
        }
    }

    /**
     * Called with the root NSRecord in describeToDoc, so NSRecord is accepted here as an NSField;
     * it stores the instance's schemaVersion under $schema.
     */
    void setSchemaVersionProperty(NSField nsF){
        IData jsonProperties = nsF.getJsonProperties();
        IDataMap map = new IDataMap(jsonProperties);
        map.put("$schema", schemaVersion);
    }

    /**
     * Null field or an empty list after filtering means nothing is written. The new entries come
     * first and existing ones are appended, for example new [A, null] with existing [B] stores [A,
     * B].
     */
    public void setContentType(NSField field, List<JsonPropertiesContainer> propertiesList){
        //only non-null properties
        // filter out the null property list
        propertiesList = propertiesList.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (!propertiesList.isEmpty() && field != null){
            // get the existing content type
            IData jsonProperties = field.getJsonProperties();
            IDataMap jsonPropertiesMap = new IDataMap(jsonProperties);
            if (jsonPropertiesMap.get("field_content_type") != null){
                // get the existng proeprties and build the list again
                List<JsonPropertiesContainer> existingProperties = JsonPropertiesContainer.setFromDataList(jsonPropertiesMap.getAsIDataArray("field_content_type"));
                propertiesList.addAll(existingProperties);
            }
            // merge with the passed list and set the content type.
            jsonPropertiesMap.put("field_content_type",JsonPropertiesContainer.getAsDataFromList(propertiesList));
        }
    }

    /**
     * Merges in the opposite order from setContentType: the record's existing content types come
     * first, then the passed ones, and nulls are not filtered out here.
     */
    public void setContentTypeRecordIfPresent(NSRecord record, List<JsonPropertiesContainer> propertiesList){
        if (record != null){
            // merge the list of json content type and set as a property to the record.
            List<JsonPropertiesContainer> jsonPropertiesList = record.getJsonContentType();
            if (jsonPropertiesList == null) {
                jsonPropertiesList = new ArrayList<>();
            }
            jsonPropertiesList.addAll(propertiesList);
            IData jsonProperties = record.getJsonProperties();
            if (jsonProperties == null) {
                jsonProperties = IDataFactory.create();
            }
            IDataMap jsonPropertiesMap = new IDataMap(jsonProperties);
            jsonPropertiesMap.put("field_content_type", JsonPropertiesContainer.getAsDataFromList(jsonPropertiesList));
        }
    }

    /**
     * Create a string of all child sub schemas
     *
     * @param childSubSchemas - List of children sub schemas of complex item type
     * @return - String with all json schemas separated by new lines, or an empty string if there are none
     */
    public String formatSchema(Collection<Schema> childSubSchemas) {
        // An empty collection short-circuits to ""; otherwise each schema's toString output is
        // joined with single newlines.
        if(childSubSchemas.isEmpty()) {
            return "";
        }
        String formatSchema = childSubSchemas.stream().map(s -> s.toString()).collect(Collectors.joining("\n"));
        return formatSchema;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public void setjSchema(Schema jSchema) {
        this.jSchema = jSchema;
    }

    /**
     * Maps the schema's location to a specification version and returns that version's meta-schema
     * URL.
     */
    public static String getSchemaVersionFromSchema (Schema schema){
        SpecificationVersion specVer = SpecificationVersion.getByMetaSchemaUrl(schema.getSchemaLocation());
        return specVer.metaSchemaUrl();
    }

    /**
     * Returns nothing; it stores jSchema's string form in the static jsonSchema field, and jSchema
     * must be non-null.
     */
    public void getJsonSchemaAsString() {
        jsonSchema = jSchema.toString();
    }

    /**
     * Encodes one random 64-bit value, so the id is 1 to 11 base-62 characters long.
     */
    public static String generateCorrelationId(){
        Random random = new Random();
        int MAX_ID_SIZE  =50;
        long randomNum = random.nextLong();
        return encodeBase62(randomNum);
    }

    /**
     * Digits are emitted least significant first. For example, 125 = 2*62 + 1 gives '1' and then
     * '2', so the result is "12", and 0 gives "0".
     */
    public static String encodeBase62(long n) {
        final String base62Chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder builder = new StringBuilder();
        // The first step uses unsigned remainder and division, so a negative long is read as an
        // unsigned 64-bit value. After one division by 62 the value is below 2^63, so the signed
        // loop below is correct.
        long  index = Long.remainderUnsigned(n,62);
        builder.append(base62Chars.charAt((int)index));
        n = Long.divideUnsigned(n,62);
        while (n > 0) {
            builder.append(base62Chars.charAt((int)(n % 62)));
            n /= 62;
        }
        return builder.toString();
    }

    /**
     * Object schemas pass directly. A combined schema passes when every direct subschema that is
     * not itself combined is an ObjectSchema; nested combined subschemas are skipped without
     * inspection. For example, [object, string] fails, while [object, combined] passes.
     */
    public static boolean checkValidSchemaForIS(Schema jSchema) {
        if (jSchema instanceof ObjectSchema) {
            return true;
        }
        else if (jSchema instanceof CombinedSchema) {
            CombinedSchema combinedSchema = (CombinedSchema) jSchema;
            Collection<Schema> subSchemas = combinedSchema.getSubschemas();
            List<Schema> subSchemaList =  subSchemas.stream().filter(s -> !(s instanceof CombinedSchema)).collect(Collectors.toList());
            List<ObjectSchema> objectSubSchemaList =  subSchemaList.stream().filter(s -> s instanceof ObjectSchema).map(s -> (ObjectSchema) s).collect(Collectors.toList());
            // Equal sizes mean no non-object subschema was found; a combined schema whose
            // subschemas are all combined, or that has none, therefore also passes.
            if (subSchemaList.size() == objectSubSchemaList.size()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always throws. A null location becomes "#", and the message is looked up in _bundle with
     * "ifcName:rootRecordName" as its argument.
     */
    public static void throwInvalidJsonSchema(String schemaLocation,String ifcName,String rootRecordName) {
        if (schemaLocation == null) {
            schemaLocation = "#";
        }
        throw new SchemaException(schemaLocation,JournalLogger.getString(_bundle,62,CORSVC0043, new Object[] {ifcName + ":" + rootRecordName }));
    }

    /**
     * A null list is a no-op, names with no matching field are skipped, and duplicate names simply
     * repeat the same update.
     */
    void setRequiredFields(NSRecord nsChildRec, List<String> requiredFields){
        if (null != requiredFields) {
            for (String requiredField: requiredFields ) {
                NSField field = nsChildRec.getFieldByName(requiredField);
                if (field != null) {
                    //set the field optional as false for required fields
                    field.setOptional(false);
                }
            }
        }
    }


}
