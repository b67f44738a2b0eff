package pub;

import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.data.IData;

/**
 * Java services of the system package WmPublic (interface pub.flow) that the server calls by name.
 */
public final class flow {

	/** Sets the headers (a list of fieldName and fieldValue) on the response of the current HTTP request. */
	public static final void setResponseHeaders(IData pipeline) {
		HTTPServerUtil.setResponseHeaders(pipeline, false);
	}
}
