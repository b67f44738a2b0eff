package com.wm.app.b2b.server.migrate;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.FileUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayeredProductsMigrator extends MigrationBase {
    public static final String MIGRATE_LAYERED_PRODUCTS_PARAM = "layeredProducts";

    /**
     * This method will migrate selected layered products.
     * 
     * @param inputData list of selected layered products.
     */
    public void migrate(IData inputData) throws Exception {
	InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
	File srcDir = DirectoryProvider.getPackageDir(new File(installationData.getSrcDir()));
	File migrateDir = DirectoryProvider.getMigrateDir(new File(installationData.getDestDir()));
	File destDir = DirectoryProvider.getPackageDir(new File(installationData.getDestDir()));

	// Each input key is a product name. The product counts as selected only when its value is a
	// String that parses as "true"; a non-String value throws ClassCastException.
	IDataCursor cursor = inputData.getCursor();
	List<String> selectedList = new ArrayList<String>();
	while (cursor.next()) {
	    if (Boolean.parseBoolean((String) cursor.getValue())) {
		selectedList.add(cursor.getKey());
	    }
	}
	if (selectedList.isEmpty()) {
	    return;
	}
	Map<String, List<File>> selectedProductFileMap = retrieveFiles(selectedList, srcDir, migrateDir);
	copyFilesToDestination(selectedProductFileMap, srcDir, destDir);
    }

    /**
     * This method will retrieve all the files for the selected products
     * 
     * @param selectedList
     *            the list of selected products
     * @param srcDir
     *            source installation directory
     * @param migrateDir
     *            migrate directory on the destination installation
     * @return the map of selected files
     * @throws MigrationException
     */
    private Map<String, List<File>> retrieveFiles(List<String> selectedList, File srcDir, File migrateDir) throws MigrationException {
	Map<String, List<File>> productFileMap = new HashMap<String, List<File>>();
	try {
	    // The product-to-file listing is read from the destination's migrate directory, not from
	    // the source.
	    File productListingFile = new File(migrateDir, "layered-products.cnf");
	    IDataXMLCoder coder = new IDataXMLCoder();
	    coder.setUseOIDs(false);
	    IData root = coder.readFromFile(productListingFile);
	    IDataMap rootMap = new IDataMap(root);
	    IData productData = rootMap.getAsIData(MIGRATE_LAYERED_PRODUCTS_PARAM);
	    IDataMap productDataMap = new IDataMap(productData);
	    for (String productName : selectedList) {
		// Selected products missing from the listing, or listed without configFiles, contribute no
		// files.
		IData fileData = productDataMap.getAsIData(productName);
		if (fileData == null) {
		    continue;
		}
		IDataMap fileDataMap = new IDataMap(fileData);
		String[] files = fileDataMap.getAsStringArray("configFiles");
		if (files == null) {
		    continue;
		}
		for (String fileName : files) {
		    // Entries starting with "regex" are treated as patterns. Only the "regex:" text is
		    // removed, so "regexfoo" is compiled as "foo".
		    if (fileName.startsWith("regex")) {
			retrieveRegExFiles(productFileMap, srcDir, productName, fileName);
		    } else {
			// Plain entries are resolved under the product's source package directory; entries
			// whose file is missing are skipped.
			File file = new File(new File(srcDir, productName), fileName);
			if (file.exists()) {
			    List<File> fileList = productFileMap.get(productName);
			    if (fileList == null || fileList.isEmpty()) {
				fileList = new ArrayList<File>();
				productFileMap.put(productName, fileList);
			    }
			    fileList.add(file);
			}
		    }
		}
	    }
	    return productFileMap;
	} catch (Exception ex) {
	    throw new MigrationException(ex);
	}
    }

    /**
     * This method will copy the passed in Files to the destination server from the source server
     * 
     * @param selectedProductFileMap
     *            the selected files per product
     * @param srcDir
     *            the source packages directory
     * @param destDir
     *            the destination packages directory
     */
    private void copyFilesToDestination(Map<String, List<File>> selectedProductFileMap, File srcDir, File destDir) {
	String migratorName = migratorBean.getName();
	// copy selected files from packages directory on source server to the destination server
	Set<String> productNames = selectedProductFileMap.keySet();
	File destFile = null;
	for (String name : productNames) {
	    File destProductDir = new File(destDir, name);
	    // A product whose package is not installed on the destination is skipped and no event is
	    // recorded for it.
	    if (!destProductDir.exists()) {
		continue;
	    }
	    String description = MigrationUtil.formatMessage(name);
	    MigrationUtil.recordMessage("\n");
	    MigrationUtil.recordMessage("layeredProductMigrationBeginMsg", description);
	    List<File> selectedFiles = selectedProductFileMap.get(name);
	    boolean productFailed = false;
	    for (File srcFile : selectedFiles) {
		String relativeFileName = MigrationUtil.getRelativeFileName(new File(srcDir, name), srcFile);
		destFile = new File(destProductDir, relativeFileName);
		try {
		    MigrationUtil.backup(srcFile, destFile);
		} catch (Throwable ex) {
		    MigrationEvent event = new MigrationEvent(migratorName, description + "-" + relativeFileName, MigrationUtil.formatMessage(
			    "layeredProductMigrationErrMsg", new Object[] { description, relativeFileName, ex.getLocalizedMessage() }), false,
			    ex.getLocalizedMessage(), ex);
		    MigrationApp.addMigrationEvent(event);
		    MigrationUtil.recordError("layeredProductMigrationErrMsg", new Object[] { description, relativeFileName,
			    ex.getLocalizedMessage() }, ex);
		    productFailed = true;
		    boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
		    if (!continueOnError) {
			// Stopping here also skips every remaining product and its success event.
			return;
		    }
		    continue;
		}
		// Only reached when the file was copied without an error.
		MigrationUtil.recordMessage("layeredProductFileMigrationSuccessful", relativeFileName);
	    }
	    if (!productFailed) {
		MigrationUtil.recordMessage("layeredProductMigrationSuccessMsg", description);
		MigrationEvent event = new MigrationEvent(migratorName, description, MigrationUtil.formatMessage(
			"layeredProductMigrationSuccessMsg", description));
		MigrationApp.addMigrationEvent(event);
	    }
	}
    }

    /**
     * This method will retrieve the files that match the given regular expression pattern.
     * 
     * @param selectedFileMap
     *            the map for selected files
     * @param srcDir
     *            the source installation directory
     * @param productName
     *            the name of the selected product
     * @param copyFileName
     *            regular expression for the file
     */
    private void retrieveRegExFiles(Map<String, List<File>> selectedFileMap, File srcDir, String productName, String copyFileName) {
	FileUtil util = new FileUtil();
	Map allFiles = util.getDirectoryContents(new File(srcDir, productName));

	if (allFiles == null) {
	    return;
	}
	Pattern p = Pattern.compile(copyFileName.replace("regex:", ""));

	Iterator iter = allFiles.values().iterator();

	while (iter.hasNext()) {
	    File[] arrOfFiles = (File[]) iter.next();
	    if (arrOfFiles == null) {
		continue;
	    }
	    for (int i = 0; i < arrOfFiles.length; i++) {
		String fileName = arrOfFiles[i].getAbsolutePath();
		fileName = fileName.replace("\\", "/");
		Matcher m = p.matcher(fileName);
		if (m.matches()) {
		    List<File> selectedFiles = selectedFileMap.get(productName);
		    if (selectedFiles == null || selectedFiles.isEmpty()) {
			selectedFiles = new ArrayList<File>();
			selectedFileMap.put(productName, selectedFiles);
		    }
		    selectedFiles.add(arrOfFiles[i]);
		}
	    }
	}
    }
}
