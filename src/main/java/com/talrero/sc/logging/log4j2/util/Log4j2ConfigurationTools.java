package com.talrero.sc.logging.log4j2.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Changes the running Log4j configuration: logger levels, additivity and appenders.
 */
public class Log4j2ConfigurationTools {

    /**
     * The configuration of the named logger itself, made when create is true and it has none;
     * null when it has none and create is false.
     */
    static LoggerConfig ownConfig(String name, boolean create, Configuration config) {
        LoggerConfig lc = config.getLoggerConfig(name);
        if (lc.getName().equals(name)) {
            return lc;
        }
        if (!create) {
            return null;
        }
        LoggerConfig own = new LoggerConfig(name, lc.getLevel(), true);
        own.setParent(lc);
        config.addLogger(name, own);
        return own;
    }

    public static void setLoggerLevel(String name, Level level, boolean create, LoggerContext ctx) {
        if (name == null || level == null) {
            return;
        }
        LoggerConfig lc = ownConfig(name, create, ctx.getConfiguration());
        if (lc != null) {
            lc.setLevel(level);
            ctx.updateLoggers();
        }
    }

    public static void setLoggerAdditivity(String name, boolean additive, LoggerContext ctx) {
        LoggerConfig lc = ownConfig(name, true, ctx.getConfiguration());
        lc.setAdditive(additive);
        ctx.updateLoggers();
    }

    /**
     * Adds the appender to the logger's own configuration, at the level given.
     */
    public static void addAppender(Logger logger, Appender appender, Level level, LoggerContext ctx) {
        LoggerConfig lc = ownConfig(logger.getName(), true, ctx.getConfiguration());
        lc.removeAppender(appender.getName());
        lc.addAppender(appender, null, null);
        if (level != null) {
            lc.setLevel(level);
        }
        ctx.updateLoggers();
    }

    public static void removeAppender(String loggerName, String appenderName, LoggerContext ctx) {
        LoggerConfig lc = ownConfig(loggerName, false, ctx.getConfiguration());
        if (lc != null) {
            lc.removeAppender(appenderName);
            ctx.updateLoggers();
        }
    }
}
