package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.DefaultMigratorAppDataProvider;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.MigratorAppDataProviderImpl;
import com.wm.app.b2b.server.migrate.MigratorBean;
import com.wm.app.b2b.server.migrate.UserFeedbackProvider;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a migration from the command line: gathers the source and destination installations and
 * the options of every migration step (by prompting, or in a silent migration from an answers
 * file written by an earlier run), then runs the steps listed in migrators.cnf.
 *
 * Options: -srcDir, -destDir, -srcVersion, -silent, -importFile FILE (answers of a silent run),
 * -exportFile FILE (save the answers given), -continueOnError, -debug, and those the steps read
 * (-instanceName, -newInstanceName, -oldHostName, -newHostName, -skipPlatformCompatCheck).
 */
public abstract class CmdLineToolMigrationDriver implements UserFeedbackProvider {

	/** Read by name (reflection) from the migrators, keep the name. */
	private CmdLineProcessor cmdLineProcessor;

	protected boolean isSilentMigrate;
	protected DefaultMigratorAppDataProvider productDataProvider;

	private InstallationData installationData;
	private BufferedReader reader;
	private boolean debug;
	private String gatheredDestDir;
	private final Map<MigratorBean, CmdAbstractMigratorClient> clients =
			new LinkedHashMap<MigratorBean, CmdAbstractMigratorClient>();

	public CmdLineToolMigrationDriver(String[] args) throws MigrationException {
		cmdLineProcessor = new CmdLineProcessor(args);
		isSilentMigrate = cmdLineProcessor.hasOption("-silent");
		debug = cmdLineProcessor.hasOption("-debug");
	}

	protected CmdLineToolMigrationDriver(String srcDir, String srcVersion, String destDir,
			String destVersion, boolean overInstall) throws MigrationException {
		this(new String[0]);
		isSilentMigrate = true;
		installationData = new InstallationData(srcDir, srcVersion, destDir, destVersion, overInstall);
	}

	/** Makes this driver the front end of the migration. */
	public void init() throws MigrationException {
		if (productDataProvider == null) {
			productDataProvider = new MigratorAppDataProviderImpl();
		}
		// the clients name the product in their prompts (watt.migrate.product.name, else the default name)
		System.setProperty("watt.migrate.product.name", productDataProvider.getAppName());
		MigrationApp.setUserFeedbackProvider(this);
		if (isSilentMigrate && installationData == null && !cmdLineProcessor.hasOption("-importFile")) {
			throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoImportFile"));
		}
	}

	public CmdLineProcessor getCmdLineProcessor() {
		return cmdLineProcessor;
	}

	// ---- UserFeedbackProvider

	public InstallationData getInstallationData() {
		return installationData;
	}

	public void displayMessage(String message) {
		System.out.println(message);
	}

	public void displayError(String message, Throwable cause) {
		System.err.println(message);
		if (cause != null && debug) {
			cause.printStackTrace();
		}
	}

	public void logDebugMessage(String message) {
		if (debug) {
			System.out.println(message);
		}
	}

	public synchronized BufferedReader getReader() {
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		}
		return reader;
	}

	/** A silent migration goes on only with -continueOnError; otherwise the user is asked. */
	public boolean continueOnError(String errorMessage) {
		if (isSilentMigrate) {
			return cmdLineProcessor.hasOption("-continueOnError");
		}
		try {
			return MigrationUtil.promptForYesOrNo(
					MigrationUtil.formatMessage("cmdMigrationDriverContinueOnError", errorMessage), false);
		} catch (IOException e) {
			return false;
		}
	}

	// ---- gathering

	protected String promptForSrcDir() throws IOException {
		return MigrationUtil.promptForMessage(MigrationUtil.formatMessage("cmdMigrationDriverPromptInputSrcDir"));
	}

	protected String getProductSrcDir(File installDir) {
		return installDir.getAbsolutePath();
	}

	/**
	 * The source directory: the system property watt.migrate.srcDir, the -srcDir option or (not in
	 * a silent migration) the user's answer. An installation root is turned into the product's
	 * folder in it.
	 */
	public String gatherSrcDir() throws MigrationException, IOException {
		String srcDir = System.getProperty("watt.migrate.srcDir");
		if (srcDir == null || srcDir.trim().length() == 0) {
			srcDir = cmdLineProcessor.getArgsKeyValue().get("-srcDir");
		}
		while (srcDir == null || srcDir.trim().length() == 0) {
			if (isSilentMigrate) {
				throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoSrcDir"));
			}
			srcDir = promptForSrcDir();
			if (srcDir == null) {
				throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoSrcDir"));
			}
		}
		srcDir = srcDir.trim();
		if (!productDataProvider.isValidProductSrcDir(srcDir)) {
			String productDir = getProductSrcDir(new File(srcDir));
			if (productDataProvider.isValidProductSrcDir(productDir)) {
				srcDir = productDir;
			} else if (!new File(srcDir).isDirectory()) {
				throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcDirMsg", srcDir));
			}
		}
		return srcDir;
	}

	/** The version of the source: read from the installation, else the -srcVersion option. */
	public String gatherSrcVersion(String srcDir) throws MigrationException {
		String version = productDataProvider.getVersion(srcDir);
		if (version == null) {
			version = cmdLineProcessor.getArgsKeyValue().get("-srcVersion");
		}
		if (version == null) {
			throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoSrcVersion", srcDir));
		}
		return version;
	}

	/**
	 * The destination: the system property watt.migrate.destDir, the -destDir option, else the
	 * server directory this tool belongs to (watt.server.dir, else the working directory).
	 */
	public String gatherDestDir() {
		String destDir = System.getProperty("watt.migrate.destDir");
		if (destDir == null || destDir.trim().length() == 0) {
			destDir = cmdLineProcessor.getArgsKeyValue().get("-destDir");
		}
		if (destDir == null || destDir.trim().length() == 0) {
			destDir = System.getProperty("watt.server.dir", new File("").getAbsolutePath());
		}
		gatheredDestDir = destDir.trim();
		return gatheredDestDir;
	}

	/** The version of the destination installation, or null when it cannot be read. */
	public String gatherDestVersion() {
		return productDataProvider.getVersion(gatheredDestDir == null ? gatherDestDir() : gatheredDestDir);
	}

	/** Checks the destination directory; it must exist. */
	public String gatherDestDir(String destDir) throws MigrationException {
		File f = new File(destDir);
		if (!f.isDirectory()) {
			throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidDestDirMsg", destDir));
		}
		gatheredDestDir = f.getAbsolutePath();
		return gatheredDestDir;
	}

	/**
	 * The tool installs no operating system service itself; when -installService is given the
	 * user is told to use the installation's own service scripts.
	 */
	public void installAsService() {
		if (cmdLineProcessor.hasOption("-installService")) {
			MigrationUtil.recordMessage("cmdMigrationDriverInstallServiceManually");
		}
	}

	// ---- running

	private List<MigratorBean> readMigrators() throws MigrationException {
		List<MigratorBean> beans = new ArrayList<MigratorBean>();
		InputStream in = productDataProvider.getMigratorsConfig();
		if (in == null) {
			throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoMigrators"));
		}
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] parts = line.split("\\s+");
					if (parts.length < 2) {
						continue;
					}
					beans.add(new MigratorBean(parts[0], parts[1], parts.length > 2 ? parts[2] : null));
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			throw new MigrationException(e);
		}
		return beans;
	}

	private static Object newInstance(String className) throws MigrationException {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverCannotCreate", className), e);
		}
	}

	/**
	 * Gathers the options of every step, then runs the steps in the order of migrators.cnf. A step
	 * whose client reports it unselected is skipped. A failing step is recorded as an unsuccessful
	 * event; the migration goes on when continueOnError says so.
	 */
	public void processMigration(String srcDir, String destDir, String srcVersion, String destVersion,
			boolean overInstall) throws MigrationException, IOException {
		installationData = new InstallationData(srcDir, srcVersion, destDir, destVersion, overInstall);
		MigrationApp.setUserFeedbackProvider(this);
		MigrationApp.setMigrating(false);
		// the destination gets the listing of the configuration files that the tool ships
		File listing = new File(DirectoryProvider.getMigrateDir(new File(destDir)), "configs.cnf");
		if (!listing.exists()) {
			listing.getParentFile().mkdirs();
			try (InputStream shipped = getClass().getResourceAsStream("/com/wm/app/b2b/server/migrate/configs.cnf")) {
				java.nio.file.Files.copy(shipped, listing.toPath());
			}
		}

		List<MigratorBean> beans = readMigrators();
		IData answers = null;
		if (isSilentMigrate && cmdLineProcessor.hasOption("-importFile")) {
			answers = new IDataXMLCoder().readFromFile(new File(cmdLineProcessor.getArgsKeyValue().get("-importFile")));
		}
		for (MigratorBean bean : beans) {
			if (bean.getClientClassName() == null) {
				continue;
			}
			CmdAbstractMigratorClient client = (CmdAbstractMigratorClient) newInstance(bean.getClientClassName());
			if (answers != null) {
				IDataCursor c = answers.getCursor();
				IData saved = IDataUtil.getIData(c, bean.getName());
				c.destroy();
				if (saved != null) {
					client.setIData(saved);
				}
			} else {
				client.gatherData();
			}
			client.confirmData();
			clients.put(bean, client);
		}

		String exportFile = cmdLineProcessor.getArgsKeyValue().get("-exportFile");
		if (exportFile != null) {
			IData export = IDataFactory.create();
			IDataCursor c = export.getCursor();
			for (Map.Entry<MigratorBean, CmdAbstractMigratorClient> e : clients.entrySet()) {
				c.insertAfter(e.getKey().getName(), e.getValue().getIData());
			}
			c.destroy();
			new IDataXMLCoder().writeToFile(new File(exportFile), export);
			MigrationUtil.recordMessage("cmdMigrationDriverAnswersSaved", exportFile);
		}

		if (!isSilentMigrate
				&& !MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdMigrationDriverConfirmMigration"))) {
			return;
		}

		MigrationApp.setMigrating(true);
		try {
			for (MigratorBean bean : beans) {
				CmdAbstractMigratorClient client = clients.get(bean);
				if (client != null && !client.isSelected()) {
					continue;
				}
				IData input = client != null ? client.getIData() : IDataFactory.create();
				MigrationUtil.recordMessage("cmdMigrationDriverStartingMigrator", bean.getName());
				try {
					MigrationBase migrator = (MigrationBase) newInstance(bean.getClassName());
					migrator.setMigratorBean(bean);
					migrator.migrate(input);
				} catch (Throwable t) {
					MigrationApp.addMigrationEvent(new MigrationEvent(bean.getName(), bean.getName(),
							MigrationUtil.formatMessage("cmdMigrationDriverMigratorFailed", bean.getName()),
							false, t.getLocalizedMessage(), t));
					MigrationUtil.recordError("cmdMigrationDriverMigratorFailed", bean.getName(), t);
					if (!continueOnError(t.getLocalizedMessage())) {
						break;
					}
				}
			}
		} finally {
			MigrationApp.setMigrating(false);
		}
		MigrationUtil.recordMessage("cmdMigrationDriverSummary",
				new Object[] { MigrationApp.getMigrationEvents().size(), getUnsuccessfulEventCount() });
	}

	public int getUnsuccessfulEventCount() {
		return MigrationApp.getUnsuccessfulEventCount();
	}

	/** Ends the run: the driver stops being the front end. */
	public void cleanup() {
		MigrationApp.setMigrating(false);
		if (MigrationApp.getUserFeedbackProvider() == this) {
			MigrationApp.setUserFeedbackProvider(null);
		}
		System.out.flush();
	}
}
