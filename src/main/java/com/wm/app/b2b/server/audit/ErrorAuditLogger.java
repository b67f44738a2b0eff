package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Logs any exceptions that have caused run time errors (e.g., an unhandled
 * Exception is thrown while executing a service.)
 */
public class ErrorAuditLogger extends AbstractAuditLogger {

	/**
	 * Constructor
	 *  
	 * @throws AuditException
	 */
	public ErrorAuditLogger() throws AuditException {
		super("Error Logger");
	}

	/**
	 * Returns the log entries from the File
	 * @param int numLines number of lines to return
	 * @param boolean reverse determines the direction to print the log.
	 * @param String startDate - start date to return
	 * @param String endDate - end date to resturn
	 * 
	 * @return IData[] - list of logs
	 * @throws AuditException
	 */
	public IData[] getLogEntries(
		int numLines,
		boolean reverse,
		String startDate,
		String endDate)
		throws AuditException {

		// The entries are changed in place, so the array handed back is the same one the reader
		// returned.
		IData[] entries =
			auditReader.readAuditEntries(numLines, reverse, startDate, endDate);

		// Due to the previous string formatting of logging error, we need to format
		// some of the fields from localized string back to string array.
		// And since we're dealing with IData, re-write them to output
		String msg;
		String stack;
		for (IData entry : entries) {
			IDataCursor cursor = entry.getCursor();

			// tokenize and set the string array
			if (cursor.first("ErrorMessage")) {
				msg = (String) cursor.getValue();
				cursor.setValue(stringToArray(msg));
			}

			// tokenize and set the string array
			if (cursor.first("ErrStackTrace")) {
				stack = (String) cursor.getValue();
				cursor.setValue(stringToArray(stack));
			}

			// since ServiceStack can be null, we need to check if it's null
			// if it is null, it stays null
			// otherwise, do the same routine as ErrorMessage or ErrStackTrace
			if (cursor.first("ServiceStack")) {
				stack = (String) cursor.getValue();
				// A null ServiceStack stays null, where stringToArray would have turned it into an
				// empty array.
				cursor.setValue(stack == null ? null : stringToArray(stack));
			}

			// Replace a null ParentContextID (for CLI formatting)
			AuditUtils.replaceNullValue(cursor, "ParentContextID");

			// Each cursor is destroyed after its own entry, and the loop opens a new one for the
			// next entry.
			cursor.destroy();
		}

		return entries;
	}


	/**
	 * Splits the string into its lines.
	 * 
	 * @param str String to be split
	 * @return array of lines, empty if str is null
	 */
	private String[] stringToArray(String str) {
		if ( str == null ) {
			return new String[0];
		}
		// StringTokenizer skips empty tokens, so blank lines vanish; for example, "a\n\nb" gives
		// ["a","b"].
		StringTokenizer tokenizer = new StringTokenizer(str, "\n");

		String[] arr = new String[tokenizer.countTokens()];
		for ( int j=0; ( j < arr.length ) && tokenizer.hasMoreTokens(); j++ ) {
			arr[j] = tokenizer.nextToken();
		}
		return arr;
	}

	/**
	 * Logs audit record of the error. 
	 * 
	 * @param stackTrace
	 * @param message
	 * @param nodeName
	 */
	public void writeLog(String stackTrace, String message, String nodeName) {
		//check if logger is enabled - if false, nothing is done
		if(!isLoggerEnabled()){
			return;
		}

		IAuditRuntime auditRt = null;
		InvokeState invokeState = InvokeState.getCurrentState();

		// if there's an invokeState, use the audit from there
		// and if it's server-configured settings are not to have exception events, just return
		if ( invokeState != null ) {
			// When invocation settings turn off exception events, nothing is logged and no
			// ErrorEvent is sent.
			if ( !invokeState.getExceptionEvents() ) {
				return;
			}
			auditRt = invokeState.getAuditRuntime();
		}
		IData audit = null;
		try {
			// if auditRt is null, go ahead and use the pushContext version
			if (auditRt == null || auditRt.getContextStack().length < 1) {
				auditRt = AuditLogManager.getAuditRuntime();
				auditRt.pushContext();
			}

			// Set before any step that can throw, so the catch below can tell a failure before the
			// record existed from a failure while publishing it.
			audit = IDataFactory.create();

			IDataCursor cursor = audit.getCursor();

			cursor.insertAfter(
				"AuditRecordType",
				"com.wm.app.b2b.server.audit.type.ErrorRecordType");

			//no need to set id since it'll be generated.
			byte [] barray = null;

			if (stackTrace != null) {
				cursor.insertAfter("ErrStackTrace", stackTrace);
			}
			if (message != null) {
				cursor.insertAfter("ErrorMessage", message);
			}
			if (nodeName != null) {
				cursor.insertAfter("ServiceName", nodeName);
			}
			// For a call made outside any invocation, invokeState is null and this returns null,
			// so no ServiceStack field is written.
			String svcStack = getServiceStack(invokeState);
			if (svcStack != null) {
				cursor.insertAfter("ServiceStack", svcStack);
			}
			
			cursor.destroy();

			//we are not going to pop no matter how the method exits.
			auditRt.publishAudit(audit);

			// publish error event now
			if (EventManager.hasSubscribers(ErrorEvent.class.getName())) {
				ErrorEvent event = new ErrorEvent(stackTrace, message, nodeName);
				EventManager.sendEvent(event);
			}

		} catch (AuditException ae) {
			if ( audit == null ) {
				JournalLogger.logError(9998, 95, 
					new Object[]{Strings.getErrorText(ae,false)}); 
			} else {
				// Message 10 logs the failed record along with the error; 9998 only gets the error
				// text.
				JournalLogger.logError(10, 95,
					new Object[]{ae.getLocalizedMessage(),audit,Strings.getErrorText(ae,false)});
			}
		} catch (Exception e) {
			JournalLogger.logError(9998, 95,
			Strings.getErrorText(e,false));
		}
	}

	/**
	 * Get the service stack for this error; returns a \n separated list of
	 * current service names, each followed by its node path in parentheses
	 * when one is set.
	 * 
	 * @param invokeState
	 * @return String
	 */
	private String getServiceStack(InvokeState invokeState) {
		if ( invokeState == null ) {
			return null;
		}
		StringBuffer output = new StringBuffer();
		Values errorInfo = invokeState.getErrorInfo();
		if ( errorInfo != null ) {
			// This assumes $errorInfo exists whenever errorInfo is non-null; if it is absent, ei
			// is null and getCursor throws.
			IData ei = (IData)errorInfo.get("$errorInfo");
			IDataCursor eiCursor = ei.getCursor();
			@SuppressWarnings("unchecked")
			Stack<Values> callStack = (Stack<Values>)IDataUtil.get( eiCursor, "$callStack" );
			eiCursor.destroy();
			if ( callStack != null && callStack.size() > 0 ) {
				for (Values stackFrame : callStack) {
					if ( output.length() > 0) {
						output.append('\n');
					}
					output.append(stackFrame.get("$service"));
					String path = stackFrame.getString("$currentPath");
					// A null path is not equal to "", so it still gets appended as "(null)".
					if (!"".equals(path)) {
					   output.append('(');
					   output.append(stackFrame.get("$currentPath"));
					   output.append(')');
					}
				}
			}
		}
		// An empty stack gives null rather than "", and that null is what keeps ServiceStack out
		// of the record.
		return output.length() == 0 ? null : output.toString();
	}
}
