package eventtest;

import com.wm.data.IData;

/** The Java service of the test's package that subscribes to events: keeps the last event's data. */
public final class handler {

	public static volatile IData received;

	public static final void onException(IData pipeline) {
		received = pipeline;
	}
}
