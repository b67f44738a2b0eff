package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Java services of the system package WmPublic (interface pub.math) that the consumer services
 * of a WSDL's HTTP binding (HTTPBindingBuilder) invoke to step through the parts of a response.
 */
public final class math {

	/** value: num1 plus num2, integers given as strings. */
	public static final void addInts(IData pipeline) throws ServiceException {
		apply(pipeline, 1);
	}

	/** value: num1 minus num2, integers given as strings. */
	public static final void subtractInts(IData pipeline) throws ServiceException {
		apply(pipeline, -1);
	}

	private static void apply(IData pipeline, long sign) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			long one = Long.parseLong(IDataUtil.getString(c, "num1"));
			long two = Long.parseLong(IDataUtil.getString(c, "num2"));
			IDataUtil.put(c, "value", Long.toString(one + sign * two));
		} catch (NumberFormatException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
