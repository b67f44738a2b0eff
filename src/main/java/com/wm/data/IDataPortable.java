package com.wm.data;

/** An object that can give its state as an IData and take it back from one. */
public interface IDataPortable {

  IData getAsData();

  void setFromData(IData data);
}
