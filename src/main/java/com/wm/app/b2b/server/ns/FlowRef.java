/*
 * Walks a tree of flow elements under a flow root to list the services it invokes and the record
 * types named in its map paths, and rewrites those names after a rename. getReferencedServices and
 * its two private helpers gather NSReference entries, each paired with a path string made by the
 * thread's current FlowPathInfo. changeFlowReferences takes such paths back, resolves each to a
 * node through the same FlowPathInfo, and edits invokes, map-set values or path strings in place.
 * Handled paths are nulled in the caller's array and results are reported as Item entries, so the
 * caller learns what was left undone from both. After its path loop, changeRecRefs sweeps the
 * whole tree, and getInvalidFlowMapPaths checks map paths against a record with the same path
 * machinery.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;

public class FlowRef {

    /**
     * Supplies the message attached to NOT_REFACTORED results; key "160.3" is the only one read
     * here.
     */
    static final ResourceBundle bundle =
            ResourceBundle.getBundle("com.wm.lang.ns.resources.RefactorMessageBundle");

    /**
     * Get the NSRefs contained in this flow service.
     */
    static NSReference[] getReferencedServices(FlowRoot flowSvc) {
        // A null root yields null, while a tree with no references yields the shared
        // REFERENCE_NONE constant, so callers must tell the two apart.
        if (flowSvc == null) return null;
        List collector = new List();
        collectServiceRef(flowSvc, collector);
        if (collector.size() == 0) {
            return NSReference.REFERENCE_NONE;
        } else {
            NSReference[] refs = new NSReference[collector.size()];
            collector.copyInto(refs);
            return refs;
        }
    }

    /**
     * Recursive walk that appends to collector in tree order. An invoke adds the references from
     * its input map, then its own service, then the references from its output map. This branch
     * does not visit the invoke's child nodes from getNodes. Map copy, set and delete steps are
     * leaves here, and every other element is entered only through its nodes.
     */
    private static void collectServiceRef(FlowElement flow, List collector) {
        if (flow == null) return;
        FlowPathInfo pathProc = (FlowPathInfo) FlowPathInfo.current();
        if (flow instanceof FlowInvoke) {
            if (flow.getInputMap() != null) {
                collectServiceRef(flow.getInputMap(), collector);
            }
            NSName service = ((FlowInvoke) flow).getService();
            if (service != null) {
                // The path identifies the invoke element itself; an invoke with a null service
                // adds nothing.
                String path = pathProc.createPath(flow);
                collector.addElement(new NSReference(service, path));
            }
            if (flow.getOutputMap() != null) {
                collectServiceRef(flow.getOutputMap(), collector);
            }
        } else if (flow instanceof FlowMapCopy) {
            FlowMapCopy copy = (FlowMapCopy) flow;
            // A copy can name records on both sides, so the from and to paths are scanned under
            // separate attribute names. Those names go into the created path, which lets the
            // reference be resolved later to the correct side.
            collectRecordRef(copy.getParsedFrom(), copy, "from_field", collector);
            collectRecordRef(copy.getParsedTo(), copy, "to_field", collector);
        } else if (flow instanceof FlowMapSet) {
            FlowMapSet set = (FlowMapSet) flow;
            collectRecordRef(set.getParsedPath(), set, "field", collector);
        } else if (flow instanceof FlowMapDelete) {
            FlowMapDelete delete = (FlowMapDelete) flow;
            collectRecordRef(delete.getParsedPath(), delete, "field", collector);
        } else {
            FlowElement[] nodes = flow.getNodes();
            if (nodes == null) return;
            for (int i = 0; i < nodes.length; i++) {
                collectServiceRef(nodes[i], collector);
            }
        }
    }

    /**
     * Adds one reference for each path item that carries a namespace name. The reference path
     * points at the map node, the attribute, and the path prefix ending at that item. Example: for
     * items a, b, c where only b names a record, one reference is built from a's text followed by
     * b's text, and c is left out. A null pathInfo adds nothing.
     */
    private static void collectRecordRef(MapWmPathInfo pathInfo, FlowElement node, String attr, List collector) {
        if (pathInfo == null) return;
        WmPathItem[] items = pathInfo.getPathItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getNSName() != null) {
                StringBuilder wmpath = new StringBuilder();
                for (int j = 0; j <= i; j++) {
                    wmpath.append(items[j].toString());
                }
                String path =
                        ((FlowPathInfo) FlowPathInfo.current()).createPath(node, attr, wmpath.toString());
                collector.addElement(new NSReference(NSName.create(items[i].getNSName()), path));
            }
        }
    }

    /**
     * For each path, resolves the element it addresses and replaces oldName with newName there.
     * Handled entries of paths are set to null, and successes are added to items as REFACTORED_OK.
     * The return value tells whether any path changed. varSubPath is passed to expression
     * rewriting and to field renaming in standalone maps. isRefactor selects expression-aware
     * rewriting of strings and makes unresolved nodes be reported immediately.
     */
    static boolean changeFlowReferences(FlowRoot root, String[] paths, NSName oldName, NSName newName,
                                        Collection<Item> items, String varSubPath, boolean isRefactor) {
        boolean changed = false;
        String oldString = oldName.toString();
        String newString = newName.toString();
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (path == null) {
                continue; // skip nulls
            }
            FlowElement parent = root;
            String attr = null;
            String subPath = null;
            ServicePathInfo.ServicePathItem[] servicePathItems = null;
            // Walks every path item except the last to find the element that holds the target.
            // When a step resolves to something other than a FlowElement, the previous parent is
            // kept. The last item supplies the attribute type and sub path. Any failure while
            // parsing or walking is ignored, which leaves parent at root and attr and subPath
            // null, so the later branch that tests attr does not match.
            try {
                servicePathItems = ((FlowPathInfo) FlowPathInfo.current()).parsePath(path);
                for (int j = 0; j < servicePathItems.length - 1; j++) {
                    Object o = ((FlowPathInfo) FlowPathInfo.current()).get(parent,
                            servicePathItems[j]);
                    if (o instanceof FlowElement) {
                        parent = (FlowElement) o;
                    }
                }
                attr = servicePathItems[servicePathItems.length - 1].getType();
                subPath = servicePathItems[servicePathItems.length - 1].getSubPath();
            } catch (Exception e) {
                //do nothing
            }
            // The node is resolved again from the whole path, independently of the parent walk
            // above.
            Object node = ((FlowPathInfo) FlowPathInfo .current()) .get(root, path);
            // An invoke is rewritten only when it calls exactly oldName; an invoke of any other
            // service falls through to the last else branch.
            if (node instanceof FlowInvoke
                    && oldName.equals(((FlowInvoke) node).getService())) {
                ((FlowInvoke) node).setService(newName);
                changed = true;

                // The item records the path before the path is nulled below.
                Item item = new Item(new FlowBody(), paths[i]);
                item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                items.add(item);
                paths[i] = null;
            } else if (node instanceof FlowMapSet) {
                FlowMapSet mapSet = (FlowMapSet) node;
                NSField inputType = mapSet.getInputType();
                Object input = mapSet.getInput();
                NSSignature sig = getPipelineSignature(root, parent);
                // changed is cleared so that the REFACTORED_OK decision below reflects only this
                // path's edits; the earlier result is merged back afterwards.
                boolean changedBefore = changed;
                changed = false;
                // The type code and dimension count choose how the set value is cast. Code 1 with
                // 0, 1 or 2 dimensions is read as String, String[] or String[][]. Code 2 with 0 or
                // 1 dimensions is read as a Values record or record array. Any other combination
                // edits nothing.
                if ((inputType.getType() == 1) && inputType.getDimensions() == 0) {
                    String field = (String) input;
                    String updatedString = SearchUtil.replaceStringInExpressionUsingSimple(field, oldString, newString,
                            varSubPath, sig);
                    // An empty result from the replacement counts as no change and leaves the
                    // value as it was.
                    if(!Strings.isEmpty(updatedString)) {
                        mapSet.setInput(updatedString);
                        changed = true;
                    }
                } else if ((inputType.getType() == 1) && inputType.getDimensions() == 1) {
                    String[] fields = (String[]) input;
                    for (int arrayIndex = 0; arrayIndex < fields.length; arrayIndex++) {
                        String updatedString = SearchUtil.replaceStringInExpressionUsingSimple(fields[arrayIndex],
                                oldString, newString, varSubPath, sig);
                        if(!Strings.isEmpty(updatedString)) {
                            fields[arrayIndex] = updatedString;
                            changed = true;
                        }
                    }
                } else if ((inputType.getType() == 1) && inputType.getDimensions() == 2) {
                    String[][] fields = (String[][]) input;
                    for (int arrayIndex = 0; arrayIndex < fields.length; arrayIndex++) {
                        for (int nestedIndex = 0; nestedIndex < fields[arrayIndex].length; nestedIndex++) {
                            String updatedString = SearchUtil.replaceStringInExpressionUsingSimple(fields[arrayIndex][nestedIndex],
                                    oldString, newString, varSubPath, sig);
                            if(!Strings.isEmpty(updatedString)) {
                                fields[arrayIndex][nestedIndex] = updatedString;
                                changed = true;
                            }
                        }
                    }
                } else if ((inputType.getType() == 2) && inputType.getDimensions() == 0) {
                    // Only the first field of the record type is read and rewritten; the record's
                    // other fields are not touched.
                    Values fieldValue = (Values) input;
                    NSField[] fields = ((NSRecord) inputType).getFields();
                    String val = fieldValue.getString(fields[0].getName());
                    String updatedString = SearchUtil.replaceStringInExpressionUsingSimple(val, oldString, newString,
                            varSubPath, sig);
                    if(!Strings.isEmpty(updatedString)) {
                        fieldValue.put(fields[0].getName(), updatedString);
                        changed = true;
                    }
                } else if ((inputType.getType() == 2) && inputType.getDimensions() == 1) {
                    Values[] fieldValue = (Values[]) input;
                    NSField[] fields = ((NSRecord) inputType).getFields();
                    for (int j = 0; j < fieldValue.length; j++) {
                        String val = fieldValue[j].getString(fields[0].getName());
                        String updatedString = SearchUtil.replaceStringInExpressionUsingSimple(val, oldString,
                                newString, varSubPath, sig);
                        if(!Strings.isEmpty(updatedString)) {
                            fieldValue[j].put(fields[0].getName(), updatedString);
                            changed = true;
                        }
                    }
                }
                // changed is cleared for this path above, so only a path whose value was
                // rewritten is marked as handled.
                if (changed) {
                    Item item = new Item(new FlowBody(), paths[i] );
                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                    items.add(item);
                    paths[i] = null;
                }
                changed = changed || changedBefore;
            } else if (node instanceof String) {
                // When refactoring, oldString is searched first in each variable path of an
                // expression and then in the whole text; a string that is not an expression is
                // searched directly.
                if (isRefactor) {
                    String field = (String) node;
                    int index = -1;
                    if(SearchUtil.isExpression(field)){
                        java.util.List<String> tokenList = SearchUtil.getPathFromExpression(field, false);
                        for(String token : tokenList) {
                            index = token.indexOf(oldString);
                            if(index >= 0) {
                                break;
                            }
                        }
                        if(index < 0) {
                            index = field.indexOf(oldString);
                        }
                    } else {
                        index = field.indexOf(oldString);
                    }
                    if (index >= 0) {
                        // The signature is built only after a match is found, because building it
                        // can look up an invoked service in the namespace.
                        NSSignature sig = getPipelineSignature(root, parent);
                        String updatedString = SearchUtil.replaceStringInExpressionUsingEE(field, oldString, newString,
                                varSubPath, sig);
                        ((FlowPathInfo) FlowPathInfo.current()).set(root, updatedString, path, items);
                        changed = true;
                        paths[i] = null;
                    } else if (parent.getParent() instanceof FlowMap && parent instanceof FlowMapSet
                            && "field".equals(attr)) {
                        ((FlowMapSet) parent).setField(field);
                        WmPathItem[] mapPathItem =
                                WmPathInfo.parsePath(((FlowMapSet) parent).getParsedPath().getPathString());
                        WmPathItem[] subPathItem = WmPathInfo.parsePath(subPath);
                        WmPathItem[] filteredPathItem =
                                Arrays.copyOfRange(subPathItem, mapPathItem.length, subPathItem.length);
                        NSField inputTypeField = ((FlowMapSet) parent).getInputType();
                        if (inputTypeField instanceof NSRecord) {
                            NSField fieldFound =
                                    NSRecordWmPathProcessor.get((NSRecord) inputTypeField, filteredPathItem);
                            if ((fieldFound != null) && oldString.equals(fieldFound.getName())) {
                                fieldFound.setName(newString);
                            }
                        }
                        Object input = ((FlowMapSet) parent).getInput();
                        if (input instanceof IData) {
                            IData data = (IData) input;
                            boolean varUpdated = updateVariableNameInMapSet(data, filteredPathItem, newString);
                            if (varUpdated) {
                                Item item = new Item(new FlowBody(), path );
                                item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                                items.add(item);
                                changed = true;
                                paths[i] = null;
                            }
                        } else if(input instanceof IData[]){
                            IData[] data = (IData[])input;
                            // Each array element is updated separately, and each element that
                            // changes adds its own item for the same path.
                            for(int j=0; j< data.length; j++){
                                boolean varUpdated = updateVariableNameInMapSet(data[j], filteredPathItem, newString);
                                if (varUpdated) {
                                    Item item = new Item(new FlowBody(), path );
                                    item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                                    items.add(item);
                                    changed = true;
                                    paths[i] = null;
                                }
                            }
                        }
                    }
                } else {
                    // Without isRefactor, every occurrence of oldString is replaced literally,
                    // scanning left to right without overlaps. Example: field "x.old.y.old", old
                    // "old", new "new". The match at 2 appends "x." and "new" and moves start to
                    // 5. The match at 8 appends ".y." and "new" and moves start to 11. Start now
                    // equals the length, so the loop stops, nothing trails, and the result is
                    // "x.new.y.new".
                    String field = (String) node;
                    int index = field.indexOf(oldString);
                    if (index >= 0) {
                        StringBuilder newPath = new StringBuilder();
                        int start = 0;
                        // When indexOf finds no further match it returns -1, which is below start
                        // and ends the loop; the remaining tail is then appended below.
                        while (index >= start) {
                            newPath.append(field.substring(start, index));
                            newPath.append(newString);
                            start = index + oldString.length();
                            if (start >= field.length()) {
                                break;
                            }
                            index = field.indexOf(oldString, start);
                        }
                        if (start < field.length()) {
                            newPath.append(field.substring(start));
                        }
                        ((FlowPathInfo) FlowPathInfo .current()).set(root, newPath.toString(), path, items);
                        changed = true;
                        paths[i] = null;
                    }
                }
            } else {
                // When refactoring, a node that is not handled is reported and logged here.
                // Otherwise the path stays in the array and the final loop reports it.
                if(isRefactor) {
                    Item item = new Item(new FlowBody(), paths[i]);
                    item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED, bundle.getString("160.3")));
                    items.add(item);
                    JournalLogger.logError(8, 160, root.getNSName(),
                            paths[i]);
                    paths[i] = null;
                }
            }
            // changed carries over from earlier paths and is reset only by the map-set branch, so
            // once any path has changed, this block also runs for later paths. A STANDALONE map
            // around the parent renames the field under both subPath and varSubPath. Any other
            // mode treats the map's parent as an invoke and renames the field in its input map,
            // its output map and any enclosing map.
            if(changed) {
                FlowElement mapElement = parent.getParent();
                if (mapElement instanceof FlowMap) {
                    if ("STANDALONE".equals(((FlowMap) mapElement).getMode())) {
                        ((FlowMap) mapElement).changeFieldName(oldName, newName, subPath, Namespace.current());
                        ((FlowMap) mapElement).changeFieldName(oldName, newName, varSubPath, Namespace.current());
                    } else {
                        FlowInvoke flowInvoke = (FlowInvoke) mapElement.getParent();
                        if (flowInvoke.getInputMap() != null) {
                            flowInvoke.getInputMap().changeFieldName(oldName, newName, subPath, Namespace.current());
                        }
                        if (flowInvoke.getOutputMap() != null) {
                            flowInvoke.getOutputMap().changeFieldName(oldName, newName, subPath, Namespace.current());
                        }
                        FlowElement parentMap = flowInvoke.getParent();
                        if (parentMap instanceof FlowMap) {
                            ((FlowMap) parentMap).changeFieldName(oldName, newName, subPath, Namespace.current());
                        }
                    }
                }
                
            }
	    }
        // Any path still non-null was not handled and is reported as NOT_REFACTORED and logged,
        // except the literal entry "PARENT_WSD", which is skipped without a report.
        for (String remainingPath : paths) {
            if(remainingPath != null && !remainingPath.equals("PARENT_WSD")) {
                Item item = new Item(new FlowBody(), remainingPath);
                item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED, bundle.getString("160.3")));
                items.add(item);
                JournalLogger.logError(8, 160, root.getNSName(),
                        remainingPath);
            }
        }
        // Runs over the whole tree whatever the per-path outcome; the new name comes before the
        // old one in the argument order.
        changeRecRefs(root, newString,oldString);
        return changed;
    }
	
	/**
	 * Follows filteredPathItem down through nested IData and returns true if a key was renamed to
	 * updatedString. A nested IData continues the walk inside that document. An IData array
	 * recurses into each of its elements with the items still remaining. A failed lookup nulls the
	 * cursor and ends the walk, so a partial match renames nothing at this level. An empty item
	 * array also renames nothing and returns false.
	 */
	private static boolean updateVariableNameInMapSet(IData data, WmPathItem[] filteredPathItem, String updatedString) {
        boolean isUpdated = false;
        IDataCursor foundCursor = null;
        IData tempData = data;
        for(int pathItemIdx=0 ; pathItemIdx < filteredPathItem.length ; pathItemIdx++) {
            foundCursor = IDataWmPathProcessor.findCursor(tempData, filteredPathItem[pathItemIdx]);
            if(foundCursor == null) {
                break;
            }
            Object valueAtCursor = foundCursor.getValue();
            if(valueAtCursor instanceof IData) {
                tempData = (IData) valueAtCursor;
            } else if(valueAtCursor instanceof IData[]) {
                for(int i=0; i< ((IData[])valueAtCursor).length; i++) {
                    boolean thisUpdated = updateVariableNameInMapSet(((IData[])valueAtCursor)[i],
                            Arrays.copyOfRange(filteredPathItem, pathItemIdx+1, filteredPathItem.length),
                            updatedString);
                    if(thisUpdated) {
                        isUpdated = true;
                    }
                }
            }
        }
        // The key at the last cursor found, which is the final path item when every lookup
        // succeeded, is renamed in place.
        if(foundCursor != null) {
            foundCursor.setKey(updatedString);
            isUpdated = true;
        }
        return isUpdated;
    }

    /**
     * Builds the signature used to interpret expressions in a map step. The map is the element
     * itself or its direct parent; any other element, or a map with an unrecognised mode, gives
     * null. STANDALONE uses the pipeline signature at the element. INVOKEINPUT pairs the pipeline
     * input at the element with the invoked service's input. INVOKEOUTPUT pairs the invoked
     * service's output with the pipeline output at the element two levels above the map.
     */
    private static NSSignature getPipelineSignature(FlowRoot root, FlowElement element) {
        NSSignature pipelineSignature = null;
        FlowMap map = null;
        if (element instanceof FlowMap) {
            map = (FlowMap) element;
        } else if (element.getParent() instanceof FlowMap) {
            map = (FlowMap) element.getParent();
        }
        if (map != null) {
            String mode = map.getMode();
            if ("STANDALONE".equals(mode)) {
                pipelineSignature = root.getSignatureState(Namespace.current(), null).getPipelineSignature(element, true);
            } else if ("INVOKEINPUT".equals(mode)) {
                NSName invokedSvc = ((FlowMapInvoke) map.getParent()).getService();
                // The invoked service is looked up by name in the namespace to read its declared
                // signature.
                BaseService service = Namespace.getService(invokedSvc);
                NSSignature svcSig = service.getSignature();
                pipelineSignature = new NSSignature(root.getSignatureState(Namespace.current(), null)
                        .getPipelineSignature(element, true).getInput(), svcSig.getInput());
            } else if ("INVOKEOUTPUT".equals(mode)) {
                NSName invokedSvc = ((FlowMapInvoke) map.getParent()).getService();
                BaseService service = Namespace.getService(invokedSvc);
                NSSignature svcSig = service.getSignature();
                pipelineSignature = new NSSignature(svcSig.getOutput(), root.getSignatureState(Namespace.current(), null)
                        .getPipelineSignature(map.getParent().getParent(), true).getOutput());
            }
        }
		return pipelineSignature;
    }

    /**
     * Walks the whole subtree and passes the names to each map, and to the input and output maps
     * of each invoke, with the new name first. Unlike collectServiceRef, this walk also visits the
     * children of invokes, because getNodes is called for every element.
     */
    static void changeRecRefs(FlowElement fe, String newName, String oldName) {
        if (fe == null) return;
        if (fe instanceof FlowMap) {
            FlowMap fm = (FlowMap) fe;
            fm.changeRecRefs(newName, oldName, Namespace.current());
        }
        if (fe instanceof FlowInvoke) {
            FlowMap fmIn = fe.getInputMap();
            FlowMap fmOut = fe.getOutputMap();
            if (fmIn != null) {
                fmIn.changeRecRefs(newName, oldName, Namespace.current());
            }
            if (fmOut != null) {
                fmOut.changeRecRefs(newName, oldName, Namespace.current());
            }
        }

        FlowElement[] nodes = fe.getNodes();
        if (nodes == null) return;
        for (int i = 0; i < nodes.length; i++) {
            changeRecRefs(nodes[i], newName, oldName);
        }
    }

    /**
     * Validates each path against record through FlowPathInfo. The result is an array parallel to
     * paths, holding the validator's answer for each invalid path and null for each valid one.
     */
    static String[] getInvalidFlowMapPaths(FlowRoot root, String[] paths, NSRecord record) {
        if (root == null || paths == null || record == null) return null;

        String[] invalid = new String[paths.length];
        boolean found = false;
        for (int i = 0; i < paths.length; i++) {
            invalid[i] = ((FlowPathInfo) FlowPathInfo.current()).validateMapPath(root,
                    paths[i], record);
            if (invalid[i] != null) {
                found = true;
            }
        }
        // Null is returned when any argument is null or no path is invalid, so a non-null result
        // always has at least one non-null entry.
        if (!found) return null;
        return invalid;
    }
}
