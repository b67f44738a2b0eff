/*
 * Holds the intake limits of one input: a maximum, a lower mark, a step size, a priority, an
 * active count and a suspended flag, all read and changed under the object's own lock. The maximum
 * moves by steps or by a percentage of the maximum given at construction, and every change of it
 * goes through setMax, which keeps the lower mark at or under it.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.control.ControlException;
import com.wm.control.IControlObject;

/**
 * Control of how many documents are taken in at once: the maximum, its lower mark, the step by
 * which it is changed, and whether intake is suspended.
 */
public abstract class InputControl implements IControlObject {

    private final String _identity;
    /**
     * Kept apart from _max so that stepTo and reset scale from the starting value: with 20 here,
     * stepTo(50) twice still gives 10, not 5.
     */
    private final int _initialMax;
    protected int _max;
    protected int _min;
    protected int _stepSize = 1;
    protected int _priority;
    protected int _active;
    protected boolean _suspended;

    protected InputControl(String identity, int max, int min) {
        _identity = identity;
        _initialMax = max;
        _max = max;
        _min = min;
    }

    public String getIdentity() throws ControlException {
        return _identity;
    }

    public synchronized int getActive() throws ControlException {
        return _active;
    }

    public synchronized int getMax() throws ControlException {
        return _max;
    }

    public synchronized int getMin() throws ControlException {
        return _min;
    }

    public synchronized int getStepSize() throws ControlException {
        return _stepSize;
    }

    public synchronized int getPriority() throws ControlException {
        return _priority;
    }

    /**
     * Suspension wins: a suspended control reports inactive even while documents are counted in.
     */
    public synchronized boolean isActive() throws ControlException {
        return !_suspended && _active > 0;
    }

    public synchronized boolean isSuspended() throws ControlException {
        return _suspended;
    }

    public synchronized void setMax(int max) throws ControlException {
        // Negative values become 0, and the lower mark is pulled down with the maximum, so the
        // lower mark never ends above it.
        _max = Math.max(0, max);
        if (_min > _max) {
            _min = _max;
        }
    }

    public synchronized void setMin(int min) throws ControlException {
        // Clamped into 0.._max; with a maximum of 10, setMin(15) gives 10.
        _min = Math.max(0, Math.min(min, _max));
    }

    public synchronized void setStepSize(int size) throws ControlException {
        _stepSize = size;
    }

    public synchronized void setPriority(int p) throws ControlException {
        _priority = p;
    }

    public void stepUp() throws ControlException {
        stepUp(_stepSize);
    }

    public synchronized void stepUp(int units) throws ControlException {
        setMax(_max + units);
    }

    public void stepDown() throws ControlException {
        stepDown(_stepSize);
    }

    public synchronized void stepDown(int units) throws ControlException {
        // Stepping down stops at 1, although setMax alone would accept 0.
        setMax(Math.max(1, _max - units));
    }

    /** Sets the maximum to the given percentage of the initial maximum (at least 1 above 0). */
    public synchronized void stepTo(int percentage) throws ControlException {
        // With an initial maximum of 3, 10% rounds to 0 and is raised to 1; only 0% yields 0.
        int max = Math.round(percentage / 100.0f * _initialMax);
        setMax(max == 0 && percentage > 0 ? 1 : max);
    }

    public synchronized void suspend() throws ControlException {
        _suspended = true;
    }

    public synchronized void resume() throws ControlException {
        _suspended = false;
    }

    /**
     * Restores only the maximum and clears suspension; lower mark, step size, priority and active
     * count stay as they were.
     */
    public synchronized void reset() {
        _max = _initialMax;
        _suspended = false;
    }

    /** Whether fewer documents than the lower mark are in. */
    public synchronized boolean belowLowMark() {
        return _active <= _min;
    }

    /** Counts documents taken in (positive) or finished (negative). */
    public synchronized void addActive(int n) {
        // The count never goes below 0: with 2 active, addActive(-5) leaves 0.
        _active = Math.max(0, _active + n);
    }
}
