/*
 * A thin wrapper that forwards debug and info messages to a Log4j logger.
 */
package com.zallador.metering.agent.logger;

import org.apache.logging.log4j.LogManager;

/**
 * Logger of the metering agent and its measures.
 */
public class Logger {

    private final org.apache.logging.log4j.Logger log;

    public Logger(Class<?> owner) {
        // The logger takes the owner's class name, the same name that Diagnoser checks for usage
        // records.
        log = LogManager.getLogger(owner);
    }

    public void debug(String message) {
        log.debug(message);
    }

    public void info(String message) {
        log.info(message);
    }
}
