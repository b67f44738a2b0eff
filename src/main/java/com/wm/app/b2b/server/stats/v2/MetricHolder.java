/*
 * Holds one set of running totals for a monitored key: invocation count, total duration, and
 * request and response sizes. Each total sits in its own AtomicLong, so increments from different
 * threads need no lock. copy() takes a snapshot, and reset() clears the holder for reuse.
 */
package com.wm.app.b2b.server.stats.v2;

import java.util.concurrent.atomic.AtomicLong;

class MetricHolder {
	
	private AtomicLong count = new AtomicLong();
	private AtomicLong duration = new AtomicLong();
	private AtomicLong reqSize = new AtomicLong();
	private AtomicLong respSize = new AtomicLong();
	
	private String origin = null;
	protected StatsMonKey monKey = null;
	
	@Override public String toString() {
		return String.format("mh:%s|%s|%s(ms)|%s(reqSz)|%s(respSz)|%s"
									, origin
									, count
									, duration
									, reqSize
									, respSize
									, monKey);
	}
	
	/**
	 * The counters get fresh AtomicLongs, so later updates to this holder do not reach the copy.
	 * origin and monKey are shared references and are not duplicated.
	 */
	public MetricHolder copy() {
		
		MetricHolder copy = new MetricHolder();
		copy.count = new AtomicLong(this.count.get());
		copy.duration = new AtomicLong(this.duration.get());
		copy.reqSize = new AtomicLong(this.reqSize.get());
		copy.respSize = new AtomicLong(this.respSize.get());
		
		copy.origin = this.origin;
		copy.monKey = this.monKey;
		
		return copy;
		
	}
	
	/**
	 * Clears origin and monKey as well as the totals, so toString reports null for both until they
	 * are set again.
	 */
	public void reset() {
		count.set(0);
		duration.set(0);
		reqSize.set(0);
		respSize.set(0);
		
		origin = null;
		monKey = null;
	}
	
	public long incrementCount() {
		return incrementCount(1);
	}
	/**
	 * Returns the new total; a negative argument lowers it.
	 */
	public long incrementCount(long countArg) {
		return count.addAndGet(countArg);
	}
	public long decrementCount() {
		return count.decrementAndGet();
	}
	public long getCount() {
		return count.get();
	}
	public void setCount(long countArg) {
		count.set(countArg);
	}
	
	public long incrementDuration(long durationArg) {
		return duration.addAndGet(durationArg);
	}
	public long getDuration() {
		return duration.get();
	}
	public void setDuration(long durationArg) {
		duration.set(durationArg);
	}

	public long incrementRequestSize(long reqSizeArg) {
		return reqSize.addAndGet(reqSizeArg);
	}
	public long getRequestSize() {
		return reqSize.get();
	}
	public void setRequestSize(long reqSizeArg) {
		reqSize.set(reqSizeArg);
	}

	public long incrementResponseSize(long respSizeArg) {
		return respSize.addAndGet(respSizeArg);
	}
	public long getResponseSize() {
		return respSize.get();
	}
	public void setResponseSize(long respSizeArg) {
		respSize.set(respSizeArg);
	}
	
}
