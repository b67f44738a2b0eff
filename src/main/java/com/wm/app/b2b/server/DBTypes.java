package com.wm.app.b2b.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Utility class to map name strings for numeric JDBC type codes.
 */

public class DBTypes {

    /**
     * Several names share one code, for example INT and INTEGER both map to 4, and DEC and DECIMAL
     * both map to 3. The reverse lookup therefore returns only one of them.
     */
    private static Hashtable<String, Integer> types = new Hashtable<String, Integer>();
    
    static {
        types.put("BIT",-7);
        types.put("TINYINT",-6);
        types.put("SMALLINT",5);
        types.put("INTEGER",4);
        types.put("INT",4);
        types.put("BIGINT",-5);
        types.put("FLOAT",6);
        types.put("REAL",7);
        types.put("DOUBLE",8);
        types.put("NUMERIC",2);
        types.put("DEC",3);
        types.put("DECIMAL",3);
        types.put("CHAR",1);
        types.put("CHARACTER",1);
        types.put("VARCHAR",12);
        types.put("LONGVARCHAR",-1);
        types.put("DATE",91);
        types.put("TIME",92);
        types.put("TIMESTAMP",93);
        types.put("BINARY",-2);
        types.put("VARBINARY",-3);
        types.put("LONGVARBINARY",-4);
        types.put("NULL",0);
        types.put("OTHER",1111);
    }


    /**
     * Returns the numeric type code corresponding to a JDBC type name.
     * Returns zero (0) for unknown or empty names.
     */
    public static int codeForName(String name) {

        if (name == null) {
            return 0;
        }

        // Locale.US keeps upper-casing stable regardless of the default locale. Under some
        // locales, "int".toUpperCase() would not give "INT".
        Integer i = (Integer) types.get(name.toUpperCase(Locale.US));
        if (i == null) {
            return 0;
        }
        
        // Unknown names and "NULL" both return 0, so callers cannot tell them apart.
        return i.intValue();
    }


    /**
     * Returns the JDBC type name corresponding to a numeric type code.
     * If the code is not recognized, returns null;
     */
    public static String nameForCode(int code) {

        // Hashtable key order is unspecified, so for shared codes it is not fixed which alias
        // comes back.
        Enumeration en = types.keys();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            Integer i  = (Integer) types.get(name);
            if (i.intValue() == code) {
                return name;
            }
        }
        
        // no match
        return null;
    }

    /**
     * Returns a Java array of the JDBC type names.
     */
    public static String[] nameList() {
        String[] names = new String[types.size()];
        int i = 0;
        // Order is unspecified but matches codeList() only by chance. Do not pair the two arrays
        // by index.
        for (Enumeration e = types.keys(); e.hasMoreElements(); names[i++] = (String) e.nextElement());
        return names;
    }


    /**
     * Returns a Java array of type codes.
     */
    public static int[] codeList() {
        
        int[] codes = new int[types.size()];
        int index = 0;
        Enumeration en = types.keys();
        
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            Integer i  = (Integer) types.get(name);
            codes[index] = i.intValue();
            index++;
        }
        
        return codes;
    }

}
