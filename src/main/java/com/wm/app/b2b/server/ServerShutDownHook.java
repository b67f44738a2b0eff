package com.wm.app.b2b.server;

import com.wm.util.WhiteListClassChecker;

import java.io.File;
import java.util.Date;

/* Runs the server shutdown sequence when the JVM exits and, if the
 * watt.server.dumpWhitelist system property is set, dumps the runtime
 * class list to the log directory.
 */

class ServerShutDownHook extends Thread {
    
    @Override
    public void run() {
        
        // The shutdown sequence and class dump happen only if the server is still running, so a
        // JVM exit after a normal shutdown does nothing here.
        if (Server.gRunning) {
            Server.shutdownSequence("JVM Shutdown Hook.");
            
            // The flag is a JVM system property, not a server configuration property.
            boolean dumpWhitelist = Boolean.parseBoolean(System.getProperty("watt.server.dumpWhitelist", "false"));
            if (dumpWhitelist){
                // The millisecond timestamp in the name keeps each dump from overwriting an
                // earlier one.
                File f = new File(Server.getLogDir(), "runtimeClasslist." + (new Date()).getTime() + ".xml");
                try {
                    WhiteListClassChecker.dumpRuntimeClasses(f);
                } catch (Exception ex){
                    // Failures are printed rather than rethrown so the shutdown hook still
                    // finishes.
                    ex.printStackTrace();
                }
            }
        }
    }
}
