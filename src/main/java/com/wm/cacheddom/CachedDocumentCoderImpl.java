package com.wm.cacheddom;

import com.wm.lang.xml.WMDocumentException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses XML into CachedDocumentImpl documents with the server's own XML parser, which reads one
 * way: namespace aware, entity references replaced, CDATA kept apart, never validating, DTDs and
 * external entities not read. The input options that callers set are recorded; options asking for
 * another way of reading have no effect on that parser.
 */
public class CachedDocumentCoderImpl {

  private boolean coalescing;
  private boolean namespaceAware = true;
  private boolean validating;
  private boolean replacingEntityReferences = true;
  private boolean supportingExternalEntities;
  private boolean supportDTD;
  private long partitionSize = -1;

  public CachedDocumentCoderImpl() {
  }

  public void setInputIsCoalescing(boolean b) {
    coalescing = b;
  }

  public void setInputIsNamespaceAware(boolean b) {
    namespaceAware = b;
  }

  public void setInputIsValidating(boolean b) {
    validating = b;
  }

  public void setInputIsReplacingEntityReferences(boolean b) {
    replacingEntityReferences = b;
  }

  public void setInputIsSupportingExternalEntities(boolean b) {
    supportingExternalEntities = b;
  }

  public void setInputSupportDTD(boolean b) {
    supportDTD = b;
  }

  /** Bytes of one partition; -1 uses the store's default. */
  public void setPartitionSize(long size) {
    partitionSize = size;
  }

  /** Parses in (in encoding, or as its declaration says when null) into a cached document. */
  public CachedDocumentImpl parse(InputStream in, String encoding, XMLStore store)
      throws WMDocumentException, IOException {
    long p = partitionSize;
    if (p <= 0 && store instanceof XMLStoreThrottledBase) {
      p = ((XMLStoreThrottledBase) store).getDefaultPartitionBytes();
    }
    return CachedDocumentImpl.parse(in, encoding, store, p);
  }
}
