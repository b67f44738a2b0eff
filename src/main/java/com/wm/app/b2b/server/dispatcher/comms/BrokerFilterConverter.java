/*
 * Rewrites trigger filters in one left-to-right pass. Quoted strings are copied unchanged, each
 * %a/b% field reference becomes a.b, and the whole words and, or, not become &&, || and !.
 * syntaxCheck only asks the flow evaluator whether the text parses; getConvertedSource does the
 * rewriting.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerTypeDef;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.ExpressionEvaluator;
import com.wm.lang.flow.MalformedExpressionException;

import java.util.Locale;

/**
 * Turns a trigger filter (a flow expression over the document, fields written %path/to/field%)
 * into the filter syntax of the Broker (fields written path.to.field, operators &&, ||, !).
 */
public class BrokerFilterConverter {

    /**
     * Private, so the class is used only through its static methods.
     */
    private BrokerFilterConverter() {
    }

    /** Throws when the filter is not a well-formed expression. */
    public static void syntaxCheck(String source) throws MalformedExpressionException {
        if (source == null || source.trim().length() == 0) {
            return;
        }
        // Evaluates against an empty document with no locale; the result is discarded, so only a
        // thrown MalformedExpressionException matters.
        ExpressionEvaluator.evalToBoolean(source, IDataFactory.create(), (Locale) null);
    }

    /** The filter in Broker syntax, for documents of the type. */
    public static String getConvertedSource(String source, BrokerTypeDef typeDef) throws MalformedExpressionException {
        if (source == null || source.trim().length() == 0) {
            // A null or blank filter means no filter, so null is returned rather than an empty
            // string.
            return null;
        }
        StringBuilder out = new StringBuilder();
        boolean inString = false;
        char quote = 0;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (inString) {
                out.append(c);
                // A quote that follows a backslash is escaped and keeps the string open.
                if (c == quote && source.charAt(i - 1) != '\\') {
                    inString = false;
                }
            } else if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
                out.append(c);
            } else if (c == '%') {
                int end = source.indexOf('%', i + 1);
                if (end < 0) {
                    throw new MalformedExpressionException("unclosed field reference in " + source);
                }
                out.append(source.substring(i + 1, end).replace('/', '.'));
                // Jumps to the closing percent sign, and the loop's increment then moves past it,
                // so words inside a field reference are never converted.
                i = end;
            } else if (word(source, i, "and")) {
                out.append("&&");
                // Adding 2 plus the loop's increment skips all three letters; e.g. "%a/b% = 'x'
                // and not %c%" yields "a.b = 'x' && ! c".
                i += 2;
            } else if (word(source, i, "or")) {
                out.append("||");
                i += 1;
            } else if (word(source, i, "not")) {
                out.append("!");
                i += 2;
            } else {
                out.append(c);
            }
        }
        if (inString) {
            throw new MalformedExpressionException("unclosed string in " + source);
        }
        return out.toString().trim();
    }

    private static boolean word(String s, int i, String w) {
        if (!s.regionMatches(true, i, w, 0, w.length())) {
            return false;
        }
        // Matches case-insensitively and only as a whole word, so "order" or "band" is left as it
        // is.
        boolean before = i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1));
        int end = i + w.length();
        boolean after = end >= s.length() || !Character.isLetterOrDigit(s.charAt(end));
        return before && after;
    }
}
