/*
 * Declares what a controller reads and changes on a throttled resource: its active count, maximum,
 * minimum, step size, priority and active or suspended state. It also declares moves that step
 * capacity up or down, with or without a unit count, or to a given value, plus suspend, resume and
 * reset. Any call may fail with a ControlException.
 */
package com.wm.control;

/**
 * A resource whose capacity can be throttled: a pool, a producer, a trigger dispatcher.
 */
public interface IControlObject extends IControl {

    int getActive() throws ControlException;

    int getMax() throws ControlException;

    int getMin() throws ControlException;

    int getStepSize() throws ControlException;

    int getPriority() throws ControlException;

    boolean isActive() throws ControlException;

    boolean isSuspended() throws ControlException;

    void setMax(int max) throws ControlException;

    void setMin(int min) throws ControlException;

    void setStepSize(int size) throws ControlException;

    void setPriority(int p) throws ControlException;

    void stepUp() throws ControlException;

    void stepUp(int units) throws ControlException;

    void stepDown() throws ControlException;

    void stepDown(int units) throws ControlException;

    void stepTo(int value) throws ControlException;

    void suspend() throws ControlException;

    void resume() throws ControlException;

    void reset() throws ControlException;
}
