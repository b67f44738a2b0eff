/*
 * Keeps an in-memory registry of released packages, an IData keyed by release name, and loads it
 * from and saves it to released_pkg.cnf in the server config directory. init must run first,
 * because it sets the registry file and loads the registry that every other registry method reads.
 * The synchronized methods add, delete and query entries, matching packages by the source package
 * name read through ReleaseEntryInfo. The notification methods look up a release entry, get that
 * package's subscribers from PackageReplicator, render the subject and body from Reporter
 * templates, and send mail. createReleaseManifest writes manifest.rel into a package directory
 * from the input values.
 */
package com.wm.app.b2b.server;

import com.zallador.is.alert.AlertConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.EncUtil;
import com.wm.util.FileUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.template.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class manages the added/released package release.
 * It does the email notification. It also fills some routines for
 * package replication.
 */

public class PackageReleaseManager {

    /**
     * Separates entries in the files_to_delete input of createReleaseManifest, so "a.txt;
     * lib/b.jar" becomes ["a.txt", "lib/b.jar"] after trimming.
     */
    public static final String FILES_TO_DEL_SEP = ";";

    // file to save release registry
    final static String RELEASE_REGISTRY_FILE = "released_pkg.cnf";

    // email templates
   final static String EMAIL_PKG_RELEASE_BODY = "email_PkgReleaseBody";
   final static String EMAIL_PKG_RELEASE_SUBJECT = "email_PkgReleaseSubject";
   final static String EMAIL_PKG_DELIVER_BODY = "email_PkgDeliverBody";
   final static String EMAIL_PKG_DELIVER_SUBJECT = "email_PkgDeliverSubject";
   /**
    * The path is relative, so it resolves against the working directory of the process; '/' is
    * swapped for the platform separator before use.
    */
   final static String EMAIL_TMPL_DIR = "packages/WmRoot/templates/code";

    final static String UTF8 = "UTF8";

    static String NAME_KEY = "name";
    static String RELEASE_VERSION_KEY = "version";
    static String SOURCE_PKG_NAME_KEY = "source_pkg_name";
    static String SOURCE_PKG_VER_KEY = "source_pkg_version";
    static String TIMESTAMP_KEY = "time";
    static String DESCRIPTION_KEY = "description";
    static String B2B_SERVER_VERSION = "source_server_version";
    static String BUILD_KEY = "build";
    static String PATCH_NUMS_KEY = "patch_nums";
    static String JVM_VERSION_KEY = "jvm_version";
    static String TARGET_PKG_VERSION = "target_pkg_version";
    static String TARGET_SERVER_VERSION = "target_server_version";

    /**
     * Set to true by init after the first load, so later init calls return at once and do not
     * reload the registry.
     */
    static boolean running = false;

    static FileUtil gFileUtil; 

    /**
     * Stays null until init runs; loadRegistry and saveRegistry both use it, so they depend on
     * init having run.
     */
    static File gReleaseRegistryFile;

    // release registry 
    static IData gReleaseRegistry = null;

    public static void init()
    {
        if (running) return;
        gFileUtil = new FileUtil();
        gReleaseRegistryFile = new File(Server.getConfDir(),RELEASE_REGISTRY_FILE);
        loadRegistry(); // load registry
        running = true;
    }

    public static boolean loadRegistry()
    {
    	// With no registry file yet, the registry starts empty and the load counts as a success.
    	if ( !gReleaseRegistryFile.exists() )
    	{
                gReleaseRegistry = IDataFactory.create();
    		return true;
    	}
        try
        {
            IDataXMLCoder coder = new IDataXMLCoder();
            gReleaseRegistry = coder.readFromFile(gReleaseRegistryFile);
            return true;
        }
        catch (IOException e) {
            // After a failed read, the error is logged and an empty registry replaces the data, so
            // callers see no releases instead of a null registry; the method then returns false.
            Server.logError(e);
            gReleaseRegistry = IDataFactory.create();
        }
        return false;
    }

    public static boolean saveRegistry()
    {
        try
        {
    	    IDataXMLCoder coder = new IDataXMLCoder();
    	    // Writes the whole registry on every call; an IOException is swallowed, so only the
    	    // false return shows the failure, and callers in this class ignore that return.
    	    coder.writeToFile(gReleaseRegistryFile, gReleaseRegistry);
            return true;
    	}
    	catch (IOException e ) {}
    	return false;
    }

    // adds a new entry to the registry,
    // unless an entry with the same name already exists.
    public synchronized static  boolean addToReleaseRegistry(IData entry)
    {   
    	// Step 1. find existing entry.
        boolean exists = false;
        IDataCursor regCursor = gReleaseRegistry.getCursor();
        // The registry key is the value stored under "name" inside the entry itself, found by
        // getNameFromEntry.
        String entryKey = getNameFromEntry(entry);
	    while (regCursor.next())
            if ( entryKey.equals(regCursor.getKey()) )
                exists = true; // found it
	
        // An existing key leaves the stored entry unchanged and returns false; a new key is
        // inserted and the registry is saved to disk at once.
        if ( !exists ) {
            regCursor.insertAfter(entryKey, entry);
            regCursor.destroy();
            saveRegistry();
            return true;
        }
        regCursor.destroy();
        return false;
    }
    
    
    
    public synchronized static void deleteFromReleaseRegistry(String entryKey)
    {
    	// Step 1. find existing entry.
	IDataCursor regCursor = gReleaseRegistry.getCursor();
	// Removes every entry whose key matches, then saves, even when nothing matched.
	while (regCursor.next())
	    if ( entryKey.equals(regCursor.getKey()) ) {// found it
		regCursor.delete();		
	    }
	regCursor.destroy();
	saveRegistry();	
    }

    // get registry
    public synchronized static IData getAllReleasedPackages()
    {   
	// Returns the registry field itself, the same object the synchronized methods change, not a
	// copy.
	return gReleaseRegistry;
    }
    
    
    // get array of release names for an existing package release
    public synchronized static Vector getKeys()
    {
	Vector v = new Vector();
        // Each key is one release name, in registry order.
        Enumeration e = ValuesEmulator.keys(getAllReleasedPackages());
	while ( e.hasMoreElements())
	    v.addElement((String)e.nextElement());
	return v;
    }  
    
    
    // get subscribed attributes for a vector of packages
    public synchronized static Vector getSubscribedPackages(String[] pkgNames)
    {   
        Vector v = new Vector();

        // Each requested package name gets its own full scan of the registry with a fresh cursor.
        for (int i =0; i < pkgNames.length; i ++)
        {
            IDataCursor regCursor = gReleaseRegistry.getCursor();
                IData entry = IDataFactory.create();
                int cnt = 0;
                while (regCursor.next())
                {
                        String entryKey = regCursor.getKey();
                        entry = (IData)regCursor.getValue();
                         // get entry info
                         ReleaseEntryInfo info = new ReleaseEntryInfo(entry);
                         // Matching uses the source package name, not the registry key, so one
                         // package can add several releases to the result.
                         if ( info.getSourcePkgName().equals(pkgNames[i]) )
                         {
                            v.addElement(entry);
                            cnt ++;
                         }    
                }
                regCursor.destroy();
                // A package with no release still gets a placeholder marked norelease "true". For
                // example, ["A","B"] where A has two releases yields three elements.
                if (cnt == 0) // use dummy values
                {
                    Values values = new Values();
                    values.put(SOURCE_PKG_NAME_KEY, pkgNames[i]);
                    values.put("norelease","true");
                    v.addElement(values.getIData());
                }
        }
        return v; 
    }  

    // get all release entry for a package
    public synchronized static String[] getReleasedPackakges(String pkgname)
    {   
        Vector v = new Vector();
        IDataCursor regCursor = gReleaseRegistry.getCursor();
        IData entry = IDataFactory.create();
        while (regCursor.next())
        {
                String entryKey = regCursor.getKey();
                entry = (IData)regCursor.getValue();
                 // get entry info
                 ReleaseEntryInfo info = new ReleaseEntryInfo(entry);
                 // Collects registry keys, which are release names, rather than the entries
                 // themselves.
                 if ( info.getSourcePkgName().equals(pkgname) )
                    v.addElement(entryKey);   
        }
        regCursor.destroy();
        String[] releasedNames  = new String[v.size()];
        v.copyInto(releasedNames);        
        return releasedNames; 
    }  

    // get one entry
    public synchronized  static IData getEntryByName(String name)
    {   
        IDataCursor regCursor = gReleaseRegistry.getCursor();
        IData entry = IDataFactory.create();
        // When keys repeat, the last match wins; with no match, the result is a new empty IData
        // rather than null.
        while (regCursor.next())
            if ( regCursor.getKey().equals(name) )
               entry = (IData)regCursor.getValue();  
        regCursor.destroy();
        return entry;
    }

    // get package version by name
    public static String getPackageVersion(String pkgname)
    {   
        Package pkg = PackageManager.getPackage(pkgname);
        // Null when no package of that name is known to PackageManager.
        if ( pkg != null )
           return pkg.getVersion();
        return null;
    }
   
   
    // notify package deliver
    public static void notifyPackageDeliverByEmail(String releaseName, String subkey)
    {
       // get entry by name
       IData entry = getEntryByName(releaseName);
       ReleaseEntryInfo info = new ReleaseEntryInfo(entry);      
       // get package name
       String pkgname = info.getSourcePkgName();
       Values subscribers = PackageReplicator.getSubscribers(pkgname);
       if ( subscribers != null ) {
           Values rinput = new Values();
                rinput.put("name", releaseName);
           String subject ="";
           String body = "";
           // apply subject template
           try {
               String dir = EMAIL_TMPL_DIR.replace('/',File.separatorChar);
               // Templates are read relative to the working directory.
               File tmpldir = new File(dir);
               Reporter r1 = new Reporter( EMAIL_PKG_DELIVER_SUBJECT, tmpldir, UTF8, Locale.getDefault());
               subject = new String(r1.reportIData(rinput.getIData()));
               // apply body template
               Reporter r2 = new Reporter( EMAIL_PKG_DELIVER_BODY, tmpldir, UTF8, Locale.getDefault());
               body = new String(r2.reportIData(rinput.getIData()));
           }
           catch (FileNotFoundException e ) {
          	Server.logError(e);
            }
           // send mail
           Values sub = subscribers.getValues(subkey);
           String to = sub.getString("email");
           Server.sendMail(to,subject,body);
       }
    }    
    
    
    // notify package release
    public static void notifyPackageReleaseByEmail(String releaseName, String authSvc)
    {
       // get entry by name
       IData entry = getEntryByName(releaseName);
       ReleaseEntryInfo info = new ReleaseEntryInfo(entry);      
       // get package name
       String pkgname = info.getSourcePkgName();
       Values subscribers = PackageReplicator.getSubscribers(pkgname);
       if ( subscribers != null ) {
           Values rinput = new Values();
                rinput.put(SOURCE_PKG_NAME_KEY, pkgname);
                rinput.put(NAME_KEY, releaseName);
                rinput.put(RELEASE_VERSION_KEY, info.getReleaseVersion());
                rinput.put(BUILD_KEY,info.getBuildNumber());
                rinput.put(PATCH_NUMS_KEY,info.getPatchNumbers());
                rinput.put(TIMESTAMP_KEY,info.getTimeStamp());
                // This server's host name and current port are passed so that the templates can
                // name the publishing server.
                rinput.put("pubhost", ServerAPI.getServerName() );
                rinput.put("pubport", ServerAPI.getCurrentPort());
                rinput.put(B2B_SERVER_VERSION,info.getServerVersion());
                rinput.put(JVM_VERSION_KEY,info.getJVMVersion());
                rinput.put(DESCRIPTION_KEY,info.getDescription());
                rinput.put("pullSvcName", authSvc);

           String subject ="";
           String body = "";
           // apply subject template
           try {
               // As in the delivery notice, a missing template leaves an empty subject or body and
               // is only logged.
               String dir = EMAIL_TMPL_DIR.replace('/',File.separatorChar);
               File tmpldir = new File(dir);
               Reporter r1 = new Reporter( EMAIL_PKG_RELEASE_SUBJECT, tmpldir, UTF8, Locale.getDefault());
               subject = new String(r1.reportIData(rinput.getIData()));
               // apply body template
	       		   Reporter r2 = new Reporter( EMAIL_PKG_RELEASE_BODY, tmpldir, UTF8, Locale.getDefault());
		           body = new String(r2.reportIData(rinput.getIData()));
                   }
           catch (FileNotFoundException e ) {
          	Server.logError(e);
            }
           // send mail
       Enumeration e = subscribers.keys();
    	   while (e.hasMoreElements()) {
	   		String key = (String)e.nextElement();
	   		Values sub = subscribers.getValues(key);
           		String to = sub.getString("email");
           		Server.sendMail(to,subject,body);
           		
           		// check if this subscriber supports auto-pull, and if so, email its auto-pull service
           		String autopull = sub.getString("autopull");
           		// Auto-pull applies only for the exact value "yes"; the pull request goes to the
           		// subscriber's pullemail address, not its regular email.
           		if (autopull != null && autopull.equals("yes")) {
           		    String pullemail = sub.getString("pullemail");
           		    String link = sub.getString("link");
           		    emailAutoPull(pullemail, pkgname, releaseName, link);
           		}
	   		
	   }
       }
    }    

    // email subscriber to auto-pull the package
    public static void emailAutoPull(String to, String pkgname, String releaseName, String link)
    {
	// The subject carries a service name, and the body is a '&'-joined list of key=value pairs.
	// For example, release R1, package P and link L give
	// "package=R1&$alias=L&autopull=yes&pkgkey=P". The values are not encoded.
	String subject = "wm.server.replicator:pullPackage";
	String input1 = "package=" + releaseName;
	String input2 = "$alias=" + link;
	String input3 = "autopull=yes";
	String input4 = "pkgkey=" + pkgname;
	String body =  input1 + "&" + input2 + "&" + input3 + "&" + input4;
	Server.sendMail(to,subject,body);
	// The same subject and body are also raised as an informational package-management alert.
	Server.emitAlert(AlertConstants.Channel.PackageManagement.getId(), AlertConstants.Severity.Information, subject, body);
    }
    

    public static File createReleaseManifest(Values in)
    {
        String sourcePkgName = in.getString("package");
        // The manifest goes into the directory of the package store of the named source package.
        File pkgdir = PackageManager.getPackage(sourcePkgName).getStore().getPackageDir();

	return createReleaseManifest(in, sourcePkgName, pkgdir);
    }

    public static File createReleaseManifest(Values in, String sourcePkgName, File pkgDir)
    {
        // Any existing manifest.rel in that directory is overwritten.
        File releaseManifest = new File(pkgDir, "manifest.rel");

        // create XML file
        XMLCoder coder = new XMLCoder();
        Values release = new Values();
        release.put(NAME_KEY,in.getString(NAME_KEY));
        // The version, build, patch and server/JVM version fields pass through EncUtil.normalize;
        // the name, description, timestamp, type and publisher are stored as given.
        release.put(RELEASE_VERSION_KEY, EncUtil.normalize(in.getString(RELEASE_VERSION_KEY)));
        release.put(BUILD_KEY,EncUtil.normalize(in.getString(BUILD_KEY)));
        release.put(PATCH_NUMS_KEY,EncUtil.normalize(in.getString(PATCH_NUMS_KEY)));
        release.put(DESCRIPTION_KEY,in.getString(DESCRIPTION_KEY));
        release.put(TARGET_PKG_VERSION,EncUtil.normalize(in.getString(TARGET_PKG_VERSION)));
        release.put(JVM_VERSION_KEY,EncUtil.normalize(in.getString(JVM_VERSION_KEY)));
        release.put(B2B_SERVER_VERSION,EncUtil.normalize(in.getString(B2B_SERVER_VERSION)));
        release.put(TARGET_SERVER_VERSION,EncUtil.normalize(in.getString(TARGET_SERVER_VERSION)));
        release.put(TIMESTAMP_KEY,in.getString(TIMESTAMP_KEY));
        release.put("type",in.getString("type"));
        release.put("retainPatchHistory",in.getString("retainPatchHistory"));
        // The target package name is always the source package name passed in.
        release.put("target_pkg_name",sourcePkgName);
        release.put("publisher", in.getString("publisher"));

        // tokenize the files to delete
        String filesToDel = in.getString("files_to_delete");
        if ( filesToDel != null ) {

            // StringTokenizer skips empty tokens, so "a;;b" gives two names; countTokens sizes the
            // array exactly before the loop fills it.
            StringTokenizer st = new StringTokenizer(filesToDel,FILES_TO_DEL_SEP);
            String[] delNames = new String[st.countTokens()];
            int cnt = 0;
            while ( st.hasMoreTokens()) {
                delNames[cnt] = st.nextToken().trim();
                cnt ++;
            }

            release.put("files_to_delete",delNames);
        }

        try
        {
            coder.writeToFile(releaseManifest, release);
        }
        catch (IOException e)
        {
            // A write failure returns null instead of throwing, so callers must check for null.
            return null;
        }
        return releaseManifest;
    }

    private static String getNameFromEntry(IData entry)
    {
	IDataCursor entryCursor = entry.getCursor();
	String name = null;
	// Scans every key; if "name" appears more than once, the last value wins, and the result is
	// null when there is none.
	while (entryCursor.next())
            if ( NAME_KEY.equals(entryCursor.getKey()) ) 
               name = (String)entryCursor.getValue();
        entryCursor.destroy();
	return name;
    }
}
