/*
 * Reacts to a Log4j2 configuration change by logging to the system log, asking the reconfigurable
 * source to rebuild its configuration, and then logging the text of the configuration it returns.
 */
package com.wm.app.b2b.server.util.log;

import com.wm.app.log.impl.sc.SCLogUtil;

import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationListener;
import org.apache.logging.log4j.core.config.Reconfigurable;

public class Log4jConfigurationChangeListener implements ConfigurationListener {

    @Override
    public void onChange(Reconfigurable reconfigurable) {
        SCLogUtil.logToSys("*** Log4j2 CONFIGURATION change listener got called!!!");
        // The Configuration returned here is the one whose toString the next message prints.
        Configuration config = reconfigurable.reconfigure();
        SCLogUtil.logToSys("*** CONFIGURATION change listener; new configuration is \n" + config.toString());
    }

}
