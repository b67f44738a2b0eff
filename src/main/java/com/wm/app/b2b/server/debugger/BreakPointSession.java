package com.wm.app.b2b.server.debugger;

import java.util.Stack;

/** A debugging session: the breakpoints it stopped at, the latest on top. */
public class BreakPointSession {

    private final Stack<BreakPoint> callStack = new Stack<BreakPoint>();

    public Stack<BreakPoint> getCallStack() {
        return callStack;
    }
}
