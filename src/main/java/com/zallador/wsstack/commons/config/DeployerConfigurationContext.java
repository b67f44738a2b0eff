package com.zallador.wsstack.commons.config;

public class DeployerConfigurationContext
{
}
