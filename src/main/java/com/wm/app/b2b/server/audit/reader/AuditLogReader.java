/*
 * Reads back the entries written by the auditing loggers, choosing how to read by where each
 * logger's records are configured to go. create maps a known logger name to a reader paired with
 * the matching record type. The constructor resolves that logger's destination once, through the
 * auditing component's configuration, and keeps it. readAuditEntries then passes the count, order
 * and date window to a file, directory or JDBC reader, depending on that destination, and returns
 * the entries as an array, wrapping any failure in AuditException. Date strings are parsed
 * strictly in the default time zone, and the start defaults to midnight of the current day.
 */
package com.wm.app.b2b.server.audit.reader;

import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.logger.IWmAuditLogger;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditReader;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.audit.type.DocumentRecordType;
import com.wm.app.b2b.server.audit.type.ErrorRecordType;
import com.wm.app.b2b.server.audit.type.MessagingRecordType;
import com.wm.app.b2b.server.audit.type.SecurityRecordType;
import com.wm.app.b2b.server.audit.type.ServiceAssocRecordType;
import com.wm.app.b2b.server.audit.type.ServiceRecordType;
import com.wm.app.b2b.server.audit.type.SessionRecordType;
import com.wm.app.b2b.server.audit.type.TxInRecordType;
import com.wm.app.b2b.server.audit.type.TxOutRecordType;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Audit reader: read the auditing loggers
 *
 */
public class AuditLogReader implements IAuditReader {

    static final String ROOT_CONTEXT_ID = "RootContextID";
    static final String PARENT_CONTEXT_ID = "ParentContextID";
    static final String CONTEXT_ID = "ContextID";
    static final String SERVER_ID = "ServerID";
    static final String AUDIT_TIMESTAMP = "AuditTimestamp";
    public static final String TIMESTAMP = "Timestamp";

    private final String _name;
    private final IWmAuditRecordType _recordType;
    /**
     * Set once by the constructor and null when no destination could be resolved for the logger;
     * readAuditEntries then returns null instead of reading.
     */
    private IWmDestinationConfig _destConfig;

    /**
     * Get an audit log reader for any of the auditing loggers
     *
     * @param loggerName
     * @return a log reader for the specified logger, or null if the name is unknown
     * @throws AuditException
     */
    public static AuditLogReader create(String loggerName) throws AuditException  {
        // Names must match exactly, case included; each one passes the same string to the
        // constructor, so the constructor can still throw if the auditing component does not know
        // that logger.
        if ("Service Logger".equals(loggerName)) {
            return new AuditLogReader("Service Logger", new ServiceRecordType());
        } else if ("ServiceAssoc Logger".equals(loggerName)) {
            return new AuditLogReader("ServiceAssoc Logger", new ServiceAssocRecordType());
        } else if ("Session Logger".equals(loggerName)) {
            return new AuditLogReader("Session Logger", new SessionRecordType());
        } else if ("Error Logger".equals(loggerName)) {
            return new AuditLogReader("Error Logger", new ErrorRecordType());
        } else if ("Document Logger".equals(loggerName)) {
            return new AuditLogReader("Document Logger", new DocumentRecordType());
        } else if ("Security Logger".equals(loggerName)) {
            return new AuditLogReader("Security Logger", new SecurityRecordType());
        } else if ("Guaranteed Delivery Inbound Logger".equals(loggerName)) {
            return new AuditLogReader("Guaranteed Delivery Inbound Logger", new TxInRecordType());
        } else if ("Guaranteed Delivery Outbound Logger".equals(loggerName)) {
            return new AuditLogReader("Guaranteed Delivery Outbound Logger", new TxOutRecordType());
        } else if ("Messaging Logger".equals(loggerName)) {
            return new AuditLogReader("Messaging Logger", new MessagingRecordType());
        } else {
            return null;
        }
    }

    /**
     * Constructor
     *
     * @param loggerName name of the logger to be monitored
     * @param recordType record type of the the logger
     * @throws AuditException if <code>loggerName</code> is not found
     */
    public AuditLogReader(String loggerName, IWmAuditRecordType recordType) throws AuditException {
        // getDestination throws for a logger name the provider does not know, so a reader is only
        // built for a registered logger, while a null destination is accepted and kept.
        _name = loggerName;
        _recordType = recordType;

        // determine the destination for this logger
        _destConfig = getDestination(_name);
    }

    /**
     * Passes null for both date strings, so the window starts at midnight today and the readers
     * receive a null end date.
     */
    public IData[]  readAuditEntries(int numEntries, boolean reverse) throws AuditException {
        return readAuditEntries(numEntries, reverse, null, null);
    }

    public IData[] readAuditEntries(int numEntries, boolean reverse, String startDateStr, String endDateStr)
    throws AuditException
    {
        // Only a null start string falls back to today; a start string that fails to parse becomes
        // null, the same as a missing end date.
        Date startDate = startDateStr == null ? today() : toDate(startDateStr);
        Date endDate = toDate(endDateStr);

        IWmDestinationConfig dest = _destConfig;
        if (dest == null) {
            // no destination configured for this logger
            return null;
        }
        // The checks run in the order file, directory, data source, and the first one that is true
        // picks the reader.
        if (dest.isFile()) {
            AuditLogFileReader rdr = new AuditLogFileReader(_name, _recordType);
            try {
                // A file destination is read as the single file at the destination's URI path.
                List<IData> entries = rdr.readFile(dest, new File(dest.getUriPath()), numEntries, reverse, startDate, endDate);
                return entries.toArray(new IData[0]);
            } catch (Exception e) {
                // Any exception from the reader, checked or runtime, reaches the caller as an
                // AuditException.
                throw new AuditException (e);
            }
        } else if (dest.isDirectory()) {
            AuditLogFileReader rdr = new AuditLogFileReader(_name, _recordType);
            try {
                List<IData> entries = rdr.readDirectory(dest, numEntries, reverse, startDate, endDate);
                return entries.toArray(new IData[0]);
            } catch (Exception e) {
                throw new AuditException (e); 
            }
        } else if (dest.isDataSource()) {
            IJDBCConnPool pool;
            try {
                // The pool is looked up under this fixed name, whatever the destination is called.
                pool = JDBCConnectionManager.getConnPool("ISCoreAudit");
            } catch (Exception e) {
                throw new AuditException(e);
            }
            AuditLogJDBCReader rdr = new AuditLogJDBCReader(pool, _name, _recordType);
            try {
                List<IData> entries = rdr.read(numEntries, reverse, startDate, endDate);
                return entries.toArray(new IData[0]);
            } catch (Exception e) {
                throw new AuditException (e);
            }
        }
        // A destination that is none of the three kinds also yields null.
        return null;
    }
    
    /**
     * Transform string date into a Date object
     *
     * @param dateStr as "2001-01-01 00:00:00"
     * @return Date
     */
    public Date toDate(String dateStr) {
        if (dateStr == null) return null;
        // A new formatter on each call keeps concurrent callers from sharing SimpleDateFormat's
        // mutable parsing state.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sd.setTimeZone(TimeZone.getDefault());
        // With lenient parsing off, out-of-range fields such as month 13 or hour 25 raise
        // ParseException, so the method returns null instead of rolling the values over.
        sd.setLenient(false);
        try {
            return sd.parse(dateStr);
        } catch (ParseException pe) {
            return null;
        }
    }

    /**
     * clear() zeroes every field, so copying only year, month and day of month from the current
     * time yields midnight of today in the default time zone.
     */
    public Date today() {
        Calendar now = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        today.clear();
        int [] fields = new int[] { Calendar.YEAR, Calendar.MONTH, Calendar.DATE };
        for (int i=0; i<fields.length; i++) {
            today.set(fields[i], now.get(fields[i]));
        }
        return today.getTime();
    }
    
    /**
     * True only when a destination was resolved and it is a data source, which is the case that
     * readAuditEntries sends to the JDBC reader.
     */
    public boolean isDestinationDatabase() {
        return _destConfig != null && _destConfig.isDataSource();
    }
    
    /**
     * Returns the destination configuration used by the named logger
     *
     * @param loggerName audit provider name of the logger
     * @return destination configuration
     */
    @SuppressWarnings("null")
	protected IWmDestinationConfig getDestination(String loggerName) throws AuditException { 
        // This lookup acts as an existence check: an unknown name throws before the configuration
        // is read.
        IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
        if (logger == null) {
            throw new AuditException(loggerName + " could not be found.");
        }

        IWmAuditingConfig config = WmAuditingComponent.getAdministrator().getConfiguration();
        IWmLoggerConfig [] lgrCfgs = config.getLoggers();
        if (lgrCfgs == null) {
            throw new AuditException("no loggers for " + loggerName);
        }

        String destName = null;
        // Logger entries are matched by exact name. The loop keeps scanning after a match that
        // does not resolve, so a later entry with the same name can still supply the destination.
        for (IWmLoggerConfig lcfg : lgrCfgs) {
            if (loggerName.equals(lcfg.getName())) {
                // destination not assigned to logger; use queue
                destName = lcfg.getDestination();
                // A null or empty destination on the logger falls back to the destination of the
                // queue with the same name as the logger's queue; the first matching queue wins.
                if (destName == null || destName.length() <= 0) {
                    String queueName = lcfg.getQueue();
                    IWmQueueConfig[] queues = config.getQueues();
                    if (queues != null) {
                        for (IWmQueueConfig q : queues) {
                            if (q.getName().equals(queueName)) {
                                destName = q.getDestination();
                                break;
                            }
                        }
                    }
                }
                // The destination name, taken from the logger or from its queue, is then looked up
                // by exact name among the configured destinations.
                if (destName != null && destName.length() > 0) {
                    IWmDestinationConfig[] destinations = config.getDestinations();
                    if (destinations != null) {
                        for (IWmDestinationConfig d : destinations) {
                            if (d.getName().equals(destName)) {
                                return d;
                            }
                        }
                    }
                }               
            }
        }
        // Reached when no logger entry matches or no name in the chain leads to a configured
        // destination; the constructor keeps this null.
        return null;
    }
}
