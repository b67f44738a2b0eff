package com.wm.app.b2b.server.migrate;

/**
 * The source and destination installations of one migration run.
 */
public class InstallationData {

	private String srcDir;
	private String srcVersion;
	private String destDir;
	private String destVersion;
	private boolean overInstall;

	public InstallationData(String srcDir, String srcVersion, String destDir, String destVersion,
			boolean overInstall) {
		this.srcDir = srcDir;
		this.srcVersion = srcVersion;
		this.destDir = destDir;
		this.destVersion = destVersion;
		this.overInstall = overInstall;
	}

	public String getSrcDir() {
		return srcDir;
	}

	public void setSrcDir(String srcDir) {
		this.srcDir = srcDir;
	}

	public String getSrcVersion() {
		return srcVersion;
	}

	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	public String getDestVersion() {
		return destVersion;
	}

	/**
	 * True when the destination is the source installation itself, updated in place.
	 */
	public boolean isOverInstall() {
		return overInstall;
	}
}
