package com.wm.lang.xql;

import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WQL query over the XML tree. A query is a path of steps separated by dots:
 * <ul>
 * <li>"doc" goes to the document of the node;</li>
 * <li>"NAME[i]" goes to the i-th child element named NAME, "A|B[]" to all child elements named
 * A or B (a leading "~" may mark such an element step);</li>
 * <li>"text" gives the text of the element;</li>
 * <li>"src['pattern']" gives the markup of the element, cut by the pattern, in which "*" skips
 * text and "&amp;" is the part returned;</li>
 * <li>any other last step gives the attribute of that name ("ttype" without such an attribute
 * gives the element name).</li>
 * </ul>
 */
public class TreeExpression
{
    private final String query;
    private final List<String> steps;

    private TreeExpression(String query, List<String> steps)
    {
        this.query = query;
        this.steps = steps;
    }

    public static TreeExpression create(String language, String query, Values nsDecls) throws WattException
    {
        if (language != null && !"WQL".equalsIgnoreCase(language)) throw new WattException("Unknown query language " + language);
        if (query == null || query.length() == 0) throw new WattException("Empty query");
        return new TreeExpression(query, split(query));
    }

    /** Splits at the dots that are outside brackets and quotes. */
    private static List<String> split(String q) throws WattException
    {
        List<String> l = new ArrayList<String>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\'') quote = !quote;
            else if (!quote && c == '[') depth++;
            else if (!quote && c == ']') depth--;
            if (c == '.' && depth == 0 && !quote) {
                l.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (depth != 0 || quote) throw new WattException("Unbalanced query " + q);
        l.add(cur.toString());
        return l;
    }

    private List<Object> eval(Object start) throws WattException
    {
        List<Object> cur = new ArrayList<Object>();
        if (start != null) cur.add(start);
        for (int s = 0; s < steps.size(); s++) {
            String step = steps.get(s);
            boolean last = s == steps.size() - 1;
            List<Object> next = new ArrayList<Object>();
            for (Object o : cur) {
                if (!(o instanceof Node)) continue;
                Node n = (Node) o;
                if ("doc".equals(step)) {
                    next.add(n.getDocument() != null ? n.getDocument() : n);
                } else if ("text".equals(step)) {
                    next.add(n.getTextOfChildren());
                } else if (step.startsWith("src[")) {
                    String v = source(n, step);
                    if (v != null) next.add(v);
                } else if (step.startsWith("~") || step.indexOf('[') >= 0 || !last) {
                    children(n, step, next);
                } else {
                    String v = n instanceof ElementNode && ((ElementNode) n).hasAttribute(step) ? ((ElementNode) n).getAttribute(step) : null;
                    if (v == null && "ttype".equals(step)) v = n.getLocalName();
                    if (v != null) next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    private static void children(Node n, String step, List<Object> out) throws WattException
    {
        String s = step.startsWith("~") ? step.substring(1) : step;
        int index = -1;
        boolean all = true;
        int b = s.indexOf('[');
        if (b >= 0) {
            String idx = s.substring(b + 1, s.length() - 1).trim();
            s = s.substring(0, b);
            if (idx.length() > 0) {
                try {
                    index = Integer.parseInt(idx);
                    all = false;
                } catch (NumberFormatException e) {
                    throw new WattException("Bad index in " + step);
                }
            }
        } else {
            index = 0;
            all = false;
        }
        String[] names = s.split("\\|");
        int seen = 0;
        for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c instanceof ElementNode)) continue;
            String name = c.getLocalName();
            boolean match = false;
            for (String want : names) match |= want.equals(name) || want.equals(c.getNodeName()) || "*".equals(want);
            if (!match) continue;
            if (all) out.add(c);
            else if (seen++ == index) {
                out.add(c);
                return;
            }
        }
    }

    private static String source(Node n, String step) throws WattException
    {
        String markup = n.getGeneratedMarkup();
        int q1 = step.indexOf('\'');
        int q2 = step.lastIndexOf('\'');
        if (q1 < 0 || q2 <= q1) return markup;
        String pat = step.substring(q1 + 1, q2);
        StringBuilder re = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < pat.length(); i++) {
            char c = pat.charAt(i);
            if (c == '*') re.append(first ? ".*?" : ".*");
            else if (c == '&') re.append("(.*)");
            else re.append(Pattern.quote(String.valueOf(c)));
            first = false;
        }
        Matcher m = Pattern.compile(re.toString(), Pattern.DOTALL).matcher(markup);
        if (!m.matches()) return null;
        return m.groupCount() >= 1 ? m.group(1) : m.group();
    }

    /** The first result as text; null when there is none. */
    public String getString(Object node) throws WattException
    {
        List<Object> r = eval(node);
        if (r.isEmpty()) return null;
        Object o = r.get(0);
        return o instanceof Node ? ((Node) o).getTextOfChildren() : String.valueOf(o);
    }

    /** All results. */
    public Object[] getNodeArray(Object node) throws WattException
    {
        return eval(node).toArray();
    }

    /** The first result node; null when there is none. */
    public Node getNode(Node node) throws WattException
    {
        for (Object o : eval(node)) {
            if (o instanceof Node) return (Node) o;
        }
        return null;
    }

    public String toString()
    {
        return query;
    }
}
