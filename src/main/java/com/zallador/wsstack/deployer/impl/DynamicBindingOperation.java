package com.zallador.wsstack.deployer.impl;

public class DynamicBindingOperation implements com.zallador.wsstack.deployer.api.IDynamicBindingOperation
{
}
