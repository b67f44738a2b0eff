/*
 * Turns a not schema into a single field of type code 3. It annotates the field and stores the
 * excluded schema's string form under the not keyword in the field's JSON properties before adding
 * the field to the record.
 */
package com.wm.app.b2b.server.json.schema;

import com.zallador.is.jsonschema.NotSchema;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.JsonPropertiesContainer;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A spec for Not Schema
 */

public class NotSchemaDocBuilder extends JsonDocBuilder{

    NotSchema notSchema;
    List<JsonPropertiesContainer> propertiesList = new ArrayList<>();
    public static String not = NOT;

    public NotSchemaDocBuilder(DocBuilderInfo info){
       super(info);
        notSchema = (NotSchema) info.getSchema();
    }

    /**
     * getMustNotMatch() must be non-null here, because its toString() result becomes the stored
     * value.
     */
    void describePropertiesToDoc(Namespace ns, String name, NSRecord nsRec, int dim){
        NSField field = new NSField(ns,name,3,dim);
        field.setJson(true);
        setAnnotations(field,notSchema.getId(), notSchema.getTitle(),notSchema.getDescription(),notSchema.isReadOnly(),notSchema.isWriteOnly());
        propertiesList.add(new JsonPropertiesContainer(not,notSchema.getMustNotMatch().toString(), JsonPropertiesContainer.Types.STRING));
        setContentType(field, propertiesList);
        nsRec.addField(field);
    }
}
