/*
 * Turns the definitions of the Swagger model held in the shared RestData into Integration Server
 * document types, stored as nodes in a docTypes folder under the asset folder. buildSelf creates
 * them from scratch. refreshSelf backs up the previous doctypes, deletes those whose definition is
 * gone, and rewrites or recreates the rest. createDoctypesNSNames names every definition before
 * any node is made, so createDocType and addFields can turn references between definitions into
 * node names. Each doctype written is recorded with setDoctype, and the two rollback methods read
 * that record to undo a build or a refresh.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;

import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.RefModel;
import io.swagger.models.Swagger;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DoctypeBuilder extends SwaggerGenericBuilder
{
    private static final String ASSET_NAME = "Doctypes";

    /**
     * Set when the instance is initialized, after the superclass constructor has run, so it holds
     * whatever assetFolder was at that moment with ".docTypes" appended.
     */
    protected String doctypesFolder = (assetFolder + ".docTypes");

    public DoctypeBuilder(RestData restData)
    {
        super(restData, null);
    }

    @Override
    protected void buildSelf() throws SwaggerBuilderException
    {
        Swagger swagger = ((SwaggerData)this.restData).getSwagger();
        Map definitions = swagger.getDefinitions();
        // With no definitions nothing is built, and the asset folders are not created either.
        if (definitions == null)
            return;
        createFolder(assetFolder);
        createFolder(doctypesFolder);

        // Names for every key are computed before any node exists, so a field pointing at another
        // definition can resolve that definition's node name even if it is created later in this
        // loop.
        Map tempDoctypes = createDoctypesNSNames(definitions.keySet());

        Iterator entryIterator = definitions.entrySet()
                .iterator();
        while (entryIterator.hasNext())
        {
            Map.Entry modelEntry = (Map.Entry)entryIterator.next();
            String key = (String)modelEntry.getKey();

            Model model = (Model)modelEntry.getValue();
            // Definitions that are a reference at their root, or are not doctypes, get no node of
            // their own here.
            if ((!isRefAtRoot(model)) && (isDoctype(model)) && (tempDoctypes.containsKey(key)))
            {

                NSRecord doctype = createDocType(key, model, tempDoctypes);
                createDoctypeNode(doctype);
                JournalLogger.logDebug(4, 166, doctype.getNSName());
                // Recording the key and name lets rollbackSelf find this node and delete it.
                this.restData.setDoctype(key, doctype.getNSName());
            }
        }

    }

    @Override
    protected void rollbackSelf() throws SwaggerBuilderException
    {
        JournalLogger.logInfo(8, 166, "Doctypes");
        Map generatedDoctypes = this.restData.getDoctypes();
        Iterator it = generatedDoctypes.keySet()
                .iterator();
        while (it.hasNext())
        {
            String name = (String)it.next();
            NSName nsName = (NSName)generatedDoctypes.get(name);
            deleteNode(this.restData.getPkg().getName(), nsName);
            // Each entry is removed through the iterator of the map returned by getDoctypes once
            // its node has been deleted.
            it.remove();
        }
        // The folder is removed only after the doctypes inside it, and only if it exists.
        if (this.restData.getNamespace()
                .nodeExists(NSName.create(this.doctypesFolder)))
        {
            deleteNode(this.restData.getPkg().getName(), NSName.create(this.doctypesFolder));
        }
        JournalLogger.logInfo(9, 166, "Doctypes");
    }

    @Override
    protected void refreshSelf() throws SwaggerBuilderException
    {
        createFolder(assetFolder);
        // The backup is taken before anything is deleted or rewritten, so rollbackRefreshSelf can
        // copy the previous doctypes back.
        backupDoctypes();

        Swagger swagger = ((SwaggerData)this.restData).getSwagger();
        Map definitions = swagger.getDefinitions();
        if (definitions != null)
        {
            createFolder(this.doctypesFolder);

            Map tempDoctypes = createDoctypesNSNames(definitions.keySet());

            // Previous doctypes whose definition key is no longer in the Swagger model are deleted
            // first.
            deleteMissingDoctypes(tempDoctypes);

            Iterator entryIterator = definitions.entrySet()
                    .iterator();
            while (entryIterator.hasNext())
            {
                Map.Entry modelEntry = (Map.Entry)entryIterator.next();
                String key = (String)modelEntry.getKey();

                Model model = (Model)modelEntry.getValue();

                if ((!isRefAtRoot(model)) && (isDoctype(model)) && (tempDoctypes.containsKey(key)))
                {

                    NSName docNSName = (NSName)this.restData.getPrevDoctypes()
                            .get(key);
                    // An existing node is reused only if it still exists and its full name starts
                    // with the doctypes folder. Otherwise a fresh doctype is created, even if a
                    // previous name is known.
                    if ((docNSName != null) && (this.restData.getNamespace().nodeExists(docNSName)) && (docNSName.getFullName().startsWith(this.doctypesFolder)))
                    {
                        NSNode node = Namespace.current().getNode(docNSName);
                        if (!(node instanceof NSRecord))
                        {
                            throw new SwaggerBuilderException("Node " + docNSName + " already exists with an incorrect type");
                        }
                        NSRecord doctype = (NSRecord)this.restData.getNamespace().getNode(docNSName);
                        // The fields are cleared and rebuilt, so properties dropped from the
                        // definition do not survive the refresh.
                        doctype.removeAllFields();
                        addFields(model, doctype, tempDoctypes);
                        updateDoctypeNode(doctype);
                        this.restData.setDoctype(key, doctype.getNSName());
                    }
                    else
                    {
                        NSRecord doctype = createDocType(key, model, tempDoctypes);

                        createDoctypeNode(doctype);
                        this.restData.setDoctype(key, doctype.getNSName());
                    }
                }
                else
                {
                    // For a key that no longer qualifies as a doctype, any node already at its
                    // computed name is deleted, so a stale record does not linger.
                    NSName docName = (NSName)tempDoctypes.get(key);
                    if ((docName != null) && (this.restData.getNamespace().nodeExists(docName))) {
                        deleteNode(this.restData.getPkg().getName(), docName);
                    }
                }
            }
        }
        else
        {
            // Without definitions the empty map matches no key, so every previous doctype is
            // deleted.
            deleteMissingDoctypes(Collections.emptyMap());
        }
    }

    protected void backupDoctypes() throws SwaggerBuilderException {
        createFolder(this.backupFolder);
        createFolder(this.assetFolder + ".$backup.docTypes");
        try
        {
            backup(this.restData.getPrevDoctypes(), "docTypes");
        }
        catch (SwaggerBuilderException e)
        {
            // Failure level 1 tells rollbackRefreshSelf that the backup itself failed, so there is
            // nothing to restore.
            this.restData.setFailureLevel(1);
            throw e;
        }
    }

    protected void deleteMissingDoctypes(Map<String, NSName> tempDoctypes) throws SwaggerBuilderException
    {
        for (String key : this.restData.getPrevDoctypes().keySet())
            if (!tempDoctypes.containsKey(key))
                deleteNode(this.restData.getPkg().getName(), (NSName)this.restData.getPrevDoctypes().get(key));
    }

    /**
     * The LinkedHashMap keeps the definitions' order. Each name is added to tempDocName right
     * after it is computed, so computeNodeName sees all the names already given out.
     */
    protected Map<String, NSName> createDoctypesNSNames(Collection<String> definitions) throws SwaggerBuilderException
    {
        Map validDoctypeNSNames = new LinkedHashMap();
        List tempDocName = new ArrayList();
        for (String key : definitions) {
            String docName = computeNodeName(key, tempDocName);
            tempDocName.add(docName);
            validDoctypeNSNames.put(key, NSName.create(doctypesFolder, docName));
        }
        return validDoctypeNSNames;
    }

    protected void updateDoctypeNode(NSRecord doctype) throws SwaggerBuilderException {
        IData docIData = doctype.getAsData();
        // The flag is added to the node's own data, and that data is then sent to putNode.
        IDataUtil.put(docIData.getCursor(), "UNLOCK_REQUIRED", Boolean.TRUE.toString());
        try {
            Service.doInvoke(NSName.create("wm.server.ns:putNode"), docIData);
        } catch (Exception e) {
            JournalLogger.logError(10, 166, doctype.getNodeTypeObj().toString(), doctype.getNSName().getFullName());

            // The original message is kept when there is one; otherwise the whole exception is
            // wrapped.
            if (e.getMessage() != null)
                throw new SwaggerBuilderException(e.getMessage());

            throw new SwaggerBuilderException(e);
        }
    }

    @Override
    void deleteBackup()
    {
        try {
            removeBackup("docTypes");
        } catch (Exception e) {
            // Failures in removing the backup are only logged, never thrown.
            JournalLogger.logError(0, 166, e.getMessage());
        }
    }

    @Override
    protected void rollbackRefreshSelf() throws SwaggerBuilderException {
        JournalLogger.logInfo(8, 166, "Doctypes");
        // At level 1 the backup never completed, so the partial backup and the backup folder are
        // removed. At any other level the doctypes generated by this refresh are removed and the
        // previous ones are copied back from the backup.
        if (this.restData.getFailureLevel() == 1) {
            removeBackup("docTypes");

            deleteNode(this.restData.getPkg().getName(), NSName.create(this.backupFolder));
        } else {
            removeAssets(this.restData.getDoctypes(), this.doctypesFolder);
            copyBackFromBackup(this.restData.getPrevDoctypes(), "docTypes");
        }
        JournalLogger.logInfo(9, 166, "Doctypes");
    }

    NSRecord createDocType(String key, Model model, Map<String, NSName> tempDoctypes) throws SwaggerBuilderException {
        // The key must be present in tempDoctypes, because the node name comes from the NSName
        // computed for it in advance.
        String nodeName = ((NSName)tempDoctypes.get(key)).getNodeName().toString();
        NSRecord doctype = new NSRecord(this.restData.getNamespace(), nodeName, 0);
        doctype.setPackage(this.restData.getPkg());
        doctype.setNSName(NSName.create(this.doctypesFolder, nodeName));
        doctype.setPublic(false);
        doctype.setJavaWrapperType(1);
        doctype.setModifiable(false);
        doctype.setComment(model.getDescription());
        addFields(model, doctype, tempDoctypes);
        return doctype;
    }

    private void addFields(Model model, NSRecord doctype, Map<String, NSName> tempDoctypes) throws SwaggerBuilderException
    {
        doctype.setOriginURI(this.restData.getSourceUri());
        doctype.setComment(model.getDescription());
        Map properties = model.getProperties();
        // An array model becomes a doctype with a single list field (dimension 1). The field takes
        // the referenced definition's simple name, or "_generatedInput" when the items are not a
        // reference.
        if ((model instanceof ArrayModel)) {
            Property property = ((ArrayModel)model).getItems();
            String name = "_generatedInput";
            if ((property instanceof RefProperty))
                name = ((RefProperty)property).getSimpleRef();

            NSField field = createField(name, property, tempDoctypes);
            field.setDimensions(1);
            // Whether the items property is required decides whether the list field is optional.
            if (property.getRequired())
                field.setOptional(false);
            else
                field.setOptional(true);
            doctype.addField(field);
        } else if ((model instanceof RefModel)) {
            // A reference model is filled from the definition it points to, and that definition
            // must be among the named ones or the build fails.
            RefModel refModel = (RefModel)model;
            String def = refModel.getSimpleRef();
            NSName refNSName = (NSName)tempDoctypes.get(def);
            if (refNSName == null) {
                throw new SwaggerBuilderException("Definition not available");
            }
            Model actualModel = (Model)((SwaggerData)this.restData).getSwagger().getDefinitions().get(def);

            // A target that is not a doctype yields one field, named and typed after the target's
            // own name, type and format.
            if (!isDoctype(actualModel)) {
                NSField field = new NSField(this.restData.getNamespace(), ((ModelImpl)actualModel).getName(), 1, 0);
                setType(((ModelImpl)actualModel).getType(), ((ModelImpl)actualModel).getFormat(), field);
                doctype.addField(field);
            } else {
                Map actualProps = actualModel.getProperties();
                for (Iterator propertyIterator = actualProps.entrySet().iterator(); propertyIterator.hasNext(); ) { Map.Entry propertyEntry = (Map.Entry)propertyIterator.next();

                    NSField field = createField((String)propertyEntry.getKey(), (Property)propertyEntry.getValue(), tempDoctypes);

                    if ((model instanceof ModelImpl)) {
                        if ((((ModelImpl)model).getRequired() == null) || (!((ModelImpl)model).getRequired().contains(propertyEntry.getKey())))
                            field.setOptional(true); if (((ModelImpl)model).getRequired() == null)
                            field.setOptional(true);
                    }
                    // The content type is applied after optionality, once the field's final
                    // settings are known.
                    setContentType((Property)propertyEntry.getValue(), field);
                    doctype.addField(field);
                }
            }
        }
        else if (properties != null) {
            // A plain object model gets one field per property, in the map's iteration order.
            for (Iterator propertyIterator = properties.entrySet().iterator(); propertyIterator.hasNext(); ) { Map.Entry propertyEntry = (Map.Entry)propertyIterator.next();

                NSField field = createField((String)propertyEntry.getKey(), (Property)propertyEntry.getValue(), tempDoctypes);

                if ((model instanceof ModelImpl)) {
                    // A property is marked optional when the model has no required list, or when
                    // its name is not in that list. For example, with required = [id] and
                    // properties id and name, name becomes optional while id keeps the setting
                    // createField gave it.
                    if ((((ModelImpl)model).getRequired() == null) || (!((ModelImpl)model).getRequired().contains(propertyEntry.getKey())))
                        field.setOptional(true); if (((ModelImpl)model).getRequired() == null)
                        field.setOptional(true);
                }
                setContentType((Property)propertyEntry.getValue(), field);
                // Fields are added in property order, so the doctype's field order follows the
                // definition.
                doctype.addField(field);
            }
        }
    }
}
