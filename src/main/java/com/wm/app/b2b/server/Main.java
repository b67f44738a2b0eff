package com.wm.app.b2b.server;

import com.wm.util.Config;

public class Main {

    protected static String diagnosticPort = null;    


    public static String getDiagnosticPort() {
        return diagnosticPort;
    }
    
    private static void handleStart(String[] argv,String serviceName, boolean isExit) {
		Server.start(argv);
		if(Server.restart()){
            // Exit code 42 tells the launching process that a restart was requested; it is used
            // even when exiting on shutdown is disabled.
            System.exit(42);
        } else if (isExit) {
            System.exit(0); 
        }
	}
    /**
     * Main program.
     */
	public static void main(String argv[]) {
	    String serviceName;
	    int port;
	    int securePort;
        port = 0;
        securePort = 0;
        serviceName = null;
        boolean isExit = true;
	        
	    // Stops one short of the end, so a flag in the last position has no value and is ignored;
	    // a non-numeric port throws NumberFormatException.
	    for(int i = 0; i < argv.length - 1; i++) {
           String arg = argv[i];
           if(arg.equals("-port")) {
        	   	i++;
        	   	port = Integer.valueOf(argv[i]).intValue();
           } else if(arg.equals("-secureport")) {
        	   	i++;
        	   	securePort = Integer.valueOf(argv[i]).intValue();
           } else if(arg.equalsIgnoreCase("-diagnosticport")) {
               i++;
               diagnosticPort = argv[i];
               Config.setProperty("watt.server.diagnostic.port", diagnosticPort);
           } else if(arg.equals("-home")) {
				i++;
				Config.setProperty("watt.server.homeDir", argv[i]);
			} else if (arg.equals("-service")) {
				i++;
				serviceName = argv[i];				
		   }
		
		}

        /**
         * This property is System property. It will shutdown the JVM when the embedded IS exits
		 * if the property is set to true or returns if the property is set to false. 
		 * If this property is not set, the JVM is shut down.
         */
	    String isShutdownOnExit = System.getProperty("watt.server.exitOnShutdown");
        // Boolean.valueOf gives false for any text other than "true", so a typo keeps the JVM
        // running after the server stops.
        if ( isShutdownOnExit != null && isShutdownOnExit.trim().length() != 0)
        	isExit = Boolean.valueOf(isShutdownOnExit);
        else
        	isExit = true;
	    
	    /**
		 * Since we process the -port and -secureport options here in main(),
		 * we also save those values to the server configuration.
		 */
	    if(port != 0){
	        Config.setProperty("watt.server.port", Integer.toString(port));
	    }
	    if(securePort != 0){
	        Config.setProperty("watt.server.securePort", Integer.toString(securePort));
	    }
	    handleStart(argv,serviceName,isExit);
	}
	
}
