package com.wm.app.log.impl.sc;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.Message;

/**
 * Receives the journal log entries of a consumer as Log4j messages, with their Log4j level and
 * the name of the logger they belong to.
 */
public interface SCLogListener {
    void processEntry(Message message, Level level, String logger);
}
