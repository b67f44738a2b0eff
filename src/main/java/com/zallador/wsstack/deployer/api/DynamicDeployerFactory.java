package com.zallador.wsstack.deployer.api;

public class DynamicDeployerFactory
{
}
