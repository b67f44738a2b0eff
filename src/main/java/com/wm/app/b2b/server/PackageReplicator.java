package com.wm.app.b2b.server;

import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.lang.ns.NSName;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.FileUtil;
import com.wm.util.Files;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.VersionComparator;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This class encapsulates the logic for installing and retrieving
 * replication data for packages. A replicated package is either its
 * nsndf files, and/or dcf files, and/or java services that are archived
 * as a zip file, or a partial package that contains only a snippet of
 * nsndf files
 *
 * A separate package replication registry is maintained to store the list
 * of all packages that are replicated, as well as list all the servers
 * who subscribes to package replication.
 */

public class PackageReplicator {

    // states of package installation status, after executing the method installPackage
    public final static int INSTALL_SUCCESS = 0;
    public final static int INSTALL_PKG_NOEXIST = 1;
    public final static int INSTALL_PKG_VERSION_MISMATCH = 2;
    public final static int INSTALL_JVM_VERSION_LOWER = 3;
    public final static int INSTALL_TARGET_VERSION_HIGHER = 4;
    public final static int INSTALL_FAIL = 5;
    public final static int INSTALL_TARGET_EXIST_SUCCESS = 6;

    //Variables related to keeping track of local and remote registries.
    static final String PUBLISHERS_FILE = "publishers.cnf";
    static final String SUBSCRIBERS_FILE = "subscribers.cnf";

    static final String PASS_HANDLE_PREFIX = "wm.is.admin.pkgrep.";

    // The registry table
    static Values gSubscribers = null;
    static File gSubscribersFile;
    static boolean running;
    static Values gPublishers = null;
    static File gPublishersFile;

    static FileUtil gFileUtil;

    public static void init() {
        if (running)
            return;

        gFileUtil = new FileUtil();

        gSubscribersFile = new File(Server.getConfDir(), SUBSCRIBERS_FILE);
        gPublishersFile = new File(Server.getConfDir(), PUBLISHERS_FILE);

        // load registry
        loadRegistry(gSubscribersFile, true);
        loadRegistry(gPublishersFile, false);

        JournalLogger.logInfo(11, 25);

        running = true;
    }

    public static boolean loadRegistry(File file, boolean subscribers) {
        if (!file.exists()) {
            if (subscribers)
                gSubscribers = new Values();
            else
                gPublishers = new Values();
            return true;
        } else {

            try {
                XMLCoder coder = new XMLCoder(true);
                if (subscribers) {
                    gSubscribers = coder.readFromFile(file);

                    // After loading, handles are resolved back to passwords; if any plain password
                    // in the file was new or changed, the registry is saved again so the file
                    // holds handles instead.
                    if(replaceHandles(gSubscribers)) {
                        saveRegistry(file, gSubscribers);
                    }

                } else {
                    gPublishers = coder.readFromFile(file);

                    if(replaceHandles(gPublishers)) {
                        saveRegistry(file, gPublishers);
                    }

                }
                return true;
            } catch (IOException ex) {
                return false;
            } catch (PasswordManagerException pe) {
                // Password manager failures are logged and reported as a failed load; the registry
                // keeps whatever was read.
                JournalLogger.logWarning(46, 28, file.getName());
            }
        }
        return false;
    }

    public static boolean saveRegistry( File file , Values registry) {
        try {

            // Plain passwords are moved into the password manager and replaced by handles before
            // writing, so the file on disk holds only handles; afterwards the handles are turned
            // back into passwords for in-memory use.
            replacePasswords(registry);

            XMLCoder coder = new XMLCoder(true);
            coder.writeToFile(file, registry);

            replaceHandles(registry);

            return true;
        } catch (IOException ex) {
            return false;
        } catch(PasswordManagerException pe) {
            JournalLogger.logWarning(47, 28, file.getName());
        }
        return false;
    }

    private static void replacePasswords(Values registry) throws PasswordManagerException {

        Enumeration pkgKeys = registry.sortedKeys();

        while(pkgKeys.hasMoreElements()) {
            String pkgName = (String) pkgKeys.nextElement();

            Values pkgVals = registry.getValues(pkgName);

            Enumeration pubKeys = pkgVals.sortedKeys();

            while(pubKeys.hasMoreElements()) {
                String nextKey = (String) pubKeys.nextElement();

                Values pubVals = pkgVals.getValues(nextKey);

                replacePublisherPasswords(pkgName, nextKey, pubVals);
            }

        }

    }

    private static void replacePublisherPasswords(String inPkg, String inPub,
                                                  Values inVals) throws PasswordManagerException {
        String handle = generatePasswordHandle(inPkg, inPub);

        if(inVals != null) {
            String pass =  inVals.getString("reppass");

            if(pass != null) {

                WmSecureString secPass = new WmSecureString(pass);
                OutboundPasswordManager.storePassword(handle, secPass);

                // Remove "pass" item
                inVals.remove("reppass");

                inVals.put("rephandle", handle);
            }
        }

    }

    private static String generatePasswordHandle(String inPkg, String inPub) {
        // Handles are unique per package and publisher key, e.g. package P and key host:5555 give
        // wm.is.admin.pkgrep.P.host:5555.
        return PASS_HANDLE_PREFIX + inPkg + "." + inPub;
    }

    private static boolean replaceHandles(Values registry) throws PasswordManagerException {
        boolean returnBool = false;

        Enumeration pkgKeys = registry.sortedKeys();

        while(pkgKeys.hasMoreElements()) {
            String pkgName = (String) pkgKeys.nextElement();

            Values pkgVals = registry.getValues(pkgName);

            Enumeration pubKeys = pkgVals.sortedKeys();

            while(pubKeys.hasMoreElements()) {
                String nextKey = (String) pubKeys.nextElement();

                Values pubVals = pkgVals.getValues(nextKey);

                // The call comes first so every publisher entry is processed even once a change
                // has been found.
                returnBool = replacePublisherHandles(pkgName, nextKey, pubVals) || returnBool;
            }

        }

        return returnBool;
    }

    private static boolean replacePublisherHandles(String inPkgName, String inAlias, Values inVals)
            throws PasswordManagerException {

        boolean returnBool = false;

        if (inVals != null) {
            String handle = inVals.getString("rephandle");
            String pass = inVals.getString("reppass");

            // An entry with a plain password and no handle is stored under a new handle; the plain
            // password stays in memory.
            if (handle == null) {

                // No handle. <reppass> needs to be replaced by a new Handle
                if (pass != null) {

                    // Generate a new password handle
                    handle = generatePasswordHandle(inPkgName, inAlias);

                    WmSecureString newSecPass = new WmSecureString(pass);
                    OutboundPasswordManager.storePassword(handle, newSecPass);
                    returnBool = true;
                }
            } else {

                // Retrieve the password from password manager
                WmSecureString secPass = OutboundPasswordManager.retrievePassword(handle);

                // Handle without a plain password: the stored password becomes the in-memory
                // value.
                if (pass == null && secPass != null) {

                    // Prepopulate Values file - <reppass> with existing pass.
                    // No else block because there is no need
                    // to update the handle password.
                    pass = secPass.toString();

                } else if (pass != null) {

                    // <reppass> exists. Check if it matches the password corresponding
                    // to the Handle.
                    WmSecureString newSecPass = new WmSecureString(pass);

                    // A plain password that differs from the stored one replaces it in the
                    // password manager and forces a save.
                    if (secPass == null || !pass.equals(secPass.toString())) {

                        // Password value has been modified; Update the handle for given password.
                        OutboundPasswordManager.storePassword(handle, newSecPass);
                        returnBool = true;

                    }
                }

                // In memory the registry always holds reppass rather than rephandle once a handle
                // was present.
                inVals.remove("rephandle");
                inVals.put("reppass", pass);
            }
        }

        return returnBool;

    }

    /**
     * This method cleans up any password handle in the password manager
     *
     * @param inPkg
     * @param inPub
     */
    private static void cleanUpPasswordHandle(String inPkg, String inPub) {
        String handle = generatePasswordHandle(inPkg, inPub);

        try {
            OutboundPasswordManager.removePassword(handle);
        } catch(PasswordManagerException pme) {
            JournalLogger.logWarning(27, 28, handle);
        }
    }

    /**
     * This method stores the subscriber info into the subscriber
     * registry and saves changes to the configuration file.
     *
     * @param pkg
     * @param hostport
     * @param subscriptionValues
     */
    public static synchronized void registerSubscriber(
            String pkg, String hostport,
            Values subscriptionValues) {
        register( gSubscribers , gSubscribersFile, pkg, hostport, subscriptionValues, false);
    }

    public static synchronized void registerPublisher(String pkg, String remoteAlias,
                                                      Values subscriptionValues) {
        register(gPublishers,  gPublishersFile, pkg, remoteAlias , subscriptionValues, true);
    }

    /**
     * Creates the package and key tables on first use, overwrites all options, and saves the whole
     * registry. The isSubscriber flag is true for publisher registrations, which are the ones
     * holding a remote alias.
     */
    public static void register( Values registryTable, File registryFile,
                                 String pkg, String key, Values registrationValues, boolean isSubscriber) {
        Values pkgtable = (Values) registryTable.get(pkg);

        if (pkgtable == null) {
            pkgtable = new Values();
            registryTable.put(pkg, pkgtable);
        }

        Values subOptionsTbl = (Values) pkgtable.get(key);

        if (subOptionsTbl == null) {
            subOptionsTbl = new Values();
            pkgtable.put(key, subOptionsTbl);
        }

        String userName = (String) registrationValues.get("repuser");
        String password = (String) registrationValues.get("reppass");
        String ssl = (String) registrationValues.get("subssl");
        String email = (String) registrationValues.get("email");
        String autopull = (String) registrationValues.get("autopull");
        String pullemail = (String) registrationValues.get("pullemail");
        String link = registrationValues.getString("link");

        if(isSubscriber) {
            String remotealias = (String) registrationValues.get("remotealias");
            subOptionsTbl.put("remotealias", remotealias);
        }

        subOptionsTbl.put("repuser", userName);
        subOptionsTbl.put("reppass", password);
        subOptionsTbl.put("ssl", ssl);
        subOptionsTbl.put("link", link);
        subOptionsTbl.put("email", email);
        subOptionsTbl.put("autopull", autopull);
        subOptionsTbl.put("pullemail", pullemail);

        String initByPub = (String) registrationValues.get("initbypub");
        // Any initbypub value other than "true" is stored as "false"; when absent the previous
        // value is kept.
        if(initByPub!=null){
            if(initByPub.equals("true"))
                subOptionsTbl.put("initbypub", "true");
            else
                subOptionsTbl.put("initbypub", "false");
        }

        // commit changes to config file
        saveRegistry( registryFile, registryTable);

    }

    /**
     * This method removes the subscriber info from the subscriber
     * registry.
     *
     * @param pkg
     * @param alias
     */
    public static synchronized void unregisterSubscriber(String pkg,
                                                         String alias) {
        unregister(gSubscribers, gSubscribersFile, pkg, alias);
    }

    public static synchronized void unregisterPublisher(String pkg,
                                                        String alias) {
        unregister(gPublishers, gPublishersFile, pkg, alias);
    }

    public static synchronized void unregister(Values tbl, File fil,
                                               String pkg, String alias) {
        Values pkgtable = (Values) tbl.get(pkg);

        if (pkgtable != null) {
            // The password handle is removed even if the alias is not registered under this
            // package.
            cleanUpPasswordHandle(pkg, alias);
            pkgtable.remove(alias);

            // Empty package tables are dropped so getSubscribers and listings treat the package as
            // having none.
            if (pkgtable.isEmpty()) {
                tbl.remove(pkg);
            }
        }

        saveRegistry(fil, tbl);
    }

    // only for subscribers
    public static synchronized String getPublicationLink(String pkg, String alias) {
        return getLink(gSubscribers, pkg, alias);
    }

    // only for publishers
    public static synchronized String getSubscriptionLink(String pkg, String remoteAlias) {
        return getLink(gPublishers, pkg, remoteAlias);
    }

    public static synchronized String getLink(Values tbl, String pkg, String alias) {
        String link = null;

        Values pkgtable = (Values) tbl.get(pkg);
        if (pkgtable != null) {
            Values srvtable = (Values) pkgtable.get(alias);
            // Assumes the alias exists once the package is found; an unknown alias throws.
            link = (String) srvtable.get("link");
        }
        return link;
    }

    /**
     * This method creates a zip file of the package directory,
     * applying the given filter.
     *
     * @param    pkg        the name of the package to expose
     * @param    dest       zip file name
     * @param    filteropt  the filter option
     * @param    filter     the filters
     */
    public static void createPackageZip( String pkg, File dest, String filteropt, String filter[] ) throws IOException 
    {
        Package pkgobj = PackageManager.getPackage(pkg);
        File pkgdir = pkgobj.getStore().getPackageDir();
        gFileUtil.createZip(pkgdir, filteropt, filter, dest);
    }

    /**
     * Method to extract the package archive
     * into a pre-specified directory.
     *
     * @param     pkg the package name
     * @param     src the src zip file
     */
    public static void installPackageZip(String pkg, File src) throws IOException {

        final int BUFFER_SIZE = 2048;
        long maxWattZipSize = Config.getIntProperty(10000, "watt.server.package.maxSizeMB");

        Resources r = Server.getResources();
        File target = null;

        // check if package with the same name exists
        Package existP = PackageManager.getPackage(pkg);
        // An existing package directory is moved to salvage first, so a full install starts from
        // an empty directory and the old copy stays available for recovery and change detection.
        if(existP!=null){
            // salvage
            moveToSalvage(pkg);
        }


        target = r.getPackageDir(pkg);
        if(!target.exists())
             target.mkdirs();

        target.setLastModified(System.currentTimeMillis());

        long rawZipSize = src.length();
        // The configured limit is in megabytes (default 10000), scaled by 1,000,000; 10000 gives a
        // ceiling of 10,000,000,000 bytes of extracted data.
        long maxExplodedSize = maxWattZipSize * 1000000L;
        int maxFactor = 10;
        
        //Extract the zip entries into the package directory
        FileInputStream fis = new FileInputStream(src);
        ZipInputStream zis = new ZipInputStream(fis);
        ZipEntry ze;
        long curSize = 0;

        while((ze = zis.getNextEntry()) != null){
            String name;
            if (ze.isDirectory()) {
                String dirName = getFileName(ze.getName());
                File dir = new File(target + File.separator + dirName);
                // Entries whose canonical path falls outside the package directory are skipped, so
                // names containing ".." cannot write elsewhere.
                if (!isWithinDirectory(target, dir)) {
                    continue;
                }
                if (!dir.exists() ) {                   
                    dir.mkdirs();
                }  
                continue;
            } else {
                name = getFileName(ze.getName());
                // Any entry whose name contains "manifest.rel" is not extracted; the release
                // manifest is only read through getManifestFromZip.
                if (name.indexOf("manifest.rel")<0){

                    File wrkfil = new File(name);
                    // The same containment check applies to files; the check resolves the full
                    // target path, while the write below rebuilds it from parent and name.
                    if (!isWithinDirectory(target, new File(target, name))) {
                        continue;
                    }
                    String parentpath = wrkfil.getParent();

                    File pp = target;
                    if(parentpath!=null){
                        pp = new File(target , parentpath);
                        if(!pp.exists())
                        pp.mkdirs();
                    }

                    File nf = new File(pp, wrkfil.getName());

                    OutputStream fo = new BufferedOutputStream(new FileOutputStream(nf));
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len;
                    // The size counter adds the full buffer size per read, not the bytes actually
                    // read, so it overestimates; the limit trips only when the total exceeds the
                    // configured megabytes and is also more than ten times the compressed file
                    // size.
                    while ((len = zis.read(buffer )) >= 0) {
                        fo.write(buffer,0, len);
                        curSize += BUFFER_SIZE;
                        if(curSize > maxExplodedSize &&
                           curSize / rawZipSize > maxFactor) {
                            throw new IOException(BundleUtil.getString(
                                    BundleUtil.getBundle("com.wm.app.b2b.server.resources.ServerExceptionBundle"),
                                    ServerExceptionBundle.PACKAGE_SIZE_LIMIT));
                        }
                    }
                    fo.close();

                    NSName nsname = filePath2NSName(name);
                    if(nsname!=null) {
                        SyncState ss = SyncStateManager.current().getSyncState(nsname);
                        // A node file counts as changed only if it differs from the salvaged copy
                        // of the same path; with no salvaged copy the file is reported as changed.
                        if(ss!=null && isFileChange(name,pkg)) {
                            ss.setUpdatedOnIS();
                        }
                    }
                }
            }
        }
        zis.close();
        fis.close();
    }

    /**
     * Method to get the Manifest portion of the zip file
     * The manifest file is in rel format, which can be
     * read using the XMLCoder. This manifest is returned
     * as Values.
     *
     * @param     src zip file
     * @return    manifest Values
     */
    public static Values getManifestFromZip(File src) throws IOException {

        Values manifest = new Values();

        ZipFile zf = new ZipFile(src);
        Enumeration e = zf.entries();

        while (e.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)e.nextElement();
            String name = getFileName(entry.getName());
            entry.getSize();

            if (name.equals("manifest.rel")){
                 // The manifest is written next to the zip, parsed, then deleted; only the first
                 // manifest.rel entry is read, and an empty Values is returned if none exists.
                 File maniFile = new File(src.getParent(), name);
                 InputStream in = zf.getInputStream(entry);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(maniFile));
                 byte[] buffer = new byte[1024];
                 int len;
                 while ((len = in.read(buffer)) >= 0)   out.write(buffer, 0, len);

                    in.close();
                    out.close();

                 XMLCoder coder = new XMLCoder();
                 manifest = (Values)coder.readFromFile(maniFile);
                 maniFile.delete();
                 break;
            }
        }
        zf.close();

        return (manifest);

    }

    /**
     * Method to get the target package name 
     * 
     * @param     zipName  zip file name
     * @param     src      zip file handle
     * @return    targetPkgName
     */
    public static String getTargetPackageName(String zipName, File src) throws IOException {
        Values manifest = getManifestFromZip(src);
        String targetName = manifest.getString("target_pkg_name");

        // if manifest does not contain the target package name
        if(targetName != null)
            return targetName;
        
        // else use the zip file name (minus extension) as the target package name
        int idx = zipName.lastIndexOf(".");
        // Without a target name the zip name minus its last extension is used; a name with no dot
        // throws.
        return zipName.substring(0,idx);
    }


    public static void updatePackageManifest(String pkgname, Values relman, boolean type, boolean addToPatchHistory)
                                             throws IOException {

         File dir = Server.getResources().getPackageDir(pkgname);
         File man = new File(dir, "manifest.v3");
         XMLCoder coder = new XMLCoder();

         Values manValues = (Values)coder.readFromFile(man);
         // The manifest file and the in-memory manifest table are both updated, so the package
         // reflects the release without a reload.
         manValues = processManifestData(manValues, relman, type, addToPatchHistory);

         coder.writeToFile(man, manValues);

         // update the package in memory as well

          PackageManager.gManifests.put(pkgname, new Manifest(manValues));

    }


    public static Values processManifestData(Values manifestValues, Values releaseManifest,
                                             boolean fullInstall,
                                             boolean addToPatchHistory) {


        String installName = releaseManifest.getString("target_pkg_name");
        
        String name = releaseManifest.getString("name");
        String version = releaseManifest.getString("version");
        String build = releaseManifest.getString("build");
        String description = releaseManifest.getString("description");
        String time = releaseManifest.getString("time");
        String jvm = releaseManifest.getString("jvm_version");
        String publisher = releaseManifest.getString("publisher");
        String patches = releaseManifest.getString("patch_nums");
        String patchHistoryRetention = releaseManifest.getString("retainPatchHistory");  // for full installation


        if (fullInstall) {
                manifestValues.put("name" , installName);
                manifestValues.put("version" , version);
                manifestValues.put("build" , build);
                manifestValues.put("description" , description);
                manifestValues.put("time" , time);
                manifestValues.put("jvm_version", jvm);
                manifestValues.put("publisher", publisher);
                manifestValues.put("patch_nums", patches);

                // clear patch history if specified
				boolean clearHistory = false;
                // Patch history is kept on a full install only when retainPatchHistory is "yes",
                // any case.
                if(patchHistoryRetention!=null && patchHistoryRetention.equalsIgnoreCase("yes"))
                    clearHistory = false;
                else
                    clearHistory = true;

                // remove patch history if specified
                if(clearHistory){
                    if(manifestValues.containsKey("patch_history"))
                        manifestValues.remove("patch_history");
                }
        }
        else {

                 //first remove those with the exact same name
                 Values[] history = (Values[])manifestValues.get("patch_history");

                 Vector v = new Vector();
                 if (history != null) {
                     for (int i = 0; i < history.length; i++) {
                          String patchname = history[i].getString("name");
                          // Earlier history entries with the same patch name are replaced, so each
                          // name appears at most once, newest last. Entries without a name throw.
                          if (!patchname.equals(name))   v.addElement(history[i]);
                     }
                 }

                //add to patch history
                if (addToPatchHistory) {
                    Values addv = new Values();
                    addv.put("name" , name);
                    addv.put("version" , version);
                    addv.put("build" , build);
                    addv.put("description" , description);
                    addv.put("time" , time);
                    addv.put("jvm_version", jvm);
                    addv.put("publisher", publisher);
                    addv.put("patch_nums", patches);
                    v.addElement(addv);
                }

               Values[] newhistory = new Values[v.size()];
               v.copyInto(newhistory);
               manifestValues.put("patch_history", newhistory);
        }

        return manifestValues;
    }


  /**
     * This method compares two JVM versions
     *  
     *
     * @param srcPkgJVMversion
     * @return true if JVM version is the same or higher.
     */

    public static boolean checkJVMVersion(String srcPkgJVMversion)
    {
        Properties props = System.getProperties();

        String targetJVMVersion = props.getProperty("java.version"); // get JVM version from props
        // True when the running JVM version equals or exceeds the package's required version.
        return (new VersionComparator().compare(targetJVMVersion, srcPkgJVMversion, true) >= 0);// reuse internal code for comparison
    }


  /**
     * This method gets the required JVM from package manifest
     *
     * @param src
     * @return target JVM version
     *
     */
     public static String getRequiredJVM(File src) throws IOException
     {
        Values manifest = getManifestFromZip(src);
        return (manifest.getString("jvm_version"));       
     }
   

    
    /**
     * This method extracts a partial or full zip package
     * into a pre-specified directory.
     *
     * @param package name
     * @param zip file handle
     */
     public static int installPackage(String pkgName, File src) throws IOException 
     {
         return installPackage(pkgName, src, false, true);
     }

    /**
     * This method extracts a partial or full zip package
     * into a pre-specified directory.
     *
     * @param package name
     * @param zip file handle
     */
    public static int installPackage(String pkgName, File src, boolean ignoreVersionCheck, boolean addToPatchHistory) throws IOException 
    {

        // check if source zip corresponds to a partial or full package
        // The information is stored in the manifest file
        Values manifest = getManifestFromZip(src);
        String type = manifest.getString("type");

        if(type != null) {
            // partial patch
            String targetName = manifest.getString("target_pkg_name");
            String targetVersion = manifest.getString("target_pkg_version");

            if (type.equals("partial")) {
                int result = partialPackageInstall(targetName, targetVersion, src, manifest);

                if (result == INSTALL_SUCCESS) {
                    updatePackageManifest(targetName, manifest, false, addToPatchHistory);

                    // check for JVM version
                    String jvmVersion = manifest.getString("jvm_version");
                    // A successful partial install still reports a lower JVM, but its files are
                    // already installed.
                    boolean jvmmatch = checkJVMVersion(jvmVersion);
                    if (!jvmmatch) 
                        return INSTALL_JVM_VERSION_LOWER;
                    else 
                        return INSTALL_TARGET_EXIST_SUCCESS;
                }

                return result;
            }

            // full patch
            String version = manifest.getString("version");
            boolean allowToInstall = true;

            // regular full installation; 
            // version checking is necessary to decide if we should install or not.
            if (!ignoreVersionCheck) 
                allowToInstall = checkPackageVersion(targetName, version);

            if (allowToInstall) {

                boolean targetExists = false;
                Package  p = PackageManager.getPackage(targetName);
                // Existence is checked before the install, which salvages the old package.
                if(p!=null)                    targetExists = true; 

                // full installation
                installPackageZip(targetName,src);

                // update the manifest
                updatePackageManifest(targetName, manifest,true, false);

                // check for JVM version
                String jvmVersion = manifest.getString("jvm_version");

                boolean jvmmatch = checkJVMVersion(jvmVersion);

                if (!jvmmatch) 
                    return INSTALL_JVM_VERSION_LOWER;   
                else{
                    if(targetExists)
                        return INSTALL_TARGET_EXIST_SUCCESS; 
                    else    
                        return INSTALL_SUCCESS;
                }

            } else 
                return INSTALL_TARGET_VERSION_HIGHER;

        } else {

               // full installation
               installPackageZip(pkgName, src);
               return INSTALL_SUCCESS;
        }
    }

   /**
     * This method checks the given version
     * against the current version of the package  in the local server
     *
     * @param pkgname
     * @param version
     * @return true if the package does not exist or the given version is not lower.
     *
     */

    public static boolean checkPackageVersion(String pkgname, String version) throws IOException
    {
        Package pkg = PackageManager.getPackage(pkgname);
        if(pkg == null)
            return true;  // target does not exist

        // A missing version in either manifest throws.
        return(compareVersion(pkgname,version) >= 0);

    }


  /**
     * This method compares current version of the zip file about to be installed
     * against the current version of the package  in the local server
     *
     * @param pkgname
     * @param version
     * @return a positive value if the given version is higher, 0 if equal, a negative value if lower.
     *
     */

    public static int compareVersion(String pkgname, String version) throws IOException
    {

         File dir = Server.getResources().getPackageDir(pkgname);
         File man = new File(dir, "manifest.v3");
         XMLCoder coder = new XMLCoder();

         Values manValues = (Values)coder.readFromFile(man);
         String existingVersion = manValues.getString("version");

         return (compareVersionStrings(existingVersion, version));

    }

    public static int compareVersionStrings(String installVersion, String targetVersion)
    {
        Vector targetVersions = getVersions(targetVersion);
        Vector installVersions = getVersions(installVersion);

        int targetMajor, targetMinor;
        int targetRev = -1;
        int installMajor, installMinor;
        int installRev = -1;

        // Versions need at least major and minor parts; a missing third part counts as -1, so 1.0
        // sorts below 1.0.0. Parts beyond three are ignored.
        targetMajor = Integer.parseInt((String)targetVersions.elementAt(0));
        targetMinor = Integer.parseInt((String)targetVersions.elementAt(1));
        if(targetVersions.size() == 3)
            targetRev = Integer.parseInt((String)targetVersions.elementAt(2));

        installMajor = Integer.parseInt((String)installVersions.elementAt(0));
        installMinor = Integer.parseInt((String)installVersions.elementAt(1));
        if(installVersions.size() == 3)
            installRev = Integer.parseInt((String)installVersions.elementAt(2));

        // Returns target minus installed: 2.1 against 2.3 gives 2, meaning the target is newer.
        if(targetMajor != installMajor)
            return (targetMajor - installMajor);
        else if(targetMinor != installMinor)
            return(targetMinor - installMinor);
        else if(targetRev != installRev)
            return(targetRev - installRev);
        else
            return 0;
    }

    public static Vector getVersions(String version)
    {
        StringTokenizer st = new StringTokenizer(version,".");
        Vector versions = new Vector();

        while(st.hasMoreTokens())
            versions.addElement(st.nextToken());

        return versions;
    }

    /**
     * This method extracts partial package
     * into a pre-specified directory.
     *
     * @param     pkgName the package name
     * @param     src
     */
    public static int partialPackageInstall(String pkgName, String version, File src, Values manifest) throws IOException {
        final int BUFFER_SIZE = 1024;

        // check if package manifest matches the installation zip file
        Package  p = PackageManager.getPackage(pkgName);

        // package must exist
        if(p==null)
              return INSTALL_PKG_NOEXIST;

        File dir = p.getStore().getPackageDir();

        // check the version of installation file with the existing package
        if (p.getVersion().equals(version)) {

           dir.setLastModified(System.currentTimeMillis());

           // salvage the package
           backupPackage(pkgName);

           // quiesce the package
           p.getState().setQuiesced(true);

           // delete files
           String[] delNames = (String[])manifest.get("files_to_delete");
           if(delNames!=null){
               for(int i=0;i<delNames.length;i++){
                   File delf = new File(dir, delNames[i]);

                   boolean isChild = Files.isChildOf(dir,delf);
                   // Deletions are limited to paths inside the package directory.
                   if( delf.exists() && isChild){
                        delf.delete();
                   }
               }
           }


           boolean flag = true;

           ZipFile zf = new ZipFile(src);
           Enumeration e = zf.entries();
           // extract files
           while (e.hasMoreElements()) {
              ZipEntry ze = (ZipEntry)e.nextElement();
              // don't touch directory  name
              if(ze.isDirectory())
                      continue;

              String filename = getFileName(ze.getName());

              if(filename.indexOf("manifest.rel")>=0)
                      continue;

              // install file into home directory
              ze.getSize();
              File targetFile = new File(dir, filename);
              if (!isWithinDirectory(dir, targetFile)) {
                  continue;
              }

              File backup = null;
              SyncState ss = null;

              // delete existing file
              if(targetFile.exists()){                    
                  NSName nsname = filePath2NSName(filename);
                  if(nsname!=null) {
                      ss = SyncStateManager.current().getSyncState(nsname);
                      // Existing node files are renamed to .BAK so the new content can be compared
                      // with the old one after writing, then the backup is removed.
                      backup = new File(targetFile.getPath()+".BAK");
                      targetFile.renameTo(backup);                        
                  }
                  targetFile.delete();
                  flag = true; 
              }

              File nf = new File(dir, filename);
              InputStream in = zf.getInputStream(ze);

              String entries[] = null;
              if(!nf.exists())      {
                  String parent = nf.getParent();
                  File pfile = new File(parent);

                  if(!pfile.exists())       {                  
                      pfile.mkdirs();
                      flag = false; 
                  } else {                                
                      String caseSensitiveFileName = pfile.getCanonicalFile().getName();
                      String newFileName = pfile.getName();
                      
                      // When the parent folder exists under a name differing only in letter case,
                      // and this is the first new file written since a deletion reset the flag,
                      // the folder is emptied and recreated so its on-disk case matches the zip.
                      // Only applies to ns paths with a backslash separator and not to node.idf.
                      if ( caseSensitiveFileName.equalsIgnoreCase(newFileName) && !caseSensitiveFileName.equals(newFileName) && !filename.endsWith("node.idf") && flag && filename.startsWith("ns\\")) {
                         entries = pfile.list();
                                                  
                         for(String s : entries) {
                             File currentFile = new File(pfile.getPath(),s);
                             currentFile.delete();
                         }
                         
                         pfile.delete();
                         pfile.mkdirs();
                         flag = false;  
                     }
                  }
              }

              OutputStream out = new BufferedOutputStream(new FileOutputStream(nf));
              byte[] buffer = new byte[BUFFER_SIZE];
              int len;
              while ((len = in.read(buffer)) >= 0)
                  out.write(buffer, 0, len);
              in.close();
              out.close();
              
              // Change detected either with an add or an update
              if(ss!=null && isFileChange(targetFile, backup)) {
                  ss.setUpdatedOnIS();
              }  
              
              if (backup!=null) {                  
                  backup.delete();
              }           
           }

           zf.close();
        } else {
           return INSTALL_PKG_VERSION_MISMATCH;
        }
        return INSTALL_SUCCESS;
    }
    
    /**
     * This method backs up a package to the pkgSalvageDir
     *
     *  @param pkg the package name
     */
    public static void backupPackage(String pkg) throws IOException {
        File salvage = new File(Server.getPkgSalvageDir(), pkg);
        File pkgdir = new File(PackageManager.getPackageDir(), pkg);
        if (salvage.exists()) {
           deleteDirectory(salvage);
        }    
        
        FileUtil.copyTo(pkgdir, salvage);

    }


    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops a sibling such as /pkgs/A2 passing as inside /pkgs/A.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Method to get the file name using the specific separator
     *    
     * @return        package file name
     */
    public static final String getFileName(String fn){

            // Converts zip entry separators to the platform separator; backslashes in entry names
            // are left unchanged.
            fn = fn.replace('/', File.separatorChar);
            return fn;
    }


    public static void moveFromInbound(String pkg) {
        File inbound = new File(Server.getPkgInDir(), pkg);
        File pkgdir = new File(PackageManager.getPackageDir(), pkg);

        // move the existing pkg folder to salvage area
        if (pkgdir.exists()) {
           moveToSalvage(pkg);
        }
        
        // inbound -> replicated-pkgs area
        boolean success = inbound.renameTo(pkgdir);
        // Falls back to copy then delete when rename fails; the timestamp is refreshed only after
        // a successful rename.
        if (!success) {
            if(copyDirectory(inbound, pkgdir)) {
                deleteDirectory(inbound);
                success = true;
            }           
        }
        else
        {
          pkgdir.setLastModified(System.currentTimeMillis());

        }
    }


    public static final String moveToArchive(File srcFile)
    {
        File archiveDir = Server.getPkgArchiveDir();
        if (!archiveDir.exists()) {
            archiveDir.mkdirs();
        }

        String fileName = srcFile.getName();

        SimpleDateFormat sdFmt = new SimpleDateFormat("yyyyMMddHHmmss");
        // A timestamp suffix such as name_20240101120000 keeps repeated archives of the same file
        // apart; returns null when the rename fails.
        fileName = fileName + "_" + sdFmt.format(new Date());

        File archiveFile = new File(archiveDir, fileName);

		if(srcFile.renameTo(archiveFile))
			return fileName;

		return null;
    }

    public static boolean moveToSalvage(String pkg) {
        File salvage = new File(Server.getPkgSalvageDir(), pkg);
        File pkgdir = new File(PackageManager.getPackageDir(), pkg);

        // delete the salvage area if it exists
        if (salvage.exists()) {
           deleteDirectory(salvage);
        }
        
        // replicated-pkgs area -> salvage
        boolean success = pkgdir.renameTo(salvage);
        if (!success) {
            success = copyDirectory(pkgdir, salvage);
            // The directory is copied a second time here; the result of the first copy is
            // overwritten by the second.
            if(copyDirectory(pkgdir, salvage)) {
                deleteDirectory(pkgdir);
                success = true;
            }                   
        }

        return success;
    }


    /**
     * This method copies a package to pkgSalvageDir
     *
     *  @param packageName the package name
     */
    public static boolean copyToSalvage(String packageName) {

        File salvage = new File(Server.getPkgSalvageDir(), packageName);
        File pkgdir = new File(PackageManager.getPackageDir(), packageName);

         // delete the salvage area if it exists
        if (salvage.exists()) {
           deleteDirectory(salvage);
        }

        boolean success = copyDirectory(pkgdir, salvage);

        return success;
    }

    /**
     * This method copies a folder to another place
     *
     *  @param srcDir the source folder or file
     *  @param dstDir the destination folder or file
     */
    private static boolean copyDirectory(File srcDir, File dstDir) { 
        boolean success = false;                
        
        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                success = dstDir.mkdirs();
                if (!success)
                    return false;
            }
    
            String children[] = srcDir.list();
            // list() returns null on an I/O error, which would throw here.
            for (int i = 0; i < children.length; i++) {
                success = copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]));
                if (!success)
                   return false;
            }
        } 
        else {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(srcDir);
                out = new FileOutputStream(dstDir);

                byte[] buf = new byte[1024];
                int len;
                // Copies until read returns 0 or -1.
                while ((len = in.read(buf)) > 0) 
                    out.write(buf, 0, len);                
            } catch (IOException e) {
                       JournalLogger.logError(9998, 28, e.getLocalizedMessage());
                       Server.logError(e);
                       return false;
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                } catch (IOException io) {
                    // A close failure reports the copy as failed even when all bytes were written.
                    return false;
                }  
            }                      
        }
        
        return true;
    }

    /**
     * This method recovers a package from pkgSalvageDir
     *
     *  @param packageName
     */
    public static boolean recoverFromSalvage(String packageName) {
        File salvage = new File(Server.getPkgSalvageDir(), packageName);
        File pkgdir = new File(PackageManager.getPackageDir(), packageName);
        File manifestV3 = new File(pkgdir, "manifest.v3");

        // the package is treated as existing only if its manifest.v3 is present
        if (manifestV3.exists()) {
             // quiesce and flush the replicated package
            PackageManager.quiescePackage(packageName);
            PackageManager.flushPackage(PackageManager.getPackage(packageName), true);

            // delete package directory
            deleteDirectory(pkgdir);
        }

         // Rename is attempted first; if it fails, as it can across file systems, a copy followed
         // by delete of the salvage folder is used.
         boolean success = salvage.renameTo(pkgdir);
         if (!success) {
                if (copyDirectory(salvage, pkgdir)) {
                    deleteDirectory(salvage);
                    success = true;
                }
         }

        return success;
    }


    
    /**
     * Returns all the subscribers for a given package.
     *
     * @param pkg
     *
     * @return a Values containing the subscribers (key) and options
     *         for the package, or null if none exist. The value contains the
     *         registration options of the subscriber
     */
    public static Values getSubscribers(String pkg) {
        // Empty per-package tables are returned as null, the same as a missing package.
        Values tbl = (Values) gSubscribers.get(pkg);

        if (tbl != null && tbl.isEmpty()) {
            tbl = null;
        }
        return tbl;
    }

    /**
     * Returns all the subscribers servers for a specific package.
     *
     * @param   pkg package name
     * @return the Enumeration of the subscribers, or null if none exist
     */
    public static Enumeration listSubscribers(String pkg) {
        Enumeration en = null;
        Values tbl = PackageReplicator.getSubscribers(pkg);
        if (tbl != null) {
            en = tbl.keys();
        }
        return en;
    }


    /**
     * Returns all the publisher for a given package.
     *
     * @param pkg
     *
     * @return a Values containing the publishers (key) and options
     *         for the package, or null if none exist. The value contains the
     *         registration options of the publisher
     */
    public static Values getPublisher(String pkg) {
        Values tbl = (Values) gPublishers.get(pkg);

        if (tbl != null && tbl.isEmpty()) {
            tbl = null;
        }
        return tbl;
    }

    /**
     * Returns all the packages that are subscribed to from other servers.
     *
     * @return an Enumeration of package names
     */
    public static Enumeration listSubscribedPackages() {
        return gPublishers.keys();
    }
    
    /**
     * This method returns the list of subscribed packages from a specified publisher's host:port
     * 
     * @param    pubHostport publisher's host:port
     * @return   String array containing a list of packages to subscribe
     */
    public static String[] listSubscribedPackages(String pubHostport)
    {
        Vector v = new Vector();
        
        Enumeration e = listSubscribedPackages();

        while(e.hasMoreElements()) {
            String packageName = (String) e.nextElement();
            
            Values pubVals = getPublisher(packageName);
            // getPublisher returns null for a package with an empty table, which would throw here.
            Enumeration pubs = pubVals.keys();

            while(pubs.hasMoreElements()) {
                String hostport = (String)pubs.nextElement();
                Values tmp = (Values)pubVals.get(hostport);
                String pubInit = tmp.getString("initbypub");

                // Packages whose publisher entry has no initbypub value throw here.
                if(hostport.equals(pubHostport) && pubInit.equals("false"))
                    v.addElement(packageName);
            }
        }

        String[] pkgs = new String[v.size()];
        v.copyInto(pkgs);

        return pkgs;
        
    }


    /**
     * Returns all the packages that are published to subscribers
     *
     * @return an Enumeration of package names
     */
    public static Enumeration listPublishedPackages() {
        return gSubscribers.keys();
    }


    /**
     * This method returns the list of all publisher's remote alias aggregated across all the packages
     * subscribing from publishers.
     *
     * @return String array of publisher's remote alias  (not the local alias)
     */
    public static String[] listPublisherAlias() {
        Vector v = new Vector();

        Enumeration e = listSubscribedPackages();

        while(e.hasMoreElements()) {
            String packageName = (String) e.nextElement();
            Values pubVals = getPublisher(packageName);
            Enumeration pubs = pubVals.keys();

            while(pubs.hasMoreElements()) {
                String publisher = (String)pubs.nextElement();
                Values hostPortVals = (Values) pubVals.get(publisher);

                if(hostPortVals!=null) {
                    String remoteAlias = (String)hostPortVals.getString("remotealias");

                    if(remoteAlias!=null)
                        if(!v.contains(remoteAlias)) 
                            v.addElement(remoteAlias);                    
                }
            }
        }

        String[] alias = new String[v.size()];
        v.copyInto(alias);

        return alias;
    }

    /**
     * This method returns the list of host:port of publishers which do not have a remotealias configured.
     *
     * @return String array of publishers with no remotealias (not the local alias)
     */
    public static String[] listRemotePublisher() {
        Vector v = new Vector();

        Enumeration e = listSubscribedPackages();

        while(e.hasMoreElements()) {
            String packageName = (String) e.nextElement();
            Values pubVals = getPublisher(packageName);
            Enumeration pubs = pubVals.keys();

            while(pubs.hasMoreElements()) {
                String publisher = (String)pubs.nextElement();
                Values hostPortVals = (Values) pubVals.get(publisher);

                if(hostPortVals!=null) {
                    String remoteAlias = (String)hostPortVals.getString("remotealias");

                    if(remoteAlias==null)
                        if(!v.contains(publisher)) 
                            v.addElement(publisher);                    
                }
            }
        }

        String[] names = new String[v.size()];
        v.copyInto(names);

        return names;
    }

    /**
     * This method returns the list of package names from the locally pushed package
     * that are also published to remote publishers.
     * This operation is used in the context of push & pull between a local and a remote ISs.
     * 
     * @return returns the list of the local pushed packages
     */
    public static Vector listLocalAddedPackages(){    	
    	Vector v = new Vector();
    	
    	Enumeration e=listPublishedPackages();
    	while(e.hasMoreElements()){
    		String packageName = (String) e.nextElement();
    		Values subVals = PackageReplicator.getSubscribers(packageName);    		    		    		
    		// Same null case as above for packages with no subscribers.
    		Enumeration subs = subVals.keys();
    		while(subs.hasMoreElements()){
    			String subscriber = (String)subs.nextElement();
    			Values subvalue = (Values)subVals.get(subscriber);
    			String initbypub = subvalue.getString("initbypub");
    			if((initbypub!=null) && (initbypub.equals("true")))
    				v.addElement(packageName);
    		}
    	}    	    	    	
    	return v;
    }

    public static void deleteDirectory(File dir) {
        Path path = Paths.get(dir.toURI());
        // A symbolic link is removed as a link, so the directory it points to is not emptied.
        if(java.nio.file.Files.isSymbolicLink(path)){
            deleteSymbDir(path);
        } else {
            deleteDir(dir);        
        }
    }
    
    public static void removeSymbolicLink(File dir) {        
        Path path = Paths.get(dir.toURI());
        
        try {
            // Compares the path with its resolved real path; any difference means a link lies on
            // the path, and only the link itself is deleted.
            if(path.compareTo(path.toRealPath()) != 0) { 
                deleteSymbDir(path);            
            } else {
                deleteDir(dir);        
            }
        } catch (IOException e) {
            JournalLogger.logError(9998, 28, e.getLocalizedMessage());
            Server.logError(e);
        }        
    }
            
    private static void deleteSymbDir(Path path) {
        try {
            java.nio.file.Files.delete(path);
        } catch (IOException e) {
            JournalLogger.logError(9998, 28, e.getLocalizedMessage());
            Server.logError(e);            
        }
    }
    
    private static void deleteDir(File dir) {
        if (dir.isFile())  {
            dir.delete();
            return;
                   
        }

        // Subdirectories go back through deleteDirectory so nested symbolic links are also only
        // unlinked.
        String[] files = dir.list();
        if ((files != null) && (files.length > 0)){
            for (int i = 0; i < files.length; i++) {
                File infile = new File(dir, files[i]);
                if (infile.isFile())
                {
                    infile.delete();
                }
                else  {
                    deleteDirectory(infile);
                }
            }
        }        
        dir.delete();
        
    }
    
    private static NSName filePath2NSName(String filename) {
        // Only paths shaped like ns<sep>folders<sep>node<sep>node.ndf map to a namespace name; for
        // example ns/a/b/svc/node.ndf gives interface "a.b" and node "svc".
        if(!(filename.startsWith("ns"+File.separatorChar) && filename.endsWith(File.separatorChar+"node.ndf"))) {
            return null;
        }
        
        try {
            // remove leading ns/ or ns\
            String tempStr = filename.substring(3);

            // remove trailing node.ndf
            int index = tempStr.lastIndexOf(File.separatorChar);
            tempStr = tempStr.substring(0,index);

            // get nodeName
            index = tempStr.lastIndexOf(File.separatorChar);
            String node = tempStr.substring(index+1);
            tempStr = tempStr.substring(0,index);

            // get ifcName
            String ifc = tempStr.replace(File.separatorChar,'.');
       
            return NSName.create(ifc, node);
        }
        catch(IndexOutOfBoundsException e) {            
        }   
        
        return null;
    }
    
    private static boolean isFileChange(String name, String pkg) throws IOException {                            
        File oldFile = new File(Server.getPkgSalvageDir(), pkg + File.separatorChar + name);
        File newFile = new File(Server.getResources().getPackagesDir(), pkg + File.separatorChar + name);
        
        return isFileChange(newFile,oldFile);               
    }
    
    /**
     * Compares two text files line by line; a missing file on either side leaves the result as
     * changed. Streams are not closed if a read throws.
     */
    private static boolean isFileChange(File newFile, File oldFile) throws IOException {        
        boolean isFileChange = true;                
        boolean checkTime = true;
               
        try {
            FileReader newFr = new FileReader(newFile);
            FileReader oldFr = new FileReader(oldFile);
            
            BufferedReader newBr = new BufferedReader(newFr);
            BufferedReader oldBr = new BufferedReader(oldFr);
                    
            String newLine = null;
            String oldLine = null;                   
                    
            while (true) {                 
                newLine = newBr.readLine();
                oldLine = oldBr.readLine();
                       
                if (newLine == null && oldLine == null) {
                   isFileChange = false;
                   break;
                } else if (newLine == null || oldLine == null) {
                   isFileChange = true;
                   break;
                } else if (!newLine.equals(oldLine)) {
                   isFileChange = true;
                   break;                                
                } else if (checkTime) {
                    // Both files matched up to the nanostamp line before any rec_fields array was
                    // seen, so the remaining difference is only the timestamp and the file is
                    // treated as unchanged.
                    if (newLine.contains("<number name=\"nanostamp\"")) { 
                        isFileChange = false;
                        break;
                    } else if (newLine.contains("<array name=\"rec_fields\"")) {
                        checkTime = false;
                    } 
                }
            }
                    
            newBr.close();
            oldBr.close();                    
        } catch (FileNotFoundException e) {
    	}
        
        return isFileChange;       
    }
}
