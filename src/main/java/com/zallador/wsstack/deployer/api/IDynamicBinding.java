package com.zallador.wsstack.deployer.api;

import java.util.List;

/** The binding of a port of a deployed service. */
public interface IDynamicBinding
{
    String getName();

    List<IDynamicBindingOperation> getBindingOperations();
}
