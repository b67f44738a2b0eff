package com.wm.app.b2b.server.invoke;

/**
 * Told when a hot deployment starts, ends or is cancelled, so it can stop and resume its work.
 */
public interface HotDeploymentLifecycleHandler {

    void hotDeploymentStarted();

    void hotDeploymentEnded();

    void hotDeploymentCancelled();
}
