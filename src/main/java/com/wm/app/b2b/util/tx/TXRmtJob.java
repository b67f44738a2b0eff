package com.wm.app.b2b.util.tx;

import com.wm.app.b2b.client.TContext;
import com.wm.util.tx.TXJob;

/**
 * A guaranteed-delivery job that invokes a service on a remote server: besides the fields of a
 * TXJob it holds the remote transaction id ("rmtTid"), the id of the job that follows it
 * ("followTid"), the retry limit and count, the interface and service to invoke ("ifc", "svc"),
 * whether the call is one way ("oneWay") and the client context it is invoked through
 * ("context"). Threads that wait for the job synchronize on its object to sync, which stays the
 * same when the stored job is updated from another copy.
 */
public class TXRmtJob extends TXJob {

  private Object objectToSync = new Object();

  public TXRmtJob() {
  }

  public String getRmtTid() {
    return values.getString("rmtTid");
  }

  public String getFollowTid() {
    return values.getString("followTid");
  }

  public int getRetryLimit() {
    return intValue("retryLimit");
  }

  public int getRetries() {
    return intValue("retries");
  }

  public String getIfc() {
    return values.getString("ifc");
  }

  public String getSvc() {
    return values.getString("svc");
  }

  public boolean isOneWay() {
    return "true".equalsIgnoreCase(String.valueOf(values.get("oneWay")));
  }

  public TContext getContext() {
    return (TContext) values.get("context");
  }

  public Object getObjectToSync() {
    return objectToSync;
  }

  public void setObjectToSync(Object o) {
    objectToSync = o == null ? new Object() : o;
  }

  private int intValue(String key) {
    Object o = values.get(key);
    if (o instanceof Number) {
      return ((Number) o).intValue();
    }
    if (o == null) {
      return 0;
    }
    try {
      return Integer.parseInt(o.toString().trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
