package com.wm.app.b2b.server.audit;

import com.zallador.is.oauth.OAuthUtil;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.SecurityEvent;
import com.wm.app.b2b.server.util.security.SecurityEventConf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <p><b>This class is for IS internal use only</b></p>
 */
public class SecurityAuditLogger extends AbstractAuditLogger {

    private ResourceBundle securityBundle = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS", Locale.getDefault());

    /**
     * SecurityAuditLogger constructor to initialize the logger name and resource bundle
     * to read User messages for the respective locale
     * @throws AuditException
     */
    public SecurityAuditLogger() throws AuditException {
        super("Security Logger");
        securityBundle = ResourceBundle
                .getBundle("com.wm.resources.SecurityMsgBundle", Locale.getDefault());
    }

    /**
     * Reads the events recorded by this logger
     */
    @Override
    public IData[] getLogEntries(int count, boolean reverse, String startDate, String endDate) throws AuditException {

        IData[] entries;
        entries = auditReader.readAuditEntries(count, reverse, startDate, endDate);
        for (IData entry: entries) {
            IDataCursor cursor = entry.getCursor();
            AuditUtils.replaceNullValue(cursor, "ParentContextID");
            cursor.destroy();
        }
        return entries;
    }

    /**
     * Writes a security event to the audit log and sends a SecurityEvent
     * to any subscribers.
     *
     * @param type      Type of Security event.
     * @param message   Security event message.
     * @param result    The success or failure indicator
     */
    public void writeLog(String type, String message, String result) {

        IAuditRuntime auditRt = null;
        String currentUser = null;
        String clientID=null;


        /**
         * Log security audit info if flag is enabled and logging is licensed.
         *   This allows easy way to turn security auditing on/off
         */
        if (!isLoggerEnabled() || !AuditLogManager.isSecurityLogLicensed())
            return;

        SecurityEventConf conf = SecurityEventConf.getInstance();

        //Ignore all events during server startup if auditing on startup is disabled.
        if (!Server.isRunning() && conf.getAuditOnStartup().equals("false"))
            return;

        //Only events allowed by the configuration are logged; result may be null.
        if (!conf.isEventAllowed(type, result))
            return;

        if (InvokeState.getCurrentUser() == null) {
            currentUser = "SYSTEM";
        }else{
            currentUser = InvokeState.getCurrentUser().getSourceName();
        }

        try {
            InvokeState state = InvokeState.getCurrentState();
            if (state != null)
                auditRt = state.getAuditRuntime();
            if (auditRt == null || auditRt.getContextStack().length < 1) {
                    auditRt = AuditLogManager.getAuditRuntime();
                    auditRt.pushContext();
            }

            IData audit = IDataFactory.create();
            IDataCursor cursor = audit.getCursor();

            cursor.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.SecurityRecordType");

            if (Server.isRunning()) {
                if (InvokeState.getCurrentSocket() != null){
                    ProtocolInfoIf protocolInfo = InvokeState.getCurrentState().getProtocolInfoIf();
                    if (protocolInfo != null && protocolInfo instanceof HTTPState) {
                        HTTPState state1 = (HTTPState) protocolInfo;
                        clientID = getHostAddr(state1);
                    } else {
                        clientID = InvokeState.getCurrentSocket().getInetAddress().getHostAddress();
                    }
                    cursor.insertAfter("ClientID", clientID);
                }
            } else {
                cursor.insertAfter("ClientID", null);
            }

            if (currentUser != null) {
                cursor.insertAfter("UserID", currentUser);
            }
            if(type != null) {
                cursor.insertAfter("TYPE", type);
                cursor.insertAfter("MESSAGE", message);
            }

            if(message != null) {
                cursor.insertAfter("MESSAGE", message);
            }

            if(result != null) {
                cursor.insertAfter("RESULT", result);
            }

            if (OAuthUtil.isOAuthRequest()) {
                cursor.insertAfter("ClientApplication", OAuthUtil.getCurrentClientId());
                NSService svc = InvokeState.getCurrentService();
                if (svc != null)
                    cursor.insertAfter("ServiceName", svc.toString());
                InvokeState istate = InvokeState.getCurrentState();
                ProtocolInfoIf pi = istate.getProtocolInfoIf();

                if (pi instanceof ProtocolState) {
                    ProtocolState ps = (ProtocolState) pi;
                    String contentLength = ps.getReqHdr().getFieldValue("Content-Length");

                    try {
                        long size = (contentLength == null) ? 0 : Long.parseLong(contentLength);
                        cursor.insertAfter("RequestSize", size);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            cursor.destroy();

            auditRt.publishAudit(audit);
            // generate and send the SecurityEvent if there are subscribers
            if (EventManager.hasSubscribers(SecurityEvent.class.getName())) {
                synchronized (dateFormat) {
                    SecurityEvent event = new SecurityEvent(dateFormat.format(new Date()), clientID, AuditLogManager.getAuditServerId(), currentUser, type, message, result);
                    EventManager.sendEvent(event);
                }
            }
        } catch (Exception e) {
            Server.logError(e);
        }

    }

    /**
     * This method returns the host address.
     * @return If watt.server.securityLog.ignoreXForwardedForHeader is false
     * and the X-Forwarded-For header is set, the first entry in that header.
     * Otherwise the host address of the connection, or the external client host
     * when watt.server.securityLog.eg.enableExternalClientIP is true for a gateway connection.
     */
    public static String getHostAddr(HTTPState httpState) {
        boolean ignoreXForwardedForHeader = Config.getBooleanProperty(false, "watt.server.securityLog.ignoreXForwardedForHeader");
        boolean clientIPEnabled = Config.getBooleanProperty(false, "watt.server.securityLog.eg.enableExternalClientIP");
        String hostAddr = "";
        if (clientIPEnabled && InvokeState.isRGConnection()){
            hostAddr = httpState.getClientHost();
        }else{
            hostAddr = httpState.getHostAddr();
        }
        if (!ignoreXForwardedForHeader){
            String xForwardedFor = httpState.getRequestHeader().getFieldValue("X-Forwarded-For");
            if (Strings.isEmpty(xForwardedFor))
                return hostAddr;
            String [] ips = xForwardedFor.split(",");
            if (ips != null && ips.length >= 1)
                return ips[0].trim();
        }
        return hostAddr;
    }
}
