package com.wm.app.b2b.server.util;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility methods for RestV2 Resource CRUD Operations
 *
 */
public class RESTV2ResourceHelper {

    /**
     *
     * Create folder structure and return Nodes created. Not create the folder name if it already exist.
     *
     * @param ns {@link Namespace} object
     * @param node {@link NSNode} object
     * @param pkg {@link com.wm.app.b2b.server.Package} object
     * @return Nodes created, or null if all folders already exist
     * @throws Exception throws exception
     */
    public static final IData createFolderStructure(Namespace ns, NSNode node, com.wm.app.b2b.server.Package pkg) throws Exception {
        //Create folder structure
        NSRESTResource rrNode = (NSRESTResource)node;
        // The list must be mutable because removeIf below removes from it.
        List<String> folderNames = Stream.of(rrNode.getResourceFolderName(),
                rrNode.getDocTypeFolderName(), rrNode.getServiceFolderName())
                        .collect(Collectors.toList());
        //drop the folders that already exist in the package
        folderNames.removeIf((folder) ->
            {
                // A folder is skipped only if it exists and its description is stored in this
                // package; a folder of the same name in another package is still created.
                Interface folderNode = (Interface)ns.getNode(NSName.create(folder));
                com.wm.app.b2b.server.Package pkgNode = (com.wm.app.b2b.server.Package)ns.getPackage(pkg.getName());
                if( (folderNode !=null) && pkgNode.getStore().descriptionExists(folderNode.getNSName()))
                    return true;
                return false;
            }
        );
        // Only missing folders are created; the returned IData is what rollbackFolderStructure
        // later deletes.
        if(!folderNames.isEmpty()) {
            IData[] nodes = new IData[folderNames.size()];
            for (int i = 0; i < nodes.length; i++) {
                IDataMap folderNode = new IDataMap();
                folderNode.put("node_nsName", folderNames.get(i));
                folderNode.put("node_pkg", pkg.getName());
                folderNode.put("node_type", "interface");
                nodes[i] = folderNode.getIData();
            }
            IData nodesData = new IDataMap("nodes", nodes).getIData();
            Service.doInvoke(NSName.create("wm.server.nsimpl:makeNodes"), nodesData);
            return nodesData;
        }
        return null;
    }

    /**
     *
     * Create Associate Doctypes for the Resource
     *
     * @param ns Namespace
     * @param nsNode RESTV2Resource Node
     * @param pkg Package
     * @param assocDocTypeName Associate Doctype name
     * @param setAttributes whether to set the doctype fields from the resource
     * @throws Exception throws exception
     */
    public static void createAssociateDocType(Namespace ns, NSRESTResource nsNode, com.wm.app.b2b.server.Package pkg, String assocDocTypeName, boolean setAttributes) throws Exception {
        // The new record is read-only in the editor because its fields are derived from the
        // resource.
        NSRecord assocDocType = new NSRecord(ns, nsNode.getResourceName(), 0);
        assocDocType.setPackage(pkg);
        assocDocType.setNSName(NSName.create(assocDocTypeName));
        assocDocType.setModifiable(false);
        if (setAttributes) {
            nsNode.setAssocDocTypeFields(ns, assocDocType);
        }
        // The doctype is saved before its name is recorded on the resource.
        NSFacade.saveNewNSNode(assocDocType);
        nsNode.setAssocDocTypeName(assocDocTypeName);
    }

    /**
     *
     * Update the passed doctype by the Resource node.
     *
     * @param assocDocTypeName Associate DocType name
     * @param restResource RESTV2Resource Node
     * @throws Exception throws exception
     */
    public static void updateDocType(String assocDocTypeName, NSRESTResource restResource) throws Exception {
        Namespace ns = Namespace.current();
        NSNode record = ns.getNode(assocDocTypeName);
        // True means an existing record was found and is updated; false means a new one is saved.
        boolean isCreated = true;
        NSRecord assocDocType;
        // Create new if the associate record doc type does not exist
        if (record != null && record.getNodeTypeObj().equals(NSRecord.TYPE) && record.getPackage().equals(restResource.getPackage())) {
            assocDocType = (NSRecord)record;
            //Remove modifiable from the existing doctype
            assocDocType.setModifiable(false);
        }  else {
            // The record's local name is the last part of the full name, e.g. "a.b:Doc" gives
            // "Doc".
            assocDocType = new NSRecord(ns, NSName.create(assocDocTypeName).getNodeName().toString(), 0);
            assocDocType.setPackage(restResource.getPackage());
            assocDocType.setNSName(NSName.create(assocDocTypeName));
            assocDocType.setModifiable(false);
            isCreated = false;
        }
        // Fields are refreshed from the resource for both reused and new records.
        restResource.setAssocDocTypeFields(ns, assocDocType);

        if (isCreated) {
            NSFacade.updateNSNode(assocDocType);
        } else {
            NSFacade.saveNewNSNode(assocDocType);
        }
        restResource.setAssocDocTypeName(assocDocType.getNSName().toString());
    }

    /**
     * If node with node name already exists, returns an appended node name to
     * support unique node name
     *
     * @param nsName Node Name
     * @return Unique Node Name
     */
    public static NSName getNextNodeName(NSName nsName) {
        int postFix = 0;

        String newNsName = nsName.getFullName();
        // Tries name, name_1, name_2 and so on until one is free; the suffix always builds on the
        // original name.
        while (Namespace.current().getNode(newNsName) != null) {
            postFix++;
            newNsName = nsName.getFullName() + "_" + postFix;
        }
        return NSName.create(newNsName);
    }

    /**
     *
     * Rollback the folder structure if creation from resource failed.
     *
     *
     * @param ns {@link Namespace}
     * @param foldersCreated foldersCreated from {@link RESTV2ResourceHelper#createFolderStructure(Namespace, NSNode, com.wm.app.b2b.server.Package)}
     */
    public static void rollbackFolderStructure(Namespace ns, IData foldersCreated) {
        // Null means no folders were created, so there is nothing to undo.
        if(foldersCreated!=null) {
            try {
                // Failures are logged and swallowed so a rollback error does not hide the original
                // failure.
                Service.doInvoke(NSName.create("wm.server.nsimpl:deleteNodes"), foldersCreated);
            } catch (Exception e) {
                Server.logError(e);
            }
        }
    }

    /**
     * Returns the provided collection, or an empty one if it is null
     *
     * @param c
     *            collection
     * @return the collection, never null
     */
    public static <T> Collection<T> nullSafe(Collection<T> c) {
        return c == null ? Collections.emptyList() : c;
    }
}
