package com.wm.util.coder;

/** An object that the coders write as one string and rebuild from it. */
public interface StringCodable {

  String getValue();

  void setValue(String value);
}
