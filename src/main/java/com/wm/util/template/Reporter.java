/*
 * Turns a template file into bytes filled from a pipeline document. The constructor only locates
 * the file. tree() parses it on first use into a list of literal strings and Node directives, or
 * takes a cached tree while the file's modification time still matches. render walks that list
 * with a stack of scopes: loop, scope and invoke push documents and one-element loop-item arrays
 * and pop them after their body, and lookups search the stack from its top. An include renders
 * another Reporter's tree into the same buffer with the same stack.
 */
package com.wm.util.template;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.xform.StringDT;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fills a text template with the values of a pipeline. Plain text is copied; these directives
 * are replaced:
 * <pre>
 *   %value name%                 the value of name (a/b for nested documents; no name: the
 *                                current item of a loop); "encode(html|xml|url)" escapes it
 *   %ifvar name%..%else%..%endif%  the first part when name has a non-empty value; a condition
 *                                equals('text') or isnull may follow the name
 *   %loop name%..%endloop%       the body once per item of a list (a document list makes each
 *                                document the scope of its round)
 *   %scope name%..%endscope%     the body with the document name as scope
 *   %invoke folder:service%..%onerror%..%endinvoke%  the body with the output of the service
 *                                as scope (the part after onerror when the service fails)
 *   %include file%               another template of the same folder
 *   %comment%..%endcomment%      nothing
 * </pre>
 * Any other text between percent signs is copied as it stands. A template NAME is looked for
 * first in the folder of the locale (dir/en_US/NAME, dir/en/NAME), then in dir itself.
 */
public class Reporter extends Coder {

  /**
   * Maps an absolute template path to {modification time as Long, parsed tree}. Only
   * addRootTokenToCache stores entries; tree() reads them and shares the cached list itself across
   * Reporters, which works because rendering never changes a tree.
   */
  private static final ConcurrentHashMap<String, Object[]> CACHE =
      new ConcurrentHashMap<String, Object[]>();

  private final File file;
  private final String encoding;
  private final boolean dsp;
  /**
   * Rendering never reads it; it is only passed on to the Reporters made for %include%.
   */
  private Namespace namespace;
  private boolean filter;
  /**
   * The parsed template, null until tree() first runs; later renders reuse it without touching the
   * file.
   */
  private ArrayList<Object> root;

  /**
   * With no locale only dir/name is tried, and with dsp false every %invoke% takes its error path.
   */
  public Reporter(String name, File dir, String encoding) throws FileNotFoundException {
    this(name, dir, encoding, null, false);
  }

  public Reporter(String name, File dir, String encoding, Locale locale)
      throws FileNotFoundException {
    this(name, dir, encoding, locale, false);
  }

  /**
   * Same as the locale constructor above, with encoding and dir in the other order.
   */
  public Reporter(String name, String encoding, File dir, Locale locale)
      throws FileNotFoundException {
    this(name, dir, encoding, locale, false);
  }

  /** dsp: the template is a page the server serves, whose %invoke% directives may run services. */
  public Reporter(String name, File dir, String encoding, Locale locale, boolean dsp)
      throws FileNotFoundException {
    // find runs first, so a missing template fails the constructor with FileNotFoundException.
    this.file = find(name, dir, locale);
    // A null or empty encoding means UTF-8, used both to read the template and for the bytes
    // reportIData returns.
    this.encoding = encoding == null || encoding.length() == 0 ? "UTF-8" : encoding;
    this.dsp = dsp;
  }

  /**
   * Example: page.html with locale en_US tries dir/en_US/page.html, then dir/en/page.html, then
   * dir/page.html. When none is a regular file, only the last path is named in the exception.
   */
  private static File find(String name, File dir, Locale locale) throws FileNotFoundException {
    if (locale != null) {
      File f = new File(new File(dir, locale.toString()), name);
      if (f.isFile()) {
        return f;
      }
      f = new File(new File(dir, locale.getLanguage()), name);
      if (f.isFile()) {
        return f;
      }
    }
    File f = new File(dir, name);
    if (!f.isFile()) {
      throw new FileNotFoundException(f.getPath());
    }
    return f;
  }

  public void setNamespace(Namespace ns) {
    this.namespace = ns;
  }

  /** Escapes HTML in every %value% that asks for no other encoding (for anonymous callers). */
  public void setFilter() {
    filter = true;
  }

  public String getContentType() {
    String n = file.getName().toLowerCase(Locale.ROOT);
    if (n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".dsp")) {
      return "text/html";
    }
    return n.endsWith(".xml") ? "text/xml" : "text/plain";
  }

  /** Keeps the parsed template of file, so later Reporters of it need not read it again. */
  public void addRootTokenToCache(File f) throws IOException {
    // The time comes from f, but the tree comes from this Reporter's own tree(), which may read
    // its file first. tree() finds the entry again only when f is this Reporter's file and its
    // modification time is unchanged.
    CACHE.put(f.getAbsolutePath(), new Object[] {Long.valueOf(f.lastModified()), tree()});
  }

  private ArrayList<Object> tree() throws IOException {
    if (root == null) {
      Object[] c = CACHE.get(file.getAbsolutePath());
      // An entry counts only while the file's modification time is unchanged; an edited file is
      // read and parsed again, and the cache is not updated here.
      if (c != null && ((Long) c[0]).longValue() == file.lastModified()) {
        root = cast(c[1]);
      } else {
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), encoding);
        // pos is a one-element array so that the recursive parse calls for nested directives all
        // advance one shared position.
        root = parse(text, new int[] {0}, null);
      }
    }
    return root;
  }

  @SuppressWarnings("unchecked")
  private static ArrayList<Object> cast(Object o) {
    return (ArrayList<Object>) o;
  }

  // ------------------------------------------------------------------ output

  /** The filled template; a template that can't be read gives an UncheckedIOException. */
  public byte[] reportIData(IData data) {
    StringBuilder sb = new StringBuilder();
    ArrayList<Object> scopes = new ArrayList<Object>();
    // With null data the stack starts empty: values print nothing, %ifvar% tests fail and loops
    // run zero times.
    if (data != null) {
      scopes.add(data);
    }
    try {
      render(tree(), scopes, sb);
      return sb.toString().getBytes(encoding);
    } catch (IOException e) {
      // Covers an unreadable template and a missing %include% target, prefixed with this
      // template's path.
      throw new java.io.UncheckedIOException(file + ": " + e.getMessage(), e);
    }
  }

  public void reportToFile(File out, Values data) throws IOException {
    // The whole output is built before the file is opened, so a render failure leaves out
    // untouched.
    byte[] b = reportIData(data);
    try (OutputStream os = new FileOutputStream(out)) {
      os.write(b);
    }
  }

  public void encode(OutputStream os, Values data) throws IOException {
    os.write(reportIData(data));
    os.flush();
  }

  /** Templates only produce output. */
  public Values decode(InputStream is) throws InvalidDatatypeException {
    throw new InvalidDatatypeException("a template can't be read back");
  }

  // ------------------------------------------------------------------ parsing

  /** A directive: its word, its argument text and its parts. */
  private static final class Node {
    final String word;
    /**
     * Trimmed text after the word. It is null only for the end markers that parse adds, which is
     * how strip recognizes them.
     */
    final String arg;
    ArrayList<Object> body;
    ArrayList<Object> alt;

    Node(String word, String arg) {
      this.word = word;
      this.arg = arg;
    }
  }

  /**
   * Only these words start a directive; text such as %50% or %foo% is copied as it stands. An end
   * word that nothing waits for, such as a stray %endloop%, becomes a Node that renders nothing.
   */
  private static final java.util.Set<String> WORDS = new java.util.HashSet<String>(
      java.util.Arrays.asList("value", "loop", "endloop", "ifvar", "else", "endif", "endifvar",
          "scope", "endscope", "invoke", "onerror", "endinvoke", "include", "comment",
          "endcomment"));

  /** Parses from pos[0] until one of the end words (or the end); pos[0] ends after it. */
  private static ArrayList<Object> parse(String t, int[] pos, String[] ends) {
    ArrayList<Object> out = new ArrayList<Object>();
    StringBuilder text = new StringBuilder();
    while (pos[0] < t.length()) {
      int p = t.indexOf('%', pos[0]);
      if (p < 0) {
        text.append(t, pos[0], t.length());
        pos[0] = t.length();
        break;
      }
      int q = t.indexOf('%', p + 1);
      // q below zero means the last % has no partner, so it stays text.
      String inner = q < 0 ? null : t.substring(p + 1, q).trim();
      String word = inner == null ? "" : inner.split("\\s+", 2)[0];
      // Example: in "50% of %value x%" the first pair holds "of", which is no directive, so only
      // the first % is copied and scanning resumes right after it; the next pair then yields value
      // x. A pair spanning a line break is never a directive.
      if (inner == null || !WORDS.contains(word) || t.substring(p + 1, q).contains("\n")) {
        text.append(t, pos[0], p + 1);
        pos[0] = p + 1;
        continue;
      }
      text.append(t, pos[0], p);
      pos[0] = q + 1;
      // An end word the caller waits for closes this level. Pending text is flushed and a marker
      // Node(word, null) is left last, so the caller can see whether else, onerror or an end word
      // stopped it.
      if (ends != null && java.util.Arrays.asList(ends).contains(word)) {
        flush(out, text);
        out.add(new Node(word, null));
        return out;
      }
      flush(out, text);
      // A bare %value% gives an empty arg, which value() reads as the current loop item.
      String arg = inner.length() > word.length() ? inner.substring(word.length()).trim() : "";
      Node n = new Node(word, arg);
      switch (word) {
        case "comment":
          // Comments don't nest, and the end must be written exactly %endcomment%; without one the
          // rest of the template is dropped. continue skips out.add, so no node remains.
          int e = t.indexOf("%endcomment%", pos[0]);
          pos[0] = e < 0 ? t.length() : e + "%endcomment%".length();
          continue;
        case "loop":
          // When %endloop% is missing, the body runs to the end of the template; strip then
          // removes nothing, since only markers have a null arg.
          n.body = strip(parse(t, pos, new String[] {"endloop"}));
          break;
        case "scope":
          n.body = strip(parse(t, pos, new String[] {"endscope"}));
          break;
        case "ifvar":
        case "invoke": {
          String mid = word.equals("ifvar") ? "else" : "onerror";
          String[] stop = word.equals("ifvar") ? new String[] {"else", "endif", "endifvar"}
              : new String[] {"onerror", "endinvoke"};
          ArrayList<Object> b = parse(t, pos, stop);
          Node last = b.isEmpty() ? null : (Node) (b.get(b.size() - 1) instanceof Node
              ? b.get(b.size() - 1) : null);
          n.body = strip(b);
          // Either %endif% or %endifvar% closes an ifvar. When the body stopped on its middle word
          // (else or onerror), a second parse collects the alternative part up to the closing
          // word.
          if (last != null && last.word.equals(mid)) {
            n.alt = strip(parse(t, pos, word.equals("ifvar") ? new String[] {"endif", "endifvar"}
                : new String[] {"endinvoke"}));
          }
          break;
        }
        default:
          break;
      }
      out.add(n);
    }
    flush(out, text);
    return out;
  }

  private static void flush(ArrayList<Object> out, StringBuilder text) {
    if (text.length() > 0) {
      out.add(text.toString());
      text.setLength(0);
    }
  }

  /** Drops the end word that parse left at the end of a part. */
  private static ArrayList<Object> strip(ArrayList<Object> l) {
    if (!l.isEmpty() && l.get(l.size() - 1) instanceof Node
        && ((Node) l.get(l.size() - 1)).body == null
        && ((Node) l.get(l.size() - 1)).arg == null) {
      l.remove(l.size() - 1);
    }
    return l;
  }

  // ------------------------------------------------------------------ rendering

  private void render(ArrayList<Object> parts, ArrayList<Object> scopes, StringBuilder sb)
      throws IOException {
    for (Object p : parts) {
      if (p instanceof String) {
        sb.append((String) p);
        continue;
      }
      Node n = (Node) p;
      // Words without a case here, such as else, endif and other stray end words, output nothing.
      switch (n.word) {
        case "value":
          value(n.arg, scopes, sb);
          break;
        case "ifvar":
          render(test(n.arg, scopes) ? n.body : n.alt == null ? new ArrayList<Object>() : n.alt,
              scopes, sb);
          break;
        case "loop":
          loop(n, scopes, sb);
          break;
        case "scope": {
          Object o = lookup(n.arg, scopes);
          // A name that is missing or not a document pushes an empty document, so names inside the
          // body still resolve from outer scopes.
          scopes.add(o instanceof IData ? o : Values.use(new Object[0][]));
          render(n.body, scopes, sb);
          scopes.remove(scopes.size() - 1);
          break;
        }
        case "invoke":
          invoke(n, scopes, sb);
          break;
        case "include": {
          // The included file is looked for only in this template's folder, with no locale. It
          // inherits encoding, dsp, namespace and filter, and writes into the same buffer with the
          // same scope stack, so it sees the includer's loop items.
          Reporter r = new Reporter(n.arg, file.getParentFile(), encoding, null, dsp);
          r.namespace = namespace;
          r.filter = filter;
          r.render(r.tree(), scopes, sb);
          break;
        }
        default:
          break;
      }
    }
  }

  private void value(String arg, ArrayList<Object> scopes, StringBuilder sb) {
    String enc = null;
    String name = arg;
    // Example: arg "name encode(url)" gives enc url and name "name"; "encode(html)" alone leaves
    // an empty name and prints the current loop item.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("encode\\((\\w+)\\)").matcher(arg);
    if (m.find()) {
      enc = m.group(1);
      name = (arg.substring(0, m.start()) + arg.substring(m.end())).trim();
    }
    Object o = name.length() == 0 ? current(scopes) : lookup(name, scopes);
    String s = o == null ? "" : o instanceof Object[]
        ? java.util.Arrays.toString((Object[]) o) : o.toString();
    // html and xml share the same HTML escaping; filter applies only when no encode(...) is given.
    if ("html".equals(enc) || "xml".equals(enc) || (enc == null && filter)) {
      s = StringDT.HTMLEncode(s, true);
    } else if ("url".equals(enc)) {
      s = StringDT.URLEncode(s);
    }
    sb.append(s);
  }

  private boolean test(String arg, ArrayList<Object> scopes) {
    // Example: "x equals('abc')" gives name x and a condition. The text between equals( and the
    // last ) is 'abc', and its outer quotes are removed before it is compared with the value's
    // toString.
    String[] a = arg.split("\\s+", 2);
    Object o = lookup(a[0], scopes);
    String cond = a.length > 1 ? a[1].trim() : "";
    if (cond.equals("isnull")) {
      return o == null;
    }
    if (cond.startsWith("equals(")) {
      String want = cond.substring(7, cond.lastIndexOf(')')).trim();
      if (want.length() >= 2 && (want.charAt(0) == '\'' || want.charAt(0) == '"')) {
        want = want.substring(1, want.length() - 1);
      }
      return o != null && o.toString().equals(want);
    }
    // Without a known condition, a missing value is false, an array or a string is true when
    // non-empty, and any other object, even an empty document, is true.
    if (o == null) {
      return false;
    }
    if (o instanceof Object[]) {
      return ((Object[]) o).length > 0;
    }
    return !(o instanceof String) || ((String) o).length() > 0;
  }

  private void loop(Node n, ArrayList<Object> scopes, StringBuilder sb) throws IOException {
    Object o = lookup(n.arg, scopes);
    // Anything other than an array or Table, including a missing name, renders the body zero
    // times.
    Object[] items = o instanceof Object[] ? (Object[]) o
        : o instanceof com.wm.util.Table ? ((com.wm.util.Table) o).getValues() : null;
    if (items == null) {
      return;
    }
    for (Object item : items) {
      // Each round pushes a one-element array for current(), then the item itself when it is a
      // document, so its fields are found before outer names; both are popped in reverse order.
      scopes.add(new Object[] {item});
      if (item instanceof IData) {
        scopes.add(item);
      }
      render(n.body, scopes, sb);
      if (item instanceof IData) {
        scopes.remove(scopes.size() - 1);
      }
      scopes.remove(scopes.size() - 1);
    }
  }

  private void invoke(Node n, ArrayList<Object> scopes, StringBuilder sb) throws IOException {
    // Example: pub.math:addInts gives folder pub.math and service addInts. Splitting at the last
    // colon lets the folder part hold colons.
    String svc = n.arg.split("\\s+")[0];
    int colon = svc.lastIndexOf(':');
    IData input = Values.use(new Object[0][]);
    // The input comes from the innermost document on the stack, through IDataUtil.clone; with no
    // document it is empty.
    for (int i = scopes.size() - 1; i >= 0; i--) {
      if (scopes.get(i) instanceof IData) {
        input = com.wm.data.IDataUtil.clone((IData) scopes.get(i));
        break;
      }
    }
    IData out;
    try {
      // Throwing here sends a refused call through the same error path as a failed service.
      if (!dsp || colon < 0) {
        throw new IllegalStateException("service invocation not allowed here: " + svc);
      }
      out = Service.doInvoke(svc.substring(0, colon), svc.substring(colon + 1), input);
    } catch (Exception e) {
      // Only the onerror part sees the failure, as errorMessage and error on top of the stack.
      // Without that part the directive outputs nothing, and the body is never rendered after a
      // failure.
      if (n.alt != null) {
        Values err = new Values();
        err.put("errorMessage", e.getMessage());
        err.put("error", e.toString());
        scopes.add(err);
        render(n.alt, scopes, sb);
        scopes.remove(scopes.size() - 1);
      }
      return;
    }
    // A null output still pushes an empty document, so the body's names fall back to outer scopes.
    scopes.add(out == null ? Values.use(new Object[0][]) : out);
    render(n.body, scopes, sb);
    scopes.remove(scopes.size() - 1);
  }

  /** The item of the innermost loop. */
  private static Object current(ArrayList<Object> scopes) {
    // Null outside any loop, and also when the loop item itself is null.
    for (int i = scopes.size() - 1; i >= 0; i--) {
      if (scopes.get(i) instanceof Object[]) {
        return ((Object[]) scopes.get(i))[0];
      }
    }
    return null;
  }

  /** name (a/b for nested documents) in the innermost scope that has it. */
  private static Object lookup(String name, ArrayList<Object> scopes) {
    if (name == null || name.length() == 0) {
      return current(scopes);
    }
    // Example: with outer {a:{b:1}} and inner {a:"x"}, a/b fails in the inner scope at b because
    // "x" is no document, and the search goes on to return 1 from the outer scope.
    String[] path = name.split("/");
    for (int i = scopes.size() - 1; i >= 0; i--) {
      if (!(scopes.get(i) instanceof IData)) {
        continue;
      }
      Object o = scopes.get(i);
      boolean found = true;
      for (String step : path) {
        if (!(o instanceof IData)) {
          found = false;
          break;
        }
        IDataCursor c = ((IData) o).getCursor();
        try {
          // When the path's last key is present with a null value, it still counts as found: null
          // is returned and outer scopes with that name stay hidden.
          if (!c.first(step)) {
            found = false;
            break;
          }
          o = c.getValue();
        } finally {
          c.destroy();
        }
      }
      if (found) {
        return o;
      }
    }
    return null;
  }
}
