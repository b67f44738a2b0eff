/*
 * Turns a number schema into a single field of type code 3. The field uses Java wrapper type 6
 * when the schema requires integers and 11 otherwise. Limits, multipleOf, conditional and not
 * clauses and exclusive bounds are collected as entries in propertiesList. They are written to the
 * field in one setContentType call, and then the field is added to the record.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.ConditionalSchema;
import com.zallador.is.jsonschema.NumberSchema;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A spec for number schema
 */

public class NumberSchemaDocBuilder extends JsonDocBuilder {
    public static String minimum = "minimum";
    public static String maximum = "maximum";
    public static String exclusiveMinimumLimit = "exclusiveMinimum";
    public static String exclusiveMaximumLimit = "exclusiveMaximum";
    public static String multipleOf = "multipleOf";
    /**
     * Compared with schemaVersion to decide how exclusive bounds are stored.
     */
    public static String DRAFT_4 = "http://json-schema.org/draft-04/schema#";
    NumberSchema numberSchema = null;
    List<JsonPropertiesContainer> propertiesList = new ArrayList<>();

    protected NumberSchemaDocBuilder(DocBuilderInfo info){
        super(info);
        numberSchema = (NumberSchema) info.getSchema();
    }

    /**
     * Given a number schema in a json schema, creates corresponding number field in IS .
     *  Extracts various properties of json number schema
     * @param ns
     * @param name
     * @param nsRec
     * @param dim
     */
    public void describePropertiesToDoc(Namespace ns, String name, NSRecord nsRec, int dim){
        NSField field =  new NSField(ns,name,3,dim);
        setAnnotations(field,numberSchema.getId(), numberSchema.getTitle(),numberSchema.getDescription(),numberSchema.isReadOnly(),numberSchema.isWriteOnly());
        // integer or double wrapper type
        if (numberSchema.requiresInteger()) {
            field.setJavaWrapperType(6);
        }
        else {
            field.setJavaWrapperType(11);
        }
        field.setJson(true);
        // An absent keyword gives a null entry, which setContentType drops, so only limits that
        // are present get stored.
        propertiesList.add(populateContainer(minimum,numberSchema.getMinimum()));
        propertiesList.add(populateContainer(maximum,numberSchema.getMaximum()));
        propertiesList.add(populateContainer(multipleOf,numberSchema.getMultipleOf()));
        ConditionalSchemaDocBuilder conditionalBuilder = new ConditionalSchemaDocBuilder();
        // The conditional builder appends its own entries to this same list.
        conditionalBuilder.describeConditionalSchema(propertiesList,numberSchema.getConditionalSchema());
        if(numberSchema.getNotSchema() != null){
            // A not clause that wraps a conditional schema is stored as statement text built by
            // getConditionalSchemaStmt; any other excluded schema is stored through its
            // toString().
            if (numberSchema.getNotSchema().getMustNotMatch() instanceof ConditionalSchema) {
                StringBuilder stringBuilder= new StringBuilder();
                conditionalBuilder.getConditionalSchemaStmt((ConditionalSchema) numberSchema.getNotSchema().getMustNotMatch(),stringBuilder);
                propertiesList.add(populateContainer(NOT,stringBuilder.toString()));
            } else {
                propertiesList.add(populateContainer(NOT,numberSchema.getNotSchema().getMustNotMatch().toString()));
            }
        }
        // Must run before setContentType, because it only appends to propertiesList.
        describeExclusiveMinimumMaximum();
        setContentType(field, propertiesList);
        nsRec.addField(field);
    }

    /**
     * Draft-04 gives exclusive bounds as booleans beside minimum and maximum, and later drafts
     * give them as numeric limits. With a null or draft-04 version,
     * {"maximum":10,"exclusiveMaximum":true} stores true; with any other version,
     * {"exclusiveMaximum":10} stores 10. A bound is added only when the schema reports it as
     * present.
     */
    public void describeExclusiveMinimumMaximum() {
        if (numberSchema.isExclusiveMaximumPresent()) {
            if (schemaVersion == null || DRAFT_4.equals(schemaVersion)) {
                propertiesList.add(populateContainer(exclusiveMaximumLimit,numberSchema.isExclusiveMaximum()));
            }
            else {
                propertiesList.add(populateContainer(exclusiveMaximumLimit,numberSchema.getExclusiveMaximumLimit()));
            }
        }

        if (numberSchema.isExclusiveMinimumPresent()) {
            if (schemaVersion == null || DRAFT_4.equals(schemaVersion)) {
                propertiesList.add(populateContainer(exclusiveMinimumLimit,numberSchema.isExclusiveMinimum()));
            }
            else {
                propertiesList.add(populateContainer(exclusiveMinimumLimit,numberSchema.getExclusiveMinimumLimit()));
            }
        }
    }
}
