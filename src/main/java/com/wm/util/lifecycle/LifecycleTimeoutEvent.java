package com.wm.util.lifecycle;

/**
 * A flow step ran past its timeout. The listeners registered first (listenerCount of them) are
 * left out, and generateExit says whether the flow is to take its exception path.
 */
public class LifecycleTimeoutEvent extends LifecycleEvent {

  private final String nodeVerboseName;
  private final int listenerCount;
  private final boolean generateExit;

  public LifecycleTimeoutEvent(String message, String nodeVerboseName, int listenerCount,
      boolean generateExit) {
    super(TIMEOUT, message);
    this.nodeVerboseName = nodeVerboseName;
    this.listenerCount = listenerCount;
    this.generateExit = generateExit;
  }

  public String getNodeVerboseName() {
    return nodeVerboseName;
  }

  public int getListenerCount() {
    return listenerCount;
  }

  public boolean isGenerateExit() {
    return generateExit;
  }
}
