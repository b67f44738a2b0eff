/*
 * Watches property change events and acts only on the "config" property. When its value differs,
 * it logs that the Log4j configuration was lost and passes the event to the journal handler's
 * configuration-change callback, logging either success or the failure.
 */
package com.wm.app.b2b.server.util.log;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Server;
import com.wm.app.log.impl.sc.SCLogUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class Log4jPropertyChangeListener implements PropertyChangeListener {

    public static final int NINETEEN = 19;

    @Override
    public void propertyChange(PropertyChangeEvent event) {

        if ("config".equals(event.getPropertyName())) {
            // Old and new values are compared by hash code only, so configurations with equal hash
            // codes count as unchanged; both values must be non-null, because this comparison runs
            // outside the try block.
            if (event.getNewValue().hashCode() == event.getOldValue().hashCode()) {
                return; //no change in configuration
            }
            SCLogUtil.logToSys("Integration Server detected loss of its Log4j configuration. " +
                    "Integration Server is restoring its Log4j configuration.");
            try {
                // The callback is fetched twice, once for the null check and once to apply it; any
                // exception from either call is logged to the journal and the server error log
                // instead of propagating.
                if (JournalLog.getHandler().handleConfigurationChange() != null) {
                    JournalLog.getHandler().handleConfigurationChange().apply(event);
                    JournalLogger.logInfo(NINETEEN, 48);
                }
            } catch (Exception e) {
                JournalLogger.logError(9998, 48, Strings.getErrorText(e, false));
                Server.logError(e);
            }
        }
    }
}
