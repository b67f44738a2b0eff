/*
 * Turns an IData description of a trigger condition into an ICondition. Each entry of
 * documentTypeFilterPairs becomes a MessageTypeFilterPair. joinType selects the class: AND, XOR or
 * OR, in any case, give a JoinCondition with that join constant, and any other value, including
 * N/A or a missing one, gives a SimpleCondition.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds trigger conditions from their data: name, service, joinType (AND, XOR, OR or N/A) and
 * documentTypeFilterPairs (documentType, filterSource, umFilter), the form in which conditions
 * are listed.
 */
public final class ConditionFactory {

    /**
     * Set only by initialize; being volatile, it lets isInitialized see the value from other
     * threads without locking.
     */
    private static volatile boolean _initialized;

    private ConditionFactory() {
    }

    /** Prepares the factory. Safe to call again. */
    public static synchronized void initialize() {
        _initialized = true;
    }

    public static boolean isInitialized() {
        return _initialized;
    }

    public static ICondition create(IData data) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        try {
            String name = IDataUtil.getString(c, "name");
            String service = IDataUtil.getString(c, "service");
            String joinType = IDataUtil.getString(c, "joinType");
            IData[] pairData = IDataUtil.getIDataArray(c, "documentTypeFilterPairs");
            List<MessageTypeFilterPair> pairs = new ArrayList<MessageTypeFilterPair>();
            if (pairData != null) {
                for (IData p : pairData) {
                    IDataCursor pc = p.getCursor();
                    try {
                        pairs.add(new MessageTypeFilterPair(IDataUtil.getString(pc, "documentType"),
                                new Filter(IDataUtil.getString(pc, "filterSource")), IDataUtil.getString(pc, "umFilter")));
                    } finally {
                        // Each pair cursor is destroyed in finally, so it is released even when
                        // building the pair throws.
                        pc.destroy();
                    }
                }
            }
            // A missing or empty service leaves the condition without a service name instead of
            // creating an NSName from "".
            NSName svc = service == null || service.length() == 0 ? null : NSName.create(service);
            // Example: "xor" matches XOR and gives 2, while "N/A" matches none and gives 0, which
            // selects SimpleCondition below.
            int join = joinType("AND", joinType) ? JoinCondition.AND : joinType("XOR", joinType) ? JoinCondition.XOR
                    : joinType("OR", joinType) ? JoinCondition.OR : 0;
            return join == 0 ? new SimpleCondition(name, svc, pairs) : new JoinCondition(name, svc, pairs, join);
        } finally {
            c.destroy();
        }
    }

    private static boolean joinType(String name, String value) {
        return name.equalsIgnoreCase(value);
    }
}
