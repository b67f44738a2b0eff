package com.wm.app.log.impl.sc;

import org.apache.logging.log4j.Level;

/**
 * Translates between the server's level codes (0 critical, 1 error, 2 warning, 3 info, 4 debug,
 * 5 to 10 trace) and Log4j levels.
 */
public class LevelTranslator {

    public static Level findLog4jLevel(int code) {
        if (code < 0) {
            return Level.OFF;
        }
        switch (code) {
            case 0:
                return Level.FATAL;
            case 1:
                return Level.ERROR;
            case 2:
                return Level.WARN;
            case 3:
                return Level.INFO;
            case 4:
                return Level.DEBUG;
            default:
                return Level.TRACE;
        }
    }

    /**
     * The code of a Log4j level; a null level counts as info.
     */
    public static int findISLevelCode(Level level) {
        if (level == null) {
            return 3;
        }
        if (level.intLevel() == Level.OFF.intLevel()) {
            return -1;
        }
        if (level.isMoreSpecificThan(Level.FATAL)) {
            return 0;
        }
        if (level.isMoreSpecificThan(Level.ERROR)) {
            return 1;
        }
        if (level.isMoreSpecificThan(Level.WARN)) {
            return 2;
        }
        if (level.isMoreSpecificThan(Level.INFO)) {
            return 3;
        }
        if (level.isMoreSpecificThan(Level.DEBUG)) {
            return 4;
        }
        return 10;
    }
}
