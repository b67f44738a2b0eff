package com.zallador.is.metadata.api.beans;

/**
 * An API to publish or found: its descriptor, API name, version and ID at the gateway or portal, the operation asked for (create or update), whether it goes to a cloud gateway, the host and port it was published to, and the response code of the last call.
 */
public class APIBean {

	private String descriptorName;
	private String apiName;
	private String apiVersion;
	private String apiID;
	private String type;
	private String operation;
	private boolean cloudApi;
	private String publisherHostPort;
	private int responseCode;

	public String getDescriptorName() {
		return descriptorName;
	}

	public void setDescriptorName(String descriptorName) {
		this.descriptorName = descriptorName;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getApiID() {
		return apiID;
	}

	public void setApiID(String apiID) {
		this.apiID = apiID;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public boolean isCloudApi() {
		return cloudApi;
	}

	public void setCloudApi(boolean cloudApi) {
		this.cloudApi = cloudApi;
	}

	public String getPublisherHostPort() {
		return publisherHostPort;
	}

	public void setPublisherHostPort(String publisherHostPort) {
		this.publisherHostPort = publisherHostPort;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
}
