package com.wm.msg;

import com.wm.data.IData;
import com.wm.lang.flow.ExpressionEvaluator;
import com.wm.lang.flow.MalformedExpressionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A subscription filter: an expression over the document, optionally preceded by hints
 * (<code>{hint:NAME=VALUE}</code>). An empty expression accepts every document.
 */
public class Filter {

    private String _source;
    private String _expression;
    private final List<Hint> _hints = new ArrayList<Hint>();

    public Filter(String source) {
        setSource(source);
    }

    /** Replaces the filter with the one written in source, hints included. */
    public void setSource(String source) {
        _source = source;
        _hints.clear();
        String rest = source == null ? "" : source.trim();
        while (rest.startsWith("{hint:")) {
            int end = rest.indexOf('}');
            if (end < 0) {
                break;
            }
            String hint = rest.substring(6, end);
            int eq = hint.indexOf('=');
            if (eq > 0) {
                _hints.add(new Hint(hint.substring(0, eq).trim(), hint.substring(eq + 1).trim()));
            }
            rest = rest.substring(end + 1).trim();
        }
        _expression = rest;
    }

    /** The filter as written, hints included. */
    public String getSource() {
        return _source;
    }

    /** The filter expression without hints. */
    public String getExpression() {
        return _expression;
    }

    /** Whether this filter carries the hint. */
    public boolean processHint(Hint hint) {
        return _hints.contains(hint);
    }

    /** Whether the document satisfies the expression. */
    public boolean isSatisfied(IData data, Locale locale) throws MalformedExpressionException {
        if (_expression.length() == 0) {
            return true;
        }
        return data != null && ExpressionEvaluator.evalToBoolean(_expression, data, locale);
    }

    public String toString() {
        return _source;
    }
}
