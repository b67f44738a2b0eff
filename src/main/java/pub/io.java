package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.io.IOException;
import java.io.InputStream;

/**
 * Java services of the system package WmPublic (interface pub.io) that the consumer services of a
 * WSDL's HTTP binding (HTTPBindingBuilder) invoke.
 */
public final class io {

	/** bytes: all that stream holds (read to its end and closed). */
	public static final void streamToBytes(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try (InputStream s = (InputStream) IDataUtil.get(c, "stream")) {
			if (s != null) {
				IDataUtil.put(c, "bytes", s.readAllBytes());
			}
		} catch (IOException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}
}
