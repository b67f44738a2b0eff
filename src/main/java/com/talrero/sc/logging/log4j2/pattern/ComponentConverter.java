/*
 * Log4j pattern converter plugin under the key scgComp. For each event it appends the component of
 * a JournalLogMessage, or the fixed text ISS for any other message.
 */
package com.talrero.sc.logging.log4j2.pattern;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternConverter;

/**
 * %scgComp: the product id of a journal message, such as ISS; ISS for other events.
 */
@Plugin(name = "ScgComponentConverter", category = PatternConverter.CATEGORY)
@ConverterKeys({"scgComp"})
public final class ComponentConverter extends LogEventPatternConverter {

    private ComponentConverter() {
        super("scgComp", "scgComp");
    }

    // Log4j calls this factory when it builds a pattern layout. The options are ignored and each
    // call returns a new converter.
    public static ComponentConverter newInstance(String[] options) {
        return new ComponentConverter();
    }

    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        // instanceof is also false for a null message, which therefore writes ISS.
        if (event.getMessage() instanceof JournalLogMessage) {
            toAppendTo.append(((JournalLogMessage) event.getMessage()).getLoggerComponent());
        } else {
            toAppendTo.append("ISS");
        }
    }
}
