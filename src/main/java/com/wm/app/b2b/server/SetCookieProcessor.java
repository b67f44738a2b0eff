package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

/**
 * Checks that the SameSite and Secure cookie settings are not combined into an invalid configuration.
 */
public class SetCookieProcessor {
    public static final int INIT_WARNING = 6;
    public static final  String WATT_SERVER_USE_SECURE = "watt.server.http.header.useSecure";
    public static final String FALSE = "false";
    public static final String NONE = "none";

    private SetCookieProcessor(){}//prevent instance creation
 
    /**
     * At startup only logs a warning when sameSite is "none" and useSecure is "false"; the
     * settings are left as they are.
     */
    public static void processStartUp(){
        String sameSite = Config.getProperty("watt.server.http.header.sameSite");
        if(!Strings.isEmpty(sameSite) && sameSite.equalsIgnoreCase(NONE)){
            String useSecure = Config.getProperty(WATT_SERVER_USE_SECURE);
            if(!Strings.isEmpty(useSecure) && useSecure.equalsIgnoreCase(FALSE)){
                JournalLogger.logWarning(INIT_WARNING, 27);//log a warning
            }
        }
    }

    /**
     * Prevent configuration change of watt.server.http.header.sameSite and watt.server.http.header.useSecure into an invalid combination.
     * @param key     parameter being changed 
     * @param val     value being set
     * @param useSecure the pending useSecure value, if any
     * @param sameSite the pending sameSite value, if any
     * @return true if the property should be changed
     */
    public static boolean processConfigChange(String key, String val, String useSecure, String sameSite){
        if(key.equals("watt.server.http.header.sameSite")){
          return checkSameSiteChange(val, useSecure);
        }else{
          return checkUseSecureChange(val, sameSite);
        }       
    }

    /**
     * Setting sameSite to None is refused only when useSecure, taken from the pending value or
     * else from the current config, is "false". A null val throws NullPointerException.
     */
    private static boolean checkSameSiteChange(String val, String useSecure){
          if(val.equalsIgnoreCase("None")){
            if(Strings.isEmpty(useSecure)){
              useSecure = Config.getProperty(WATT_SERVER_USE_SECURE);
            }
            return Strings.isEmpty(useSecure) || !useSecure.equalsIgnoreCase(FALSE);
          }
          return true;
    }

    /**
     * The reverse check: useSecure may become "false" unless sameSite, pending or current, is
     * "none".
     */
    private static boolean checkUseSecureChange(String val, String sameSite){
        if(val.equalsIgnoreCase(FALSE)){
            if(Strings.isEmpty(sameSite)){
              sameSite = Config.getProperty("watt.server.http.header.sameSite");
            }
            return Strings.isEmpty(sameSite) || !sameSite.equalsIgnoreCase(NONE);
          }
          return true;
    }
}
