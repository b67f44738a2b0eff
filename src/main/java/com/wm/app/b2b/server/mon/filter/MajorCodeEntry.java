package com.wm.app.b2b.server.mon.filter;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The journal log codes of one product that pass the filter: for each major code (the map's key,
 * as a string) the set of its minor codes.
 */
public class MajorCodeEntry {

  HashMap gMinorCodes = new HashMap();

  public synchronized void add(int majorCode, int minorCode) {
    String key = Integer.toString(majorCode);
    TreeSet minors = (TreeSet) gMinorCodes.get(key);
    if (minors == null) {
      minors = new TreeSet();
      gMinorCodes.put(key, minors);
    }
    minors.add(Integer.valueOf(minorCode));
  }

  /** Removes the major code with all its minor codes. */
  public synchronized void clear(int majorCode) {
    gMinorCodes.remove(Integer.toString(majorCode));
  }

  /** Removes one minor code; the major code goes when its last minor code does. */
  public synchronized void clear(int majorCode, int minorCode) {
    String key = Integer.toString(majorCode);
    TreeSet minors = (TreeSet) gMinorCodes.get(key);
    if (minors != null) {
      minors.remove(Integer.valueOf(minorCode));
      if (minors.isEmpty())
        gMinorCodes.remove(key);
    }
  }

  public synchronized boolean isSet(int majorCode, int minorCode) {
    TreeSet minors = (TreeSet) gMinorCodes.get(Integer.toString(majorCode));
    return minors != null && minors.contains(Integer.valueOf(minorCode));
  }

  /** The codes as a record: each major code is a key whose value is the int[] of its minor codes. */
  public synchronized IData getAsData() {
    IData data = IDataFactory.create();
    IDataCursor c = data.getCursor();
    Iterator it = gMinorCodes.keySet().iterator();
    while (it.hasNext()) {
      String major = (String) it.next();
      TreeSet minors = (TreeSet) gMinorCodes.get(major);
      int[] codes = new int[minors.size()];
      int i = 0;
      for (Iterator m = minors.iterator(); m.hasNext();)
        codes[i++] = ((Integer) m.next()).intValue();
      c.insertAfter(major, codes);
    }
    c.destroy();
    return data;
  }

  /** Replaces the codes with those of a record made by getAsData. */
  public synchronized void setFromData(IData data) {
    gMinorCodes.clear();
    if (data == null)
      return;
    IDataCursor c = data.getCursor();
    while (c.next()) {
      Object v = c.getValue();
      if (!(v instanceof int[]))
        continue;
      int major = Integer.parseInt(c.getKey());
      int[] codes = (int[]) v;
      for (int i = 0; i < codes.length; i++)
        add(major, codes[i]);
    }
    c.destroy();
  }
}
