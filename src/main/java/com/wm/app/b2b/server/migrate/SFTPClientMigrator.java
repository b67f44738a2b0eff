/*
 * Copies SFTP client settings from a source server's sftp config folder into the destination
 * server's, reshaping aliases along the way. migrate loads the source user and server alias arrays
 * and hands the source server.cnf properties to SFTPClientSelfMigrator. It then moves the key
 * exchange and proxy settings from each user alias onto the server alias it names and gives
 * untouched server aliases defaults. Finally it copies the temp and identities folders and merges
 * both alias arrays into the destination files, where destination entries with the same alias name
 * win. Success and failure are each reported as a MigrationEvent.
 */
package com.wm.app.b2b.server.migrate;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.app.b2b.server.sftp.client.SFTPClientCommonConfig;
import com.wm.app.b2b.server.sftp.client.SFTPClientException;
import com.wm.app.b2b.server.sftp.client.common.SFTPClientSelfMigrator;
import com.wm.data.IData;
import com.wm.util.IDataRegistry;
import com.wm.util.ValidationException;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
    Migrate SFTPClient configuration
*/
public class SFTPClientMigrator extends MigrationBase {
	
    /**
     * Comma-separated default written as preferredKeyExchangeAlgorithm into source server aliases
     * that no user alias updated and that hold neither that key nor proxyAlias.
     */
    private final String kex = "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1";	
	/**
	 * Holds the properties loaded from the source server.cnf; it is set again on each migrate
	 * call.
	 */
	private Properties srcWattProps;	

	public SFTPClientMigrator() {
		 super();
	}
	
    /**
     * Runs in a fixed order: both alias arrays are loaded and normalized before any edit, every
     * edit finishes before the destination files are written, and the success event is added only
     * after both writes.
     */
    public void migrate( IData input) throws Exception {
    	
    	MigrationEvent migrationEvent = null;
    	String migratorName = migratorBean.getName();
    	
    	try {
    	    MigrationUtil.recordDebugMessage( "sftpClientMigratorStart");
    		        	
        	InstallationData data = MigrationApp.getUserFeedbackProvider().getInstallationData();
        	String srcDir = data.getSrcDir();

        	File srcConfigDir = getConfigDir( srcDir);
        	File srcSftpDir = new File( srcConfigDir, "sftp");
        	MigrationUtil.recordDebugMessage( "sftpClientMigratorSrcSftpDir", srcSftpDir.getAbsolutePath());
        	// A source without an sftp folder returns before any event is added.
        	if ( !srcSftpDir.exists()) {
        		// no sftp configuration
        		return;
        	}

        	File srcUserAliasCnf = new File( srcSftpDir, "sftpUserAliases.cnf");
        	MigrationUtil.recordDebugMessage( "sftpClientMigratorUserAliasesCnf", srcUserAliasCnf.getAbsolutePath());	    	
        	IData[] sftpUserAliases = null;
        	if ( srcUserAliasCnf.exists()) {
        		MigrationUtil.recordDebugMessage( "sftpClientMigratorUserAliasesCnfExists");	    		    	        		
        		IDataRegistry registry = new IDataRegistry( srcUserAliasCnf, new IDataXMLCoder());
        		sftpUserAliases = (IData[]) registry.get( "SFTPUserAliases");
        	}
        	
        	// A missing file or a missing key gives an empty array, so the loops and length checks
        	// below need no null checks.
        	if ( sftpUserAliases == null) {
        	   sftpUserAliases = new IData[0];
        	}	        	

        	File srcServerAliasCnf = new File( srcSftpDir, "sftpServerAliases.cnf");
    		MigrationUtil.recordDebugMessage( "sftpClientMigratorServerAliasesCnf", srcServerAliasCnf.getAbsolutePath());	    	    		
        	IData[] sftpServerAliases = null;
        	if ( srcServerAliasCnf.exists()) {
        	    MigrationUtil.recordDebugMessage( "sftpClientMigratorServerAliasesCnfExists");	    		    	        		        		
        		IDataRegistry registry = new IDataRegistry( srcServerAliasCnf, new IDataXMLCoder());
        		sftpServerAliases = (IData[]) registry.get( "SFTPServerAliases");
        	}	        	
        	
        	if ( sftpServerAliases == null) {
        	   sftpServerAliases = new IData[0];
        	}	        	
        	
        	File srcWattCnf = new File( srcConfigDir, "server.cnf");
        	Properties props = MigrationUtil.loadWattProperties( srcWattCnf);

    		srcWattProps = props;
        	
    		// The source server.cnf properties are handed to SFTPClientSelfMigrator before
    		// SFTPClientCommonConfig loads its defaults and before any alias is passed to
    		// migrateJschWattProperties.
    		SFTPClientSelfMigrator.setServerConfiguration( props);    		
    		SFTPClientCommonConfig.loadDefaultConfiguration();

        	// Holds the alias names already processed. Because of it, each server alias is updated
        	// and passed to migrateJschWattProperties only once, by the first user alias that
        	// names it, and the second loop skips those aliases.
        	Set<String> migratedServerAliases = new HashSet<String>();
        	
        	for( IData userAlias : sftpUserAliases) {

        	    IDataMap userAliasMap = new IDataMap( userAlias);
        		String serverAliasName = userAliasMap.getAsString( "sftpServerAlias");
        		if ( !migratedServerAliases.contains( serverAliasName)) {
        		    // A name that matches no server alias is not recorded, so each later user
        		    // alias naming it looks it up again and also finds nothing; the user alias is
        		    // still cleaned below.
        		    IData serverAlias = getServerAlias( serverAliasName, sftpServerAliases);
        			if ( serverAlias != null) {
        			    updateServerAlias( userAlias, serverAlias);        			        
        		        SFTPClientSelfMigrator.migrateJschWattProperties( new IDataMap( serverAlias));        			       
        			    migratedServerAliases.add( serverAliasName);
        			}
        		}
        		
        		// update user alias
            	updateUserAlias( userAlias);        		        	        	        				
        	}
        	    	
        	// update srcServerAlias
        	for( IData sftpServerAlias : sftpServerAliases) {
        		
        	    // Handles server aliases that no user alias touched. Because the name is recorded
        	    // once handled, a later record with the same alias name is skipped.
        	    IDataMap sftpServerAliasMap = new IDataMap( sftpServerAlias);    				
        		String alias = sftpServerAliasMap.getAsString( "alias");
        		if ( !migratedServerAliases.contains( alias)) {
        			// Defaults are filled in only when both keys are absent; an alias holding
        			// either one keeps its entries as they are.
        			if( !sftpServerAliasMap.containsKey( "preferredKeyExchangeAlgorithm") && !sftpServerAliasMap.containsKey( "proxyAlias")) {
        				sftpServerAliasMap.put( "preferredKeyExchangeAlgorithm",kex );
            			sftpServerAliasMap.put( "proxyAlias", null );            			            			        				
        			}
        			
        			SFTPClientSelfMigrator.migrateJschWattProperties( sftpServerAliasMap);        			  
        			migratedServerAliases.add( alias);
        		    MigrationUtil.recordDebugMessage( "sftpClientMigratorServerAliasUpdated", alias);
        		}
        	}        	        	
        	        	
        	// merge alias properties with destination
        	String destDir = data.getDestDir();        	        	        
        	File destConfigDir = getConfigDir( destDir);
        	File destSftpDir = new File( destConfigDir, "sftp");
        	// Folders are copied before the alias files are written. Each merge is skipped when
        	// its source array is empty, which leaves the destination file as it was.
        	migrateTempAndIdentitiesDir( srcSftpDir, destSftpDir);
        	if ( sftpServerAliases.length > 0) {
        	   migrateSftpServerAliases( destSftpDir, sftpServerAliases);
        	}        	        	        	        	        	        	
        	
        	if ( sftpUserAliases.length > 0) {
        	   migrateSftpUserAliases( destSftpDir, sftpUserAliases);
        	}
        	
        	MigrationUtil.recordDebugMessage( "sftpClientMigratorEnd");
        	
        	migrationEvent = new MigrationEvent(migratorName, "sftpclient", "sftpClientMigratorEndEvent");
        	MigrationApp.addMigrationEvent( migrationEvent);
        	
    	} catch ( Throwable t) {
        	// The Throwable is not rethrown; it becomes a failed MigrationEvent and an error
        	// record before continueOnError is consulted.
        	migrationEvent = new MigrationEvent(migratorName, "sftpclient", MigrationUtil.formatMessage("sftpClientMigratorErrorEvent"),
        			                            false, t.getLocalizedMessage(), t);
        	MigrationApp.addMigrationEvent( migrationEvent);
        	MigrationUtil.recordError( "sftpClientMigratorError", null, t);
        	boolean cont = MigrationUtil.continueOnError( t.getLocalizedMessage());
        	if ( !cont) {
        	   return;
        	}
    	}
    }

    /**
     * Copies the source temp and identities folders with MigrationUtil.backup. For a missing temp
     * folder only the destination sftp folder is created; for a missing identities folder the
     * destination identities folder is created, and mkdirs also creates sftp above it.
     */
    private void migrateTempAndIdentitiesDir(File srcSftpDir, File destSftpDir) throws  IOException {
    	File srcTempDir = new File( srcSftpDir, "temp");
    	File destTempDir = new File( destSftpDir, "temp");
    	if ( srcTempDir.exists()) {
			MigrationUtil.backup ( srcTempDir, destTempDir);
		}
    	else {       			
    	   destSftpDir.mkdirs();
    	}			
    	
    	File srcIdentitiesDir = new File( srcSftpDir, "identities");
    	File destIdentitiesDir = new File( destSftpDir, "identities");
    	if ( srcIdentitiesDir.exists()) {
			MigrationUtil.backup ( srcIdentitiesDir, destIdentitiesDir);
		}
    	else {       			
    	   destIdentitiesDir.mkdirs();
    	}			    	    	
    }		
    
    /**
     * Merges source server aliases into the destination file. Source entries whose alias name
     * matches a destination entry are dropped, destination entries are appended after the
     * remaining source ones, and the result is stored under SFTPServerAliases. For example, source
     * [A, B] and destination [B, C] are written as [A, B from destination, C]. With no destination
     * entries the source array is written unchanged.
     */
    private void migrateSftpServerAliases(File destSftpDir, IData[] srcSftpServerAliases) throws SFTPClientException, ValidationException, IOException {
    	
		IData[] destSftpServerAliases = null;
		File destServerAliasCnf = new File( destSftpDir, "sftpServerAliases.cnf");
    	if ( destServerAliasCnf.exists()) {
    		IDataRegistry registry = new IDataRegistry( destServerAliasCnf, new IDataXMLCoder());
    		destSftpServerAliases = (IData[]) registry.get( "SFTPServerAliases");
    		MigrationUtil.recordDebugMessage( "sftpClientMigratorServerAliasesAlreadyPresent", destSftpServerAliases != null ? destSftpServerAliases.length : 0);
    	}
    	
    	if ( destSftpServerAliases == null) {
    		destSftpServerAliases = new IData[0];
    	}
    	
   		// if a srcSftpServerAlias is already present in destination, then do not migrate the source
       	if ( destSftpServerAliases.length > 0) {
       		
       		List<IData> srcSftpServerAliasesList = new ArrayList<IData>( Arrays.asList( srcSftpServerAliases));
       		for( IData destSftpAlias : destSftpServerAliases) {
       			
       			IDataMap destSftpAliasMap = new IDataMap( destSftpAlias);
       			String destAlias = (String) destSftpAliasMap.getAsString( "alias");
       			
       			// The inner scan removes every source entry carrying the destination name, so all
       			// duplicates in the source are dropped.
       			if ( srcSftpServerAliasesList.size() > 0 ) {
       				
           			Iterator<IData> itr = srcSftpServerAliasesList.iterator();
      				while( itr.hasNext()) {
      					
          				IData srcSftpServerAlias = itr.next();
          				IDataMap srcSftpAliasMap = new IDataMap( srcSftpServerAlias);
          				String srcAlias = (String) srcSftpAliasMap.getAsString( "alias");
          				if ( srcAlias.equals( destAlias)) {
          					itr.remove();
          					MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasAlreadyPresent", srcAlias);
          				}          					          					
      		 	    }
       			}
      		 }
       		
       		srcSftpServerAliasesList.addAll( new ArrayList(Arrays.asList( destSftpServerAliases)));
       		srcSftpServerAliases =  srcSftpServerAliasesList.toArray(new IData[0]);
       	}
       	
       	// overwrite destCnf with updated srcSftpServerAliases
   		IDataRegistry registry = new IDataRegistry( destServerAliasCnf, new IDataXMLCoder());
   		// A new registry is built on the destination path whether or not the file existed; put
   		// stores the merged array under SFTPServerAliases and writeToFile writes the registry to
   		// that path.
   		registry.put( "SFTPServerAliases",  srcSftpServerAliases);
   		registry.writeToFile();		    			
    }
    
    /**
     * Applies the same merge as migrateSftpServerAliases to user aliases under SFTPUserAliases,
     * with destination entries winning on equal alias names.
     */
    private void migrateSftpUserAliases(File destSftpDir, IData[] sftpUserAliases) { 
    	
		IData[] destSftpUserAliases = null;
		File destUserAliasCnf = new File( destSftpDir, "sftpUserAliases.cnf");
    	if ( destUserAliasCnf.exists()) {
    		IDataRegistry registry = new IDataRegistry( destUserAliasCnf, new IDataXMLCoder());
    		destSftpUserAliases = (IData[]) registry.get( "SFTPUserAliases");
    		MigrationUtil.recordDebugMessage( "sftpClientMigratorUserAliasesAlreadyPresent", destSftpUserAliases != null ? destSftpUserAliases.length : 0);
    	}
    	
    	if ( destSftpUserAliases == null) {
    		destSftpUserAliases = new IData[0];
    	}
    	
   		// if a srcSftpUserAlias is already present in destination, then do not migrate the source
       	if ( destSftpUserAliases.length > 0) {
       		
       		List<IData> srcSftpUserAliasesList = new ArrayList<IData>( Arrays.asList( sftpUserAliases));
       		for( IData destSftpAlias : destSftpUserAliases) {
       			
       			IDataMap destSftpAliasMap = new IDataMap( destSftpAlias);
       			String destAlias = (String) destSftpAliasMap.getAsString( "alias");
       			
       			if ( srcSftpUserAliasesList.size() > 0 ) {
       				
           			Iterator<IData> itr = srcSftpUserAliasesList.iterator();
      				while( itr.hasNext()) {
      					
          				IData srcSftpServerAlias = itr.next();
          				IDataMap srcSftpAliasMap = new IDataMap( srcSftpServerAlias);
          				String srcAlias = (String) srcSftpAliasMap.getAsString( "alias");
          				if ( srcAlias.equals( destAlias)) {
          					itr.remove();
          					MigrationUtil.recordDebugMessage("sftpClientMigratorUserAliasAlreadyPresent", srcAlias);
          				}          					          					
      		 	    }
       			}
      		 }
       		
       		srcSftpUserAliasesList.addAll( new ArrayList(Arrays.asList( destSftpUserAliases)));
       		sftpUserAliases =  srcSftpUserAliasesList.toArray(new IData[0]);
       	}
       	
       	// overwrite destCnf with updated sftpUserAliases
   		IDataRegistry registry = new IDataRegistry( destUserAliasCnf, new IDataXMLCoder());
   		registry.put( "SFTPUserAliases",  sftpUserAliases);
   		registry.writeToFile();		    			
    }        
        
    private File getConfigDir(String svrDir) {
    	return DirectoryProvider.getConfigDir( new File(svrDir));
    }
    
    /**
     * Called for every user alias after migrate may have copied its key exchange and proxy values
     * to its server alias; besides removing the two keys it only logs the alias name.
     */
    private void updateUserAlias(IData userAlias) {
		IDataMap userAliasMap = new IDataMap( userAlias);
		// kex and proxyAlias belong to the server alias, not the user alias
		userAliasMap.remove( "preferredKeyExchangeAlgorithm");
		userAliasMap.remove( "proxyAlias");
		String alias = (String) userAliasMap.getAsString( "alias");
		MigrationUtil.recordDebugMessage( "sftpClientMigratorUserAliasUpdated", alias);    		
    }
    
    /**
     * Copies the user alias's preferredKeyExchangeAlgorithm and proxyAlias onto the server alias,
     * overwriting both. The server alias is left alone only when it holds both keys and the user
     * alias holds neither. If the user alias holds just one key, the other is still written with
     * whatever getAsString returns for the absent key.
     */
    private void updateServerAlias(IData userAlias, IData serverAlias) {

    	IDataMap userAliasMap = new IDataMap( userAlias);
    	IDataMap serverAliasMap = new IDataMap( serverAlias);
    	
		if( serverAliasMap.containsKey( "preferredKeyExchangeAlgorithm") && !userAliasMap.containsKey( "preferredKeyExchangeAlgorithm" ) &&
				serverAliasMap.containsKey( "proxyAlias") && !userAliasMap.containsKey( "proxyAlias") ) {
			
			return;
		}

		String preferredKeyExchangeAlgorithm = (String)  userAliasMap.getAsString( "preferredKeyExchangeAlgorithm");
		String proxyAlias = (String)  userAliasMap.getAsString( "proxyAlias");
				
		serverAliasMap.put( "preferredKeyExchangeAlgorithm",preferredKeyExchangeAlgorithm );
		serverAliasMap.put( "proxyAlias", proxyAlias );
		String alias = (String) serverAliasMap.getAsString( "alias");
    	MigrationUtil.recordDebugMessage( "sftpClientMigratorServerAliasUpdated", alias);
		
    }
    
    /**
     * Linear search that returns the first server alias whose alias name equals the given name, or
     * null when none matches.
     */
    private IData getServerAlias(String serverAliasName, IData[] sftpServerAliases) {
    	
    	for( IData serverAlias : sftpServerAliases) {
    		
    		IDataMap serverAliasMap = new IDataMap( serverAlias);
    		String alias = (String) serverAliasMap.getAsString( "alias");
    		if ( alias.equals( serverAliasName)) {
    			return serverAlias;
    		}
    	}
    	
    	return null;
    }
    
}
