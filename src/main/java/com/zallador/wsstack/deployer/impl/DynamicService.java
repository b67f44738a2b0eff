package com.zallador.wsstack.deployer.impl;

public class DynamicService implements com.zallador.wsstack.deployer.api.IDynamicService
{
}
