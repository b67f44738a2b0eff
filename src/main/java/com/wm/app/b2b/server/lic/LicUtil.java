/*
 * Loads a license key file into static state and answers questions about it. readLicenseKeyFile
 * stores the file path and its US-ASCII text. cacheComponentInfo then parses that text as XML,
 * binds it to IData and fills a map from each component's "@Id" to the rest of its entries, which
 * getComponentInfo and getData read. Expiry and signature checks are delegated to the SagLic
 * instance, passing the stored path or text, and its exceptions become fixed fallback values.
 * validateMicroServiceLicense runs the read-and-cache sequence itself against licenseKey.xml in
 * the config directory.
 */
package com.wm.app.b2b.server.lic;

import com.zallador.common.lic.SagLic;
import com.zallador.common.lic.SagLicException;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.util.EncodingNames;
import com.wm.util.Files;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a utility class for handling license related activities.
 * 
 */

public class LicUtil {

    public static final String LICENSE_KEY_FILE = "licenseKey.xml";
    private static Map<String,IData> componentInfo = new HashMap<String,IData>();
    /**
     * Set by getAllComponentsInLicenseKeyFile; null means the text was missing, could not be
     * parsed or was not shaped as expected.
     */
    private static IData[] componentArray = null;
    private static SagLic sagLic = null;
    /**
     * Path given to the last readLicenseKeyFile call, kept even when reading failed, so it can be
     * non-null while licenseKeyString is null.
     */
    private static String licenseKeyFile = null;
    private static String licenseKeyString = null;
    
    static {
        sagLic = new SagLic();
    }
    
    
    /**
     * Parses the XML text into a Document, converting the encoding name to its IANA form; only
     * when isXml is true is that flag passed to the constructor as an extra argument.
     */
    private static Node xmlStringToXMLNode( String xmldata, String encodedURL, String encoding, boolean expandDTD, boolean isXml ) throws Exception {
        Document node = null;
        if ( isXml ) {
            node = new com.wm.lang.xml.Document(xmldata, encodedURL, EncodingNames.getIANAName(encoding), expandDTD, isXml );    
        } else {
            node = new com.wm.lang.xml.Document(xmldata, encodedURL, EncodingNames.getIANAName(encoding), expandDTD);
        }
        return node;
    }
    
    /**
     * Binds the parsed node to an IData tree through DocumentToRecordService, using the options in
     * the given IData and with the XTD flag set.
     */
    private static IData xmlNodeToDocument(Node node, IData in) throws Exception {
        com.wm.app.b2b.services.DocumentToRecordService dtrs = new com.wm.app.b2b.services.DocumentToRecordService(in, false);
        dtrs.setIsXTD(true);
        return (IData)dtrs.bind(node);
    }
    
    /**
     * Parses the license key string, reads each component and caches its
     * information under the component's "@Id" value.
     */ 
    public static void cacheComponentInfo( ) {
        // Refreshes componentArray from the current license text; when it comes back null the
        // cache is emptied so no component from an earlier load stays readable.
        getAllComponentsInLicenseKeyFile();
        if( null == componentArray ) {
            componentInfo.clear();
            return;
        }
        componentInfo.clear();
        IDataCursor componentCursor = null;
        IData result = null;
        String key = null;
        String keyValue = null;
        IDataCursor resultCursor = null;
        for( IData component : componentArray ) {
            result = IDataFactory.create();
            resultCursor = result.getCursor();
            componentCursor = component.getCursor();
            componentCursor.first();
            key = componentCursor.getKey();
            keyValue = null;
            // Only a component whose first entry is "@Id" has its other entries copied; otherwise
            // an empty IData is still stored, under the null key.
            if ("@Id".equals(key)) {
                keyValue = (String)componentCursor.getValue();
                // Starts after "@Id", so the Id itself is not part of the cached data.
                while (componentCursor.next()) {
                    IDataUtil.put( resultCursor, componentCursor.getKey(), componentCursor.getValue() );
                }
            }
            componentInfo.put(keyValue, result);
            resultCursor.destroy();
        }   
    }
    
    /**
     * Parses the license key string and stores all "Component" entries found
     * under "ZallaDor_License" in componentArray, or null if none are found.
     */
    private static void getAllComponentsInLicenseKeyFile() {
        com.wm.lang.xml.Node node = null;
        IData value = null;
        String keyString = getLicenseKeyString();
        if ( null == keyString ) {
            componentArray = null;
            return;
        }
        try {
            // Parses with US-ASCII to match how readLicenseKeyFile decoded the file's bytes.
            node = xmlStringToXMLNode( keyString, null, "US-ASCII", false, true );
            IData nodeToDocumentData = IDataFactory.create();
            IDataCursor cur = nodeToDocumentData.getCursor();
            IDataUtil.put( cur, "node", node );
            // makeArrays asks the binding to produce arrays, which the later getObjectArray call
            // for "Component" reads.
            IDataUtil.put( cur, "makeArrays", true );
            cur.destroy();
            IData doc = xmlNodeToDocument( node, nodeToDocumentData);
            IDataCursor docCursor = doc.getCursor();
            // Only the last top-level key is checked, so "ZallaDor_License" must be the final
            // element of the parsed document.
            docCursor.last();
            String key = null;
            IData allComponents = null;
            IDataCursor valueCursor = null;
            boolean isDocValid = false;
            key = docCursor.getKey();
            if ( "ZallaDor_License".equals(key) ) {
                value = (IData)docCursor.getValue();
                if ( null != value ) {
                    valueCursor = value.getCursor();
                    valueCursor.last();
                    key = valueCursor.getKey();
                    // The component list is accepted only when "Component" is the last key inside
                    // the license element.
                    if ( "Component".equals(key) ) {
                        allComponents = value;
                        isDocValid = true;
                    }
                    valueCursor.destroy();
                }
            }
            docCursor.destroy();
            if ( !isDocValid ) {
                componentArray = null;
            }
            if ( null != allComponents ) {
                componentArray = (IData[])IDataUtil.getObjectArray(allComponents.getCursor(), "Component");   
            }
        } catch (Exception se) {
            // Any parse or binding failure leaves no components, so cacheComponentInfo then
            // empties the cache.
            componentArray = null;
        }
    }
    
    /**
     * Returns null for a null name or for a name not cached by the last cacheComponentInfo call.
     */
    public static IData getComponentInfo(String componentName) {
        if ( null == componentName ) {
            return null;
        }
        try {
            return componentInfo.get(componentName);
        } catch (Exception se) {
            return null;
        }
    }
    
    /**
     * Returns the key's string value, or null when data is null or the key is absent.
     */
    public static String getData( IData data, String key) {
        String value = null;
        if ( null != data ) {
            IDataCursor dataCursor = data.getCursor();
            value = IDataUtil.getString(dataCursor, key);
            dataCursor.destroy();
        }
        return value;
    }
    
    public static String getLicenseKeyFile() {
        return licenseKeyFile;
    }
    
    public static String getLicenseKeyString() {
        return licenseKeyString;
    }
    
    /**
     * Must run before cacheComponentInfo and before the expiry and signature checks, which all
     * read the path or text stored here. An IOException leaves the path set but the text null.
     */
    public static void readLicenseKeyFile(String keyFile) {
        
        licenseKeyFile = keyFile;
        byte[] fileBuf = null;
        try {
            fileBuf = Files.readFully(new File(licenseKeyFile));
            licenseKeyString = new String(fileBuf, "US-ASCII");                         
        } catch(IOException e) {
            licenseKeyString = null;
            
        }
        
    }
    
    /**
     * Returns 0 both when no file was read and when SagLic throws, so a 0 result cannot tell an
     * error from the expiry day itself.
     */
    public static int getDaysUntilExpirationDate(String componentName) {
        if ( null == licenseKeyFile ) {
            return 0;
        }
        try {
            return sagLic.getDaysUntilExpirationDate(licenseKeyFile, componentName);
        } catch(SagLicException e) {
            return 0;
        }
        
    }
    
    /**
     * Converts SagLic's Calendar to a Date; null when no file was read, no calendar was returned
     * or SagLic throws.
     */
    public synchronized static Date getExpirationDate(String componentName){
        if ( null == licenseKeyFile ) {
            return null;
        }
        try {
            Calendar calendar = sagLic.getExpirationDate(licenseKeyFile, componentName);
            if ( null == calendar ) {
                return null;
            }
            return calendar.getTime();
        } catch(SagLicException e) {
            return null;
        }
        
    }
    
    /**
     * False when no file was read or SagLic throws.
     */
    public static boolean isExpirationDateUnlimited(String componentName) {
        if ( null == licenseKeyFile ) {
            return false;
        }
        try {
            return sagLic.isExpirationDateUnlimited(licenseKeyFile, componentName);
        } catch(SagLicException e) {
            return false;
        }
    }
    
    /**
     * Returns true when the component counts as expired: either SagLic throws or no file was read.
     * It returns false only when SagLic's check passes.
     */
    public synchronized static boolean LICcheckExpiration(String componentName) {
        if ( null == licenseKeyFile ) {
            return true;
        }
        try {
            sagLic.LICcheckExpiration(licenseKeyFile, componentName);
            return false;
        } catch(SagLicException e) {
            return true;
        }
    }
    
    /**
     * True only when a file path is set, its text was read and SagLic accepts the signature of
     * that text.
     */
    public static boolean LICcheckSignature() {
        if ( null == licenseKeyFile ) {
            return false;
        }
        try {
           if ( null == licenseKeyString ) {
               return false;
           }
           sagLic.LICcheckSignature(licenseKeyString);
           return true;
        } catch(SagLicException e) {
            return false;
        }
        
    }

    public static enum MicroServiceLicenseValidationResult {
        SignatureMismatch, Expired, NoMicroServiceLicense, Valid
    }

    /**
     * Reloads the static license state from licenseKey.xml in the config directory, replacing
     * whatever an earlier readLicenseKeyFile loaded. It returns NoMicroServiceLicense only when
     * the Integration Server component's version matches the build's major version and its
     * Microservices entry is not exactly "yes"; every other case gives Valid.
     */
    public static MicroServiceLicenseValidationResult validateMicroServiceLicense(Resources resources) {
        final File configDir = resources.getConfigDir();
        final File licenseFile = new File(configDir, LICENSE_KEY_FILE);
        readLicenseKeyFile(licenseFile.getAbsolutePath());
        cacheComponentInfo();
        final IData serverInfo = getComponentInfo("Integration Server");
        if (isCorrectVersion(serverInfo) && !"yes".equals(getData(serverInfo, "Microservices"))) {
            return MicroServiceLicenseValidationResult.NoMicroServiceLicense;
        }
        return MicroServiceLicenseValidationResult.Valid;
    }

    /**
     * True when ProductVersion starts with the build's major version string; for instance, a major
     * version "10" matches "10.15". A null serverInfo or a missing version gives false.
     */
    static boolean isCorrectVersion(IData serverInfo) {
        final String productVersion = getData(serverInfo, "ProductVersion");
        return productVersion != null && productVersion.startsWith(Build.getMajorVersion());
    }
}
