package com.wm.app.b2b.server;

/**
 * The details of a package shown on its home page: its name, the display name, status and tags
 * of its extended properties, and the creation date, version, build and description of its
 * manifest.
 */
public class PackageDetails {

	private final String packageName;
	private final String displayName;
	private final String status;
	private final String[] tags;
	private final String createdDate;
	private final String version;
	private final String buildNumber;
	private final String description;

	public PackageDetails(String packageName, String displayName, String status, String[] tags, String createdDate,
			String version, String buildNumber, String description) {
		this.packageName = packageName;
		this.displayName = displayName;
		this.status = status;
		this.tags = tags;
		this.createdDate = createdDate;
		this.version = version;
		this.buildNumber = buildNumber;
		this.description = description;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getStatus() {
		return status;
	}

	/** The tags, or null when the package has none. */
	public String[] getTags() {
		return tags;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public String getVersion() {
		return version;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public String getDescription() {
		return description;
	}
}
