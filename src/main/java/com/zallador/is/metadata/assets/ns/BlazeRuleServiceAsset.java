/*
 * Extends a flow service asset with rule-project settings that the constructor reads from the
 * service's data. Three of these, the repository, project folder and project, are added as
 * literals after the base extraction, and they are also used to build the origin URI. The
 * deployment descriptor and compiled project are exposed only through getters.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.data.IData;

import java.net.URLEncoder;

public class BlazeRuleServiceAsset extends FlowServiceAsset {

	private final String _repository;
	private final String _projectFolder;
	private final String _project;

	private final String _deploymentDescriptor;
	private final String _compiledProject;

	public BlazeRuleServiceAsset(FlowSvcImpl svc, com.wm.app.b2b.server.Package pkg) {
		super(svc, pkg);
		final IData data = svc.getAsData();
		// Each value is read by key and converted to a string.
		final IDataMap dm = new IDataMap(data);
		_project = dm.getAsString("blazeProject");
		_projectFolder = dm.getAsString("blazeProjectFolder");
		_repository = dm.getAsString("blazeRepository");

		_deploymentDescriptor = dm.getAsString("blazeDeploymentDescriptor");
		_compiledProject = dm.getAsString("blazeCompiledProject");
	}

	public String getRepository() {
		return _repository;
	}

	public String getProjectFolder() {
		return _projectFolder;
	}

	public String getProject() {
		return _project;
	}

	public String getDeploymentDescriptor() {
		return _deploymentDescriptor;
	}

	public String getCompiledProject() {
		return _compiledProject;
	}

	@Override 
	public void doExtraction(IExtraction extraction) throws APException {
		super.doExtraction(extraction);

		// Written after the base literals, each under the metadata namespace.
		extraction.addLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}blazeRepository",
				getRepository());
		extraction.addLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}blazeProjectFolder",
				getProjectFolder());
		extraction.addLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}blazeProject", getProject());
	}


	@Override
	protected String onJAXRClassification() {
		return "ESBRuleServiceAsset";
	}

	@Override
	public AssetType getType() {
		return AssetType.RULE_SERVICE;
	}

	/**
	 * Uses form encoding, so spaces become '+' and '/' becomes "%2F". On any exception it prints
	 * the stack trace and returns the input unchanged.
	 */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	@Override
	public String getOriginURI() {
		final StringBuilder sb = new StringBuilder();
		sb.append("blaze://");
		sb.append(encode(_repository));
		sb.append('/');
		sb.append(encode(_project));
		sb.append('/');
		sb.append(encode(_projectFolder));
		return sb.toString();
	}
}
