/*
 * Configures the filter intermediate operation through a single expression string, read from or
 * written to type data under filterExpression.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/** Keeps the events for which a filter expression holds. */
public class FilterConfig implements IntermediateConfig {

    public static final String KEY_FILTER_EXPRESSION = "filterExpression";

    private final String filterExpression;

    public FilterConfig(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    /** From the type data {filterExpression}. */
    public FilterConfig(IData typeData) {
        // Null type data gives a null expression.
        this(typeData == null ? null : IDataUtil.getString(typeData.getCursor(), KEY_FILTER_EXPRESSION));
    }

    public OperationType getType() {
        return OperationType.FILTER;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    /**
     * IntermediateConfig.newInstance passes this map to the IData constructor for type FILTER.
     */
    public IData getTypeData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_FILTER_EXPRESSION, filterExpression);
        c.destroy();
        return data;
    }
}
