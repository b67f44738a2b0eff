package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogFailureListener;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.basic.BasicLogEntry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * JournalLogManager that will be called by resource adapters
 * to format log messages.  Errors are written to the server's error log
 * and every entry is passed on to the server's journal log producer.
 *
 * Note that only the createProducer() method is supported.
 */
public class SCCLogManager implements JournalLogManager, Serializable {
		
	JournalLogManager ismgr;
	JournalLogProducer isprd;
	
	// The logLevel allows for setting the level of all log messages.
	
	// The default is no change, all messages are logged at the desired level.
	public static final int NO_OVERRIDE_LOG_LEVEL = -1;
	int logLevel = NO_OVERRIDE_LOG_LEVEL;

	/**
	 * Indexed by log level, where 0 is the most severe. getMessageId maps levels above 4 to "V"
	 * followed by the level minus 4, so level 6 gives "V2".
	 */
	static final String[] LEVELSUFFIX = {"C", "E", "W", "I", "D", "V"} ;

	/**
	 * The most getter values formatErrorMsg appends for one exception.
	 */
	public static final int MAX_METHODS = 3 ;
	
	/**
	 * Takes the server's journal manager and producer at construction time. Every entry is
	 * forwarded to that producer.
	 */
	public SCCLogManager() {
		ismgr = JournalLog.getManager();
		isprd = ismgr.createProducer();
	}
	/**
	 * Allows setting of the logLevel configuration.  This will allow an administrator to change
	 * the logged messages to all be at a specific verbosity level.
	 * 
	 * @param desiredLogLevel
	 */
	public SCCLogManager(int desiredLogLevel) {
	  this();
		logLevel = desiredLogLevel;
	}

	public JournalLogProducer createProducer() {
		return new SCLogMgrProducer();
	}

	/**
	 * Only createProducer is supported. This method and registerFailureNotify always throw.
	 */
	public JournalLogConsumer createConsumer() {
		throw new UnsupportedOperationException();
	}

	public void registerFailureNotify(JournalLogFailureListener listener) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Log entry whose message is looked up in a resource bundle and
	 * prefixed with a message id.
	 * 
	 * The following flat file message sample is used for the format:
	 * [JSR100EXP.0001.0001E] MessageBuilder  Method=getInstance
	 */
	static class SCCLogEntry extends BasicLogEntry implements Serializable {
		String bundle;
		String productId;
		Integer major;
		Integer minor;
		Integer level;
		String dfltTxt;
		Object[] parms;
		
		/**
		 * Collects the log parameters for this entry.
		 * 
		 * @param bundle
		 * @param productId
		 * @param majorCode
		 * @param minorCode
		 * @param level
		 * @param dfltTxt
		 * @param parms
		 */
		public SCCLogEntry(String bundle, String productId, 
		        int majorCode, int minorCode, int level, 
				String dfltTxt, Object[] parms) {
			super();
			
			this.bundle = bundle;
			this.productId = productId;
			this.dfltTxt = dfltTxt;
			this.parms = parms;
			
			// Boxed so that major and minor print as plain numbers in getBundleKey and in
			// appendIntPadded.
			this.major = new Integer(majorCode);
			this.minor = new Integer(minorCode);
			this.level = new Integer(level);
		}
		
		/**
		 * Returns the logging string, formatted and in the default locale's language.
		 */
		public String getMessage() {
			ResourceBundle b = null;
			String m = null;
			Locale loc = Locale.getDefault();
	
			try {
				if (bundle != null) {

					b = ResourceBundle.getBundle(bundle, loc);
					// The bundle key is "major.minor" without padding; major 12 and minor 3 give
					// "12.3".
					m = b.getString(getBundleKey());
				}
			} catch (MissingResourceException e) {}
			
			// If the key is missing and dfltTxt is null, m stays null and format() falls back to a
			// generated message.
			if (m == null && dfltTxt != null)
				m = "Message not found in \"" + bundle + "\". " + dfltTxt;

			return (new String (format(m)).trim());
		}

		private String getBundleKey() {
			return major + "." + minor;
		}
		
		private String format(String msgformat) {
			String s = null;
			int i, iParms;
			
			 if (parms == null) {
			 	iParms = 0;
			 } else {
			 	iParms = parms.length;
			 }

			if (msgformat != null) 
				try {
					// A MessageFormat pattern that fails to parse lands in the catch block, which
					// then uses the raw pattern text.
					MessageFormat mf = new MessageFormat(msgformat);

					if (productId == null)
						s = mf.format(parms);
					else {
						StringBuffer sb = new StringBuffer();
						sb.append(getMessageId());
						sb.append(" ");
						sb.append(mf.format(parms));
						s = sb.toString();
					}
				} catch (Exception e) {
					if (msgformat != null) {
						if (productId == null)
							s = msgformat;
						else
							s = getMessageId() + " " + msgformat;
					}
				}

			// This is reached only when msgformat was null. It builds a pattern such as " 0={0}
			// 1={1}" so the parameters still appear in the output.
			if (s == null) {
				StringBuffer sb = new StringBuffer();

				sb.append(getMessageId());

				sb.append("  Message not found in \"");
				sb.append(bundle);
				sb.append("\".");

				for (i = 0; i < iParms; i++) {
					sb.append(" ");
					sb.append(i);
					sb.append("={");
					sb.append(i);
					sb.append("}");
				}

				MessageFormat mf = new MessageFormat(sb.toString());
				s = mf.format(parms);
			}

			return s;
		}

		/**
		 * Returns the message id, e.g. [PRODUCT.0001.0001E].
		 * 
		 * @return the message id
		 */
		private String getMessageId() {
			StringBuffer sb = new StringBuffer();
			
			sb.append("[");
			sb.append(productId);
			sb.append(".");
			appendIntPadded(sb, major, 4);
			sb.append(".");
			appendIntPadded(sb, minor, 4);
			int lev = level.intValue();
			// A negative level would throw ArrayIndexOutOfBoundsException here.
			if ( lev <= 4 ) {
				sb.append(LEVELSUFFIX[lev]);
			} else {
				sb.append(LEVELSUFFIX[5]);
				sb.append(lev-4);
			}
			sb.append("]");

			return new String(sb);
		}

		private void appendIntPadded(StringBuffer sb, Integer in, int width) {
			String s = in.toString();
			// Pads on the left to the given width; 7 with width 4 gives "0007". Longer values are
			// not truncated.
			int pads = width - s.length();
			if (pads > 0)
				while (pads-- > 0)
					sb.append('0');
			sb.append(s);
		}
	}
	
	static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter( writer );
		t.printStackTrace( printWriter );
		String ret = writer.toString();
		return ret ;
	}
	
	
	/**
	 * Returns the message, then the class name, then up to MAX_METHODS " Name = [value]" pairs
	 * taken from nullary get methods that return a String or a primitive. Any reflection failure
	 * is swallowed and the text gathered so far is returned.
	 */
	public static String formatErrorMsg(Throwable error) { 
		if (error == null) return null ;
		
		String msg = error.getLocalizedMessage() ; 

		try {
			Class c = error.getClass(); 

			if (msg == null) {
				msg = error.getMessage();
			}
			
			// class
			if (msg != null) {
				msg += (" " + c.getName());
			} else {
				msg = c.getName() ;
			}
			
			int hits = 0 ;
			// getDeclaredMethods covers only the exception's own class, not inherited getters, and
			// the order of the methods is not defined.
			Method[] methods = c.getDeclaredMethods() ;
			for (int i=0; methods != null && i<methods.length && hits < MAX_METHODS; i++) {
				Method m = methods[i] ;
				
				// get() methods
				if (m.getName().equals("getMessage")
				    || m.getName().equals("getLocalizedMessage")) 
				{
					continue ;
				}
				
				Class rt = m.getReturnType() ;
				if (rt == String.class || rt.isPrimitive()) {
					
					// care only about nullary methods
					Class[] cp = m.getParameterTypes() ;
					if (cp.length != 0) continue ; 
					
					String name = m.getName() ;
					if (name.length() > 3 && name.startsWith("get")) {
						// The hit is counted before the invoke, so a getter that throws still uses
						// up one of the MAX_METHODS slots.
						hits++;
						
						// invoke method
						try {
							msg += (" " + name.substring(3) 
							      + " = [" + m.invoke(error) + "]") ;
						} catch (Exception e) {}
					} 
				} 
			}

		} catch ( Exception e ) {}
		

		return msg ;
	}
	
	
	/* methods to provide Serializable persistance */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Only logLevel is serialized. ismgr and isprd are taken again from the server's journal
		// log after deserialization.
		logLevel = in.readInt();
		ismgr = JournalLog.getManager();
		isprd = ismgr.createProducer();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(logLevel);
	}

	class SCLogMgrProducer extends JournalLogProducer  {
			
			public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level, String dfltTxt, Object[] parms, boolean lookupByMajor) {
				logEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms);
			}
			
			public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level, String dfltTxt, Object[] parms) {

			  // critical and error entries also go to the error log
			  if (level <= 1 ) {
			    String stacktrace = null ;
			    for (int i=0; parms !=null && i<parms.length; i++) {
			      if (parms[i] instanceof Throwable) {
			        stacktrace = getStackTrace((Throwable)parms[i]) ;
			        parms[i] = formatErrorMsg((Throwable)parms[i]) ;
			        break;
			      }
			    }
			    
			    // create JournalLog entry
			    JournalLogEntry entry = new SCCLogEntry( bundle, productId, majorCode, minorCode, level, dfltTxt, parms);
			    AuditLogManager.errorLog(stacktrace, entry.getMessage());
			  }
		  
				// The override changes only the level sent to the journal log. The error-log
				// decision above already used the original level.
				if (logLevel != NO_OVERRIDE_LOG_LEVEL) {
					// Forces a change in the logLevel.
					level = logLevel;
				}

				// still submit it to the server's journal log
				isprd.logEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms);
			}

			/**
			 * Always reports that there are listeners, so callers always build and submit the
			 * entry.
			 */
			public boolean anyListeners(
					String bundle,
					int majorCode,
					int minorCode) {
				return true;
			}
			
	}

}
