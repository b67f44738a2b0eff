package com.wm.util;

import com.wm.data.IData;

import java.util.Vector;

/** Rows of values under named columns; each row is an Object[] in column order. */
public class Table implements com.wm.util.pluggable.WmIDataList, java.io.Serializable {

  private static final long serialVersionUID = 1L;

  public String[] cols;
  public Vector<Object[]> rows = new Vector<Object[]>();

  public Table(String[] cols) {
    this.cols = cols;
  }

  public void addRow(Object[] row) {
    rows.addElement(row);
  }

  public int getRowCount() {
    return rows.size();
  }

  public Object[] getRow(int i) {
    return rows.elementAt(i);
  }

  /** Each row as a document of its column names and values. */
  public Values[] getValues() {
    Values[] v = new Values[rows.size()];
    for (int i = 0; i < v.length; i++) {
      Object[] r = rows.elementAt(i);
      v[i] = new Values();
      for (int c = 0; cols != null && c < cols.length; c++) {
        v[i].put(cols[c], r != null && c < r.length ? r[c] : null);
      }
    }
    return v;
  }

  /** The rows as documents, as getValues gives them. */
  public IData[] getItems() {
    return getValues();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(java.util.Arrays.toString(cols));
    for (Object[] r : rows) {
      sb.append('\n').append(java.util.Arrays.toString(r));
    }
    return sb.toString();
  }
}
