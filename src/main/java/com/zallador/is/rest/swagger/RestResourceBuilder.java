/*
 * Turns the operations of a parsed Swagger document into REST resource nodes inside the package's
 * asset folder, one node per group of operations. getOperations groups operations either by tag or
 * by a resource name computed from each path, and generateResources creates a namespace node for
 * each group and records its name in the shared RestData. rollbackSelf uses those recorded names
 * to delete the nodes and then the resources folder. A refresh first copies the resources folder
 * on disk to a backup folder, then removes the previous nodes and regenerates them.
 * rollbackRefreshSelf reads the failure level set during backup to choose between discarding the
 * backup and restoring from it.
 */
package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.util.Files;
import com.wm.util.JournalLogger;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Builder which creates resources. Resources hold all the rest operations.
 *
 */


public class RestResourceBuilder extends SwaggerGenericBuilder {

    /**
     * Last segment of the resources folder name, and also the subfolder name used under the asset
     * and backup folders when files are copied.
     */
    static final String FOLDER_RESOURCES = "resources";
    /**
     * Label written to the debug journal entries at the start and end of each rollback.
     */
    private static final String REST_RESOURCES = "Rest Resources";

    private String resourcesFolder;

    public RestResourceBuilder(RestData restData, GenericBuilder nestedBuilder) {
        super(restData, nestedBuilder);
        // Dotted namespace name of the folder that holds the resource nodes; for example, asset
        // folder a.b gives a.b.resources.
        resourcesFolder = assetFolder + "." + FOLDER_RESOURCES;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.is.rest.swagger.GenericBuilder#buildSelf()
     */
    @Override
    protected void buildSelf() throws SwaggerBuilderException {
        // The asset folder must exist before its resources subfolder, because the subfolder name
        // is nested under it.
        createFolder(assetFolder);
        createFolder(resourcesFolder);
        generateResources();

    }

    /**
     * Creates and saves one resource node per entry of the operations map, in map order. Each node
     * is recorded against its resource name in restData so that rollback can find it.
     */
    private void generateResources() throws SwaggerBuilderException {
        String radVersion = restData.getRadVersion();
        Map<String, List<ResourceOperation>> resourceOperationMap = getOperations();
        Map<String, String> resourceToInterfaceMap = null;
        // Only RAD version 3.0 places resources in per-interface subfolders; the map is read later
        // only under the same check, so it is never used while null.
        if ("3.0".equals(radVersion)) {
            resourceToInterfaceMap = mapResourceToInterface();
        }
        List<String> tempNodeNameList = new ArrayList<String>();
        for (Map.Entry<String, List<ResourceOperation>> resourceEntry : resourceOperationMap.entrySet()) {
            String resourceName = resourceEntry.getKey();
            // The node name is the text after the last slash, so /store/order gives order; with no
            // slash, lastIndexOf returns -1 and the whole name is kept.
            String nodeName = resourceName.substring(resourceName.lastIndexOf('/') + 1);
            if (!isValidName(nodeName)) {
                // Illegal characters are replaced with underscores so the name can serve as a
                // namespace node name.
                nodeName = replaceIllegalNodeChar(nodeName, "_");
            }
            IData data = IDataFactory.create();
            IDataCursor cursor = data.getCursor();
            NSName resourceNsName;
            RESTResource resource;
            if ("3.0".equals(radVersion)) {
                resourceNsName = NSName.create(resourcesFolder, nodeName);
                // When the resource maps to an interface name, the node moves into
                // resources.<interface> and that folder chain is created first; otherwise the node
                // stays directly in the resources folder.
                if (!StringUtils.isEmpty(resourceToInterfaceMap.get(resourceName))) {
                    resourceNsName = NSName.create(resourcesFolder + "." + resourceToInterfaceMap.get(resourceName), nodeName);
                    createFolderRecursively(resourceNsName.getInterfaceName().toString());
                }
                resource = new RESTResource(resourceNsName.getFullName());
                resource.setResourceName(resourceName);
            } else {
                // For versions other than 3.0, names chosen so far in this run are collected in
                // tempNodeNameList and passed to computeNodeName with each new name; the 3.0
                // branch never uses this list.
                nodeName = computeNodeName(nodeName, tempNodeNameList);
                tempNodeNameList.add(nodeName);
                resourceNsName = NSName.create(resourcesFolder, nodeName);
                resource = new RESTResource(resourceNsName.getFullName());
            }
            // These keys describe the node to NSRESTResource.create: its full name, owning
            // package, node type and the resource's own data.
            cursor.insertAfter("node_nsName", resourceNsName);
            cursor.insertAfter("node_pkg", restData.getPkg().getName());
            cursor.insertAfter("node_type", NSRESTResource.TYPE);
            cursor.insertAfter("restResource", resource.getIData());
            cursor.destroy();

            NSRESTResource resourceNode = NSRESTResource.create(restData.getNamespace(), data);

            // All operations of the group go into this single node.
            resourceNode.addResourceOperations(resourceEntry.getValue());

            resourceNode.setOriginURI(restData.getSourceUri());

            // The node is marked not modifiable, and the LOCK_REQUIRED flag is added to the node
            // data that makeNode receives.
            resourceNode.setModifiable(false);
            IData resourceIData = resourceNode.getAsData();
            IDataUtil.put(resourceIData.getCursor(), "LOCK_REQUIRED", "false");
            try {
                // The node is saved through the server's makeNode service. Any failure is logged
                // with the node name and rethrown as SwaggerBuilderException, keeping the message
                // text when there is one and otherwise wrapping the exception.
                Service.doInvoke(NSName.create("wm.server.ns:makeNode"), resourceIData);
            } catch (Exception e) {
                JournalLogger.logInfo(1, 166, resourceNode.getNSName());
                if (e.getMessage() != null) {
                    throw new SwaggerBuilderException(e.getMessage());
                } else {
                    throw new SwaggerBuilderException(e);
                }
            }
            JournalLogger.logDebug(6, 166, resourceNode.getNSName());
            // The name is recorded only after makeNode succeeds, so rollback deletes only nodes
            // that were actually saved.
            restData.setRestResource(resourceName, resourceNode.getNSName());
        }
    }

    /**
     * RAD version 2.0 groups operations by tag; every other version, 3.0 included, groups them by
     * a resource name derived from the path.
     */
    protected Map<String, List<ResourceOperation>> getOperations() {
        // The cast requires restData to be a SwaggerData.
        Swagger swagger = ((SwaggerData) restData).getSwagger();
        String radVersion = restData.getRadVersion();
        Map<String, Path> paths = swagger.getPaths();
        Map<String, List<ResourceOperation>> resourceOperationMap = null;
        if ("2.0".equals(radVersion)) {
            resourceOperationMap = getResourceOperationsByTags(paths);
        } else {
            resourceOperationMap = getResourceOperations(paths);
        }
        return resourceOperationMap;
    }

    /**
     * Groups the operations of all paths by the resource name computed from each path.
     */
    private Map<String, List<ResourceOperation>> getResourceOperations(Map<String, Path> paths) {
        // A LinkedHashMap keeps resources in the order their first path appears, which fixes the
        // order in which nodes are created.
        Map<String, List<ResourceOperation>> resourceOperationMap = new LinkedHashMap<String, List<ResourceOperation>>();
        for (Map.Entry<String, Path> path : paths.entrySet()) {
            // Several paths may yield the same resource name; their operations are then appended
            // to one shared list.
            String resourceName = computeResourceName(path.getKey());
            List<ResourceOperation> resourceOperationList;
            if (resourceOperationMap.containsKey(resourceName)) {
                resourceOperationList = resourceOperationMap.get(resourceName);
            } else {
                resourceOperationList = new LinkedList<ResourceOperation>();
                resourceOperationMap.put(resourceName, resourceOperationList);
            }
            Map<HttpMethod, Operation> operationMap = path.getValue().getOperationMap();
            for (Map.Entry<HttpMethod, Operation> operationEntry : operationMap.entrySet()) {
                List<String> methods = new ArrayList<String>();
                methods.add(operationEntry.getKey().name());
                // This key looks up the service generated for the operation and is built from the
                // path plus the HTTP method name; for example, /pets and GET give /pets_GET.
                String opIdentifier = path.getKey() + "_" + operationEntry.getKey().name();
                // Each ResourceOperation carries the path, the full service name and a list
                // holding exactly one method.
                ResourceOperation resourceOperation = new ResourceOperation(path.getKey(), restData.getService(opIdentifier).getFullName(),
                        methods);
                resourceOperationList.add(resourceOperation);
            }
        }
        return resourceOperationMap;
    }

    /**
     * Groups the operations of all paths by the tag name of each operation.
     */
    private Map<String, List<ResourceOperation>> getResourceOperationsByTags(Map<String, Path> paths) {
        Map<String, List<ResourceOperation>> resourceOperationMap = new LinkedHashMap<String, List<ResourceOperation>>();
        for (Map.Entry<String, Path> path : paths.entrySet()) {
            Map<HttpMethod, Operation> operationMap = path.getValue().getOperationMap();
            for (Map.Entry<HttpMethod, Operation> operationEntry : operationMap.entrySet()) {
                // Each operation is grouped on its own, so operations on one path land in
                // different resources when their tags differ.
                String tag = getTagName(operationEntry.getValue().getTags());
                List<String> methods = new ArrayList<String>();
                methods.add(operationEntry.getKey().name());
                String opIdentifier = path.getKey() + "_" + operationEntry.getKey().name();
                ResourceOperation resourceOperation = new ResourceOperation(path.getKey(), restData.getService(opIdentifier).getFullName(),
                        methods);
                List<ResourceOperation> resourceOperationList;
                if (resourceOperationMap.containsKey(tag)) {
                    resourceOperationList = resourceOperationMap.get(tag);
                } else {
                    resourceOperationList = new LinkedList<ResourceOperation>();
                    resourceOperationMap.put(tag, resourceOperationList);
                }
                resourceOperationList.add(resourceOperation);
            }
        }
        return resourceOperationMap;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.is.rest.swagger.GenericBuilder#rollbackSelf()
     */
    @Override
    protected void rollbackSelf() throws SwaggerBuilderException {
        JournalLogger.logDebug(8, 166, REST_RESOURCES);
        Map<String, NSName> restResoucres = restData.getRestResources();
        // Entries are removed through the iterator inside the loop, which empties the map without
        // a ConcurrentModificationException.
        Iterator<String> it = restResoucres.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next();
            NSName nsName = restResoucres.get(name);
            deleteNode(restData.getPkg().getName(), nsName);
            it.remove();
        }
        // The folder is deleted only if it exists, so rollback also completes when buildSelf
        // failed before creating it.
        if (restData.getNamespace().nodeExists(NSName.create(resourcesFolder))) {
            deleteNode(restData.getPkg().getName(), NSName.create(resourcesFolder));
        }
        JournalLogger.logDebug(9, 166, REST_RESOURCES);
    }

    @Override
    protected void refreshSelf() throws SwaggerBuilderException {
        // Failure level 3 marks that the backup itself failed, before any previous resource was
        // removed; rollbackRefreshSelf reads this level.
        try {
            backup(restData.getPrevResources(), FOLDER_RESOURCES);
        } catch (SwaggerBuilderException e) {
            restData.setFailureLevel(3);
            throw e;
        }
        // Old nodes are removed only after the backup succeeded, and new ones are then generated
        // into the same folder.
        removeAssets(restData.getPrevResources(), resourcesFolder);
        generateResources();
    }

    // copy to backup folder
    @Override
    protected void backup(Map<String, NSName> nodes, String folder) throws SwaggerBuilderException {
        Package srcpkg = restData.getPkg();
        // These are the store paths of the asset and backup subfolders; for example, folder
        // resources with asset a.b and backup c.d copies a.b.resources to c.d.resources.
        File srcDir = srcpkg.getStore().getNodePath(NSName.create(assetFolder + "." + folder));
        File tgtDir = srcpkg.getStore().getNodePath(NSName.create(backupFolder + "." + folder));
        copy(srcpkg, srcDir, tgtDir);
    }

    /**
     * Recursively copies the files and subdirectories of srcDir into tgtDir, skipping every file
     * named node.idf. I/O failures are logged and rethrown as SwaggerBuilderException.
     */
    private void copy(Package srcpkg, File srcDir, File tgtDir) throws SwaggerBuilderException {
        try {
            // The target directory is created even when the source turns out to be missing.
            tgtDir.mkdirs();
            String[] list = srcDir.list();
            // list returns null when srcDir does not exist or is not a directory, so there is
            // nothing to copy.
            if (list == null) {
                return;
            }
            int len = list.length;
            for (int i = 0; i < len; i++) {
                File srcFile = new File(srcDir, list[i]);
                if (srcFile.isFile()) {
                    File tgtFile = new File(tgtDir, list[i]);
                    if (list[i].equals("node.idf")) {
                        continue;
                    }
                    Files.copy(srcFile, tgtFile);
                } else if (srcFile.isDirectory()) {
                    // Subdirectories are copied by recursion into a target directory of the same
                    // name.
                    File tgtFile = new File(tgtDir, srcFile.getName());
                    copy(srcpkg, srcFile, tgtFile);
                }
            }
        } catch (IOException e) {
            JournalLogger.logError(12, 166, new Object[] { srcDir, tgtDir, e.getMessage() });
            if (e.getMessage() != null) {
                throw new SwaggerBuilderException(e.getMessage());
            } else {
                throw new SwaggerBuilderException(e);
            }

        }
    }

    @Override
    protected void rollbackRefreshSelf() throws SwaggerBuilderException {
        JournalLogger.logDebug(8, 166, REST_RESOURCES);
        // Level 3 means refresh stopped during backup, so the previous nodes are still in place
        // and only the partial backup has to be removed.
        if (restData.getFailureLevel() == 3) {
            removeBackup(FOLDER_RESOURCES);
        } else {
            // Otherwise the newly generated nodes are removed, the backed-up files are copied back
            // and the previous nodes are reloaded from disk.
            removeAssets(restData.getRestResources(), resourcesFolder);
            copyBackFromBackup(restData.getPrevResources(), FOLDER_RESOURCES);
            // The array is sized to the number of previous resources and filled with their names,
            // in the map's iteration order.
            NSName[] nodesToReload = new NSName[restData.getPrevResources().size()];
            restData.getPrevResources().entrySet().stream().map(stringNSNameEntry -> stringNSNameEntry.getValue()).collect
              (Collectors.toList()).toArray(nodesToReload);
            // Reloads only these nodes of the package so that the restored files take effect.
            PackageManager.loadPackagePartial(restData.getPkg().getName(), nodesToReload);
        }
        JournalLogger.logDebug(9, 166, REST_RESOURCES);
    }

    // copy back files from backup to asset folder
    @Override
    protected void copyBackFromBackup(Map<String, NSName> map, String folder) throws SwaggerBuilderException {
        Package srcpkg = restData.getPkg();
        File srcDir = srcpkg.getStore().getNodePath(NSName.create(backupFolder + "." + folder));
        // Nothing is restored when no backup directory exists.
        if (srcDir.exists()) {
            File tgtDir = srcpkg.getStore().getNodePath(NSName.create(assetFolder + "." + folder));
            copy(srcpkg, srcDir, tgtDir);
        }
    }

    @Override
    void deleteBackup() {
        // Removes the backup resources directory with File.delete.
        Package srcpkg = restData.getPkg();
        File srcDir = srcpkg.getStore().getNodePath(NSName.create(backupFolder + "." + FOLDER_RESOURCES));
        srcDir.delete();
    }
}
