package com.zallador.wsstack.deployer.api;

public interface IDynamicDeployer
{
}
