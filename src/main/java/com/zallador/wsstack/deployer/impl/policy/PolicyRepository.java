package com.zallador.wsstack.deployer.impl.policy;

import com.zallador.wsstack.deployer.api.policy.IPolicyRepositoryListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The policy files of the policy manager, with the listeners told of their changes. */
public class PolicyRepository
{
    private final List<IPolicyRepositoryListener> listeners = new CopyOnWriteArrayList<IPolicyRepositoryListener>();

    public void addRepositoryListener(IPolicyRepositoryListener listener)
    {
        if (listener != null) listeners.add(listener);
    }

    public void removeRepositoryListener(IPolicyRepositoryListener listener)
    {
        listeners.remove(listener);
    }

    /** Makes the policy manager read the policy files again and tells the listeners about policyId. */
    public void policyChanged(String policyId)
    {
        ((PolicyManager) PolicyManagerFactory.newInstance().getPolicyManager()).reload();
        for (IPolicyRepositoryListener l : listeners) l.policyChanged(policyId);
    }
}
