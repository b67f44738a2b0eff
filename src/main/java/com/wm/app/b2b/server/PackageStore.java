package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Abstraction of a package repository
 */
public abstract class PackageStore {

	static public final String JAV_FILE = "java.frag";
	static public final String FLW_FILE = "flow.xml";
	static public final String NDF_FILE = "node.ndf";
	static public final String BIN_FILE = "node.bin";
	/**
	 * Node name reserved for interface description files.
	 */
	static public final String IDF_NAME = "_interface";
	static public final String IDF_FILE = "node.idf";
	static public final String _BAK = ".bak";
	static public final String _VERSION = "version";
	static public final String JAVA_SUFFIX = ".java";
	static public final String CLASS_SUFFIX = ".class";
	static public final String TEMPLATES_DIR = "templates";
	static public final String WEB_DIR = "web";
	
	File rootDir;
	File pkgDir;
	File codeDir;
	File classDir;
	File srcDir;
	File nsDir;
	File cfgDir;
	String gName;

	public String getName() {
		return gName;
	}

	public abstract void addToNode(NSName name, String key, IData doc) throws IOException;

	public abstract void deleteFromNode(NSName name, String suffix);

	public abstract IData getFromNode(NSName name, String suffix);
	
	public abstract void updateDescription(NSName name, IData doc) throws IOException;

	public abstract void deleteDescription(NSName name);

	public abstract IData getDescription(NSName name);
	
	public abstract boolean descriptionExists(NSName name);
	
	public abstract boolean descriptionPathExists(NSName name);

	public abstract void cleanupFiles(NSName name);
	
	public abstract void cleanupFiles(NSGRPCDescriptor node);
	
	/**
	 * Return a directory where the body of a node can be saved. The path may not
	 * exist (a caller should create it if needed). Node name can be partial but it must
	 * be a leaf name as defined by NSName.isLeaf()
	 */
	public abstract File getNodePath(NSName name);
	
	public abstract void shutdown(); 
	
	/**
	 * Returns the directory to store package level resources.
	 */
	public File getPackageDir() {
		return pkgDir;
	}
	
	/**
	 * Returns the Namespace resources directory.
	 */
	public File getNSDir() {
		return nsDir;
	}
	
	/**
	 * Returns the directory to store Web (document root) resources.
	 */
	public File getWebDir() {
		return new File(pkgDir, WEB_DIR);
	}

	/**
	 * Return the directory to store template resources.
	 */
	public File getTemplateDir() {
		return getTemplateDir(null);
	}
	
	/**
	 * Return the directory to store template resources compatible with the given locale.
	 */
	public File getTemplateDir(Locale locale) {
		// With no locale the plain templates directory is returned. Otherwise the first existing
		// directory wins: full locale (en_US), then language (en), then the same two for the JVM
		// default locale, then plain templates.
		if (locale == null)
			return new File(pkgDir, TEMPLATES_DIR);
		
		// The result is only a candidate; its existence is checked next.
		File locdir = new File(pkgDir, TEMPLATES_DIR + "/" + locale.toString());
		if (!locdir.isDirectory()) {
			locdir = new File(pkgDir, TEMPLATES_DIR + "/" + locale.getLanguage());
		}
		if (!locdir.isDirectory()) {
			locdir = new File(pkgDir, TEMPLATES_DIR + "/" + Locale.getDefault().toString());
			if (!locdir.isDirectory()) {
				locdir = new File(pkgDir, TEMPLATES_DIR + "/" + Locale.getDefault().getLanguage());
			}
			if (!locdir.isDirectory()) {
				locdir = new File(pkgDir, TEMPLATES_DIR);
			}
		}	
		return locdir;
	}

	/**
	 * Return the directory to store publishable resources.
	 */
	public File getPubDir() {
		return new File(pkgDir, "pub");
	}

	/**
	 * Checks to see if the file / directory is writeable
	 * @param name
	 * @return
	 */
	public boolean canWrite(NSName name) {
		return true;
	}

}
