package com.wm.util.coder;

/** An object that the coders write as a record of its named values and rebuild from them. */
public interface Codable {

  String[] getValueKeys();

  Object getValue(String key);

  void setValue(String key, Object value);
}
