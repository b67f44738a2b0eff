package com.wm.cacheddom;

import java.io.Serializable;

/** One partition of a cached document as an XML store keeps it: its document's id and bytes. */
public class CachedPartitionImpl implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Object documentId;
  private final byte[] bytes;

  public CachedPartitionImpl(Object documentId, byte[] bytes) {
    this.documentId = documentId;
    this.bytes = bytes;
  }

  public Object getDocumentId() {
    return documentId;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public int size() {
    return bytes == null ? 0 : bytes.length;
  }
}
