/*
 * Holds two lists loaded from classpath resources when the class initializes: service names that
 * override package exclusion, and package names excluded from metering. Lookups are exact,
 * case-sensitive matches against whole lines of each file. A missing resource logs a critical
 * message and leaves that list empty, and a read failure logs the exception message while keeping
 * the lines read so far.
 */
package com.wm.app.b2b.server.util.metering;

import com.wm.util.JournalLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ServiceMeteringExceptionList {
    
    private static ArrayList<String> services = new ArrayList<>();
    private static ArrayList<String> packages = new ArrayList<>();
    
    
    static {
        // Both loads run during class initialization, so the lists are filled before the first
        // lookup.
        initServices();
        initPackages();
    }
    
    public static boolean isIncludeService(String svc) {
        return services.contains(svc);
    }
    
    public static boolean isExcludePackage(String pkg) {
        return packages.contains(pkg);
    }

    /**
     * Public and unguarded, so calling it again appends every line a second time; duplicates do
     * not change the results of contains.
     */
    public static void initServices() {

        try {
            InputStreamReader excpSvc = null;
            InputStream stream = ServiceMeteringExceptionList.class.getClassLoader()
                    .getResourceAsStream("com/wm/app/b2b/server/util/metering/services.cnf");

            if (stream != null) {
                excpSvc = new InputStreamReader(stream);
            }
                
            if (excpSvc == null) {
                //error 67 
                JournalLogger.logCritical(67, 14);
                return;
            }
                  
            BufferedReader reader = new BufferedReader(excpSvc);
            String line = null;
            
            // Each line is stored exactly as read, including blank lines and surrounding spaces,
            // because nothing is trimmed or skipped.
            while ((line = reader.readLine()) != null)
                services.add(line);
                
        } catch (Exception e) {
            JournalLogger.logCritical(68, 14, e.getLocalizedMessage());
        }
        
    }

    public static void initPackages() {

        try {
            InputStreamReader excpSvc = null;
            InputStream stream = ServiceMeteringExceptionList.class.getClassLoader()
                    .getResourceAsStream("com/wm/app/b2b/server/util/metering/packages.cnf");
                if (stream != null) {
                    excpSvc = new InputStreamReader(stream);
                }

            if (excpSvc == null) {
                //error 67 
                JournalLogger.logCritical(67, 14);
                return;
            }

            BufferedReader reader = new BufferedReader(excpSvc);
            String line = null;
            // Same line handling as the services list: each raw line becomes one entry.
            while ((line = reader.readLine()) != null)
                packages.add(line);

        } catch (Exception e) {
            JournalLogger.logCritical(68, 14, e.getLocalizedMessage());
        }

    }
    
    /**
     * Returns the backing list itself rather than a copy.
     */
    public static ArrayList<String> getExceptionServices() {
        return services;
    }

    public static ArrayList<String> getExcludedPackages() {
        return packages;
    }

}
