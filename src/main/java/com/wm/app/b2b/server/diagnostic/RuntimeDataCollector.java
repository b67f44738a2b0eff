/*
 * Collects a snapshot of a running server's state into plain-text reports, one per topic. The
 * topics are service usage, messaging and JMS triggers, JDBC pools, listener ports, threads and
 * their thread-local contents, server statistics, store settings, scheduled tasks, client socket
 * pools and an optional add-on package's data. getRuntimeData drives the fixed sequence. Each
 * topic method renders its text into its own in-memory buffer through a PrintWriter and then
 * passes the bytes to DiagUtil.write, or writes them directly, under an entry name beginning with
 * "runtime/". The zip flag and out are passed unchanged to every method, and several methods cast
 * out to ZipOutputStream, so a caller passing zip=true must supply that type.
 */
package com.wm.app.b2b.server.diagnostic;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.StrategyUtil;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.util.tx.TXRmtJobMgr;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.net.socket.pool.SocketPool;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static members, so callers use it without an instance. The column format constants
 * below are shared by the tabular JDBC and statistics reports.
 */
public class RuntimeDataCollector {

	/**
	 * Column formats for the tabular JDBC pool report. Concatenated into one format string, each
	 * column after the first is preceded by two spaces, giving a row of 30+32+8+8+9+9+13+18 = 127
	 * characters when no value overflows its width.
	 */
	private static final String JDBC_COL1_FMT = "%-30s";
	private static final String JDBC_COL2_FMT = "  %-30s";
	private static final String JDBC_COL3_FMT = "  %-6s";
	private static final String JDBC_COL4_FMT = "  %-6s";
	private static final String JDBC_COL5_FMT = "  %-7s";
	private static final String JDBC_COL6_FMT = "  %-7s";
	private static final String JDBC_COL7_FMT = "  %-11s";
	/**
	 * Unlike the other columns this one has no minus flag, so the milliseconds figure is
	 * right-aligned: "12" becomes fourteen spaces followed by "12".
	 */
	private static final String JDBC_COL8_FMT = "  %16s";
	
	/**
	 * Column formats for the tabular statistics report: a left-aligned 26-character label and
	 * three right-aligned 10-character values, each preceded by two spaces, 62 characters per row.
	 */
	private static final String STATS_COL1_FMT = "%-26s";
	private static final String STATS_COL2_FMT = "  %10s";
	private static final String STATS_COL3_FMT = "  %10s";
	private static final String STATS_COL4_FMT = "  %10s";

	/**
	 * Writes every report section to out in a fixed order. The pub-sub license is queried
	 * separately before the trigger section and before the store section. An IOException or
	 * runtime exception from any section except the last ends the run and leaves the later
	 * sections unwritten.
	 */
	public static void getRuntimeData(boolean zip, OutputStream out)
			throws ZipException, IOException {

		getServiceUsageInfo(zip, out);

		if (isPubSubLicense()) {
			getTriggerInfo(zip, out);
		}
		
		getJmsTriggerInfo(zip, out);

		getJDBCPoolInfo(zip, out);

		getPortsInfo(zip, out);

		getThreadList(zip, out);
		getThreadDump(zip, out);
		getThreadLocalDump(zip, out);
		getServerStats(zip, out);
		
		if (isPubSubLicense()) {
			getStoreSettings(zip, out);
		}
		
		getSchedulerInfo(zip, out);

		getSocketPoolInfo(zip, out);

		// The final add-on section is wrapped so that exceptions it does not handle itself, such
		// as a failure while writing its entry, are only logged and do not reach the caller after
		// all other sections have been written.
		try {
			getTradingNetworksData(zip, out);
		}
		catch (Exception ex) {
			Server.logError(ex);
		}
	}

	/**
	 * Queried on every call; nothing is cached in this class.
	 */
	public static boolean isPubSubLicense() {
		return KeyInfo.getISComponentInfo().isPubSubLicensed();
	}

	/**
	 * Reports the configuration of the document, trigger, outbound and XA recovery stores.
	 * Broker-dependent values are replaced by fixed placeholder text when Configurator reports no
	 * broker configured, so the file always carries the same set of labels.
	 */
	private static void getStoreSettings(boolean zip, OutputStream out)
	throws ZipException, IOException {
		String filename = "runtime/StoreSettings.txt";

		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			
			DiagUtil.printHeader(writer, "Store Settings");
			
			writer.println("Document Store Settings");

			// Document Store Settings
			writer.println("-----------------------");
			writer.print("   Store Location: ");
			writer.println(Configurator.getDefaultStoreDBGroup());
			writer.print("   Initial Store Size(MB): ");
			writer.println(Configurator.getDefaultStoreDBSize());

			if (Configurator.isBrokerConfigured()) {
				// The three counters stay 0 when the strategy info array is empty or its lookups
				// throw. A zero in the report can therefore mean either a real zero or unavailable
				// data.
				int maxDocsDefStore = 0;
				int minDocsDefStore = 0;
				int curDocsDefStore = 0;
				try {
					// Only the first entry of the returned array is read.
					IData[] ids = StrategyUtil.getInfo("InboundDeliveryStrategy");
					if (ids.length > 0) {
						curDocsDefStore = ValuesEmulator.getInt(ids[0], "ACTIVE_KEY");
						maxDocsDefStore = ValuesEmulator.getInt(ids[0], "MAX_KEY");
						minDocsDefStore = ValuesEmulator.getInt(ids[0], "MIN_KEY");
					}

				} catch (IllegalArgumentException e) {
				} catch (ControlException e) {
				}
				writer.print("   Capacity(Documents): ");
				writer.println(maxDocsDefStore);
				writer.print("   Refill Level(Documents): ");
				writer.println(minDocsDefStore);
				writer.print("   Current Documents: ");
				writer.println(curDocsDefStore);
			}
			else {
				writer.println("   Capacity(Documents): (Broker Not Configured)");
				writer.println("   Refill Level(Documents): (Broker Not Configured)");
				writer.println("   Current Documents: (Broker Not Configured)");
			}

			writer.println();
			writer.println();

			// Trigger Document Store Settings
			writer.println("Trigger Document Store");
			writer.println("----------------------");
			writer.print("   Store Location: ");
			writer.println(Configurator.getTriggerStoreDBGroup());
			writer.print("   Initial Store Size(MB): ");
			writer.println(Configurator.getTriggerStoreDBSize());

			// One cursor over the processor properties serves both the queuing flag and the
			// trigger user line below.
			IData processorProps = Configurator.getProcessorProps();
			IDataCursor proc = processorProps.getCursor();

			// History and client-side queuing are shown only when a broker is configured and
			// exactly-once support is off. Either other case prints Not Available for both lines.
			if (Configurator.isBrokerConfigured() && (!Configurator.isExactlyOnceSupported())) {
				writer.print("   Inbound Document History(Minutes): ");
				writer.println(Configurator.getDefaultMsgHistoryTime());
				writer.print("   Inbound Client Side Queuing: ");
				// Only the exact lowercase string "on" prints On. Any other value, including null
				// or "ON", prints Off.
				writer.println(("on".equals(IDataUtil.getString(proc, "INBOUNDQUEUING")) ? "On" : "Off"));
			}
			else {
				writer.println("   Inbound Document History(Minutes): Not Available");
				writer.println("   Inbound Client Side Queuing: Not Available");
			}

			writer.print("   Run Trigger Service As User: ");
			writer.println(IDataUtil.getString(proc, "TRIGGERUSER"));
			writer.println();
			writer.println();
		
			// Outbound Document Store Settings
			writer.println("Outbound Document Store");
			writer.println("-----------------------");

			if (Configurator.isBrokerConfigured()) {
				writer.print("   Current Documents in Outbound Store: ");
				writer.println(StrategyUtil.getOutboundMessageCount());
				writer.print("   Maximum Documents to Send per Transaction: ");
				writer.println(Configurator.getOutboundBrokerDocReaderMax());
			}
			else {
				writer.println("   Current Documents in Outbound Store: (Broker Not Configured)");
				writer.println("   Maximum Documents to Send per Transaction: (Broker Not Configured)");
			}

			writer.println();
			writer.println();
			

			// XA Recovery Store Settings
			writer.println("XA Recovery Store");
			writer.println("-----------------");
			writer.print("   Store Location: ");
			// The XA recovery store has its own Configurator class, named in full here because the
			// simple name already refers to the dispatcher Configurator imported above.
			writer.println(com.wm.app.b2b.server.jca.transactions.recovery.store.Configurator.getDefaultStoreDBGroup());
			writer.print("   Initial Store Size(MB): ");
			writer.println(com.wm.app.b2b.server.jca.transactions.recovery.store.Configurator.getDefaultStoreDBSize());

			// Closing the writer before DiagUtil.write flushes all buffered text into baos. The
			// repeated close in finally then does nothing, because a closed PrintWriter ignores
			// further close calls and closing a ByteArrayOutputStream has no effect. The other
			// sections follow the same pattern.
			writer.flush();
			writer.close();
			
			DiagUtil.write(zip, out, baos, "runtime/StoreSettings.txt");
			
		} finally {
			if (writer != null)
				writer.close();
			if (baos != null)
				baos.close();
		}
	}

	/**
	 * Writes start time, uptime, the service error count and memory figures, then the session and
	 * thread counts either as a table or as an indented list.
	 */
	private static void getServerStats(boolean zip, OutputStream out)
	 throws ZipException, IOException {
		
		String filename = "runtime/ServerStats.txt";

		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		String fmt = STATS_COL1_FMT + STATS_COL2_FMT + STATS_COL3_FMT + STATS_COL4_FMT;
		
		
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			DiagUtil.printHeader(writer, "Integration Server Statistics");

			Values stats = Statistics.getStatValues();

			writer.print("Start Time: ");
			writer.println(stats.getString("startTime"));
			writer.println();
			writer.print("Uptime: ");
			writer.println(stats.getString("uptime"));
			writer.println();
			writer.print("Service Errors: ");
			writer.println(stats.getString("errSvc"));
			writer.println();
			writer.println("Memory");
			writer.print("   Maximum: ");
			writer.println(stats.getString("maxMem") + " KB");
			writer.print(" Committed: ");
			writer.println(stats.getString("totalMem") + " KB");
			writer.print("      Used: ");
			writer.println(stats.getString("usedMem") + " KB");
			writer.print("      Free: ");
			writer.println(stats.getString("freeMem") + " KB");

			// Layout switch read from a system property on each call. It defaults to "true", and
			// any other value in any letter case, such as "yes", selects the list layout. The JDBC
			// report reads the same property.
			boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));

			if (tabular) {
				// The tabular helper fetches the statistics again itself, so its rows come from a
				// second call to getStatValues rather than from stats above.
				getServerStats_Tabular(writer, fmt);
			}
			else {
	    	
    			writer.println("Total Sessions");
    			writer.print("   Current: ");
    			writer.println(stats.getString("conn"));
    			writer.print("   Peak: ");
    			writer.println(stats.getString("connMax"));
    			writer.println();
    			writer.println("Licensed Sessions");
    			writer.print("   Current: ");
    			writer.println(stats.getString("ssnUsed"));
    			writer.print("   Peak: ");
    			writer.println(stats.getString("ssnPeak"));
    			writer.print("   Limit: ");
    			writer.println(stats.getString("ssnMax"));
    			writer.println();
    			writer.println("Total Stateful Sessions");
    			writer.print("   Current: ");
    			writer.println(stats.getString("connStatefulSessionsCurrent"));
    			writer.print("   Peak: ");
    			writer.println(stats.getString("connStatefulSessionsPeak"));
    			writer.print("   Limit: ");
    			writer.println(stats.getString("connStatefulSessionsLimit"));
    			writer.println();
    			writer.println("Service Threads");
    			writer.print("   Current: ");
    			writer.println(stats.getString("srvThreadCount"));
    			writer.print("   Peak: ");
    			writer.println(stats.getString("srvThreadCountPeak"));
    			writer.println();
    			writer.println("System Threads");
    			writer.print("   Current: ");
    			writer.println(stats.getString("sysT"));
    			writer.print("   Peak: ");
    			writer.println(stats.getString("sysTMax"));
    			writer.println();
			}
			writer.flush();
			writer.close();

			DiagUtil.write(zip, out, baos, "runtime/ServerStats.txt");

		} finally {
			if (writer != null) {
				writer.close();
			}
			if (baos != null) {
				baos.close();
			}
		}
	}
	
	/**
	 * Prints five rows under Current, Peak and Limit captions using fmt. Rows without a limit pass
	 * an empty string so the column stays aligned; for example "Total Sessions" is padded to 26
	 * characters and its Limit cell is ten spaces.
	 */
	private static void getServerStats_Tabular(PrintWriter writer, String fmt) 
	throws ZipException, IOException {
		
		writer.println();
		// The empty first argument leaves the label column blank so the three captions sit above
		// the value columns.
		writer.format(fmt, "", "Current", "Peak", "Limit");
		writer.println();
		writer.format(fmt, "", "-------", "----", "-----");
		writer.println();
		
		Values stats = Statistics.getStatValues();
		
		writer.format(fmt, "Total Sessions", stats.getString("conn"), stats.getString("connMax"), "");
		writer.println();
		writer.format(fmt, "Licensed Sessions", stats.getString("ssnUsed"), stats.getString("ssnPeak"), stats.getString("ssnMax"));
		writer.println();
		writer.format(fmt, "Total Stateful Sessions", stats.getString("connStatefulSessionsCurrent"), stats.getString("connStatefulSessionsPeak"), stats.getString("connStatefulSessionsLimit"));
		writer.println();
		writer.format(fmt, "Service Threads", stats.getString("srvThreadCount"), stats.getString("srvThreadCountPeak"), "");
		writer.println();
		writer.format(fmt, "System Threads", stats.getString("sysT"), stats.getString("sysTMax"), "");
		writer.println();
	}

	/**
	 * Renders the full JVM thread dump from getThreadDump() into a buffer and, in zip mode, stores
	 * it as its own entry. out must then be a ZipOutputStream.
	 */
	private static void getThreadDump(boolean zip, OutputStream out)
	 throws ZipException, IOException {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			// The dump text is written as returned, with no DiagUtil header, unlike the other
			// sections.
			writer.print(RuntimeDataCollector.getThreadDump());
			writer.flush();
			writer.close();
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				// Each entry is opened and closed around its write so the next section can start a
				// new entry. A duplicate entry name would make putNextEntry throw ZipException.
				zipout.putNextEntry(new ZipEntry("runtime/ThreadDump.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			}

		} finally {
			if (writer != null) {
				writer.close();
			}
			if (baos != null) {
				baos.close();
			}
		}
	}

	/**
	 * Lists the threads returned by Server.getThreadList in fixed-width columns. When zip is false
	 * the bytes are appended straight to out, which must then be a ByteArrayOutputStream or the
	 * cast fails with ClassCastException.
	 */
	private static void getThreadList(boolean zip, OutputStream out)
	 throws ZipException, IOException {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			DiagUtil.printHeader(writer, "Thread List");
			Thread[] threads = Server.getThreadList();
			printThreadColumnHeaders(writer);
			writer.println();

			for (int i = 0; i < threads.length; i++) {
				printThreadColumnData(threads[i], writer);
				writer.println();
				writer.flush();
			}

			writer.close();

			// Save to zip file OR write to ByteArrayOutputStream
			if (zip)
			{
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("runtime/ThreadList.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			}
			else
			{
				((ByteArrayOutputStream)out).write(baos.toByteArray());
			}

		} finally {
			if (writer != null)
				writer.close();
			if (baos != null)
				baos.close();
		}
	}
	
	/**
	 * The widths here (60, 15, 15, 10, 8, 8, total 116) must match printThreadColumnData so rows
	 * line up under the headers. The thread-local report relies on the same total for its
	 * indentation.
	 */
	private static void printThreadColumnHeaders(PrintWriter writer)	{
		writer.print(DiagUtil.formatString("ThreadName", 60));
		writer.print(DiagUtil.formatString("Thread Id", 15));
		writer.print(DiagUtil.formatString("HashCode", 15));
		writer.print(DiagUtil.formatString("Priority", 10));
		writer.print(DiagUtil.formatString("Alive", 8));
		writer.print(DiagUtil.formatString("Daemon", 8));
	}

	private static void printThreadColumnData(Thread t, PrintWriter writer) {
	    
		// Each value is passed with the same width as its header column.
		writer.print(DiagUtil.formatString(t.getName(), 60));
		writer.print(DiagUtil.formatString(Long.toString(t.getId()), 15));

		writer.print(DiagUtil.formatString(t.hashCode(), 15));
		writer.print(DiagUtil.formatString(t.getPriority(), 10));
		writer.print(DiagUtil.formatString(t.isAlive(), 8));
		writer.print(DiagUtil.formatString(t.isDaemon(), 8));
	}

	/**
	 * Lists each thread of five groups with the class names of the values in its thread-local
	 * maps: all active threads, the service thread pool, the event pool, the job manager pool and
	 * the cron pool. Only the job manager group is optional. An exception from any other pool
	 * lookup propagates to the caller.
	 */
	private static void getThreadLocalDump(boolean zip, OutputStream out)
	 throws ZipException, IOException {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			DiagUtil.printHeader(writer, "ThreadLocal Dump");

			Thread[] activeThreads;
			Thread[] serviceThreads;
			Thread[] eventThreads;
			Thread[] jobMgrThreads;
			Thread[] cronThreads;
			
			//The list of the active threads.
			activeThreads = Server.getThreadList();
			
			DiagUtil.printSubHeader(writer, "Active Threads", true);
			printThreadColumnHeaders(writer);
			// A 100-wide header for the thread-local value names follows the six thread columns.
			writer.print(DiagUtil.formatString("ThreadLocal Cache", 100));
			writer.println();
			
			for (Thread t : activeThreads) {
				checkThreadLocalsForLeaks(t, writer);
			}
			
			// The service manager thread pool
			serviceThreads = ThreadManager.getThreadManagerImpl().getThreadPool().getPooledThreads();
			
			writer.println();
			writer.println();
			DiagUtil.printSubHeader(writer, "Server Thread Pool", true);
			printThreadColumnHeaders(writer);
			writer.print(DiagUtil.formatString("ThreadLocal Cache", 100));
			writer.println();
			
			for (Thread t : serviceThreads) {
				checkThreadLocalsForLeaks(t, writer);
			}
			
			// The event manager thread pool
			eventThreads = EventManager.getEventThreadPool().getPooledThreads();
			
			writer.println();
			writer.println();
			DiagUtil.printSubHeader(writer, "Event Thread Pool", true);
			printThreadColumnHeaders(writer);
			writer.print(DiagUtil.formatString("ThreadLocal Cache", 100));
			writer.println();

			for (Thread t : eventThreads) {
				checkThreadLocalsForLeaks(t, writer);
			}
			
			// The job manager threads pool
		    jobMgrThreads = null;
			// Any exception from the job manager lookup is swallowed and leaves jobMgrThreads
			// null. That skips the whole section below, header included.
			try {
				jobMgrThreads = TXRmtJobMgr.get().getJobMgrPool().getPooledThreads();
			} catch (Exception e) {
				// Ignore
			}
			
			if (jobMgrThreads != null) {
				writer.println();
				writer.println();
				DiagUtil.printSubHeader(writer, "Job Manager Thread Pool", true);
				printThreadColumnHeaders(writer);
				writer.print(DiagUtil.formatString("ThreadLocal Cache", 100));
				writer.println();
				
				for (Thread t : jobMgrThreads) {
					checkThreadLocalsForLeaks(t, writer);
				}
			}
			
			// The Cron daemon thread pool
			cronThreads  = Scheduler.getCron().getPool().getPooledThreads();
			
			writer.println();
			writer.println();
			DiagUtil.printSubHeader(writer, "Cron Daemon Thread Pool", true);
			printThreadColumnHeaders(writer);
			writer.print(DiagUtil.formatString("ThreadLocal Cache", 100));
			writer.println();
			
			for (Thread t : cronThreads) {
				checkThreadLocalsForLeaks(t, writer);
			}

			// No separate flush is needed before toByteArray, because close flushes the
			// PrintWriter into baos.
			writer.close();

			// Save to zip file OR write to ByteArrayOutputStream
			if (zip)
			{
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("runtime/ThreadLocal.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			}
			else
			{
				((ByteArrayOutputStream)out).write(baos.toByteArray());
			}

		} finally {
			if (writer != null)
				writer.close();
			if (baos != null)
				baos.close();
		}
	}
	
	/**
	 * Prints one row for thread t, followed by the class names of the values held in both its
	 * threadLocals and inheritableThreadLocals maps. These are read through reflection on private
	 * JDK fields.
	 */
	private static void checkThreadLocalsForLeaks(Thread t, PrintWriter writer) {
    	try {	            	
        	// We need access to the threadLocals and inheritableThreadLocals fields on the Thread
        	Field threadLocalsField = Thread.class.getDeclaredField("threadLocals");
        	threadLocalsField.setAccessible(true);
        	Field inheritableThreadLocalsField = Thread.class.getDeclaredField("inheritableThreadLocals");
        	inheritableThreadLocalsField.setAccessible(true);
	
        	// We need access to the table field on the ThreadLocalMap
        	Class<?> tlmClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
        	Field tableField = tlmClass.getDeclaredField("table");
        	tableField.setAccessible(true);
        	
    		// The row is printed only after every reflective lookup has succeeded. If access is
    		// refused, for example with InaccessibleObjectException under module encapsulation,
    		// the catch returns before any part of the row is written and the finally writes only
    		// a line break.
    		printThreadColumnData(t, writer);
    		
    		// Either map may be null for a thread that never used that kind of thread-local. The
    		// helper skips a null map.
    		Object threadLocalMap = threadLocalsField.get(t);
    		Object inheritThreadLocalMap = inheritableThreadLocalsField.get(t);
    		
    		checkThreadLocalMapsForLeaks(tableField, threadLocalMap, writer);
    		checkThreadLocalMapsForLeaks(tableField, inheritThreadLocalMap, writer);

    	} catch (Throwable e) {
    		// Ignore
    		return;
    	}
		finally {
			// Runs on both paths. For a thread with no values it ends the row. After values, each
			// already ended by println, it leaves a blank separator line.
			writer.println();
			writer.flush();
		}
	}
	
	/**
	 * Walks the hash table array of one ThreadLocalMap and prints the class name of each entry
	 * value that is not null. The first name continues the current thread row and later names go
	 * on their own indented lines. A failure on one slot skips only that slot, and any other
	 * failure ends the walk silently, so a map's output may be partial.
	 */
	private static void checkThreadLocalMapsForLeaks(Field tableField, Object threadLocalMap, PrintWriter writer){
		try {
		
			boolean firstTime = true;
			
			if (threadLocalMap != null) {
				// threadLocalMap is an instance of ThreadLocal$ThreadLocalMap
				Object[] table = (Object[]) tableField.get(threadLocalMap);
				if (table != null) {
					for (int j = 0; j < table.length; j++) {
						// Each entry in the table is of type ThreadLocal$ThreadLocalMap$Entry
						if (table[j] != null) {
				        	try {		
								// The field lookup and setAccessible are repeated for every
								// occupied slot, using that slot's runtime class. Null slots and
								// null values print nothing.
								Field valueField = table[j].getClass().getDeclaredField("value");			
					        	valueField.setAccessible(true);
					        	Object value = valueField.get(table[j]);
								if (value != null) {
									if (firstTime) {
										firstTime = false;
									}
									else {
										// Indent further entries so they line up under the cache column.
										writer.print(DiagUtil.formatString(" ", 116));
									}
									// println ends the line, so each value name occupies a line of
									// its own and the next one starts at the indentation point.
									writer.println(DiagUtil.formatString(getPrettyClassName(value.getClass()), 100));
								}						
				        	} catch (Throwable e) {
				        		// Ignore
				        	}
						}
					}
				}
			}
		} 
		catch (Throwable e) {
    		// Ignore
    	}
	}

	/**
	 * Prefers the canonical name and falls back to the binary name when there is none, as for
	 * anonymous or local classes; an anonymous class then prints as a name such as Outer$1.
	 */
	private static String getPrettyClassName(Class<?> clazz) {
	    String name = clazz.getCanonicalName();
	    if (name == null) { 
	      name = clazz.getName();
	    }
	    return name;
	}
	
	/**
	 * Writes the report for every JDBC function alias. If the alias list cannot be read, the file
	 * holds only the error and its stack trace. Otherwise each alias is rendered by
	 * getPoolInfo_Tabular or getPoolInfo, chosen by the same tabular property the statistics
	 * report uses.
	 */
	private static void getJDBCPoolInfo(boolean zip, OutputStream out)
		throws IOException {
		String filename = "runtime/JDBCPools.txt";
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		IJDBCFunctionConfig fc = null;
		String fn[] = null;
		IJDBCConnPool pool = null;
		boolean error = false;

		baos = new ByteArrayOutputStream();
		writer = new PrintWriter(baos);
		DiagUtil.printHeader(writer, "JDBC Pools - Runtime Info");
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

		try {
			fn = admin.getAllFunctionAliases();
		} catch (SQLException sqlex) {
			error = true;
			writer.println();
			writer.println("   *** ERROR reading functional aliases.");
			writer.print("   *** Exception message is: ");
			writer.println(sqlex.getMessage());
			writer.println("   The stacktrace follows: ");
			sqlex.printStackTrace(writer);
			writer.println();
		}

		// Early exit: the buffer is written and closed here, because the try/finally below is not
		// reached on this path.
		if (error) {
			writer.flush();
			writer.close();
			DiagUtil.write(zip, out, baos, "runtime/JDBCPools.txt");
			baos.close();
			return;
		}

		String fmt = JDBC_COL1_FMT + JDBC_COL2_FMT + JDBC_COL3_FMT + JDBC_COL4_FMT + JDBC_COL5_FMT + JDBC_COL6_FMT + JDBC_COL7_FMT + JDBC_COL8_FMT;
		
		boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));

		if (tabular) {
			// The two captions are right-aligned. The 34-character banner ends at column 98 and so
			// starts at column 64, where the Min values begin. "Milliseconds to" sits over the
			// timing column.
			writer.format("%98s%31s", "---------- Connections -----------", "Milliseconds to");
			writer.println();
			writer.format(fmt, "Function", "Pool Name", "Min", "Max", "Total", "Available", "Pool Status", "Get a Connection");
			writer.println();
			writer.format(fmt, "--------", "---------", "---", "---", "-----", "---------", "-----------", "----------------");
			writer.println();
		}

		try {
			// Each alias is followed by a blank line; list mode adds a second one.
			for (int i = 0; i < fn.length; i++) {
				if (tabular) {
					getPoolInfo_Tabular(writer, fn[i], fmt);
				}
				else {
					getPoolInfo(writer, fn[i]);
					writer.println();
				}
				
				writer.println();
			}

			writer.flush();
			writer.close();

			DiagUtil.write(zip, out, baos, "runtime/JDBCPools.txt");

		} finally {
			if (writer != null)
				writer.close();
			if (baos != null)
				baos.close();
		}
	}
	
	/**
	 * Prints one JDBC function's pool as labelled lines: pool name, connection counts and a live
	 * probe. It stops after the pool name line when the function has no pool alias or its config
	 * cannot be read. It stops with an error message when the pool lookup throws or returns null.
	 * getTradingNetworksData also calls it with the alias "TN".
	 */
	protected static void getPoolInfo(PrintWriter writer, String fnalias) {
		IJDBCFunctionConfig fc = null;
		IJDBCConnPool pool = null;
		boolean exit = false;
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

		writer.println();
		DiagUtil.printSubHeader(writer, "JDBC Function: " + fnalias, true);
		writer.print("   JDBC Pool Name: ");
		try {
			fc = admin.getFunctionConfig(fnalias);
			// An empty or unset pool alias prints "(Not Defined)", and the function is then
			// skipped without looking up a pool.
			if (Strings.isEmpty(fc.getConnPoolAlias())) {
				writer.println("(Not Defined)");
				exit = true;
			} else {
				writer.println(fc.getConnPoolAlias());
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("***ERROR***");
			writer.println("      ERROR reading functional alias information.");
			writer.print("      Exception message is: ");
			writer.println(ex.getMessage());
			writer.println("      The stacktrace follows: ");
			ex.printStackTrace(writer);
			writer.println();
		}

		writer.flush();

		if (exit) {
			return;
		}

		try {
			pool = JDBCConnectionManager.getConnPool(fnalias);
		} catch (Exception e) {
			exit = true;
			writer.println();
			writer.println("   Error getting connection pool for JDBC Function : " + fnalias);
			writer.print("   Exception message is: ");
			writer.println(e.getMessage());
			writer.println("   The stacktrace follows: ");
			e.printStackTrace(writer);
			writer.println();
		}

		if (exit) {
			return;
		}

		if (pool == null) {		
			writer.println();
			writer.println("   Error: Connection pool instance is null. You should restart the associated JDBC Function or restart the Integration Server.");
			writer.println();
			return;
		}

		// The counts are read before the probe below borrows a connection, so Available reflects
		// the pool before the test.
		writer.print("   Min Connections: ");
		writer.println(pool.getMinConnections());
		writer.print("   Max Connections: ");
		writer.println(pool.getMaxConnections());
		writer.print("   Total Connections: ");
		writer.println(pool.size());
		writer.print("   Available Connections: ");
		writer.println(pool.avail());
		writer.print("   Pool status: ");

		Connection conn = null;

		try {
			// The probe waits up to the 1500 given to getConnection; a null result is reported as
			// Unknown. The elapsed time is wall-clock milliseconds, so a start of 1000 and an end
			// of 1012 prints (12).
			int wait = 1500;
			long start = System.currentTimeMillis();
			conn = pool.getConnection(wait);
			long end = System.currentTimeMillis();

			if (conn == null) {
				writer.println("Unknown");
				writer.print("      Unable to get a connection within ("); 
				writer.print(wait);
				writer.println(") milliseconds.");
			} else {
				writer.println("Active");
				writer.print("      Get connection took ("); 
				writer.print(end - start);
				writer.println(") milliseconds.");
			}
		} catch (Exception e) {
			// An exception means the pool could not hand out a connection. After the message, the
			// return still runs the finally block below.
			writer.println("Inactive/Failed");
			writer.println("      Unable to get connection from pool. getConnection failed with an exception.");
			writer.print("      The exception message is: ");
			writer.println(e.getMessage());
			writer.println("      The stacktrace follows: ");
			e.printStackTrace(writer);
			writer.println();
			return;
		} finally {
			// Returns a borrowed connection to the pool on every path so the probe does not keep
			// it. A release failure is written into the report instead of propagating.
			try {
				if (conn != null) {
					pool.releaseConnection(conn);
				}
			} catch (SQLException sqlex) {
				writer.println();
				writer.println("   *** releaseConnection failed with an exception.");
				writer.print("   The exception message is: ");
				writer.println(sqlex.getMessage());
				writer.println("   The stacktrace follows: ");
				sqlex.printStackTrace(writer);
				writer.println();
			}

			writer.flush();
		}
	}
	
	/**
	 * Same checks and probe as getPoolInfo, rendered as one fmt row per function. An undefined
	 * pool alias yields a row with only the function name and "(Not Defined)". Lookup and probe
	 * failures print free text lines between rows. The probe result fills the last two columns, so
	 * a connection obtained in 7 ms gives "Active" and "7".
	 */
	protected static void getPoolInfo_Tabular(PrintWriter writer, String fnalias, String fmt) {
		IJDBCFunctionConfig fc = null;
		IJDBCConnPool pool = null;
		boolean exit = false;
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
		String poolName =null;
	    
		try {
			fc = admin.getFunctionConfig(fnalias);
			if (Strings.isEmpty(fc.getConnPoolAlias())) {
				writer.format(fmt, fnalias, "(Not Defined)", "", "", "", "", "", "");
				writer.println();
				exit = true;
			} else {
				poolName = fc.getConnPoolAlias();
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("***ERROR***");
			writer.println("      ERROR reading functional alias information for " + fnalias);
			writer.print("      Exception message is: ");
			writer.println(ex.getMessage());
			writer.println("      The stacktrace follows: ");
			ex.printStackTrace(writer);
			writer.println();
		}
		
		writer.flush();
		
		if (exit) {
			return;
		}
		
		try {
			pool = JDBCConnectionManager.getConnPool(fnalias);
		} catch (Exception e) {
			exit = true;
			writer.println();
			writer.println("   Error getting connection pool for JDBC Function : " + fnalias);
			writer.print("   Exception message is: ");
			writer.println(e.getMessage());
			writer.println("   The stacktrace follows: ");
			e.printStackTrace(writer);
			writer.println();
		}
		
		if (exit) {
			return;
		}
		
		if (pool == null) {
			writer.println();
			writer.println("   Error: Connection pool instance is null. You should restart the " + fnalias + " JDBC Function or restart the Integration Server.");
			writer.println();
			return;
		}
		
		// The integers are converted to strings because fmt uses %s for every column.
		String min = Integer.toString(pool.getMinConnections());
		String max = Integer.toString(pool.getMaxConnections());
		String total = Integer.toString(pool.size());
		String avail = Integer.toString(pool.avail());
		
		Connection conn = null;
		
		try {
			int wait = 1500;
			long start = System.currentTimeMillis();
			conn = pool.getConnection(wait);
			long end = System.currentTimeMillis();
			
			if (conn == null) {
				String status = "Unknown";
				writer.format(fmt, fnalias, poolName, min, max, total, avail, status, "");
				writer.println();
				writer.print("      Unable to get a connection within (");
				writer.print(wait);
				writer.println(") milliseconds.");
			}
			else {
				String status = "Active";
				String millis = Long.toString((end-start));
				writer.format(fmt, fnalias, poolName, min, max, total, avail, status, millis);
				writer.println();
			}
		} catch (Exception e) {
        	String status = "Inactive/Failed";
        	writer.format(fmt, fnalias, poolName, min, max, total, avail, status, "");
        	writer.println();
			writer.println("      Unable to get connection from pool. getConnection failed with an exception.");
			e.printStackTrace(writer);
			writer.println();
			return;
		} finally {
			try {
				if (conn != null) {
					pool.releaseConnection(conn);
				}
			} catch (SQLException sqlex) {
				writer.println();
				writer.println("   *** releaseConnection failed with an exception.");
				sqlex.printStackTrace(writer);
				writer.println();
			}

			writer.flush();
		}
	}

	/**
	 * Reports each messaging trigger's enabled flag and runtime state. With a null or empty
	 * trigger list it returns before creating a buffer, so no MessagingTriggersInfo.txt entry is
	 * written. A trigger whose facade or runtime status cannot be obtained gets an error block,
	 * and the loop moves on to the next trigger.
	 */
	private static void getTriggerInfo(boolean zip, OutputStream out) 
	throws ZipException, IOException {
		String filename = "runtime/MessagingTriggersInfo.txt";
		
		String[] triggers = TriggerManagementUtil.getTriggerList();
		if ((triggers == null) || (triggers.length == 0)) {
			return;
		}
		
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		TriggerFacade facade = null;
		
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			
			DiagUtil.printHeader(writer, "Messaging Triggers");
			
			for (int i = 0; i < triggers.length; i++) {
				
				DiagUtil.printSubHeader(writer, triggers[i], true);
								
				facade = null;
				try {
					facade = new TriggerFacade(triggers[i]);
				}
				catch(ServiceException se) {
					writer.println("   *** ERROR getting trigger properties.");
					writer.print("   Exception message is: ");
					writer.println(se.getMessage());
					writer.println("   The stacktrace follows: ");
					se.printStackTrace(writer);
					writer.println();
					continue;
				}
				
				if (facade != null) {
					writer.print("   Execution Enabled: ");					
					writer.println(facade.isExecuteEnabled());
					
					TriggerFacade.TriggerRunTimeStatus runtime = null;
					try {
						// A status failure is passed to Server.logError rather than printed into
						// the report, and continue skips this trigger's remaining lines.
						runtime = facade.getTriggerRunTimeStatus();
					} catch (ServiceException se) {
						writer.println("   *** ERROR getting trigger runtime status.");
						writer.print("   Exception message is: ");
						writer.println(se.getMessage());
						writer.println("   The stacktrace follows: ");
						Server.logError(se);
						writer.println();
						continue;
					}
					
					writer.print("   Processing State: ");
					writer.println(runtime.getProcessingState());
					
					writer.print("   Retrieval State: ");
					writer.println(runtime.getRetrievalState());
					
					writer.print("   Current Thread Count: ");
					writer.println(runtime.getActiveThreadCount());
					
					writer.print("   Persisted Queue Count: ");
					writer.println(runtime.getPersistedQueueCount());
					
					writer.print("   Volatile Queue Count: ");
					writer.println(runtime.getVolatileQueueCount());				
					
					// The Last Error line appears only when getLastError returns a value that is
					// not null.
					if (facade.getLastError() != null) {
						writer.print("   Last Error: ");
						writer.println(facade.getLastError());
					}
					writer.println();
					writer.flush();
				}
			}
			
			writer.close();
			
			DiagUtil.write(zip, out, baos, "runtime/MessagingTriggersInfo.txt");
			
		} finally {
			if (writer != null)
				writer.close();
			if (baos != null)
				baos.close();
		}
	}

	/**
	 * Same structure as getTriggerInfo for JMS triggers. The names arrive already sorted from
	 * JMSTriggerFacade, so the file lists them in that order. No entry is written when there are
	 * none.
	 */
	private static void getJmsTriggerInfo(boolean zip, OutputStream out) 
	throws ZipException, IOException {
		String filename = "runtime/JMSTriggersInfo.txt";
		
		String[] triggers = JMSTriggerFacade.getSortedJMSTriggerNames();
		if ((triggers == null) || (triggers.length == 0)) {
			return;
		}
		
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		
		
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			
			DiagUtil.printHeader(writer, "JMS Triggers");
			
			for (String triggerName : triggers) {
				
				DiagUtil.printSubHeader(writer, triggerName, true);
								
				JMSTriggerFacade facade = null;
				try {
					facade = new JMSTriggerFacade(triggerName);
				}
				catch(JMSSubsystemException jmse) {
					writer.println("   *** ERROR getting JMS trigger properties.");
					writer.print("   Exception message is: ");
					writer.println(jmse.getMessage());
					writer.println("   The stacktrace follows: ");
					jmse.printStackTrace(writer);
					writer.println();
					continue;
				}
				
				if (facade != null) {
					writer.print("   State: ");					
					writer.println(facade.getStateLocalizedString());
					
					writer.print("   Status: ");					
					writer.println(facade.getStatusLocalizedString());
					
					writer.print("   Current Thread Count: ");
					writer.println(facade.getConsumersCurrentThreadCount());
					
					if (facade.getLastError() != null) {
						writer.print("   Last Error: ");
						writer.println(facade.getLastError());
					}
					
					writer.println();
					writer.flush();
				}
			}
			
			writer.close();
			
			DiagUtil.write(zip, out, baos, "runtime/JMSTriggersInfo.txt");
			
		} finally {
			if (writer != null) {
				writer.close();
			}
			if (baos != null) {
				baos.close();
			}
		}
	}

	
	
	/**
	 * Lists every service in the statistics array with its call count, running flag and last run
	 * time, plus cache and prefetch details for services that have them. If the "SvcStats" value
	 * is null, only the header is written.
	 */
	private static void getServiceUsageInfo(boolean zip, OutputStream out) 
		throws ZipException, IOException {
		String filename = "runtime/ServiceUsage.txt";
		
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			
			DiagUtil.printHeader(writer, "Service Usage");

			Values stats = Statistics.getSvcStatValues(false);
			// The cast assumes the "SvcStats" key holds a Values array.
			Values[] v = (Values[])stats.get("SvcStats");
			if (v != null) {
				boolean cached = false;
				boolean prefetched = false;
				for (int i=0; i<v.length; i++) {
					writer.println(RuntimeDataCollector.getString(v[i], "name"));
					writer.print("   Count: ");
					writer.println(RuntimeDataCollector.getString(v[i], "sAccessTotal"));
					writer.print("   Running: ");
					// The three-argument form substitutes "false" for an empty running cell, where
					// the other fields fall back to the empty string.
					writer.println(RuntimeDataCollector.getString(v[i], "sRunning", "false"));
					writer.print("   Last Ran: ");
					writer.println(RuntimeDataCollector.getString(v[i], "sAccessLast"));
					
					// Caching stats
					cached = (!"N".equals(v[i].getString("isCached")));
					writer.print("   Cached: ");
					writer.println(cached);
					if (cached) {
						writer.print("      Last Cache Hit: ");
						writer.println(RuntimeDataCollector.getString(v[i], "cHitLast"));
						writer.print("      Cache Hits: ");
						writer.println(RuntimeDataCollector.getString(v[i], "cHitTotal"));
						writer.print("      Cache Hitratio: ");
						writer.println(RuntimeDataCollector.getString(v[i], "cHitRatio"));
						writer.print("      Cache Entries: ");
						writer.println(RuntimeDataCollector.getString(v[i], "cEntries"));
						writer.print("      Cache Expires: ");
						writer.println(RuntimeDataCollector.getString(v[i], "cExpires"));
					}
					
					// Prefetch stats
					prefetched = (!"N".equals(v[i].getString("isPrefetched")));
					writer.print("   Prefetched: ");
					writer.println(prefetched);
					if (prefetched) {
						writer.print("      Last Prefetch: ");
						writer.println(RuntimeDataCollector.getString(v[i], "cPrefetchLast"));
						writer.print("      Total Prefetches: ");
						writer.println(RuntimeDataCollector.getString(v[i], "cPrefetchTotal"));
						writer.print("      Recent Prefetch: ");
						writer.println(RuntimeDataCollector.getString(v[i], "cPrefetched"));
					}
					
					writer.println();
					writer.flush();
				}
			}
			
			writer.close();
			
			DiagUtil.write(zip, out, baos, "runtime/ServiceUsage.txt");
			
		} finally {
			if (writer != null)
				writer.close();
			if (baos != null)
				baos.close();
		}
	}

	/**
	 * Tabulates each server listener's port, protocol, type and its enabled, listening and primary
	 * flags.
	 */
	private static void getPortsInfo(boolean zip, OutputStream out) 
		throws ZipException, IOException {
		String filename = "runtime/Ports.txt";

		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {
			ServerListenerIf[] listeners = ListenerAdmin.listListeners();

			// No need to create Ports.txt if there aren't any listeners
			if (listeners.length == 0) {
				// This return happens before the streams are created, so the finally sees nulls
				// and closes nothing.
				return;
			}

			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			
			DiagUtil.printHeader(writer, "Ports - Runtime Info");

			writer.print(DiagUtil.formatString("Port", 30));
			writer.print(DiagUtil.formatString("Protocol", 15));
			writer.print(DiagUtil.formatString("Type", 15));
			writer.print(DiagUtil.formatString("Enabled", 10));
			writer.print(DiagUtil.formatString("Listening", 11));
			writer.println(DiagUtil.formatString("Primary", 8));
			writer.println();

			String port = null;
			String protocol = null;
			Values props = null;
			String type = null;

			for (int i = 0; i < listeners.length; i++) {

				props = listeners[i].getProperties();
				port = props.getString("port");
				protocol = listeners[i].getProtocol();

				// Diagnostic HTTP listeners are shown as plain HTTP. For email listeners the port
				// column holds user@host instead, so user "alerts" and host "mail" give
				// alerts@mail.
				if ("HTTP-Diagnostic".equals(protocol)) {
					protocol = "HTTP";

				} else if ("Email".equals(protocol)) {
					port = props.getString("user") + "@" + props.getString("host");
				}

				writer.print(DiagUtil.formatString(port, 30));
				writer.print(DiagUtil.formatString(protocol, 15));

				// A missing listenerType means a regular listener. "registration" and "proxy" are
				// capitalized, and any other stored value is printed unchanged.
				type = props.getString("listenerType");
				if (type == null) {
					type = "Regular";
				} else if ("registration".equals(type)) {
					type = "Registration";
				} else if ("proxy".equals(type)) {
					type = "Proxy";
				}
				writer.print(DiagUtil.formatString(type, 15));

				writer.print(DiagUtil.formatString(listeners[i].isEnabled(), 10));
				writer.print(DiagUtil.formatString(listeners[i].isListening(), 11));
				writer.println(DiagUtil.formatString(listeners[i].isPrimary(), 8));

				writer.flush();
			}
			writer.println();
			writer.println();
			writer.println();

			writer.flush();
			writer.close();

			DiagUtil.write(zip, out, baos, "runtime/Ports.txt");

		} finally {
			if (writer != null)
				writer.close();
			if (baos != null)
				baos.close();
		}
	}

	/**
	 * Calls the schedule service to list user tasks and prints two tables: one-time and simple
	 * interval tasks from "tasks", then complex repeating tasks from "extTasks". If the call
	 * throws, or returns no output or no tasks array, the file holds only the header and any error
	 * text.
	 */
	private static void getSchedulerInfo(boolean zip, OutputStream out)
		throws ZipException, IOException {
		String filename = "runtime/Scheduler.txt";

		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {

			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			DiagUtil.printHeader(writer, "Scheduler - Runtime Info");
			
			IData output = null;
			boolean error = false;
			try {
				// The service is invoked with null input. Any Throwable, errors included, is
				// caught so a scheduler failure is reported in the file instead of aborting the
				// run.
				output = Service.doInvoke("wm.server.schedule", "getUserTaskList", null);
			} catch (Throwable t) {
				error = true;
				writer.println("*** ERROR reading Scheduler information.");
				writer.println();
				writer.print("Exception message is: ");
				writer.println(t.getMessage());
				writer.println();
				writer.println("The stacktrace follows: ");
				t.printStackTrace(writer);
				writer.println();
			}
			
			IData[] tasks = null;
			if (output != null) {			
				tasks = (IData[])ValuesEmulator.get(output, "tasks");
			}
			
			if (error || tasks == null) {
				writer.flush();
				writer.close();

				DiagUtil.write(zip, out, baos, "runtime/Scheduler.txt");
				
				return;
			}
			
			writer.println();
			DiagUtil.printSubHeader(writer, "One-Time and Simple Interval Tasks", true);
			writer.println();			
			writer.print(DiagUtil.formatString("Task ID", 100));
			writer.print(DiagUtil.formatString("Service", 100));
			writer.print(DiagUtil.formatString("Run As User", 16));
			writer.print(DiagUtil.formatString("Interval", 12));
			writer.print(DiagUtil.formatString("Next Run", 20));
			writer.println(DiagUtil.formatString("Status", 12));

			writer.println();

			if (tasks == null) {
				return;
			}

			long num = 0L;
			String status = null;
			String runAsUser = null;

			// Null entries in the task array are skipped without printing a row.
			for (int i = 0; i < tasks.length; i++) {
				if (tasks[i] != null) {
					writer.print(DiagUtil.formatString(ValuesEmulator.getString(tasks[i], "oid"), 100));
					writer.print(DiagUtil.formatString(ValuesEmulator.getString(tasks[i], "name"), 100));

					runAsUser = ValuesEmulator.getString(tasks[i], "runAsUser");
					if (runAsUser != null) {
						writer.print(DiagUtil.formatString(runAsUser, 16));						
					} else {
						writer.print(DiagUtil.formatString("    --    ", 16));						
					}

					num = 0L;
					try {
						// The interval is read as milliseconds. A missing or unparsable value
						// makes parseLong throw NumberFormatException and counts as 0, which
						// prints "once". For example, 90000 becomes 90 and prints "90 sec".
						num = Long.parseLong(ValuesEmulator.getString(tasks[i], "interval"));
					} catch (NumberFormatException nfe) {
						num = 0L;
					}

					if (num > 0) {
						num = num/1000L;
					}
					writer.print(DiagUtil.formatString((num == 0) ? "once" : (num + " sec"), 12));						

					// Suspended tasks show -- for the next run. Other tasks show the msDelta delay
					// in whole seconds, truncated, so 4500 becomes "4 sec"; an unparsable value
					// shows "0 sec".
					status = ValuesEmulator.getString(tasks[i], "execState");
					if ("suspended".equals(status)) {
						writer.print(DiagUtil.formatString("    --    ", 20));						
					} else {
						num = 0L;
						try {
							num = Long.parseLong(ValuesEmulator.getString(tasks[i], "msDelta"));
						} catch (NumberFormatException nfe) {
							num = 0L;
						}
						if (num > 0L) {
							num = num/1000L;
						}
						writer.print(DiagUtil.formatString(num + " sec", 20));						
					}
					// suspended and running map to capitalized words; any other execState,
					// including null, prints Active.
					writer.println(DiagUtil.formatString("suspended".equals(status)?"Suspended":"running".equals(status)?"Running":"Active", 12));						

					writer.flush();
				}
			}

			writer.println();
			writer.println();
			writer.println();
			
			// Extended (Complex repeating tasks)
			DiagUtil.printSubHeader(writer, "Complex Repeating Tasks", true);
			writer.println();
			writer.print(DiagUtil.formatString("Task ID", 100));
			writer.print(DiagUtil.formatString("Service", 100));
			writer.print(DiagUtil.formatString("Run As User", 20));
			writer.print(DiagUtil.formatString("Last Run", 25));
			writer.println(DiagUtil.formatString("Status", 12));
			writer.println();

			// The complex tasks come from the same service output as the simple ones.
			IData[] exttasks = (IData[])ValuesEmulator.get(output, "extTasks");			
			String neverrun = null;
			String lastrun = null;
			String execstate = null;

			for (int i = 0; i < exttasks.length; i++) {
				if (exttasks[i] != null) {
					writer.print(DiagUtil.formatString(ValuesEmulator.getString(exttasks[i], "oid"), 100));
					writer.print(DiagUtil.formatString(ValuesEmulator.getString(exttasks[i], "name"), 100));

					runAsUser = ValuesEmulator.getString(exttasks[i], "runAsUser");
					if (runAsUser != null) {
						writer.print(DiagUtil.formatString(runAsUser, 20));
					} else {
						writer.print(DiagUtil.formatString("    --    ", 20));						
					}

					neverrun = ValuesEmulator.getString(exttasks[i], "neverRun");
					lastrun = ValuesEmulator.getString(exttasks[i], "lastRun");
					// Last Run shows never when neverRun is "true" or lastRun parses to -1.
					// Otherwise the number goes to DiagUtil.formatDate, with an unparsable lastRun
					// formatted as 0. A missing lastRun prints --.
					if ("true".equals(neverrun)) {
						writer.print(DiagUtil.formatString("never", 25));
					} else if (lastrun != null){
						try {
							num = 0L;
							num = Long.parseLong(lastrun);
						} catch (NumberFormatException nfe) {
							num = 0L;
						}
						if (num == -1L) {
							writer.print(DiagUtil.formatString("never", 25));
						} else {
							writer.print(DiagUtil.formatString(DiagUtil.formatDate(num), 25));							
						}
					} else {
						writer.print(DiagUtil.formatString("    --    ", 25));
					}
				
					String state = ValuesEmulator.getString(exttasks[i], "execState");
					// The checks run in a different order than in the simple-task table, but the
					// mapping is the same: running, suspended, otherwise Active.
					writer.println(DiagUtil.formatString("running".equals(state)?"Running":"suspended".equals(state)?"Suspended":"Active", 12));						
					
					writer.flush();
				}
			}

			writer.println();
			writer.println();
			writer.println();

			writer.flush();
			writer.close();			
			
			DiagUtil.write(zip, out, baos, "runtime/Scheduler.txt");

		} finally {
			if (writer != null)
				writer.close();
			if (baos != null)
				baos.close();
		}
	}

	/**
	 * Reports the client socket pool manager: its sweep interval, the number of pools and, for
	 * each pool, its size and keep-alive settings.
	 */
	private static void getSocketPoolInfo(boolean zip, OutputStream out)
		throws ZipException, IOException {
		String filename = "runtime/ClientSocketPool.txt";

		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;

		try {

			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			DiagUtil.printHeader(writer, "HTTP Client Persistent Connections");
			
			// An empty collection prints only the interval and count lines and skips the per-pool
			// listing below.
			Collection<SocketPool> pools = SocketPoolManager.getCurrent().getPools();
			
			writer.print(DiagUtil.formatString("Socket Pool Monitor Interval ", 35));
			writer.print(": ");
			writer.print(SocketPoolManager.getSweeperInterval());
			writer.println(" seconds");
			
			writer.print(DiagUtil.formatString("Number of socket pools defined ", 35));
			writer.print(": ");
			writer.println(pools.size());
			writer.println();
			writer.println();
			
			if (pools.size() > 0) {
				Iterator<SocketPool> itr = pools.iterator();
				SocketPool pool = null;
				StringBuilder sb = null;
				while(itr.hasNext()) {
					pool = itr.next();
					sb = new StringBuilder();

					if (pool.isRG()) {
						sb.append("Enterprise Gateway Registration port : ").append(pool.getPort());
					} else {
						sb.append(pool.getProtocol()).append("://").append(IPAddressUtil.concatHostAndPortString(pool.getHostname(), pool.getPort()));
					}
					DiagUtil.printSubHeader(writer, "Socket Pool : " + sb.toString(), true);
					
					writer.print(DiagUtil.formatString("Pooled Sockets ", 23));
					writer.print(": ");
					writer.println(pool.getSize());
					if (!pool.isRG()) {
						writer.print(DiagUtil.formatString("MaxKeepAlive Sockets ", 23));
						writer.print(": ");
						writer.println(pool.getMaxKeepAliveConns());
						
						writer.print(DiagUtil.formatString("KeepAlive timeout ", 23));
						writer.print(": ");
						writer.print(pool.getKeepAliveTimeout());
						writer.println(" seconds");
						// The certificate key line appears only for pools that have one.
						if (pool.getCertKey() != null) {
							writer.print(DiagUtil.formatString("Certificate Key ", 23));
							writer.print(": ");
							writer.println(pool.getCertKey());
						}
					}
					writer.println();
					writer.println();
				}
			}
			writer.println();
			writer.println();
			writer.println();

			writer.flush();
			writer.close();		
			
			DiagUtil.write(zip, out, baos, "runtime/ClientSocketPool.txt");

		} finally {
			if (writer != null)
				writer.close();
			if (baos != null)
				baos.close();
		}

	}
	
	/**
	 * Adds the add-on package's runtime report when the WmTN package is enabled, followed by the
	 * JDBC pool details for the function alias "TN". Unlike the other sections it has no
	 * try/finally, so its exceptions propagate to getRuntimeData, which logs them.
	 */
	private static void getTradingNetworksData(boolean zip, OutputStream out)
		throws ZipException, IOException {

			// Don't do anything if the package is not enabled.
			if (! PackageManager.isEnabled("WmTN")) {
				return;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(baos);
			
			DiagUtil.printHeader(writer, "Trading Networks - Runtime Info");

			boolean error = false;
			IDiagnosticData obj = null;
			try {
				// The collector is created by class name through reflection, so this class needs
				// no compile-time reference to it. Any failure, including the class being absent,
				// is written as an error block, and the default file name is kept.
				Class c = Class.forName("com.wm.app.tn.util.diagnostic.TNDataCollector");
				obj = (IDiagnosticData)c.newInstance();

			} catch (Exception e) {
				error = true;
				writer.println("   *** ERROR reading Trading Networks information.");
				writer.print("   Exception message is: ");
				writer.println(e.getMessage());
				writer.println("   The stacktrace follows: ");
				e.printStackTrace(writer);
				writer.println();
			}

			String filename = "TradingNetworks.txt";

	    	if (! error) {
			  // The collector writes its data into the shared writer and returns the entry name,
			  // which is prefixed with "runtime/" below.
			  filename = obj.getRuntimeData(writer);
		    }

	    	writer.flush();
	    	
			writer.println();
			writer.println();
	    	// The pool details are appended whether or not the collector succeeded.
	    	getPoolInfo(writer, "TN");
	    	writer.println();

	    	writer.flush();
			writer.close();

			DiagUtil.write(zip, out, baos, "runtime/" + filename);
			baos.close();
	}
	
	/**
	 * Uses the empty string as the replacement for placeholder cells. v must not be null, since
	 * getString is called on it directly.
	 */
	private static String getString(Values v, String key) {
		return getString(v, key, "");
	}

	private static String getString(Values v, String key, String defaultvalue) {
		String val = v.getString(key);
		// The statistics source uses "&nbsp;" for empty cells. It is replaced here so the
		// plain-text report shows the default instead. A null value is returned unchanged.
		if ("&nbsp;".equals(val)) {
			return defaultvalue;
		} else {
			return val;
		}
	}
	
	/**
	 * Builds a dump of every JVM thread using the platform ThreadMXBean and a
	 * LockInfoThreadDumper, which formats the dump header, each thread header and each stack.
	 * Deadlock text is appended when the dumper reports any. The result is returned as a String;
	 * getThreadDump(boolean, OutputStream) stores it in the zip.
	 */
	public static String getThreadDump(){
	    // Get the mx bean and use it to get the current thread state
	    StringBuffer output = new StringBuffer();
	    ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

	    ThreadDumper dumper = new LockInfoThreadDumper();
	    dumper.init(mxBean);
	    
	    output.append(dumper.getDumpHeader());

	    // Dump out threads
	    long[] tIds = mxBean.getAllThreadIds();
	    for (ThreadInfo tInfo : dumper.getThreadInfo(tIds)) {
	    	// Entries in the returned array may be null, for example for a thread that ended after
	    	// its id was read. They are skipped.
	    	if (tInfo != null) {
		    	output.append(dumper.getThreadHeader(tInfo));
		        output.append(dumper.getStackTrace(tInfo));
	    	}
	    }

	    // Check for deadlocks
	    String deadlocks = dumper.getDeadlocks();
	    // When getDeadlocks returns null, nothing is appended.
	    if (deadlocks != null){
	    	output.append(deadlocks);
	    }
	    
	    return output.toString();
	}

    /**
     * Same as getThreadDump() for a single thread id, without the deadlock check.
     * Integer.MAX_VALUE asks ThreadMXBean for the full stack depth. An id that is not a live
     * thread gives null, and then only the dump header is returned.
     */
    public static String getThreadDump(long threadID){
	    // Get the mx bean and use it to get the current thread state
	    StringBuffer output = new StringBuffer();
	    ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

	    ThreadDumper dumper = new LockInfoThreadDumper();
	    dumper.init(mxBean);
	    
	    output.append(dumper.getDumpHeader());

	    // Dump out threads
	    ThreadInfo tInfo = mxBean.getThreadInfo(threadID, Integer.MAX_VALUE);
	    if (tInfo != null) {
		    output.append(dumper.getThreadHeader(tInfo));
		    output.append(dumper.getStackTrace(tInfo));
	    }
	    
	    return output.toString();
	}    

}
