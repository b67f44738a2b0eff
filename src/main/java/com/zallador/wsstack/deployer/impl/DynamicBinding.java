/*
 * Wraps an Axis2 AxisBinding so callers see only its local name and its operations. getAxisBinding
 * hands back the same instance, which lets PolicyManager reach the Axis2 object behind the
 * interface.
 */
package com.zallador.wsstack.deployer.impl;

import com.zallador.wsstack.deployer.api.IDynamicBinding;
import com.zallador.wsstack.deployer.api.IDynamicBindingOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisBindingOperation;

/** A binding of Axis2. */
public class DynamicBinding implements IDynamicBinding
{
    private final AxisBinding binding;

    public DynamicBinding(AxisBinding binding)
    {
        this.binding = binding;
    }

    public AxisBinding getAxisBinding()
    {
        return binding;
    }

    public String getName()
    {
        // Only the local part of the binding's QName is returned, and a binding without a name
        // gives null.
        return binding.getName() == null ? null : binding.getName().getLocalPart();
    }

    public List<IDynamicBindingOperation> getBindingOperations()
    {
        List<IDynamicBindingOperation> l = new ArrayList<IDynamicBindingOperation>();
        // A new list is built on each call, with a fresh wrapper per operation. Children that are
        // not AxisBindingOperation are skipped.
        for (Iterator<?> it = binding.getChildren(); it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof AxisBindingOperation) l.add(new DynamicBindingOperation((AxisBindingOperation) o));
        }
        return l;
    }
}
