package com.zallador.wsstack.deployer.api;

/** A message (input, output or fault) of an operation of a binding of a deployed service. */
public interface IDynamicBindingMessage
{
    String getName();
}
