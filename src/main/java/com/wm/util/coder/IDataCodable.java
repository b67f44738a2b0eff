package com.wm.util.coder;

import com.wm.data.IData;

/** An object that the coders write as the record its IData gives and rebuild from such a record. */
public interface IDataCodable {

  IData getIData();

  void setIData(IData data);
}
