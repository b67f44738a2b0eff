package com.zallador.wsstack.deployer.api;

/** A port (endpoint) of a deployed service. */
public interface IDynamicPort
{
    String getName();

    IDynamicBinding getBinding();
}
