/*
 * Configures the calculating terminal operation: one numeric field and an ordered list of
 * functions, each paired with the name its result is stored under. The result names are derived in
 * the constructor from the function and field names. The IData constructor reads fieldName,
 * functions and groupBy, and getTypeData writes the same three keys, so a configuration
 * round-trips.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Calculates functions over one numeric field of the events of a window. Each function writes
 * its result under its own name, "calc_" followed by the function and the field, e.g.
 * calc_sum_amount.
 */
public class CalculateConfig implements TerminalConfig {

    public static final String KEY_FIELD_NAME = "fieldName";
    public static final String KEY_FUNCTIONS = "functions";

    /**
     * Names must match exactly when read from type data; valueOf is case-sensitive.
     */
    public enum FunctionType {
        SUM,
        AVERAGE,
        MIN,
        MAX
    }

    /** A function and the name its result is written under. */
    public static class FieldAndFunctionPair {

        private final FunctionType function;
        private final String calcFieldName;

        public FieldAndFunctionPair(FunctionType function, String calcFieldName) {
            this.function = function;
            this.calcFieldName = calcFieldName;
        }

        public FunctionType getFunction() {
            return function;
        }

        public String getCalcFieldName() {
            return calcFieldName;
        }
    }

    private GroupBy groupBy = GroupBy.NONE;
    private final String fieldName;
    /**
     * Order follows the functions array, and duplicates are kept.
     */
    private final List<FieldAndFunctionPair> pairs = new ArrayList<FieldAndFunctionPair>();

    public CalculateConfig(String fieldName, FunctionType[] functions) {
        this.fieldName = fieldName;
        if (functions != null) {
            for (FunctionType f : functions) {
                // For example, AVERAGE on field amount gives calc_average_amount. A null field
                // name yields calc_sum_null, because string concatenation turns null into "null".
                pairs.add(new FieldAndFunctionPair(f, "calc_" + f.name().toLowerCase() + "_" + fieldName));
            }
        }
    }

    /** From the type data {groupBy, fieldName, functions (names of FunctionType)}. */
    public CalculateConfig(IData typeData) {
        // With null type data both the field name and the functions are null, so there are no
        // pairs and groupBy stays NONE.
        this(typeData == null ? null : IDataUtil.getString(typeData.getCursor(), KEY_FIELD_NAME), functions(typeData));
        if (typeData != null) {
            // groupBy is read after the delegating constructor, since this(...) must come first.
            // KEY_GROUP_BY comes from TerminalConfig.
            String g = IDataUtil.getString(typeData.getCursor(), KEY_GROUP_BY);
            if (g != null) {
                // An unknown name throws IllegalArgumentException.
                groupBy = GroupBy.valueOf(g);
            }
        }
    }

    private static FunctionType[] functions(IData typeData) {
        String[] names = (typeData == null) ? null : IDataUtil.getStringArray(typeData.getCursor(), KEY_FUNCTIONS);
        if (names == null) {
            return null;
        }
        FunctionType[] f = new FunctionType[names.length];
        for (int i = 0; i < names.length; i++) {
            // For example, "sum" in lower case throws IllegalArgumentException.
            f[i] = FunctionType.valueOf(names[i]);
        }
        return f;
    }

    public OperationType getType() {
        return OperationType.CALCULATE;
    }

    public GroupBy getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupBy groupBy) {
        this.groupBy = groupBy;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<FieldAndFunctionPair> getFieldFunctionPairs() {
        // A read-only view, so callers cannot change the pairs.
        return Collections.unmodifiableList(pairs);
    }

    public IData getTypeData() {
        // Only the function names are written. The result names are rebuilt from them and the
        // field name when the data is read back.
        String[] names = new String[pairs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = pairs.get(i).getFunction().name();
        }
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_GROUP_BY, groupBy.name());
        IDataUtil.put(c, KEY_FIELD_NAME, fieldName);
        IDataUtil.put(c, KEY_FUNCTIONS, names);
        c.destroy();
        return data;
    }
}
