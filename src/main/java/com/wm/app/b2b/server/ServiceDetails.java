package com.wm.app.b2b.server;

/**
 * The details of a service listed on its package's home page: its name, display name, comment,
 * tags and the fields of its input and output signature.
 */
public class ServiceDetails {

	private final String serviceName;
	private final String displayName;
	private final String comment;
	private final String[] tags;
	private final ServiceInput[] inputs;
	private final ServiceOutput[] outputs;

	public ServiceDetails(String serviceName, String displayName, String comment, String[] tags,
			ServiceInput[] inputs, ServiceOutput[] outputs) {
		this.serviceName = serviceName;
		this.displayName = displayName;
		this.comment = comment;
		this.tags = tags;
		this.inputs = inputs;
		this.outputs = outputs;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getComment() {
		return comment;
	}

	public String[] getTags() {
		return tags;
	}

	public ServiceInput[] getInputs() {
		return inputs;
	}

	public ServiceOutput[] getOutputs() {
		return outputs;
	}
}
