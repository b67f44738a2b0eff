package com.zallador.client;

/**
 * The server's hot deployment, as code that runs services sees it: whether a package is being
 * hot deployed, and a wait until the deployment of a node's package is over.
 */
public interface IHotDeployment {

    boolean isHotDeploymentInProgress();

    /** Waits while the package of the node is being hot deployed. */
    void blockIfHotDeploy(String nodeName);
}
