package com.talrero.sc.logging.log4j2.pattern;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternConverter;

/**
 * %scgLogger{width}: the name of the logger, cut to its last characters when it is longer than
 * the width and padded with spaces when shorter, so that columns line up.
 */
@Plugin(name = "ScgLoggerConverter", category = PatternConverter.CATEGORY)
@ConverterKeys({"scgLogger"})
public final class LoggerConverter extends LogEventPatternConverter {

    private final int width;

    private LoggerConverter(int width) {
        super("scgLogger", "scgLogger");
        this.width = width;
    }

    public static LoggerConverter newInstance(String[] options) {
        int w = 0;
        if (options != null && options.length > 0) {
            try {
                w = Integer.parseInt(options[0].trim());
            } catch (NumberFormatException e) {
                // no width
            }
        }
        return new LoggerConverter(w);
    }

    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        String name = event.getLoggerName() == null ? "" : event.getLoggerName();
        if (width > 0 && name.length() > width) {
            name = name.substring(name.length() - width);
        }
        toAppendTo.append(name);
        for (int i = name.length(); i < width; i++) {
            toAppendTo.append(' ');
        }
    }
}
