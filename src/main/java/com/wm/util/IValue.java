package com.wm.util;

/**
 * A setting that may be given on an object itself or inherited from an enclosing one: the own
 * value wins, the inherited one stands in when there is no own value.
 */
public class IValue implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  private Object value;
  private Object inherited;

  public IValue() {
  }

  /** Sets the own value; null removes it, so the inherited one applies again. */
  public void setValue(Object value) {
    this.value = value;
  }

  public void inherit(Object value) {
    this.inherited = value;
  }

  /** The own value, else the inherited one, else def. */
  public Object getValue(Object def) {
    if (value != null) {
      return value;
    }
    return inherited != null ? inherited : def;
  }

  public Object getValue() {
    return getValue(null);
  }

  /** True when there is no own value, so what applies is inherited (or the default). */
  public boolean isInherited() {
    return value == null;
  }
}
