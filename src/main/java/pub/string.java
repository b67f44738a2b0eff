package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Java services of the system package WmPublic (interface pub.string) that the consumer services
 * of a WSDL's HTTP binding (HTTPBindingBuilder) invoke.
 */
public final class string {

	/** value: inString1 followed by inString2 (a missing one counts as empty). */
	public static final void concat(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		String one = IDataUtil.getString(c, "inString1");
		String two = IDataUtil.getString(c, "inString2");
		IDataUtil.put(c, "value", (one == null ? "" : one) + (two == null ? "" : two));
		c.destroy();
	}

	/** string: bytes decoded with encoding (UTF-8 when none is given). */
	public static final void bytesToString(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		byte[] bytes = (byte[]) IDataUtil.get(c, "bytes");
		String encoding = IDataUtil.getString(c, "encoding");
		try {
			if (bytes != null) {
				IDataUtil.put(c, "string", new String(bytes, encoding == null ? "UTF-8" : encoding));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
