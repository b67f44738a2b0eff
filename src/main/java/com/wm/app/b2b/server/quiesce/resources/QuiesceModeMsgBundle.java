/*
 * Holds the English texts for quiesce mode messages, keyed by strings made of the facility code, a
 * dot and a message number, such as "145.7". The public int constants name those message numbers.
 * They are grouped in numeric bands by subject: mode changes, asset-type labels, status replies,
 * cluster, triggers and scheduler, packages, listeners, scheduled tasks, connection aliases,
 * guaranteed delivery, audit logging, system tasks, alerting, statistics and one generic message.
 * getFacility returns the code 145, and getContents hands the whole key/text table to
 * B2BListResourceBundle. Constants and table rows are matched only by hand, since each row spells
 * its number as a string literal.
 */
package com.wm.app.b2b.server.quiesce.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message Bundle for Quiesce Mode Manager messages
 */
public class QuiesceModeMsgBundle extends B2BListResourceBundle {
    /*
     * facility code used as the prefix of the message keys in this bundle
     */
    private static final int FAC = 145;

    /**
     * Returns the same 145 that begins every key in contents. A caller holding this facility and a
     * constant below, say 7, can then reach the row "145.7". Both the keys and this value read
     * FAC, so changing FAC moves them together.
     */
    public int getFacility() {
        return FAC;
    }

    /**
     * Core mode-manager messages, 0 to 29. These are compile-time constants, so callers copy the
     * number into their own compiled classes, and a changed value reaches them only after they are
     * recompiled. Messages 2, 4, 7, 8 and 21 take one {0} argument, a mode name or a port.
     * Messages 3, 10, 11, 16 and 17 take a handler name and an asset type. Messages 12 and 18 add
     * an exception as {2}, and 22 takes the port and an exception.
     */
    public static final int QMM_ERROR_START_UP = 0;
    public static final int QMM_INITIALIZED = 1;
    public static final int QMM_IS_MODE = 2;
    public static final int QMM_REGISTER_HANDLER = 3;
    public static final int QMM_MODE_DUPLICATE = 4;
    public static final int QMM_NO_QUIESCE_PORT = 5;
    public static final int QMM_CONFIG_READ = 6;
    public static final int QMM_BEGIN_GO_QUIET = 7;
    public static final int QMM_END_GO_QUIET = 8;
    public static final int QMM_ERROR_GO_QUIET = 9;
    public static final int QMM_BEGIN_HANDLER_GO_QUIET = 10;
    public static final int QMM_END_HANDLER_GO_QUIET = 11;
    public static final int QMM_ERROR_HANDLER_GO_QUIET = 12;
    public static final int QMM_BEGIN_GO_ACTIVE = 13;
    public static final int QMM_END_GO_ACTIVE = 14;
    public static final int QMM_ERROR_GO_ACTIVE = 15;
    public static final int QMM_BEGIN_HANDLER_GO_ACTIVE = 16;
    public static final int QMM_END_HANDLER_GO_ACTIVE = 17;
    public static final int QMM_ERROR_HANDLER_GO_ACTIVE = 18;
    public static final int QMM_SHUTDOWN = 19;
    public static final int QMM_ERROR_SHUTDOWN = 20;
    public static final int QMM_SET_QUIESCE_PORT = 21;
    public static final int QMM_ERROR_SET_QUIESCE_PORT = 22;
    /**
     * Messages 23 to 29, except 26, all open with "Unable to validate quiesce port {0}." and
     * differ only in the reason sentence. Message 23, despite its constant name, reports a port
     * that does not exist, while 26 is a general error in setting the port.
     */
    public static final int QMM_ERROR_QUIESCE_PORT_NULL = 23;
    public static final int QMM_ERROR_QUIESCE_PORT_DISABLED = 24;
    public static final int QMM_ERROR_QUIESCE_PORT_PACKAGE = 25;
    public static final int QMM_SET_QUIESCE_PORT_NOT = 26;
    public static final int QMM_ERROR_QUIESCE_PORT_PROTOCOL = 27;
    public static final int QMM_ERROR_QUIESCE_PORT_SUSPENDED = 28;
    public static final int QMM_ERROR_QUIESCE_PORT_ACCESS = 29;

    /**
     * Asset-type labels, 30 to 41. Their rows are bare nouns with no placeholders, unlike the
     * sentence rows around them. The row text, not the constant name, decides the label: 37, named
     * for common messaging, holds "MQTT connection alias", and 39 holds "System Tasks Interacting
     * with Database".
     */
    public static final int QMM_ASSET_TYPE_PORT = 30;
    public static final int QMM_ASSET_TYPE_SCHEDULED_TASK = 31;
    public static final int QMM_ASSET_TYPE_JMS_CONNECTION_ALIAS = 32;
    public static final int QMM_ASSET_TYPE_WM_MESSAGING_ALIAS = 33;
    public static final int QMM_ASSET_TYPE_GD = 34;
    public static final int QMM_ASSET_TYPE_PACKAGE = 35;
    public static final int QMM_ASSET_TYPE_CLUSTER = 36;
    public static final int QMM_ASSET_TYPE_COMMON_MESSAGING_ALIAS = 37;
    public static final int QMM_ASSET_TYPE_AUDIT_LOGGING = 38;
    public static final int QMM_ASSET_TYPE_SYSTEM_TASKS_DB = 39;
    public static final int QMM_ASSET_TYPE_ALERTING = 40;
    public static final int QMM_ASSET_TYPE_MONITORING = 41;
    /**
     * These two share the band but are not asset labels; they report the quiesce options. 42 takes
     * the options as {0}, and 43 takes the options and the save exception as {0} and {1}. That is
     * the same shape as 21 and 22 use for the port.
     */
    public static final int QMM_SET_QUIESCE_OPTIONS = 42;
    public static final int QMM_ERROR_SET_QUIESCE_OPTIONS = 43;

    /**
     * Status sentences, 101 to 111, none of which takes an argument. Message 102 ends in a space
     * and has no placeholder, and 104 begins with a space. Unlike message 21, which puts the port
     * into {0}, 102 carries no port value itself. In contents these rows run 101, 102, 109, 103
     * and later 108 before 106, so search the table by key, not by position.
     */
    public static final int QMM_SET_Q_PORT_IN_Q_MODE = 101;
    public static final int QMM_Q_PORT_SET_TO = 102;
    public static final int QMM_Q_PORT_COULD_NOT_BE_SET = 103;
    public static final int QMM_IS_IN_ACTIVE_MODE = 104;
    public static final int QMM_IS_ALREADY_IN_ACTIVE_MODE = 105;
    public static final int QMM_ERROR_QUIESCING_IS = 106;
    public static final int QMM_IS_IN_Q_MODE = 107;
    public static final int QMM_IS_ALREADY_IN_Q_MODE = 108;
    public static final int QMM_OPTIONAL_QUIESCE_SETTINGS = 109;
    public static final int QMM_SET_Q_OPTIONS_IN_Q_MODE = 110;
    public static final int QMM_Q_OPTIONS_COULD_NOT_BE_SET = 111;

    /**
     * Cluster messages, 200 to 207. 203 repeats the text of 202 and appends "Exception: {0}", and
     * 207 does the same for 206. 200 and 204 both report cache managers shut down, 204 for a
     * server not configured for clustering. 201 and 205 are the matching start messages. In
     * contents this block sits after the guaranteed delivery rows.
     */
    public static final int QUIESCE_CLUSTER_COMPLETED = 200;
    public static final int QUIESCE_CLUSTER_JOIN_COMPLETED = 201;
    public static final int QUIESCE_CLUSTER_JOIN_FAILED = 202;
    public static final int QUIESCE_CLUSTER_JOIN_FAILED_EXCEPTION = 203;
    public static final int QUIESCE_CLUSTER_SHUTDOWN_CM_COMPLETED = 204;
    public static final int QUIESCE_CLUSTER_START_CM_COMPLETED = 205;
    public static final int QUIESCE_CLUSTER_FAILED = 206;
    public static final int QUIESCE_CLUSTER_FAILED_EXCEPTION = 207;

    /**
     * Trigger, scheduler and service-wait messages, 300 to 317. Messages 301, 302, 305, 306 and
     * 308 take a trigger name as {0}, and 302 and 306 add a reason as {1}. Messages 303, 304 and
     * 307 take the trigger kind, shown in quotes. Messages 300 and 309 report that no JMS or
     * native trigger was found, and 310 to 313 cover pausing and resuming the task scheduler.
     */
    public static final int QM_SIR_NO_JMS_TRIGGER_FOUND = 300;
    public static final int QM_SIR_TRIGGER_SUSPENDED = 301;
    public static final int QM_SIR_WARN_TRIGGER_NOT_SUSPENDED = 302;
    public static final int QM_SIR_ACTIVE_TRIGGERS_SUSPENDED = 303;
    public static final int QM_SIR_NO_TRIGGER_TO_RESUME = 304;
    public static final int QM_SIR_TRIGGER_RESUMED = 305;
    public static final int QM_SIR_WARN_TRIGGER_NOT_RESUMED = 306;
    public static final int QM_SIR_SUSPENDED_TRIGGERS_RESUMED = 307;
    public static final int QM_SIR_TRIGGER_NOT_RESUMED_AS_PACKAGE_DISABLED = 308;
    public static final int QM_SIR_NO_NATIVE_TRIGGER_FOUND = 309;
    public static final int QM_SIR_SCHEDULER_IS_PAUSED = 310;
    public static final int QM_SIR_SCHEDULER_IS_ALREADY_PAUSED = 311;
    public static final int QM_SIR_SCHEDULER_IS_RESUMED = 312;
    public static final int QM_SIR_SCHEDULER_IS_NOT_RESUMED = 313;
    /**
     * Messages 314 to 317 report the wait for running services before packages are disabled.
     * Message 315 takes the timeout in minutes and the running count. Filled in MessageFormat
     * style with 5 and 3, it reads "Quiesce timeout limit of 5 minutes has expired. 3 services are
     * running. Proceeding with disabling the packages." Message 317 takes only the count.
     */
    public static final int QM_SIR_IMMEDIATE_QUIESCE = 314;
    public static final int QM_SIR_QUIESCE_TIMEOUT_EXPIRED = 315;
    public static final int QM_SIR_QUIESCE_NO_RUNNING_SERVICE = 316;
    public static final int QM_SIR_QUIESCE_WAITING = 317;

    /**
     * Package messages, 500 to 513. Both 500 and 503 announce disabling packages, one as the
     * server starts in quiesce mode and one when it enters from active mode. 513 repeats the
     * opening of 510 and adds the error as {1}. Message 505 takes the package name and a second
     * value {1}, placed after the quoted name.
     */
    public static final int QUIESCE_PACKAGE_START_FROM_BOOT_UP = 500;
    public static final int QUIESCE_PACKAGE_QUIESCING_COMPLETE = 501;
    public static final int QUIESCE_PACKAGE_LOADED = 502;
    public static final int QUIESCE_PACKAGE_START_FROM_ACTIVE = 503;
    public static final int QUIESCE_PACKAGE_EXCEPTION_Q = 504;
    public static final int QUIESCE_PACKAGE_DISABLED_PACKAGE = 505;
    public static final int QUIESCE_PACKAGE_CORE_PACKAGE_NOT_LOADED = 506;
    public static final int QUIESCE_PACKAGE_BEGIN_RESUME = 507;
    public static final int QUIESCE_PACKAGE_END_RESUME = 508;
    public static final int QUIESCE_PACKAGE_EXCEPTION_R = 509;
    public static final int QUIESCE_PACKAGE_QUIESCE_FAILED = 510;
    public static final int QUIESCE_PACKAGE_RESUME_FAILED = 511;
    public static final int QUIESCE_PACKAGE_RESUME_COMPLETED = 512;
    public static final int QUIESCE_PACKAGE_QUIESCE_FAILED_REASON = 513;

    /**
     * Listener and port messages, 601 to 616; no 600 is defined, and in contents 602 is listed
     * before 601. Messages 603 and 604 take a listener name and an exception, 608 takes a listener
     * name and a package name, and 611 takes a package name and an exception. Messages 612, 613
     * and 616 speak of ports rather than listeners.
     */
    public static final int QUIESCE_LISTENER_ENABLE = 601;
    public static final int QUIESCE_LISTENER_DISABLE = 602;
    public static final int QUIESCE_LISTENER_ENABLE_EXCEPTION = 603;
    public static final int QUIESCE_LISTENER_DISABLE_EXCEPTION = 604;
    public static final int QUIESCE_LISTENER_QPORT = 605;
    public static final int QUIESCE_LISTENER_ACTIVE_MODE = 606;
    public static final int QUIESCE_LISTENER_RESUME_START = 607;
    public static final int QUIESCE_LISTENER_RESUME_ENABLE = 608;
    public static final int QUIESCE_LISTENER_PKG_STARTUP = 609;
    public static final int QUIESCE_LISTENER_SAVE = 610;
    public static final int QUIESCE_LISTENER_RESUME_IOE_EXCEPTION = 611;
    public static final int QUIESCE_LISTENER_START = 612;
    public static final int QUIESCE_LISTENER_END = 613;
    public static final int QUIESCE_LISTENER_RESUME_END = 614;
    public static final int QUIESCE_LISTENER_NOT_ENABLED = 615;
    public static final int QUIESCE_LISTENER_RESUME_COMPLETE = 616;

    /**
     * Scheduled task messages, 700 to 711. 701 and 702 describe the same failed database read. 701
     * takes the task name as {0} and the exception as {1}, while 702 takes only the exception as
     * {0}. A caller must pass arguments in the order of the row it picks.
     */
    public static final int QUIESCE_SCHEDULEDTASK_FATAL_ERROR = 700;
    public static final int QUIESCE_SCHEDULEDTASK_SQL_ERROR = 701;
    public static final int QUIESCE_SCHEDULEDTASK_QUIESCEASSET_ERROR = 702;
    public static final int QUIESCE_SCHEDULEDTASK_QUIESCE_ASSET = 703;
    public static final int QUIESCE_SCHEDULEDTASK_RESUME_ASSET = 704;
    public static final int QUIESCE_SCHEDULEDTASK_RESUME_ERROR = 705;
    public static final int QUIESCE_SCHEDULEDTASK_STATE_NO_CHANGE_QUIESCE_SESSION = 706;
    public static final int QUIESCE_SCHEDULEDTASK_SETASSET_NO_ASSET_PASSED = 707;
    public static final int QUIESCE_SCHEDULEDTASK_SETASSET_NO_ASSET_RETURN = 708;
    public static final int QUIESCE_SCHEDULEDTASK_REMOVE_ASSET = 709;
    public static final int QUIESCE_SCHEDULEDTASK_NO_ENABLED_TASK = 710;
    public static final int QUIESCE_SCHEDULEDTASK_NO_LOGICALHOST_NAME = 711;

    /**
     * JMS connection alias messages, 800 to 807. The MQTT band at 825 and the webMethods Messaging
     * band at 850 use the same offsets: 0 all disabled, 1 all enabled, 2 no alias exists, 3 cannot
     * disable, 4 one alias disabled, 5 cannot enable, 6 already resumed. So 803, 828 and 853 each
     * take an alias name and a reason.
     */
    public static final int QUIESCE_JMS_COMPLETED = 800;
    public static final int QUIESCE_JMS_RESUME_COMPLETED = 801;
    public static final int QUIESCE_JMS_NO_ALIAS_EXISTS = 802;
    public static final int QUIESCE_JMS_ALIAS_NOT_DISABLED = 803;
    public static final int QUIESCE_JMS_ALIAS_DISABLED = 804;
    public static final int QUIESCE_JMS_ALIAS_NOT_RESUMED = 805;
    public static final int QUIESCE_JMS_ALIAS_ALREADY_RESUMED = 806;
    /**
     * Takes the alias name and a second value {1}, placed before "in quiesce mode". 857 is its
     * webMethods Messaging counterpart, and the MQTT band has no such row.
     */
    public static final int QUIESCE_JMS_ALIAS_MODIFIED_IN_Q_MODE = 807;

    /**
     * Named CM, but the rows from 825 to 831 speak of MQTT connection aliases, matching label 37.
     */
    public static final int QUIESCE_CM_COMPLETED = 825;
    public static final int QUIESCE_CM_RESUME_COMPLETED = 826;
    public static final int QUIESCE_CM_NO_ALIAS_EXISTS = 827;
    public static final int QUIESCE_CM_ALIAS_NOT_DISABLED = 828;
    public static final int QUIESCE_CM_ALIAS_DISABLED = 829;
    public static final int QUIESCE_CM_ALIAS_NOT_RESUMED = 830;
    public static final int QUIESCE_CM_ALIAS_ALREADY_RESUMED = 831;

    public static final int QUIESCE_MESSAGING_COMPLETED = 850;
    public static final int QUIESCE_MESSAGING_RESUME_COMPLETED = 851;
    public static final int QUIESCE_MESSAGING_NO_ALIAS_EXISTS = 852;
    public static final int QUIESCE_MESSAGING_ALIAS_NOT_DISABLED = 853;
    public static final int QUIESCE_MESSAGING_ALIAS_DISABLED = 854;
    public static final int QUIESCE_MESSAGING_ALIAS_NOT_RESUMED = 855;
    public static final int QUIESCE_MESSAGING_ALIAS_ALREADY_RESUMED = 856;
    public static final int QUIESCE_MESSAGING_ALIAS_MODIFIED_IN_Q_MODE = 857;

    /**
     * Guaranteed delivery messages, 900 to 909. Messages 902, 905 and 906 take an exception as
     * {0}. Messages 908 and 909 report that initialization was skipped in quiesce mode, and 901
     * names the inbound Job Manager as TXJobMgr.
     */
    public static final int QUIESCE_GD_START = 900;
    public static final int QUIESCE_GD_INBD_JOBMGR_DISABLED = 901;
    public static final int QUIESCE_GD_OUTBD_JOBMGR_SHUTDOWN_EXCEPTION = 902;
    public static final int QUIESCE_GD_COMPLETE = 903;
    public static final int QUIESCE_GD_RESUME_START = 904;
    public static final int QUIESCE_GD_INBD_JOBMGR_STARTUP_EXCEPTION = 905;
    public static final int QUIESCE_GD_OUTBD_JOBMGR_STARTUP_EXCEPTION = 906;
    public static final int QUIESCE_GD_RESUME_END = 907;
    public static final int QUIESCE_GD_INBD_JOBMGR_NOT_INIT = 908;
    public static final int QUIESCE_GD_OUTBD_JOBMGR_NOT_INIT = 909;

    /**
     * Audit logging messages, 1000 to 1004. This band and the system-task, alerting and statistics
     * bands share offsets: 0 quiescing started, 1 quiescing completed, 2 resuming, 3 resumed, and
     * 4 a stop state. That stop state reads disabled here, suspended for system tasks, and paused
     * for alerting and statistics. No row from 1000 upward takes an argument except 9999.
     */
    public static final int QUIESCE_AL_START = 1000;
    public static final int QUIESCE_AL_COMPLETED = 1001;
    public static final int QUIESCE_AL_RESUME = 1002;
    public static final int QUIESCE_AL_RESUMED = 1003;
    public static final int QUIESCE_AL_DISABLED = 1004;

    public static final int QUIESCE_SYSTASKS_STARTED = 1100;
    public static final int QUIESCE_SYSTASKS_COMPLETED = 1101;
    public static final int QUIESCE_SYSTASKS_RESUME = 1102;
    public static final int QUIESCE_SYSTASKS_RESUMED = 1103;
    public static final int QUIESCE_SYSTASKS_SUSPENDED = 1104;

    public static final int QUIESCE_ALERTING_STARTED = 1200;
    public static final int QUIESCE_ALERTING_COMPLETED = 1201;
    public static final int QUIESCE_ALERTING_RESUME = 1202;
    public static final int QUIESCE_ALERTING_RESUMED = 1203;
    public static final int QUIESCE_ALERTING_SUSPENDED = 1204;
    /**
     * Alerting alone adds the failure messages 1205 and 1206, for quiesce and resume.
     */
    public static final int QUIESCE_ALERTING_FAILED_TO_QUIESCE = 1205;
    public static final int QUIESCE_ALERTING_FAILED_TO_RESUME = 1206;

    public static final int QUIESCE_STATISTICS_DATA_COLLECTOR_STARTED = 1300;
    public static final int QUIESCE_STATISTICS_DATA_COLLECTOR_COMPLETED = 1301;
    public static final int QUIESCE_STATISTICS_DATA_COLLECTOR_RESUME = 1302;
    public static final int QUIESCE_STATISTICS_DATA_COLLECTOR_RESUMED = 1303;
    public static final int QUIESCE_STATISTICS_DATA_COLLECTOR_SUSPENDED = 1304;

    /**
     * Generic message, 9999. Its row is a single space followed by {0}, so the whole message is
     * the caller's first argument with a leading space; "disk full" would become " disk full".
     */
    public static final int QUIESCE_ERROR = 9999;

    /**
     * Key/text table with one two-element row per message. Each key is built at class
     * initialization as FAC plus a string such as ".7", which Java joins into "145.7". Keys are
     * text, so "145.1", "145.10" and "145.1000" are three separate rows. Each int constant above
     * has a matching row, but the rows spell their numbers as literals, so a new message needs
     * both a constant and a row with the same number. The final modifier fixes only the array
     * reference; its rows can still be replaced.
     */
    static final String[][] contents = {
            { FAC + ".0", "Unable to start Integration Server in quiesce mode. No quiesce port was specified." },
            { FAC + ".1", "Quiesce mode manager was initialized." },
            { FAC + ".2", "Integration Server is in {0} mode." },
            { FAC + ".3", "Asset handler \"{0}\" for asset \"{1}\" was registered." },
            { FAC + ".4", "Integration Server is already in {0} mode." },
            { FAC + ".5", "No quiesce port was set." },
            { FAC + ".6", "Quiesce configuration has been read." },
            { FAC + ".7", "Entering quiesce mode through quiesce port {0}." },
            { FAC + ".8", "Exiting quiesce mode through quiesce port {0}." },
            { FAC + ".9", "Unable to quiesce this Integration Server. Exception: {0}" },
            { FAC + ".10", "Starting handler \"{0}\" to quiesce asset type \"{1}\"." },
            { FAC + ".11", "Handler \"{0}\" has quiesced asset type \"{1}\"." },
            { FAC + ".12", "Handler \"{0}\" cannot disable asset type \"{1}\". Exception: {2}" },
            { FAC + ".13", "Returning to active mode." },
            { FAC + ".14", "Integration Server has returned to active mode." },
            { FAC + ".15", "Unable to return Integration Server to active mode. Exception: {0}" },
            { FAC + ".16", "Starting handler \"{0}\" to resume \"{1}\" asset type." },
            { FAC + ".17", "Stopping handler \"{0}\" to resume \"{1}\" asset type." },
            { FAC + ".18", "Handler \"{0}\" was unable to restore state of \"{1}\" asset type. Exception: {2}" },
            { FAC + ".19", "Quiesce mode manager is shutting down." },
            { FAC + ".20", "Unable to shut down the quiesce mode manager. Exception: {0}." },
            { FAC + ".21", "Quiesce port is set to {0}." },
            { FAC + ".22", "Unable to save the configuration after setting quiesce port to {0}. Exception: {1}" },
            { FAC + ".23", "Unable to validate quiesce port {0}. Port does not exist." },
            { FAC + ".24", "Unable to validate quiesce port {0}. Port is not enabled." },
            { FAC + ".25", "Unable to validate quiesce port {0}. Port is not associated with WmRoot or WmPublic package." },
            { FAC + ".26", "Error in setting quiesce port {0}." },
            { FAC + ".27", "Unable to validate quiesce port {0}. Port type is incorrect." },
            { FAC + ".28", "Unable to validate quiesce port {0}. Port is suspended." },
            { FAC + ".29", "Unable to validate quiesce port {0}. Port does not have the necessary access mode." },

            { FAC + ".101", "Quiesce port cannot be set while Integration Server is running in quiesce mode." },
            { FAC + ".102", "Quiesce port was successfully set to " },
            { FAC + ".109", "Additional Quiesce options set:" },
            { FAC + ".103", "Quiesce port could not be set. Check the server log for details." },
            { FAC + ".104", " Integration Server is in active mode." },
            { FAC + ".105", "Integration Server is already in active mode." },
            { FAC + ".107", "Integration Server is running in quiesce mode." },
            { FAC + ".108", "Integration Server is already in quiesce mode." },
            { FAC + ".106", "Integration Server could not enter quiesce mode." },
            { FAC + ".110", "Quiesce options cannot be set while Integration Server is running in quiesce mode." },
            { FAC + ".111", "Quiesce options could not be set. Check the log for details." },

            { FAC + ".30", "Port" },
            { FAC + ".31", "Scheduled task" },
            { FAC + ".32", "JMS connection alias" },
            { FAC + ".33", "webMethods Messaging connection alias" },
            { FAC + ".34", "Guaranteed delivery" },
            { FAC + ".35", "Package" },
            { FAC + ".36", "Cluster" },
            { FAC + ".37", "MQTT connection alias" },
            { FAC + ".38", "Audit Logging" },
            { FAC + ".39", "System Tasks Interacting with Database" },
            { FAC + ".40", "Alerts and Notifications" },
            { FAC + ".41", "Statistics Data Collector" },
            { FAC + ".42", "Quiesce options set to {0}." },
            { FAC + ".43", "Unable to save the configuration after setting quiesce options to {0}. Exception: {1}" },

            { FAC + ".300", "No JMS trigger could be found." },
            { FAC + ".301", "{0} has been suspended." },
            { FAC + ".302", "Unable to suspend {0}. Reason: {1}" },
            { FAC + ".303", "All active \"{0}\" triggers are suspended." },
            { FAC + ".304", "No \"{0}\" trigger needs to be resumed." },
            { FAC + ".305", "{0} has been resumed." },
            { FAC + ".306", "Unable to resume {0}. Reason: {1}" },
            { FAC + ".307", "All suspended \"{0}\" triggers are resumed." },
            { FAC + ".308", "{0} could not be resumed because the package containing the trigger is disabled." },
            { FAC + ".309", "No native trigger could be found." },
            { FAC + ".310", "Task scheduler is paused." },
            { FAC + ".311", "Task scheduler is already paused." },
            { FAC + ".312", "Task scheduler is resumed." },
            { FAC + ".313", "Task scheduler is not resumed because it was paused in active mode." },

            { FAC + ".314",
                    "Request was received to quiesce Integration Server immediately. Integration Server will not wait for running services to complete and will proceed with disabling the packages." },
            { FAC + ".315",
                    "Quiesce timeout limit of {0} minutes has expired. {1} services are running. Proceeding with disabling the packages." },
            { FAC + ".316", "No services are running. Proceeding with disabling the packages." },
            { FAC + ".317", "Waiting for services to complete. {0} services are still running." },

            { FAC + ".500", "Disabling packages as server starts in quiesce mode." },
            { FAC + ".501", "Packages are disabled." },
            { FAC + ".502", "Loaded package \"{0}\"." },
            { FAC + ".503", "Disabling packages as server enters quiesce mode from active mode." },
            { FAC + ".504", "Cannot disable packages. Exception: {0}" },
            { FAC + ".505", "Disabled package \"{0}\" {1}." },
            { FAC + ".506", "Package \"{0}\" is not loaded." },
            { FAC + ".507", "Restoring state of packages." },
            { FAC + ".508", "State of packages has been restored." },
            { FAC + ".509", "Unable to restore state of packages. Exception: {0}" },
            { FAC + ".510", "Could not disable package \"{0}\" while quiescing server." },
            { FAC + ".511", "Cannot enable package \"{0}\"." },
            { FAC + ".512", "Packages are enabled." },
            { FAC + ".513", "Could not disable package \"{0}\" while quiescing server with error as: {1}" },

            { FAC + ".602", "Disabling listener \"{0}\" in quiesce mode." },
            { FAC + ".601", "Enabling listener \"{0}\" in quiesce mode." },
            { FAC + ".603", "Cannot enable listener \"{0}\" in quiesce mode. Exception: {1}" },
            { FAC + ".604", "Cannot disable listener \"{0}\" in quiesce mode. Exception: {1}" },
            { FAC + ".605", "Quiesce port returned by quiesce mode manager \"{0}\"." },
            { FAC + ".606", "Disabling listeners as server enters quiesce mode from active mode." },
            { FAC + ".607", "Resuming quiesced listeners." },
            { FAC + ".608", "Enabling listener \"{0}\" as per listener.cnf in package \"{1}\"." },
            { FAC + ".609", "Disabling ports for package \"{0}\"." },
            { FAC + ".610", "Saving properties of listener \"{0}\". Other listener properties remain unchanged." },
            { FAC + ".611", "Unable to load listener file for package \"{0}\". Exception: {1}" },
            { FAC + ".612", "Disabling ports." },
            { FAC + ".613", "Ports are disabled." },
            { FAC + ".614", "Quiesced listeners have resumed." },
            { FAC + ".615", "Listener \"{0}\" is not enabled. Integration Server is in quiesce mode." },
            { FAC + ".616", "Ports are enabled." },

            { FAC + ".700", "Unable to process scheduled task. Exception: {0}" },
            { FAC + ".701", "Unable to retrieve scheduled task \"{0}\" from database. Exception: {1}" },
            { FAC + ".702", "Unable to retrieve scheduled task from database. Exception: {0}" },
            { FAC + ".703", "Scheduled task has been suspended." },
            { FAC + ".704", "Scheduled task has been resumed." },
            { FAC + ".705", "Unable to resume scheduled task \"{0}\" in quiesce mode. Exception: {1}" },
            { FAC + ".706", "Scheduled task state has not changed during this quiesce session." },
            { FAC + ".707", "No scheduled task asset exists in quiesce profile." },
            { FAC + ".708", "No scheduled task asset exists to save in quiesce profile." },
            { FAC + ".709", "Scheduled task \"{0}\" asset was removed." },
            { FAC + ".710", "No logically enabled task exists. No scheduled task will run." },
            { FAC + ".711", "Unable to retrieve host name. Exception: {0}" },

            { FAC + ".800", "JMS connection aliases are disabled." },
            { FAC + ".801", "JMS connection aliases are enabled." },
            { FAC + ".802", "No JMS connection alias exists." },
            { FAC + ".803", "Cannot disable JMS connection alias \"{0}\". Reason: {1}" },
            { FAC + ".804", "Successfully disabled JMS connection alias \"{0}\"." },
            { FAC + ".805", "Cannot enable JMS connection alias \"{0}\". Reason: {1}" },
            { FAC + ".806", "JMS connection alias \"{0}\" is already resumed." },
            { FAC + ".807", "JMS connection alias \"{0}\" {1} in quiesce mode." },

            { FAC + ".825", "MQTT connection aliases are disabled." },
            { FAC + ".826", "MQTT connection aliases are enabled." },
            { FAC + ".827", "No MQTT connection alias exists." },
            { FAC + ".828", "Cannot disable MQTT connection alias \"{0}\". Reason: {1}" },
            { FAC + ".829", "Successfully disabled MQTT connection alias \"{0}\"." },
            { FAC + ".830", "Cannot enable MQTT connection alias \"{0}\". Reason: {1}" },
            { FAC + ".831", "MQTT connection alias \"{0}\" is already resumed." },

            { FAC + ".850", "webMethods Messaging connection aliases are disabled." },
            { FAC + ".851", "webMethods Messaging connection aliases are enabled." },
            { FAC + ".852", "No webMethods Messaging connection alias exists." },
            { FAC + ".853", "Cannot disable webMethods Messaging connection alias \"{0}\". Reason: {1}" },
            { FAC + ".854", "Successfully disabled webMethods Messaging connection alias \"{0}\"." },
            { FAC + ".855", "Cannot enable webMethods Messaging connection alias \"{0}\". Reason: {1}" },
            { FAC + ".856", "webMethods Messaging connection alias \"{0}\" is already resumed." },
            { FAC + ".857", "webMethods Messaging connection alias \"{0}\" {1} in quiesce mode." },

            { FAC + ".900", "Quiescing of guaranteed delivery has started." },
            { FAC + ".901", "Guaranteed delivery inbound Job Manager (TXJobMgr) is disabled." },
            { FAC + ".902", "Unable to shut down the guaranteed delivery outbound Job Manager. Exception: {0}" },
            { FAC + ".903", "Guaranteed delivery is suspended." },
            { FAC + ".904", "Resuming guaranteed delivery." },
            { FAC + ".905", "Unable to initialize the guaranteed delivery inbound Job Manager. Exception: {0}" },
            { FAC + ".906", "Unable to initialize the guaranteed delivery outbound Job Manager. Exception: {0}" },
            { FAC + ".907", "Guaranteed delivery is resumed." },
            { FAC + ".908", "Initialization of guaranteed delivery inbound transaction (wm.server.tx:init) is skipped. Integration Server is in quiesce mode." },
            { FAC + ".909", "Initialization of guaranteed delivery outbound transaction is skipped. Integration Server is in quiesce mode." },

            { FAC + ".200", "Clustering is now disabled and cache managers are shutdown." },
            { FAC + ".204", "Integration Server is not configured for clustering. Cache managers are shutdown." },
            { FAC + ".201", "Clustering is enabled and cache managers are started." },
            { FAC + ".205", "Integration Server is not configured for clustering. Cache managers are started." },
            { FAC + ".202",
                    "Integration Server that is configured to be a member of a cluster did not join the cluster when exiting quiesce mode." },
            { FAC + ".203",
                    "Integration Server that is configured to be a member of a cluster did not join the cluster when exiting quiesce mode. Exception: {0}" },
            { FAC + ".206",
                    "Integration Server is not configured for clustering. Errors occurred during initialization of cache managers." },
            { FAC + ".207",
                    "Integration Server is not configured for clustering. Errors occurred during initialization of cache managers. Exception: {0}" },

            { FAC + ".1000", "Quiescing of Audit Logging has started." },
            { FAC + ".1001", "Quiescing of Audit Logging has completed." },
            { FAC + ".1002", "Resuming Audit Logging." },
            { FAC + ".1003", "Audit Logging has resumed." },
            { FAC + ".1004", "Audit Logging has been disabled." },

            { FAC + ".1100", "Quiescing of System Tasks Interacting with Database has started." },
            { FAC + ".1101", "Quiescing of System Tasks Interacting with Database has completed." },
            { FAC + ".1102", "Resuming System Tasks Interacting with Database." },
            { FAC + ".1103", "System Tasks Interacting with Database have resumed." },
            { FAC + ".1104", "System Tasks Interacting with Database have been suspended." },

            { FAC + ".1200", "Quiescing of Alerts and Notifications has started." },
            { FAC + ".1201", "Quiescing of Alerts and Notifications has completed." },
            { FAC + ".1202", "Resuming Alerts and Notifications." },
            { FAC + ".1203", "Alerts and Notifications resumed." },
            { FAC + ".1204", "Alerts and Notifications paused." },
            { FAC + ".1205", "Failed to quiesce Alerts and Notifications." },
            { FAC + ".1206", "Failed to resume Alerts and Notifications." },


            { FAC + ".1300", "Quiescing of Statistics Data Collector has started." },
            { FAC + ".1301", "Quiescing of Statistics Data Collector has completed." },
            { FAC + ".1302", "Resuming Statistics Data Collector." },
            { FAC + ".1303", "Statistics Data Collector resumed." },
            { FAC + ".1304", "Statistics Data Collector paused." },

            { FAC + ".9999", " {0}" },
    };

    /**
     * Returns the contents array itself on every call, with no copy made, so the superclass
     * receives the complete table at once.
     */
    protected Object[][] getContents() {
        return contents;
    }
}
