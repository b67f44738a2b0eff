package com.wm.app.b2b.server.ilive;

import com.wm.app.b2b.server.ErrorInfo;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.JSONCoder;
import com.wm.util.io.Files;

import java.io.File;
import java.io.IOException;

public class ILiveUtil {
    private static final String WATT_SERVER_ORIGIN = "watt.server.inOrigin";
    
    /**
     * Rooted at the watt.server.homeDir system property, or at the working directory when it is
     * unset; the location is fixed once when the class loads.
     */
    private static Resources resources = new Resources(System.getProperty("watt.server.homeDir", "."), false);
    
    /**
     * Returns true if this is not an origin node and WmIntegrationLiveServer is enabled.
     */
    public static boolean inILive() {
        // The enabled check reads the package manifest from disk on every call, so callers in hot
        // paths pay for a file read each time.
        return !Config.getBooleanProperty(false, WATT_SERVER_ORIGIN) && isIntegrationLiveServerPkgEnabled();
    }
    
    /**
     * Returns true if this is an origin node and WmIntegrationLiveServer is enabled.
     */
    public static boolean inOrigin() {
        return Config.getBooleanProperty(false, WATT_SERVER_ORIGIN) && isIntegrationLiveServerPkgEnabled();
    }
    
    /**
     * Decodes the JSON string into an IData document, or returns null if the string is empty
     * or decodes to nothing.
     */
    public static IData getIDataFromJsonString(String iDataStr) throws ServiceException{
        //return null if empty
        if(Strings.isEmpty(iDataStr)){
            return null;
        }
        
        //parse as json
        JSONCoder json = new JSONCoder();
        Values piDoc = null;
        try{
            // getBytes() uses the platform default charset, so non-ASCII JSON may decode
            // differently across hosts.
            piDoc = json.decodeFromBytes(iDataStr.getBytes());
        }catch (IOException ex){
            throw new ServiceException(ex);
            
        }
        
        return piDoc == null ? null : piDoc.getIData();
    }

    
    /**
     * Given the exception, creates an instance of ErrorInfo
     * @param e The exception the user wishes to encapsulate
     * @return An ErrorInfo object
     */
    public static ErrorInfo createErrorInfo(String requestURL, Exception e) {
        ErrorInfo errorInfo = ErrorInfo.create();
        errorInfo.setService(requestURL);
        // The thread id stands in for a transaction id, so errors from the same worker thread
        // share it.
        errorInfo.setTID(Long.toString(Thread.currentThread().getId()));
        errorInfo.setErrorMsg(e.getLocalizedMessage());
        errorInfo.setErrorDump(Server.getErrorText(e));
        // Requires an active invoke context; with no current session or user these calls fail
        // instead of returning a partial ErrorInfo.
        errorInfo.setSSNID(InvokeState.getCurrentSession().getSessionID());
        errorInfo.setUser(InvokeState.getCurrentUser().getSourceName());
        return errorInfo;
    }
    
    /**
     * Decodes the api endpoint and converts it to the url to be used by the admin
     * @return the url to be used by the admin
     */
    public static String getAdminURL(String apiEndPoint) {
        if (Strings.isEmpty(apiEndPoint)) {
            return apiEndPoint;
        }
        // Decoding comes before the slash check so that an encoded leading slash is also seen. For
        // example "%2Fpkg%2Fsvc" becomes "/admin/pkg/svc", and "pkg" becomes "/admin/pkg".
        apiEndPoint = EncUtil.decodeURL(apiEndPoint);
        StringBuilder sb = new StringBuilder("/admin");
        if (!apiEndPoint.startsWith("/")) {
            sb.append("/");
        }
        sb.append(apiEndPoint);
        
        return sb.toString();
    }
    
    /**
     * Returns bool representing if the integration live is enabled.
     * @return false if the package isn't enabled.
     */
    private static boolean isIntegrationLiveServerPkgEnabled() {
        boolean pkgEnabled = false;
        try {
            File manifest = resources.getPackageManifest("WmIntegrationLiveServer");
            if(manifest.exists()) {
                String contents = new String(Files.readFully(manifest), "UTF-8");
                // This is a plain substring match on the manifest text, so other spacing or
                // quoting of the same setting is read as disabled.
                if(contents.contains("<value name=\"enabled\">yes</value>")) {
                    pkgEnabled = true;
                }
            }
        } catch(Throwable t) {
            //ignore
        }
        
        return pkgEnabled;
    }
}
