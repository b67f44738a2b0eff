package com.wm.app.b2b.server.util;

import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Command-line tool that walks each selected package's ns tree and rewrites every non-empty
 * node.ndf from XML into binary form in place, leaving a node.bin marker beside it.
 */
public class XmlToBinConverter {

	public static void main(String[] args) {
		XmlToBinConverter converter = new XmlToBinConverter();
		List<File> filesList = new ArrayList<File>();
		String _pkgDir = null;
		String[] _pkgNameList = null;
		int argLength = args.length;
		if (argLength > 0) {
			for (int i = 0; i < argLength; i++) {
				if (args[i].equals("-pkg")) {
					// A value is missing when -pkg is last or is followed directly by -pkgDir; any
					// other next token, even another flag, is taken as the name list.
					if (!(i + 1 < argLength && !args[i + 1].equals("-pkgDir"))) {
						System.out.println("\n ERROR: No packages names provided.\n");
						System.exit(1);
					} else {
						// Names are comma separated; each is trimmed before use, so spaces after
						// commas are tolerated.
						_pkgNameList = args[++i].split(",");
					}
				} else if ((args[i].equals("-pkgDir"))) {
					if (!(i + 1 < argLength && !args[i + 1].equals("-pkg"))) {
						System.out.println("\n ERROR: No base directory provided.\n");
						System.exit(1);
					} else {
						_pkgDir = args[++i];
						File baseDir = new File(_pkgDir);
						if (!baseDir.exists()) {
							System.out.println(
									"\n ERROR: The package directory provided ( " + baseDir + " ) is invalid.\n");
							System.exit(1);
						}
					}
				}
			}
		} else {
			System.out.println(
					"\n ERROR: No arguments provided. Please provide package names and base directory for the packages.\n");
			System.exit(1);
		}

		List<String> filteredPkgList = new ArrayList<String>();

		if (_pkgDir != null && (_pkgNameList != null && _pkgNameList.length != 0)) {
			// The single name "all" selects every entry under the base directory except core
			// packages, with no check that each has an ns folder.
			if (_pkgNameList.length == 1 && _pkgNameList[0].equals("all")) {
				File pkgRootDirectory = new File(_pkgDir);
				File[] directoryListing = pkgRootDirectory.listFiles();
				filesList = converter.filteredPkgList(directoryListing, filteredPkgList);

			} else {
				for (String pkgName : _pkgNameList) {
					pkgName = pkgName.trim();
					if (!isCorePackage(pkgName)) {
						File temp = new File(new File(_pkgDir, pkgName), "ns");
						if (temp.exists()){
							filesList.add(temp);
							filteredPkgList.add(pkgName);
						}else {
							System.out.println("\nError:"+ temp +" --> does not exist. Check if the package name ( " + pkgName +") is correct.\n" );
						}
					} else {
						System.out.println(
								"\n\tWARNING: Detected IS core package name (" + pkgName + ") --> IS core packages will not be converted to binary.");
					}
				}
			}

			if (!filesList.isEmpty()) {
				System.out.println("\nPackage list to be converted are:- " + filteredPkgList.toString() + "\n");
				converter.binWriter(filesList);
				System.out.println("\n\n\tFinished conversion process!!\n\n");
			} else {
				System.out.println("\n\tWARNING: No valid package names were found for conversion.\n\n");
			}
		} else {
			// An empty name list after splitting falls through here without an error or exit.
			if (_pkgDir == null) {
				System.out.println("\n ERROR: Package directory must be provided.\n");
				System.exit(1);
			} else if (_pkgNameList == null) {
				System.out.println("\n ERROR: No packages provided for conversion.\n");
				System.exit(1);
			}
		}

	}

	private List<File> filteredPkgList(File[] directoryListing, List<String> filteredPkgLis) {

		List<File> filteredPkgList = new ArrayList<File>();

		for (File file : directoryListing) {
			String fileName = file.getName();
			if (!isCorePackage(fileName)) {
				filteredPkgList.add(file);
				filteredPkgLis.add(fileName);
			}
		}
		return filteredPkgList;
	}

	private void binWriter(List<File> files) {

		for (File f : files) {
			XmlToBinConversion(f);
		}

	}

	private void XmlToBinConversion(File myDirectoryPath) {

		File[] directoryListing = myDirectoryPath.listFiles();
		if (directoryListing != null) {
			for (File child : directoryListing) {
				// Anything that is not a non-empty file whose path contains node.ndf is recursed
				// into; listFiles returns null for plain files, which ends the recursion.
				if (child.toString().contains("node.ndf") && child.isFile() && child.length() != 0) {
					try {
						writeBinFromXML(child);
					} catch (IOException e) {
						e.printStackTrace();
						System.out.println("IO fail");
					}

				} else {
					XmlToBinConversion(child);
				}
			}
		}
	}

	private void writeBinFromXML(File xmlDir) throws IOException {

		// The marker sits next to the source file, so a second run skips anything already
		// converted.
		String nodeBin = xmlDir.toString().replace("node.ndf", "node.bin");
		File binfile = new File(nodeBin);
		if (!binfile.exists()) {
			IData data = xml2Binary(xmlDir);
			IDataBinCoder binCoder = new IDataBinCoder();
			// The binary output overwrites the node.ndf file itself.
			binCoder.writeToFile(xmlDir, data);
			// The empty marker is created only after the binary write succeeds; if writing throws,
			// no marker exists and the file is retried on the next run.
			binfile.createNewFile();
			System.out.println(xmlDir + " --> has been converted to binary.");
		} else {
			System.out.println("WARNING: " + xmlDir.getParent()
					+ " --> has a node.bin file indicating the content of node.ndf is already binary.");
		}
	}

	private IData xml2Binary(File dir) {

		// A read failure is only logged and yields null, which is then passed on to the binary
		// writer.
		IData result = null;
		try {
			XMLCoder xmlCoder = new XMLCoder();
			result = xmlCoder.readFromFile(dir);
		} catch (Exception e) {
			System.out.println("\n\nXML Reading fail for " + dir.toString());
		}

		return result;

	}

	/**
	 * Package names are matched exactly and case-sensitively.
	 */
	private static ArrayList<String> corePackages = new ArrayList<String>();

	static {
		corePackages.add("Default");
		corePackages.add("WmART");
		corePackages.add("WmARTExtDC");
		corePackages.add("WmFlatFile");
		corePackages.add("WmISExtDC");
		corePackages.add("WmPublic");
		corePackages.add("WmRoot");
		corePackages.add("WmTomcat");
		corePackages.add("WmVCS");
		corePackages.add("WmXSLT");
		corePackages.add("WmCloud");
		corePackages.add("WmIntegrationLiveGit");
		corePackages.add("WmIntegrationLiveServer");
		corePackages.add("WmWin32");
		corePackages.add("WmJSONAPI");
		corePackages.add("WmMonitor");
		corePackages.add("WmAS400");
		corePackages.add("WmAdmin");
		corePackages.add("WmParquet");
		corePackages.add("WmConsul");
		corePackages.add("WmDB");
		corePackages.add("WmFlatFileSamples");
		corePackages.add("WmMobileSupport");
		corePackages.add("WmSamples");
		corePackages.add("WmUDDI");
		corePackages.add("FixBuilding");
		corePackages.add("sampleMessagingPublish");
		corePackages.add("TestPackage");
	}

	public static boolean isCorePackage(String pkg) {
		return corePackages.contains(pkg);
	}

}
