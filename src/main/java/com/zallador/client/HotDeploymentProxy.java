package com.zallador.client;

/**
 * Where code outside the server's invoke layer reaches the hot deployment manager, which the
 * server registers at start; before that, nothing is being deployed.
 */
public final class HotDeploymentProxy {

    private static final HotDeploymentProxy INSTANCE = new HotDeploymentProxy();

    private volatile IHotDeployment manager;

    private HotDeploymentProxy() {
    }

    public static HotDeploymentProxy getInstance() {
        return INSTANCE;
    }

    public void setHotDeploymentManager(IHotDeployment manager) {
        this.manager = manager;
    }

    public boolean isHotDeploymentInProgress() {
        IHotDeployment m = manager;
        return m != null && m.isHotDeploymentInProgress();
    }

    public void blockIfHotDeploy(String nodeName) {
        IHotDeployment m = manager;
        if (m != null) {
            m.blockIfHotDeploy(nodeName);
        }
    }
}
