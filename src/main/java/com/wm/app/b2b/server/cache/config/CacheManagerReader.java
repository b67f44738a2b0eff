/*
 * Parses one ehcache configuration file as a Callable task and reports failures without throwing.
 * On any exception it logs a journal error and an audit message. It then returns false for
 * ZallaDor-IS-Services.xml, or for ZallaDor-IS-Core.xml when the system property
 * watt.server.cluster.aware is true. Every other case returns true.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.util.concurrent.Callable;

public class CacheManagerReader implements Callable<Boolean> {

    private static int ERR_PARSING_CFG = 1;
    private static int ERR_PARSING_CFG_MSG = 62;

    private File ehcacheFile;

    public CacheManagerReader(File file)
    {
    	ehcacheFile = file;
    }
    
	@Override
    public Boolean call() {

		try 
		{		
			CacheManagerConfig.readConfiguration(ehcacheFile);
		} 
		catch (Exception ex)
		{
			JournalLogger.logError(ERR_PARSING_CFG, 17,
					ehcacheFile.getName(), Server.getErrorText(ex));
			
   			MessageFormatter formatter = new EhcacheMessageFormatter(CacheManagerConfig.bundle);
			
			String msg = formatter.format(17, ERR_PARSING_CFG_MSG, new Object[] { ehcacheFile.getAbsolutePath(), ex.getLocalizedMessage() });
			AuditLogManager.errorLog(msg, ex);
			if (ehcacheFile.getName().equals("ZallaDor-IS-Core.xml") && (Boolean.getBoolean("watt.server.cluster.aware"))) {
				return false;
			}
			if (ehcacheFile.getName().equals("ZallaDor-IS-Services.xml")) {
				return false;
			}
		}
		
		return true;
    }

}
