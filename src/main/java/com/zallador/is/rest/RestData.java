/*
 * Collects what is known about one REST API descriptor while it is being generated: its package,
 * folder, name, version, namespace, and source and swagger URLs, plus name-to-node maps for the
 * document types, services and resources created for it. Callers fill and prune those maps through
 * the set and remove methods, may attach earlier maps through the prev setters, and record
 * warnings that can be read back as IData. Most scalar fields have no setters here;
 * RestDataBuilder.build writes them into an existing instance that was handed to setData.
 */
package com.zallador.is.rest;

import com.zallador.is.rest.swagger.Warning;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class RestData {
	private com.wm.app.b2b.server.Package pkg;
	private String folder;
	private String radName;
	private String sourceUri;
	private String radVersion;
	private Namespace namespace;
	private String swaggerUrl;

	/**
	 * Keyed by definition name, operationId and resource name respectively. LinkedHashMap keeps
	 * iteration in the order put was first called for each key, and putting an existing key
	 * replaces its node without moving it.
	 */
	private Map<String, NSName> doctypes = new LinkedHashMap<String, NSName>();
	private Map<String, NSName> services = new LinkedHashMap<String, NSName>();
	private Map<String, NSName> restResources = new LinkedHashMap<String, NSName>();

	/**
	 * These stay null until a caller sets them, and only the matching getters read them.
	 */
	private Map<String, NSName> prevDoctypes;
	private Map<String, NSName> prevServices;
	private Map<String, NSName> prevResources;

	// Following flag captures the level at which the Rest Api descriptor has to
	// fail.
	private int failureLevel = -1;
	/**
	 * Kept in the order warnings are added, which is also the order getWarningListAsIData returns
	 * them in.
	 */
	private Collection<Warning> warningList = new LinkedList<Warning>();

	/**
	 * Holds -1 until setFailureLevel is called.
	 */
	public int getFailureLevel() {
		return failureLevel;
	}

	public void setFailureLevel(int failureLevel) {
		this.failureLevel = failureLevel;
	}

	public Map<String, NSName> getPrevDoctypes() {
		return prevDoctypes;
	}

	public void setPrevDoctypes(Map<String, NSName> prevDoctypes) {
		this.prevDoctypes = prevDoctypes;
	}

	public Map<String, NSName> getPrevServices() {
		return prevServices;
	}

	public void setPrevServices(Map<String, NSName> prevServices) {
		this.prevServices = prevServices;
	}

	public Map<String, NSName> getPrevResources() {
		return prevResources;
	}

	public void setPrevResources(Map<String, NSName> prevResources) {
		this.prevResources = prevResources;
	}

	public com.wm.app.b2b.server.Package getPkg() {
		return pkg;
	}

	public String getFolder() {
		return folder;
	}

	public String getRadVersion() {
		return radVersion;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	public void setDoctype(String definitionName, NSName doctypeName) {
		doctypes.put(definitionName, doctypeName);
	}

	public void setRestResource(String resourceName, NSName resourceNodeName) {
		restResources.put(resourceName, resourceNodeName);
	}

	public void setService(String operationId, NSName serviceNodeName) {
		services.put(operationId, serviceNodeName);
	}

	public String getSwaggerUrl() {
		return swaggerUrl;
	}

	public void setSwaggerUrl(String swaggerUrl) {
		this.swaggerUrl = swaggerUrl;
	}

	/**
	 * Returns the backing map itself, so changes made through the returned map show up in this
	 * object.
	 */
	public Map<String, NSName> getDoctypes() {
		return doctypes;
	}

	public Map<String, NSName> getRestResources() {
		return restResources;
	}

	public void removeDoctype(String name) {
		doctypes.remove(name);
	}

	public void removeRestResource(String name) {
		restResources.remove(name);
	}

	public void removeAllDoctypes() {
		doctypes.clear();
	}

	public NSName getDoctype(String name) {
		return doctypes.get(name);
	}

	public NSName getRestResource(String name) {
		return restResources.get(name);
	}

	public String getRADName() {
		return radName;
	}

	public void removeService(String operationId) {
		services.remove(operationId);
	}

	public Map<String, NSName> getServices() {
		return services;
	}

	public NSName getService(String operationId) {
		return services.get(operationId);
	}

	public String getSourceUri() {
		return sourceUri;
	}

	public void setSourceUri(String sourceUri) {
		this.sourceUri = sourceUri;
	}

	public Collection getWarningList() {
		return this.warningList;
	}

	public void addWarning(Warning warning) {
		this.warningList.add(warning);
	}

	/**
	 * Sizes the array from the list first and fills it in one pass; an empty list gives an empty
	 * array, not null.
	 */
	public IData[] getWarningListAsIData() {
		IData[] warningData = new IData[this.warningList.size()];
		int i = 0;
		for (Warning warning : this.warningList) {
			warningData[i++] = warning.getIData();
		}
		return warningData;
	}

	/**
	 * Does not create a RestData: setData must supply the instance before build is called, because
	 * build writes every collected value into it, nulls included, and returns that same object.
	 */
	public static class RestDataBuilder {

		private com.wm.app.b2b.server.Package pkg;
		private String folder;
		private String swaggerUrl;
		private String sourceUri;
		private Namespace ns;
		private String radName;
		private String radVersion;
		private RestData data;

		public RestDataBuilder(Namespace ns) {
			this.ns = ns;
		}

		public void setData(RestData data) {
			this.data = data;
		}

		public RestData build() {
			data.namespace = ns;
			data.pkg = pkg;
			data.folder = folder;
			data.swaggerUrl = swaggerUrl;
			data.sourceUri = sourceUri;
			data.radName = radName;
			data.radVersion = radVersion;
			return data;
		}

		public RestDataBuilder setPackage(com.wm.app.b2b.server.Package pkg) {
			this.pkg = pkg;
			return this;
		}

		public RestDataBuilder setFolder(String folder) {
			this.folder = folder;
			return this;
		}

		public RestDataBuilder setRADName(String radName) {
			this.radName = radName;
			return this;
		}

		public RestDataBuilder setSourceUri(String sourceUri) {
			this.sourceUri = sourceUri;
			return this;
		}

		public RestDataBuilder setRadVersion(String radVersion) {
			this.radVersion = radVersion;
			return this;
		}

		public RestDataBuilder setSwaggerUrl(String swaggerUrl) {
			this.swaggerUrl = swaggerUrl;
			return this;
		}
	}

}
