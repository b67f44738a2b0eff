package com.zallador.wsstack.deployer.impl;

public class DynamicBinding implements com.zallador.wsstack.deployer.api.IDynamicBinding
{
}
