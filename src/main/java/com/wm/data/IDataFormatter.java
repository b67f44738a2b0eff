/*
 * Walks a document with a fresh cursor and writes one line per element, recursing into nested
 * documents and arrays one indent deeper.
 */
package com.wm.data;

/** Writes a document as indented "key = value" lines, nested documents and lists indented. */
public class IDataFormatter {

  private final String indent;

  public IDataFormatter() {
    this("  ");
  }

  public IDataFormatter(String indent) {
    this.indent = indent;
  }

  public String format(IData data) {
    StringBuilder sb = new StringBuilder();
    format(sb, data, 0);
    return sb.toString();
  }

  private void format(StringBuilder sb, IData data, int depth) {
    if (data == null) {
      return;
    }
    IDataCursor c = data.getCursor();
    try {
      while (c.next()) {
        value(sb, c.getKey(), c.getValue(), depth);
      }
    } finally {
      c.destroy();
    }
  }

  /**
   * A document or Object array (String[] included) ends the key line after " =" and its entries
   * follow on their own lines; any other value, null shown as null, follows on the same line.
   * Example: key a holding {"x","y"} at depth 0 gives "a =", "  [0] = x", "  [1] = y".
   */
  private void value(StringBuilder sb, String key, Object v, int depth) {
    for (int i = 0; i < depth; i++) {
      sb.append(indent);
    }
    sb.append(key).append(" =");
    if (v instanceof IData) {
      sb.append(System.lineSeparator());
      format(sb, (IData) v, depth + 1);
    } else if (v instanceof Object[]) {
      sb.append(System.lineSeparator());
      Object[] a = (Object[]) v;
      for (int i = 0; i < a.length; i++) {
        value(sb, "[" + i + "]", a[i], depth + 1);
      }
    } else {
      sb.append(' ').append(v).append(System.lineSeparator());
    }
  }
}
