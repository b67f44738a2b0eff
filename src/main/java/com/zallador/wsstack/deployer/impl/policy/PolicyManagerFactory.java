package com.zallador.wsstack.deployer.impl.policy;

import com.zallador.wsstack.deployer.api.policy.IWSPolicyManager;

import java.io.File;

/**
 * Makes the policy manager. The policies are the files of the policy folder, given by the system
 * property "wsstack.policy.dir" (the server home's "config/wss/policies" when it is not set).
 */
public class PolicyManagerFactory
{
    private static final PolicyManagerFactory instance = new PolicyManagerFactory();
    private PolicyManager manager;

    public static PolicyManagerFactory newInstance()
    {
        return instance;
    }

    public synchronized IWSPolicyManager getPolicyManager()
    {
        if (manager == null) manager = new PolicyManager(new File(System.getProperty("wsstack.policy.dir",
                new File(System.getProperty("watt.server.homeDir", "."), "config/wss/policies").getPath())));
        return manager;
    }
}
