/*
 * Wraps an Axis2 AxisBindingOperation, exposing its local name, the message stored under a
 * direction label and its faults. Every message is returned as a new DynamicBindingMessage around
 * the same Axis2 object, so policy changes made through it act on this operation.
 */
package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.deployer.api.IDynamicBindingMessage;
import com.zallador.wsstack.deployer.api.IDynamicBindingOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.description.AxisBindingMessage;
import org.apache.axis2.description.AxisBindingOperation;

/** A binding operation of Axis2. */
public class DynamicBindingOperation implements IDynamicBindingOperation
{
    private final AxisBindingOperation operation;

    public DynamicBindingOperation(AxisBindingOperation operation)
    {
        this.operation = operation;
    }

    public AxisBindingOperation getAxisBindingOperation()
    {
        return operation;
    }

    public String getName()
    {
        return operation.getName() == null ? null : operation.getName().getLocalPart();
    }

    public IDynamicBindingMessage getMessage(String label)
    {
        // The label is passed straight to getChild. Anything stored under it that is not an
        // AxisBindingMessage, including nothing at all, gives null.
        Object m = operation.getChild(label);
        return m instanceof AxisBindingMessage ? new DynamicBindingMessage((AxisBindingMessage) m) : null;
    }

    public List<IDynamicBindingMessage> getFaults()
    {
        List<IDynamicBindingMessage> l = new ArrayList<IDynamicBindingMessage>();
        // A null fault list yields an empty list. Each element is cast to AxisBindingMessage.
        if (operation.getFaults() != null) {
            for (Object f : operation.getFaults()) l.add(new DynamicBindingMessage((AxisBindingMessage) f));
        }
        return l;
    }
}
