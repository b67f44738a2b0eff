package com.wm.util.tx;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * One guaranteed-delivery transaction as the job store keeps it: its id ("tid"), time to live in
 * milliseconds ("ttl"), status, the server and port it was invoked on, the server that owns it,
 * the times it was created and updated, and the data it carries ("data").
 */
public class TXJob implements ValuesCodable {

  protected Values values = new Values();

  public TXJob() {
  }

  public Values getValues() {
    return values;
  }

  public void setValues(Values values) {
    this.values = values == null ? new Values() : values;
  }

  public void setValue(String key, Object value) {
    values.put(key, value);
  }

  public Object getValue(String key) {
    return values.get(key);
  }

  public String getTid() {
    return values.getString("tid");
  }

  public long getTtl() {
    return values.getLong("ttl");
  }

  public String getStatus() {
    return values.getString("status");
  }

  public void setStatus(String status) {
    values.put("status", status);
  }

  public String getInvokedServer() {
    return values.getString("server");
  }

  public String getInvokedPort() {
    return values.getString("port");
  }

  public String getOwner() {
    return values.getString("owner");
  }

  public long getTimeCreated() {
    return values.getLong("timeCreated");
  }

  public long getTimeUpdated() {
    return values.getLong("timeUpdated");
  }

  public IData getData() {
    return values.getIData("data");
  }

  /** Drops the data the job carries (the store keeps it apart). */
  public void resetData() {
    values.remove("data");
  }

  @Override
  public String toString() {
    return "TXJob " + getTid() + " [" + getStatus() + "]";
  }
}
