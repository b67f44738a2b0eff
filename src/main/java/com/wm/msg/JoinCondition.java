package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.List;

/**
 * A condition over several message types: AND (1) waits for one document of each type, XOR (2)
 * takes the first document of any type, OR (3) invokes the service for each document.
 */
public class JoinCondition extends SimpleCondition {

    public static final int AND = 1;
    public static final int XOR = 2;
    public static final int OR = 3;

    private final int _joinType;

    public JoinCondition(String name, NSName serviceName, List<MessageTypeFilterPair> pairs, int joinType) {
        super(name, serviceName, pairs);
        _joinType = joinType;
    }

    public String getType() {
        return "join";
    }

    public int getJoinType() {
        return _joinType;
    }

    /** The message types that the join collects. */
    public String[] getDocumentArray() {
        return getMessageTypes().toArray(new String[0]);
    }
}
