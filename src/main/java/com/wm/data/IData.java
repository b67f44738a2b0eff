package com.wm.data;

/**
 * A pipeline document: an ordered list of keyed values in which a key may repeat. All access goes
 * through one of its cursors.
 */
public interface IData {

  IDataCursor getCursor();

  IDataSharedCursor getSharedCursor();

  IDataIndexCursor getIndexCursor();

  IDataHashCursor getHashCursor();

  IDataTreeCursor getTreeCursor();
}
