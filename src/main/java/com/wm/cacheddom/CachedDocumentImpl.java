package com.wm.cacheddom;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * An XML document parsed for the cached-document path, with the figures of its parse: the time
 * it took (clock, user and CPU), the bytes read and how they divide into partitions of the
 * store's partition size. The whole tree is held on the heap; the store is kept for the
 * partitions of documents that may not stay there.
 */
public class CachedDocumentImpl extends Document {

  private final XMLStore store;
  private final long partitionSize;
  private long clockTime;
  private long cpuTime;
  private long userTime;
  private long bytesRead;

  /** Counts the bytes the parser reads. */
  private static final class Counting extends FilterInputStream {
    long count;

    Counting(InputStream in) {
      super(in);
    }

    @Override
    public int read() throws IOException {
      int b = super.read();
      if (b >= 0) {
        count++;
      }
      return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n = super.read(b, off, len);
      if (n > 0) {
        count += n;
      }
      return n;
    }
  }

  protected CachedDocumentImpl(Counting in, String encoding, XMLStore store, long partitionSize)
      throws WMDocumentException, IOException {
    super(in, null, encoding, false, true);
    this.store = store;
    this.partitionSize = partitionSize;
  }

  /** Parses in and records the figures of the parse. */
  static CachedDocumentImpl parse(InputStream in, String encoding, XMLStore store,
      long partitionSize) throws WMDocumentException, IOException {
    ThreadMXBean mx = ManagementFactory.getThreadMXBean();
    boolean cpu = mx.isCurrentThreadCpuTimeSupported();
    long t0 = System.nanoTime();
    long c0 = cpu ? mx.getCurrentThreadCpuTime() : 0;
    long u0 = cpu ? mx.getCurrentThreadUserTime() : 0;
    Counting cin = new Counting(in);
    CachedDocumentImpl d = new CachedDocumentImpl(cin, encoding, store, partitionSize);
    d.clockTime = System.nanoTime() - t0;
    d.cpuTime = cpu ? mx.getCurrentThreadCpuTime() - c0 : 0;
    d.userTime = cpu ? mx.getCurrentThreadUserTime() - u0 : 0;
    d.bytesRead = cin.count;
    if (store instanceof XMLStoreThrottledBase) {
      ((XMLStoreThrottledBase) store).recordDocumentBytes(d.bytesRead);
    }
    return d;
  }

  public XMLStore getXMLStore() {
    return store;
  }

  /** Nanoseconds the parse took. */
  public long getClockTime() {
    return clockTime;
  }

  public long getCpuTime() {
    return cpuTime;
  }

  public long getUserTime() {
    return userTime;
  }

  /** Partitions read back from the store (none: the document stays on the heap). */
  public int getReadCount() {
    return 0;
  }

  /** Partitions written to the store (none: the document stays on the heap). */
  public int getWriteCount() {
    return 0;
  }

  public long getHeapBytesInUse() {
    return bytesRead;
  }

  public long getTotalBytesInUse() {
    return bytesRead;
  }

  public long getActualPartitionSize() {
    return partitionSize > 0 ? partitionSize : bytesRead;
  }

  public int getHeapPartitionCount() {
    return getTotalPartitionCount();
  }

  public int getTotalPartitionCount() {
    long p = getActualPartitionSize();
    return p <= 0 ? 0 : (int) ((bytesRead + p - 1) / p);
  }

  /** The XML declaration of the document, as it would start it. */
  public String getXmlDeclarationString() {
    StringBuilder sb = new StringBuilder("<?xml version=\"");
    sb.append(getXmlVersion() == null ? "1.0" : getXmlVersion()).append('"');
    String enc = getXmlEncoding() != null ? getXmlEncoding() : getInputEncoding();
    if (enc != null) {
      sb.append(" encoding=\"").append(enc).append('"');
    }
    if (getXmlStandalone()) {
      sb.append(" standalone=\"yes\"");
    }
    return sb.append("?>").toString();
  }
}
