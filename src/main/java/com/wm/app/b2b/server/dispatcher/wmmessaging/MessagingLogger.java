/*
 * Decides once whether a messaging producer or consumer may log, then formats and routes each log
 * call. The `_loggable` flag is set from the alias's producer-side or consumer-side switch for an
 * asset, or forced on by the alias-free constructor. `setAsset` can recompute it later. Every
 * public `logInfo`, `logDebug` and `logTrace` variant checks the flag and passes a level and a
 * header format number to `logFormatted`. That method either builds header arguments from a bundle
 * template and writes them to `JournalLogger` under facility 168, or resolves the full message
 * text and hands it to `AuditLogManager`. The second route is taken in audit mode, and nothing is
 * written if the "Messaging Logger" audit log is disabled.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.resources.EnhancedMessagingBundle;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;

public class MessagingLogger {
	/**
	 * Source of the logging switches and of the output type. It stays null for the alias-free
	 * constructor or when a null alias or type is passed.
	 */
	private MessageTrackingConfigable _alias;
	private Type _type;
	/**
	 * Starts false, so a logger built with a null alias or null type drops every call.
	 */
	private boolean _loggable = false;
	private static EnhancedMessagingBundle _messagingBundle = new EnhancedMessagingBundle();
	/**
	 * When true, `logFormatted` always takes the audit-log route, whatever the alias says.
	 */
	private boolean _auditTest = false;

	public static enum Type {
		MSG_PRODUCER, MSG_CONSUMER, JMS_PRODUCER, JMS_CONSUMER;
	}

	/**
	 * Builds a logger with no alias that always logs. With `isAudit` false, `_alias` is null, so
	 * every call goes to the journal.
	 */
	public MessagingLogger(Type type, boolean isAudit) {
		_type = type;
		_auditTest = isAudit;
		_loggable = true;
	}

	public MessagingLogger(MessageTrackingConfigable alias, Type type) {
		this(alias, type, null);
	}

	/**
	 * The asset is forwarded to the alias's check and is null when the two-argument constructor is
	 * used. A null alias or type returns early, leaving the logger silent.
	 */
	public MessagingLogger(MessageTrackingConfigable alias, Type type, String asset) {
		if (alias == null || type == null) {
			return;
		}
		_alias = alias;
		_type = type;
		switch (_type) {
		case MSG_CONSUMER:
		case JMS_CONSUMER:
			_loggable = _alias.canLogConsumerSideMessages(asset);
			break;
		case MSG_PRODUCER:
		case JMS_PRODUCER:
			_loggable = _alias.canLogProducerSideMessages(asset);
			break;
		}
	}

	/**
	 * Re-evaluates the same side-specific switch for a new asset. It has no effect on loggers
	 * built without an alias.
	 */
	public void setAsset(String asset) {
		if (_alias == null || _type == null) {
			return;
		}
		switch (_type) {
		case MSG_CONSUMER:
		case JMS_CONSUMER:
			_loggable = _alias.canLogConsumerSideMessages(asset);
			break;
		case MSG_PRODUCER:
		case JMS_PRODUCER:
			_loggable = _alias.canLogProducerSideMessages(asset);
			break;
		}
	}

	public boolean isLoggable() {
		return _loggable;
	}

	public void logInfo(int code, String uuid, String alias, String destination) {
		logInfo(code, uuid, alias, destination, null);
	}

	/**
	 * Format 3 puts uuid, alias and destination into the header.
	 */
	public void logInfo(int code, String uuid, String alias, String destination, Object[] args) {
		if (_loggable) {
			logFormatted(0, code, 3, args, uuid, alias, destination, null, null);
		}
	}

	public void logInfo(int code, String uuid, String alias, String destination, String messageID, String trigger) {
		logInfo(code, uuid, alias, destination, messageID, trigger, null);
	}

	/**
	 * With no trigger, the 4-field template (uuid, alias, destination, messageID) is used;
	 * otherwise the 5-field template is used.
	 */
	public void logInfo(int code, String uuid, String alias, String destination, String messageID, String trigger,
			Object[] args) {
		if (_loggable) {
			if (trigger == null) {
				logFormatted(0, code, 4, args, uuid, alias, destination, messageID, null);
			} else {
				logFormatted(0, code, 5, args, uuid, alias, destination, messageID, trigger);
			}
		}
	}

	public void logDebug(int code, String uuid, String alias, String destination) {
		logDebug(code, uuid, alias, destination, null);
	}

	public void logDebug(int code, String uuid, String alias, String destination, Object[] args) {
		if (_loggable) {
			logFormatted(1, code, 3, args, uuid, alias, destination, null, null);
		}
	}

	public void logDebug(int code, String uuid, String alias, String destination, String messageID, String trigger) {
		logDebug(code, uuid, alias, destination, messageID, trigger, null);
	}

	/**
	 * Unlike `logInfo`, this always uses the 5-field template, even when `trigger` is null.
	 */
	public void logDebug(int code, String uuid, String alias, String destination, String messageID, String trigger,
			Object[] args) {
		if (_loggable) {
			logFormatted(1, code, 5, args, uuid, alias, destination, messageID, trigger);
		}
	}

	/**
	 * Format 6 omits the uuid from the header, so passing null for it is harmless.
	 */
	public void logDebugWithoutUUID(int code, String alias, String destination, String messageID, String trigger) {
		if (_loggable) {
			logFormatted(1, code, 6, null, null, alias, destination, messageID, trigger);
		}
	}

	public void logInfoWithoutUUID(int code, String alias, String destination, String messageID, String trigger,
			Object[] args) {
		if (_loggable) {
			logFormatted(0, code, 6, args, null, alias, destination, messageID, trigger);
		}
	}

	public void logTraceWithoutUUID(int code, String alias, String destination, String messageID, String trigger,
			Object[] args) {
		if (_loggable) {
			logFormatted(2, code, 6, args, null, alias, destination, messageID, trigger);
		}
	}

	public void logTrace(int code, String uuid, String alias, String destination) {
		logTrace(code, uuid, alias, destination, null);
	}

	public void logTrace(int code, String uuid, String alias, String destination, Object[] args) {
		if (_loggable) {
			logFormatted(2, code, 3, args, uuid, alias, destination, null, null);
		}
	}

	public void logTrace(int code, String uuid, String alias, String destination, String messageID, String trigger) {
		logTrace(code, uuid, alias, destination, messageID, trigger, null);
	}

	public void logTrace(int code, String uuid, String alias, String destination, String messageID, String trigger,
			Object[] args) {
		if (_loggable) {
			logFormatted(2, code, 5, args, uuid, alias, destination, messageID, trigger);
		}
	}

	/**
	 * Format 2 puts only alias and trigger in the header. The empty strings fill the unused
	 * positional parameters.
	 */
	public void logTrace(int code, String alias, String trigger, Object[] args) {
		if (_loggable) {
			logFormatted(2, code, 2, args, "", alias, "", "", trigger);
		}
	}

	/**
	 * Here `destination` stays out of the journal header under format 2, but still reaches
	 * `auditLog` on the audit route.
	 */
	public void logTraceWithoutUUID(int code, String alias, String trigger, String destination, Object[] args) {
		if (_loggable) {
			logFormatted(2, code, 2, args, "", alias, destination, "", trigger);
		}
	}

	public void logInfoWithoutUUID(int code, String alias, String trigger, String destination, Object[] args) {
		if (_loggable) {
			logFormatted(0, code, 2, args, "", alias, destination, "", trigger);
		}
	}

	public void logInfo(int code, String alias, String trigger, Object[] args) {
		if (_loggable) {
			logFormatted(0, code, 2, args, "", alias, "", "", trigger);
		}
	}

	/**************************************************************/
	/** EVERYTHING BELOW DEALS WITH THE FORMAT OF LOG MESSAGES **/
	/**************************************************************/

	// level: 0 = info, 1 = debug, 2 = trace
	void logFormatted(int level, int code, int formatType, Object[] args, String uuid, String alias, String destination,
			String messageID, String trigger) {
		// The journal route runs unless audit test mode is on or the alias asks for `AUDIT_LOG`
		// output; a null alias counts as journal output.
		if (!_auditTest
				&& (_alias == null || !MessageTrackingConfigable.LOGGING_OUTPUT_TYPE.AUDIT_LOG
						.equals(_alias.getLoggingOutputType()))) {
			// The "$null" marker and null both become an empty uuid, so the template never prints
			// them.
			if (uuid == null || uuid.equals("$null")) {
				uuid = "";
			}
			// A format number outside 2 to 6 leaves `args` as given, without a header.
			if (formatType == 2) {
				args = formatArgs2(args, alias, trigger);
			} else if (formatType == 3) {
				args = formatArgs3(args, uuid, alias, destination);
			} else if (formatType == 4) {
				args = formatArgs4(args, uuid, alias, destination, messageID);
			} else if (formatType == 5) {
				args = formatArgs5(args, uuid, alias, destination, messageID, trigger);
			} else if (formatType == 6) {
				args = formatArgs6(args, alias, destination, messageID, trigger);
			}
			// Debug goes out with `logDebugPlus` level 2 and trace with level 5. Any level other
			// than 0 to 2 is silently dropped.
			switch (level) {
			case 0:
				JournalLogger.logInfo(code, 168, args);
				break;
			case 1:
				JournalLogger.logDebugPlus(2, code, 168, args);
				break;
			case 2:
				JournalLogger.logDebugPlus(5, code, 168, args);
				break;
			}
		} else if (isAuditLogEnabled()) {
			// Empty prefix and message keep the caller's arguments at positions {2} onward,
			// matching the layout the journal route produces, before `getMessage` formats them.
			args = this.assembleFinalArgs("", "", args);
			auditLog(level, code, args, uuid, alias, destination, messageID, trigger);
		}
	}

	void auditLog(int level, int code, Object[] args, String uuid, String alias, String destination, String messageID,
			String trigger) {
		String message = getMessage(code, args);
		// `_type` is non-null here because a logger with a null type never becomes loggable.
		AuditLogManager.messagingLog(level, _type.toString(),
				message, uuid, alias, destination, messageID, trigger);

	}

	static boolean isAuditLogEnabled() {
		return AuditLogManager
				.isLoggingEnabled("Messaging Logger");

	}

	/**
	 * The alias and trigger fill the two-slot template, and the resulting string becomes element 1
	 * of the final array.
	 */
	public static Object[] formatArgs2(Object[] args, String alias, String trigger) {
		Object[] standardArgs = new Object[2];
		standardArgs[0] = alias;
		standardArgs[1] = trigger;
		String prefix = "";
		String message = _messagingBundle.getString(EnhancedMessagingBundle.TWO_ARG_TEMPLATE);
		message = MessageFormat.format(message, standardArgs);
		return assembleFinalArgs(prefix, message, args);
	}

	public static Object[] formatArgs3(Object[] args, String uuid, String alias, String destination) {
		Object[] standardArgs = new Object[3];
		standardArgs[0] = uuid;
		standardArgs[1] = alias;
		standardArgs[2] = destination;
		String prefix = "";
		String message = _messagingBundle.getString(EnhancedMessagingBundle.THREE_ARG_TEMPLATE);
		message = MessageFormat.format(message, standardArgs);
		return assembleFinalArgs(prefix, message, args);
	}

	public static Object[] formatArgs4(Object[] args, String uuid, String alias, String destination, String messageID) {
		Object[] standardArgs = new Object[4];
		standardArgs[0] = uuid;
		standardArgs[1] = alias;
		standardArgs[2] = destination;
		standardArgs[3] = messageID;
		String prefix = "";
		String message = _messagingBundle.getString(EnhancedMessagingBundle.FOUR_ARG_TEMPLATE);
		message = MessageFormat.format(message, standardArgs);
		return assembleFinalArgs(prefix, message, args);
	}

	public static Object[] formatArgs5(Object[] args, String uuid, String alias, String destination, String messageID,
			String trigger) {
		Object[] standardArgs = new Object[5];
		standardArgs[0] = uuid;
		standardArgs[1] = alias;
		standardArgs[2] = destination;
		// The trigger is placed at {3} and the messageID at {4}, the reverse of the parameter
		// order.
		standardArgs[3] = trigger;
		standardArgs[4] = messageID;
		String prefix = "";
		String message = _messagingBundle.getString(EnhancedMessagingBundle.FIVE_ARG_TEMPLATE);
		message = MessageFormat.format(message, standardArgs);
		return assembleFinalArgs(prefix, message, args);
	}

	public static Object[] formatArgs6(Object[] args, String alias, String destination, String messageID,
			String trigger) {
		// Four slots are used because the uuid is absent: alias {0}, destination {1}, trigger {2},
		// messageID {3}.
		Object[] standardArgs = new Object[4];
		standardArgs[0] = alias;
		standardArgs[1] = destination;
		standardArgs[2] = trigger;
		standardArgs[3] = messageID;
		String prefix = "";
		String message = _messagingBundle.getString(EnhancedMessagingBundle.FOUR_ARG_NO_UUID_TEMPLATE);
		message = MessageFormat.format(message, standardArgs);
		return assembleFinalArgs(prefix, message, args);
	}

	/**
	 * Prepends prefix and message to the caller's arguments. For example, args {"q","5"} yields
	 * {prefix, message, "q", "5"}. Null or empty args yield a two-element array.
	 */
	public static Object[] assembleFinalArgs(String prefix, String message, Object[] args) {
		Object[] finalArgs = null;
		if ((args != null) && (args.length > 0)) {
			finalArgs = new Object[args.length + 2];
			finalArgs[0] = prefix;
			finalArgs[1] = message;

			int i = 0;
			for (Object arg : args) {
				finalArgs[(i + 2)] = args[(i++)];
			}
		} else {
			finalArgs = new String[2];
			finalArgs[0] = prefix;
			finalArgs[1] = message;
		}
		return finalArgs;
	}

	/**
	 * Looks up the key "168." plus the code, so code 12 reads "168.12". The template is returned
	 * unformatted when `args` is null.
	 */
	public static String getMessage(int code, Object[] args) {
		String key = new StringBuilder().append("168.").append(String.valueOf(code)).toString();
		String message = _messagingBundle.getString(key);
		if ((args != null) && (message != null)) {
			message = MessageFormat.format(message, args);
		}
		return message;
	}
}
