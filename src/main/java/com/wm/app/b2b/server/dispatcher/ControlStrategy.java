package com.wm.app.b2b.server.dispatcher;

import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.control.IControlObject;
import com.wm.control.IControlStrategy;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A strategy that groups control objects under one identity and holds the share (a percentage)
 * of their maximum that they may use. Changing the share steps every registered object to it.
 */
public abstract class ControlStrategy implements IControlStrategy {

    private final String _identity;
    private final Vector<IControl> _controls = new Vector<IControl>();
    private int _max;

    protected ControlStrategy(String identity, int max) {
        _identity = identity;
        _max = max;
    }

    public String getIdentity() {
        return _identity;
    }

    public void register(IControl control) {
        if (control != null && !_controls.contains(control)) {
            _controls.add(control);
        }
    }

    public void unregister(IControl control) throws ControlException {
        _controls.remove(control);
    }

    public Enumeration list() throws ControlException {
        return new Vector<IControl>(_controls).elements();
    }

    /** The registered control with this identity, or null. */
    public IControl find(String identity) throws ControlException {
        for (IControl c : new Vector<IControl>(_controls)) {
            if (identity != null && identity.equals(c.getIdentity())) {
                return c;
            }
        }
        return null;
    }

    /** The share, in percent, that the registered objects may use. */
    public int getMax() {
        return _max;
    }

    public void setMax(int max) throws ControlException {
        _max = max;
        for (IControl c : new Vector<IControl>(_controls)) {
            if (c instanceof IControlObject) {
                ((IControlObject) c).stepTo(max);
            }
        }
    }

    /** Removes every registered object. */
    public void cleanup() {
        _controls.clear();
    }
}
