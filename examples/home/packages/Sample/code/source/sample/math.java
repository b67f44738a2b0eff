/*
 * Reads num1 and num2 from the pipeline, trims each and parses it as a long, then writes their sum
 * back as the string value.
 */
package sample;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class math {

	/** Adds num1 and num2 (strings holding integers) and returns their sum as value. */
	public static final void addInts(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			long sum = Long.parseLong(IDataUtil.getString(c, "num1").trim())
					+ Long.parseLong(IDataUtil.getString(c, "num2").trim());
			IDataUtil.put(c, "value", Long.toString(sum));
		} catch (RuntimeException e) {
			// A missing input fails on trim() and non-numeric text fails in parseLong, and both
			// end here. A sum beyond the long range wraps around with no error.
			throw new ServiceException("num1 and num2 must be integers: " + e.getMessage());
		} finally {
			c.destroy();
		}
	}
}
