package com.wm.util.coder;

import com.wm.util.Values;

/** An object that the coders write as the record its Values give and rebuild from such a record. */
public interface ValuesCodable {

  Values getValues();

  void setValues(Values values);
}
