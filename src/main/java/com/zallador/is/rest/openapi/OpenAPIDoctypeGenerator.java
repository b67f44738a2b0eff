package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.schema.SchemaFactory;
import com.zallador.is.rest.openapi.schema.SchemaType;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;

public class OpenAPIDoctypeGenerator {

  OpenAPIData openAPIData;

  String doctypesFolder;

  public OpenAPIDoctypeGenerator(OpenAPIData openAPIData, String doctypesFolder) {
    this.openAPIData = openAPIData;
    this.doctypesFolder = doctypesFolder;
  }

  /**
   * Requires the key to be present in tempDoctypes; a missing key throws a NullPointerException.
   */
  protected NSRecord createDocType(String key, Schema model, Map<String, NSName> tempDoctypes) throws SwaggerBuilderException {
    String nodeName = tempDoctypes.get(key).getNodeName().toString();
    NSRecord doctype = addFields(model, nodeName, tempDoctypes);
    doctype.setPackage(openAPIData.getPkg());
    doctype.setNSName(NSName.create(doctypesFolder, nodeName));
    doctype.setPublic(false);
    doctype.setJavaWrapperType(1);
    doctype.setModifiable(false);
    doctype.setComment(model.getDescription());
    return doctype;
  }

  /**
   * Fill in the NSRecord with the fields. If this is a NSRecord field itself then do nothing.
   * If it was not, then create a dummy NSRecord and add the field to that instead.
   */
  protected NSRecord addFields(Schema model, String nsName, Map<String, NSName> tempDoctypes) throws SwaggerBuilderException {
    NSRecord doctype = null;
    SchemaType schemaType = SchemaFactory.getInstance().getSchema(nsName, model);
    NSField field = schemaType.getField(openAPIData, nsName, model, tempDoctypes, false);
    // Field types 1 and 3 cannot serve as a record themselves, so they are wrapped in a JSON
    // record; any other type is assumed to be an NSRecord and cast.
    if (field.getType() == 3 || field.getType() == 1) {
      // We need to create a dummy record and add the field to that instead
      doctype = new NSRecord(openAPIData.getNamespace(), nsName, 0);
      doctype.setJson(true);
      field.setName(openAPIData.getUntitledKey() + "_1");
      doctype.addField(field);
    } else {
      doctype = (NSRecord) field;
    }
    return doctype;
  }


}
