package com.wm.app.log.impl.sc;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogFailureListener;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.impl.basic.BasicLogEntry;
import com.talrero.sc.logging.log4j2.message.JournalLogMessage;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;

/**
 * A consumer that hands the entries it lets through to its listener as Log4j messages. The
 * logger of an entry is named by product and facility, such as ISS.0012; a level set for that
 * logger (see {@link #setFilter}) takes the place of the consumer's filter level.
 */
public class SCLogConsumer extends JournalLogConsumer {

    private volatile SCLogListener scListener;
    private final Map<String, Level> loggerLevels = new ConcurrentHashMap<>();

    public SCLogConsumer(Collection<JournalLogFailureListener> failureListeners) {
        super(failureListeners);
    }

    public void setListener(SCLogListener listener) {
        this.scListener = listener;
    }

    /**
     * A null listener stops both kinds of delivery.
     */
    @Override
    public void setListener(JournalLogListener listener) {
        super.setListener(listener);
        if (listener == null) {
            scListener = null;
        }
    }

    /**
     * Sets the level of one logger; a null level removes it.
     */
    public void setFilter(String logger, Level level) {
        if (logger == null) {
            return;
        }
        if (level == null) {
            loggerLevels.remove(logger);
        } else {
            loggerLevels.put(logger, level);
        }
    }

    public static String loggerName(String productId, int major) {
        return String.format("%s.%04d", productId, major);
    }

    @Override
    public void deliver(JournalLogEntry entry) {
        SCLogListener l = scListener;
        if (l == null) {
            super.deliver(entry);
            return;
        }
        String logger = loggerName(entry.getProductId(), entry.getMajor());
        Level own = loggerLevels.get(logger);
        if (own != null) {
            if (entry.getLevel() > LevelTranslator.findISLevelCode(own)) {
                return;
            }
        } else if (!accepts(entry.getProductId(), entry.getMajor(), entry.getLevel())) {
            return;
        }
        l.processEntry(toMessage(entry), LevelTranslator.findLog4jLevel(entry.getLevel()), logger);
    }

    static JournalLogMessage toMessage(JournalLogEntry entry) {
        String text = entry instanceof BasicLogEntry
                ? ((BasicLogEntry) entry).getText(SCLogProducer.CLASS_LOADER, Locale.getDefault())
                : entry.getMessage();
        Throwable t = null;
        Object[] parms = entry.getParms();
        if (parms != null && entry.getLevel() <= 1) {
            for (Object p : parms) {
                if (p instanceof Throwable) {
                    t = (Throwable) p;
                    break;
                }
            }
        }
        return new JournalLogMessage(entry.getProductId(), entry.getMajor(), entry.getMinor(), text, parms, t);
    }
}
