package com.wm.app.b2b.server.diagnostic;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a thread dump from the JVM's thread bean: a header, then for each thread a header line
 * (name, id, state, the lock it waits for) and its stack, then the deadlocked threads, if any.
 */
public class ThreadDumper {

	protected ThreadMXBean mxBean;

	public void init(ThreadMXBean mxBean) {
		this.mxBean = mxBean;
	}

	public String getDumpHeader() {
		return "Full thread dump " + System.getProperty("java.vm.name") + " (" + System.getProperty("java.vm.version")
				+ ") at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n\n";
	}

	/** The threads' states with their full stacks; a thread that ended meanwhile gives null. */
	public ThreadInfo[] getThreadInfo(long[] ids) {
		return mxBean.getThreadInfo(ids, Integer.MAX_VALUE);
	}

	public String getThreadHeader(ThreadInfo info) {
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId())
				.append(' ').append(info.getThreadState());
		if (info.getLockName() != null) {
			sb.append(" on ").append(info.getLockName());
			if (info.getLockOwnerName() != null) {
				sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" id=").append(info.getLockOwnerId());
			}
		}
		if (info.isSuspended()) {
			sb.append(" (suspended)");
		}
		if (info.isInNative()) {
			sb.append(" (in native)");
		}
		return sb.append('\n').toString();
	}

	public String getStackTrace(ThreadInfo info) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : info.getStackTrace()) {
			sb.append("\tat ").append(e).append('\n');
		}
		return sb.append('\n').toString();
	}

	/** The deadlocked threads, or null when there are none. */
	public String getDeadlocks() {
		long[] ids = mxBean.isSynchronizerUsageSupported() ? mxBean.findDeadlockedThreads()
				: mxBean.findMonitorDeadlockedThreads();
		if (ids == null || ids.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder("Found ").append(ids.length).append(" deadlocked threads:\n\n");
		for (ThreadInfo info : getThreadInfo(ids)) {
			if (info != null) {
				sb.append(getThreadHeader(info)).append(getStackTrace(info));
			}
		}
		return sb.toString();
	}
}
