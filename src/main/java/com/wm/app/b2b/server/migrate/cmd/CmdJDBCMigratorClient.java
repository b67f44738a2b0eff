/*
 * Collects command-line choices for JDBC migration: yes/no flags for functional aliases, drivers
 * and connection pools, plus new connection details for each pool the user declines to clone.
 * gatherData prompts and fills the fields. getIData turns them into a Values tree with "Y"/"N"
 * flags and a "poolConfigs" entry keyed by pool alias, and setIData rebuilds the same state from
 * such a tree.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.talrero.deployer.common.cipher.CipherUtil;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.JDBCMigrator;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CmdJDBCMigratorClient extends CmdAbstractMigratorClient {

	/**
	 * System property read by getIData; when it is "true" and migration is not running, pool
	 * passwords are written as empty strings instead of encrypted.
	 */
	public static String HIDE_PWD = "watt.migrate.hidePassword";
	private boolean funcAliasMigration;
	private boolean driversMigration;
	private boolean connPoolMigration;
	private String srcDir;
	/**
	 * One entry per pool that gets new connection details instead of being cloned, filled either
	 * by gatherConnPoolData or by setProperties.
	 */
	private List<DBProperty> dbProperties = new ArrayList<DBProperty>();
	
	@Override
	public void gatherData() throws MigrationException {
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		this.srcDir = installationData.getSrcDir();
		
		try {
			funcAliasMigration = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdJdbcCfgMigrationPromptMigrateFuncConfigs")); //$NON-NLS-1$
			driversMigration = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdJdbcCfgMigrationPromptMigrateDriverConfigs")); //$NON-NLS-1$
			connPoolMigration = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdJdbcCfgMigrationPromptMigratePoolConfigs")); //$NON-NLS-1$
			
			// Per-pool questions come only after pool migration is accepted; a "no" leaves
			// dbProperties empty, so getIData writes no poolConfigs.
			if(connPoolMigration) {
				gatherConnPoolData();
			}
			
		} catch (IOException e) {
			throw new MigrationException(e);
		}
	}

	@Override
	public void confirmData() {
		if(funcAliasMigration) {
			displayMessage("jdbcCfgMigrationFunctions");
		}
		
		if(driversMigration) {
			displayMessage("jdbcCfgMigrationDrivers");
		}
		
		if(connPoolMigration) {
			displayMessage("jdbcCfgMigrationPools");
		}
	}
	
	private void gatherConnPoolData() throws IOException, MigrationException {
		
		// Maps a pool alias to the text listing the functional aliases that use it; a pool with no
		// entry gets the prompt that omits that list.
		Map<String, StringBuilder> map = JDBCMigrator.getConnPoolForFunctions(srcDir);
		
		for(String connPoolAlias : JDBCMigrator.getPoolAliases(srcDir)) {

			boolean cloned=false;
			StringBuilder sb = map.get(connPoolAlias); //get functional aliases using this pool
			if(sb==null){ 
				cloned = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdJdbcCfgMigrationPromptMigratePoolConfigEmpty",new Object[]{connPoolAlias}),false); //$NON-NLS-1$
			} else {
				cloned = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdJdbcCfgMigrationPromptMigratePoolConfig",new Object[]{connPoolAlias,sb}),false); //$NON-NLS-1$
			}
			
			
			// For a pool that is not cloned, the URL is mandatory, while a null user name or a
			// null or empty password is stored as an empty string.
			if(!cloned) {
				// The property joins dbProperties only if validate returns; an empty alias or URL
				// throws MigrationException and stops gathering, while an empty user name or
				// password only records a message.
				DBProperty property=new DBProperty(connPoolAlias);
				property.setUrl(MigrationUtil.promptForMandatoryMessage(MigrationUtil.formatMessage("cmdJdbcCfgMigrationPromptMigratePoolUrl")));
				String userName = MigrationUtil.promptForMessage(MigrationUtil.formatMessage("cmdJdbcCfgMigrationPromptMigratePoolUser"));
				property.setUserName((userName==null)?"":userName);
				char []pwd = MigrationUtil.promptForPasswordMessage(MigrationUtil.formatMessage("cmdJdbcCfgMigrationPromptMigratePoolPassword"));
				if(pwd==null || pwd.length==0){
					property.setPassword("");
				} else {
					property.setPassword(pwd); //since its char[], never use toString()
				}
				
				//throw exception if mandatory values not set
				property.validate();
				
				//all good, add to list
				dbProperties.add(property);
			}
			
		}
	}

	@Override
	public boolean isSelected() {
		
		if(!funcAliasMigration && !driversMigration && !connPoolMigration) {
			return false;
		}
		
		return true;
	}

	@Override
	public IData getIData() {
		Values values = new Values();
		values.put("migrateJDBCFunctions", funcAliasMigration?"Y":"N"); //$NON-NLS-1$
		values.put("migrateJDBCDrivers", driversMigration?"Y":"N"); //$NON-NLS-1$
		values.put("migrateJDBCPools", connPoolMigration?"Y":"N"); //$NON-NLS-1$
		
		// Each pool becomes a nested Values with dbURL, userid and password, stored in poolConfigs
		// under its alias.
		if(dbProperties.size()!=0) {
			Values clonedValues = new Values();
			for(DBProperty property : dbProperties) {
				Values temp = new Values();
				temp.put("dbURL", property.getUrl());
				temp.put("userid", property.getUserName());
				// During migration the password is decrypted if CipherUtil sees it as encrypted.
				// Otherwise it is encrypted for output, unless HIDE_PWD is "true" or the password
				// is empty, which writes "". Example: HIDE_PWD unset and password "secret" writes
				// CipherUtil.encrypt("secret").
				if(MigrationApp.isMigrating()) {
					try {
						if(CipherUtil.isEncrypted(property.getPassword())) temp.put("password", CipherUtil.decrypt(property.getPassword()));
						else temp.put("password", property.getPassword());
					} catch (Exception e) {
						// should not happen
						throw new RuntimeException(e);
					}
				} else if("true".equals(System.getProperty(HIDE_PWD, "false")) || property.getPassword().isEmpty()){
					temp.put("password", "");
				} else {
					try {
						temp.put("password", CipherUtil.encrypt(property.getPassword()));
					} catch (Exception e) {
						// should not happen
						throw new RuntimeException(e);
					}
				}
				clonedValues.put(property.getAlias(), temp);
			}
			values.put("poolConfigs", clonedValues);
		}
		return values;
	}

	@Override
	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			String key = cursor.getKey();
			switch(key) {
			case "migrateJDBCFunctions":
				// Only the exact value "Y" that getIData writes gives true; any other value gives
				// false, and a missing key leaves the field unchanged.
				funcAliasMigration = "Y".equals(cursor.getValue());
				break;
			case "migrateJDBCDrivers":
				driversMigration = "Y".equals(cursor.getValue());
				break;
			case "migrateJDBCPools":
				connPoolMigration = "Y".equals(cursor.getValue());
				break;
			case "poolConfigs":
				// Passes null because the top level of poolConfigs holds alias keys, which
				// setProperties handles in its default branch.
				setProperties((IData)cursor.getValue(), null);
				break;
			}
		}
		cursor.destroy();
	}

	/**
	 * Recursive walk of a poolConfigs tree. Each alias key creates a DBProperty, adds it to
	 * dbProperties, then recurses into its record, where dbURL, userid and password set its
	 * fields. Example: {"pool1": {"dbURL": "u"}} yields alias pool1, URL u, and an empty user name
	 * and password.
	 */
	private void setProperties(IData data, DBProperty property) {
		IDataCursor cursor = data.getCursor();
		while(cursor.next()) {
			String key = cursor.getKey();
			switch(key) {
			case "dbURL":
				property.setUrl((String)cursor.getValue());
				break;
			case "userid":
				property.setUserName((String)cursor.getValue());
				break;
			case "password":
				property.setPassword((String)cursor.getValue());
				break;
			default:
				DBProperty temp = new DBProperty(key);
				dbProperties.add(temp);
				setProperties((IData)cursor.getValue(), temp);
			}
		}
		cursor.destroy();
	}

	/**
	 * Connection details for one pool alias; getters return "" in place of null, and equality and
	 * hash code depend on alias alone.
	 */
	public static class DBProperty {
		
		private String url;
		private String userName;
		private String password;
		private String alias;
		private String functionalAliases;
		
		public DBProperty(String alias) {
			this.alias=alias;
		}
		
		public String getUrl() {
			if(url==null) return "";
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getUserName() {
			if(userName==null) return "";
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getPassword() {
			if(password==null) return "";
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public void setPassword(char []password) {
			this.password = new String(password);
		}
		public String getAlias() {
			if(alias==null) return "";
			return alias;
		}
		public void setAlias(String alias) {
			this.alias = alias;
		}
		public String getFunctionalAliases() {
			if(functionalAliases==null) return "";
			return functionalAliases;
		}
		public void setFunctionalAliases(String functionalAliases) {
			this.functionalAliases = functionalAliases;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((alias == null) ? 0 : alias.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DBProperty other = (DBProperty) obj;
			if (alias == null) {
				if (other.alias != null)
					return false;
			} else if (!alias.equals(other.alias))
				return false;
			return true;
		}

		public void validate() throws MigrationException {
			if("".equals(getAlias())) {
				throw new MigrationException(MigrationUtil.formatMessage("jdbcCfgMigrationEmptyAlias"));
			}
			
			if("".equals(getUrl())) {
				throw new MigrationException(MigrationUtil.formatMessage("jdbcCfgMigrationEmptyUrl",alias));
			}
			
			if("".equals(getUserName())) {
				MigrationUtil.recordMessage("jdbcCfgMigrationEmptyUserName",alias);
			}
			
			if("".equals(getPassword())) {
				MigrationUtil.recordMessage("jdbcCfgMigrationEmptyPassword",alias);
			}
		}
	}
}
