package com.zallador.wsstack.deployer.api.policy;

public interface IWSPolicyManager
{
}
