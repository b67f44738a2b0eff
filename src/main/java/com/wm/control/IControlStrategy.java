package com.wm.control;

import java.util.Enumeration;

/**
 * Groups the control objects of one kind under one identity, so that a controller can reach
 * them all.
 */
public interface IControlStrategy extends IControl {

    void register(IControl control) throws ControlException;

    void unregister(IControl control) throws ControlException;

    /** The registered controls, in registration order. */
    Enumeration list() throws ControlException;
}
