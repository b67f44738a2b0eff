package com.wm.lang.flow;

import com.wm.data.IData;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Evaluates the conditions of branch labels and filters against a pipeline:
 * <pre>
 *   expr   := and (("||" | "or") and)*
 *   and    := not (("&amp;&amp;" | "and") not)*
 *   not    := ("!" | "not") not | cmp
 *   cmp    := value (("==" | "=" | "!=" | "&lt;" | "&gt;" | "&lt;=" | "&gt;=") value)?
 *   value  := %path% | name | "text" | 'text' | number | $null | true | false | /regex/ | ( expr )
 * </pre>
 * A bare name is the value of the pipeline field of that name, else the name as text.
 * A value alone holds when it is present (not null, and not false). Two numbers compare as
 * numbers, other values as text; "=" with a /regex/ tests a match.
 */
public class ExpressionEvaluator {

    private final String s;
    private final IData data;
    private int pos;

    private ExpressionEvaluator(String s, IData data) {
        this.s = s;
        this.data = data;
    }

    public static boolean evalToBoolean(String expr, IData data, Locale locale) throws MalformedExpressionException {
        return eval(expr, data);
    }

    public static boolean evalToBoolean(String expr, IData data, Object context) throws MalformedExpressionException {
        return eval(expr, data);
    }

    private static boolean eval(String expr, IData data) throws MalformedExpressionException {
        if (expr == null || expr.trim().length() == 0) {
            throw new MalformedExpressionException("empty expression");
        }
        ExpressionEvaluator e = new ExpressionEvaluator(expr, data);
        boolean r = e.or();
        e.skip();
        if (e.pos < e.s.length()) {
            throw new MalformedExpressionException("unexpected '" + e.s.substring(e.pos) + "' in " + expr);
        }
        return r;
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(String tok) {
        skip();
        if (s.startsWith(tok, pos)) {
            boolean word = Character.isLetter(tok.charAt(0));
            int end = pos + tok.length();
            if (word && end < s.length() && Character.isLetterOrDigit(s.charAt(end))) {
                return false;
            }
            pos = end;
            return true;
        }
        return false;
    }

    private boolean or() throws MalformedExpressionException {
        boolean r = and();
        while (take("||") || take("or")) {
            boolean b = and();
            r = r || b;
        }
        return r;
    }

    private boolean and() throws MalformedExpressionException {
        boolean r = not();
        while (take("&&") || take("and")) {
            boolean b = not();
            r = r && b;
        }
        return r;
    }

    private boolean not() throws MalformedExpressionException {
        skip();
        if (s.startsWith("!=", pos)) {
            throw new MalformedExpressionException("unexpected '!=' in " + s);
        }
        if (take("!") || take("not")) {
            return !not();
        }
        return cmp();
    }

    private boolean cmp() throws MalformedExpressionException {
        skip();
        if (pos < s.length() && s.charAt(pos) == '(') {
            int save = pos;
            pos++;
            boolean r = or();
            if (!take(")")) {
                throw new MalformedExpressionException("missing ')' in " + s);
            }
            skip();
            if (pos >= s.length() || !isOp()) {
                return r;
            }
            pos = save;
        }
        Object left = value();
        String op = null;
        for (String o : new String[] {"==", "!=", "<=", ">=", "=", "<", ">"}) {
            if (take(o)) {
                op = o;
                break;
            }
        }
        if (op == null) {
            return truth(left);
        }
        return compare(left, op, value());
    }

    private boolean isOp() {
        for (String o : new String[] {"==", "!=", "<=", ">=", "=", "<", ">"}) {
            if (s.startsWith(o, pos)) {
                return true;
            }
        }
        return false;
    }

    private Object value() throws MalformedExpressionException {
        skip();
        if (pos >= s.length()) {
            throw new MalformedExpressionException("value missing in " + s);
        }
        char c = s.charAt(pos);
        if (c == '(') {
            pos++;
            boolean r = or();
            if (!take(")")) {
                throw new MalformedExpressionException("missing ')' in " + s);
            }
            return Boolean.valueOf(r);
        }
        if (c == '%') {
            int end = s.indexOf('%', pos + 1);
            if (end < 0) {
                throw new MalformedExpressionException("unclosed % in " + s);
            }
            String path = s.substring(pos + 1, end);
            pos = end + 1;
            return FlowElement.get(data, path);
        }
        if (c == '"' || c == '\'') {
            int end = s.indexOf(c, pos + 1);
            if (end < 0) {
                throw new MalformedExpressionException("unclosed string in " + s);
            }
            String t = s.substring(pos + 1, end);
            pos = end + 1;
            return t;
        }
        if (c == '/') {
            int end = s.indexOf('/', pos + 1);
            if (end < 0) {
                throw new MalformedExpressionException("unclosed regular expression in " + s);
            }
            String re = s.substring(pos + 1, end);
            pos = end + 1;
            return Pattern.compile(re);
        }
        if (take("$null")) {
            return null;
        }
        if (take("true")) {
            return Boolean.TRUE;
        }
        if (take("false")) {
            return Boolean.FALSE;
        }
        int start = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || ".-+_".indexOf(s.charAt(pos)) >= 0)) {
            pos++;
        }
        if (start == pos) {
            throw new MalformedExpressionException("unexpected '" + c + "' in " + s);
        }
        String word = s.substring(start, pos);
        // a bare name of a pipeline field is its value (the generated REST consumers branch on "code = 200")
        Object field = Character.isLetter(c) || c == '_' ? FlowElement.get(data, word) : null;
        return field != null ? field : word;
    }

    private static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            return !"false".equalsIgnoreCase((String) v);
        }
        return true;
    }

    private static boolean compare(Object l, String op, Object r) {
        if (r instanceof Pattern || l instanceof Pattern) {
            Pattern p = (Pattern) (r instanceof Pattern ? r : l);
            Object v = r instanceof Pattern ? l : r;
            boolean m = v != null && p.matcher(v.toString()).find();
            return "!=".equals(op) ? !m : m;
        }
        if (l == null || r == null) {
            boolean eq = l == r;
            return "!=".equals(op) ? !eq : ("==".equals(op) || "=".equals(op)) && eq;
        }
        int c;
        Double a = num(l);
        Double b = num(r);
        if (a != null && b != null) {
            c = Double.compare(a, b);
        } else {
            c = l.toString().compareTo(r.toString());
        }
        switch (op) {
            case "==":
            case "=":
                return c == 0;
            case "!=":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            default:
                return c >= 0;
        }
    }

    private static Double num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
