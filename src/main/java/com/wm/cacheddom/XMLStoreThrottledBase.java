package com.wm.cacheddom;

/**
 * The limits an XML store sets on heap use: the bytes all cached documents together (system) and
 * one document may hold on the heap, each given in bytes or as a share (percent) of the maximum
 * heap, and the default partition size. The limits can only be set before initialize.
 */
public abstract class XMLStoreThrottledBase implements XMLStore {

  protected boolean initialized;

  private int defaultPartitionBytes = 4096;
  private long maxSystemLocalBytes = -1;
  private long maxDocumentLocalBytes = -1;
  private int systemSharePct = 40;
  private int documentSharePct = 20;
  private boolean throttleHeapUsage = true;
  private int peakSystemLocalKBytes;
  private int peakDocumentLocalKBytes;

  public boolean isInit() {
    return initialized;
  }

  /** Starts the store; true when it runs. */
  public boolean initialize() {
    initialized = true;
    return true;
  }

  public void shutdown(boolean wait) {
    initialized = false;
  }

  public void setDefaultPartitionBytes(int bytes) {
    if (!initialized) {
      defaultPartitionBytes = bytes;
    }
  }

  public int getDefaultPartitionBytes() {
    return defaultPartitionBytes;
  }

  public void setSystemSharePct(int pct) {
    if (!initialized) {
      systemSharePct = pct;
    }
  }

  public void setMaxSystemLocalBytes(long bytes) {
    if (!initialized) {
      maxSystemLocalBytes = bytes;
    }
  }

  public void setDocumentSharePct(int pct) {
    if (!initialized) {
      documentSharePct = pct;
    }
  }

  public void setMaxDocumentBytes(long bytes) {
    if (!initialized) {
      maxDocumentLocalBytes = bytes;
    }
  }

  /** Whether the heap limits are applied (a store whose cache is down holds all on the heap). */
  public void setThrottleHeapUsage(boolean b) {
    throttleHeapUsage = b;
  }

  public boolean isThrottleHeapUsage() {
    return throttleHeapUsage;
  }

  /**
   * Notes the heap a parsed document holds. The document peak is the largest one seen; the
   * system peak is at least that.
   */
  public synchronized void recordDocumentBytes(long bytes) {
    int kb = (int) Math.min(Integer.MAX_VALUE, (bytes + 1023) / 1024);
    peakDocumentLocalKBytes = Math.max(peakDocumentLocalKBytes, kb);
    peakSystemLocalKBytes = Math.max(peakSystemLocalKBytes, kb);
  }

  public synchronized int getPeakSystemLocalKBytes() {
    return peakSystemLocalKBytes;
  }

  public synchronized void setPeakSystemLocalKBytes(int kb) {
    peakSystemLocalKBytes = kb;
  }

  public synchronized int getPeakDocumentLocalKBytes() {
    return peakDocumentLocalKBytes;
  }

  public synchronized void setPeakDocumentLocalKBytes(int kb) {
    peakDocumentLocalKBytes = kb;
  }

  /** The heap bytes all cached documents may hold: the set bytes, else the share of the heap. */
  public long getMaxSystemLocalBytes() {
    return maxSystemLocalBytes > 0 ? maxSystemLocalBytes
        : Runtime.getRuntime().maxMemory() / 100 * systemSharePct;
  }

  /** The heap bytes one cached document may hold: the set bytes, else the share of the heap. */
  public long getMaxDocumentLocalBytes() {
    return maxDocumentLocalBytes > 0 ? maxDocumentLocalBytes
        : Runtime.getRuntime().maxMemory() / 100 * documentSharePct;
  }
}
