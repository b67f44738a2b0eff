/*
 * Rewrites the filter expressions of a broker-local trigger when a node it refers to is renamed.
 * Each path is parsed into items that give a condition index, a filter index and the filter text.
 * The matching message-type/filter pair is fetched, and the old name is replaced in the filter
 * text. Each rewritten path is recorded as a refactored item and set to null in the caller's
 * array. The trigger's own nodeChanged then handles any other references.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.TriggerPathInfo;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.lang.ns.search.TriggerBody;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.text.Strings;

import java.util.Collection;
import java.util.List;

public class TriggerRef {

    /**
     * Returns true if any filter was rewritten or if nodeChanged reports a change; paths is
     * modified in place, and items gains one entry per rewritten filter.
     */
    public static boolean changeReferences(NSBrokerLocalTrigger trigger,
            String[] paths, NSName oldName, NSName newName,
            Collection<Item> items, String varSubPath) {
        boolean ret = false;
        String oldString = oldName.toString();
        String newString = newName.toString();
        String newFilter = null;
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (path != null) {
                ServicePathInfo.ServicePathItem[] triggerPathItems = null;
                try {
                    // A parse failure only prints the stack trace, and the path is then skipped
                    // because triggerPathItems stays null.
                    triggerPathItems = TriggerPathInfo.current()
                            .parsePath(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (triggerPathItems != null) {
                    int conditionIndex = -1;
                    int filterIndex = -1;
                    // Only a "filter" item sets this flag; a "umFilter" item supplies the text but
                    // leaves it false, so the rewritten text goes to setUMFilter instead of the
                    // local filter source.
                    boolean isLocalFilter = false;
                    String filterString = null;
                    for (ServicePathInfo.ServicePathItem triggerPathItem : triggerPathItems) {
                        String attr = triggerPathItem.getType();
                        if ("conditions".equals(attr)) {
                            conditionIndex = triggerPathItem.getIndex();
                        } else if ("Filter".equals(attr)) {
                            filterIndex = triggerPathItem.getIndex();
                        } else if ("filter".equals(attr)) {
                            isLocalFilter = true;
                            filterString = triggerPathItem.getSubPath();
                        } else if ("umFilter".equals(attr)) {
                            filterString = triggerPathItem.getSubPath();
                        }
                    }
                    // A path that lacks a condition index, a filter index or non-empty filter text
                    // is left in paths, still non-null, for other handlers.
                    if (conditionIndex < 0 || filterIndex < 0
                            || Strings.isEmpty(filterString)) {
                        continue; // node comprising old name was not found.
                    }
                    List<MessageTypeFilterPair> messageTypeFilterPairList = trigger
                            .getConditions()[conditionIndex]
                            .getMessageTypeFilterPairs();
                    MessageTypeFilterPair filterPair = messageTypeFilterPairList
                            .get(filterIndex);
                    // Substitute old name with new name
                    newFilter = SearchUtil.replaceStringInExpressionUsingEE(
                            filterString, oldString, newString, varSubPath,
                            null);

                    // An empty replacement result changes neither the filter nor the path entry,
                    // so that path does not set ret.
                    if (!Strings.isEmpty(newFilter)) {
                        if (isLocalFilter) {
                            filterPair.getFilter().setSource(newFilter);
                        } else {
                            filterPair.setUMFilter(newFilter);
                        }

                        Item item = new Item(new TriggerBody(), paths[i]);
                        item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
                        items.add(item);

                        paths[i] = null;
                        ret = true;
                    }
                }
            }
        }

        // This runs even when no path was rewritten, and its result is combined with ret.
        boolean retForOthers = ((Trigger) trigger).nodeChanged(oldName, newName);
        return ret || retForOthers;
    }
}
