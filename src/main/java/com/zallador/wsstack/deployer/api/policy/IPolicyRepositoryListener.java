package com.zallador.wsstack.deployer.api.policy;

/** Told when a policy of the policy repository changed. */
public interface IPolicyRepositoryListener
{
    /** The policy policyId was added, changed or removed. */
    void policyChanged(String policyId);
}
