package com.wm.app.b2b.server.diagnostic;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * A thread dump that also shows, where the JVM supports it, the monitors each thread holds (at
 * the stack frame that locked them) and the ownable synchronizers it holds.
 */
public class LockInfoThreadDumper extends ThreadDumper {

	@Override
	public ThreadInfo[] getThreadInfo(long[] ids) {
		return mxBean.getThreadInfo(ids, mxBean.isObjectMonitorUsageSupported(), mxBean.isSynchronizerUsageSupported());
	}

	@Override
	public String getStackTrace(ThreadInfo info) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = info.getStackTrace();
		MonitorInfo[] monitors = info.getLockedMonitors();
		for (int i = 0; i < stack.length; i++) {
			sb.append("\tat ").append(stack[i]).append('\n');
			for (MonitorInfo m : monitors) {
				if (m.getLockedStackDepth() == i) {
					sb.append("\t- locked ").append(m).append('\n');
				}
			}
		}
		LockInfo[] syncs = info.getLockedSynchronizers();
		if (syncs.length > 0) {
			sb.append("\tLocked synchronizers:\n");
			for (LockInfo l : syncs) {
				sb.append("\t- ").append(l).append('\n');
			}
		}
		return sb.append('\n').toString();
	}
}
