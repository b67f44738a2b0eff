/*
 * Writes the sub-component of a journal message into the log pattern, or the fixed 0000 for any
 * other event. It takes no options.
 */
package com.talrero.sc.logging.log4j2.pattern;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternConverter;

/**
 * %scgSubComp: the facility of a journal message, four digits wide; 0000 for other events.
 */
@Plugin(name = "ScgSubComponentConverter", category = PatternConverter.CATEGORY)
@ConverterKeys({"scgSubComp"})
public final class SubComponentConverter extends LogEventPatternConverter {

    private SubComponentConverter() {
        super("scgSubComp", "scgSubComp");
    }

    public static SubComponentConverter newInstance(String[] options) {
        return new SubComponentConverter();
    }

    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        if (event.getMessage() instanceof JournalLogMessage) {
            // The value is appended exactly as getLoggerSubComponent returns it, with no padding
            // here, so its width depends on that method.
            toAppendTo.append(((JournalLogMessage) event.getMessage()).getLoggerSubComponent());
        } else {
            // Four zeros keep the column as wide as the documented four digits when the event
            // carries another kind of message.
            toAppendTo.append("0000");
        }
    }
}
