/*
 * Mutable holder for one service invocation's measurements, accepted by the collector's endInvoke
 * and updateInvokeStatus overloads.
 */
package com.wm.app.b2b.server.stats;

import com.wm.lang.ns.NSService;

public class Metric {
	public NSService svc = null;
	public long duration = 0L;
	public boolean stateful = false;
	public long start = 0L;
	public int code = 0;
	public char status;// Y N U
	public long reqSize = 0;
	public long respSize = 0;
	public String method = null;
	public String execPath = null;
}
