package pub.event;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.stats.v1.StatisticsImpl;
import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Java services of the system package WmPublic for statistics events.
 */
public final class stats {

	/** The default Stat Event handler: writes the event's statistics to the statistics log. */
	public static final void logToFile(IData pipeline) throws ServiceException {
		StatisticsImpl.oldStatLogger(Values.use(pipeline));
	}
}
