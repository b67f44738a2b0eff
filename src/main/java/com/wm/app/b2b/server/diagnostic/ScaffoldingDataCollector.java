/*
 * Copies scaffolding configuration files into a ZIP stream for diagnostics. For each installed
 * package it adds the regular files in the package's config/scaffolding folder under
 * scaffolding/<package name>/. It then adds the server config's integrationlive/scaffolding folder
 * under manifest/ and its scaffolding folder under appliedmanifest/. Files over maxSize are
 * skipped, and their names are gathered in a local list.
 */
package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.PackageManager;
import com.wm.util.JournalLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Provides the functionality of scaffolding files.
 *
 */
public final class ScaffoldingDataCollector {
	
	private static final int DEBUG_VERBOSE_UPGRADE = 3;
	private static final String SCAFFOLDING_FOLDER_NAME = "scaffolding";

	private ScaffoldingDataCollector() {
		// Not instantiable
	}
	/**
	 * Retrieve scaffolding data.
	 *
	 * @param out The stream to which to write scaffolding data.
	 * @param maxSize max file size to add in zip.
	 * @throws IOException Thrown by streams.
	 */
	public static synchronized void getScaffoldingData(OutputStream out, long maxSize) throws IOException {
		
		List<String> filesNotAdded = new ArrayList<>();
		
		for (com.wm.app.b2b.server.Package p : PackageManager.getAllPackages()) {
			File scaffoldingFolder =  Paths.get(p.getPackageDir().getPath(), "config", SCAFFOLDING_FOLDER_NAME).toFile();
			addFiles(scaffoldingFolder, out, maxSize, SCAFFOLDING_FOLDER_NAME + "/" + p.getName() + "/" , filesNotAdded);
		}
		File generatedManifestFolder = Paths.get(DataCollector.RESOURCES.getConfigDir().getPath(), "integrationlive", SCAFFOLDING_FOLDER_NAME).toFile();
		addFiles(generatedManifestFolder, out, maxSize, "manifest/", filesNotAdded);

		File appliedManifestFolder = Paths.get(DataCollector.RESOURCES.getConfigDir().getPath(), SCAFFOLDING_FOLDER_NAME).toFile();
		addFiles(appliedManifestFolder, out, maxSize, "appliedmanifest/", filesNotAdded);
	}

	/**
	 * Adds only regular files directly in the folder, not subfolders, and a missing folder adds
	 * nothing. The stream must be a ZipOutputStream because it is cast for each file.
	 */
	private static void addFiles(File folderToScan, OutputStream out, long maxSize, String zipFolderName, List<String> filesNotAdded) throws IOException {
		if (folderToScan.exists()) {
			File[] files = folderToScan.listFiles();
			for(File file: files) {
				if(file.isFile() && !addFile((ZipOutputStream)out, file, maxSize, zipFolderName)) {
					filesNotAdded.add(file.getName());
				}
			}
		}
	}

	/**
	 * A maxSize of 0 disables the limit, and a larger file returns false without opening an entry.
	 * Otherwise the entry name is the folder prefix plus the file name, for example
	 * scaffolding/<package>/ followed by the file's name, and the stream stays open after the
	 * entry is closed.
	 */
	private static boolean addFile(ZipOutputStream zipout, File file, long maxSize, String zipFolderName) throws IOException {
		if (file.length() > maxSize && maxSize != 0) {
			JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , "File " + file.getAbsolutePath() + " size " + file.length() + " is > maxSize defined " + maxSize);
    		return false;
    	}
		JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0 , "File " + file.getAbsolutePath() + " size " + file.length() + " is added in the archive file.");
		StringBuilder entryName = new StringBuilder(zipFolderName);
		entryName.append(file.getName());
		zipout.putNextEntry(new ZipEntry(entryName.toString()));
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 40000);
		DiagUtil.pipeStreams(bis, zipout, 40000);
		zipout.closeEntry();
		bis.close();
		return true;
    }
}
