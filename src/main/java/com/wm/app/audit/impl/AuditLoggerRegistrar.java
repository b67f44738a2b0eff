package com.wm.app.audit.impl;

import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.audit.AuditException;

import java.util.HashMap;

/**
 * This static class is for managing the various audit record types and the
 * loggers registered for them.
 */
public class AuditLoggerRegistrar
{
    /**
     * Two maps kept in step: record type to logger name, and logger name to record type. They are
     * static and unsynchronized, so concurrent registration needs outside locking.
     */
    private static HashMap<String, String> _loggers = new HashMap<String, String>();  // WmAuditRecordType (String) --> Logger Name (String)
    private static HashMap<String, IWmAuditRecordType> _recTypes = new HashMap<String, IWmAuditRecordType>(); // Logger Name (String) --> AuditRecordType (WmAuditRecordType)
    
    
    private AuditLoggerRegistrar() {}
    
    /**
     * Registers an AuditLogger with ISAudit's internal AuditLogger Registrar.
     *  
     * @param recordType Fully qualified name of a class implementing
     *            IWmAuditRecordType.
     * @param cfg Configuration for the Registrar to use while configuring the
     *            AuditLogger component for this recordType
     * @throws AuditException
     */
    public static void registerLogger(String recordType, AuditLoggerDefaultConfig cfg) throws AuditException
    {
        try {
            // Needs a public no-argument constructor; every reflection or cast failure is wrapped
            // in AuditException.
            IWmAuditRecordType rt = (IWmAuditRecordType) Class.forName(recordType).getConstructor().newInstance();
            registerLogger(rt, cfg);
        }
        catch(Exception e) {
            throw new AuditException(e);
        }
    }
    

    /**
     * Registers an AuditLogger with ISAudit's internal AuditLogger Registrar.
     *  
     * @param recordType Object of type IWmAuditRecordType or any class implementing
     *            this interface.
     * @param cfg Configuration for the Registrar to use while configuring the
     *            AuditLogger component for this recordType
     * @throws AuditException
     */
    public static void registerLogger(IWmAuditRecordType recordType, AuditLoggerDefaultConfig cfg) throws AuditException
    {
        if (cfg == null) {
            throw new AuditException("Cannot register logger.  Configuration is null.");
        }

        String loggerName = cfg.getLoggerName();
        if (loggerName == null) {
            throw new AuditException("Cannot register logger.  Logger name is null.");
        }

        if (cfg.getQueueName() == null) {
            throw new AuditException("Cannot register logger.  Queue name is null.");
        }
        
        // An existing logger configuration is kept, and cfg is then only used for its name.
        if (!AuditConfigUtil.loggerExists(loggerName)) {
            AuditConfigUtil.addLogger(cfg);
        }

        // Registering again replaces earlier entries. If a logger is given a new record type, the
        // old type's entry in _loggers stays behind.
        _loggers.put(recordType.getTypeName(), cfg.getLoggerName());
        try {
            _recTypes.put(cfg.getLoggerName(), recordType);
        }
        catch(Exception e) {
            throw new AuditException(e);
        }
    }

    
    /**
     * Unregisters an AuditLogger from ISAudit's internal AuditLogger Registrar
     * 
     * @param loggerName Name of the AuditLogger to unregister
     */
    public static void unregisterLogger(String loggerName)
    {
        // The logger name is the key, so a record type maps back to its logger only while that
        // logger still holds it.
        IWmAuditRecordType recType = _recTypes.remove(loggerName);
        if (recType != null) {
            String typeName = recType.getTypeName();
            _loggers.remove(typeName, loggerName);
        }
    }

    
    /**
     * Gets the AuditLogger name for the specified recordType.
     * 
     * @param recordType The recordType which should be saved by the logger returned.
     * @return The name of the AuditLogger configured to persist data for the
     *         specified recordType.
     */
    public static String getLoggerName(String recordType)
    {
        return _loggers.get(recordType);
    }
    
        
    /**
     * Gets the AuditRecordType registered for the specified logger.
     * 
     * @param loggerName The name of the AuditLogger.
     * @return The AuditRecordType which should be saved by the specified logger.
     */
    public static IWmAuditRecordType getRecordType(String loggerName)
    {
        return _recTypes.get(loggerName);
    }

}
