package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;

/**
 * What the diagnostic data collectors share: the server's folders (config, logs, packages,
 * caching), taken when the first collector runs, which is after the server has started.
 */
public final class DataCollector {

	public static final Resources RESOURCES = Server.getResources();

	private DataCollector() {
	}
}
