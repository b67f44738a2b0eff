/*
 * Turns an allOf, anyOf, oneOf or not schema into one optional record whose child fields are the
 * converted subschemas. OpenAPIProperties records which child field names belong to each keyword.
 * getField runs the three lists through addFields in the order allOf, anyOf, oneOf, sharing one
 * map of already added references. A $ref that appears in several lists, or twice in one,
 * therefore becomes a single child field that every list names. Unnamed inline subschemas get
 * names generated from an instance counter. collectSchema walks the same three lists and lets each
 * subschema's type gather its schema names.
 */
package com.zallador.is.rest.openapi.schema;

import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.openapi.OpenAPIServiceBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComposedType implements SchemaType {

    /**
     * Counts generated names for unnamed subschemas. It is never reset, so it keeps growing across
     * getField calls on the same instance.
     */
    private int counter = 0;

    public ComposedType() {
    }

    @Override
    public NSField getField(OpenAPIData openAPIData, String name, Schema schema,
                            Map<String, NSName> tempDoctypes, boolean isRef) throws SwaggerBuilderException {

        ComposedSchema composedSchema = (ComposedSchema) schema;
        List<Schema> allOf = composedSchema.getAllOf();
        List<Schema> anyOf = composedSchema.getAnyOf();
        List<Schema> oneOf = composedSchema.getOneOf();
        Schema not = composedSchema.getNot();

        NSRecord nsRecord = new NSRecord(openAPIData.getNamespace(), name, 0);
        nsRecord.setOptional(true);
        OpenAPIProperties openAPIProperties = new OpenAPIProperties();

        // Keyed by $ref string and shared by all three lists, so duplicates across allOf, anyOf
        // and oneOf collapse to one field.
        Map<String, OpenAPIServiceBuilder.FieldNames> addedRef = new HashMap();
        if (allOf != null && !allOf.isEmpty()) {
            String[] allOfFields = addFields(nsRecord, allOf, openAPIData, tempDoctypes, true, addedRef);
            openAPIProperties.setAllOf(allOfFields);
        }
        if (anyOf != null && !anyOf.isEmpty()) {
            String[] anyOfFields = addFields(nsRecord, anyOf, openAPIData, tempDoctypes, true, addedRef);
            openAPIProperties.setAnyOf(anyOfFields);
        }
        if (oneOf != null && !oneOf.isEmpty()) {
            String[] oneOfFields = addFields(nsRecord, oneOf, openAPIData, tempDoctypes, true, addedRef);
            openAPIProperties.setOneOf(oneOfFields);
        }

        // The not subschema becomes a child field of its own, and its field name is stored as the
        // not marker; an unnamed not schema gets a generated name.
        if (not != null) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, not);
            NSField field = schemaType.getField(openAPIData,
                    computeName(not.getName(), openAPIData.getUntitledKey()), not, tempDoctypes, true);
            nsRecord.addField(field);
            openAPIProperties.setNot(field.getName());
        }

        openAPIProperties.setDiscriminator(getDiscriminator((Schema)composedSchema, tempDoctypes));

        openAPIProperties.setTitle(schema.getTitle());
        openAPIProperties.setDescription(schema.getDescription());
        openAPIProperties.setDefaultValue(schema.getDefault());
        openAPIProperties.setReadOnly(schema.getReadOnly());
        openAPIProperties.setWriteOnly(schema.getWriteOnly());
        openAPIProperties.setXml(getXMLProperty(schema.getXml()));
        openAPIProperties.setExternalDocs(getExternalDocs(schema.getExternalDocs()));
        openAPIProperties.setDeprecated(schema.getDeprecated());
        openAPIProperties.setExtensions(schema.getExtensions());

        nsRecord.setJson(true);
        nsRecord.setJsonSchemaProperties(openAPIProperties);

        return nsRecord;
    }


    @Override
    public void collectSchema(OpenAPIData openAPIData, Schema schema, List<String> schemaList)
            throws SwaggerBuilderException {

        ComposedSchema composedSchema = (ComposedSchema) schema;
        List<Schema> allOf = composedSchema.getAllOf();
        List<Schema> anyOf = composedSchema.getAnyOf();
        List<Schema> oneOf = composedSchema.getOneOf();

        if (allOf != null && !allOf.isEmpty()) {
            collectSchemaList(openAPIData, allOf, schemaList);
        }
        if (anyOf != null && !anyOf.isEmpty()) {
            collectSchemaList(openAPIData, anyOf, schemaList);
        }
        if (oneOf != null && !oneOf.isEmpty()) {
            collectSchemaList(openAPIData, oneOf, schemaList);
        }
    }

    /**
     * Each subschema chooses its type through SchemaFactory and appends its own names to
     * schemaList; nothing is deduplicated here.
     */
    private void collectSchemaList(OpenAPIData openAPIData, List<Schema> schemas, List<String> schemaList)
            throws SwaggerBuilderException {

        for (Schema schema : schemas) {
            SchemaType schemaType = SchemaFactory.getInstance().getSchema(schema.getName(), schema);
            schemaType.collectSchema(openAPIData, schema, schemaList);
        }
    }

    /**
     * Returns one field name per input schema, in input order. The array lines up with the list it
     * came from even when several entries point at the same existing field.
     */
    private String[] addFields(NSRecord nsRecord, List<Schema> schemaList,
                             OpenAPIData openAPIData, Map<String, NSName> tempDoctypes, boolean isRef,
                               Map<String, OpenAPIServiceBuilder.FieldNames> addedRef)
            throws SwaggerBuilderException {
        String[] allOfFields = new String[schemaList.size()];
        int i = 0;

        for (Schema schema : schemaList) {

            SchemaType schemaType = SchemaFactory.getInstance().getSchema(schema.getName(), schema);
            String fieldName = null;

            //add ref and array of ref directly
            if (schemaType instanceof RefType || (schema instanceof ArraySchema && ((ArraySchema)schema).getItems().get$ref() != null) ) {

                String ref = null;
                //boolean flag to mark if it is an array of ref type
                boolean isArray = false;
                //boolean flag to mark if field is already created of that type
                boolean exists = false;

                // An array counts here only when its items carry $ref. In that case the ref is
                // read from the items and isArray marks the list form.
                if (schemaType instanceof RefType) {
                    ref = schema.get$ref();
                } else {
                    ref = ((ArraySchema)schema).getItems().get$ref();
                    isArray = true;
                }


                //first check if a same field is already created.
                OpenAPIServiceBuilder.FieldNames fieldNames = addedRef.get(ref);

                // The first sighting of a ref gets an empty FieldNames entry, which later scalar
                // or array additions fill.
                if(fieldNames == null) {
                    fieldNames = new OpenAPIServiceBuilder.FieldNames();
                    addedRef.put(ref, fieldNames);
                }

                // isArray makes the two checks exclusive, so at most one of them reuses an
                // existing name for this slot.
                if(isArray && !Strings.isEmpty(fieldNames.array)) {
                    //No need to add the field since array of that ref is already added
                    exists = true;
                    allOfFields[i] = fieldNames.array;
                }

                if(!isArray && !Strings.isEmpty(fieldNames.scalar)) {
                    //No need to add the field since scalar of that ref is already added
                    exists = true;
                    allOfFields[i] = fieldNames.scalar;
                }

                // The rename branch follows the dimension of the built field, not isArray.
                // Example: allOf [{$ref X}, {array of $ref X}] first builds a scalar field, say N,
                // stored as scalar. The second builds a one-dimensional field; because a scalar
                // name already exists, it gets _1 appended and is stored as array, so both can sit
                // in the record.
                if(!exists) {
                    NSField body = schemaType.getField(openAPIData, schema.getName(), schema, tempDoctypes, true);
                    int dim = body.getDimensions();

                    if (dim == 0) {
                        if(!Strings.isEmpty(fieldNames.array)) {
                            body.setName(body.getName() + "_1");
                        }

                        fieldNames.scalar = body.getName();
                    } else {
                        if (!Strings.isEmpty(fieldNames.scalar)) {
                            body.setName(body.getName() + "_1");
                        }
                        fieldNames.array = body.getName();
                    }

                    nsRecord.addField(body);
                    allOfFields[i] = body.getName();
                }
            } else {
                // Inline subschemas are never deduplicated; each becomes its own field.
                fieldName = computeName(schema.getName(), openAPIData.getUntitledKey());

                NSField field = schemaType.getField(openAPIData, fieldName, schema, tempDoctypes, isRef);
                nsRecord.addField(field);
                allOfFields[i] = field.getName();
            }
            i = i + 1;
        }
        return allOfFields;
    }


    /**
     * A given name is kept unchanged. An empty or null name gets the untitled key plus the next
     * counter value, so with key K the first unnamed schema becomes K_1 and the next K_2.
     */
    private String computeName(String name, String untitledKey) {

        if (Strings.isEmpty(name)) {
            counter++;
            return untitledKey + "_" + counter;
        }

        return name;
    }
}
