/*
 * Turns an enum schema into one field on a record. If the schema's type list has exactly one entry
 * and it equals "string" in any case, the field gets type code 1, its enum keyword holds each
 * value's string form, and its picklist holds only the values that are Strings. Otherwise the
 * field gets type code 3 and keeps the raw values. In both cases the annotations and the enum
 * entry are written to the field's JSON properties before the field is added to the record.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.EnumSchema;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A spec for enum schema
 */

public class EnumSchemaDocBuilder extends JsonDocBuilder {

    private EnumSchema enumSchema;
    List<JsonPropertiesContainer> propertiesList = new ArrayList<>();

    protected EnumSchemaDocBuilder(DocBuilderInfo info){
        super(info);
        this.enumSchema = (EnumSchema) info.getSchema() ;
         }

    /**
     * Example: with type ["string"] and values "a", 5 and null, the enum list holds "a", "5" and
     * null, in set order, but the picklist holds only "a".
     */
    public void describeEnumProperties(Namespace ns, String name, NSRecord nsRec, int dim){
        NSField nsField = null;
        if (enumSchema.getType() != null && enumSchema.getType().size() == 1 && ((String) enumSchema.getType().get(0)).equalsIgnoreCase("string")) {
            // string field type
            nsField = new NSField(ns, name, 1, dim);
            propertiesList
                    .add(new JsonPropertiesContainer("enum", getStringValues(enumSchema.getPossibleValues()), JsonPropertiesContainer.Types.LIST));
            // only non-null string values become picklist options
            List<Object> pickList = enumSchema.getPossibleValues().stream()
                    .filter(Objects::nonNull)
                    .filter(v -> v instanceof String)
                    .collect(Collectors.toList());
            nsField.setStringOptions(pickList.toArray(new String[pickList.size()]));
        } else {
            // object field type
            nsField = new NSField(ns, name, 3, dim);
            propertiesList
                    .add(new JsonPropertiesContainer("enum", getObjectValues(enumSchema.getPossibleValues()), JsonPropertiesContainer.Types.LIST));
        }
        nsField.setJson(true);
        setAnnotations(nsField, enumSchema.getId(),enumSchema.getTitle(),enumSchema.getDescription(), enumSchema.isReadOnly(), enumSchema.isWriteOnly());
        setContentType(nsField, propertiesList);
        nsRec.addField(nsField);
    }

    private String[] getStringValues(Set<Object> values){
        return
        values
                .stream()
                .map(this::getString)
                .toArray(String[]::new);
    }

    private Object[] getObjectValues(Set<Object> values){
        return
        values
                .stream()
                .toArray();
    }

    /**
     * A null value stays null rather than becoming the text "null", so null enum entries are kept
     * as nulls.
     */
    String getString(Object obj){
        if (Objects.nonNull(obj)){
            return obj.toString();
        }
        return null;
    }

}
