package com.wm.util.tx;

import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Where the transaction manager keeps its jobs. The store belongs to this server (its owner
 * name); a job is locked by the store that reads it with getJob and released with releaseJob.
 */
public abstract class TXJobStore {

  /** The host and primary port of this server, as the lock rows of a shared store name it. */
  protected String ownerHost = getOwner();
  protected String ownerPort = primaryPort();
  /** Differs on every run of the server, so that lock rows left by an earlier run are seen as stale. */
  protected String ownerInstance = Long.toString(System.currentTimeMillis(), 36) + "-"
      + Integer.toHexString(new java.util.Random().nextInt());

  public String getOwnerHost() {
    return ownerHost;
  }

  public String getOwnerPort() {
    return ownerPort;
  }

  /** The port of the primary listener, else the one its setting names ("...@port@..."), else "5555". */
  private static String primaryPort() {
    com.wm.app.b2b.server.ServerListenerIf listener = com.wm.app.b2b.server.ListenerAdmin.getPrimaryListener();
    if (listener != null) {
      return Integer.toString(listener.getPort());
    }
    String v = com.wm.app.b2b.server.ListenerAdmin.getPrimaryListenerPropertyValue();
    if (v != null && v.indexOf('@') >= 0 && v.indexOf('@') < v.lastIndexOf('@')) {
      return v.substring(v.indexOf('@') + 1, v.lastIndexOf('@'));
    }
    return "5555";
  }

  /** The name this server marks the jobs it holds with: watt.server.logical.hostname, else the host name. */
  public String getOwner() {
    String o = Config.getProperty("watt.server.logical.hostname");
    if (o != null && o.trim().length() > 0) {
      return o.trim();
    }
    try {
      return java.net.InetAddress.getLocalHost().getHostName();
    } catch (java.net.UnknownHostException e) {
      return "localhost";
    }
  }

  public abstract Hashtable loadJobs() throws TXJobException;

  public abstract void shutdown();

  public abstract boolean jobExists(String tid) throws TXJobException;

  public abstract boolean jobGone(String tid);

  public abstract Object viewJob(String tid);

  public abstract Object getJobNoWait(String tid) throws TXJobException;

  public abstract void purgeStaleLocks(Values clusterHosts);

  public abstract Object getJob(String tid) throws TXJobException;

  public abstract Object getJobIfMine(String tid) throws TXJobException;

  public abstract void releaseJob(String tid) throws TXJobException;

  public abstract void doWait(TXJob job) throws TXJobException;

  public abstract void doNotify(TXJob job) throws TXJobException;

  public abstract boolean addJob(String tid, TXJob job) throws TXJobException;

  public abstract IData getJobData(TXJob job) throws TXJobException;

  public abstract String getJobStatus(TXJob job) throws TXJobException;

  public abstract void updateJob(TXJob job) throws TXJobException;

  public abstract void removeJob(String tid) throws TXJobException;

  public abstract Enumeration jobKeys();

  public abstract boolean startSweep() throws TXJobException;

  public abstract void endSweep() throws TXJobException;

  public abstract void cleanup() throws TXJobException;
}
