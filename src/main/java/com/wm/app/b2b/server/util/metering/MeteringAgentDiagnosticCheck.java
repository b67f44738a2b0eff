package com.wm.app.b2b.server.util.metering;

import com.zallador.is.alert.AlertConstants;
import com.zallador.metering.agent.diagnostic.Diagnoser;
import com.zallador.metering.agent.diagnostic.DiagnosticStatus;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.resources.UtilExceptionBundle;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class MeteringAgentDiagnosticCheck implements Runnable {

    /**
     * Cached result of the last check; stays null when no check failed or metering is disabled.
     */
    private static String MTA_DRYRUN_RESULT = null;
    private static boolean MTA_DRYRUN_CHECKED = false;

    public static String WATT_METERING_LOG_INTERVAL = "watt.server.meteringAgent.logInterval";

    @Override
    public void run() {
        runMTACheck();
    }

    public static void logOneTimeData() {
        DiagnosticStatus meteringAgentVersion = Diagnoser.checkAgentVersion();
        DiagnosticStatus meteringAgentConfiguration = Diagnoser.checkAgentConfiguration();
        DiagnosticStatus meteringLogValidator = Diagnoser.checkMeasurementLogFiles();

        logToServer(meteringAgentVersion, "Metering : Agent version");
        logToServer(meteringAgentConfiguration, "Metering : Configuration");
        logToServer(meteringLogValidator,
                "Metering : Measurement log files");
    }

    /**
     * On success the status and traces go to debug output only; on failure they are logged as
     * errors and an alert is also emitted.
     */
    protected static void logToServer(DiagnosticStatus diag, String description) {
        List<String> trace = diag.getTraceMessages();

        if ( diag.getStatus() ) {
            JournalLogger.logDebugPlus(4, 9999, 176, description);
            JournalLogger.logDebugPlus(4, 9999, 176, "\t\tStatus success: " + diag.getStatus());

            for ( int i = 0; i < trace.size(); i++ ) {
                JournalLogger.logDebugPlus(4, 9999, 176,  "\t\ttrace(" + i + ") : " + trace.get(i));
            }
        } else {
            StringBuilder traceMessage = new StringBuilder();

            JournalLogger.logError(9998, 176, description);
            JournalLogger.logError(9998, 176, "\t\tStatus success: " + diag.getStatus());

            for ( int i = 0; i < trace.size(); i++ ) {
                JournalLogger.logError(9998, 176,  "\t\ttrace(" + i + ") : " + trace.get(i));
                traceMessage.append(trace.get(i));
                traceMessage.append("\n");
            }

            // Log the metering status and trace messages
            StringBuilder message = new StringBuilder();
            message.append(description);
            message.append("\n");
            message.append("\t\tStatus success: ");
            message.append(diag.getStatus());
            Server.logError(traceMessage.toString(), message.toString());
            notifyMeteringLogError(diag.getDiagnosticType().getName(), trace);
        }
    }

    /**
     * Interval in milliseconds, e.g. the default 60 minutes gives 3,600,000 ms.
     */
    public static long getInterval() {
        return getIntervalInMinutes() * 60L * 1000L;
    }

    private static long getIntervalInMinutes() {
        long defaultVal = 60L;  // Metering default reporting interval is set for 60 minutes
        long maxValue = 1440L;  // Maximum reporting interval of 1 day

        // Out-of-range values are clamped to 1..1440 minutes and the corrected value is written
        // back to the configuration.
        long val = Long.getLong(WATT_METERING_LOG_INTERVAL, defaultVal);
        if (val < 1) {
            val = defaultVal;
            Config.setProperty(WATT_METERING_LOG_INTERVAL, val);
        } else if (val > maxValue) {
            // reporting interval upto 1 day
            val = maxValue;
            Config.setProperty(WATT_METERING_LOG_INTERVAL, val);
        }

        return val;
    }

    public static void shutdown() {
        JournalLogger.logDebugPlus(4, 9999, 176, "Metering Agent Log shutting down.");
    }

    /**
     * Emits a metering alert carrying the trace messages.
     * @param name the name of the diagnostic type
     * @param trace the trace messages
     * */
    private static void notifyMeteringLogError(String name,List<String> trace) {
        // no contents to send
        if (trace == null || trace.isEmpty()) {
            return;
        }

        ResourceBundle bundle =  ResourceBundle.getBundle(UtilExceptionBundle.class.getCanonicalName());
        String subject = bundle.getString(UtilExceptionBundle.METERING_LOG_STATUS_FAILURE);
        subject = MessageFormat.format(subject, name);
        String content = trace.stream().collect(Collectors.joining(System.lineSeparator()));
        Server.emitAlert(AlertConstants.Channel.MeteringLog.getId(),
                AlertConstants.Severity.Error, subject, content);
    }

    /**
     * Runs the check at most once for the UI; later calls return the cached result, which can be
     * null.
     */
    public static String MTACheckForUI() {
        if( !MTA_DRYRUN_CHECKED ) {
            runMTACheck();
        }
        return MTA_DRYRUN_RESULT;
    }

    private static void runMTACheck() {
        if (Server.isTransactionMeteringEnabled()) {
            // getServerPathDir returns "" for a null config dir, so the path is then just the
            // separator plus licenseKey.xml, never null.
            String licenseKeyPath = getServerPathDir(Server.getResources().getConfigDir()).concat(File.separator).concat("licenseKey.xml");
            StringBuilder failureList = new StringBuilder();

            failureReason(Diagnoser.checkAgentVersion(), failureList);
            failureReason(Diagnoser.checkAgentConfiguration(), failureList);
            failureReason(Diagnoser.checkMeasurementLogFiles(), failureList);
            // The dry run only happens when the license key file exists on disk.
            if (licenseKeyPath != null && new File(licenseKeyPath).exists()) {
                // Metering dry run check
                DiagnosticStatus simulatedMeteringAgent = Diagnoser.dryRunCheck(licenseKeyPath);
                logToServer(simulatedMeteringAgent,"Metering : Metering dry run check.");
                failureReason(simulatedMeteringAgent, failureList);
            }
            // failureList contains ", " char in the end which we need to remove
            // If failedList is empty then metering is running fine
            if (failureList.length() > 0) {
                // Drops the trailing ", " that failureReason appends after every name, e.g. "A, B,
                // " becomes "A, B".
                MTA_DRYRUN_RESULT = failureList.substring(0, failureList.length() - 2);
            } else {
                MTA_DRYRUN_RESULT = null;
            }
            // Marks the check as done so MTACheckForUI does not run it again.
            if( !MTA_DRYRUN_CHECKED ) MTA_DRYRUN_CHECKED = true;
        }
    }

    /**
     * Get server path from File.
     * @param f the directory
     * @return its canonical path, its absolute path if that fails, or an empty string if f is null
     */
    private static String getServerPathDir(File f) {
        if ( f != null) {
            try {
                return f.getCanonicalPath();
            } catch (IOException e) {
                return f.getAbsolutePath();
            }
        } else {
            return "";
        }
    }

    /**
     * Get failureReason if any diagnosticStatus is failure with failureReason.
     * @param status the diagnostic status to check
     * @param msg This will gather status message in case of failure.
     */
    private static void failureReason(DiagnosticStatus status, StringBuilder msg) {
        if( !status.getStatus() ) {
            msg.append(status.getDiagnosticType().getName());
            msg.append(", ");
        }
    }
}
