/*
 * Moves client certificate mappings between servers as deployable assets. extract reads every
 * certificate-to-user mapping from the database behind the internal JDBC pool alias. It turns each
 * mapping into a component config named from its subject CN and usage, and writes the mapping's
 * data into the package. deploy reads that data back for each component and calls the certificate
 * service's importCertificate operation, optionally using a substituted file path. Delete and
 * existence checks find the live mapping again by splitting the asset name back into CN and usage,
 * while extract and deploy count successes and failures instead of stopping at the first error.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.certificate.CertificateMapDBUtil;
import com.wm.app.b2b.server.certificate.CertificateMapEntry;
import com.wm.app.b2b.server.certificate.CertificateMapper;
import com.wm.app.b2b.server.certificate.CertificateUtil;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.resources.CertificateExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class ClientCertificatesDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Placeholders {0} and {1} are filled with the subject CN and the underscored usage by
	 * formatDisplayName below.
	 */
	private static final String CC_DISPLAY_NAME_PREFIX = "Client Certificate with SubjectCN '{0}' and Usage '{1}'";

	private static final String IS_INTERNAL_JDBC_POOL_ALIAS = "ISInternal";
	private static final String USERS_CONFIG_FILE = "users.cnf";

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile(USERS_CONFIG_FILE);
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.security.certificate";
	}

	@Override
	public boolean canExtractAssets(FileHandler fileHandler) {

		if (!super.canExtractAssets(fileHandler)) {
			return false;
		}else{
			// client certificates are only extracted when the JDBC function directory is present
			File jdbcFunctionDir = fileHandler.getResources().getJdbcFunctionDir();
			// listFiles returns null when the path is not a readable directory; an empty directory
			// yields an empty array, so it still passes.
			if(jdbcFunctionDir.exists() && jdbcFunctionDir.listFiles() != null){
				return true;
			}else{
				return false;
			}
		}
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

		ArrayList<ComponentConfig> clientCertsConfig = new ArrayList<>();

		Connection conn = null;

		CertificateMapEntry[] certMappings = null;
		// This flag decides both where the connection comes from and whether it is handed back in
		// the finally block.
		boolean isOffline = PackageManager.isOffline();
		try {

			// The user manager is initialized from the packaged users.cnf only when it has not
			// been initialized already.
			if (!UserManager.isInit()) {
				UserManager.initOffline(fileHandler.getResources().getConfigFile(USERS_CONFIG_FILE));
			}

			if (isOffline) {
				conn = getOfflineDatabaseConnection(fileHandler, IS_INTERNAL_JDBC_POOL_ALIAS);
			} else {
				IJDBCConnPool cachedPool = JDBCConnectionManager.getConnPool(IS_INTERNAL_JDBC_POOL_ALIAS);
				conn = cachedPool.getConnection();
			}

			certMappings = CertificateMapDBUtil.getAllMappings(conn, isOffline);

		} catch (Exception ex) {

			// A failure while reading mappings aborts the whole extract, unlike failures on single
			// entries below, which are only counted.
			throw new DeployerException(ex);

		} finally {

			// Only a pooled connection is released, and release errors are swallowed so they
			// cannot replace the result or a pending DeployerException.
			if (!isOffline && conn != null) {
				try {
					IJDBCConnPool cachedPool = JDBCConnectionManager.getConnPool(IS_INTERNAL_JDBC_POOL_ALIAS);
					cachedPool.releaseConnection(conn);
				} catch (Exception e) {
					// nothing to do on release error
				}
			}

		}

		int failCount = 0;
		int successCount = 0;
		ComponentConfig config = null;
		String subjectCN = null;
		IData cCert = null;
		CertificateMapEntry certificateMapEntry = null;

		ResourceBundle bundle = BundleUtil.getBundle("com.wm.app.b2b.server.resources.CertificateExceptionBundle");

		// With no mappings, an empty list is returned, but a summary with zero counts is still
		// reported.
		if(certMappings != null){
			for (int i = 0; i < certMappings.length; i++) {
				// Reset so that a failure before the config is created hands null to the error
				// handler rather than the previous entry's config.
				config = null;
				try {

					certificateMapEntry = certMappings[i];
					subjectCN = CertificateUtil.getSubjectCN(certificateMapEntry.getCertificate());

					User user = certificateMapEntry.getUser();
					// A mapping without a user is counted as a failure, with a localized message
					// naming the CN.
					if(user == null){
						throw new Exception(
								BundleUtil.getString(bundle, CertificateExceptionBundle.CERT_USER_NULL, new Object[] { subjectCN }));
					}
					int usage = certificateMapEntry.getUsage();
					String strUsage = CertificateMapEntry.getUsageString(usage);
					strUsage = strUsage.replace(" ", "_");

					// For CN "alpha" and usage "A B", the name becomes "alpha.A_B", which
					// getCertificateMapEntry later splits at its last dot.
					config = createComponentConfigForClientCert(subjectCN + "." + strUsage, certificateMapEntry.getUser());
					config.setDisplayName(formatDisplayName(CC_DISPLAY_NAME_PREFIX, new String[] { subjectCN, strUsage }));

					// Adds the empty certificatePath property that importCertificate reads during
					// deploy.
					addSubstitutableParameter(config);

					cCert = certificateMapEntry.getAsData();

					addDataToZipFile(cCert, config.getName(), fileHandler);

					clientCertsConfig.add(config);
					successCount++;
				} catch (Exception ex) {

					handleErrorOnExtract(messages, ex, config);
					failCount++;
				}
			}
		}

		handleSummaryOnExtract(messages, successCount, failCount);

		return clientCertsConfig;
	}
	
	/**
	 * Each pass replaces the first {n} with params[n]. The template with {"alpha", "A_B"} gives
	 * "...SubjectCN 'alpha' and Usage '{1}'" after pass one, then "...'alpha' and Usage 'A_B'". It
	 * stops early when no braces remain.
	 */
	private String formatDisplayName(String message, Object[] params) {

        for (int i = 0; i < params.length; ++i) {

            int startIndex = message.indexOf("{");
            if (-1 == startIndex) {
                break;
            }

            String left = message.substring(0, startIndex);

            int endIndex = message.indexOf("}");
            if (-1 == endIndex) {
                break;
            }

            String right = message.substring(endIndex + 1, message.length());

            String index = message.substring(startIndex + 1, endIndex);

            message = left + params[Integer.parseInt(index.trim())] + right;
        }
        
        return message;   
	}


	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {

		// Only components of this asset type are deployed; the data files are read from the output
		// folder.
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		String dirNm = getOutputFolderName();
		int successCount = 0;
		int failCount = 0;
		for (ComponentConfig component : components) {
			try {

				IData clientCert = getClientCertFromComponent(component, fileHandler, dirNm);
				IDataCursor ccCursor = clientCert.getCursor();
				User user = (User) IDataUtil.get(ccCursor, "user");
				byte[] cerBytes = (byte[]) IDataUtil.get(ccCursor, "certificate");
				String usageStr = IDataUtil.getString(ccCursor, "usage");
				// The cursor is released before the import because all three values have already
				// been taken from it.
				ccCursor.destroy();

				// Any exception, including a failed validation, is caught below, counted, and
				// reported; the loop then continues with the next component.
				importCertificate(component, user, cerBytes, usageStr, messages);
				successCount++;

			} catch (Exception ex) {

				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}

		}
		
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {

		try {

			// If no live mapping matches the name, nothing is deleted and no message is added.
			CertificateMapEntry cme = getCertificateMapEntry(assetName);
			if (cme != null) {

				X509Certificate cert = cme.getCertificate();
				// The service identifies the mapping to delete by issuer DN, serial number and
				// usage text.
				IData in = IDataFactory.create(new Object[][] { { "issuer", cert.getIssuerDN().getName() },
						{ "serialNum", cert.getSerialNumber().toString() },
						{ "usage", CertificateMapEntry.getUsageString(cme.getUsage()) } });

				IData out = executeService(getServiceInterfaceName(), "deleteMapping", in);
				addDeleteMessageFromIData(messages, out, "message", assetId);
			}

		} catch (CertificateException e) {

			throw new DeployerException();
		}
	}

	@Override
	protected boolean assetExists(String assetName) {

		try {

			if (getCertificateMapEntry(assetName) != null) {
				return true;
			}

		} catch (CertificateException e) {

			// A certificate that cannot be parsed is treated as an absent asset.
			return false;
		}
		return false;
	}

	private CertificateMapEntry getCertificateMapEntry(String assetName) throws CertificateException {

		CertificateMapEntry entry = null;
		CertificateMapEntry[] cmes = CertificateMapper.current().listMappings();
		if (cmes != null && cmes.length > 0) {

			// Splits at the last dot, so "alpha.beta.A_B" gives CN "alpha.beta" and usage "A_B".
			int idx = assetName.lastIndexOf('.');
			String assetSubjectCN = assetName.substring(0, idx);
			String assetUsage = assetName.substring(idx + 1);
			for (CertificateMapEntry cme : cmes) {

				// Colons in the live CN become dots and spaces in the usage become underscores
				// before comparing; the first match wins.
				String subjectCN = CertificateUtil.getSubjectCN(cme.getCertificate()).replace(':', '.');
				String usage = CertificateMapEntry.getUsageString(cme.getUsage()).replace(" ", "_");
				if (assetSubjectCN.equals(subjectCN) && assetUsage.equals(usage)) {
					entry = cme;
					break;
				}
			}

		}
		return entry;
	}

	private void importCertificate(ComponentConfig component, User user, byte[] cerBytes, String usageStr, List<AcdlReportMessage> messages) throws DeployerException {

		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();

		// a configured certificate path takes precedence over the packaged certificate bytes
		String certificatePath = component.getProperty(getCertificatePathProp()).getValue();
		if (!Strings.isEmpty(certificatePath)) {
			IDataUtil.put(inputCursor, "certificatePath", certificatePath);
		} else {
			IDataUtil.put(inputCursor, "certificateBytes", cerBytes);
		}
		// The packaged usage is a numeric code that is turned into the service's usage text; a
		// non-numeric value throws and fails this component.
		usageStr = CertificateMapEntry.getUsageString(Integer.parseInt(usageStr));
		IDataUtil.put(inputCursor, "certificateUser", user.getName());
		IDataUtil.put(inputCursor, "certificateUsage", usageStr);
		// Requests the isValid flag and message that are checked just below.
		IDataUtil.put(inputCursor, "returnValidationResult", true);

		IData out = executeService(getServiceInterfaceName(), "importCertificate", input, component, messages);
		boolean succeeded = IDataUtil.getBoolean(out.getCursor(), "isValid");
		// The service's message becomes the failure reported by deploy for this component.
		if (!succeeded) {
			String errMsg = IDataUtil.getString(out.getCursor(), "message");
			throw new DeployerException(errMsg);
		}

		inputCursor.destroy();
	}

	private ComponentConfig createComponentConfigForClientCert(String ccName, User user) {
		// The caller must pass a non-null user; extract rejects mappings without one before
		// getting here.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("ClientCert", ccName), getAssetImplementationType());
		//add reference to user
		UsersDeployerImpl.addUserReference(componentCfg, user.getName());
		return componentCfg;
	}

	private IData getClientCertFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm)
			throws DeployerException, IOException {

		// The file name is derived from the component name, which is the same key extract used
		// when writing the data.
		String fileNm = fileHandler.getDataFileName(component.getName());
		return fileHandler.getFileAsIData(dirNm, fileNm);
	}

	@Override
	public String getAssetImplementationType() {
		// This type string selects which components deploy handles.
		return "isclientcerts";
	}

	@Override
	protected String getOutputFolderName() {
		return "clientcertificates";
	}



	private void addSubstitutableParameter(ComponentConfig componentConfig) {
		// An empty default means the packaged certificate bytes are used unless a path is
		// substituted at deploy time.
		PropertyConfig ccLocationProperty = new PropertyConfig(getCertificatePathProp(), "", getDisplayName(getCertificatePathProp()));
		componentConfig.addProperty(ccLocationProperty);
	}

	private String getCertificatePathProp() {

		return "certificatePath";
	}

}
