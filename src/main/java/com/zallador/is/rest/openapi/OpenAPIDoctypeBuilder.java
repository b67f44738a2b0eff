/*
 * Builds and refreshes the document types that mirror an OpenAPI model's component schemas,
 * delegating each record's construction to OpenAPIDoctypeGenerator. buildSelf creates the asset
 * and doctypes folders, then one doctype per named schema, recording each generated name in the
 * shared OpenAPIData. After that it drains the inline schemas that the data has collected.
 * refreshSelf backs up the current doctypes and deletes those no longer named. It then updates
 * surviving records in place or creates new ones, drains the inline schemas the same way, and
 * removes the doctypes folder when no doctypes remain recorded.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RestData;
import com.zallador.is.rest.swagger.DoctypeBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OpenAPIDoctypeBuilder extends DoctypeBuilder {

  /**
   * The same object as the inherited restData, cast once so OpenAPI-specific accessors are
   * available.
   */
  OpenAPIData openAPIData;

  public OpenAPIDoctypeBuilder(RestData restData) {
    super(restData);
    openAPIData = (OpenAPIData) restData;
  }

  @Override
  protected void buildSelf() throws SwaggerBuilderException {

    OpenAPI openAPI = openAPIData.getOpenAPI();

    // Check if components exist
    if (openAPI.getComponents() == null) {
      // Returning before the folders are created means a model without components or schemas
      // produces no folders at all.
      return;
    }

    Map<String, Schema> schemas = openAPI.getComponents().getSchemas();

    if (schemas == null) {
      return;
    }

    createFolder(assetFolder);
    createFolder(doctypesFolder);

    // Maps each schema name to the namespace name its doctype will get; the generator looks names
    // up here to resolve references between schemas.
    Map<String, NSName> tempDoctypes = createDoctypesNSNames(schemas.keySet());

    // Loop through all the models and define each one
    Schema model;

    OpenAPIDoctypeGenerator doctypeGenerator = new OpenAPIDoctypeGenerator(openAPIData, doctypesFolder);

    for (Map.Entry<String, Schema> modelEntry : schemas.entrySet()) {
      String key = modelEntry.getKey();
      model = modelEntry.getValue();

      if (!tempDoctypes.containsKey(key)) {
        continue;
      }

      NSRecord doctype;
      doctype = doctypeGenerator.createDocType(key, model, tempDoctypes);
      createDoctypeNode(doctype);
      JournalLogger.logDebug(4, 166, doctype.getNSName());
      // Recording the generated name in the data lets later lookups by schema name find this
      // doctype.
      openAPIData.setDoctype(key, doctype.getNSName());
    }

    // create the inline schemas that were found in path and operations into the doctypes
    while (!openAPIData.getInlineSchemas().isEmpty()) {
      for (Map.Entry<String, Schema> entry : openAPIData.getInlineSchemas().entrySet()) {
        String key = entry.getKey();
        NSName docNsName = NSName.create(key);
        Schema schema = entry.getValue();
        tempDoctypes.put(docNsName.getNodeName().toString(), docNsName);
        NSRecord doctype;
        doctype = doctypeGenerator.createDocType(key, schema, tempDoctypes);
        createDoctypeNode(doctype);
        restData.setDoctype(key, doctype.getNSName());
        openAPIData.getInlineSchemas().remove(key);
        JournalLogger.logDebug(4, 166, doctype.getNSName());
      }
    }
  }

  @Override
  protected void refreshSelf() throws SwaggerBuilderException {

    createFolder(assetFolder);
    // The backup is taken before any doctype is deleted, updated or created.
    backupDoctypes();

    OpenAPI openAPI = openAPIData.getOpenAPI();

    // Check if components and schemas exist
    if (openAPI.getComponents() == null || openAPI.getComponents().getSchemas() == null) {
      deleteMissingDoctypes(Collections.emptyMap());
    } else {
      createFolder(doctypesFolder);
      OpenAPIDoctypeGenerator doctypeGenerator = new OpenAPIDoctypeGenerator(openAPIData, doctypesFolder);

      Map<String, Schema> schemas = openAPI.getComponents().getSchemas();
      Map<String, NSName> tempDoctypes = createDoctypesNSNames(schemas.keySet());
      deleteMissingDoctypes(tempDoctypes);
      Map<String, NSName> previousDoctypes = new HashMap<>();
      // A copy of the previous name map is what deleteUnusedInlineDoctypes receives.
      previousDoctypes.putAll(openAPIData.getPrevDoctypes());

      OpenAPIUtils.deleteUnusedInlineDoctypes(assetFolder, openAPIData, previousDoctypes);

      // Loop through all the models and define each one
      for (Map.Entry<String, Schema> modelEntry : schemas.entrySet()) {
        String key = modelEntry.getKey();
        Schema model = modelEntry.getValue();
        NSRecord doctype;
        if (tempDoctypes.containsKey(key)) {
          NSName docNSName = openAPIData.getPrevDoctypes().get(key);
          // An existing doctype is reused only if its previous name still exists and lies under
          // the doctypes folder; otherwise a new one is created. A non-record node at that name
          // aborts the refresh.
          if (docNSName != null && openAPIData.getNamespace().nodeExists(docNSName)
                  && docNSName.getFullName().startsWith(doctypesFolder)) {
            Namespace namespace = Namespace.current();
            NSNode node = namespace.getNode(docNSName);
            if (node instanceof NSRecord) {
              doctype = (NSRecord) openAPIData.getNamespace().getNode(docNSName);
              updateRecord(doctype, key, model, tempDoctypes, doctypeGenerator);
              updateDoctypeNode(doctype);
              openAPIData.setDoctype(key, doctype.getNSName());
            } else {
              throw new SwaggerBuilderException("Node " + docNSName + " already exists with an incorrect type");
            }
          } else {
            doctype = doctypeGenerator.createDocType(key, model, tempDoctypes);
            createDoctypeNode(doctype);
            openAPIData.setDoctype(key, doctype.getNSName());
          }
        } else {
          NSName docName = tempDoctypes.get(key);
          if (docName != null && openAPIData.getNamespace().nodeExists(docName)) {
            deleteNode(openAPIData.getPkg().getName(), docName);
          }
        }
      }

      // create the inline schemas that were found in path and operations into the doctypes
      while (!openAPIData.getInlineSchemas().isEmpty()) {
        for (Map.Entry<String, Schema> entry : ((OpenAPIData) restData).getInlineSchemas().entrySet()) {
          String key = entry.getKey();
          NSName docNsName = NSName.create(key);
          Schema schema = entry.getValue();
          tempDoctypes.put(docNsName.getNodeName().toString(), docNsName);
          NSRecord doctype;
          doctype = doctypeGenerator.createDocType(key, schema, tempDoctypes);
          createDoctypeNode(doctype);
          openAPIData.setDoctype(key, doctype.getNSName());
          openAPIData.getInlineSchemas().remove(key);
          JournalLogger.logDebug(4, 166, doctype.getNSName());
        }
      }
    }

    // After a refresh that leaves no recorded doctypes, the now-empty doctypes folder is deleted.
    if (openAPIData.getDoctypes() == null || openAPIData.getDoctypes().isEmpty()) {
      deleteNode(openAPIData.getPkg().getName(), NSName.create(doctypesFolder));
    }
  }

  /**
   * Keeps the existing record object, and with it its node name, but replaces its content with a
   * freshly generated record's fields, optional and nillable flags, comment and JSON schema
   * properties. The old fields are cleared first so fields dropped from the schema do not linger.
   */
  private void updateRecord(NSRecord doctype, String key, Schema model, Map<String, NSName> tempDoctypes,
                            OpenAPIDoctypeGenerator doctypeGenerator) throws SwaggerBuilderException {
    doctype.removeAllFields();
    NSRecord newDoctype = doctypeGenerator.createDocType(key, model, tempDoctypes);
    NSField[] fields = newDoctype.getFields();
    for (NSField field : fields) {
      doctype.addField(field);
    }
    doctype.setOptional(newDoctype.isOptional());
    doctype.setNillable(newDoctype.isNillable());
    doctype.setComment(newDoctype.getComment());
    doctype.setJsonSchemaProperties(newDoctype.getJsonSchemaProperties());
  }
}
