package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

import java.io.IOException;

/**
 * A journal event of the cluster facility (33), as logged by the ClusterManager: this server
 * added to the cluster (109), leaving it (110), or failing to join it (104). Each question
 * answers from the major and minor codes of the wrapped entry.
 */
public class ISClusterEvent extends ISJournalLogEvent {

  static final long serialVersionUID = 1l;

  static final int CLUSTER_FACILITY = 33;
  static final int NOT_ADDED_TO_CLUSTER = 104;
  static final int ADDED_TO_CLUSTER = 109;
  static final int LEAVING_CLUSTER = 110;

  public ISClusterEvent(JournalEvent event) throws IOException {
    super(event);
    gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_CLUSTER),
      Util.getLocale(), ISMExceptionBundle.IS_CLUSTER, null);
    gEventCode = ISMonEvtMgr.IS_CLUSTER_EVENT;
  }

  /** The cluster store logs no separate message for a new cluster, so this is never known. */
  public boolean isCreated() {
    return false;
  }

  /** This server was just added to the cluster. */
  public boolean isJoined() {
    return is(ADDED_TO_CLUSTER);
  }

  /** Another server that joined; only this server's own joining is journaled, so none. */
  public String hasJoined() {
    return null;
  }

  /** The name of the server that left the cluster, or null. */
  public String hasLeft() {
    return is(LEAVING_CLUSTER) ? firstParm() : null;
  }

  /** This server could not be added to the cluster. */
  public boolean isFailed() {
    return is(NOT_ADDED_TO_CLUSTER);
  }

  private boolean is(int minor) {
    return gMajor == CLUSTER_FACILITY && gMinor == minor;
  }

  private String firstParm() {
    Object[] parms = gJle.getParms();
    return parms != null && parms.length > 0 && parms[0] != null ? parms[0].toString() : null;
  }
}
