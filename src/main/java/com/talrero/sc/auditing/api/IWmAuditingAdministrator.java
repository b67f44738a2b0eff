package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;

import java.util.ArrayList;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.Context;

/**
 * Runs the auditing system: takes its configuration, starts and stops it, and gives the admins
 * of its loggers, queues and destinations.
 */
public interface IWmAuditingAdministrator {

    /**
     * Reads the configuration file (in the server's config directory); data sources of database
     * destinations are looked up in the naming context.
     */
    void configure(String fileName, Context context) throws WmAuditException;

    /** Takes a new configuration; a running system applies it at once. */
    void configure(IWmAuditingConfig config);

    IWmAuditingConfig getConfiguration();

    boolean startAuditing() throws WmAuditException;

    boolean shutdownAuditing();

    boolean isAuditingStarted();

    IWmAuditLoggerAdmin getAuditLoggerAdmin(String loggerName);

    IWmAuditQueueAdmin getAuditQueueAdmin(String queueName);

    IWmAuditDestinationAdmin getAuditDestinationAdmin(String destinationName);

    Set<String> getDestinationNames();

    /** The loggers whose destination or queue provider has this URI. */
    ArrayList<String> getLoggerNamesForURIString(String uri);

    /** The pattern and time zone of the time stamps in file names and records. */
    void setFileDateFormat(String pattern, TimeZone timeZone);

    String getFileDateFormatString();

    TimeZone getFileDateFormatTimeZone();
}
