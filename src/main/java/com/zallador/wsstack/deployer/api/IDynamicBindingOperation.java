package com.zallador.wsstack.deployer.api;

import java.util.List;

/** An operation of a binding of a deployed service. */
public interface IDynamicBindingOperation
{
    String getName();

    /** The message of the direction label, "In" or "Out"; null when the operation has none. */
    IDynamicBindingMessage getMessage(String label);

    List<IDynamicBindingMessage> getFaults();
}
