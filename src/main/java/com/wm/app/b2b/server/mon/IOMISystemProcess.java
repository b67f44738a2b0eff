package com.wm.app.b2b.server.mon;

/**
 * A monitored object that runs as an operating system process.
 */
public interface IOMISystemProcess {

    LString getProcessId() throws ISMException;

    LString getCommandLine() throws ISMException;
}
