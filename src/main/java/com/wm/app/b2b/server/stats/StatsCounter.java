package com.wm.app.b2b.server.stats;

import java.util.ArrayDeque;

/**
 * Counts events over a sliding window of time: getCount gives how many were added within the last
 * window (in milliseconds).
 */
public class StatsCounter {

	private final long window;
	private final ArrayDeque<Long> times = new ArrayDeque<Long>();

	public StatsCounter(long window) {
		this.window = window;
	}

	public synchronized void addToCount() {
		long now = System.currentTimeMillis();
		times.addLast(now);
		expire(now);
	}

	public synchronized int getCount() {
		expire(System.currentTimeMillis());
		return times.size();
	}

	private void expire(long now) {
		while (!times.isEmpty() && times.peekFirst() <= now - window)
			times.removeFirst();
	}
}
