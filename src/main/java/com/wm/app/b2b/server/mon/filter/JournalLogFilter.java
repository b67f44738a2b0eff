/*
 * Decides which journal log entries pass, using a level ceiling, an allow-all switch and a
 * per-product table of major/minor code pairs, and keeps that setup in ISMJournalLogFilter.cnf
 * under the server config directory. create() builds one shared instance through load(), which
 * reads the file back through setFromData when its recorded version equals the running build, and
 * otherwise fills a default table and writes it with save(). getAsData and setFromData are the two
 * halves of the file format. Mutators and both hasAccess overloads synchronize on the instance, so
 * edits and checks on the shared filter do not interleave.
 */
package com.wm.app.b2b.server.mon.filter;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.Server;
import com.wm.app.log.JournalLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class JournalLogFilter implements IDataPortable {
  
  /**
   * Names the key under which getAsData records the build version; load and getAsData spell the
   * same key out as a literal.
   */
  private static final String IS_VERSION_PROP = "is.version";

  /**
   * Product id values; the default table in load uses these same strings as map keys.
   */
  static final String ISS = "ISS";
  
  static final String ISP = "ISP";
  
  static final String ISC = "ISC";
  
  /**
   * Highest entry level that hasAccess lets through; an entry whose level is above this is
   * rejected before any code lookup.
   */
  int gLevel;
  
  /**
   * Maps a product id string to its MajorCodeEntry, which holds the allowed code pairs for that
   * product.
   */
  HashMap gFilter;
  
  /**
   * When true, any entry within the level ceiling passes whatever its product or codes.
   */
  boolean gAllowAll = false;
  
  static XMLCoder gCoder = new XMLCoder();
  
  /**
   * Resolved once when the class loads, so every save and load uses the same path.
   */
  static File gCnf = new File(Server.getConfDir(), "ISMJournalLogFilter.cnf");
  
  /**
   * Filled only by a successful load; a failed load leaves it null, so the next create call
   * retries.
   */
  static JournalLogFilter gInstance = null;
  
  private static JournalLogFilter load() throws Exception {
    JournalLogFilter filter = new JournalLogFilter();
    boolean createFile = false;
    if (gCnf.exists()) {
      Values val = gCoder.readFromFile(gCnf);
      // A file written by a different build is ignored and rebuilt from the defaults below, which
      // drops any entries that were added to it.
      if (!Build.getVersion().equals(val.get("is.version"))) {
        createFile = true;
      } else {
        filter.setFromData(val.getIData());
      } 
    } else {
      createFile = true;
    } 
    // The default table only adds code pairs; level stays 0 from the constructor and allowAll
    // stays false, so with these defaults only entries at level 0 or below can pass.
    if (createFile) {
      filter.add("ISS", 1, 3);
      filter.add("ISS", 33, 109);
      filter.add("ISS", 33, 110);
      filter.add("ISS", 33, 151);
      filter.add("ISS", 33, 152);
      filter.add("ISS", 33, 154);
      filter.add("ISS", 33, 155);
      filter.add("ISS", 33, 158);
      filter.add("ISS", 33, 161);
      filter.add("ISS", 33, 165);
      filter.add("ISS", 33, 166);
      filter.add("ISS", 12, 2);
      filter.add("ISS", 14, 2);
      filter.add("ISS", 14, 4);
      filter.add("ISS", 14, 5);
      filter.add("ISS", 14, 6);
      filter.add("ISS", 14, 7);
      filter.add("ISS", 14, 8);
      filter.add("ISS", 14, 9);
      filter.add("ISS", 14, 20);
      filter.add("ISS", 14, 23);
      filter.add("ISS", 13, 1);
      filter.add("ISS", 3, 3);
      filter.add("ISS", 53, 2);
      filter.add("ISS", 54, 1);
      filter.add("ISS", 4, 2);
      filter.add("ISS", 4, 4);
      filter.add("ISS", 55, 1);
      filter.add("ISS", 2, 1);
      filter.add("ISS", 2, 9);
      filter.add("ISS", 2, 10);
      filter.add("ISS", 2, 11);
      filter.add("ISS", 2, 14);
      filter.add("ISS", 2, 15);
      filter.add("ISS", 1, 2);
      filter.add("ISS", 1, 11);
      filter.add("ISS", 1, 16);
      filter.add("ISS", 1, 19);
      filter.add("ISS", 56, 3);
      filter.add("ISS", 56, 1);
      filter.add("ISS", 56, 2);
      filter.add("ISS", 28, 3);
      filter.add("ISS", 28, 5);
      filter.add("ISS", 28, 6);
      filter.add("ISS", 28, 7);
      filter.add("ISS", 28, 8);
      filter.add("ISS", 28, 9);
      filter.add("ISS", 28, 10);
      filter.add("ISS", 28, 11);
      filter.add("ISS", 28, 13);
      filter.add("ISS", 28, 14);
      filter.add("ISS", 28, 15);
      filter.add("ISS", 28, 16);
      filter.add("ISS", 28, 17);
      filter.add("ISS", 28, 18);
      filter.add("ISS", 28, 19);
      filter.add("ISS", 28, 20);
      filter.add("ISS", 28, 21);
      filter.add("ISS", 28, 32);
      filter.add("ISS", 28, 33);
      filter.add("ISS", 28, 34);
      filter.add("ISS", 28, 35);
      filter.add("ISS", 28, 36);
      filter.add("ISS", 28, 37);
      filter.add("ISS", 28, 53);
      filter.add("ISS", 28, 54);
      filter.add("ISS", 51, 2);
      filter.add("ISS", 51, 5);
      filter.add("ISS", 51, 8);
      filter.add("ISS", 48, 1);
      filter.add("ISS", 59, 1);
      filter.add("ISS", 24, 1);
      filter.add("ISS", 24, 2);
      filter.add("ISS", 24, 3);
      filter.add("ISS", 24, 5);
      filter.add("ISS", 24, 6);
      filter.add("ISS", 70, 17);
      filter.add("ISS", 70, 18);
      filter.add("ISS", 70, 23);
      filter.add("ISS", 70, 24);
      filter.add("ISS", 70, 25);
      filter.add("ISS", 70, 26);
      filter.add("ISS", 70, 27);
      filter.add("ISS", 70, 28);
      filter.add("ISS", 15, 4);
      filter.add("ISS", 25, 1);
      filter.add("ISC", 62, 22);
      filter.add("ISC", 62, 25);
      filter.add("ISC", 62, 32);
      filter.add("ISC", 64, 1);
      filter.add("ISC", 64, 12);
      filter.add("ISC", 64, 18);
      filter.add("ISC", 63, 72);
      filter.add("ISC", 63, 75);
      filter.add("ISC", 63, 48);
      filter.add("ISC", 63, 27);
      filter.add("ISC", 63, 14);
      filter.add("ISC", 18, 1);
      filter.add("ISC", 67, 13);
      filter.add("ISC", 67, 14);
      filter.add("ISC", 67, 99);
      filter.add("ISC", 67, 101);
      filter.add("ISC", 67, 104);
      filter.add("ISC", 67, 108);
      filter.add("ISC", 67, 2);
      filter.add("ISC", 67, 3);
      filter.add("ISP", 47, 1);
      filter.add("ISP", 47, 8);
      filter.add("ISP", 47, 9);
      filter.add("ISP", 46, 7);
      filter.add("ISP", 46, 1);
      filter.add("ISP", 46, 8);
      filter.add("ISS", 76, 26);
      filter.add("ISS", 76, 27);
      filter.add("ISS", 76, 28);
      filter.add("ISS", 76, 29);
      filter.add("ISS", 76, 30);
      filter.add("ISS", 76, 31);
      filter.add("ISS", 76, 32);
      filter.add("ISS", 97, 1);
      filter.add("ISS", 97, 2);
      filter.add("ISS", 97, 3);
      filter.add("ISS", 98, 3);
      filter.add("ISS", 98, 4);
      filter.add("ISS", 98, 5);
      filter.add("ISS", 98, 7);
      filter.add("ISS", 98, 8);
      filter.add("ISS", 98, 12);
      filter.add("ISS", 98, 13);
      filter.add("ISS", 98, 18);
      filter.add("ISS", 98, 23);
      filter.add("ISS", 98, 24);
      filter.add("ISS", 98, 25);
      filter.add("ISS", 98, 29);
      filter.add("ISS", 98, 30);
      filter.add("ISS", 98, 31);
      filter.add("ISS", 98, 32);
      filter.add("ISS", 98, 33);
      filter.add("ISS", 98, 35);
      filter.add("ISS", 98, 36);
      filter.add("ISS", 98, 38);
      filter.add("ISS", 98, 39);
      filter.add("ISS", 98, 41);
      filter.add("ISS", 98, 42);
      filter.add("ISS", 98, 43);
      filter.add("ISS", 98, 44);
      filter.add("ISS", 98, 45);
      filter.add("ISS", 98, 46);
      filter.add("ISS", 98, 47);
      filter.add("ISS", 98, 48);
      filter.add("ISS", 99, 1);
      filter.add("ISS", 99, 2);
      filter.add("ISS", 99, 3);
      filter.add("ISS", 79, 101);
      filter.add("ISS", 79, 102);
      filter.add("ISS", 79, 104);
      filter.add("ISS", 80, 100);
      filter.add("ISS", 80, 102);
      filter.add("ISS", 80, 103);
      filter.add("ISS", 80, 106);
      filter.add("ISS", 80, 107);
      filter.add("ISS", 80, 108);
      filter.add("ISS", 80, 109);
      filter.add("ISS", 100, 2);
      filter.add("ISS", 100, 3);
      filter.add("ISS", 100, 4);
      filter.add("ISS", 100, 5);
      // Writing the file now means the next start finds a matching version and reads it instead of
      // rebuilding; if this throws, load fails and create hands back an empty filter instead of
      // the table just built.
      filter.save();
    } 
    return filter;
  }
  
  /**
   * Returns the cached instance when there is one; otherwise it tries load, and on any exception
   * it returns a new empty filter that is not cached and rejects every entry, because its map is
   * empty and allowAll is false.
   */
  public static synchronized JournalLogFilter create() {
    if (gInstance != null)
      return gInstance; 
    try {
      gInstance = load();
      return gInstance;
    } catch (Exception e) {
      return new JournalLogFilter();
    } 
  }
  
  JournalLogFilter() {
    this.gFilter = new HashMap();
    this.gLevel = 0;
  }
  
  /**
   * Builds the form that save writes and setFromData reads: level as an Integer, allowAll as a
   * String, and a nested "codes" record keyed by product id that is added only when the map has
   * keys.
   */
  public IData getAsData() {
    IData val = IDataFactory.create();
    IDataCursor idc = val.getCursor();
    idc.insertAfter("is.version", Build.getVersion());
    idc.insertAfter("level", Integer.valueOf(this.gLevel));
    idc.insertAfter("allowAll", Boolean.valueOf(this.gAllowAll).toString());
    IData codes = IDataFactory.create();
    IDataCursor codesCurs = codes.getCursor();
    Set s = this.gFilter.keySet();
    Iterator<String> it = s.iterator();
    while (it.hasNext()) {
      String productId = it.next();
      MajorCodeEntry mce = (MajorCodeEntry)this.gFilter.get(productId);
      if (mce != null)
        codesCurs.insertAfter(productId, mce.getAsData()); 
    } 
    if (!s.isEmpty())
      idc.insertAfter("codes", codes); 
    codesCurs.destroy();
    idc.destroy();
    return val;
  }
  
  /**
   * Resets level, flag and map before reading, so a key missing from data leaves its default
   * rather than the earlier value. The casts match the types getAsData writes, an Integer for
   * level and a String for allowAll.
   */
  public void setFromData(IData data) {
    this.gFilter.clear();
    this.gLevel = 0;
    this.gAllowAll = false;
    IDataCursor idc = data.getCursor();
    if (idc.first("level"))
      this.gLevel = ((Integer)idc.getValue()).intValue(); 
    if (idc.first("allowAll"))
      this.gAllowAll = Boolean.valueOf((String)idc.getValue()).booleanValue(); 
    if (idc.first("codes")) {
      IData codes = (IData)idc.getValue();
      IDataCursor codesCurs = codes.getCursor();
      // Each key under "codes" becomes a product id whose value is handed to a new MajorCodeEntry.
      codesCurs.first();
      do {
        String productID = codesCurs.getKey();
        MajorCodeEntry mce = new MajorCodeEntry();
        mce.setFromData((IData)codesCurs.getValue());
        this.gFilter.put(productID, mce);
      } while (codesCurs.next());
    } 
  }
  
  public int getLevel() {
    return this.gLevel;
  }
  
  public void setLevel(int level) {
    this.gLevel = level;
  }
  
  /**
   * Returns a snapshot array, so changing it does not touch the filter.
   */
  public String[] getProductIds() {
    Set s = this.gFilter.keySet();
    return (String[])s.toArray(new String[0]);
  }
  
  /**
   * Takes one product id and returns the keys of that entry's gMinorCodes map parsed as ints, in
   * hash-set order; an unknown product gives null rather than an empty array.
   */
  public int[] getMajorCodes(String productIds) {
    MajorCodeEntry mce = (MajorCodeEntry)this.gFilter.get(productIds);
    if (mce != null) {
      Set s = mce.gMinorCodes.keySet();
      String[] codes = (String[])s.toArray(new String[0]);
      int[] icodes = new int[codes.length];
      for (int i = 0; i < codes.length; i++)
        icodes[i] = Integer.parseInt(codes[i]); 
      return icodes;
    } 
    return null;
  }
  
  public synchronized void save() throws Exception {
    gCoder.writeToFile(gCnf, Values.use(getAsData()));
  }
  
  /**
   * Creates the product's entry the first time that product is seen; the put stores that new entry
   * and leaves an existing one in place.
   */
  public synchronized void add(String productID, int majorCode, int minorCode) {
    MajorCodeEntry mce = (MajorCodeEntry)this.gFilter.get(productID);
    if (mce == null)
      mce = new MajorCodeEntry(); 
    mce.add(majorCode, minorCode);
    this.gFilter.put(productID, mce);
  }
  
  public synchronized void remove(String productID) {
    this.gFilter.remove(productID);
  }
  
  /**
   * Clears one major code inside the product's entry but keeps the product key in the map; an
   * unknown product is ignored.
   */
  public synchronized void remove(String productID, int majorCode) {
    MajorCodeEntry mce = (MajorCodeEntry)this.gFilter.get(productID);
    if (mce != null)
      mce.clear(majorCode); 
  }
  
  public synchronized void remove(String productID, int majorCode, int minorCode) {
    MajorCodeEntry mce = (MajorCodeEntry)this.gFilter.get(productID);
    if (mce != null)
      mce.clear(majorCode, minorCode); 
  }
  
  /**
   * Checks run in a fixed order: level first, then allowAll, then the code table. For example,
   * with gLevel 2 an entry at level 3 is refused even when allowAll is set, while an entry at
   * level 1 passes under allowAll without any lookup.
   */
  public synchronized boolean hasAccess(JournalLogEntry jle) {
    if (jle.getLevel() > this.gLevel)
      return false; 
    if (this.gAllowAll)
      return true; 
    MajorCodeEntry mce = (MajorCodeEntry)this.gFilter.get(jle.getProductId());
    if (mce != null)
      return mce.isSet(jle.getMajor(), jle.getMinor()); 
    return false;
  }
  
  /**
   * Performs the same checks as the entry overload, for callers that hold the product id, major
   * code, minor code and level as separate values.
   */
  public synchronized boolean hasAccess(String prodId, int major, int minor, int level) {
    if (level > this.gLevel)
      return false; 
    if (this.gAllowAll)
      return true; 
    MajorCodeEntry mce = (MajorCodeEntry)this.gFilter.get(prodId);
    if (mce != null)
      return mce.isSet(major, minor); 
    return false;
  }
  
  /**
   * Sets only the flag; the code table is kept, so a later blockAll or a reload decides whether it
   * matters again.
   */
  public synchronized void allowAll() {
    this.gAllowAll = true;
  }
  
  /**
   * Also empties the whole code table, so after this call no entry passes until codes are added
   * again; the level ceiling is unchanged.
   */
  public synchronized void blockAll() {
    this.gAllowAll = false;
    this.gFilter.clear();
  }
}
