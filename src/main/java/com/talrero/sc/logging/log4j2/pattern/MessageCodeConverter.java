/*
 * Renders a journal message's code as a zero-padded decimal in the log pattern. newInstance reads
 * the width option once, when Log4j builds the pattern, and format pads each event's code to that
 * width.
 */
package com.talrero.sc.logging.log4j2.pattern;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternConverter;

/**
 * %scgMsgCode{width}: the number of a journal message, padded with zeros to the width (4 when
 * none is given); zeros for other events.
 */
@Plugin(name = "ScgMessageCodeConverter", category = PatternConverter.CATEGORY)
@ConverterKeys({"scgMsgCode"})
public final class MessageCodeConverter extends LogEventPatternConverter {

    private final int width;

    private MessageCodeConverter(int width) {
        super("scgMsgCode", "scgMsgCode");
        this.width = width;
    }

    public static MessageCodeConverter newInstance(String[] options) {
        // Four is the width when no option is given or the option is not an integer. A zero or
        // negative width adds no padding.
        int w = 4;
        if (options != null && options.length > 0) {
            try {
                w = Integer.parseInt(options[0].trim());
            } catch (NumberFormatException e) {
                // keep 4
            }
        }
        return new MessageCodeConverter(w);
    }

    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        // Events whose message is not a journal message show code 0, so at width 4 they print
        // 0000.
        String code = event.getMessage() instanceof JournalLogMessage
                ? Integer.toString(((JournalLogMessage) event.getMessage()).getMessageCode()) : "0";
        // This only pads and never cuts: at width 4, code 7 prints 0007 and code 123456 prints
        // unchanged.
        for (int i = code.length(); i < width; i++) {
            toAppendTo.append('0');
        }
        toAppendTo.append(code);
    }
}
