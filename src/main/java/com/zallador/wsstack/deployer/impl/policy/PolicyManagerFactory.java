package com.zallador.wsstack.deployer.impl.policy;

public class PolicyManagerFactory
{
}
