/*
 * Quiesces packages in one of two ways, chosen by server state, and reloads all of them on resume.
 * From an active server, each package in load order other than WmRoot, WmPublic and WmAdmin has
 * its predecessor list walked backwards, and every entry still enabled is disabled, with failures
 * recorded on the report. At startup, if WmRoot is not yet loaded, the three core packages are
 * loaded one after another, stopping at the first failure, and then every other package is loaded
 * with its manifest marked disabled. enabledList is changed and queried through three public
 * methods only while QuiesceModeManager reports quiesce mode, and resume replaces it with an empty
 * list.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class provides the implementation for quiescing packages as part of
 * the quiesce command
 */
public class PackageQuiesceHandler implements QuiesceAssetHandler{
	/**
	 * Class Specific Constants
	 
	 */
	private static final String PACKAGE_WMROOT = "WmRoot";
	/**
	 * The three core package names are skipped by both quiesce paths, so they stay loaded and
	 * enabled.
	 */
	private static final String PACKAGE_WMPUBLIC = "WmPublic";
	private static final String PACKAGE_WMADMIN = "WmAdmin";

	/**
	 * Package names changed through add/removeEnabledPackage; being an ArrayList, it keeps
	 * duplicates and insertion order.
	 */
	private Collection<String> enabledList = new ArrayList<>();

    /**
     * Reload the packages
     * @return asset load report
     */
	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
        JournalLogger.logDebugPlus(507, 145);

        ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        // Starts as a success report; only an exception from loadPackages turns it into a failure.
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType(), bundle.getString("145.512"));

        String packagename = null ;
        boolean result = true ;
        
        try{
            // A failure here is written to both the server log and the journal, and resume still
            // goes on to reset enabledList.
            PackageManager.loadPackages();
        } catch (Exception e){
            report.setStatusFailure(e.getMessage());
            Server.logError(e);
            JournalLogger.logError(509, 145, e.getMessage());
        }
        //reset enablePackages list
       	enabledList = new ArrayList<String>();
        JournalLogger.logDebugPlus(508, 145);

        return report;
	}

    /**
     * Disable packages from active state
     * @return asset load report
     */
	private QuiesceAssetHandlerReport quiesceFromActive() {
        
        ResourceBundle 
        bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport
        report = new QuiesceAssetHandlerReport(interestedAssetType(), bundle.getString("145.501"));
        
		try
		{
            // Load order drives the walk, so packages are visited in the order PackageManager
            // loads them.
            String [] packages = PackageManager.getLoadOrder();
            Vector<String> allpreds = null ;
            String packagename = null ;
            boolean result = true ;

            for (int i = 0;i < packages.length; i++)
            {
            //disable package
                packagename = packages[i];
                com.wm.app.b2b.server.Package curpackage = PackageManager.getPackage(packagename);
                // A name in the load order with no Package object is skipped instead of failing
                // the whole quiesce.
                if(curpackage==null){
                	continue;
                }
                if(curpackage.getName().equals(PACKAGE_WMROOT) ||
                		curpackage.getName().equals(PACKAGE_WMPUBLIC) ||
                		curpackage.getName().equals(PACKAGE_WMADMIN) ){
                    continue ;
                }
                
                packagename = packages[i];
                allpreds = new Vector<String>();
                // allpreds is filled by PackageManager and walked from its last entry to its
                // first.
                PackageManager.getAllPredecessors(packagename, allpreds);
                for (int revindex = allpreds.size()-1; revindex > -1 ; revindex--) {
                    packagename = allpreds.get(revindex);
                    // Only packages PackageManager still reports as enabled are disabled, so a
                    // name in several predecessor lists is acted on only while it is still
                    // enabled.
                    if(PackageManager.isEnabled(packagename))
                    {
                        try {
                            // Throwable is caught so that one failing package is recorded as a
                            // failed asset and the loop continues with the rest.
                            result =  PackageManager.disablePackage(packagename , false , true );
                        } catch (Throwable t) {
                        	report.addFailedAsset(new Asset(packagename, AssetType.PACKAGE));
                            JournalLogger.logDebugPlus(513, 145, new Object[]{packagename, t.getMessage()});
                        }
                        if (result) {
                            JournalLogger.logDebugPlus(505, 145, new Object[]{packagename, "logically"});
                        } else {
                        	report.addFailedAsset(new Asset(packagename, AssetType.PACKAGE));
                            JournalLogger.logDebugPlus(510, 145, new Object[]{packagename});
                        }
                    }
                }// pred loop
            }// load for loop
           
		}
		catch(Exception e)
		{
			// An exception outside the per-package catch stops the walk, and the report is marked
			// failed with its message.
			report.setStatusFailure(e.getMessage());
            JournalLogger.logError(504, 145, e.getMessage());
		}

		return report;
        
	}
	/**
	 * Reload the package as part of adminstartup 
	 * @return asset load report
	 */
	
	private QuiesceAssetHandlerReport quiesceFromStartUp() {
        ResourceBundle 
        bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport
        report = new QuiesceAssetHandlerReport(interestedAssetType(), bundle.getString("145.501"));

		boolean refresh = true ;
		boolean loadPreds = false ;
        
		try
		{
            boolean result = true ;
            boolean okSoFar = true ;

            // All loading happens only when WmRoot is not yet loaded; if it is present, the
            // success report is returned with nothing loaded.
            com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(PACKAGE_WMROOT);
            if(pkg == null) {
                // Core packages load with refresh true and loadPreds false.
                result = PackageManager.loadPackage(PACKAGE_WMROOT , refresh , loadPreds);
                if (! result) {
                    report.setStatusFailure("Package not loaded : "+PACKAGE_WMROOT);
                    JournalLogger.logError(506, 145, PACKAGE_WMROOT);
                    okSoFar = false;
                }

                // okSoFar chains the core loads: if WmAdmin fails to load, WmPublic and the other
                // packages are not loaded, and the failure names WmAdmin; a core package that is
                // already loaded is not loaded again.
                if (okSoFar) {
                    pkg = PackageManager.getPackage(PACKAGE_WMADMIN);
                    if (pkg == null) {
                        result = PackageManager.loadPackage(PACKAGE_WMADMIN , refresh , loadPreds);
                        if (! result) {
                            report.setStatusFailure("Package not loaded : "+PACKAGE_WMADMIN);
                            JournalLogger.logError(506, 145, PACKAGE_WMADMIN);
                            okSoFar = false;
                        }
                    }
                }
                if (okSoFar) {
                    pkg = PackageManager.getPackage(PACKAGE_WMPUBLIC);
                    if (pkg == null) {
                        result = PackageManager.loadPackage(PACKAGE_WMPUBLIC , refresh , loadPreds);
                        if (! result) {
                                report.setStatusFailure("Package not loaded : "+PACKAGE_WMPUBLIC);
                                JournalLogger.logError(506, 145, PACKAGE_WMPUBLIC);
                                okSoFar = false;
                        }
                    }
                }
        
                if (okSoFar) {
                	//disable other packages which are not WmINTERNAL, default is enable
                	String [] pkgLoadOrder = PackageManager.getLoadOrder();
                	String packagename = null;
                	// A null or empty load order leaves only the core packages loaded.
                	if (pkgLoadOrder != null && pkgLoadOrder.length>0) {
                		for (int index = 0; index < pkgLoadOrder.length ; index++) {
                			packagename = pkgLoadOrder [index];
                			if (packagename.equals(PACKAGE_WMROOT) || packagename.equals(PACKAGE_WMPUBLIC) || packagename.equals(PACKAGE_WMADMIN)) continue;  // already loaded
                			Manifest manifest = PackageManager.getManifest(packagename,true);
                			// The manifest is marked disabled before loadPackage, so each package
                			// is loaded in a disabled state, and the debug log reports the
                			// manifest flag.
                			manifest.setEnabled(false);
                			result = PackageManager.loadPackage(packagename , false, false);
                			if (result) {
                				JournalLogger.logDebugPlus(502, 145, new Object [] { packagename, (manifest.isEnabled() ? "enabled" : "disabled")});
                			} else {
                				// A failed load is recorded per package, and the loop moves on to
                				// the next one.
                				report.addFailedAsset(new Asset(packagename, AssetType.PACKAGE));
                				JournalLogger.logDebugPlus(506, 145, new Object[]{packagename});
                			}
                		}//end for
                	}
                		
                }
            }//outer if
		}//end of try
		catch(Exception e)
		{
			// Any exception during startup loading marks the whole report failed.
			report.setStatusFailure(e.getMessage());
            JournalLogger.logError(504, 145, e.getMessage());
		}
		
        return report ;

	}
	
	

	 /**
     * Disable packages from start_up/active state
     * @return asset load report
     */
	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS iStatus) {

        QuiesceAssetHandlerReport report= null ;

		// START_UP selects the startup path; every other status, ACTIVE included, takes the active
		// path.
		if (iStatus.equals(IS_STATUS.START_UP)) {
            JournalLogger.logDebugPlus(500, 145);
			try
			{
				report = quiesceFromStartUp();
	            JournalLogger.logInfo(501, 145);
			}
			catch(Exception e)
			{
                // Both helpers catch Exception themselves; if something still escapes, it is
                // logged here and the method returns null.
                Server.logError(e);
                JournalLogger.logError(504, 145, e.getMessage());
			}
		} else {
            JournalLogger.logDebugPlus(503, 145);
			try{
				report = quiesceFromActive();
	            JournalLogger.logInfo(501, 145);
			} catch(Exception e)
			{
                Server.logError(e);
                JournalLogger.logError(504, 145, e.getMessage());
			}
		}
        
        return report ;
	}

	/**
     * Returns Package AssetType name
     */
	@Override
	public AssetType interestedAssetType() {
		return AssetType.PACKAGE;
	}
	

	/**
	 * This method shall remove the processedPackage from enableList
	 * @param pkg
	 */

	public void removeEnabledPackage(String pkg) {
		// Outside quiesce mode the list is left unchanged; remove drops only the first match, so a
		// name added twice is still present after one remove.
		if(QuiesceModeManager.getInstance().isQuiesceMode()) {
			enabledList.remove(pkg);
		}
	}

	/**
	 * This method shall add the processedPackage to enableList
	 * @param pkg
	 */
	public void addEnabledPackage(String pkg) {

		// Adds only during quiesce mode, and adding the same name again stores a second entry.
		if(QuiesceModeManager.getInstance().isQuiesceMode()) {
			enabledList.add(pkg);
		}
	}

	/**
	 * Check the processedPackage is available in enableList
	 * @param pkg
	 * @return whether the package is in enableList
	 */
	public boolean isEnabledPackage(String pkg) {
		// Outside quiesce mode this always answers false, whatever the list holds.
		if(QuiesceModeManager.getInstance().isQuiesceMode()) {
			return enabledList.contains(pkg);
		}
		return false;
	}
}
