package com.wm.control;

/**
 * Anything that can be registered with a controller: a control object or a strategy that groups
 * control objects. Each is known by its identity.
 */
public interface IControl {

    String getIdentity() throws ControlException;
}
