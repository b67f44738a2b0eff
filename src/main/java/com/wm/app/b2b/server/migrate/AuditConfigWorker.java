/*
 * Rewrites the file-based audit destination URIs in a migrated AuditConfig document so that log
 * locations under the source installation point into the destination. The installation paths are
 * captured from the user feedback provider when the worker is constructed. preProcess only
 * remembers the source file, and postProcess reads, edits and rewrites the destination file in
 * place. Any exception during reading, parsing, editing or writing is wrapped in a
 * MigrationException.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.audit.impl.AuditConfigParsingUtil;
import com.wm.data.IData;
import com.wm.util.io.Files;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Worker for handling AuditConfig.xml migration. Used to
 * update file-based destinations entries from source installation
 * to destination installation 
 *
 */
public class AuditConfigWorker implements IWorker {

	/**
	 * Field initializers read the installation data at construction, so the provider must already
	 * hold it when the worker is created.
	 */
	InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
	String srcDir = installationData.getSrcDir();
	String destDir = installationData.getDestDir();

	File srcFile;



	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.migrate.IWorker#preProcess(java.io.File, com.wm.data.IData)
	 */
	public void preProcess( File srcFile, IData inputs ) throws MigrationException {

		this.srcFile = srcFile;

	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.migrate.IWorker#postProcess(java.io.File)
	 */
	public void postProcess( File destFile ) throws MigrationException {

		try {

			byte[] fileBytes = Files.readFully( destFile );
			Document doc = AuditConfigParsingUtil.parseDocument( fileBytes );
			
			Node destFs = AuditConfigParsingUtil.getLogDestination( doc, 
					"AuditFSDest" );
			Node destFail  = AuditConfigParsingUtil.getLogDestination( doc,
					"FailedAuditLog" );

			String uri = null;
			String fsUri = null;
			String failUri = null;

			// auditPath keeps everything before the first occurrence of config, with forward
			// slashes, so C:\SAG\IS\instances\default\config\AuditConfig.xml gives
			// C:/SAG/IS/instances/default/. Without config, the full path is kept with its
			// original separators.
			String auditPath = destFile.getAbsolutePath();
			int idx = auditPath.indexOf( "config" );
			if(idx > -1) {
				auditPath = auditPath.substring( 0, idx );
				auditPath = auditPath.replace( '\\', '/' );	
			}

			/*
			 * the audit destinations themselves are kept; only their 
			 * uri is updated to suit the destination installation
			 */

			uri = AuditConfigParsingUtil.getLogDestinationURI( destFail );

			// The slashes are normalized so that the contains and startsWith tests compare like
			// with like against URIs that use forward slashes.
			srcDir = srcDir.replace( '\\', '/' );
			destDir = destDir.replace( '\\', '/' );

			// This branch chooses among three cases. A URI containing the source directory
			// (ignoring case) is rebased onto auditPath from its logs segment on. Otherwise, when
			// the destination shares the source prefix before IntegrationServer, the URI is
			// rebased onto destDir. Any other URI is left as is. For example,
			// file:/C:/old/IntegrationServer/logs/FailedAudit.log with srcDir
			// C:/old/IntegrationServer becomes
			// file:/C:/SAG/IS/instances/default/logs/FailedAudit.log.
			if( uri.toLowerCase().contains( srcDir.toLowerCase() )) {
				idx = uri.indexOf( "logs" );
				if(idx > -1)
					uri = uri.substring( idx );

				// Paths that do not start with a slash, such as C:/x, get file:/, while /opt/x
				// gets only file:.
				failUri = (auditPath.startsWith( "/" ) ? "file:" : "file:/") + auditPath + uri;
			}
			else if( srcDir.indexOf("IntegrationServer") > -1 && destDir.startsWith(srcDir.substring(0, srcDir.indexOf("IntegrationServer"))) ) {
				idx = uri.indexOf( "logs" );
				if(idx > -1)
					uri = uri.substring( idx );

				failUri = (destDir.startsWith( "/" ) ? "file:" : "file:/") + destDir + "/" + uri;
			}
			else {
				failUri = uri;
			}
			
			MigrationUtil.recordMessage( "CfgMigratorDebugMessage", "FailedAuditLog Uri after processing : " + failUri );

			uri = AuditConfigParsingUtil.getLogDestinationURI( destFs );

			// The same three cases apply to the file-system destination, but its URI uses the dir:
			// scheme with no slash adjustment.
			if( uri.toLowerCase().contains( srcDir.toLowerCase()  )) {
				idx = uri.indexOf( "logs" );
				if(idx > -1)
					uri = uri.substring( idx );

				fsUri = "dir:" + auditPath + uri;
			}
			else if( srcDir.indexOf("IntegrationServer") > -1 && destDir.startsWith(srcDir.substring(0, srcDir.indexOf("IntegrationServer"))) ) {
				idx = uri.indexOf( "logs" );
				if(idx > -1)
					uri = uri.substring( idx );

				fsUri = "dir:" + destDir + "/" + uri;
			}
			else {
				fsUri = uri;
			}
			MigrationUtil.recordMessage( "CfgMigratorDebugMessage", "AuditFSDest Uri after processing : " + fsUri );

			// Both URIs are written into the document only after both are computed, and the file
			// is rewritten only after serialization succeeds.
			AuditConfigParsingUtil.setLogDestinationURI( destFs, fsUri );

			AuditConfigParsingUtil.setLogDestinationURI( destFail, failUri );
			
			fileBytes = AuditConfigParsingUtil.documentToBytes( doc );

			Files.write( destFile, fileBytes );
		}
		catch(Exception e) {
			throw new MigrationException( e );
		}

	}

}
