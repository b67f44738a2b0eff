/*
 * Holds one PolicyRepository for the whole process; it is created with the class and every caller
 * gets that same object.
 */
package com.zallador.wsstack.deployer.impl.policy;

/** Gives the policy repository. */
public class PolicyRepoFactory
{
    private static final PolicyRepoFactory instance = new PolicyRepoFactory();
    private final PolicyRepository repository = new PolicyRepository();

    public static PolicyRepoFactory newInstance()
    {
        return instance;
    }

    public PolicyRepository getPolicyRepository()
    {
        return repository;
    }
}
